// Stand-in for Minecraft's MutableComponent: only what Mindworks calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            style = style.applyFormat(format);
        }
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args).setStyle(style);
        copy.siblings.addAll(siblings);
        return copy;
    }

    private List<Object> parts() {
        if (text != null) {
            return List.of(text);
        }
        String template = Language.getInstance().getOrDefault(key);
        List<Object> parts = new ArrayList<>();
        Matcher m = ARGUMENT.matcher(template);
        int last = 0;
        int next = 0;
        while (m.find()) {
            parts.add(template.substring(last, m.start()));
            last = m.end();
            // Any letter counts as a plain argument here, and an index out of range just drops the
            // placeholder; Minecraft accepts only %s and %%, and on any bad placeholder shows the
            // whole template unformatted.
            if (m.group(2).equals("%")) {
                parts.add("%");
                continue;
            }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index >= 0 && index < args.length) {
                parts.add(args[index] instanceof Component c ? c : String.valueOf(args[index]));
            }
        }
        parts.add(template.substring(last));
        return parts;
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style merged = style.applyTo(parent);
        for (Object part : parts()) {
            Optional<T> result = part instanceof Component c ? c.visit(consumer, merged)
                    : ((String) part).isEmpty() ? Optional.empty() : consumer.accept(merged, (String) part);
            if (result.isPresent()) {
                return result;
            }
        }
        for (Component sibling : siblings) {
            Optional<T> result = sibling.visit(consumer, merged);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        for (Object part : parts()) {
            out.append(part instanceof Component c ? c.getString() : part);
        }
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
