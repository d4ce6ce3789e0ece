package dev.allerix.afa.input;

import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.BufferUtils;
import org.lwjgl.sdl.SDLMouse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mobile touch translation for the SDL mouse input path.
 * Most mobile-specific handling is skipped unless {@link MobileInput#isMobile()}.
 * State is held in static concurrent maps keyed by SDL window handle, so callers
 * can delegate statelessly.
 */
public final class SdlInput {
    private static final Logger LOGGER = LoggerFactory.getLogger("dev.allerix.afa");

    /** Diagnostic trace budget; tracing stops once it is used up. */
    private static volatile int logBudget = 100;

    public static boolean isMobile() {
        return MobileInput.isMobile();
    }

    private static void trace(String what) {
        // Read once and decrement, so the message logged when b is 1 is the last one; a budget of
        // 100 yields 100 lines, and the final one carries the suffix.
        int b = logBudget;
        if (b <= 0) return;
        logBudget = b - 1;
        LOGGER.info("[mobile={}] {}{}", isMobile(), what, b == 1 ? " (log budget exhausted)" : "");
    }

    private static final Map<Long, Boolean> RELATIVE_MODES = new ConcurrentHashMap<>();
    private static final Map<Long, Long> CURSOR_SHAPES = new ConcurrentHashMap<>();
    private static final Map<Long, Boolean> CURSOR_VISIBLE = new ConcurrentHashMap<>();
    private static volatile int autoLogs;

    /** Last capture state requested by our code. */
    private static volatile boolean lastCapture;

    private SdlInput() {}

    /** Apply directly and record. Always drives SDL. */
    public static boolean setRelativeMode(long win, boolean on) {
        Boolean before = RELATIVE_MODES.get(win);
        if (before == null || before != on) trace("RELMODE window=" + win + " " + before + " -> " + on);
        RELATIVE_MODES.put(win, on);
        try {
            return SDLMouse.SDL_SetWindowRelativeMouseMode(win, on);
        } catch (LinkageError | RuntimeException e) {
            // When the SDL call fails, mobile reports success and desktop reports failure, for
            // every SDL wrapper in this class.
            return isMobile();
        }
    }

    /**
     * Record {@code on} without driving SDL. No-op when the tracked state already
     * equals {@code on}.
     */
    public static void syncRelativeMode(long win, boolean on) {
        Boolean cur = RELATIVE_MODES.get(win);
        if (cur == null || cur != on) RELATIVE_MODES.put(win, on);
    }

    /**
     * Forced grab state. Writes the tracked map and always drives the real SDL
     * call. Any buffered deferred value is discarded, so a queued change can't
     * mask an explicit one.
     */
    public static boolean forceRelativeMode(long win, boolean on) {
        // Drop any deferred request, whichever window it was queued for.
        hasPending = false;
        // Also end any synthetic touch-hold, so a leftover synthMask doesn't persist
        // until frameTick's 200ms idle rule.
        synthHold = false;
        // Release SDL's mouse capture too so the pointer is fully released.
        try { setCapture(false); } catch (LinkageError | RuntimeException ignored) {}
        trace("FORCE RELMODE window=" + win + " -> " + on + " (explicit ungrab)");
        return setRelativeMode(win, on);
    }

    /** Grab state we WANT reported (desired while deferring, tracked or real otherwise). */
    public static boolean reportedRelativeMode(long win, boolean real) {
        if (isMobile()) {
            boolean pending = hasPending;
            long pendingWin = pendingWindow;
            // A deferred value for this window wins over the tracked one, so callers see the state
            // that will be applied once touch lifts.
            if (pending && pendingWin == win) return pendingValue;
            Boolean tracked = RELATIVE_MODES.get(win);
            if (tracked != null) return tracked;
        }
        // On desktop, or for an untracked window, the real state is adopted into the map.
        syncRelativeMode(win, real);
        return real;
    }

    /** Tracked grab state for a window, or null if it was never tracked. */
    public static Boolean recordedRelativeMode(long win) {
        return RELATIVE_MODES.get(win);
    }

    /**
     * True if the game is grabbed: the pending deferred value if one is queued,
     * otherwise whether any tracked window is in relative mode.
     */
    public static boolean anyGrabbed() {
        // The pending value overrides every tracked window, including windows other than
        // pendingWindow.
        if (hasPending) return pendingValue;
        for (Boolean b : RELATIVE_MODES.values()) {
            if (Boolean.TRUE.equals(b)) return true;
        }
        return false;
    }

    /** True once any grab path has touched the tracking state. */
    public static boolean hasTracking() {
        return hasPending || !RELATIVE_MODES.isEmpty();
    }

    /**
     * Mobile only: if anything is grabbed or pending, cancel any pending grab,
     * end the synthetic hold and force-release every tracked window.
     */
    public static void forceAllReleased() {
        if (!isMobile()) return;
        boolean held = hasPending;
        // The map is only scanned when nothing is pending.
        if (!held) for (Boolean b : RELATIVE_MODES.values()) if (Boolean.TRUE.equals(b)) { held = true; break; }
        if (!held) return;
        trace("FORCE ALL RELEASED (editor deactivated)");
        hasPending = false; synthHold = false; // never leave a ghosting hold on the UI
        // ForceRelativeMode only replaces values of existing keys, so the set of windows iterated
        // here does not change.
        for (Long w : RELATIVE_MODES.keySet()) {
            if (w == null) continue;
            try { forceRelativeMode(w, false); } catch (LinkageError | RuntimeException ignored) {}
        }
    }

    /** Deferred relative-mode request, applied by frameTick once touch lifts. */
    private static volatile boolean hasPending;
    private static volatile boolean pendingValue;
    private static volatile long pendingWindow;
    private static volatile long pendingSince;
    /** Synthetic touch-hold: a button mask reported as held while the hold is active. */
    private static volatile boolean synthHold;
    private static volatile int synthMask;
    private static volatile long lastActivityMs;
    /** Buttons still down when a synthetic hold ended; masked out until they read up. */
    private static volatile int stuckMask;

    /**
     * Relative-mode request. On desktop it is applied directly. On mobile a change
     * requested while a touch is held is deferred (returns true), except a grab,
     * which is applied at once with a synthetic button hold.
     */
    public static boolean requestRelativeMode(long win, boolean on) {
        if (!isMobile()) return setRelativeMode(win, on);
        Boolean cur = RELATIVE_MODES.get(win);
        // The first request for a window seeds the map from SDL. If that query fails, cur stays
        // null and the request falls through to a direct set.
        if (cur == null) {
            try {
                cur = SDLMouse.SDL_GetWindowRelativeMouseMode(win);
                RELATIVE_MODES.put(win, cur);
            } catch (LinkageError | RuntimeException ignored) {}
        }
        if (cur != null && cur && !on) {
            // Ignore a release while grabbed only when it comes from updateMouseCursor;
            // any other release is honoured.
            if (calledFromAutoUpdate()) {
                // Only the first five ignored auto-updates are logged.
                if (autoLogs++ < 5) trace("auto-update relative-off ignored while grabbed");
                return true;
            }
            trace("relative release while grabbed (allowed, explicit)");
        }
        // Grabbing with fingers down: apply immediately and start a synthetic hold
        // of the held buttons so the press still registers.
        if (cur != null && on && !cur) {
            int m = heldMask();
            if (m != 0) {
                synthMask = m;
                synthHold = true;
                // The stamp is set into the future, so a hold with no motion lasts at least
                // GRACE_MS + IDLE_MS = 350 ms before frameTick ends it.
                lastActivityMs = System.currentTimeMillis() + GRACE_MS;
                trace("GRAB with touch held -> real relative-on + synthetic mask " + m);
                hasPending = false;
                return setRelativeMode(win, true);
            }
        }
        // Grabs with fingers down have already returned above, so in practice this defers releases
        // until the touch lifts.
        if (cur != null && cur != on && heldMask() != 0) {
            hasPending = true;
            pendingValue = on;
            pendingWindow = win;
            pendingSince = System.currentTimeMillis();
            trace("DEFER relative " + cur + " -> " + on + " (touch held)");
            return true;
        }
        // This clears a request queued for any window, not only win, because a newer explicit
        // request supersedes it.
        hasPending = false;
        return setRelativeMode(win, on);
    }

    static boolean calledFromAutoUpdate() {
        // True when any frame on the current stack is a method named updateMouseCursor.
        return StackWalker.getInstance().walk(s ->
                s.anyMatch(f -> f.getMethodName().equals("updateMouseCursor")));
    }

    public static boolean setCapture(boolean on) {
        // The requested state is recorded before the call, even if SDL then fails.
        lastCapture = on;
        try { return SDLMouse.SDL_CaptureMouse(on); } catch (LinkageError | RuntimeException e) { return isMobile(); }
    }

    public static boolean setCursorShape(long win, long shape) {
        if (isMobile()) {
            Long prev = CURSOR_SHAPES.get(win);
            if (prev != null && prev == shape) return true; // no change
            trace("SET CURSOR shape=" + shape + " (was " + prev + ")");
        }
        CURSOR_SHAPES.put(win, shape);
        try { return SDLMouse.SDL_SetCursor(shape); } catch (LinkageError | RuntimeException e) { return isMobile(); }
    }

    /** Shows the cursor and records the window's cursor as visible. */
    public static boolean showCursor(long win) {
        Boolean prev = CURSOR_VISIBLE.get(win);
        if (!Boolean.TRUE.equals(prev)) trace("SHOW CURSOR (was " + prev + ")");
        CURSOR_VISIBLE.put(win, true);
        try { return SDLMouse.SDL_ShowCursor(); } catch (LinkageError | RuntimeException e) { return isMobile(); }
    }

    /** Hides the cursor and records the window's cursor as hidden (see {@link #showCursor}). */
    public static boolean hideCursor(long win) {
        Boolean prev = CURSOR_VISIBLE.get(win);
        if (!Boolean.FALSE.equals(prev)) trace("HIDE CURSOR (was " + prev + ")");
        CURSOR_VISIBLE.put(win, false);
        try { return SDLMouse.SDL_HideCursor(); } catch (LinkageError | RuntimeException e) { return isMobile(); }
    }

    // Reused native scratch buffers (cleared per read) so the per-frame poll
    // allocates nothing.
    private static final FloatBuffer scratchX = BufferUtils.createFloatBuffer(1);
    private static final FloatBuffer scratchY = BufferUtils.createFloatBuffer(1);
    private static volatile int lastMask;

    /**
     * Live button mask from the SDL mouse-state read, falling back to the last
     * tracked mask if the call fails. Stuck bits are masked out.
     */
    private static int heldMask() {
        int m = lastMask;
        try { scratchX.clear(); scratchY.clear(); m = SDLMouse.SDL_GetMouseState(scratchX, scratchY); }
        catch (LinkageError | RuntimeException ignored) {}
        // Drop buttons still stuck from an ended synthetic hold so they don't look held.
        lastMask = m & ~stuckMask;
        return lastMask;
    }

    /** Idle time after which a synthetic hold ends. */
    static final int IDLE_MS = 200;
    /** Extra time added to the activity stamp when a synthetic hold starts. */
    static final long GRACE_MS = 150;

    /**
     * Per-frame update with the current button mask. Ends an idle synthetic hold
     * and, on mobile, applies a deferred relative-mode change once touch lifts
     * (or after 3 seconds).
     */
    public static void frameTick(int mask) {
        lastMask = mask & ~stuckMask;
        // Synthetic-hold teardown (mobile only), once motion has been idle for IDLE_MS.
        // Buttons of the hold that are still down become stuck.
        if (isMobile() && synthHold && System.currentTimeMillis() - lastActivityMs > IDLE_MS) {
            synthHold = false;
            // The whole synthMask becomes stuck if any of its bits is still down; bits already up
            // are cleared again by the next adjustMask.
            boolean stuck = (mask & synthMask) != 0;
            if (stuck) stuckMask |= synthMask;
            trace("synthetic hold ended (finger lifted), stuck mask=" + stuck);
        }
        // Deferred relative mode: on mobile apply once no non-stuck button is held,
        // or after 3 seconds as a failsafe. On desktop just drop it.
        if (isMobile() && hasPending) {
            long now = System.currentTimeMillis();
            // Non-stuck buttons decide the release, so a button left stuck by a hold can't block
            // the change; after 3000 ms from pendingSince it is applied even with a finger down.
            if ((mask & ~stuckMask) == 0 || now - pendingSince >= 3000) {
                long win = pendingWindow;
                boolean val = pendingValue;
                hasPending = false;
                trace("applying deferred relative " + val + " (touch released)");
                setRelativeMode(win, val);
            }
            // The return skips the desktop reset below, which on mobile would only clear a flag
            // that is already handled here.
            return;
        }
        if (!isMobile()) hasPending = false;
    }

    /**
     * Polls the SDL mouse position and buttons (mobile only), feeds them to
     * {@link #motion} and {@link #frameTick}, then reconciles tracked relative
     * modes with the real ones.
     */
    public static void frameTickPoll() {
        if (!isMobile()) { hasPending = false; return; }
        int mask; float x = Float.NaN, y = Float.NaN;
        try {
            scratchX.clear(); scratchY.clear();
            mask = SDLMouse.SDL_GetMouseState(scratchX, scratchY);
            // Reading starts at position 0 whatever the native call did to the buffer position.
            scratchX.rewind(); scratchY.rewind();
            if (scratchX.remaining() > 0 && scratchY.remaining() > 0) {
                x = scratchX.get(); y = scratchY.get();
            }
        } catch (LinkageError | RuntimeException ignored) {
            // X and y stay NaN here, so motion is skipped and only the last known mask reaches
            // frameTick.
            mask = lastMask;
        }
        // Motion runs before frameTick so a fresh movement refreshes the idle timer before the
        // hold-timeout check.
        if (!Float.isNaN(x) && !Float.isNaN(y)) motion(x, y);
        frameTick(mask);
        // Reconciliation runs after a deferred change has been applied, so that change is not
        // reported as a desync.
        pollDriverSync();
    }

    /**
     * Adopt a real relative mouse mode that differs from the tracked map. The
     * window with a pending deferred change is skipped so its queued value isn't
     * overwritten. Stops at the first failing SDL query.
     */
    private static void pollDriverSync() {
        if (RELATIVE_MODES.isEmpty()) return;
        for (Long w : RELATIVE_MODES.keySet()) {
            if (w == null) continue;
            // A pending window keeps its queued value; adopting the real mode here would undo the
            // deferral.
            if (hasPending && pendingWindow == w) continue;
            boolean real;
            try { real = SDLMouse.SDL_GetWindowRelativeMouseMode(w); }
            catch (LinkageError | RuntimeException ignored) { return; }
            Boolean tracked = RELATIVE_MODES.get(w);
            if (tracked != null && tracked != real) {
                trace("driver desync adopted window=" + w + " " + tracked + " -> " + real + " (changed behind the map, e.g. vanilla screen)");
                RELATIVE_MODES.put(w, real);
            }
        }
    }

    private static volatile float lastX = Float.NaN, lastY = Float.NaN;

    /**
     * Mouse position report. Only refreshes the synthetic-hold idle timer, and
     * only on mobile while a synthetic hold is active.
     */
    public static void motion(float x, float y) {
        if (isMobile() && synthHold) {
            // Refresh the idle timer only on genuine movement, so repeated reports of
            // the same position can't keep the hold alive.
            if (x != lastX || y != lastY) {
                lastActivityMs = System.currentTimeMillis();
                lastX = x; lastY = y;
            }
        }
    }

    /**
     * Button mask filter. On mobile, removes stuck bits and adds the synthetic
     * hold mask while a hold is active. Desktop passes the mask through.
     */
    public static int adjustMask(int mask) {
        if (!isMobile()) return mask;
        // Live uses the stuck mask from before this call's update, so a bit that has just read up
        // is also absent from mask itself.
        int live = mask & ~stuckMask;
        // Only stuck bits that are still down stay stuck. For example, stuck 0b01 with mask 0
        // gives 0, so the button is live again on the next press.
        stuckMask &= mask; // release the stuck hold once those buttons actually read up
        if (synthHold) return live | synthMask; // also feed the synthetic button mask while held
        return live;
    }
}
