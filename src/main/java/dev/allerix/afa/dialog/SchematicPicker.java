package dev.allerix.afa.dialog;

import dev.allerix.afa.AxiomAndroidMod;

import imgui.moulberry92.ImGui;
import imgui.moulberry92.type.ImBoolean;
import imgui.moulberry92.type.ImString;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;

/**
 * An ImGui in-overlay file browser for picking schematic files to open or save.
 *
 * <p>{@link #openDialog} / {@link #saveDialog} return a {@link CompletableFuture} that
 * finishes with the chosen path (or {@code null} on cancel); the picker itself is drawn
 * by {@link #draw} on each ImGui frame.
 */
public final class SchematicPicker {

    /** The single active picker. */
    private static volatile Session active;

    private SchematicPicker() {
    }

    // -- Public entry points -----------------------------------------------------------

    /**
     * Opens the picker in "open file" mode.
     *
     * @param defaultPath a directory, a file path, or {@code null}; used to decide the
     *                    folder that is shown.
     * @param filterName  used as the window title if non-empty.
     * @param filters     extension patterns, e.g. {@code "*.schem"} or
     *                    {@code "*.schem|*.schematic"} (split on non-alphanumerics).
     */
    public static CompletableFuture<String> openDialog(String defaultPath, String filterName, String[] filters) {
        // Only one session is active at a time; a previous one is completed with null so its
        // caller sees a cancel instead of waiting forever.
        cancelStuckSession();
        Session session = new Session(false, defaultPath, null, filterName, filters);
        // The session is fully built before this volatile write, so draw() on the render thread
        // sees a complete session.
        active = session;
        AxiomAndroidMod.LOGGER.info("Opened picker (open): {} in {}", session.title, session.dir);
        return session.future;
    }

    /** Same as {@link #openDialog} but in "save file" mode with a proposed file name. */
    public static CompletableFuture<String> saveDialog(String defaultPath, String defaultName, String filterName,
                                                       String[] filters) {
        cancelStuckSession();
        Session session = new Session(true, defaultPath, defaultName, filterName, filters);
        active = session;
        AxiomAndroidMod.LOGGER.info("Opened picker (save): {} in {}", session.title, session.dir);
        return session.future;
    }

    private static void cancelStuckSession() {
        Session prev = active;
        if (prev != null) {
            AxiomAndroidMod.LOGGER.info("Cancelling stuck picker session");
            prev.finish(null);
        }
    }

    // -- Render tick -------------------------------------------------------------------

    /** Draw the picker if one is active. Cheap no-op otherwise. */
    public static void draw() {
        // Read once into a local, since finish() can null the field mid-draw while this frame
        // still uses the session.
        Session session = active;
        if (session == null) {
            return;
        }

        try {
            session.draw();
        } catch (Throwable t) {
            // Never let a picker bug break rendering: cancel and move on.
            AxiomAndroidMod.LOGGER.warn("Picker draw failed, cancelling", t);
            // Completing with null gives the caller a cancel and stops this session from being
            // drawn again.
            session.finish(null);
        }
    }

    // -- The open picker session -------------------------------------------------------

    private static final class Session {
        final boolean save;
        final String title;
        /**
         * complete() ignores later calls, so repeated finish() calls keep the first result.
         */
        final CompletableFuture<String> future = new CompletableFuture<>();
        final Set<String> extensions;
        final String defaultExtension;

        /** Bound to the window's close (X) button; set to false when it is clicked. */
        final ImBoolean open = new ImBoolean(true);
        /** Text buffer of the file name input in save mode. */
        final ImString fileName;

        final File dir;
        List<String> names = Collections.emptyList();
        int selected = -1;
        /**
         * True only until the first save-mode draw, so focus moves to the name field once, not
         * every frame.
         */
        boolean focusName = true;

        Session(boolean save, String defaultPath, String defaultName, String filterName, String[] filters) {
            this.save = save;
            this.title = (filterName != null && !filterName.isEmpty()) ? filterName : (save ? "Save..." : "Open...");
            this.extensions = parseExtensions(filters);
            this.defaultExtension = firstExtension(filters);
            this.dir = resolveRoot(defaultPath);
            this.fileName = new ImString(defaultName == null ? "" : defaultName, 256);
            refresh();
        }

