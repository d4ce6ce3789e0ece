package dev.allerix.afa.mixin;

import com.moulberry.axiom.editor.EditorUI;

import dev.allerix.afa.AxiomAndroidMod;
import dev.allerix.afa.ImGuiFrameTracker;
import dev.allerix.afa.dialog.SchematicPicker;
import dev.allerix.afa.input.SdlInput;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.ImGuiIO;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws AFA's schematic picker just before ImGui renders the frame, so it sits
 * on top of the editor UI. Targeted at the second {@code ImGui.render()} call
 * inside {@code EditorUI.drawOverlayInternal}.
 */
@Mixin(targets = "com.moulberry.axiom.editor.EditorUI", remap = false)
public abstract class EditorOverlayMixin {

    // Tri-state: null = not probed yet, TRUE = ImGui bindings usable, FALSE =
    // probing threw, so ImGui is treated as unavailable from then on.
    private static volatile Boolean imGuiUsable;

    // Draw the picker only inside a live ImGui frame.
    @Inject(
        method = "drawOverlayInternal",
        at = @At(value = "INVOKE", target = "Limgui/moulberry92/ImGui;render()V", ordinal = 1, remap = false),
        remap = false,
        // Don't hard-fail if Axiom's target method drifts.
        require = 0
    )
    private static void afa$drawOverlayInFrame(CallbackInfo ci) {
        // Both checks must pass. The ImGui context pointer has to be non-zero, and the tracker has
        // to report a frame between newFrame and render. If either fails, the picker is skipped
        // for this frame.
        if (!imGuiContextActive() || !ImGuiFrameTracker.isFrameActive()) return;
        SchematicPicker.draw();
    }

    // When the editor deactivates, release all input, show the cursor again and
    // clear the ImGui software cursor so it can't linger over the HUD. Fail-quiet.
    @Inject(method = "transitionActiveState", at = @At("HEAD"), remap = false, require = 0)
    private static void afa$releaseGrabOnDeactivate(boolean active, CallbackInfo ci) {
        // Only the switch to inactive is handled. Activation passes through untouched.
        if (active) return;
        // Throwable is caught so that any failure here, including missing classes, is dropped and
        // Axiom's state transition still runs.
        try {
            SdlInput.forceAllReleased();
            SdlInput.showCursor(0L);
            ImGuiIO io = EditorUI.imGuiIO;
            // The IO object is checked before writing, and the flag is only written when it is
            // set.
            if (io != null && io.isValidPtr() && io.getMouseDrawCursor()) {
                io.setMouseDrawCursor(false);
                AxiomAndroidMod.LOGGER.info("[afa-cursor] cleared software cursor on deactivate");
            }
        } catch (Throwable skip) {
        }
    }

    /**
     * True only when the current ImGui context pointer is non-zero.
     */
    private static boolean imGuiContextActive() {
        // Once a probe has thrown, ImGui is never called here again, so the failure and its
        // warning are not repeated every frame.
        if (Boolean.FALSE.equals(imGuiUsable)) return false;
        try {
            boolean active = ImGui.getCurrentContext().ptr != 0L;
            imGuiUsable = Boolean.TRUE;
            return active;
        } catch (Throwable t) {
            // This is sticky: there is no retry later in the session.
            imGuiUsable = Boolean.FALSE;
            AxiomAndroidMod.LOGGER.warn("ImGui is unavailable; skipping AFA overlay", t);
            return false;
        }
    }
}
