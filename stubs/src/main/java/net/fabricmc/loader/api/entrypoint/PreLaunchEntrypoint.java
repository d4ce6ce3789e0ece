// Stand-in for the mod loader's pre-launch entrypoint type; the loader itself is not on Maven Central.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
