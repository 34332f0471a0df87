package fr.syrelia.machineengine.paper.player;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.data.DataBinary;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.player.PlayerDataStorage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps each player's data in a file of its own, {@code players/<uuid>.dat} in the data folder,
 * encoded with {@link DataBinary}, so offline players can be read and changed too. Files are read
 * and written on one thread of their own, in the order asked: a load asked after a save reads
 * what that save wrote.
 */
public final class FilePlayerStorage implements PlayerDataStorage {

    /** {@code machineengine:files}. */
    public static final PlayerDataStorage.Type TYPE = new PlayerDataStorage.Type(
            MachineEngineKeys.key("files"),
            (host, config) -> new FilePlayerStorage(host.getDataFolder().toPath().resolve("players")));

    private final Path folder;
    private final ExecutorService files = Executors.newSingleThreadExecutor(
            task -> new Thread(task, "MachineEngine player files"));

    private FilePlayerStorage(@NotNull Path folder) {
        this.folder = folder;
    }

    @Override
    public @NotNull CompletableFuture<DataMap> load(@NotNull UUID id, @Nullable Player player) {
        return CompletableFuture.supplyAsync(() -> {
            Path file = file(id);
            try {
                // A player without a file loads as an empty map, which decodes to all defaults.
                return Files.exists(file) ? DataBinary.read(Files.readAllBytes(file)) : DataMap.EMPTY;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, files);
    }

    @Override
    public @NotNull CompletableFuture<Void> save(@NotNull UUID id, @Nullable Player player, @NotNull DataMap data) {
        byte[] bytes = DataBinary.write(data);
        return CompletableFuture.runAsync(() -> {
            try {
                Files.createDirectories(folder);
                Files.write(file(id), bytes);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, files);
    }

    /**
     * Waits for the reads and writes already asked, then stops the thread.
     */
    @Override
    public void close() {
        files.close();
    }

    private Path file(UUID id) {
        return folder.resolve(id + ".dat");
    }
}
