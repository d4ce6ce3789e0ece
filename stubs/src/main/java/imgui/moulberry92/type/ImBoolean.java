// Stand-in for the editor's ImGui binding: a boolean that a widget can write.
package imgui.moulberry92.type;

public final class ImBoolean {
    private boolean value;

    public ImBoolean(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
