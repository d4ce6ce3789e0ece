// Stand-in for the mod loader's client entrypoint type; the loader itself is not on Maven Central.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
