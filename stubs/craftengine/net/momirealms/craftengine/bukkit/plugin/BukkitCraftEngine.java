// Stand-in for CraftEngine's plugin (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.bukkit.plugin;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockAttemptPlaceEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockBreakEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockInteractEvent;
import net.momirealms.craftengine.bukkit.entity.BukkitPlayer;
import net.momirealms.craftengine.bukkit.item.BukkitItem;
import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.bukkit.item.BukkitItemManager;
import net.momirealms.craftengine.bukkit.plugin.network.listener.game.LevelChunkWithLightListener;
import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.block.BlockManager;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.block.behavior.BlockBehavior;
import net.momirealms.craftengine.core.block.behavior.BlockBehaviors;
import net.momirealms.craftengine.core.block.behavior.EntityBlock;
import net.momirealms.craftengine.core.block.property.Property;
import net.momirealms.craftengine.core.entity.player.InteractionHand;
import net.momirealms.craftengine.core.entity.player.InteractionResult;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.item.ItemBuildContext;
import net.momirealms.craftengine.core.item.behavior.ItemBehavior;
import net.momirealms.craftengine.core.item.behavior.ItemBehaviors;
import net.momirealms.craftengine.core.item.network.ItemPacketSource;
import net.momirealms.craftengine.core.item.processor.ItemProcessor;
import net.momirealms.craftengine.core.item.processor.ItemProcessors;
import net.momirealms.craftengine.core.item.processor.SimpleNetworkItemProcessor;
import net.momirealms.craftengine.core.loot.function.LootFunction;
import net.momirealms.craftengine.core.loot.function.LootFunctions;
import net.momirealms.craftengine.core.plugin.CraftEngine;
import net.momirealms.craftengine.core.plugin.Platform;
import net.momirealms.craftengine.core.plugin.config.ConfigSection;
import net.momirealms.craftengine.core.plugin.config.KnownResourceException;
import net.momirealms.craftengine.core.util.Direction;
import net.momirealms.craftengine.core.util.Key;
import net.momirealms.craftengine.core.world.BlockPos;
import net.momirealms.craftengine.core.world.CEWorld;
import net.momirealms.craftengine.core.world.SectionPos;
import net.momirealms.craftengine.core.world.context.UseOnContext;
import net.momirealms.craftengine.libraries.antigrieflib.AntiGriefLib;
import net.momirealms.craftengine.libraries.nbt.CompoundTag;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.Yaml;

/**
 * The stand-in CraftEngine plugin. On enable it reads the {@code items:} and {@code blocks:} of
 * {@code resources/<pack>/configuration/**.yml} in its folder (other sections are left alone; an entry with
 * {@code template: <id>} takes the keys of that entry of a {@code templates:} section under its own), builds them through
 * the registered factories, hands the texts of their {@code lang:} sections ({@code lang: {en_us: {key: text}}}) to the
 * server as the clients' languages and fires {@link CraftEngineReloadEvent}. The custom blocks of a world are saved in
 * {@code worlds/<world>.dat} and loaded with their chunks; block entities tick with the server.
 *
 * <p>Console verbs (each left to the server when it names no custom block or item): {@code place <player> <block>
 * <x> <y> <z> [facing]} (from the held item when it places that block), {@code break <player> <x> <y> <z>},
 * {@code use <player> <x> <y> <z> [face]} (the held custom item acts too), {@code attack <player> <x> <y> <z> [face]},
 * {@code give <player> <item> [count]} and {@code craftengine reload}.
 */
public final class BukkitCraftEngine extends JavaPlugin implements CraftEngine, Listener {

    private static BukkitCraftEngine instance;

    private final AntiGriefLib antiGrief = new AntiGriefLib();
    private final BlockManager blocks = new BlockManager();
    private final BukkitItemManager items = new BukkitItemManager();
    private final Map<String, CEWorld> worlds = new ConcurrentHashMap<>();
    /** The {@code templates:} of every configuration file, by id. */
    private final Map<String, Object> templates = new HashMap<>();

    public BukkitCraftEngine() {
        instance = this;
    }

