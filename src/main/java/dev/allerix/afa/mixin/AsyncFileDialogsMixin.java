package dev.allerix.afa.mixin;

import com.moulberry.axiom.utils.AsyncFileDialogs;

import dev.allerix.afa.AxiomAndroidMod;
import dev.allerix.afa.bridge.FileDialogBridge;
import dev.allerix.afa.dialog.SchematicPicker;

import java.util.concurrent.CompletableFuture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes Axiom's file dialogs through the Android Storage Access Framework.
 *
 * Axiom's open and save dialogs go through the {@code AsyncFileDialogs} helper,
 * so intercepting here covers both with one hook each. Off Android the injection
 * returns early and the original method runs untouched. On Android the
 * {@link FileDialogBridge} handles the dialog when present; otherwise AFA's
 * in-editor schematic picker does.
 */
@Mixin(AsyncFileDialogs.class)
public class AsyncFileDialogsMixin {

    /**
     * Runs before Axiom's dialog code. On Android the future set here replaces Axiom's result, so
     * callers still receive a CompletableFuture.
     */
    @Inject(method = "openFileDialog", at = @At("HEAD"), cancellable = true)
    private static void afa$openFileDialog(
        String defaultPath, String filterName, String[] filters,
        CallbackInfoReturnable<CompletableFuture<?>> cir
    ) {
        // Returning without a return value leaves the callback uncancelled, so Axiom's original
        // dialog runs off Android.
        if (!AxiomAndroidMod.isAndroid()) return;
        FileDialogBridge bridge = FileDialogBridge.get();
        if (bridge != null) {
            AxiomAndroidMod.LOGGER.info("Routing Axiom open-file dialog through Android SAF bridge");
            cir.setReturnValue(bridge.openFileDialog(filterName, defaultPath, filters));
        } else {
            // No host SAF bridge: use AFA's in-editor schematic picker.
            cir.setReturnValue(SchematicPicker.openDialog(defaultPath, filterName, filters));
        }
        // Cancelling keeps Axiom's own dialog code from running after the replacement future is
        // set.
        cir.cancel();
    }

    /**
     * Mirrors the open hook. defaultName goes to whichever handler takes the save.
     */
    @Inject(method = "saveFileDialog", at = @At("HEAD"), cancellable = true)
    private static void afa$saveFileDialog(
        String defaultPath, String defaultName, String filterName, String[] filters,
        CallbackInfoReturnable<CompletableFuture<?>> cir
    ) {
        if (!AxiomAndroidMod.isAndroid()) return;
        FileDialogBridge bridge = FileDialogBridge.get();
        if (bridge != null) {
            AxiomAndroidMod.LOGGER.info("Routing Axiom save-file dialog through Android SAF bridge");
            cir.setReturnValue(bridge.saveFileDialog(filterName, defaultPath, defaultName, filters));
        } else {
            cir.setReturnValue(SchematicPicker.saveDialog(defaultPath, defaultName, filterName, filters));
        }
        cir.cancel();
    }
}
