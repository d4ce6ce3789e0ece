/*
 * Checks the editor on the Android path, reopening it before each test. The in-editor picker must
 * appear only in a live editor frame with an ImGui context, and it must come back once that frame
 * returns. Leaving the editor must end the windower's grab and the software cursor. Raw mouse
 * reads through InputHelper must report the finger's press once a grab starts with a button down,
 * for both the SDL and the GLFW windowers.
 */
package dev.allerix.afa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.moulberry.axiom.editor.CustomImGuiImplGlfw;
import com.moulberry.axiom.editor.CustomImGuiWindowerSdl;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.MouseHandledBy;
import com.moulberry.axiom.utils.AsyncFileDialogs;
import com.moulberry.axiom.utils.InputHelper;

import dev.allerix.afa.input.MobileInput;
import dev.allerix.afa.input.SdlInput;

import imgui.moulberry92.ImGui;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class EditorAndroidTest {

    @BeforeEach
    void open() {
        Host.openEditor();
    }

    @Test
    void pickerIsDrawnInTheLiveEditorFrameOnly() {
        AsyncFileDialogs.openFileDialog(".", "Pick", new String[] {"*.schem"});
        // subList(0, 2) checks the order, editor window first and picker second, and ignores the
        // picker's widgets after them.
        assertEquals(List.of("window Editor", "window Pick"), Host.frame().subList(0, 2));

        // While the editor is inactive nothing at all is drawn, yet the open picker is not closed
        // by this.
        EditorUI.transitionActiveState(false);
        assertEquals(List.of(), Host.frame());
        EditorUI.transitionActiveState(true);
        // With no ImGui context, the editor window is still listed but the picker is skipped;
        // after createContext it is drawn again, so the pending dialog survives both.
        ImGui.destroyContext();
        assertEquals(List.of("window Editor"), Host.frame());
        ImGui.createContext();
        assertTrue(Host.frame().contains("window Pick"));
    }

    @Test
    void leavingTheEditorReleasesInput() {
        CustomImGuiWindowerSdl sdl = new CustomImGuiWindowerSdl();
        sdl.ungrab();
        sdl.setGrabbed(MouseHandledBy.EDITOR);
        // A frame runs before the checks, so they see the state left after the windower's frame
        // work and not just after setGrabbed.
        sdl.newFrame();
        assertTrue(sdl.isGrabbed());
        assertTrue(EditorUI.imGuiIO.getMouseDrawCursor(), "software cursor follows the active editor");

        // Both the grab and the ImGui software cursor must drop with the editor's active state.
        EditorUI.transitionActiveState(false);
        assertFalse(sdl.isGrabbed());
        assertFalse(EditorUI.imGuiIO.getMouseDrawCursor());
    }

    @Test
    void rawMouseReadsCarryTheSyntheticHold() {
        CustomImGuiWindowerSdl sdl = new CustomImGuiWindowerSdl();
        sdl.ungrab();
        SdlInput.frameTick(1);
        sdl.setGrabbed(MouseHandledBy.EDITOR);
        assertTrue(InputHelper.isMouseDownRaw(sdl, 0), "the finger's press is held for the grab");
        assertFalse(InputHelper.isMouseDownRaw(sdl, 1));

        CustomImGuiImplGlfw glfw = new CustomImGuiImplGlfw();
        glfw.ungrab();
        // This PRESS read sets the left button's bit in MobileInput's button state; ungrab first
        // makes the grab below a change from a released cursor, the case MobileInput turns into a
        // synthetic hold while a button is held.
        MobileInput.mouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS);
        glfw.setGrabbed(MouseHandledBy.EDITOR);
        assertTrue(InputHelper.isMouseDownRaw(glfw, GLFW.GLFW_MOUSE_BUTTON_LEFT));
        // Only the held button is carried; the right button still reads up.
        assertFalse(InputHelper.isMouseDownRaw(glfw, GLFW.GLFW_MOUSE_BUTTON_RIGHT));
    }
}
