// Stand-in for the editor's ImGui binding. It draws nothing: each frame's widgets are recorded as
// lines of text, and the user's input for the next frame (a click on a label, a double-click,
// typed text, Enter, the window's close button) is handed in by the host.
package imgui.moulberry92;

import imgui.moulberry92.type.ImBoolean;
import imgui.moulberry92.type.ImString;

import java.util.ArrayList;
import java.util.List;

public final class ImGui {
    private static final ImGuiContext CONTEXT = new ImGuiContext();
    private static final ImGuiIO IO = new ImGuiIO();

    private static List<String> frame = new ArrayList<>();
    private static List<String> lastFrame = new ArrayList<>();
    private static int disabled;
    private static boolean inFrame;
    private static int children;
    private static boolean clipChildren;

    // The user's input for the next frame.
    private static String clicked;
    private static boolean doubleClicked;
    private static String typed;
    private static boolean enter;
    private static boolean close;

    private ImGui() {
    }

    // -- Host side ---------------------------------------------------------------------

    public static void createContext() {
        CONTEXT.ptr = 1L;
    }

    public static void destroyContext() {
        CONTEXT.ptr = 0L;
    }

    public static void click(String label, boolean twice) {
        clicked = label;
        doubleClicked = twice;
    }

    public static void type(String text) {
        typed = text;
    }

    public static void pressEnter() {
        enter = true;
    }

    public static void closeWindow() {
        close = true;
    }

    /** From now on child windows are clipped away: beginChild returns false. */
    public static void clipChildren(boolean clip) {
        clipChildren = clip;
    }

    /** The widgets of the last rendered frame, one line each. */
    public static List<String> lastFrame() {
        return lastFrame;
    }

    // -- Frame ---------------------------------------------------------------------------

    public static ImGuiContext getCurrentContext() {
        return CONTEXT;
    }

    public static ImGuiIO getIO() {
        return IO;
    }

    public static void newFrame() {
        frame = new ArrayList<>();
        disabled = 0;
        children = 0;
        inFrame = true;
    }

    public static void endFrame() {
        finish();
    }

    public static void render() {
        finish();
    }

    private static void finish() {
        lastFrame = frame;
        inFrame = false;
        clicked = null;
        doubleClicked = false;
        typed = null;
        enter = false;
        close = false;
    }

    // -- Widgets ------------------------------------------------------------------------

    private static String shown(String label) {
        int id = label.indexOf("##");
        return id < 0 ? label : label.substring(0, id);
    }

    private static boolean hit(String label) {
        return disabled == 0 && shown(label).equals(clicked);
    }

    /** As in ImGui, a window can only be drawn between newFrame and render. */
    public static boolean begin(String title, ImBoolean open, int flags) {
        if (!inFrame) {
            throw new IllegalStateException("begin() outside a frame");
        }
        if (close && open != null) {
            open.set(false);
        }
        frame.add("window " + shown(title));
        return true;
    }

    /** As in ImGui, every beginChild, visible or not, needs its endChild before the window ends. */
    public static void end() {
        if (children != 0) {
            throw new IllegalStateException("end() with a child window open: missing endChild()");
        }
    }

    public static boolean beginChild(String id, float width, float height) {
        children++;
        return !clipChildren;
    }

    public static void endChild() {
        children--;
    }

    public static void setNextWindowSize(float width, float height, int cond) {
    }

    public static void setNextWindowPos(float x, float y, int cond, float pivotX, float pivotY) {
    }

    public static void setNextItemWidth(float width) {
    }

    public static void setKeyboardFocusHere() {
    }

    public static void sameLine() {
    }

    public static void spacing() {
    }

    public static void separator() {
    }

    public static void separatorText(String text) {
        frame.add("-- " + text + " --");
    }

    public static void textWrapped(String text) {
        frame.add(text);
    }

    public static void textDisabled(String text) {
        frame.add(text);
    }

    public static boolean isItemHovered() {
        return false;
    }

    public static void setTooltip(String text) {
    }

    public static boolean selectable(String label, boolean selected, int flags) {
        frame.add((selected ? "[x] " : "[ ] ") + shown(label));
        return hit(label);
    }

    public static boolean isMouseDoubleClicked(int button) {
        return button == 0 && doubleClicked;
    }

    /** Flag 64 (EnterReturnsTrue): returns true when Enter is pressed in the field. */
    public static boolean inputTextWithHint(String label, String hint, ImString text, int flags) {
        if (typed != null) {
            text.set(typed);
        }
        frame.add("input \"" + text.get() + "\"" + (text.get().isEmpty() ? " (" + hint + ")" : ""));
        return enter && (flags & 64) != 0;
    }

    public static boolean button(String label) {
        frame.add("button " + shown(label) + (disabled > 0 ? " (disabled)" : ""));
        return hit(label);
    }

    public static void beginDisabled() {
        disabled++;
    }

    public static void endDisabled() {
        disabled--;
    }
}
