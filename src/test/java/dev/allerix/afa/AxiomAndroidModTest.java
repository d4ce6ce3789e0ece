/*
 * Runs each client entrypoint Fabric lists while System.err is captured in a buffer, then checks
 * the captured text for the load line that reports isAndroid=false and the build.
 */
package dev.allerix.afa;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

class AxiomAndroidModTest {

    @Test
    void clientEntrypointLogsPlatformAndBuild() {
        // The real stream is kept so finally can put it back even if an initializer throws; the
        // autoflushing PrintStream sends each println into the buffer before it is read.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
                mod.onInitializeClient();
            }
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("loaded (isAndroid=false, build=v1.0.0)"), out.toString());
    }
}