    public static @NotNull BukkitCraftEngine instance() {
        return instance;
    }

    public @NotNull AntiGriefLib antiGriefProvider() {
        return antiGrief;
    }

    @Override
    public @NotNull BlockManager blockManager() {
        return blocks;
    }

    @Override
    public @NotNull Platform platform() {
        return container -> container;
    }

    @Override
    public void onEnable() {
        load();
        CraftServer server = (CraftServer) getServer();
        server.registerConsoleVerb("place", this::place);
        server.registerConsoleVerb("break", this::breakBlock);
        server.registerConsoleVerb("use", args -> click(args, CustomBlockInteractEvent.Action.RIGHT_CLICK));
        server.registerConsoleVerb("attack", args -> click(args, CustomBlockInteractEvent.Action.LEFT_CLICK));
        server.registerConsoleVerb("give", this::give);
        server.registerConsoleVerb("craftengine", args -> args.length == 1 && args[0].equals("reload") && load());
        server.addTickListener(() -> worlds.values().forEach(CEWorld::tick));
        server.addNeighbourListener(block -> world(block.getWorld()).updateNeighbours(pos(block)));
        server.addChunkListener((player, x, y, z, biomes) ->
                LevelChunkWithLightListener.remap(new BukkitPlayer(player), new SectionPos(x, y, z), biomes));
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        for (CEWorld world : worlds.values()) {
            if (world.isDirty()) {
                try {
                    Path file = file((World) world.platformWorld());
                    Files.createDirectories(file.getParent());
                    Files.write(file, world.save().toBytes());
                } catch (IOException e) {
                    getLogger().severe("Could not save the custom blocks of " + ((World) world.platformWorld()).getName() + ": " + e);
                }
            }
            world.unload();
        }
        worlds.clear();
    }

    /**
     * @return the custom blocks of the world, read from its file on first use
     */
    public @NotNull CEWorld world(@NotNull World world) {
        CEWorld known = worlds.get(world.getName());
        if (known != null) {
            return known;
        }
        CEWorld created = new CEWorld(world, blocks, getLogger());
        worlds.put(world.getName(), created);
        Path file = file(world);
        try {
            if (Files.exists(file)) {
                created.load(CompoundTag.fromBytes(Files.readAllBytes(file)));
            }
        } catch (IOException e) {
            getLogger().severe("Could not read the custom blocks of " + world.getName() + ": " + e);
        }
        return created;
    }

    private Path file(World world) {
        return getDataFolder().toPath().resolve("worlds").resolve(world.getName() + ".dat");
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        world(event.getWorld()).loadChunk(event.getChunk().getX(), event.getChunk().getZ());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        world(event.getWorld()).unloadChunk(event.getChunk().getX(), event.getChunk().getZ());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        world(event.getPlayer().getWorld()).showAll(new BukkitPlayer(event.getPlayer()));
    }

    // ---- configuration

