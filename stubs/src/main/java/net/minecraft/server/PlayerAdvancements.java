// Stand-in for Minecraft's PlayerAdvancements: only what Mindworks calls.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a.criteria()));
    }

    // Completing an advancement that has a title is announced to every player, as the game does.
    public boolean award(AdvancementHolder advancement, String criterion) {
        AdvancementProgress progress = getOrStartProgress(advancement);
        boolean wasDone = progress.isDone();
        if (!progress.grantProgress(criterion)) {
            return false;
        }
        // A titled advancement is announced whenever it completes in this stub, while the game
        // also needs the display's announce-to-chat flag and the announceAdvancements game rule.
        if (!wasDone && progress.isDone() && advancement.title() != null) {
            Component message = Component.translatable("chat.type.advancement.task", player.getDisplayName(),
                    Component.literal("[").append(advancement.title()).append("]"));
            player.server.getPlayerList().getPlayers().forEach(p -> p.displayClientMessage(message, false));
        }
        return true;
    }

    // The awarded criteria per advancement, kept with the player's data.
    public JsonObject save() {
        // The JSON goes back to the caller in this stub; the game's save writes the player's own
        // advancements file and returns nothing.
        JsonObject json = new JsonObject();
        progress.forEach((advancement, p) -> {
            JsonArray done = new JsonArray();
            p.getCompletedCriteria().forEach(done::add);
            json.add(advancement.id().toString(), done);
        });
        return json;
    }

    public void load(JsonObject json) {
        // Progress comes from the JSON passed in, while the game reads the player's advancements
        // file itself.
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            AdvancementHolder advancement = player.server.getAdvancements().get(ResourceLocation.parse(entry.getKey()));
            if (advancement != null) {
                entry.getValue().getAsJsonArray().forEach(c -> getOrStartProgress(advancement).grantProgress(c.getAsString()));
            }
        }
    }
}
