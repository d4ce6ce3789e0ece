package dev.allerix.afa.mixin;

import dev.allerix.afa.ImGuiFrameTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks imgui newFrame/render/endFrame as the "frame is valid" signal for
 * {@code imgui.moulberry92.*} draw calls: a frame is entered after newFrame
 * and left at the start of render or endFrame.
 */
@Mixin(targets = "imgui.moulberry92.ImGui", remap = false)
public abstract class ImGuiFrameMixin {

    /**
     * At TAIL, the frame counts as open only once newFrame has finished.
     */
    @Inject(method = "newFrame", at = @At("TAIL"), remap = false, require = 0)
    private static void afa$frameEnter(CallbackInfo ci) {
        ImGuiFrameTracker.enter();
    }

    /**
     * At HEAD, the frame is closed before render does any work, so later draw calls see no active
     * frame.
     */
    @Inject(method = "render", at = @At("HEAD"), remap = false, require = 0)
    private static void afa$frameExitOnRender(CallbackInfo ci) {
        ImGuiFrameTracker.exit();
    }

    /**
     * Either exit path closes the frame.
     */
    @Inject(method = "endFrame", at = @At("HEAD"), remap = false, require = 0)
    private static void afa$frameExitOnEnd(CallbackInfo ci) {
        ImGuiFrameTracker.exit();
    }
}