    /**
     * Reads every block and item again, skipping (with a warning) the ones that are wrongly configured.
     */
    private boolean load() {
        List<BlockDefinition> blockList = new ArrayList<>();
        List<BukkitItemDefinition> itemList = new ArrayList<>();
        Path resources = getDataFolder().toPath().resolve("resources");
        Map<Path, ConfigSection> read = new LinkedHashMap<>();
        Map<String, Map<String, String>> languages = new HashMap<>();
        templates.clear();
        try (Stream<Path> files = Files.exists(resources) ? Files.walk(resources) : Stream.empty()) {
            for (Path file : files.filter(file -> file.toString().endsWith(".yml")
                    && resources.relativize(file).getNameCount() > 2
                    && resources.relativize(file).getName(1).toString().equals("configuration")).sorted().toList()) {
                Map<String, Object> root;
                try (Reader reader = Files.newBufferedReader(file)) {
                    root = new Yaml().load(reader);
                }
                ConfigSection all = new ConfigSection("", root == null ? Map.of() : root);
                read.put(file, all);
                if (all.getSection("templates") != null) templates.putAll(all.getSection("templates").values());
            }
            read.forEach((file, all) -> {
                String pack = resources.relativize(file).getName(0).toString();
                each(all.getSection("blocks"), file, (id, section) -> blockList.add(block(id, section)));
                each(all.getSection("items"), file, (id, section) -> itemList.add(item(pack, file, id, section)));
                ConfigSection lang = all.getSection("lang");
                for (String locale : lang == null ? Set.<String>of() : lang.keySet()) {
                    ConfigSection texts = lang.getSection(locale);
                    (texts == null ? Map.<String, Object>of() : texts.values()).forEach((key, text) ->
                            languages.computeIfAbsent(locale, any -> new HashMap<>()).put(key, String.valueOf(text)));
                }
            });
        } catch (IOException | RuntimeException e) {
            getLogger().severe("Could not read the resources: " + e);
        }
        blocks.load(blockList);
        items.load(itemList);
        languages.forEach(((CraftServer) getServer())::addClientLanguage);
        worlds.values().forEach(CEWorld::relink);
        getLogger().info("Loaded " + blockList.size() + " blocks and " + itemList.size() + " items");
        Bukkit.getPluginManager().callEvent(new CraftEngineReloadEvent());
        return true;
    }

    private interface Entry {
        void read(Key id, ConfigSection section);
    }

    private void each(@Nullable ConfigSection entries, Path file, Entry entry) {
        for (String id : entries == null ? Set.<String>of() : entries.keySet()) {
            try {
                ConfigSection section = entries.getSection(id);
                if (section == null) {
                    throw new KnownResourceException("resource.section.expected", entries.assemblePath(id));
                }
                section = templated(section, entries.assemblePath(id));
                entry.read(Key.of(id), section);
            } catch (RuntimeException e) {
                getLogger().warning("Skipped " + id + " in " + file + ": " + e.getMessage());
            }
        }
    }

    /**
     * @return the section over the keys of the template it names with {@code template: <id>}, else the section
     */
    @SuppressWarnings("unchecked")
    private ConfigSection templated(ConfigSection section, String path) {
        String name = section.getString("template", null);
        if (name == null) {
            return section;
        }
        if (!(templates.get(name) instanceof Map<?, ?> template)) {
            throw new KnownResourceException("resource.template.unknown", section.assemblePath("template"), name);
        }
        Map<String, Object> merged = new LinkedHashMap<>((Map<String, Object>) template);
        merged.putAll(section.values());
        return new ConfigSection(path, merged);
    }

    private BlockDefinition block(Key id, ConfigSection section) {
        List<Property<?>> properties = new ArrayList<>();
        ConfigSection configured = section.getSection("properties");
        if (configured != null) {
            configured.values().forEach((name, values) ->
                    properties.add(Property.of(name, values instanceof List<?> list ? list : List.of(values))));
        }
        BlockDefinition block = new BlockDefinition(id, properties, material(section, "note_block"));
        List<BlockBehavior> behaviors = new ArrayList<>();
        for (ConfigSection behavior : sections(section, "behaviors")) {
            behaviors.add(found(BlockBehaviors.factory(type(behavior)), behavior).create(block, behavior));
        }
        block.setBehaviors(behaviors);
        int controller = 0;
        for (BlockBehavior behavior : behaviors) {
            if (behavior instanceof EntityBlock entityBlock) {
                entityBlock.initControllerId(controller++);
            }
        }
        List<BlockDefinition.Loot> loot = new ArrayList<>();
        for (ConfigSection drop : sections(section, "loot")) {
            List<LootFunction> functions = new ArrayList<>();
            for (ConfigSection function : sections(drop, "functions")) {
                functions.add(found(LootFunctions.factory(type(function)), function).create(function));
            }
            loot.add(new BlockDefinition.Loot(Key.of(drop.getNonEmptyString("item")), drop.getInt("count", 1), functions));
        }
        block.setLoot(loot);
        return block;
    }

