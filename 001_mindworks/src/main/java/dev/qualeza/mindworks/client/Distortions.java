package dev.qualeza.mindworks.client;

import dev.qualeza.mindworks.client.scene.SceneRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.DoubleSupplier;
import java.util.function.IntUnaryOperator;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

/**
 * The distortion bus: the seams where an affliction touches what the
 * player <em>reads</em>. Distortions are registered once and applied by
 * whoever is about to show the value.
 *
 * <p>Each kind is a list of functions applied in registration order, each
 * receiving the previous one's result; with nothing registered the
 * original value comes back unchanged.</p>
 */
public final class Distortions {
    /** Rewrites a piece of written text. */
    private static final List<UnaryOperator<String>> WRITING = new ArrayList<>();

    /** Rewrites an item's display name given the stack it belongs to. */
    private static final List<ItemName> ITEM_NAMES = new ArrayList<>();

    /** Rewrites a dial value shown to the player, by kind. */
    private static final List<Dial> DIALS = new ArrayList<>();

    /**
     * Says whether the player still remembers how a craft works — by the
     * recipe's result, or one ingredient slot of a recipe.
     */
    private static final List<RecipeMemory> RECIPES = new ArrayList<>();

    /** Rewrites a number shown to the player, by kind. */
    private static final List<Number> NUMBERS = new ArrayList<>();

    /** Rewrites a food value as shown. */
    private static final List<IntUnaryOperator> FOOD = new ArrayList<>();

    /** Reports how strongly something unseen is present, 0 to 1; the strongest wins. */
    private static final List<DoubleSupplier> PRESENCE = new ArrayList<>();

    /** Reports rain and thunder levels; the strongest wins. */
    private static final List<Weather> WEATHER = new ArrayList<>();

    /** Rewrites another player's name as it is shown. */
    private static final List<PlayerName> PLAYER_NAMES = new ArrayList<>();

    /** Rewrites <em>the local player</em>'s own name as it is shown. */
    private static final List<PlayerName> OWN_NAMES = new ArrayList<>();

    private Distortions() {}

    /**
     * Registers a item name distortion.
     * @param distortion The distortion.
     */
    public static void registerItemName(final ItemName distortion) { ITEM_NAMES.add(distortion); }

    /**
     * Gets the distorted item name.
     * @param stack The item stack.
     * @param original The original name.
     * @return The distorted item name.
     */
    public static Component itemName(final ItemStack stack, final Component original) {
        // Each distortion receives the previous one's result, so registration order decides which
        // rewrite wins.
        Component result = original;
        for (final ItemName d : ITEM_NAMES) result = d.apply(stack, result);
        return result;
    }

    /**
     * Registers a writing distortion.
     * @param distortion The distortion.
     */
    public static void registerWriting(final UnaryOperator<String> distortion) { WRITING.add(distortion); }

    /**
     * Gets the distorted text.
     * @param text The original text.
     * @return The distorted text.
     */
    public static String writing(String text) {
        for (final UnaryOperator<String> d : WRITING) text = d.apply(text);
        return text;
    }

    /**
     * Registers a number distortion.
     * @param distortion The distortion.
     */
    public static void registerNumber(final Number distortion) { NUMBERS.add(distortion); }

    /**
     * Gets the distorted number.
     * @param kind The number kind.
     * @param value The real value.
     * @param seed The seed passed on to each distortion.
     * @return The distorted number.
     */
    public static String number(final String kind, final int value, final int seed) {
        // Every distortion sees the real value alongside the text built so far, and each one's
        // result replaces the text.
        String shown = Integer.toString(value);
        for (final Number d : NUMBERS) shown = d.apply(kind, value, seed, shown);
        return shown;
    }

    /**
     * Registers a food distortion.
     * @param distortion The distortion.
     */
    public static void registerFood(final IntUnaryOperator distortion) { FOOD.add(distortion); }

    /**
     * Gets the distorted food value.
     * @param real The real food value.
     * @return The distorted food value.
     */
    public static int food(final int real) {
        int shown = real;
        for (final IntUnaryOperator d : FOOD) shown = d.applyAsInt(shown);
        return shown;
    }

    /**
     * Registers a recipe memory.
     * @param memory The memory.
     */
    public static void registerRecipeMemory(final RecipeMemory memory) { RECIPES.add(memory); }

    /**
     * Whether the recipe for an item is forgotten.
     * @param result The result of the recipe in question.
     * @return True if forgotten, false if remembered.
     */
    public static boolean forgetsRecipe(final ItemStack result) {
        // Any one memory forgetting is enough; with none registered, every recipe is remembered.
        return RECIPES.stream().anyMatch(r -> r.forgetsRecipe(result));
    }

