// Stand-in for the editor mod's file dialogs. No native dialog exists here, so each completes
// with null, as a cancelled dialog does.
package com.moulberry.axiom.utils;

import java.util.concurrent.CompletableFuture;

public final class AsyncFileDialogs {
    private AsyncFileDialogs() {
    }

    public static CompletableFuture<String> openFileDialog(String defaultPath, String filterName, String[] filters) {
        return CompletableFuture.completedFuture(null);
    }

    public static CompletableFuture<String> saveFileDialog(String defaultPath, String defaultName, String filterName,
                                                           String[] filters) {
        return CompletableFuture.completedFuture(null);
    }
}
