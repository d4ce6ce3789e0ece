// Stand-in for the editor's ImGui binding: a context handle, 0 when there is none.
package imgui.moulberry92;

public final class ImGuiContext {
    public long ptr;
}
