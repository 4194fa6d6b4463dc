// Stand-in for Minecraft's I18n: only what Mindworks calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    public static String get(String key, Object... args) {
        String format = Language.getInstance().getOrDefault(key);
        return args.length == 0 ? format : String.format(format, args);
    }
}
