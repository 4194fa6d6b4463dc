package dev.qualeza.mindworks.dementia.client;

import dev.qualeza.mindworks.anchor.Comfort;
import dev.qualeza.mindworks.client.Clarity;
import dev.qualeza.mindworks.client.ClientMindState;
import dev.qualeza.mindworks.dementia.MindworksDementia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Item names are replaced by "???" once severity passes a per-item threshold. Custom-named items
 * only lose some of their letters, and keepsakes keep their names.
 *
 * <p>The choice is deterministic: the same item and severity always give the same name.
 */
public final class ForgottenNames {
    private static final Component FORGOTTEN = Component.literal("???").withStyle(ChatFormatting.GRAY);

    private ForgottenNames() {
    }

    public static Component apply(ItemStack stack, Component original) {
        float severity = ClientMindState.severity(MindworksDementia.ILLNESS_ID);
        // Zero severity, empty stacks and clarity leave every name as it is.
        if (severity <= 0 || stack.isEmpty() || Clarity.isClear()) {
            return original;
        }
        if (Comfort.isKeepsake(stack)) {
            return original;   // precious things do not get put away
        }
        // The things you named yourself come last of all.
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            return personal(original, severity);
        }
        // Strictly below, so a name is lost only once severity passes its threshold.
        return threshold(stack) < severity ? FORGOTTEN : original;
    }

    /**
     * A custom name loses a few of its letters, not the whole name. Which letters go is decided by the
     * name itself, so the same name always loses the same letters.
     */
    private static Component personal(Component original, float severity) {
        String name = original.getString();
        int seed = name.hashCode();
        // from lies in [0.88, 0.96), so a custom name keeps all its letters until severity passes
        // that.
        float from = 0.88F + 0.08F * (mix(seed) & 0xFFFF) / 65536.0F;
        List<Integer> letters = new ArrayList<>();
        // Whitespace is never scrambled.
        for (int i = 0; i < name.length(); i++) {
            if (!Character.isWhitespace(name.charAt(i))) {
                letters.add(i);
            }
        }
        if (severity <= from || letters.isEmpty()) {
            return original;
        }
        float t = (severity - from) / (1 - from);
        int half = letters.size() / 2;
        // Example: 10 letters gives half 5; at t 0.5 that makes 1 + 2 = 3 letters. A one-letter
        // name still loses its one letter.
        int count = Math.max(1, Math.min(half, 1 + (int) (t * half)));
        // The order depends only on seed and index. As count grows, letters already scrambled stay
        // scrambled.
        letters.sort(Comparator.comparingInt(index -> mix(seed ^ index * 0x9E3779B1)));
        Set<Integer> scrambled = new HashSet<>(letters.subList(0, count));
        // Rebuilt from the flattened text, so only the original's outer style carries over.
        MutableComponent out = Component.empty().setStyle(original.getStyle());
        for (int i = 0; i < name.length(); i++) {
            MutableComponent letter = Component.literal(String.valueOf(name.charAt(i)));
            out.append(scrambled.contains(i) ? letter.withStyle(ChatFormatting.OBFUSCATED) : letter);
        }
        return out;
    }

    /** Integer hash mixer; not a security function, just evenly spread. */
    private static int mix(int h) {
        h ^= h >>> 16;
        h *= 0x45D9F3B;
        h ^= h >>> 16;
        return h;
    }

    /**
     * The severity above which the item's name is gone: mostly from the item's memory rank, plus stable
     * per-item noise so the loss does not arrive alphabetically.
     */
    static float threshold(ItemStack stack) {
        // Example: rank 0.5 and noise 0.5 give 0.30 + 0.65 * (0.375 + 0.125) = 0.625.
        return 0.30F + 0.65F * (0.75F * (1.0F - ItemMemory.rank(stack.getItem()))
                + 0.25F * noise(stack));
    }

    private static float noise(ItemStack stack) {
        // String.hashCode is fixed for a given key, so the noise for an item is the same every
        // session; the result is in [0, 1).
        return (mix(BuiltInRegistries.ITEM.getKey(stack.getItem()).hashCode()) & 0xFFFF) / 65536.0F;
    }
}
