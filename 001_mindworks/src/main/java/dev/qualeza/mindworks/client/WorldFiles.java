package dev.qualeza.mindworks.client;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Rutas de archivos propios de cada mundo, ya sea en un jugador o en un servidor.
 */
public final class WorldFiles {
    private WorldFiles() {
    }

    /**
     * {@code mindworks/<folder>/<clave><extension>} dentro del directorio del juego, con clave
     * {@code sp_<carpeta del mundo>}, {@code mp_<direccion del servidor>} o {@code unknown}.
     */
    public static Path of(Minecraft client, String folder, String extension) {
        ServerData server = client.getCurrentServer();
        String key;
        if (client.getSingleplayerServer() != null) {
            // normalize drops a trailing "." from the world path, so getFileName returns the world
            // folder name. Singleplayer is checked before the server entry.
            key = "sp_" + client.getSingleplayerServer().getWorldPath(LevelResource.ROOT).normalize().getFileName();
        } else if (server != null) {
            key = "mp_" + server.ip;
        } else {
            key = "unknown";
        }
        return FabricLoader.getInstance().getGameDir().resolve("mindworks").resolve(folder)
                .resolve(key.replaceAll("[^a-zA-Z0-9._-]", "_") + extension);
    }
}