        void draw() {
            // The window close (X) button sets `open` false via the ImBoolean binding; cancel on that.
            if (!open.get()) {
                finish(null);
                return;
            }

            // Condition 4 = ImGuiCond_FirstUseEver; pivot (0.5, 0.5) centres the window on screen.
            ImGui.setNextWindowSize(520, 380, 4);
            // The ### part fixes the ImGui ID, so a different title does not reset the window's
            // stored size and position.
            String label = title + "###afa_file_picker";
            float cx = ImGui.getIO().getDisplaySizeX() / 2f;
            float cy = ImGui.getIO().getDisplaySizeY() / 2f;
            ImGui.setNextWindowPos(cx, cy, 4, 0.5f, 0.5f);
            // Flag 32 = ImGuiWindowFlags_NoCollapse.
            boolean visible = ImGui.begin(label, open, 32);
            // begin() needs a matching end() even when it returns false.
            if (!visible) {
                ImGui.end();
                return;
            }
            try {
                // Current folder; long paths wrap instead of forcing a wide window.
                ImGui.separatorText("Folder");
                ImGui.textWrapped(dir.getAbsolutePath());
                if (ImGui.isItemHovered()) {
                    ImGui.setTooltip(dir.getAbsolutePath());
                }

                ImGui.separator();

                // File list, leaving room for the footer controls below.
                float footer = save ? 58f : 34f;
                if (ImGui.beginChild("afa_picker_list", 0, -footer)) {
                    try {
                        if (names.isEmpty()) {
                            ImGui.spacing();
                            ImGui.textDisabled("No matching files in this folder.");
                        } else {
                            for (int i = 0; i < names.size(); i++) {
                                // Flag 4 = ImGuiSelectableFlags_AllowDoubleClick.
                                if (ImGui.selectable(names.get(i) + "###afa_pick_" + i, selected == i, 4)) {
                                    selected = i;
                                    // Double-click confirms only in open mode; in save mode a
                                    // click just sets selected and does not fill the name field.
                                    if (!save && ImGui.isMouseDoubleClicked(0)) {
                                        confirm();
                                    }
                                }
                            }
                        }
                    } finally {
                        ImGui.endChild();
                    }
                } else {
                    // beginChild() needs a matching endChild() even when it returns false.
                    ImGui.endChild();
                }

                // Enter is acted on only after the footer is drawn, so this frame's widgets are
                // complete.
                boolean submit = false;
                if (save) {
                    if (focusName) {
                        ImGui.setKeyboardFocusHere();
                        focusName = false;
                    }
                    ImGui.setNextItemWidth(-100f);
                    // Flag 64 makes the input return true when Enter is pressed.
                    submit = ImGui.inputTextWithHint("##afa_save_name", "File name", fileName, 64);
                    ImGui.sameLine();
                    if (ImGui.button("Refresh")) {
                        refresh();
                    }
                }

                String typedName = fileName.get().trim();
                // Save needs a non-blank typed name; open needs a selection inside the current
                // list.
                boolean canConfirm = save ? !typedName.isEmpty() : (selected >= 0 && selected < names.size());
                if (!canConfirm) {
                    ImGui.beginDisabled();
                }
                try {
                    if (ImGui.button(save ? "Save" : "Open")) {
                        confirm();
                    }
                } finally {
                    // Ended in finally so the ImGui disabled stack stays balanced even if button()
                    // throws.
                    if (!canConfirm) {
                        ImGui.endDisabled();
                    }
                }
                ImGui.sameLine();
                if (ImGui.button("Cancel")) {
                    finish(null);
                    return;
                }
                if (!save) {
                    ImGui.sameLine();
                    if (ImGui.button("Refresh")) {
                        refresh();
                    }
                }
                if (submit) {
                    confirm();
                }
            } finally {
                ImGui.end();
            }
        }

        private void confirm() {
            if (save) {
                String name = sanitizeName(fileName.get());
                if (name.isEmpty()) {
                    return; // no name typed; keep the picker open so the user can fix it.
                }
                // Only a name with no dot gets the default extension, so "a.b" stays as typed;
                // "castle" with filter "*.schem" becomes "castle.schem".
                if (defaultExtension != null && name.indexOf('.') < 0) {
                    name = name + "." + defaultExtension;
                }
                finish(new File(dir, name).getAbsolutePath());
            } else {
                if (selected < 0 || selected >= names.size()) {
                    return;
                }
                finish(new File(dir, names.get(selected)).getAbsolutePath());
            }
        }

        private void finish(String path) {
            // The slot is cleared only if it still holds this session, so finishing an old session
            // never drops a newer one.
            if (active == this) {
                active = null;
            }
            future.complete(path);
        }

