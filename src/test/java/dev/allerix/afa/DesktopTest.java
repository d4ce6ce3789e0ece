/*
 * Runs the editor's own paths on a desktop host, with the editor opened once for the whole class.
 * The file dialogs must finish on their own and leave the frame with only the editor's window.
 * Grabbing and ungrabbing through the SDL and GLFW windowers is checked by reading the mode back
 * from SDL and GLFW, not from the windowers.
 */
package dev.allerix.afa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.moulberry.axiom.editor.CustomImGuiImplGlfw;
import com.moulberry.axiom.editor.CustomImGuiWindowerSdl;
import com.moulberry.axiom.editor.MouseHandledBy;
import com.moulberry.axiom.utils.AsyncFileDialogs;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.sdl.SDLMouse;

/** Off Android the editor's own code runs: its dialogs, and its SDL and GLFW calls. */
class DesktopTest {

    @BeforeAll
    static void open() {
        Host.openEditor();
    }

    @Test
    void editorOwnDialogsRun() {
        CompletableFuture<String> open = AsyncFileDialogs.openFileDialog(".", "Open", new String[] {"*.schem"});
        CompletableFuture<String> save = AsyncFileDialogs.saveFileDialog(".", "a", "Save", new String[] {"*.schem"});
        // isDone is checked first, so getNow returns the completed value; a null here is the
        // dialog's own result, not the "pending" fallback.
        assertTrue(open.isDone() && save.isDone());
        assertNull(open.getNow("pending"));
        assertEquals(1, Host.frame().size(), "only the editor's window is drawn");
    }

    @Test
    void grabCallsGoThroughToSdlAndGlfw() {
        CustomImGuiWindowerSdl sdl = new CustomImGuiWindowerSdl();
        sdl.setGrabbed(MouseHandledBy.EDITOR);
        // Reading relative mouse mode from SDL for the windower's window shows that the grab
        // reached SDL, not only a flag in the windower.
        assertTrue(SDLMouse.SDL_GetWindowRelativeMouseMode(sdl.window()));
        sdl.ungrab();
        assertFalse(SDLMouse.SDL_GetWindowRelativeMouseMode(sdl.window()));

        CustomImGuiImplGlfw glfw = new CustomImGuiImplGlfw();
        glfw.setGrabbed(MouseHandledBy.EDITOR);
        // GLFW_CURSOR_DISABLED is the grabbed cursor mode, and GLFW_CURSOR_NORMAL after ungrab
        // shows the release was sent as well.
        assertEquals(GLFW.GLFW_CURSOR_DISABLED, GLFW.glfwGetInputMode(glfw.window(), GLFW.GLFW_CURSOR));
        glfw.ungrab();
        assertEquals(GLFW.GLFW_CURSOR_NORMAL, GLFW.glfwGetInputMode(glfw.window(), GLFW.GLFW_CURSOR));
    }
}
