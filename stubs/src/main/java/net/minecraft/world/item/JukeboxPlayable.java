// Stand-in for Minecraft's JukeboxPlayable: only what Mindworks calls.
package net.minecraft.world.item;

public record JukeboxPlayable(EitherHolder<JukeboxSong> song, boolean showInTooltip) {
}
