package dev.qualeza.mindworks.dementia.client.visual;

import dev.qualeza.mindworks.client.DebugHud;
import dev.qualeza.mindworks.client.TestTriggers;
import dev.qualeza.mindworks.client.WorldFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.slf4j.LoggerFactory;

/** The tangle's crowd gets smaller with every visit (counted across sessions) and keeps leaving the longer one stays, down to half its starting size. */
final class CrowdThatLeaves {
	private static final int FIRST = 14;
	private static final int FEWER_PER_VISIT = 2;
	/** ticks inside the tangle for each one who leaves */
	private static final int LEAVE_TICKS = 72000 / 20;

	private static boolean inside;
	private static int visits;
	private static int stayed;

	private CrowdThatLeaves() {
	}

	static void init() {
		TestTriggers.register("tangle_crowd_leaves", client -> stayed += LEAVE_TICKS);
	}

	static void tick(Minecraft client) {
		boolean now = TangleVisuals.active();
		// On entering, the visit is counted and the stay starts again from zero.
		if (now && !inside) {
			visits = countVisit(client);
			stayed = 0;
		}
		inside = now;
		if (now && !client.isPaused()) {
			stayed += DebugHud.SPEED;
		}
	}

	/** how many are in the crowd right now, never fewer than half of those at the start */
	static int count() {
		// Visit 1 starts with 14, visit 2 with 12, and so on down to 1 from the eighth visit on.
		int atStart = Math.max(1, FIRST - FEWER_PER_VISIT * (visits - 1));
		// One leaves every 3600 ticks stayed, never below half the start: 14 stops at 7.
		return Math.max(Math.max(1, atStart / 2), atStart - stayed / LEAVE_TICKS);
	}

	/** adds one to the visit count saved with the world and returns the new count */
	private static int countVisit(Minecraft client) {
		Path file = WorldFiles.of(client, "tangle_visits", ".txt");
		int count = 1;
		try {
			if (Files.exists(file)) {
				// If the file can't be read or parsed, the write is skipped and 1 is returned,
				// leaving the file as it was.
				count = Integer.parseInt(Files.readString(file).trim()) + 1;
			}
			Files.createDirectories(file.getParent());
			Files.write(file, List.of(Integer.toString(count)));
		} catch (IOException | NumberFormatException e) {
			LoggerFactory.getLogger("mindworks/tangle").warn("could not count the visit in {}: {}", file, e.toString());
		}
		return count;
	}
}
