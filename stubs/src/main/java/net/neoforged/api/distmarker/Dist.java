// Stand-in for NeoForge's Dist: only what Mindworks names.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT
}
