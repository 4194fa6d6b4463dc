// Stand-in for Minecraft's ChannelAccess: only what Mindworks calls.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import java.util.function.Consumer;

public class ChannelAccess {
    public static class ChannelHandle {
        private final Channel channel;

        public ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        /**
         * Runs at once, unlike Minecraft's queued sound thread.
         */
        public void execute(Consumer<Channel> task) {
            task.accept(channel);
        }
    }
}
