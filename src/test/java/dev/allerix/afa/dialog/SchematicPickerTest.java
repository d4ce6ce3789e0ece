/*
 * Tests SchematicPicker directly: how it parses filter patterns into extensions, how it cleans
 * typed save names and which folder it shows for a default path. It also covers how a session ends
 * when a second dialog opens, when drawing fails, when the file list is clipped and when the save
 * name is empty. The helpers open a dialog, draw with Host.frame() and cancel or submit it, so
 * each session ends before the next test opens one.
 */
package dev.allerix.afa.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allerix.afa.Host;

import imgui.moulberry92.ImGui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchematicPickerTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void open() {
        Host.openEditor();
    }

    /** The folder the picker shows, read off its window. */
    private static String shownFolder(String defaultPath) {
        // The frame is taken before cancelling, and the folder is the entry just after the "--
        // Folder --" label; isDone then shows the cancel ended the session.
        CompletableFuture<String> picker = SchematicPicker.openDialog(defaultPath, "Open", null);
        List<String> frame = Host.frame();
        cancel();
        assertTrue(picker.isDone());
        return frame.get(frame.indexOf("-- Folder --") + 1);
    }

    private static void cancel() {
        ImGui.click("Cancel", false);
        Host.frame();
    }

    private String save(String typed, String filter) {
        // The default name is empty, so only the typed text names the file; the filter array holds
        // the one given pattern.
        CompletableFuture<String> picker = SchematicPicker.saveDialog(dir.toString(), "", "Save", new String[] {filter});
        ImGui.type(typed);
        ImGui.pressEnter();
        Host.frame();
        return picker.getNow("pending");
    }

    @Test
    void parsesPatternsAndAddsDefaultExtension() {
        // Patterns are split on '|' and ';' and the null entry is skipped; verylongextension is
        // absent from the result, so only schem, schematic and nbt remain.
        assertEquals(Set.of("schem", "schematic", "nbt"),
            SchematicPicker.parseExtensions(new String[] {"*.schem|*.schematic", null, "*.nbt;*.verylongextension"}));
        // castle has no extension, so schem from the filter is added; castle.v2 already has one
        // and is kept as typed, although v2 is not in the filter.
        assertEquals(dir.resolve("castle.schem").toString(), save("castle", "*.schem"));
        assertEquals(dir.resolve("castle.v2").toString(), save("castle.v2", "*.schem"));
    }

    @Test
    void sanitizeNameKeepsOnlyTheName() {
        // Surrounding spaces are trimmed and both slash kinds split the path, keeping x.schem; a
        // final part of .. or ., and null, give an empty name.
        assertEquals("x.schem", SchematicPicker.sanitizeName(" a/b\\x.schem "));
        assertEquals("", SchematicPicker.sanitizeName("a/.."));
        assertEquals("", SchematicPicker.sanitizeName("."));
        assertEquals("", SchematicPicker.sanitizeName(null));
    }

    @Test
    void resolvesTheShownFolder() throws Exception {
        File file = Files.createFile(dir.resolve("a.schem")).toFile();
        // A folder is shown as itself and a file as its parent; a missing folder is created and
        // shown.
        assertEquals(dir.toString(), shownFolder(dir.toString()));
        assertEquals(dir.toString(), shownFolder(file.getPath()));
        assertEquals(dir.resolve("new/sub").toString(), shownFolder(dir.resolve("new/sub").toString()));
        assertTrue(dir.resolve("new/sub").toFile().isDirectory());
        // Nothing usable: the schematics folder under the config dir, created.
        File schematics = new File("config/worldedit/schematics").getAbsoluteFile();
        // A path below a regular file cannot be a folder and null gives none, so both fall back to
        // config/worldedit/schematics resolved against the working directory.
        assertEquals(schematics.getPath(), shownFolder(file.getPath() + "/below"));
        assertEquals(schematics.getPath(), shownFolder(null));
        assertTrue(schematics.isDirectory());
    }

    @Test
    void secondDialogCancelsTheFirst() {
        CompletableFuture<String> first = SchematicPicker.openDialog(dir.toString(), "First", null);
        CompletableFuture<String> second = SchematicPicker.openDialog(dir.toString(), "Second", null);
        // The first dialog is completed with null as soon as the second opens, before any frame,
        // and only the second is drawn.
        assertTrue(first.isDone());
        assertNull(first.getNow("pending"));
        assertTrue(Host.frame().contains("window Second"));
        assertFalse(second.isDone());
        cancel();
    }

    @Test
    void failingDrawCancelsItsSession() {
        CompletableFuture<String> picker = SchematicPicker.openDialog(dir.toString(), "Open", null);
        // Outside a frame ImGui refuses to draw a window.
        SchematicPicker.draw();
        // The failed draw ends that session: the future completes with null and the next frame
        // draws no Open window.
        assertTrue(picker.isDone());
        assertNull(picker.getNow("pending"));
        assertFalse(Host.frame().contains("window Open"));
    }

    @Test
    void clippedFileListKeepsThePickerOpen() {
        // The finally turns clipping back off so the setting cannot carry into later tests.
        ImGui.clipChildren(true);
        try {
            CompletableFuture<String> picker = SchematicPicker.openDialog(dir.toString(), "Open", null);
            assertTrue(Host.frame().contains("button Cancel"));
            assertFalse(picker.isDone());
            cancel();
        } finally {
            ImGui.clipChildren(false);
        }
    }

    @Test
    void emptySaveNameKeepsThePickerOpen() {
        CompletableFuture<String> picker = SchematicPicker.saveDialog(dir.toString(), "", "Save", null);
        // Save stays disabled while the name is empty.
        assertTrue(Host.frame().contains("button Save (disabled)"));
        // Blank text and a name ending in a separator leave no usable name, so Enter keeps the
        // window open and the future pending.
        for (String typed : new String[] {"   ", "folder/"}) {
            ImGui.type(typed);
            ImGui.pressEnter();
            assertTrue(Host.frame().contains("window Save"));
            assertFalse(picker.isDone());
        }
        cancel();
    }
}
