// Stand-in for Fabric API's ResourceManagerHelper: resources are not reloaded, so listeners are not kept.
package net.fabricmc.fabric.api.resource;

import net.minecraft.server.packs.PackType;

public final class ResourceManagerHelper {
    private static final ResourceManagerHelper INSTANCE = new ResourceManagerHelper();

    private ResourceManagerHelper() {
    }

    public static ResourceManagerHelper get(PackType type) {
        return INSTANCE;
    }

    public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
    }
}
