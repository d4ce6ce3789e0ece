// Stand-in for the editor's ImGui binding: a text buffer that an input widget can write.
package imgui.moulberry92.type;

public final class ImString {
    private final int capacity;
    private String value;

    public ImString(String value, int capacity) {
        this.capacity = capacity;
        set(value);
    }

    public String get() {
        return value;
    }

    public void set(String value) {
        this.value = value.length() > capacity ? value.substring(0, capacity) : value;
    }
}
