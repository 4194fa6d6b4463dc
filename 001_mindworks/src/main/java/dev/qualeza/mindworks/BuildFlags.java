/*
 * Holds one compile-time boolean switch for build-specific behaviour.
 */
package dev.qualeza.mindworks;

/**
 * Build-time feature flags.
 */
public final class BuildFlags {
    public static final boolean DEV = false;

    private BuildFlags() {
    }
}
