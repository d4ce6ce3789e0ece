/*
 * Client entry point that writes one boot log line with the build tag and whether
 * MobileInput.isMobile reports a mobile device.
 */
package dev.allerix.afa;

import dev.allerix.afa.input.MobileInput;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AxiomAndroidMod implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("dev.allerix.afa");

    /**
     * Build marker for this jar. Appears in the boot log below.
     */
    public static final String BUILD_TAG = "v1.0.0";

    /**
     * Android detection is just the mobile-input check, so anything counted as mobile reports
     * true.
     */
    public static boolean isAndroid() {
        return MobileInput.isMobile();
    }

    @Override
    public void onInitializeClient() {
        LOGGER.info("AFA - Axiom For Android loaded (isAndroid={}, build={})", isAndroid(), BUILD_TAG);
    }
}
