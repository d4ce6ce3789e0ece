// Stand-in for the editor mod's GLFW windower: a window of GLFW's headless "null" platform (0 when
// GLFW can't open one), and the GLFW calls its grab, cursor and frame methods make.
package com.moulberry.axiom.editor;

import org.lwjgl.glfw.GLFW;

public class CustomImGuiImplGlfw {
    private final long window;
    private MouseHandledBy grabbed;

    public CustomImGuiImplGlfw() {
        long handle = 0L;
        try {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            if (GLFW.glfwInit()) {
                GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
                handle = GLFW.glfwCreateWindow(1280, 720, "Editor", 0L, 0L);
            }
        } catch (LinkageError | RuntimeException e) {
            handle = 0L;
        }
        window = handle;
    }

    public long window() {
        return window;
    }

    /** Grabs the mouse for {@code by}, or lets it go for null. */
    public void setGrabbed(MouseHandledBy by) {
        grabbed = by;
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, by != null ? GLFW.GLFW_CURSOR_DISABLED : GLFW.GLFW_CURSOR_NORMAL);
    }

    /** Lets go of the mouse and puts the pointer back in the window's corner. */
    public void ungrab() {
        grabbed = null;
        GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        GLFW.glfwSetCursorPos(window, 0, 0);
    }

    public boolean isGrabbed() {
        return grabbed != null;
    }

    public void newFrame() {
        updateMousePosAndButtons();
        updateMouseCursor();
    }

    /** Releases every key and the mouse's owner; the cursor gets its normal shape. */
    public void setReleaseAllKeys(boolean release) {
        if (!release) {
            return;
        }
        grabbed = null;
        GLFW.glfwSetCursor(window, 0L);
    }

    private void updateMousePosAndButtons() {
        for (int button = GLFW.GLFW_MOUSE_BUTTON_1; button <= GLFW.GLFW_MOUSE_BUTTON_3; button++) {
            GLFW.glfwGetMouseButton(window, button);
        }
    }

    private void updateMouseCursor() {
        // While the mouse is grabbed the cursor is left alone.
        if (grabbed != null) {
            return;
        }
        if (EditorUI.imGuiIO != null && EditorUI.imGuiIO.getMouseDrawCursor()) {
            GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
        } else {
            GLFW.glfwSetCursor(window, 0L);
            GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        }
    }
}
