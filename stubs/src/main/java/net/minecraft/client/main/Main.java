// Stand-in for the game's start. It calls the client entrypoints, opens the editor with its ImGui
// context and both windowers, then plays the user's steps given on the command line, each followed
// by one editor frame whose widgets it prints.
package net.minecraft.client.main;

import com.moulberry.axiom.editor.CustomImGuiImplGlfw;
import com.moulberry.axiom.editor.CustomImGuiWindowerSdl;
import com.moulberry.axiom.editor.EditorUI;
import com.moulberry.axiom.editor.MouseHandledBy;
import com.moulberry.axiom.utils.AsyncFileDialogs;

import imgui.moulberry92.ImGui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            mod.onInitializeClient();
        }
        ImGui.createContext();
        EditorUI.imGuiIO = ImGui.getIO();
        EditorUI.transitionActiveState(true);
        CustomImGuiWindowerSdl sdl = new CustomImGuiWindowerSdl();
        CustomImGuiImplGlfw glfw = new CustomImGuiImplGlfw();
        List<CompletableFuture<String>> dialogs = new ArrayList<>();

        // Unlike the game's real entry point, which reads named launch options, this one treats
        // each argument as a step word. open takes the next two arguments, save the next three,
        // and click, dclick, type, grab and ungrab one each, so a step missing its arguments ends
        // the run with an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < args.length; ) {
            String step = args[i++];
            System.out.println("> " + step);
            switch (step) {
                case "open", "save" -> {
                    dialogs.add(step.equals("open")
                        ? AsyncFileDialogs.openFileDialog(args[i++], "Open schematic", new String[] {args[i++]})
                        : AsyncFileDialogs.saveFileDialog(args[i++], args[i++], "Save schematic", new String[] {args[i++]}));
                    System.out.println("  dialog " + dialogs.size() + ": " + result(dialogs.get(dialogs.size() - 1)));
                }
                case "click" -> ImGui.click(args[i++], false);
                case "dclick" -> ImGui.click(args[i++], true);
                case "type" -> ImGui.type(args[i++]);
                case "enter" -> ImGui.pressEnter();
                case "x" -> ImGui.closeWindow();
                case "grab", "ungrab" -> {
                    boolean onSdl = args[i++].equals("sdl");
                    if (onSdl && step.equals("grab")) {
                        sdl.setGrabbed(MouseHandledBy.EDITOR);
                    } else if (onSdl) {
                        sdl.ungrab();
                    } else if (step.equals("grab")) {
                        glfw.setGrabbed(MouseHandledBy.EDITOR);
                    } else {
                        glfw.ungrab();
                    }
                    System.out.println("  grabbed: " + (onSdl ? sdl.isGrabbed() : glfw.isGrabbed()));
                }
                case "leave" -> EditorUI.transitionActiveState(false);
                default -> throw new IllegalArgumentException("unknown step: " + step);
            }
            sdl.newFrame();
            glfw.newFrame();
            EditorUI.drawOverlayInternal();
            for (String widget : ImGui.lastFrame()) {
                System.out.println("  | " + widget);
            }
        }
        for (int n = 0; n < dialogs.size(); n++) {
            System.out.println("dialog " + (n + 1) + ": " + result(dialogs.get(n)));
        }
        System.exit(0);
    }

    private static String result(CompletableFuture<String> dialog) {
        return dialog.isDone() ? dialog.join() : "pending";
    }
}
