package dev.allerix.afa;

import com.moulberry.axiom.editor.EditorUI;

import imgui.moulberry92.ImGui;

import java.util.List;

/** Plays the game's part for the tests: the editor opened with its ImGui context, and its frames. */
public final class Host {
    private Host() {
    }

    public static void openEditor() {
        ImGui.createContext();
        EditorUI.imGuiIO = ImGui.getIO();
        EditorUI.transitionActiveState(true);
    }

    /** One editor frame; returns the widgets ImGui drew in it. */
    public static List<String> frame() {
        EditorUI.drawOverlayInternal();
        return ImGui.lastFrame();
    }
}
