// Stand-in for Minecraft's KeyMapping: only what Mindworks calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class KeyMapping {
    public static final Map<String, KeyMapping> ALL = new HashMap<>();
    private final InputConstants.Key key;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        ALL.put(name, this);
        this.key = new InputConstants.Key(type, key);
    }

    public InputConstants.Key getDefaultKey() {
        return key;
    }

    public void click() {
        clickCount++;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public Component getTranslatedKeyMessage() {
        // Names keys by their code here, not by Minecraft's translated key names: 65 shows as A,
        // mouse 1 as Button 2.
        int v = key.getValue();
        return Component.literal(v > 32 && v < 97 ? String.valueOf((char) v)
                : key.getType() == InputConstants.Type.MOUSE ? "Button " + (v + 1) : "Key " + v);
    }
}
