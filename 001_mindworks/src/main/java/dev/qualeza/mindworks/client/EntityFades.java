package dev.qualeza.mindworks.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

/**
 * One seam for everything that fades an entity from view: sources register
 * here, and the rendering code asks this class rather than each source
 * hooking the renderer itself.
 */
public final class EntityFades {
    /** The registered sources, consulted in order. */
    private static final List<Source> SOURCES = new ArrayList<>();

    /** The entity being rendered right now, for any source to consult. */
    private static Entity rendering;

    private EntityFades() {}

    /**
     * The public doorway: a source calls this before any entity is rendered.
     * @param source The source to register.
     */
    public static void register(final Source source) { SOURCES.add(source); }

    /**
     * The entity's alpha when it is faded, or {@code -1} for "not faded
     * at all".
     *
     * <p>Only entities with a negative id are ever faded.</p>
     * @param entity The entity to check.
     * @param tickDelta The partial tick time (used for smooth interpolation).
     * @return The alpha applied where the entity is faded.
     */
    public static float alpha(final Entity entity, final float tickDelta) {
        // Entities with a non-negative id are never faded, and no source is consulted for them.
        if (entity.getId() >= 0) return -1;
        for (final Source source : SOURCES) {
            final float alpha = source.alpha(entity, tickDelta);
            // The first source with an opinion wins; later sources are not asked, so registration
            // order decides.
            if (alpha >= 0) return alpha;
        }
        // -1 also covers the case where no source is registered.
        return -1;
    }

    /**
     * Whether a source has faded the entity out completely.
     * @param entity The entity to check.
     * @return True if the entity has faded, false if not.
     */
    public static boolean isGone(final Entity entity) { return alpha(entity, 1) == 0; }

    /**
     * Whether the given entity is the one whose render pass is running.
     * @param entity The entity to check.
     * @return True if the entity is being rendered, false if not.
     */
    public static boolean isRendering(final Entity entity) { return rendering == entity; }

    /**
     * Sets the rendering entity.
     * @param entity The rendering entity.
     */
    public static void setRendering(final Entity entity) { rendering = entity; }

    /**
     * A fade reporter.
     */
    public interface Source {
        /**
         * The alpha this source applies to an entity.
         * @param entity The entity to check.
         * @param tickDelta The partial tick time (used for smooth interpolation).
         * @return The alpha this source applies, or a negative number for
         *         "not this source's business" — the first source with an
         *         opinion wins.
         */
        float alpha(Entity entity, float tickDelta);
    }
}
