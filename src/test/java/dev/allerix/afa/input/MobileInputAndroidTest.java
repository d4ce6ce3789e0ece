/*
 * Drives MobileInput's touch rules on the mobile path. The finger's state goes in through
 * mouseButton reads, and the results are read from anyGrabbed, the GLFW windower's isGrabbed and
 * the values mouseButton returns. MobileInput keeps its state in static fields, so each test first
 * reads the left button up and forces windows 0, W1 and W2 to GLFW_CURSOR_NORMAL, which also drops
 * any deferred mode and synthetic hold. Timing matters: one test sleeps the full three-second
 * deferral bound, and another relies on SdlInput's grace and idle times.
 */
package dev.allerix.afa.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.glfw.GLFW.GLFW_CURSOR_DISABLED;
import static org.lwjgl.glfw.GLFW.GLFW_CURSOR_NORMAL;
import static org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT;
import static org.lwjgl.glfw.GLFW.GLFW_PRESS;
import static org.lwjgl.glfw.GLFW.GLFW_RELEASE;

import com.moulberry.axiom.editor.CustomImGuiImplGlfw;
import com.moulberry.axiom.editor.MouseHandledBy;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** GLFW can't load in this JVM, so the finger's state reaches MobileInput through its button reads. */
class MobileInputAndroidTest {
    private static final long W1 = 1L;
    private static final long W2 = 2L;

    @BeforeEach
    void lift() {
        // The RELEASE read clears the left bit in both the button state and the stuck set, so a
        // button stuck in the previous test starts up.
        MobileInput.mouseButton(GLFW_MOUSE_BUTTON_LEFT, GLFW_RELEASE);
        for (long window : new long[] {0L, W1, W2}) {
            // forceCursorMode records each window as NORMAL, so every request below starts from a
            // known tracked mode rather than querying GLFW.
            MobileInput.forceCursorMode(window, GLFW_CURSOR_NORMAL);
        }
    }

    @Test
    void windowerGrabIsTouchSafe() {
        CustomImGuiImplGlfw glfw = new CustomImGuiImplGlfw();
        glfw.ungrab();
        MobileInput.mouseButton(GLFW_MOUSE_BUTTON_LEFT, GLFW_PRESS);
        glfw.setGrabbed(MouseHandledBy.EDITOR);
        assertTrue(glfw.isGrabbed());
        // A RELEASE read comes back as PRESS only while a synthetic hold covers that button, so
        // this shows that the grab taken with the finger down started one.
        assertEquals(GLFW_PRESS, MobileInput.mouseButton(GLFW_MOUSE_BUTTON_LEFT, GLFW_RELEASE),
            "the finger's press is held for the grab");

        MobileInput.mouseButton(GLFW_MOUSE_BUTTON_LEFT, GLFW_PRESS);
        glfw.ungrab();
        assertFalse(glfw.isGrabbed(), "ungrab releases with a finger down");
        // The read passes through unchanged, so the ungrab also ended the synthetic hold.
        assertEquals(GLFW_RELEASE, MobileInput.mouseButton(GLFW_MOUSE_BUTTON_LEFT, GLFW_RELEASE));

        // W1 stays grabbed; the windower's pending release is reported over it until it is applied.
        MobileInput.requestCursorMode(W1, GLFW_CURSOR_DISABLED);
        // The left button read up last, so nothing is held when this grab is asked for.
        glfw.setGrabbed(MouseHandledBy.EDITOR);
        MobileInput.mouseButton(GLFW_MOUSE_BUTTON_LEFT, GLFW_PRESS);
        glfw.setGrabbed(null);
        glfw.newFrame();
        assertFalse(glfw.isGrabbed(), "the release waits for the lift");
        glfw.newFrame();
        assertTrue(glfw.isGrabbed(), "applied once the buttons read up");
    }

    @Test
    void releaseWaitsForTheLiftAtMostThreeSeconds() throws Exception {
        // W1 stays grabbed; W2's pending release is reported over it until it is applied.
        MobileInput.requestCursorMode(W1, GLFW_CURSOR_DISABLED);
        // Neither grab has a button held, so requestCursorMode applies both at once and records W1
        // and W2 as DISABLED.
        MobileInput.requestCursorMode(W2, GLFW_CURSOR_DISABLED);
        MobileInput.mouseButton(GLFW_MOUSE_BUTTON_LEFT, GLFW_PRESS);
        // With the finger down, releasing W2 is deferred: pendingMode is NORMAL and pendingSince
        // is now.
        MobileInput.requestCursorMode(W2, GLFW_CURSOR_NORMAL);
        // GLFW polls fail here, so the button state stays 1 and the deferral holds; anyGrabbed
        // reports the pending NORMAL and not the map, which still says DISABLED for both windows.
        MobileInput.frame();
        assertFalse(MobileInput.anyGrabbed());
        Thread.sleep(3000);
        // Now at least 3000 ms have passed since pendingSince, so frame applies NORMAL to W2; with
        // nothing pending, anyGrabbed reads the map, where W1 is still DISABLED.
        MobileInput.frame();
        assertTrue(MobileInput.anyGrabbed());
    }

    @Test
    void syntheticHoldEndsWhenIdleAndLeavesHeldButtonsStuck() throws Exception {
        MobileInput.mouseButton(GLFW_MOUSE_BUTTON_LEFT, GLFW_PRESS);
        // Grabbing with the left button held starts a synthetic hold over bit 1, with
        // lastActivityMs set GRACE_MS ahead.
        MobileInput.requestCursorMode(W1, GLFW_CURSOR_DISABLED);
        assertEquals(GLFW_PRESS, MobileInput.mouseButton(GLFW_MOUSE_BUTTON_LEFT, GLFW_PRESS));
        Thread.sleep(400);
        // No cursor movement can be polled, so the hold ends once now exceeds start + GRACE_MS +
        // IDLE_MS, which the 400 ms sleep must pass; the button is still down, so it is marked
        // stuck.
        MobileInput.frame();
        assertEquals(GLFW_RELEASE, MobileInput.mouseButton(GLFW_MOUSE_BUTTON_LEFT, GLFW_PRESS),
            "still down when the hold ended: stuck");
        // The RELEASE read clears the stuck bit before the filter checks it, so it passes through
        // and the next PRESS is reported as read.
        assertEquals(GLFW_RELEASE, MobileInput.mouseButton(GLFW_MOUSE_BUTTON_LEFT, GLFW_RELEASE));
        assertEquals(GLFW_PRESS, MobileInput.mouseButton(GLFW_MOUSE_BUTTON_LEFT, GLFW_PRESS),
            "read up once, live again");
    }

    @Test
    void releaseFromUpdateMouseCursorIsIgnoredWhileGrabbed() {
        CustomImGuiImplGlfw glfw = new CustomImGuiImplGlfw();
        glfw.ungrab();
        glfw.setGrabbed(MouseHandledBy.EDITOR);
        // isGrabbed staying true after this frame shows that a release from the frame's own cursor
        // update is dropped while grabbed, which requestCursorMode decides through
        // SdlInput.calledFromAutoUpdate().
        glfw.setReleaseAllKeys(true);
        glfw.newFrame();
        assertTrue(glfw.isGrabbed());
        glfw.setGrabbed(null);
        assertFalse(glfw.isGrabbed(), "an explicit release is honoured");
    }
}
