// Stand-in for the editor's ImGui binding: the IO block of the one context.
package imgui.moulberry92;

public final class ImGuiIO {
    private boolean mouseDrawCursor;

    public boolean isValidPtr() {
        return ImGui.getCurrentContext().ptr != 0;
    }

    /**
     * Fixed here; the real binding reads these from the live IO.
     */
    public float getDisplaySizeX() {
        return 1280f;
    }

    public float getDisplaySizeY() {
        return 720f;
    }

    public boolean getMouseDrawCursor() {
        return mouseDrawCursor;
    }

    public void setMouseDrawCursor(boolean mouseDrawCursor) {
        this.mouseDrawCursor = mouseDrawCursor;
    }

    public boolean getWantCaptureMouse() {
        return false;
    }

    public float getMousePosX() {
        return 0f;
    }

    public float getMousePosY() {
        return 0f;
    }
}
