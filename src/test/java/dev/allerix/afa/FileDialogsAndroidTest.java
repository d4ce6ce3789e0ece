/*
 * Drives the editor's file dialogs one frame at a time. Each test fills a temp folder, calls
 * AsyncFileDialogs, feeds clicks, typing and Enter through ImGui, and draws with Host.frame(). The
 * futures are then read with getNow, whose "pending" fallback shows a dialog still open. The
 * in-editor picker's open, cancel, close and save paths are checked against the drawn widget list.
 * A registered FileDialogBridge must take both calls itself and keep the picker out of the frame.
 */
package dev.allerix.afa;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.moulberry.axiom.utils.AsyncFileDialogs;

import dev.allerix.afa.bridge.FileDialogBridge;

import imgui.moulberry92.ImGui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On Android the editor's file dialogs go to the launcher's bridge, else to the in-editor picker. */
class FileDialogsAndroidTest {
    private static final String[] SCHEM = {"*.schem"};

    /**
     * A fresh folder per test, so the files made before each test never pile up.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void open() {
        Host.openEditor();
    }

    @BeforeEach
    void files() throws Exception {
        // A.SCHEM checks that matching ignores case, c.txt must be filtered out, and the folder
        // d.schem must not be listed even though its name matches.
        for (String name : new String[] {"b.schem", "A.SCHEM", "c.txt"}) {
            Files.createFile(dir.resolve(name));
        }
        Files.createDirectory(dir.resolve("d.schem"));
    }

    /**
     * The input runs before the frame is drawn, so that frame is the one that sees the click or
     * typing; its widget list is returned.
     */
    private static List<String> step(Runnable input) {
        input.run();
        return Host.frame();
    }

    @Test
    void openListsMatchingFilesAndCompletesWithTheChoice() {
        CompletableFuture<String> open = AsyncFileDialogs.openFileDialog(dir.toString(), "Open schematic", SCHEM);
        List<String> frame = Host.frame();
        // Entry 0, the editor's own window, is skipped; Open stays disabled until a file is
        // selected.
        assertEquals(List.of("window Open schematic", "-- Folder --", dir.toString(), "[ ] A.SCHEM", "[ ] b.schem",
            "button Open (disabled)", "button Cancel", "button Refresh"), frame.subList(1, frame.size()));
        // A plain click selects the file and enables Open.
        assertTrue(step(() -> ImGui.click("b.schem", false)).contains("button Open"));
        // The Open click is handled while the frame is drawn, so the frame that completes the
        // dialog still shows b.schem checked.
        assertTrue(step(() -> ImGui.click("Open", false)).contains("[x] b.schem"));
        assertEquals(dir.resolve("b.schem").toString(), open.getNow("pending"));

        CompletableFuture<String> twice = AsyncFileDialogs.openFileDialog(dir.toString(), "Open", SCHEM);
        // A click with true completes the dialog on its own, without pressing Open.
        step(() -> ImGui.click("A.SCHEM", true));
        assertEquals(dir.resolve("A.SCHEM").toString(), twice.getNow("pending"));
    }

    @Test
    void cancelAndCloseGiveNull() {
        CompletableFuture<String> cancelled = AsyncFileDialogs.openFileDialog(dir.toString(), "Open", SCHEM);
        step(() -> ImGui.click("Cancel", false));
        assertNull(cancelled.getNow("pending"));

        CompletableFuture<String> closed = AsyncFileDialogs.saveFileDialog(dir.toString(), "a", "Save", SCHEM);
        // The close is handled in this frame; the next empty step shows the Save window gone and
        // the future holds null, the same result as Cancel.
        step(ImGui::closeWindow);
        assertFalse(step(() -> { }).contains("window Save"));
        assertNull(closed.getNow("pending"));
    }

    @Test
    void saveCompletesWithTheTypedNameInTheShownFolder() {
        CompletableFuture<String> save = AsyncFileDialogs.saveFileDialog(dir.toString(), "castle", "Save", SCHEM);
        // The default name is shown prefilled in the save field.
        assertTrue(Host.frame().contains("input \"castle\""));
        step(() -> ImGui.click("Save", false));
        // The name has no extension, so .schem from the filter is added and the path is placed in
        // the shown folder.
        assertEquals(dir.resolve("castle.schem").toString(), save.getNow("pending"));

        CompletableFuture<String> typed = AsyncFileDialogs.saveFileDialog(dir.toString(), "", "Save", SCHEM);
        step(() -> {
            // Only the last name of the typed path is kept, so the file lands in the shown folder
            // rather than in ../elsewhere.
            ImGui.type("../elsewhere/house");
            ImGui.pressEnter();
        });
        assertEquals(dir.resolve("house.schem").toString(), typed.getNow("pending"));
    }

    @Test
    void launcherBridgeGetsTitleFolderNameAndExtensions() {
        // Records each bridge call's arguments in order for the final comparison.
        List<Object> calls = new ArrayList<>();
        // With a bridge set, both dialogs hand back the bridge's futures, which are already
        // complete here.
        FileDialogBridge.set(new FileDialogBridge() {
            @Override
            public CompletableFuture<String> openFileDialog(String title, String defaultDirectory, String[] extensions) {
                calls.addAll(Arrays.asList("open", title, defaultDirectory, extensions));
                return CompletableFuture.completedFuture("/picked.schem");
            }

            @Override
            public CompletableFuture<String> saveFileDialog(String title, String defaultDirectory,
                                                            String defaultFileName, String[] extensions) {
                calls.addAll(Arrays.asList("save", title, defaultDirectory, defaultFileName, extensions));
                return CompletableFuture.completedFuture("/saved.schem");
            }
        });
        try {
            assertEquals("/picked.schem", AsyncFileDialogs.openFileDialog("/maps", "Schematics", SCHEM).getNow("pending"));
            assertEquals("/saved.schem", AsyncFileDialogs.saveFileDialog("/maps", "castle", "Schematics", SCHEM).getNow("pending"));
        } finally {
            // Cleared in finally so a failed assertion cannot leave the bridge set and route later
            // tests' dialogs away from the picker.
            FileDialogBridge.set(null);
        }
        // The bridge gets the title first, then the folder, name and patterns:
        // openFileDialog("/maps", "Schematics", SCHEM) arrives as ("Schematics", "/maps", SCHEM).
        assertArrayEquals(new Object[] {"open", "Schematics", "/maps", SCHEM, "save", "Schematics", "/maps", "castle",
            SCHEM}, calls.toArray());
        // No window titled Schematics means the picker was not opened while the bridge was
        // handling the calls.
        assertFalse(Host.frame().contains("window Schematics"));
    }
}
