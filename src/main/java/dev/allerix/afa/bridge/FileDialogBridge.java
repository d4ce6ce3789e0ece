package dev.allerix.afa.bridge;

import java.util.concurrent.CompletableFuture;

/**
 * Interface fields are implicitly final, so a one-slot array holds the replaceable instance; get()
 * returns null until set() is called, and the last set() wins.
 */
public interface FileDialogBridge {

    /** Global holder. */
    FileDialogBridge[] INSTANCE_HOLDER = new FileDialogBridge[1];

    static void set(FileDialogBridge bridge) {
        INSTANCE_HOLDER[0] = bridge;
    }

    static FileDialogBridge get() {
        return INSTANCE_HOLDER[0];
    }

    /**
     * Shows an open-file picker. The future completes with the absolute path of the
     * chosen file, or {@code null} if the user cancelled.
     */
    CompletableFuture<String> openFileDialog(String title, String defaultDirectory,
                                             String[] extensions);

    /**
     * Shows a save-file picker. Same contract as {@link #openFileDialog}.
     */
    CompletableFuture<String> saveFileDialog(String title, String defaultDirectory,
                                             String defaultFileName,
                                             String[] extensions);
}