    /**
     * Whether one ingredient of a recipe is forgotten.
     * @param recipe The id of the recipe in question.
     * @param index The index of the ingredient in the recipe.
     * @return True if forgotten, false if remembered.
     */
    public static boolean forgetsIngredient(final ResourceLocation recipe, final int index) {
        return RECIPES.stream().anyMatch(r -> r.forgetsIngredient(recipe, index));
    }

    /**
     * Registers a dial distortion.
     * @param dial The distortion.
     */
    public static void registerDial(final Dial dial) { DIALS.add(dial); }

    /**
     * Gets the distorted value for a dial.
     * @param kind The kind of dial.
     * @param value The real value.
     * @param seed The seed passed on to each distortion.
     * @return The distorted value.
     */
    public static float dial(final String kind, final float value, final int seed) {
        float shown = value;
        // The same seed goes to every dial distortion, so a given kind and seed give a repeatable
        // result.
        for (final Dial d : DIALS) shown = d.apply(kind, shown, seed);
        return shown;
    }

    /**
     * Registers a presence.
     * @param presence The presence.
     */
    public static void registerPresence(final DoubleSupplier presence) { PRESENCE.add(presence); }

    /**
     * Gets the strongest presence, clamped to 1.
     * @return The strongest presence.
     */
    public static float presence() {
        // Starting at 0 means negative reports count as no presence; the clamp caps reports above
        // 1.
        double max = 0;
        for (final DoubleSupplier p : PRESENCE) max = Math.max(max, p.getAsDouble());
        return (float) Math.min(max, 1.0);
    }

    /**
     * Registers a weather distortion.
     * @param weather The weather.
     */
    public static void registerWeather(final Weather weather) { WEATHER.add(weather); }

    /**
     * Gets the strongest rain level reported, or 0 if none is.
     * @param tickDelta The partial tick time (used for smooth interpolation).
     * @return The strongest rain level.
     */
    public static float rain(final float tickDelta) {
        // Starting at 0 ignores negative levels; unlike presence(), the result is not capped at 1.
        float max = 0;
        for (final Weather w : WEATHER) max = Math.max(max, w.rain(tickDelta));
        return max;
    }

    /**
     * Gets the strongest thunder level reported, or 0 if none is.
     * @param tickDelta The partial tick time (used for smooth interpolation).
     * @return The strongest thunder level.
     */
    public static float thunder(final float tickDelta) {
        float max = 0;
        for (final Weather w : WEATHER) max = Math.max(max, w.thunder(tickDelta));
        return max;
    }

    /**
     * Registers a player name distortion.
     * @param distortion The distortion.
     */
    public static void registerPlayerName(final PlayerName distortion) { PLAYER_NAMES.add(distortion); }

    /**
     * Registers an own name distortion.
     * @param distortion The distortion.
     */
    public static void registerOwnName(final PlayerName distortion) { OWN_NAMES.add(distortion); }

    /**
     * Gets the distorted name of a player: the own-name distortions for the
     * local player, the player-name distortions for anyone else.
     * @param id The ID of the player.
     * @param name The name of the player.
     * @return The distorted name.
     */
    public static String playerName(final UUID id, final String name) {
        final Minecraft client = Minecraft.getInstance();
        // Only the local player's own id goes through the own-name list; before a player exists,
        // every id uses the player-name list.
        if (client.player != null && client.player.getUUID().equals(id)) {
            String shown = name;
            for (final PlayerName p : OWN_NAMES) shown = p.apply(id, shown);
            return shown;
        }
        String shown = name;
        for (final PlayerName p : PLAYER_NAMES) shown = p.apply(id, shown);
        return shown;
    }

    /**
     * Replaces every occurrence of an online player's name inside a plain
     * string with that player's distorted name, matching whole words
     * only.
     * @param text The text to distort.
     * @return The distorted text.
     */
    public static String playerNamesIn(final String text) {
        final ClientPacketListener handler = Minecraft.getInstance().getConnection();
        // With no distortions or no connection, the text comes back as the same instance.
        if ((PLAYER_NAMES.isEmpty() && OWN_NAMES.isEmpty()) || handler == null) return text;
        final List<String> names = new ArrayList<>();
        final List<String> shownNames = new ArrayList<>();
        for (final PlayerInfo entry : handler.getOnlinePlayers()) {
            final String name = entry.getProfile().getName();
            final String shown = playerName(entry.getProfile().getId(), name);
            // Names whose distortion leaves them unchanged are not searched for at all.
            if (!shown.equals(name)) {
                names.add(name);
                shownNames.add(shown);
            }
        }
        return replaceWords(text, names, shownNames);
    }

