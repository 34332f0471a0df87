package fr.syrelia.machineengine.paper.fluid;

import fr.syrelia.machineengine.api.paper.WorldFluids;
import fr.syrelia.machineengine.api.paper.event.EntityFluidEvent;
import fr.syrelia.machineengine.api.platform.Scheduler;
import fr.syrelia.machineengine.api.platform.Task;
import fr.syrelia.machineengine.api.platform.WorldFluidNms;
import fr.syrelia.machineengine.api.resource.fluid.FluidEffect;
import fr.syrelia.machineengine.api.resource.fluid.FluidType;
import fr.syrelia.machineengine.api.resource.fluid.Viscosity;
import fr.syrelia.machineengine.libs.messageflow.logger.Logger;
import fr.syrelia.machineengine.paper.fluid.client.Cells;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.Nullable;

/**
 * The things that live in a fluid: item entities, mobs and players. Players are ticked by their
 * own repeating task; other entities are found chunk by chunk by the scan and slowed by the
 * fluid's entity drag.
 */
final class FluidEntities implements Listener {

    /**
     * Effects run at most once per 10 ticks spent inside. A player adds 2 ticks per run, so it
     * gets effects every 5th run.
     */
    private static final int EFFECT_TICKS = 10;

    private final WorldFluidRuntime runtime;
    private final Scheduler scheduler;
    private final int scanTicks;
    /**
     * One repeating task per player UUID. Player tasks and chunk scans may run on different
     * threads, hence concurrent maps.
     */
    private final Map<UUID, Task> players = new ConcurrentHashMap<>();
    /**
     * Keyed by entity UUID. An entry exists only while its entity counts as inside a fluid.
     */
    private final Map<UUID, Inside> inside = new ConcurrentHashMap<>();

    /** What an entity is in right now, with the ticks spent inside and the chunk it was last seen in. */
    private static final class Inside {

        final int number;
        final WeakReference<Entity> entity;
        final UUID world;
        int ticks;
        int nextEffect;
        /**
         * Written by the scan of the chunk's region and read by scanChunks from another thread.
         */
        volatile long chunk;

        Inside(int number, Entity entity, long chunk) {
            this.number = number;
            this.entity = new WeakReference<>(entity);
            world = entity.getWorld().getUID();
            this.chunk = chunk;
        }
    }

    FluidEntities(WorldFluidRuntime runtime, Scheduler scheduler, int scanTicks) {
        this.runtime = runtime;
        this.scheduler = scheduler;
        this.scanTicks = scanTicks;
    }

    void start(Player player) {
        // First run after 1 tick, then every 2 ticks. The retire callback drops the entry when the
        // task ends on its own.
        Task task = scheduler.runTimer(player, () -> tickPlayer(player),
                () -> players.remove(player.getUniqueId()), 1L, 2L);
        // A null task means the player is not ticked and nothing is tracked for it.
        if (task != null) {
            Task previous = players.put(player.getUniqueId(), task);
            // A second start for the same UUID cancels the earlier task, so a player never has two
            // ticks.
            if (previous != null) {
                previous.cancel();
            }
        }
    }

