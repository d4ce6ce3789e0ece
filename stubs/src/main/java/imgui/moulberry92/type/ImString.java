// Stand-in for the editor's ImGui binding: a text buffer that an input widget can write.
package imgui.moulberry92.type;

public final class ImString {
    private String value;

    public ImString(String value, int capacity) {
        this.value = value;
    }

    public String get() {
        return value;
    }

    public void set(String value) {
        this.value = value;
    }
}
