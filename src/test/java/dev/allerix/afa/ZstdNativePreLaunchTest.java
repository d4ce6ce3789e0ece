/*
 * Runs each preLaunch entrypoint with os.name and os.arch set by hand and java.io.tmpdir pointed
 * at a temp folder, then checks the ZstdNativePath property. On Android aarch64 the bundled
 * library is copied under afa-natives and the property points at that copy. A path already set is
 * kept, other platforms are left alone, and a staging failure leaves the property unset without
 * throwing. The four properties are saved before and restored after each test because system
 * properties are shared across the JVM.
 */
package dev.allerix.afa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZstdNativePreLaunchTest {
    private static final String[] KEYS = {"os.name", "os.arch", "java.io.tmpdir", "ZstdNativePath"};
    private final Map<String, String> saved = new HashMap<>();

    @TempDir
    Path tmp;

    @BeforeEach
    void save() {
        for (String key : KEYS) {
            saved.put(key, System.getProperty(key));
        }
        // Each test starts with no explicit path, since the entrypoint keeps one that is already
        // set.
        System.clearProperty("ZstdNativePath");
        System.setProperty("java.io.tmpdir", tmp.toString());
    }

    @AfterEach
    void restore() {
        // A property that was unset before is cleared, because System.setProperty rejects a null
        // value.
        saved.forEach((key, value) -> {
            if (value == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, value);
            }
        });
    }

    private static void preLaunch(String os, String arch) {
        System.setProperty("os.name", os);
        System.setProperty("os.arch", arch);
        for (PreLaunchEntrypoint entrypoint : FabricLoader.getInstance().getEntrypoints("preLaunch",
            PreLaunchEntrypoint.class)) {
            entrypoint.onPreLaunch();
        }
    }

    @Test
    void stagesBundledNativeOnAndroidAarch64() throws Exception {
        preLaunch("Android", "aarch64");
        File staged = tmp.resolve("afa-natives/libzstd-jni-1.5.7-6.so").toFile();
        assertEquals(staged.getAbsolutePath(), System.getProperty("ZstdNativePath"));
        try (InputStream bundled = getClass().getClassLoader()
            .getResourceAsStream("assets/afa/natives/android-aarch64/libzstd-jni.so")) {
            // Comparing bytes with the bundled resource shows the staged file is a complete copy.
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(staged.toPath()));
        }
    }

    @Test
    void keepsExplicitPathAndSkipsOtherPlatforms() {
        System.setProperty("ZstdNativePath", "/opt/zstd.so");
        preLaunch("Android", "aarch64");
        assertEquals("/opt/zstd.so", System.getProperty("ZstdNativePath"));

        System.clearProperty("ZstdNativePath");
        // Linux on aarch64 and Android on x86_64 each miss one of the two conditions, so neither
        // sets the property or creates the staging folder.
        preLaunch("Linux", "aarch64");
        preLaunch("Android", "x86_64");
        assertNull(System.getProperty("ZstdNativePath"));
        assertFalse(tmp.resolve("afa-natives").toFile().exists());
    }

    @Test
    void failureIsLoggedNotThrown() throws Exception {
        File notADir = Files.createFile(tmp.resolve("file")).toFile();
        // java.io.tmpdir now names a regular file, so no folder can be made under it; the test
        // passes only if onPreLaunch returns normally with the property unset.
        System.setProperty("java.io.tmpdir", notADir.getPath());
        preLaunch("Android", "arm64");
        assertNull(System.getProperty("ZstdNativePath"));
    }
}
