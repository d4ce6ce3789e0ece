/*
 * Before launch on Android aarch64, copies the bundled zstd-jni library from the jar into a temp
 * folder and points the ZstdNativePath system property at it. onPreLaunch skips the work if the
 * property is already set or the platform differs; otherwise stageNative reads the resource via
 * readResource and rewrites the file only when its size differs. Any failure is printed and
 * swallowed.
 */
package dev.allerix.afa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public class ZstdNativePreLaunch implements PreLaunchEntrypoint {

    private static final String RESOURCE =
        "assets/afa/natives/android-aarch64/libzstd-jni.so";
    /**
     * The fixed name lets later launches find and reuse the copy that is already on disk.
     */
    private static final String FILE_NAME =
        "libzstd-jni-1.5.7-6.so";

    @Override
    public void onPreLaunch() {
        // Respect an explicit override.
        if (System.getProperty("ZstdNativePath") != null) {
            return;
        }
        if (!isAndroidAarch64()) {
            return;
        }
        try {
            File dir = new File(
                System.getProperty("java.io.tmpdir", "."), "afa-natives");
            // The result is ignored; if the folder is missing, opening the output stream throws
            // and the catch below reports it.
            dir.mkdirs();
            File target = new File(dir, FILE_NAME);
            stageNative(target);
            // Set only after staging succeeded, so a failed copy leaves the property unset.
            System.setProperty("ZstdNativePath", target.getAbsolutePath());
            System.out.println("[afa] ZstdNativePath -> "
                + target.getAbsolutePath());
        } catch (Throwable t) {
            // Never block the launch over this.
            System.out.println("[afa] WARNING: could not stage Android zstd "
                + "native (" + t + ")");
        }
    }

    private static boolean isAndroidAarch64() {
        String arch = System.getProperty("os.arch", "")
            .toLowerCase(Locale.ROOT);
        // Only aarch64 or arm64 values pass; for example, x86_64 returns false before any file
        // checks.
        if (!(arch.contains("aarch64") || arch.contains("arm64"))) {
            return false;
        }
        // os.name may report "Linux" on Android, so also check for Android
        // system files.
        String os = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT);
        if (os.contains("android")) {
            return true;
        }
        // These system files are used as Android markers when os.name says only Linux.
        return new File("/system/build.prop").exists()
            || new File("/system/lib64/libc.so").exists();
    }

    private static void stageNative(File target) throws Exception {
        byte[] bundled = readResource();
        // For example, a file with the same byte count as the bundle is kept without comparing
        // content.
        if (target.isFile() && target.length() == bundled.length) {
            return; // already staged (cheap: size check only)
        }
        OutputStream out = new FileOutputStream(target);
        try {
            out.write(bundled);
        } finally {
            out.close();
        }
        // Compares the size on disk with the bundle so that a truncated copy fails instead of
        // being used.
        if (target.length() != bundled.length) {
            throw new IllegalStateException("short write staging zstd native");
        }
    }

    private static byte[] readResource() throws Exception {
        InputStream in = ZstdNativePreLaunch.class.getClassLoader()
            .getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new IllegalStateException(
                "bundled resource missing: " + RESOURCE);
        }
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(1024 * 1024);
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return buf.toByteArray();
        } finally {
            in.close();
        }
    }
}
