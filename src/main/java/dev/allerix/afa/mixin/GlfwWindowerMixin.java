package dev.allerix.afa.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.allerix.afa.input.MobileInput;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the GLFW editor windower's cursor grab/hide management through
 * {@link MobileInput}.
 *
 * {@code glfwSetInputMode} covers grab and hide via the GLFW_CURSOR mode;
 * {@code glfwSetCursor} covers the cursor shape.
 */
@Mixin(targets = "com.moulberry.axiom.editor.CustomImGuiImplGlfw", remap = false)
public abstract class GlfwWindowerMixin {

    // Paths that toggle grab/hide, so cursor capture/hiding follows Axiom.
    @WrapOperation(method = {"setGrabbed", "updateMouseCursor"},
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSetInputMode(JII)V", remap = false),
        remap = false, require = 0)
    private void afa$cursorMode(long window, int mode, int value, Operation<Void> original) {
        // Cursor mode requests go to MobileInput instead of GLFW; other modes pass through.
        if (mode == GLFW.GLFW_CURSOR) {
            // For GLFW_CURSOR the GLFW call is never made, so MobileInput alone decides grab and
            // hide. If MobileInput throws, the cursor mode is simply left as it was.
            try { MobileInput.requestCursorMode(window, value); } catch (LinkageError | RuntimeException ignored) { }
            return;
        }
        // Errors from other input modes are swallowed so they can't abort setGrabbed or
        // updateMouseCursor.
        try { original.call(window, mode, value); } catch (LinkageError | RuntimeException ignored) { }
    }

    // ungrab(): always force the normal cursor mode through MobileInput.
    @WrapOperation(method = "ungrab",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSetInputMode(JII)V", remap = false),
        remap = false, require = 0)
    private void afa$forceUngrab(long window, int mode, int value, Operation<Void> original) {
        if (mode == GLFW.GLFW_CURSOR) {
            // The requested value is ignored. ungrab always ends in GLFW_CURSOR_NORMAL, through
            // the force path rather than requestCursorMode.
            try { MobileInput.forceCursorMode(window, GLFW.GLFW_CURSOR_NORMAL); } catch (LinkageError | RuntimeException ignored) { }
            return;
        }
        try { original.call(window, mode, value); } catch (LinkageError | RuntimeException ignored) { }
    }

    /**
     * The warp runs as before. It is wrapped only so that a failing warp can't throw out of
     * ungrab.
     */
    @WrapOperation(method = "ungrab",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSetCursorPos(JDD)V", remap = false),
        remap = false, require = 0)
    private void afa$cursorPos(long window, double x, double y, Operation<Void> original) {
        // The warp runs unchanged; failures are swallowed.
        try { original.call(window, x, y); } catch (LinkageError | RuntimeException ignored) { }
    }

    // Cursor-shape changes: desktop gets the original call, mobile hands the shape to MobileInput.
    @WrapOperation(method = {"setReleaseAllKeys", "updateMouseCursor"},
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSetCursor(JJ)V", remap = false),
        remap = false, require = 0)
    private void afa$cursorShape(long window, long cursor, Operation<Void> original) {
        // On mobile the original glfwSetCursor is never called.
        if (!MobileInput.isMobile()) {
            try { original.call(window, cursor); } catch (LinkageError | RuntimeException ignored) { }
        } else {
            MobileInput.setCursorShape(window, cursor);
        }
    }

    // Advance MobileInput once per editor frame.
    @Inject(method = "newFrame", at = @At("HEAD"), remap = false, require = 0)
    private void afa$frameTick(CallbackInfo ci) {
        // Runs at the head of newFrame, before Axiom reads input for the frame.
        try { MobileInput.frame(); } catch (LinkageError | RuntimeException ignored) { }
    }

    // On mobile with tracking, report MobileInput's grab state instead of Axiom's.
    @Inject(method = "isGrabbed", at = @At("HEAD"), remap = false, require = 0, cancellable = true)
    private void afa$grabbedRead(CallbackInfoReturnable<Boolean> cir) {
        // Without mobile tracking, Axiom's own answer stands. If anyGrabbed throws, no value is
        // set and the original method runs.
        if (!MobileInput.isMobile() || !MobileInput.hasTracking()) return;
        try { cir.setReturnValue(MobileInput.anyGrabbed()); } catch (LinkageError | RuntimeException ignored) { }
    }

    // Mouse-button reads go through MobileInput so touch gestures can supply button state.
    @WrapOperation(method = "updateMousePosAndButtons",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwGetMouseButton(JI)I", remap = false),
        remap = false, require = 0)
    private int afa$mouseButton(long window, int button, Operation<Integer> original) {
        int state;
        // A failed read counts as released, so MobileInput still gets a defined state to combine
        // with touch input.
        try { state = original.call(window, button); } catch (LinkageError | RuntimeException e) { state = GLFW.GLFW_RELEASE; }
        return MobileInput.mouseButton(button, state);
    }
}
