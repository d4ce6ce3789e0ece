package dev.allerix.afa.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.allerix.afa.input.MobileInput;
import dev.allerix.afa.input.SdlInput;

import java.nio.FloatBuffer;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Axiom's {@code InputHelper.isMouseDownRaw} reads the mouse button state
 * directly rather than through the windower hooks. These wraps route those reads
 * through AFA's input handling:
 *
 *  - SDL {@code SDL_GetMouseState}: on mobile -> {@link SdlInput#frameTick} -> {@link SdlInput#adjustMask}.
 *  - GLFW {@code glfwGetMouseButton}: via {@link MobileInput#mouseButton}.
 */
@Mixin(targets = "com.moulberry.axiom.utils.InputHelper", remap = false)
public abstract class InputHelperMixin {

    @WrapOperation(method = "isMouseDownRaw",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/sdl/SDLMouse;SDL_GetMouseState(Ljava/nio/FloatBuffer;Ljava/nio/FloatBuffer;)I", remap = false),
        remap = false, require = 0)
    private static int afa$rawMask(FloatBuffer x, FloatBuffer y, Operation<Integer> original) {
        int mask;
        // A failed SDL read is treated as no buttons held.
        try { mask = original.call(x, y); } catch (LinkageError | RuntimeException e) { mask = 0; }
        // Desktop gets the raw mask unchanged, and SdlInput is not ticked.
        if (!SdlInput.isMobile()) return mask;
        // frameTick sees the raw mask before adjustMask runs. If the tick fails, the adjusted mask
        // is still returned.
        try { SdlInput.frameTick(mask); } catch (LinkageError | RuntimeException ignored) { }
        return SdlInput.adjustMask(mask);
    }

    @WrapOperation(method = "isMouseDownRaw",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwGetMouseButton(JI)I", remap = false),
        remap = false, require = 0)
    private static int afa$rawButton(long window, int button, Operation<Integer> original) {
        int state;
        // A failed read becomes GLFW_RELEASE. There is no mobile check here: every read is passed
        // to MobileInput.mouseButton.
        try { state = original.call(window, button); } catch (LinkageError | RuntimeException e) { state = GLFW.GLFW_RELEASE; }
        return MobileInput.mouseButton(button, state);
    }
}
