// Stand-in for the editor mod's overlay: its ImGui IO, its active state, and the frame that draws
// the editor's windows.
package com.moulberry.axiom.editor;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.ImGuiIO;

public final class EditorUI {
    public static ImGuiIO imGuiIO;
    private static boolean active;

    private EditorUI() {
    }

    public static boolean hasImGuiContext() {
        return ImGui.getCurrentContext().ptr != 0L;
    }

    public static boolean isActive() {
        return active;
    }

    public static void transitionActiveState(boolean active) {
        EditorUI.active = active;
    }

    public static void drawOverlayInternal() {
        ImGui.newFrame();
        if (!active) {
            ImGui.render();
            return;
        }
        ImGui.begin("Editor", null, 0);
        ImGui.end();
        ImGui.render();
    }
}