    private BukkitItemDefinition item(String pack, Path file, Key id, ConfigSection section) {
        List<ItemBehavior> behaviors = new ArrayList<>();
        for (ConfigSection behavior : sections(section, "behaviors")) {
            behaviors.add(found(ItemBehaviors.factory(type(behavior)), behavior).create(pack, file, id, behavior));
        }
        List<ItemProcessor> processors = new ArrayList<>();
        for (ConfigSection processor : sections(section, "processors")) {
            processors.add(found(ItemProcessors.factory(type(processor)), processor).create(processor));
        }
        Set<Key> tags = new HashSet<>();
        if (section.values().get("tags") instanceof List<?> list) {
            list.forEach(tag -> tags.add(Key.of(tag.toString())));
        }
        String places = section.getString("block", null);
        return new BukkitItemDefinition(id, ItemBehaviors.of(behaviors), processors, tags,
                places == null ? null : Key.of(places), material(section, "paper"));
    }

    /**
     * @return the sections under the key: a list of sections, or one section
     */
    @SuppressWarnings("unchecked")
    private static List<ConfigSection> sections(ConfigSection section, String key) {
        Object value = section.values().get(key);
        List<?> list = value instanceof List<?> many ? many : value == null ? List.of() : List.of(value);
        List<ConfigSection> sections = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (!(list.get(i) instanceof Map<?, ?> map)) {
                throw new KnownResourceException("resource.section.expected", section.assemblePath(key) + "[" + i + "]");
            }
            sections.add(new ConfigSection(section.assemblePath(key) + "[" + i + "]", (Map<String, Object>) map));
        }
        return sections;
    }

    private static Key type(ConfigSection section) {
        return Key.of(section.getNonEmptyString("type"));
    }

    private static <T> T found(@Nullable T factory, ConfigSection section) {
        if (factory == null) {
            throw new KnownResourceException("resource.type.unknown", section.assemblePath("type"), section.getString("type", ""));
        }
        return factory;
    }

    private static Material material(ConfigSection section, String fallback) {
        String name = section.getString("material", fallback);
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new KnownResourceException("resource.material.unknown", section.assemblePath("material"), name);
        }
        return material;
    }

    // ---- console verbs

    private boolean place(String[] args) {
        BlockDefinition block = args.length >= 5 ? blocks.byId(Key.of(args[1])) : null;
        Player player = block == null ? null : Bukkit.getPlayerExact(args[0]);
        if (player == null) {
            return false;
        }
        Block at = reach(player, args, 2);
        ImmutableBlockState state = args.length > 5 ? blocks.parse(block.id() + "[facing=" + args[5] + "]") : block.defaultState();
        if (state == null) {
            reply(block.id() + " has no facing " + args[5]);
            return true;
        }
        if (!call(new CustomBlockAttemptPlaceEvent(player, at.getLocation(), state))) {
            return true;
        }
        ItemStack held = player.getInventory().getItemInMainHand();
        Key heldId = new BukkitItem(held).customId();
        BukkitItemDefinition heldItem = heldId == null ? null : items.byId(heldId);
        boolean fromHeld = heldItem != null && block.id().equals(heldItem.block());
        world(at.getWorld()).place(pos(at), state, fromHeld ? new BukkitItem(held.asOne()) : null, true);
        if (fromHeld) {
            player.getInventory().setItemInMainHand(held.getAmount() > 1 ? held.asQuantity(held.getAmount() - 1) : null);
        }
        return true;
    }

    private boolean breakBlock(String[] args) {
        Player player = args.length >= 4 ? Bukkit.getPlayerExact(args[0]) : null;
        if (player == null) {
            return false;
        }
        Block block = reach(player, args, 1);
        CEWorld world = world(block.getWorld());
        if (world.getBlockStateAtIfLoaded(pos(block)) == null) {
            return false;
        }
        if (call(new CustomBlockBreakEvent(player, block.getLocation()))) {
            world.remove(pos(block), true, true);
        }
        return true;
    }

    /**
     * A click on a custom block: the event, then for a right click the block's behaviors, the use without an item
     * and the held custom item; a right click with a custom item on another block lets the item act.
     */
    private boolean click(String[] args, CustomBlockInteractEvent.Action action) {
        Player player = args.length >= 4 ? Bukkit.getPlayerExact(args[0]) : null;
        if (player == null) {
            return false;
        }
        Block block = reach(player, args, 1);
        CEWorld world = world(block.getWorld());
        ImmutableBlockState state = world.getBlockStateAtIfLoaded(pos(block));
        BukkitItem held = new BukkitItem(player.getInventory().getItemInMainHand());
        Optional<ItemBehavior> heldBehavior = held.getBehavior();
        if (state == null && (action == CustomBlockInteractEvent.Action.LEFT_CLICK || heldBehavior.isEmpty())) {
            return false;
        }
        Direction face = args.length > 4 ? Direction.valueOf(args[4].toUpperCase(Locale.ROOT)) : Direction.UP;
        if (state != null && (!call(new CustomBlockInteractEvent(player, block, InteractionHand.MAIN_HAND, action,
                BlockFace.valueOf(face.name()))) || action == CustomBlockInteractEvent.Action.LEFT_CLICK)) {
            return true;
        }
        UseOnContext context = new UseOnContext(new BukkitPlayer(player), InteractionHand.MAIN_HAND, world, pos(block), face, held);
        if (state != null && use(state, context)) {
            return true;
        }
        return heldBehavior.isPresent() && heldBehavior.get().useOnBlock(context) == InteractionResult.SUCCESS_AND_CANCEL || state != null;
    }

    private static boolean use(ImmutableBlockState state, UseOnContext context) {
        boolean withoutItem = true;
        for (BlockBehavior behavior : state.owner().value().behaviors()) {
            InteractionResult result = behavior.useOnBlock(context, state);
            if (result == InteractionResult.SUCCESS_AND_CANCEL) {
                return true;
            }
            withoutItem &= result == InteractionResult.TRY_EMPTY_HAND;
        }
        for (BlockBehavior behavior : withoutItem ? state.owner().value().behaviors() : List.<BlockBehavior>of()) {
            if (behavior.useWithoutItem(context, state) == InteractionResult.SUCCESS_AND_CANCEL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the custom item, telling the console its lore as the player's client shows it.
     */
    private boolean give(String[] args) {
        BukkitItemDefinition item = args.length >= 2 ? items.byId(Key.of(args[1])) : null;
        Player player = item == null ? null : Bukkit.getPlayerExact(args[0]);
        if (player == null) {
            return false;
        }
        int count = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        ItemStack stack = item.buildBukkitItem().asQuantity(count);
        player.getInventory().addItem(stack.clone()).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        reply("Gave " + count + " " + item.id() + " to " + player.getName());
        Item shown = new BukkitItem(stack);
        for (ItemProcessor processor : item.processors()) {
            if (!(processor instanceof SimpleNetworkItemProcessor network && network.shouldSkip(ItemPacketSource.INVENTORY))) {
                processor.apply(new ItemBuildContext(shown));
            }
        }
        List<Component> lore = stack.getItemMeta().lore();
        (lore == null ? List.<Component>of() : lore)
                .forEach(line -> reply("  " + CraftServer.plain(line, player.locale())));
        return true;
    }

    /**
     * @return the block at the coordinates of the arguments from {@code at} in the player's world, its chunk loaded
     */
    private static Block reach(Player player, String[] args, int at) {
        int x = Integer.parseInt(args[at]);
        int z = Integer.parseInt(args[at + 2]);
        player.getWorld().getChunkAt(x >> 4, z >> 4);
        return player.getWorld().getBlockAt(x, Integer.parseInt(args[at + 1]), z);
    }

    private static BlockPos pos(Block block) {
        return new BlockPos(block.getX(), block.getY(), block.getZ());
    }

    /**
     * @return whether the event was not cancelled
     */
    private static boolean call(Event event) {
        Bukkit.getPluginManager().callEvent(event);
        return !(event instanceof Cancellable cancellable && cancellable.isCancelled());
    }

    private static void reply(String text) {
        Bukkit.getConsoleSender().sendMessage(Component.text(text));
    }
}