        private void refresh() {
            // Plain, case-insensitively sorted list of matching file names.
            File[] files = dir.listFiles();
            List<String> plain = new ArrayList<>();
            if (files != null) {
                for (File f : files) {
                    // Subdirectories are never listed, so the picker cannot move out of dir.
                    if (f.isFile() && accept(f.getName())) {
                        plain.add(f.getName());
                    }
                }
            }
            Collections.sort(plain, String.CASE_INSENSITIVE_ORDER);
            names = plain;
            // The list may have changed, so any old index is dropped.
            selected = -1;
        }

        /** True if {@code name} should appear in the list (extension filter, if any). */
        private boolean accept(String name) {
            if (extensions.isEmpty()) {
                return true;
            }
            int dot = name.lastIndexOf('.');
            if (dot < 0) {
                return false;
            }
            // Only the last dot counts, so "a.tar.schem" matches "schem"; matching ignores case.
            return extensions.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        }
    }

    // -- Helpers -----------------------------------------------------------------------

    /** Strips any directory components from a typed filename, keeping just the name. */
    static String sanitizeName(String raw) {
        if (raw == null) {
            return "";
        }
        // Backslashes become slashes first, so "dir\x.schem" also reduces to "x.schem".
        String name = raw.replace('\\', '/').trim();
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        // Reject directory-escape results.
        if (name.equals(".") || name.equals("..")) {
            return "";
        }
        return name;
    }

    /** Pulls the extension tokens out of filter strings like "*.schem|*.schematic". */
    static Set<String> parseExtensions(String[] filters) {
        Set<String> out = new HashSet<>();
        if (filters == null) {
            return out;
        }
        for (String f : filters) {
            if (f == null) {
                continue;
            }
            // Tokenise on anything that isn't [A-Za-z0-9] after dropping the glob asterisks.
            String cleaned = f.replace("*", " ");
            for (String tok : cleaned.split("[^A-Za-z0-9]+")) {
                if (!tok.isEmpty() && tok.length() <= 10) {
                    out.add(tok.toLowerCase(Locale.ROOT));
                }
            }
        }
        return out;
    }

    /** The first extension token other than "file"/"files" (used as the default save extension), or null. */
    private static String firstExtension(String[] filters) {
        if (filters == null) {
            return null;
        }
        for (String f : filters) {
            if (f == null) {
                continue;
            }
            String cleaned = f.replace("*", " ").replace(".", " ");
            for (String tok : cleaned.split("[^A-Za-z0-9]+")) {
                // "Schematic files (*.schem)" returns "schematic", since only "file" and "files"
                // are skipped.
                if (!tok.isEmpty() && tok.length() <= 10 && !tok.equalsIgnoreCase("files")
                    && !tok.equalsIgnoreCase("file")) {
                    return tok.toLowerCase(Locale.ROOT);
                }
            }
        }
        return null;
    }

    /**
     * Decides the folder the picker opens in, given the path passed in.
     *
     * <ul>
     *   <li>an existing directory: used as-is.</li>
     *   <li>an existing file: its parent.</li>
     *   <li>a path with no file extension that can be created as a directory: that directory.</li>
     *   <li>otherwise its parent, if that is a directory.</li>
     *   <li>{@code null}/empty or nothing usable: the WorldEdit schematics folder under
     *       the config dir, created if missing; if that fails, the game dir.</li>
     * </ul>
     */
    private static File resolveRoot(String defaultPath) {
        if (defaultPath != null && !defaultPath.isEmpty()) {
            File given = new File(defaultPath);
            if (given.isDirectory()) {
                return given;
            }
            // A concrete file -> its parent.
            if (given.isFile() && given.getParentFile() != null) {
                return given.getParentFile();
            }
            // A folder that may just not have been created yet: honor it. A name with an
            // extension is a file, so it is not made into a folder.
            if (given.getName().lastIndexOf('.') <= 0 && (given.mkdirs() || given.isDirectory())) {
                return given;
            }
            File parent = given.getParentFile();
            if (parent != null && parent.isDirectory()) {
                return parent; // last resort: its parent
            }
        }

        // Nothing usable: create the WorldEdit schematics folder, and fall back to the
        // game dir.
        Path configDir;
        Path gameDir;
        try {
            configDir = FabricLoader.getInstance().getConfigDir();
            gameDir = FabricLoader.getInstance().getGameDir();
        } catch (Throwable t) {
            return new File(".");
        }
        File schematics = configDir.resolve("worldedit/schematics").toFile();
        // The game dir is used only when the folder is missing and cannot be created.
        if (!schematics.isDirectory() && !schematics.mkdirs()) {
            return gameDir.toFile();
        }
        return schematics;
    }
}
