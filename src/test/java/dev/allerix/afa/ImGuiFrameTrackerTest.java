package dev.allerix.afa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import imgui.moulberry92.ImGui;

import org.junit.jupiter.api.Test;

class ImGuiFrameTrackerTest {

    @Test
    void followsImGuiFramesOnceArmed() {
        // Before any frame has been seen, tracking is not wired up and the old behaviour stands.
        assertTrue(ImGuiFrameTracker.isFrameActive());
        ImGui.newFrame();
        assertTrue(ImGuiFrameTracker.isFrameActive());
        ImGui.render();
        assertFalse(ImGuiFrameTracker.isFrameActive());
        ImGui.newFrame();
        assertTrue(ImGuiFrameTracker.isFrameActive());
        ImGui.endFrame();
        assertFalse(ImGuiFrameTracker.isFrameActive());
    }
}
