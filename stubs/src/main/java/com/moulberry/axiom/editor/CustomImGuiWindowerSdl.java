// Stand-in for the editor mod's SDL windower: a window of SDL's headless "dummy" driver (0 when
// SDL can't open one), and the SDL calls its grab, cursor and frame methods make.
package com.moulberry.axiom.editor;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.sdl.SDLHints;
import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLMouse;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.sdl.SDL_Event;

public class CustomImGuiWindowerSdl {
    private final long window;
    private final FloatBuffer grabX = BufferUtils.createFloatBuffer(1);
    private final FloatBuffer grabY = BufferUtils.createFloatBuffer(1);
    private MouseHandledBy grabbed;

    public CustomImGuiWindowerSdl() {
        long handle = 0L;
        try {
            SDLHints.SDL_SetHint(SDLHints.SDL_HINT_VIDEO_DRIVER, "dummy");
            if (SDLInit.SDL_Init(SDLInit.SDL_INIT_VIDEO)) {
                handle = SDLVideo.SDL_CreateWindow("Editor", 1280, 720, 0L);
            }
        } catch (LinkageError | RuntimeException e) {
            handle = 0L;
        }
        window = handle;
    }

    public long window() {
        return window;
    }

    /** Grabs the mouse for {@code by}, or lets it go for null; a grab remembers where the pointer was. */
    public void setGrabbed(MouseHandledBy by) {
        grabbed = by;
        SDLMouse.SDL_SetWindowRelativeMouseMode(window, by != null);
        if (by != null) {
            grabX.clear();
            grabY.clear();
            SDLMouse.SDL_GetMouseState(grabX, grabY);
        }
    }

    /** Lets go of the mouse and puts the pointer back where the grab began. */
    public void ungrab() {
        grabbed = null;
        SDLMouse.SDL_SetWindowRelativeMouseMode(window, false);
        SDLMouse.SDL_WarpMouseInWindow(window, grabX.get(0), grabY.get(0));
    }

    public boolean isGrabbed() {
        return grabbed != null;
    }

    public void newFrame() {
        updateMouseData();
        updateMouseCursor();
    }

    public boolean processEvent(SDL_Event event) {
        return false;
    }

    /** Releases every key and the mouse's owner; the cursor is shown. */
    public void setReleaseAllKeys(boolean release) {
        if (!release) {
            return;
        }
        grabbed = null;
        SDLMouse.SDL_SetCursor(0L);
        SDLMouse.SDL_ShowCursor();
    }

    private void updateMouseData() {
        SDLMouse.SDL_CaptureMouse(grabbed != null);
    }

    private void updateMouseCursor() {
        // A grab that nothing holds any more is let go.
        if (grabbed == null) {
            setGrabbed(null);
        }
        if (EditorUI.imGuiIO != null && EditorUI.imGuiIO.getMouseDrawCursor()) {
            SDLMouse.SDL_HideCursor();
        } else {
            SDLMouse.SDL_SetCursor(0L);
            SDLMouse.SDL_ShowCursor();
        }
    }
}
