// Stand-in for Minecraft's DebugScreenOverlay: only what Mindworks calls.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public class DebugScreenOverlay {
    /**
     * Always false in this stub, whereas Minecraft reports whether the F3 debug screen is showing.
     */
    public boolean showDebugScreen() {
        return false;
    }

    // The F3 screen's left column: where the player is.
    protected List<String> getGameInformation() {
        Entity entity = Minecraft.getInstance().getCameraEntity();
        BlockPos pos = entity.blockPosition();
        return new ArrayList<>(List.of(String.format(Locale.ROOT, "XYZ: %.3f / %.5f / %.3f", entity.getX(), entity.getY(), entity.getZ()),
                String.format(Locale.ROOT, "Block: %d %d %d", pos.getX(), pos.getY(), pos.getZ()),
                String.format(Locale.ROOT, "Chunk: %d %d %d", pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4)));
    }
}
