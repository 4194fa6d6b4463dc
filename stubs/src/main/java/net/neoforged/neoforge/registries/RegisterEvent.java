// Stand-in for NeoForge's RegisterEvent: fired on the mod bus while registries fill.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
}
