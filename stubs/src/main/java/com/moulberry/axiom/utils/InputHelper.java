// Stand-in for the editor mod's raw mouse read, on whichever windower the editor runs.
package com.moulberry.axiom.utils;

import com.moulberry.axiom.editor.CustomImGuiImplGlfw;
import com.moulberry.axiom.editor.CustomImGuiWindowerSdl;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.sdl.SDLMouse;

public final class InputHelper {
    private InputHelper() {
    }

    /** {@code button} counts from 0 (left), as GLFW's do; SDL's mask has the left button in bit 0. */
    public static boolean isMouseDownRaw(Object windower, int button) {
        if (windower instanceof CustomImGuiWindowerSdl) {
            return (SDLMouse.SDL_GetMouseState(null, null) & (1 << button)) != 0;
        }
        return GLFW.glfwGetMouseButton(((CustomImGuiImplGlfw) windower).window(), button) == GLFW.GLFW_PRESS;
    }
}
