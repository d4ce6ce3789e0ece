package dev.allerix.afa;

public final class ImGuiFrameTracker {

    /**
     * Set by the first enter() and never cleared, so until then isFrameActive() is true regardless
     * of frameOpen.
     */
    private static volatile boolean trackingArmed = false;
    /**
     * Volatile so readers on other threads see enter/exit without locking.
     */
    private static volatile boolean frameOpen = false;

    private ImGuiFrameTracker() {}

    /** Mark the start of an ImGui frame. */
    public static void enter() {
        trackingArmed = true;
        frameOpen = true;
    }

    /** Mark the end of an ImGui frame. */
    public static void exit() {
        frameOpen = false;
    }

    /**
     * Returns true when it is safe to call ImGui native methods. Also true if
     * {@link #enter} has never been called (tracking is not wired up, so the
     * pre-existing behaviour is kept), and true while a frame is open.
     * Only returns false once tracking is armed and between a closed frame's exit and the
     * next enter.
     */
    public static boolean isFrameActive() {
        return !trackingArmed || frameOpen;
    }
}
