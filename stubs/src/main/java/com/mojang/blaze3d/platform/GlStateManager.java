// Stand-in for Minecraft's GlStateManager: only what Mindworks calls.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static int _getTexLevelParameter(int target, int level, int name) {
        return 0;
    }

    public enum SourceFactor {
        ONE,
        SRC_ALPHA
    }

    public enum DestFactor {
        ONE,
        ZERO
    }
}
