// Stand-in for CraftBukkit (the Paper server's implementation), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.netty.channel.embedded.EmbeddedChannel;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import io.papermc.paper.network.ChannelInitializeListenerHolder;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.translation.GlobalTranslator;
import net.kyori.adventure.translation.Translator;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistrySynchronization.PackedRegistryEntry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.protocol.configuration.ClientboundRegistryDataPacket;
import net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerRO;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Dispenser;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.command.CommandSender;
import org.bukkit.craftbukkit.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.craftbukkit.inventory.CraftInventory;
import org.bukkit.craftbukkit.inventory.CraftItemFactory;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.CauldronLevelChangeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stand-in server: one world, the online players, the plugins, the command tree and the console.
 * Everything runs on the thread that made it, one console line at a time; {@link #tick()} runs a server tick.
 */
public final class CraftServer implements Server {

    /**
     * Who runs a command, and where.
     */
    private record Source(@NotNull Location getLocation, @NotNull CommandSender getSender,
            @Nullable Entity getExecutor) implements CommandSourceStack {
    }

    /**
     * A player known from an earlier join.
     */
    private record Known(@NotNull UUID getUniqueId, @NotNull String getName) implements OfflinePlayer {
    }

    private record Handler(Plugin plugin, LifecycleEventType<?, ?> type, LifecycleEventHandler<?> handler) {
    }

    private final Path folder;
    private final String minecraftVersion;
    private final Thread mainThread = Thread.currentThread();
    private final CraftScheduler scheduler = new CraftScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final CraftConsoleCommandSender console = new CraftConsoleCommandSender();
    private final CraftItemFactory itemFactory = new CraftItemFactory();
    private final CraftWorld world = new CraftWorld("world", NamespacedKey.minecraft("overworld"));
    private final Map<UUID, CraftPlayer> players = new LinkedHashMap<>();
    private final Map<UUID, CraftPersistentDataContainer> playerData = new HashMap<>();
    private final Map<String, Known> known = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<UUID, Map<String, Boolean>> permissions = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, ConsoleVerb> verbs = new HashMap<>();
    private final List<Runnable> tickListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<Block>> neighbourListeners = new CopyOnWriteArrayList<>();
    private final List<ChunkListener> chunkListeners = new CopyOnWriteArrayList<>();
    private final List<Handler> lifecycleHandlers = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private boolean stopping;
    private boolean stopped;

    /**
     * @param folder the server folder; players' persistent data is kept in its {@code playerdata/}
     */
    public CraftServer(@NotNull Path folder, @NotNull String minecraftVersion) throws IOException {
        this.folder = folder;
        this.minecraftVersion = minecraftVersion;
        Path saved = folder.resolve("playerdata");
        if (Files.isDirectory(saved)) {
            try (Stream<Path> files = Files.list(saved)) {
                for (Path file : files.filter(file -> file.toString().endsWith(".dat")).toList()) {
                    loadPlayerData(file);
                }
            }
        }
    }

    // ---- printing

    /**
     * Prints a line of the run: what players and the console are sent, and the log.
     */
    public static void print(@NotNull String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }

    /**
     * Prints the message as plain text in the locale, each of its lines after the prefix.
     */
    public static void print(@NotNull String prefix, @NotNull Component message, @NotNull Locale locale) {
        for (String line : plain(message, locale).split("\n", -1)) {
            print(prefix + line);
        }
    }

    /**
     * Prints the sound as {@code [sound <where>] minecraft:id volume v pitch p}.
     */
    public static void print(@NotNull String where, @NotNull Sound sound) {
        print("[sound " + where + "] " + sound.name().asString() + " volume " + sound.volume() + " pitch " + sound.pitch());
    }

    /** The languages of the players' clients (from the resource packs), by locale ({@code en_us}): text by key. */
    private static final Map<String, Map<String, String>> CLIENT_LANGUAGES = new ConcurrentHashMap<>();
    /** An argument of a client's text: {@code %s} (the next one) or {@code %1$s}. */
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?s");

    /**
     * @return the message as plain text as the player's client shows it: translatable parts rendered in the locale by
     *         the global translator, then the ones left from the client's language (the locale's, else
     *         {@code en_us}), else their fallback, else their key, {@code %s} and {@code %1$s} taking the arguments;
     *         {@code §} colour codes are dropped
     */
    public static @NotNull String plain(@NotNull Component message, @NotNull Locale locale) {
        Map<String, String> own = CLIENT_LANGUAGES.getOrDefault(locale.toString().toLowerCase(Locale.ROOT), Map.of());
        Map<String, String> english = CLIENT_LANGUAGES.getOrDefault("en_us", Map.of());
        return PlainTextComponentSerializer.builder().flattener(ComponentFlattener.basic().toBuilder()
                .mapper(TextComponent.class, text -> text.content().replaceAll("§.", ""))
                .complexMapper(TranslatableComponent.class, (translatable, parts) -> {
                    String key = translatable.key();
                    String text = own.getOrDefault(key, english.getOrDefault(key,
                            translatable.fallback() == null ? key : translatable.fallback()));
                    Matcher argument = ARGUMENT.matcher(text);
                    int next = 0;
                    int from = 0;
                    while (argument.find()) {
                        parts.accept(Component.text(text.substring(from, argument.start())));
                        int index = argument.group(1) == null ? next++ : Integer.parseInt(argument.group(1)) - 1;
                        if (index < translatable.arguments().size()) {
                            parts.accept(translatable.arguments().get(index).asComponent());
                        }
                        from = argument.end();
                    }
                    parts.accept(Component.text(text.substring(from)));
                }).build()).build().serialize(GlobalTranslator.render(message, locale));
    }

    // ---- hooks of the stand-in plugins

    /**
     * Sets the texts the players' clients show for the locale ({@code en_us}), in place of the ones set before: the
     * languages of the resource packs.
     */
    public void addClientLanguage(@NotNull String locale, @NotNull Map<String, String> texts) {
        CLIENT_LANGUAGES.put(locale, Map.copyOf(texts));
    }

    /**
     * Lets a stand-in plugin handle a console verb before the server does.
     */
    public void registerConsoleVerb(@NotNull String verb, @NotNull ConsoleVerb handler) {
        verbs.put(verb, handler);
    }

    /**
     * Runs the listener at each server tick, after the scheduler's tasks.
     */
    public void addTickListener(@NotNull Runnable listener) {
        tickListeners.add(listener);
    }

    /**
     * Runs the listener with each block a player placed or broke, after the change: the update the server gives the
     * blocks around it.
     */
    public void addNeighbourListener(@NotNull Consumer<Block> listener) {
        neighbourListeners.add(listener);
    }

    /**
     * Lets a stand-in plugin rewrite the biomes of the chunks sent to players, as a listener on their connections
     * rewrites the chunk packets.
     */
    public void addChunkListener(@NotNull ChunkListener listener) {
        chunkListeners.add(listener);
    }

    /**
     * Rewrites the biomes of one section of a chunk sent to a player.
     */
    public interface ChunkListener {

        /**
         * @param biomes the section's 64 biome ids as sent, {@code y << 4 | z << 2 | x}; written in place
         */
        void rewrite(@NotNull Player player, int chunkX, int sectionY, int chunkZ, int @NotNull [] biomes);
    }

    /**
     * Runs one server tick: the scheduler's due tasks, then the tick listeners.
     */
    public void tick() {
        scheduler.mainThreadHeartbeat();
        world.tickTime();
        world.flowWater();
        tickListeners.forEach(Runnable::run);
    }

    // ---- plugins and commands

    /**
     * @return the lifecycle manager handed to the plugin
     */
    public @NotNull LifecycleEventManager<Plugin> lifecycleManager(@NotNull Plugin plugin) {
        return new LifecycleEventManager<>() {
            @Override
            public <E extends LifecycleEvent> void registerEventHandler(
                    @NotNull LifecycleEventType<? super Plugin, ? extends E> eventType,
                    @NotNull LifecycleEventHandler<? super E> handler) {
                lifecycleHandlers.add(new Handler(plugin, eventType, handler));
            }
        };
    }

    /**
     * Adds the permission defaults a plugin declares ({@code true}, {@code false}, {@code op}, {@code not op}).
     */
    public void addPermissionDefaults(@NotNull Map<String, String> defaults) {
        permissionDefaults.putAll(defaults);
    }

    /**
     * Builds the command tree: hands {@link Commands} to the {@link LifecycleEvents#COMMANDS} handlers of the enabled plugins.
     */
    @SuppressWarnings("unchecked")
    public void registerCommands() {
        Commands registrar = this::register;
        ReloadableRegistrarEvent<Commands> event = () -> registrar;
        for (Handler handler : List.copyOf(lifecycleHandlers)) {
            if (handler.type() == LifecycleEvents.COMMANDS && handler.plugin().isEnabled()) {
                ((LifecycleEventHandler<ReloadableRegistrarEvent<Commands>>) handler.handler()).run(event);
            }
        }
    }

    private Set<String> register(LiteralCommandNode<CommandSourceStack> node, @Nullable String description,
            Collection<String> aliases) {
        Set<String> labels = new LinkedHashSet<>();
        dispatcher.getRoot().addChild(node);
        labels.add(node.getName());
        for (String alias : aliases) {
            if (dispatcher.getRoot().getChildren().stream().anyMatch(child -> child.getName().equals(alias))) continue;
            LiteralCommandNode<CommandSourceStack> copy = new LiteralCommandNode<>(alias, node.getCommand(),
                    node.getRequirement());
            node.getChildren().forEach(copy::addChild);
            dispatcher.getRoot().addChild(copy);
            labels.add(alias);
        }
        return labels;
    }

    /**
     * Runs a command line as the sender; a line that cannot be read is answered with the reason.
     */
    public void dispatch(@NotNull CommandSender sender, @Nullable Entity executor, @NotNull Location location,
            @NotNull String line) {
        try {
            dispatcher.execute(line, new Source(location, sender, executor));
        } catch (CommandSyntaxException e) {
            sender.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Command exception: /" + line, e);
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command",
                    NamedTextColor.RED));
        }
    }

    // ---- players

    public boolean hasPermission(@NotNull UUID player, @NotNull String permission) {
        Boolean set = permissions.getOrDefault(player, Map.of()).get(permission);
        if (set != null) return set;
        boolean op = ops.contains(player);
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    /**
     * The id of an offline-mode player: the same name always gives the same id.
     */
    private static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fires {@link AsyncPlayerPreLoginEvent} on a thread of its own, as the login does before the join.
     *
     * @return whether the login goes on; a refused one prints the kick message
     */
    private boolean login(String name) {
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, id(name));
        try {
            Thread.ofPlatform().start(() -> pluginManager.callEvent(event)).join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) return true;
        print("[kick " + name + "] ", event.kickMessage(), Locale.US);
        return false;
    }

    /**
     * Joins the player at the world's spawn, loading its chunk, firing {@link PlayerJoinEvent} and then sending it the
     * loaded chunks it sees. Before that, as in the configuration phase, its connection's channel is set up by the
     * channel listeners and the biome registry is written through that channel.
     */
    public @NotNull CraftPlayer join(@NotNull String name) {
        UUID id = id(name);
        CraftPlayer player = new CraftPlayer(this, name, id, new Location(world, 0.5, 64, 0.5),
                playerData.computeIfAbsent(id, key -> new CraftPersistentDataContainer()));
        EmbeddedChannel channel = new EmbeddedChannel();
        ChannelInitializeListenerHolder.initialize(channel);
        Registry<Biome> biomes = MinecraftServer.getServer().registryAccess().lookupOrThrow(Registries.BIOME);
        channel.writeOutbound(new ClientboundRegistryDataPacket(Registries.BIOME, biomes.entrySet().stream()
                .map(biome -> new PackedRegistryEntry(biome.getKey().identifier(),
                        Optional.of(Biome.NETWORK_CODEC.encodeStart(NbtOps.INSTANCE, biome.getValue()).getOrThrow())))
                .toList()));
        world.getChunkAt(0, 0);
        players.put(id, player);
        known.put(name.toLowerCase(Locale.ROOT), new Known(id, name));
        getLogger().info(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        for (Chunk chunk : world.getLoadedChunks()) {
            if (chunk.getPlayersSeeingChunk().contains(player)) sendChunk(player, chunk.getX(), chunk.getZ());
        }
        return player;
    }

    /**
     * Sends a loaded chunk to the player: the biome ids of its sections, each section rewritten by the chunk
     * listeners; printed as {@code [chunk <player> <x> <z>] biomes: [<biome ids>]}.
     */
    void sendChunk(@NotNull Player player, int x, int z) {
        ServerLevel level = ((CraftWorld) player.getWorld()).getHandle();
        IdMap<Holder<Biome>> ids = level.registryAccess().lookupOrThrow(Registries.BIOME).asHolderIdMap();
        LevelChunkSection[] sections = level.getChunkSource().getChunkNow(x, z).getSections();
        List<PalettedContainerRO<Integer>> sent = new ArrayList<>();
        for (int s = 0; s < sections.length; s++) {
            int[] biomes = new int[64];
            for (int i = 0; i < 64; i++) {
                biomes[i] = ids.getId(sections[s].getBiomes().get(i & 3, i >> 4, (i >> 2) & 3));
            }
            for (ChunkListener listener : chunkListeners) {
                listener.rewrite(player, x, level.getMinSectionY() + s, z, biomes);
            }
            sent.add((cellX, cellY, cellZ) -> biomes[cellY << 4 | cellZ << 2 | cellX]);
        }
        print("[chunk " + player.getName() + " " + x + " " + z + "] biomes: " + ClientboundChunksBiomesPacket.ids(sent));
    }

    /**
     * Fires {@link PlayerQuitEvent}, closes the player's inventory and saves its persistent data.
     */
    public void quit(@NotNull CraftPlayer player) {
        if (players.get(player.getUniqueId()) != player) return;
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        players.remove(player.getUniqueId());
        player.remove();
        savePlayerData(player.getUniqueId(), player.getName());
        getLogger().info(player.getName() + " left the game");
    }

    private void loadPlayerData(Path file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
            String name = in.readUTF();
            @SuppressWarnings("unchecked")
            Map<String, Object> values = (Map<String, Object>) in.readObject();
            UUID id = id(name);
            known.put(name.toLowerCase(Locale.ROOT), new Known(id, name));
            playerData.put(id, new CraftPersistentDataContainer(values));
        } catch (ClassNotFoundException e) {
            throw new IOException("Unreadable player data " + file, e);
        }
    }

    private void savePlayerData(UUID id, String name) {
        Path file = folder.resolve("playerdata").resolve(id + ".dat");
        try {
            Files.createDirectories(file.getParent());
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
                out.writeUTF(name);
                out.writeObject(playerData.get(id).values());
            }
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save the data of " + name, e);
        }
    }

    // ---- the console

    /**
     * @return whether {@link #stop()} has run
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Handles one console line: a verb of a stand-in plugin or of the server, else a command run by the console.
     * Before {@code place}, {@code break}, {@code use} and {@code attack} are handled, the player steps onto the
     * block and looks at it.
     */
    public void handleConsoleLine(@NotNull String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) return;
        print("> " + text);
        if (text.startsWith("/")) text = text.substring(1);
        String[] words = text.split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            int at = switch (words[0]) {
                case "place" -> 2;
                case "break", "use", "attack" -> 1;
                default -> -1;
            };
            if (at > 0 && args.length >= at + 3 && getPlayerExact(args[0]) instanceof CraftPlayer player) {
                reach(player, args, at);
            }
            ConsoleVerb verb = verbs.get(words[0]);
            if ((verb == null || !verb.handle(args)) && !serverVerb(words[0], args, text)) {
                dispatch(console, null, new Location(world, 0, 64, 0), text);
            }
        } catch (NumberFormatException e) {
            reply("Not a number: " + e.getMessage());
        } catch (RuntimeException e) {
            getLogger().log(Level.SEVERE, "Error on the console line: " + text, e);
        }
    }

    /**
     * The server's own console verbs.
     *
     * @return false when the line is no verb of the server (it is then a command)
     */
    private boolean serverVerb(String verb, String[] args, String text) {
        switch (verb) {
            case "join" -> {
                if (usage(args.length >= 1, "join <player>")) return true;
                if (getPlayerExact(args[0]) != null) {
                    reply(args[0] + " is already online");
                } else if (login(args[0])) {
                    join(args[0]);
                }
            }
            case "quit" -> withPlayer(args, 0, "quit <player>", this::quit);
            case "die" -> withPlayer(args, 0, "die <player>", player -> {
                pluginManager.callEvent(new PlayerDeathEvent(player));
                getLogger().info(player.getName() + " died");
            });
            case "pdc" -> withKnown(args, 2, "pdc <player> <namespace:key> <text>", id -> {
                // Text as an older plugin would have left it in the player's data; an offline player's file is saved.
                NamespacedKey key = NamespacedKey.fromString(args[1]);
                if (key == null) {
                    reply("Not a key: " + args[1]);
                    return;
                }
                String value = text.split("\\s+", 4)[3];
                playerData.computeIfAbsent(id, unused -> new CraftPersistentDataContainer())
                        .set(key, PersistentDataType.STRING, value);
                if (!players.containsKey(id)) savePlayerData(id, args[0]);
                reply("Set " + key.asString() + " to " + value + " in the data of " + args[0]);
            });
            case "as" -> withPlayer(args, 1, "as <player> <command>", player -> {
                String command = text.split("\\s+", 3)[2];
                dispatch(player, player, player.getLocation(), command.startsWith("/") ? command.substring(1) : command);
            });
            case "place" -> withPlayer(args, 4, "place <player> <block-id> <x> <y> <z> [facing]", player -> {
                Material material = Material.matchMaterial(args[1]);
                if (material == null || !material.isBlock()) {
                    reply("Unknown block: " + args[1]);
                    return;
                }
                Block block = block(args, 2);
                BlockData before = block.getBlockData();
                block.setBlockData(createBlockData(material.getKey().asString()
                        + (args.length > 5 ? "[facing=" + args[5].toLowerCase(Locale.ROOT) + "]" : "")));
                BlockPlaceEvent event = new BlockPlaceEvent(block);
                pluginManager.callEvent(event);
                if (event.isCancelled()) {
                    block.setBlockData(before);
                } else {
                    neighbourListeners.forEach(listener -> listener.accept(block));
                }
            });
            case "break" -> withPlayer(args, 3, "break <player> <x> <y> <z>", player -> {
                Block block = block(args, 1);
                block.setType(Material.AIR);
                neighbourListeners.forEach(listener -> listener.accept(block));
            });
            case "use" -> withPlayer(args, 3, "use <player> <x> <y> <z> [face]", player -> useBucket(player,
                    block(args, 1), args.length > 4 ? BlockFace.valueOf(args[4].toUpperCase(Locale.ROOT)) : BlockFace.UP));
            case "attack" -> withPlayer(args, 3, "attack <player> <x> <y> <z>", player -> {
            });
            case "dispense" -> withPlayer(args, 3, "dispense <player> <x> <y> <z>", player -> dispense(player,
                    block(args, 1)));
            case "give" -> withPlayer(args, 1, "give <player> <item-id> [count]", player -> {
                Material material = Material.matchMaterial(args[1]);
                if (material == null || !material.isItem() || material.isAir()) {
                    reply("Unknown item: " + args[1]);
                    return;
                }
                int count = args.length > 2 ? Integer.parseInt(args[2]) : 1;
                player.getInventory().addItem(new ItemStack(material).asQuantity(count)).values()
                        .forEach(left -> world.dropItemNaturally(player.getLocation(), left));
                reply("Gave " + count + " " + material.getKey().asString() + " to " + player.getName());
            });
            case "pickup" -> withPlayer(args, 0, "pickup <player>", player -> {
                for (Item item : world.getNearbyEntitiesByType(Item.class, player.getLocation(), 2.0)) {
                    item.remove();
                    ItemStack stack = item.getItemStack();
                    player.getInventory().addItem(stack).values()
                            .forEach(left -> world.dropItemNaturally(player.getLocation(), left));
                    reply(player.getName() + " picked up " + stack.getType().getKey().asString() + " x " + stack.getAmount());
                    List<Component> lore = stack.getItemMeta().lore();
                    (lore == null ? List.<Component>of() : lore).forEach(line -> reply("  " + plain(line, Locale.US)));
                }
            });
            case "hold" -> withPlayer(args, 1, "hold <player> <slot>", player ->
                    player.getInventory().setHeldItemSlot(Integer.parseInt(args[1])));
            case "click" -> withPlayer(args, 1, "click <player> <slot> [left|right|shift_left]", player ->
                    reply(player.getName() + " has no menu open"));
            case "tick" -> {
                int count = args.length > 0 ? Integer.parseInt(args[0]) : 1;
                for (int i = 0; i < count; i++) tick();
            }
            case "wait" -> {
                // The console pauses, as one typing would, while the plugins' own threads work.
                if (usage(args.length >= 1, "wait <milliseconds>")) return true;
                try {
                    Thread.sleep(Long.parseLong(args[0]));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            case "op" -> withKnown(args, 0, "op <player>", id -> {
                ops.add(id);
                reply("Made " + args[0] + " a server operator");
            });
            case "perm" -> withKnown(args, 1, "perm <player> <permission> [true|false]", id -> {
                boolean value = args.length < 3 || Boolean.parseBoolean(args[2]);
                permissions.computeIfAbsent(id, key -> new HashMap<>()).put(args[1], value);
                reply("Set " + args[1] + " to " + value + " for " + args[0]);
            });
            case "locale" -> withPlayer(args, 1, "locale <player> <locale>", player -> {
                Locale locale = Translator.parseLocale(args[1]);
                if (locale == null) {
                    reply("Unknown locale: " + args[1]);
                } else {
                    player.setLocale(locale);
                }
            });
            case "chunk" -> {
                if (usage(args.length >= 3 && (args[0].equals("load") || args[0].equals("unload")),
                        "chunk <load|unload> <chunk-x> <chunk-z>")) return true;
                int x = Integer.parseInt(args[1]);
                int z = Integer.parseInt(args[2]);
                if (args[0].equals("load")) {
                    world.getChunkAt(x, z);
                } else {
                    world.unloadChunk(x, z);
                }
            }
            case "stop" -> stop();
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * A bucket in the main hand used on the block: a water bucket pours a water source on the clicked face's side, an
     * empty bucket takes the clicked water source. The event decides, and the player then holds its item; printed as
     * {@code [bucket Alex] poured at x y z: <item now held>} or {@code filled at}. A water bucket used on a cauldron
     * fills it to the full level and leaves an empty bucket, if {@link CauldronLevelChangeEvent} lets it; printed as
     * {@code [bucket Alex] filled the cauldron at x y z: <item now held>} or {@code the cauldron at x y z refused it}.
     */
    private void useBucket(CraftPlayer player, Block clicked, BlockFace face) {
        ItemStack held = player.getInventory().getItemInMainHand();
        boolean pour = held.getType() == Material.WATER_BUCKET;
        if (pour && (clicked.getType() == Material.CAULDRON || clicked.getType() == Material.WATER_CAULDRON)) {
            CraftBlock.Data full = new CraftBlock.Data(Material.WATER_CAULDRON, Map.of("level", "3"));
            boolean filled = new CauldronLevelChangeEvent(clicked, player,
                    CauldronLevelChangeEvent.ChangeReason.BUCKET_EMPTY, new CraftBlock.Snapshot(full)).callEvent();
            if (filled) {
                clicked.setBlockData(full);
                player.getInventory().setItemInMainHand(new ItemStack(Material.BUCKET));
            }
            String at = clicked.getX() + " " + clicked.getY() + " " + clicked.getZ();
            print("[bucket " + player.getName() + "] " + (filled ? "filled the cauldron at " + at + ": minecraft:bucket"
                    : "the cauldron at " + at + " refused it"));
            return;
        }
        if (!pour && (held.getType() != Material.BUCKET || clicked.getType() != Material.WATER
                || ((Levelled) clicked.getBlockData()).getLevel() != 0)) return;
        Block block = pour ? clicked.getRelative(face) : clicked;
        PlayerBucketEvent event = pour
                ? new PlayerBucketEmptyEvent(player, block, held.getType(), new ItemStack(Material.BUCKET), EquipmentSlot.HAND)
                : new PlayerBucketFillEvent(player, block, held.getType(), new ItemStack(Material.WATER_BUCKET),
                        EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        block.setType(pour ? Material.WATER : Material.AIR);
        player.getInventory().setItemInMainHand(event.getItemStack());
        Component name = event.getItemStack() == null ? null : event.getItemStack().getItemMeta().displayName();
        print("[bucket " + player.getName() + "] " + (pour ? "poured at " : "filled at ") + block.getX() + " "
                + block.getY() + " " + block.getZ() + ": " + player.getInventory().getItemInMainHand().getType().getKey()
                .asString() + (name == null ? "" : " " + plain(name, player.locale())));
    }

    /**
     * The player puts the stack it holds into the dispenser, which then fires its first item;
     * {@link BlockDispenseEvent} decides. Then, as vanilla, a water bucket pours a water source in front into air or
     * water and leaves an empty bucket, an empty bucket takes the water source in front and becomes a water bucket,
     * and any other item is dropped in front; printed as {@code [dispenser x y z] poured at x y z: <item left in its
     * slot>}, {@code filled at} or {@code <item>: cancelled}.
     */
    private void dispense(CraftPlayer player, Block block) {
        if (!(block.getState(false) instanceof Dispenser dispenser)
                || !(block.getBlockData() instanceof Directional facing)) {
            reply("No dispenser at " + block.getX() + " " + block.getY() + " " + block.getZ());
            return;
        }
        Inventory inventory = dispenser.getInventory();
        ItemStack held = player.getInventory().getItemInMainHand();
        if (!held.getType().isAir()) {
            player.getInventory().setItemInMainHand(inventory.addItem(held).get(0));
        }
        int slot = 0;
        while (slot < inventory.getSize() && inventory.getItem(slot) == null) slot++;
        String where = "[dispenser " + block.getX() + " " + block.getY() + " " + block.getZ() + "] ";
        if (slot == inventory.getSize()) {
            print(where + "empty");
            return;
        }
        ItemStack stack = inventory.getItem(slot);
        BlockDispenseEvent event = new BlockDispenseEvent(block, stack.asOne());
        if (!event.callEvent()) {
            print(where + stack.getType().getKey().asString() + ": cancelled");
            return;
        }
        Block front = block.getRelative(facing.getFacing());
        Material type = event.getItem().getType();
        boolean pour = type == Material.WATER_BUCKET && (front.getType().isAir() || front.getType() == Material.WATER);
        boolean fill = type == Material.BUCKET && front.getType() == Material.WATER
                && ((Levelled) front.getBlockData()).getLevel() == 0;
        ItemStack left = pour || fill ? new ItemStack(pour ? Material.BUCKET : Material.WATER_BUCKET) : null;
        inventory.setItem(slot, stack.getAmount() == 1 ? left : stack.asQuantity(stack.getAmount() - 1));
        if (left == null) {
            world.dropItemNaturally(front.getLocation(), event.getItem());
            return;
        }
        if (stack.getAmount() > 1) {
            inventory.addItem(left).values().forEach(rest -> world.dropItemNaturally(front.getLocation(), rest));
        }
        front.setType(pour ? Material.WATER : Material.AIR);
        print(where + (pour ? "poured at " : "filled at ") + front.getX() + " " + front.getY() + " " + front.getZ()
                + ": " + left.getType().getKey().asString());
    }

    private void reply(String text) {
        console.sendMessage(Component.text(text));
    }

    /**
     * @return true (after printing the usage) when the line is not well formed
     */
    private boolean usage(boolean valid, String usage) {
        if (!valid) reply("Usage: " + usage);
        return !valid;
    }

    private void withPlayer(String[] args, int more, String usage, Consumer<CraftPlayer> action) {
        if (usage(args.length > more, usage)) return;
        Player player = getPlayerExact(args[0]);
        if (player == null) {
            reply("No player named " + args[0] + " is online");
        } else {
            action.accept((CraftPlayer) player);
        }
    }

    private void withKnown(String[] args, int more, String usage, Consumer<UUID> action) {
        if (!usage(args.length > more, usage)) action.accept(id(args[0]));
    }

    /**
     * The player steps onto the block at the coordinates of the arguments from {@code at} and looks at it;
     * its chunk is loaded.
     */
    private void reach(CraftPlayer player, String[] args, int at) {
        Block block = block(args, at);
        world.getChunkAt(block.getX() >> 4, block.getZ() >> 4);
        player.setLocation(new Location(world, block.getX() + 0.5, block.getY() + 1, block.getZ() + 0.5));
        player.setTarget(block);
    }

    private Block block(String[] args, int at) {
        return world.getBlockAt(Integer.parseInt(args[at]), Integer.parseInt(args[at + 1]), Integer.parseInt(args[at + 2]));
    }

    /**
     * Stops the server: disables the plugins in reverse load order, then saves the players' data.
     */
    public void stop() {
        if (stopping) return;
        stopping = true;
        getLogger().info("Stopping the server");
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        plugins.forEach(pluginManager::disablePlugin);
        for (CraftPlayer player : List.copyOf(players.values())) {
            savePlayerData(player.getUniqueId(), player.getName());
            player.remove();
        }
        players.clear();
        stopped = true;
    }

    // ---- Server

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public boolean isStopping() {
        return stopping;
    }

    @Override
    public boolean isOwnedByCurrentRegion(@NotNull Entity entity) {
        return isPrimaryThread();
    }

    @Override
    public @NotNull CraftScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public @NotNull GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public @NotNull AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    @Override
    public @NotNull List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public @Nullable World getWorld(@NotNull String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public @Nullable World getWorld(@NotNull NamespacedKey key) {
        return world.getKey().equals(key) ? world : null;
    }

    @Override
    public @Nullable World getWorld(@NotNull UUID id) {
        return world.getUID().equals(id) ? world : null;
    }

    @Override
    public @NotNull CraftItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public @NotNull CraftItemFactory getUnsafe() {
        return itemFactory;
    }

    @Override
    public @NotNull PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public @NotNull Inventory createInventory(@Nullable InventoryHolder owner, int size, @NotNull Component title) {
        return new CraftInventory(owner, InventoryType.CHEST, size);
    }

    @Override
    public @NotNull ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public @NotNull Collection<CraftPlayer> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public @Nullable Player getPlayer(@NotNull UUID id) {
        return players.get(id);
    }

    @Override
    public @Nullable Player getPlayerExact(@NotNull String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst()
                .orElse(null);
    }

    @Override
    public @Nullable OfflinePlayer getOfflinePlayerIfCached(@NotNull String name) {
        Player online = getPlayerExact(name);
        return online != null ? online : known.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public @NotNull CraftConsoleCommandSender getConsoleSender() {
        return console;
    }

    /**
     * Reads {@code minecraft:id[name=value,...]}.
     */
    @Override
    public @NotNull BlockData createBlockData(@NotNull String data) {
        int open = data.indexOf('[');
        Material material = Material.matchMaterial(open < 0 ? data : data.substring(0, open));
        if (material == null || !material.isBlock() || open >= 0 && !data.endsWith("]")) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        Map<String, String> properties = new LinkedHashMap<>();
        if (open >= 0 && open + 1 < data.length() - 1) {
            for (String property : data.substring(open + 1, data.length() - 1).split(",")) {
                String[] pair = property.split("=", 2);
                if (pair.length != 2) throw new IllegalArgumentException("Could not parse data: " + data);
                properties.put(pair[0].strip(), pair[1].strip());
            }
        }
        return CraftBlock.state(new CraftBlock.Data(material, Map.copyOf(properties)));
    }

    @Override
    public @NotNull String getMinecraftVersion() {
        return minecraftVersion;
    }

    /**
     * @return the root logger, printed as {@code [INFO] message}
     */
    @Override
    public @NotNull Logger getLogger() {
        return Logger.getLogger("");
    }
}
