// Stand-in for Minecraft's CommandBuildContext: only what Mindworks calls.
package net.minecraft.commands;

public interface CommandBuildContext {
}