    /**
     * Distorts player names in a chat {@link Component}, keeping each
     * piece's style. A piece whose hover event shows a player under exactly
     * that piece's text is renamed by the player's id, and its hover event
     * gets the distorted name too.
     * Returns {@code text} unchanged while {@link SceneRenderer#isDrawing()}.
     * @param text The component to distort.
     * @return The distorted component, or {@code text} unchanged if nothing matched.
     */
    public static Component playerNamesIn(final Component text) {
        if ((PLAYER_NAMES.isEmpty() && OWN_NAMES.isEmpty()) || SceneRenderer.isDrawing()) return text;
        final MutableComponent out = Component.empty();
        // A one-element array, because the visiting lambda cannot assign a local variable.
        final boolean[] changed = {false};
        text.visit((style, piece) -> {
            Style shownStyle = style;
            // Names are first replaced word by word; a matching hover event below then overrides
            // that result.
            String shown = playerNamesIn(piece);
            final HoverEvent hover = style.getHoverEvent();
            final HoverEvent.EntityTooltipInfo entity =
                    hover == null ? null : hover.getValue(HoverEvent.Action.SHOW_ENTITY);
            if (entity != null && entity.type == EntityType.PLAYER
                    && entity.name.map(n -> n.getString().equals(piece)).orElse(false)) {
                shown = playerName(entity.id, piece);
                shownStyle = style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_ENTITY,
                        new HoverEvent.EntityTooltipInfo(EntityType.PLAYER, entity.id, Component.literal(shown))));
            }
            changed[0] |= !shown.equals(piece);
            out.append(Component.literal(shown).setStyle(shownStyle));
            // Returning empty keeps the visit going through every piece.
            return Optional.empty();
        }, Style.EMPTY);
        // When nothing changed, the original component comes back with its structure intact.
        return changed[0] ? out : text;
    }

    /**
     * Replaces every occurrence of each of {@code words} in {@code text},
     * ignoring case, with the replacement at the same index, in one pass, so
     * a name put in is never replaced again; but only where it stands alone —
     * bounded on both sides by something that is not a name character
     * (letter, digit, underscore). Without this, a short name like "Ann"
     * would rewrite the "Ann" inside "Annihilated:" just as readily as the
     * player it names.
     * @param text The text to search.
     * @param words The words to replace.
     * @param replacements The replacement words.
     * @return The resulting text.
     */
    private static String replaceWords(final String text, final List<String> words, final List<String> replacements) {
        final StringBuilder out = new StringBuilder();
        final String lower = text.toLowerCase();
        final List<String> keys = words.stream().map(String::toLowerCase).toList();
        int from = 0;
        // Each place is tried against every word until one is replaced; the search goes on after
        // the replaced match, so overlapping occurrences are never considered.
        for (int at = 0; at < text.length(); at++) {
            for (int i = 0; i < keys.size() && from <= at; i++) {
                final String key = keys.get(i);
                if (!lower.startsWith(key, at)) continue;
                final int end = at + key.length();
                // Boundaries are checked in the original text: "Ann, ann_x" with "ann" → "Bo" gives
                // "Bo, ann_x".
                final boolean leftAlone = at == 0 || !isNameChar(text.charAt(at - 1));
                final boolean rightAlone = end == text.length() || !isNameChar(text.charAt(end));
                if (leftAlone && rightAlone) {
                    out.append(text, from, at).append(replacements.get(i));
                    from = end;
                }
            }
        }
        // Whatever follows the last replaced match is kept as it was.
        out.append(text.substring(from));
        return out.toString();
    }

    private static boolean isNameChar(final char c) { return Character.isLetterOrDigit(c) || c == '_'; }

    /**
     * Something that rewrites one item's name.
     *
     * <p>{@code apply(ItemStack stack, Component) -> Component}.</p>
     */
    @FunctionalInterface
    public interface ItemName { Component apply(ItemStack stack, Component original); }

    /**
     * Something that makes one number read wrong.
     *
     * <p>{@code apply(String kind, int value, int seed, String shown) -> String}.</p>
     */
    @FunctionalInterface
    public interface Number { String apply(String kind, int value, int seed, String shown); }

    /**
     * What the player has forgotten of how things are made.
     */
    public interface RecipeMemory {
        boolean forgetsRecipe(ItemStack result);
        boolean forgetsIngredient(ResourceLocation recipe, int index);
    }

    /**
     * Something that rewrites one player's name as it is shown.
     *
     * <p>{@code apply(UUID id, String name) -> String}.</p>
     */
    @FunctionalInterface
    public interface PlayerName { String apply(UUID id, String name); }

    /**
     * One source of rain and thunder levels.
     */
    public interface Weather {
        float rain(float tickDelta);
        float thunder(float tickDelta);
    }

    /**
     * A dial value, nudged.
     *
     * <p>{@code apply(String kind, float value, int seed) -> float}.</p>
     */
    @FunctionalInterface
    public interface Dial { float apply(String kind, float value, int seed); }
}
