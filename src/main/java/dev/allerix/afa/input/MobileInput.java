package dev.allerix.afa.input;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mobile touch translation for the GLFW cursor path, with the rules of {@link SdlInput}:
 * {@code GLFW_CURSOR_DISABLED} counts as grabbed. State is held in static concurrent maps
 * keyed by GLFW window handle, so callers can delegate statelessly.
 */
public final class MobileInput {
    private static final Logger LOGGER = LoggerFactory.getLogger("dev.allerix.afa");

    /** Diagnostic trace budget; tracing stops once it is used up. */
    private static volatile int logBudget = 100;

    /** Decided once: Android reports itself in os.name, or leaves its system files behind. */
    private static final boolean MOBILE = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("android")
        || new File("/system/build.prop").exists() || new File("/system/lib64/libc.so").exists();

    private static final Map<Long, Integer> CURSOR_MODES = new ConcurrentHashMap<>();
    private static final Map<Long, Long> CURSOR_SHAPES = new ConcurrentHashMap<>();

    /** Deferred cursor-mode request, applied by frame once touch lifts. */
    private static volatile boolean hasPending;
    private static volatile int pendingMode;
    private static volatile long pendingWindow;
    private static volatile long pendingSince;
    /** Synthetic touch-hold: buttons (bit per GLFW button) reported as pressed while the hold is active. */
    private static volatile boolean synthHold;
    private static volatile int synthButtons;
    private static volatile long lastActivityMs;
    /** Buttons still down when a synthetic hold ended; reported released until they read up. */
    private static volatile int stuckButtons;
    /** Last known button state, bit per GLFW button. */
    private static volatile int buttons;
    private static volatile double lastX = Double.NaN, lastY = Double.NaN;

    private MobileInput() {}

    public static boolean isMobile() {
        return MOBILE;
    }

    private static void trace(String what) {
        int b = logBudget;
        if (b <= 0) return;
        logBudget = b - 1;
        LOGGER.info("[mobile={}] {}{}", isMobile(), what, b == 1 ? " (log budget exhausted)" : "");
    }

    /** Apply directly and record. Always drives GLFW. */
    private static void applyMode(long window, int mode) {
        Integer before = CURSOR_MODES.put(window, mode);
        if (before == null || before != mode) trace("CURSOR MODE window=" + window + " " + before + " -> " + mode);
        try { GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, mode); } catch (LinkageError | RuntimeException ignored) {}
    }

    /**
     * GLFW_CURSOR mode request. On desktop it is applied directly. On mobile a change
     * requested while a touch is held is deferred, except a grab, which is applied at
     * once with a synthetic button hold.
     */
    public static void requestCursorMode(long window, int mode) {
        if (!isMobile()) { applyMode(window, mode); return; }
        Integer cur = CURSOR_MODES.get(window);
        if (cur == null) {
            try {
                cur = GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR);
                CURSOR_MODES.put(window, cur);
            } catch (LinkageError | RuntimeException ignored) {}
        }
        boolean grab = mode == GLFW.GLFW_CURSOR_DISABLED;
        boolean grabbed = cur != null && cur == GLFW.GLFW_CURSOR_DISABLED;
        // Ignore a release while grabbed only when it comes from updateMouseCursor.
        if (grabbed && !grab && SdlInput.calledFromAutoUpdate()) {
            trace("auto-update cursor release ignored while grabbed");
            return;
        }
        int held = buttons & ~stuckButtons;
        if (cur != null && grab && !grabbed && held != 0) {
            synthButtons = held;
            synthHold = true;
            lastActivityMs = System.currentTimeMillis() + SdlInput.GRACE_MS;
            trace("GRAB with touch held -> cursor disabled + synthetic buttons " + held);
            hasPending = false;
            applyMode(window, mode);
            return;
        }
        if (cur != null && cur != mode && held != 0) {
            hasPending = true;
            pendingMode = mode;
            pendingWindow = window;
            pendingSince = System.currentTimeMillis();
            trace("DEFER cursor mode " + cur + " -> " + mode + " (touch held)");
            return;
        }
        hasPending = false;
        applyMode(window, mode);
    }

    /** Explicit mode: drops any deferred change and the synthetic hold, then applies at once. */
    public static void forceCursorMode(long window, int mode) {
        hasPending = false;
        synthHold = false;
        trace("FORCE CURSOR MODE window=" + window + " -> " + mode + " (explicit ungrab)");
        applyMode(window, mode);
    }

    /** Mobile cursor shape; an unchanged shape is not sent again. */
    public static void setCursorShape(long window, long cursor) {
        Long prev = CURSOR_SHAPES.put(window, cursor);
        if (prev != null && prev == cursor) return;
        trace("SET CURSOR shape=" + cursor + " (was " + prev + ")");
        try { GLFW.glfwSetCursor(window, cursor); } catch (LinkageError | RuntimeException ignored) {}
    }

    /**
     * Once per editor frame (mobile only): polls the tracked windows, ends an idle
     * synthetic hold and applies a deferred mode once touch lifts (or after 3 seconds).
     */
    public static void frame() {
        if (!isMobile()) { hasPending = false; return; }
        double[] x = new double[1], y = new double[1];
        for (Long w : CURSOR_MODES.keySet()) {
            try {
                int b = 0;
                for (int i = GLFW.GLFW_MOUSE_BUTTON_1; i <= GLFW.GLFW_MOUSE_BUTTON_LAST; i++) {
                    if (GLFW.glfwGetMouseButton(w, i) == GLFW.GLFW_PRESS) b |= 1 << i;
                }
                GLFW.glfwGetCursorPos(w, x, y);
                buttons = b;
                if (synthHold && (x[0] != lastX || y[0] != lastY)) {
                    lastActivityMs = System.currentTimeMillis();
                    lastX = x[0]; lastY = y[0];
                }
            } catch (LinkageError | RuntimeException ignored) {
                // The last known state stands.
            }
        }
        long now = System.currentTimeMillis();
        if (synthHold && now - lastActivityMs > SdlInput.IDLE_MS) {
            synthHold = false;
            boolean stuck = (buttons & synthButtons) != 0;
            if (stuck) stuckButtons |= synthButtons;
            trace("synthetic hold ended (finger lifted), stuck=" + stuck);
        }
        if (hasPending && ((buttons & ~stuckButtons) == 0 || now - pendingSince >= 3000)) {
            hasPending = false;
            trace("applying deferred cursor mode " + pendingMode + " (touch released)");
            applyMode(pendingWindow, pendingMode);
        }
    }

    /** True once any cursor-mode path has touched the tracking state. */
    public static boolean hasTracking() {
        return hasPending || !CURSOR_MODES.isEmpty();
    }

    /** The pending mode if one is queued, otherwise whether any tracked window is disabled. */
    public static boolean anyGrabbed() {
        if (hasPending) return pendingMode == GLFW.GLFW_CURSOR_DISABLED;
        return CURSOR_MODES.containsValue(GLFW.GLFW_CURSOR_DISABLED);
    }

    /**
     * Button read filter. On mobile, records the read, reports the synthetic hold's
     * buttons pressed and stuck buttons released. Desktop passes the state through.
     */
    public static int mouseButton(int button, int state) {
        if (!isMobile()) return state;
        int bit = 1 << button;
        if (state == GLFW.GLFW_PRESS) {
            buttons |= bit;
        } else {
            buttons &= ~bit;
            stuckButtons &= ~bit;
        }
        if (synthHold && (synthButtons & bit) != 0) return GLFW.GLFW_PRESS;
        if ((stuckButtons & bit) != 0) return GLFW.GLFW_RELEASE;
        return state;
    }
}
