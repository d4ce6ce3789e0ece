package dev.allerix.afa.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.moulberry.axiom.editor.CustomImGuiWindowerSdl;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.MouseHandledBy;

import dev.allerix.afa.input.SdlInput;

import imgui.moulberry92.ImGuiIO;

import java.nio.FloatBuffer;

import org.lwjgl.sdl.SDL_Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the SDL editor windower's cursor grab/hide handling through {@link SdlInput}.
 *
 * Grab requests (SDL_SetWindowRelativeMouseMode in setGrabbed) go to
 * {@link SdlInput#requestRelativeMode}; the release in ungrab goes through the
 * force path {@link SdlInput#forceRelativeMode}. On mobile, cursor shape and
 * show/hide calls are handed to SdlInput, and the mouse state read in setGrabbed
 * feeds SdlInput and returns its adjusted button mask.
 */
@Mixin(value = CustomImGuiWindowerSdl.class, remap = false)
public abstract class SdlWindowerMixin {

    /**
     * Axiom's grab owner. null means Axiom believes nothing holds the mouse.
     */
    @Shadow private MouseHandledBy grabbed;
    /**
     * Called from the tick to bring Axiom's grab in line with SdlInput.
     */
    @Shadow public abstract void ungrab();

    /**
     * SdlInput replaces the SDL call entirely. The original is never invoked, even on desktop.
     */
    @WrapOperation(method = "setGrabbed",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDLMouse;SDL_SetWindowRelativeMouseMode(JZ)Z", remap = false),
        remap = false, require = 0)
    private boolean afa$relativeMode(long window, boolean enabled, Operation<Boolean> original) {
        try {
            return SdlInput.requestRelativeMode(window, enabled);
        } catch (LinkageError | RuntimeException e) {
            // If SdlInput throws, its recorded mode is still synced to what Axiom asked for.
            // Success is then reported only on mobile.
            SdlInput.syncRelativeMode(window, enabled);
            return SdlInput.isMobile();
        }
    }

    @WrapOperation(method = "ungrab",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDLMouse;SDL_SetWindowRelativeMouseMode(JZ)Z", remap = false),
        remap = false, require = 0)
    private boolean afa$forceUngrab(long window, boolean enabled, Operation<Boolean> original) {
        try {
            // The enabled argument is ignored. ungrab always forces relative mode off.
            return SdlInput.forceRelativeMode(window, false);
        } catch (LinkageError | RuntimeException e) {
            SdlInput.syncRelativeMode(window, false);
            return SdlInput.isMobile();
        }
    }

    @WrapOperation(method = "updateMouseData",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDLMouse;SDL_CaptureMouse(Z)Z", remap = false),
        remap = false, require = 0)
    private boolean afa$captureMouse(boolean enabled, Operation<Boolean> original) {
        // SDL_CaptureMouse is never called. If SdlInput throws, mobile reports success and desktop
        // reports failure.
        try { return SdlInput.setCapture(enabled); }
        catch (LinkageError | RuntimeException e) { return SdlInput.isMobile(); }
    }

    /**
     * Static, so one logger under the mod's name is shared by every windower instance.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("dev.allerix.afa");

    // Once-per-frame housekeeping.
    @Inject(method = "newFrame", at = @At("HEAD"), remap = false, require = 0)
    private void afa$frameTick(CallbackInfo ci) { afa$tick(); }

    // Runs once per SDL event; the tick returns immediately on desktop.
    @Inject(method = "processEvent", at = @At("HEAD"), remap = false, require = 0)
    private void afa$eventTick(SDL_Event event, CallbackInfoReturnable<Boolean> cir) { afa$tick(); }

    /**
     * Runs on every frame and every event, so it can run many times per frame.
     */
    private void afa$tick() {
        if (!SdlInput.isMobile()) return;
        try {
            // Keep the software cursor in sync, poll input, and ungrab when
            // SdlInput no longer holds any grab but Axiom still does.
            afa$ensureSoftwareCursor();
            SdlInput.frameTickPoll();
            // The release happens only while SdlInput tracks grabs. Calling ungrab re-enters this
            // mixin's ungrab wraps, which force relative mode off.
            if (SdlInput.hasTracking() && !SdlInput.anyGrabbed() && grabbed != null) ungrab();
        } catch (LinkageError | RuntimeException ignored) {
        } catch (Throwable t) {
            // Contain any other error so nothing throws out of the injection.
        }
    }

    /**
     * Static last-logged state, shared across instances. It starts as drawing with no capture, so
     * the first differing frame is logged.
     */
    private static boolean afa$lastDrawCursor = true;
    private static boolean afa$lastWantCapture = false;

    // Software-cursor lifecycle, driven off the editor-active flag: the ImGui
    // software cursor is only written when it disagrees with that flag, and state
    // changes are logged. Fail-quiet throughout.
    private void afa$ensureSoftwareCursor() {
        try {
            // If there is no ImGui context or no valid IO, the whole sync is skipped for this
            // tick.
            if (!EditorUI.hasImGuiContext()) return;
            ImGuiIO io = EditorUI.imGuiIO;
            if (io == null || !io.isValidPtr()) return;
            boolean active = EditorUI.isActive();
            boolean draw = io.getMouseDrawCursor();
            // The flag is written only when it disagrees with the editor-active state, so a steady
            // state makes no ImGui writes.
            if (active && !draw) { io.setMouseDrawCursor(true); LOGGER.info("[afa-cursor] editor active - software cursor enabled (wantCapture={})", io.getWantCaptureMouse()); draw = true; }
            else if (!active && draw) { io.setMouseDrawCursor(false); LOGGER.info("[afa-cursor] editor inactive - software cursor disabled"); draw = false; }
            boolean want = io.getWantCaptureMouse();
            // Logs only on a change, for example draw going from true to false or wantCapture
            // flipping, not every frame.
            if (draw != afa$lastDrawCursor || want != afa$lastWantCapture) {
                afa$lastDrawCursor = draw; afa$lastWantCapture = want;
                LOGGER.info("[afa-cursor] draw={} wantCapture={} active={} grabbed={} mousePos=({},{})",
                    draw, want, active, grabbed == null ? "null" : grabbed, io.getMousePosX(), io.getMousePosY());
            }
        } catch (LinkageError | RuntimeException ignored) {
        } catch (Throwable t) {
            // Swallow any other error from ImGui context access as well.
        }
    }

    @WrapOperation(method = "ungrab",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDLMouse;SDL_WarpMouseInWindow(JFF)V", remap = false),
        remap = false, require = 0)
    private void afa$warpMouse(long window, float x, float y, Operation<Void> original) {
        // The warp is kept. Only its failures are absorbed.
        try { original.call(window, x, y); } catch (LinkageError | RuntimeException ignored) { }
    }

    // Cursor-shape setter in setReleaseAllKeys and updateMouseCursor:
    // desktop gets the original, mobile hands the shape to SdlInput.
    @WrapOperation(method = {"updateMouseCursor", "setReleaseAllKeys"},
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDLMouse;SDL_SetCursor(J)Z", remap = false),
        remap = false, require = 0)
    private boolean afa$cursorShape(long cursor, Operation<Boolean> original) {
        // The SDL cursor setter takes no window, so 0L is passed as the window handle.
        if (SdlInput.isMobile()) return SdlInput.setCursorShape(0L, cursor);
        try { return original.call(cursor); } catch (LinkageError | RuntimeException e) { return false; }
    }

    // Same routing for the cursor show/hide calls in the same two methods.
    @WrapOperation(method = {"updateMouseCursor", "setReleaseAllKeys"},
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDLMouse;SDL_ShowCursor()Z", remap = false),
        remap = false, require = 0)
    private boolean afa$showCursor(Operation<Boolean> original) {
        // Same routing as the cursor shape, with 0L as the window handle.
        if (SdlInput.isMobile()) return SdlInput.showCursor(0L);
        try { return original.call(); } catch (LinkageError | RuntimeException e) { return false; }
    }

    @WrapOperation(method = {"updateMouseCursor", "setReleaseAllKeys"},
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDLMouse;SDL_HideCursor()Z", remap = false),
        remap = false, require = 0)
    private boolean afa$hideCursor(Operation<Boolean> original) {
        if (SdlInput.isMobile()) return SdlInput.hideCursor(0L);
        try { return original.call(); } catch (LinkageError | RuntimeException e) { return false; }
    }

    /**
     * On mobile with tracking, SdlInput's grab state is reported instead of Axiom's.
     */
    @Inject(method = "isGrabbed", at = @At("HEAD"), remap = false, require = 0, cancellable = true)
    private void afa$grabbedRead(CallbackInfoReturnable<Boolean> cir) {
        if (!SdlInput.isMobile() || !SdlInput.hasTracking()) return;
        try { cir.setReturnValue(SdlInput.anyGrabbed()); } catch (LinkageError | RuntimeException ignored) { }
    }

    @WrapOperation(method = "setGrabbed",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDLMouse;SDL_GetMouseState(Ljava/nio/FloatBuffer;Ljava/nio/FloatBuffer;)I", remap = false),
        remap = false, require = 0)
    private int afa$mouseState(FloatBuffer x, FloatBuffer y, Operation<Integer> original) {
        int mask;
        try { mask = original.call(x, y); } catch (LinkageError | RuntimeException e) { mask = 0; }
        // Each buffer needs at least one remaining float. The absolute get leaves the buffer
        // positions Axiom relies on unchanged.
        if (x != null && x.remaining() > 0 && y != null && y.remaining() > 0) {
            try { SdlInput.motion(x.get(x.position()), y.get(y.position())); } catch (RuntimeException ignored) { }
        }
        // Unlike the InputHelper wrap, there is no mobile check here. frameTick and adjustMask run
        // on desktop too, and their exceptions are not caught.
        SdlInput.frameTick(mask);
        return SdlInput.adjustMask(mask);
    }
}
