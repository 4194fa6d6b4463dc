// Stand-in for Brigadier's Message: only what Mindworks calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