    void stopAll() {
        players.values().forEach(Task::cancel);
        players.clear();
        // Reset the client-side viscosity of the players still inside a fluid.
        WorldFluidNms nms = runtime.nms();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!inside.containsKey(player.getUniqueId())) {
                continue;
            }
            try {
                // The viscosity is sent from the thread that owns the player. Otherwise it is
                // scheduled there.
                if (scheduler.isOwnedByCurrentThread(player)) {
                    nms.viscosity(player, null);
                } else {
                    scheduler.run(player, () -> nms.viscosity(player, null), null);
                }
            } catch (RuntimeException ignored) {
                // Ignored: the player may no longer be reachable.
            }
        }
        // States are dropped here without firing leave effects or events.
        inside.clear();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        start(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        Task task = players.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
        // A player leaving mid-fluid still gets the effects' leave and the Leave event.
        Inside was = inside.remove(player.getUniqueId());
        if (was != null) {
            leave(player, was.number);
        }
    }

    /// The fluid number the entity is in right now: the block of its feet, or the block of
    /// its eyes for a living entity whose feet are not in a fluid.
    /// A number without a registered fluid counts as 0.
    private int fluidAt(Entity entity) {
        Block feet = entity.getLocation().getBlock();
        int number = WorldFluidRuntime.isWater(feet) ? runtime.number(feet) : 0;
        if (number == 0 && entity instanceof LivingEntity living) {
            Block eyes = living.getEyeLocation().getBlock();
            if (WorldFluidRuntime.isWater(eyes)) {
                number = runtime.number(eyes);
            }
        }
        // A number whose fluid is no longer registered reads as "out", so update fires the leave.
        return runtime.keys().fluid(number) == null ? 0 : number;
    }

    /** Runs for a player, every two ticks: their entry, their drag and the fluid's effects. */
    private void tickPlayer(Player player) {
        int number = fluidAt(player);
        // The 2 matches the task period, so `ticks` counts game ticks spent inside.
        Inside state = update(player, number, 2);
        if (state == null) {
            return;
        }
        FluidType fluid = runtime.keys().fluid(number);
        if (fluid == null) {
            return;
        }
        Viscosity viscosity = WorldFluids.physics(fluid).viscosity();
        // Damping 0.2 keeps 80% of the velocity each run, compounding every 2 ticks.
        if (viscosity.damping() > 0) {
            player.setVelocity(player.getVelocity().multiply(1 - viscosity.damping()));
        }
        effectsIfDue(player, fluid, state);
    }

    /// Schedules a scan of every chunk with tracked fluid, and of every chunk where a non-player
    /// entity was last seen inside a fluid.
    void scanChunks() {
        for (World world : Bukkit.getWorlds()) {
            Set<Long> chunks = new HashSet<>(runtime.cells().trackedChunks(world.getUID()));
            for (Inside state : inside.values()) {
                // Players are left to their own task. An entity can leave a tracked chunk and
                // still be scanned where it was last seen, so its exit is noticed.
                if (state.world.equals(world.getUID()) && !(state.entity.get() instanceof Player)) {
                    chunks.add(state.chunk);
                }
            }
            for (long chunk : chunks) {
                int chunkX = Cells.chunkX(chunk);
                int chunkZ = Cells.chunkZ(chunk);
                scheduler.run(world, chunkX, chunkZ, () -> scanChunk(world, chunkX, chunkZ, chunk));
            }
        }
    }

    private void scanChunk(World world, int chunkX, int chunkZ, long chunkKey) {
        // The scan never loads a chunk.
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            return;
        }
        Chunk chunk = world.getChunkAt(chunkX, chunkZ);
        Set<UUID> seen = new HashSet<>();
        for (Entity entity : chunk.getEntities()) {
            // Only mobs and item entities; players are skipped here.
            if (entity instanceof Player || !(entity instanceof LivingEntity || entity instanceof Item)) {
                continue;
            }
            int number = fluidAt(entity);
            // A tracked entity found out of any fluid still goes through update with 0, which
            // fires its leave.
            if (number == 0 && !inside.containsKey(entity.getUniqueId())) {
                continue;
            }
            seen.add(entity.getUniqueId());
            Inside state = update(entity, number, scanTicks);
            if (state != null) {
                // Moves the entity's record to the chunk it was found in, so the next scanChunks
                // looks there.
                state.chunk = chunkKey;
                FluidType fluid = runtime.keys().fluid(number);
                if (fluid != null) {
                    double drag = WorldFluids.physics(fluid).viscosity().entityDrag();
                    if (drag > 0) {
                        entity.setVelocity(entity.getVelocity().multiply(1 - drag));
                    }
                    effectsIfDue(entity, fluid, state);
                }
            }
        }
        // Entities tracked in this chunk but not found in it are checked again on their own scheduler.
        for (Map.Entry<UUID, Inside> entry : inside.entrySet()) {
            // Covers entities that moved to another chunk since the last scan.
            if (entry.getValue().chunk == chunkKey && !seen.contains(entry.getKey())) {
                Entity entity = entry.getValue().entity.get();
                if (entity == null) {
                    // The entity was collected, so the state is dropped without a leave.
                    inside.remove(entry.getKey());
                    continue;
                }
                if (entity instanceof Player) {
                    continue;
                }
                scheduler.run(entity, () -> {
                    if (fluidAt(entity) == 0) {
                        // Only an exit is handled here. An entity still in a fluid keeps its state
                        // and chunk unchanged.
                        update(entity, 0, 0);
                    }
                }, () -> inside.remove(entry.getKey()));
            }
        }
    }

    /** Updates what an entity is in: `null` when it is out, the state when it is in. */
    private @Nullable Inside update(Entity entity, int number, int ticks) {
        UUID id = entity.getUniqueId();
        Inside previous = inside.get(id);
        int was = previous == null ? 0 : previous.number;
        // Same fluid as before, including out of any fluid: only the time inside grows.
        if (was == number) {
            if (previous != null) {
                previous.ticks += ticks;
            }
            return previous;
        }
        // A change of fluid is a leave of the old one followed by an enter of the new one.
        if (previous != null) {
            inside.remove(id);
            leave(entity, was);
        }
        if (number == 0) {
            return null;
        }
        FluidType fluid = runtime.keys().fluid(number);
        // The new state starts with ticks and nextEffect at 0, so effects run on its first tick.
        // The chunk is the block coordinate shifted by 4: x -1 gives chunk -1.
        Inside state = new Inside(number, entity,
                Cells.chunk(entity.getLocation().getBlockX() >> 4, entity.getLocation().getBlockZ() >> 4));
        inside.put(id, state);
        if (fluid != null) {
            if (entity instanceof Player player) {
                viscosity(player, WorldFluids.physics(fluid).viscosity());
            }
            new EntityFluidEvent.Enter(entity, fluid).callEvent();
        }
        return state;
    }

    private void leave(Entity entity, int number) {
        FluidType fluid = runtime.keys().fluid(number);
        if (entity instanceof Player player) {
            viscosity(player, null);
        }
        if (fluid == null) {
            return;
        }
        for (FluidEffect effect : WorldFluids.effects(fluid)) {
            // A failing effect is logged and the remaining effects still run.
            try {
                effect.leave(entity, fluid);
            } catch (RuntimeException e) {
                Logger.warn("[fluids]", "A fluid effect failed", e);
            }
        }
        new EntityFluidEvent.Leave(entity, fluid).callEvent();
    }

    private void effectsIfDue(Entity entity, FluidType fluid, Inside state) {
        // With 2 ticks per run: ticks 2 runs the effects and sets nextEffect to 12, so they run
        // again at ticks 12.
        if (state.ticks < state.nextEffect) {
            return;
        }
        state.nextEffect = state.ticks + EFFECT_TICKS;
        effects(entity, fluid, state.ticks);
    }

    private void effects(Entity entity, FluidType fluid, int ticks) {
        for (FluidEffect effect : WorldFluids.effects(fluid)) {
            try {
                effect.tick(entity, fluid, ticks);
            } catch (RuntimeException e) {
                Logger.warn("[fluids]", "A fluid effect failed", e);
            }
        }
    }

    /**
     * Applies the fluid's viscosity to the player's movement, or clears it when `viscosity` is null.
     */
    private void viscosity(Player player, @Nullable Viscosity viscosity) {
        runtime.nms().viscosity(player, viscosity);
    }
}
