// Stand-in for Minecraft's RenderType: only what Mindworks calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> TYPES = new HashMap<>();

    /**
     * Bare tokens cached by name; Minecraft's carry shader and draw state.
     */
    private static RenderType of(String name) {
        return TYPES.computeIfAbsent(name, key -> new RenderType());
    }

    public static RenderType solid() {
        return of("solid");
    }

    public static RenderType translucent() {
        return of("translucent");
    }

    public static RenderType translucentMovingBlock() {
        return of("translucent_moving_block");
    }

    public static RenderType lineStrip() {
        return of("line_strip");
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return of("entity_solid " + texture);
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return of("entity_cutout " + texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return of("entity_cutout_no_cull " + texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return of("entity_translucent " + texture);
    }

    public static RenderType eyes(ResourceLocation texture) {
        return of("eyes " + texture);
    }

    public static RenderType text(ResourceLocation texture) {
        return of("text " + texture);
    }
}
