/*
 * Tests SdlInput's touch handling of grabs (relative mouse mode) with no display. frameTick(n)
 * hands in the finger's state for a frame (1 down, 0 lifted). requestRelativeMode, or the
 * windower's grab calls, ask for a grab or release of a window id. recordedRelativeMode,
 * adjustMask and anyGrabbed read back what SdlInput holds, and adjustMask maps a raw button mask
 * to the one it reports. The tests check that a release waits for the lift or a three-second
 * limit, that a grab holds a synthetic press, that buttons still down when that hold ends stay
 * stuck, and that a forced release clears everything.
 */
package dev.allerix.afa.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.moulberry.axiom.editor.CustomImGuiWindowerSdl;
import com.moulberry.axiom.editor.MouseHandledBy;

import java.lang.reflect.Field;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SDL can't load in this JVM, so the finger's state reaches SdlInput through frameTick's masks. */
class SdlInputAndroidTest {
    private static final long W1 = 1L;
    private static final long W2 = 2L;

    @BeforeEach
    void lift() {
        // SdlInput is driven through static calls, so lift the finger, clear any held press and
        // force every grab off before each test, or one test's state would reach the next.
        SdlInput.frameTick(0);
        SdlInput.adjustMask(0);
        SdlInput.forceAllReleased();
    }

    @Test
    void windowerGrabIsTouchSafe() throws Exception {
        CustomImGuiWindowerSdl sdl = new CustomImGuiWindowerSdl();
        sdl.ungrab();
        SdlInput.frameTick(1);
        sdl.setGrabbed(MouseHandledBy.EDITOR);
        assertTrue(sdl.isGrabbed());
        assertEquals(1, SdlInput.adjustMask(0), "the finger's press is held for the grab");

        SdlInput.frameTick(1);
        sdl.setGrabbed(null);
        sdl.newFrame();
        // The window is read back under id 0 because the stub windower's handle is 0 when SDL
        // can't open a window, as in this JVM.
        assertEquals(Boolean.TRUE, SdlInput.recordedRelativeMode(0L), "the release waits for the lift");
        SdlInput.frameTick(0);
        assertEquals(Boolean.FALSE, SdlInput.recordedRelativeMode(0L));

        sdl.setGrabbed(MouseHandledBy.EDITOR);
        SdlInput.frameTick(1);
        sdl.ungrab();
        assertFalse(sdl.isGrabbed(), "ungrab releases with a finger down");

        // The tick lets go of the editor's grab once SdlInput holds none.
        sdl.setGrabbed(MouseHandledBy.EDITOR);
        // Drops SdlInput's record of window 0 behind the windower's back, so the next frame finds
        // the editor still marked grabbed while SdlInput holds no grab.
        SdlInput.forceRelativeMode(0L, false);
        sdl.newFrame();
        Field owner = CustomImGuiWindowerSdl.class.getDeclaredField("grabbed");
        owner.setAccessible(true);
        assertNull(owner.get(sdl));
    }

    @Test
    void releaseWaitsForTheLiftAtMostThreeSeconds() throws Exception {
        SdlInput.requestRelativeMode(W1, true);
        SdlInput.frameTick(1);
        SdlInput.requestRelativeMode(W1, false);
        SdlInput.frameTick(1);
        // Asked for while the finger is down, the release is held back, so the window still reads
        // grabbed after the next tick.
        assertEquals(Boolean.TRUE, SdlInput.recordedRelativeMode(W1));
        // The finger stays down in the tick that follows, so only the three-second limit can let
        // the release through.
        Thread.sleep(3000);
        SdlInput.frameTick(1);
        assertEquals(Boolean.FALSE, SdlInput.recordedRelativeMode(W1));
    }

    @Test
    void syntheticHoldEndsWhenIdleAndLeavesHeldButtonsStuck() throws Exception {
        SdlInput.requestRelativeMode(W1, false);
        SdlInput.frameTick(1);
        SdlInput.requestRelativeMode(W1, true);
        // With the finger down, the grab applies at once rather than waiting, and a synthetic
        // press is held: a raw mask of 0 reads as 1.
        assertEquals(Boolean.TRUE, SdlInput.recordedRelativeMode(W1));
        assertEquals(1, SdlInput.adjustMask(0));
        Thread.sleep(400);
        SdlInput.frameTick(1);
        assertEquals(0, SdlInput.adjustMask(1), "still down when the hold ended: stuck");
        assertEquals(0, SdlInput.adjustMask(0));
        assertEquals(1, SdlInput.adjustMask(1), "read up once, live again");
    }

    @Test
    void releaseFromUpdateMouseCursorIsIgnoredWhileGrabbed() {
        CustomImGuiWindowerSdl sdl = new CustomImGuiWindowerSdl();
        sdl.ungrab();
        sdl.setGrabbed(MouseHandledBy.EDITOR);
        sdl.setReleaseAllKeys(true);
        sdl.newFrame();
        assertTrue(sdl.isGrabbed());
        sdl.setGrabbed(null);
        assertFalse(sdl.isGrabbed(), "an explicit release is honoured");
    }

    @Test
    void forceAllReleasedDropsGrabsHoldAndPendingChange() {
        SdlInput.requestRelativeMode(W1, false);
        SdlInput.requestRelativeMode(W2, true);
        SdlInput.frameTick(1);
        // With the finger down, W1's grab applies at once with a synthetic hold while W2's release
        // waits for the lift; forceAllReleased has to undo all three.
        SdlInput.requestRelativeMode(W1, true);
        SdlInput.requestRelativeMode(W2, false);
        SdlInput.forceAllReleased();
        assertFalse(SdlInput.anyGrabbed());
        assertEquals(Boolean.FALSE, SdlInput.recordedRelativeMode(W1));
        assertEquals(0, SdlInput.adjustMask(0), "no synthetic hold left");
        SdlInput.frameTick(0);
        assertEquals(Boolean.FALSE, SdlInput.recordedRelativeMode(W2));
    }
}
