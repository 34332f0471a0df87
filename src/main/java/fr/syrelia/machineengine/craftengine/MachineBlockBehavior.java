/*
 * Ties a CraftEngine block to a machine type key and forwards the block's world callbacks
 * (comparator reads, hopper container lookup, neighbour updates, entities stepping on it and
 * clicks) to the machine instance that CraftEngineMachineHost.current() holds at the block's world
 * position. The nested Factory reads the block's config section, calls the constructor, then
 * chains withRotations and withOptions, which fill state the constructor leaves empty or at a
 * default. getContainer finds the block entity's controller by the id passed to initControllerId,
 * so that id has to be set before hoppers can reach the machine. Every callback returns a neutral
 * result when no host is current.
 */
package fr.syrelia.machineengine.craftengine;

import fr.syrelia.machineengine.api.config.BlockOptions;
import fr.syrelia.machineengine.api.item.MachineTool;
import fr.syrelia.machineengine.api.machine.MachineType;
import fr.syrelia.machineengine.api.machine.WakeReason;
import fr.syrelia.machineengine.api.paper.MachineInteractions;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.machine.MachineInstanceImpl;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.kyori.adventure.key.Key;
import net.momirealms.craftengine.bukkit.api.BukkitAdaptor;
import net.momirealms.craftengine.bukkit.block.behavior.BukkitBlockBehavior;
import net.momirealms.craftengine.bukkit.util.LocationUtils;
import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.block.behavior.BlockBehaviorFactory;
import net.momirealms.craftengine.core.block.behavior.EntityBlock;
import net.momirealms.craftengine.core.block.behavior.WorldlyContainerHolder;
import net.momirealms.craftengine.core.block.entity.BlockEntity;
import net.momirealms.craftengine.core.block.entity.BlockEntityController;
import net.momirealms.craftengine.core.block.property.Property;
import net.momirealms.craftengine.core.entity.player.InteractionHand;
import net.momirealms.craftengine.core.entity.player.InteractionResult;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.item.behavior.ItemBehavior;
import net.momirealms.craftengine.core.plugin.config.ConfigSection;
import net.momirealms.craftengine.core.util.Direction;
import net.momirealms.craftengine.core.world.BlockPos;
import net.momirealms.craftengine.core.world.context.UseOnContext;
import net.momirealms.craftengine.proxy.minecraft.world.entity.EntityProxy;
import net.momirealms.craftengine.proxy.minecraft.world.level.LevelProxy;

import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Binds a CraftEngine block to a machine type. Facing and active/idle are block-state
 * properties of the block.
 */
public final class MachineBlockBehavior extends BukkitBlockBehavior implements EntityBlock, WorldlyContainerHolder {

  /**
   * Shared factory that builds one behavior per block definition from its config section.
   */
  public static final BlockBehaviorFactory<MachineBlockBehavior> FACTORY = new Factory();
  private final Key machine;
  private final @Nullable Property<Direction> facing;
  private final boolean keepContents;
  private final boolean hoppers;
  private final boolean comparator;
  /**
   * Null when the block defines no Boolean property under the configured name.
   */
  private final @Nullable Property<Boolean> active;
  private final @Nullable String displayItem;
  private final int displayRotation;
  /**
   * Starts empty and is filled only by withRotations while the factory builds the behavior, so
   * facings not named in the config have no entry.
   */
  private final Map<fr.syrelia.machineengine.api.world.Direction, int[]> displayRotations;
  private final @Nullable LevelDisplay levelDisplay;
  private final @Nullable String sideDisplay;
  /**
   * Stays EMPTY until the factory calls withOptions.
   */
  private BlockOptions options = BlockOptions.EMPTY;
  /**
   * Zero until initControllerId runs. getContainer passes it to controller.let to select this
   * behavior's controller.
   */
  private int controllerId;

  /**
   * A display item that follows the fill level of the {@code storage} resource, in
   * {@code steps} steps.
   */
  record LevelDisplay(String item, String storage, int steps) {}

  private MachineBlockBehavior(BlockDefinition block, Key machine, @Nullable Property<Direction> facing,
      boolean keepContents, boolean hoppers, boolean comparator, @Nullable Property<Boolean> active,
      @Nullable String displayItem, int displayRotation, @Nullable LevelDisplay levelDisplay,
      @Nullable String sideDisplay) {
    super(block);
    this.machine = machine;
    this.facing = facing;
    this.keepContents = keepContents;
    this.hoppers = hoppers;
    this.comparator = comparator;
    this.active = active;
    this.displayItem = displayItem;
    this.displayRotation = displayRotation;
    this.displayRotations = new EnumMap<>(fr.syrelia.machineengine.api.world.Direction.class);
    this.levelDisplay = levelDisplay;
    this.sideDisplay = sideDisplay;
  }

  /** Block-level options read from the block's config. */
  @NotNull BlockOptions options() {
    return options;
  }

  /**
   * Mutates this instance and returns it so the factory can chain the call after construction.
   */
  private MachineBlockBehavior withOptions(@NotNull BlockOptions options) {
    this.options = options;
    return this;
  }

  @Nullable String sideDisplay() {
    return sideDisplay;
  }

  @Nullable LevelDisplay levelDisplay() {
    return levelDisplay;
  }

  @Nullable String displayItem() {
    return displayItem;
  }

  int displayRotation() {
    return displayRotation;
  }

  /** Per-facing {@code {yaw, pitch}} display rotations read from {@code display_rotations}. */
  Map<fr.syrelia.machineengine.api.world.Direction, int[]> displayRotations() {
    return displayRotations;
  }

  /**
   * Splits on commas, then each entry on '=' or '/'. For example "north=90/0, east=0/45" gives
   * NORTH→{90,0} and EAST→{0,45}. An entry such as "north=90" has two parts and is skipped. When a
   * direction repeats, the later entry overwrites the earlier one. NumberFormatException is a
   * subclass of IllegalArgumentException, so the single catch covers both bad angles and unknown
   * direction names.
   */
  private MachineBlockBehavior withRotations(@Nullable String spec) {
    if (spec == null) {
      return this;
    }
    for (String entry : spec.split(",")) {
      String[] parts = entry.trim().split("[=/]");
      if (parts.length != 3) {
        continue;
      }
      try {
        displayRotations.put(
            fr.syrelia.machineengine.api.world.Direction.valueOf(parts[0].toUpperCase(java.util.Locale.ROOT)),
            new int[] {Integer.parseInt(parts[1]), Integer.parseInt(parts[2])});
      } catch (IllegalArgumentException ignored) {
        // Entries with an unknown direction or a non-numeric angle are skipped.
      }
    }
    return this;
  }

  @Nullable Property<Boolean> activeProperty() {
    return active;
  }

  /** Whether the block outputs a comparator signal. */
  boolean comparator() {
    return comparator;
  }

  @Override
  public boolean hasAnalogOutputSignal(Object thisBlock, Object[] args) {
    return comparator;
  }

  /**
   * The machine's comparator signal, read only on the thread that owns the position; otherwise
   * {@code 0}.
   */
  @Override
  public int getAnalogOutputSignal(Object thisBlock, Object[] args) {
    // With comparator output disabled or no host current, the signal is always 0.
    var host = CraftEngineMachineHost.current();
    if (!comparator || host == null) {
      return 0;
    }
    // The level arrives in args[1] and the block position in args[2], the same slots that
    // getContainer and neighborChanged read.
    World world = LevelProxy.INSTANCE.getWorld(args[1]);
    if (world == null) {
      return 0;
    }
    BlockPos pos = LocationUtils.fromBlockPos(args[2]);
    WorldPosition position =
        WorldPosition.of(world.getKey(), pos.x(), pos.y(), pos.z());
    // A machine owned by another thread is never read here. The signal falls back to 0 instead.
    if (!host.isOwnedByCurrentThread(position)) {
      return 0;
    }
    MachineInstanceImpl machine = host.machineAt(position);
    return machine == null ? 0 : machine.comparatorSignal();
  }

  @Override
  public Object getContainer(Object thisBlock, Object[] args) {
    // With hoppers turned off in config, the block exposes no container at all.
    if (!hoppers) {
      return null;
    }
    World world = LevelProxy.INSTANCE.getWorld(args[1]);
    if (world == null) {
      return null;
    }
    BlockPos pos = LocationUtils.fromBlockPos(args[2]);
    // A missing block entity yields null, so hoppers see no container.
    BlockEntity blockEntity = BukkitAdaptor.adapt(world).storageWorld()
        .getBlockEntityAtIfLoaded(pos);
    if (blockEntity == null) {
      return null;
    }
    // Selects the block entity's MachineBlockEntityController by controllerId and returns its
    // hopperContainer().
    return blockEntity.controller.let(MachineBlockEntityController.class, controllerId,
        (Function<MachineBlockEntityController, Object>) MachineBlockEntityController::hopperContainer);
  }

  public boolean keepsContents() {
    return keepContents;
  }

  public @NotNull Key machineKey() {
    return machine;
  }

  /** The machine type bound to this block, or {@code null} if it is not registered. */
  public @Nullable MachineType resolve(@NotNull RegistryAccess registries) {
    // Looks the key up in the machine-type registry each time it is called. An unregistered key
    // gives null rather than an exception.
    return registries.registry(Registries.MACHINE_TYPE).get(machine).orElse(null);
  }

  /** The concrete facing of a block-state, falling back to {@code NORTH}. */
  public @NotNull fr.syrelia.machineengine.api.world.Direction facing(@NotNull ImmutableBlockState state) {
    // A block configured without a facing property is always treated as facing NORTH.
    if (facing == null) {
      return fr.syrelia.machineengine.api.world.Direction.NORTH;
    }
    // The property is looked up again by name on the given state, so a state lacking it also falls
    // back to NORTH. A present value is mapped by enum name, so EAST becomes EAST.
    Property<Direction> current = state.getProperty(facing.name());
    Direction value = current == null ? null : state.getNullable(current);
    return value == null
        ? fr.syrelia.machineengine.api.world.Direction.NORTH
        : fr.syrelia.machineengine.api.world.Direction.valueOf(value.name().toUpperCase(Locale.ROOT));
  }

  int controllerId() {
    return controllerId;
  }

  @Override
  public void neighborChanged(Object thisBlock, Object[] args) {
    // Wakes the machine at this position with NEIGHBOR_CHANGED. A position with no machine is
    // ignored.
    CraftEngineMachineHost host = CraftEngineMachineHost.current();
    if (host == null) {
      return;
    }
    World world = LevelProxy.INSTANCE.getWorld(args[1]);
    BlockPos pos = LocationUtils.fromBlockPos(args[2]);
    MachineInstanceImpl machine = host.machineAt(WorldPosition.of(world.getKey(), pos.x(), pos.y(), pos.z()));
    if (machine != null) {
      machine.wake(WakeReason.NEIGHBOR_CHANGED);
    }
  }

  @Override
  public InteractionResult useOnBlock(UseOnContext context, ImmutableBlockState state) {
    // Order matters here. The host's use permission is checked first, then a held machine tool
    // gets the click, and only after that do the type's interactions run.
    CraftEngineMachineHost host = CraftEngineMachineHost.current();
    World world = (World) context.getLevel().platformWorld();
    BlockPos pos = context.getClickedPos();
    WorldPosition position =
        WorldPosition.of(world.getKey(), pos.x(), pos.y(), pos.z());
    if (host != null
        && context.getPlayer() != null
        && !host.mayUse((Player) context.getPlayer().platformPlayer(), position)) {
      return InteractionResult.TRY_EMPTY_HAND;
    }
    Item item = context.getItem();
    // orElseThrow cannot fail here, because isMachineTool returns true only when a behavior is
    // present.
    if (isMachineTool(item)) {
      // A machine tool's own item behavior handles the click first.
      InteractionResult result = ((ItemBehavior) item.getBehavior().orElseThrow()).useOnBlock(context);
      if (result != InteractionResult.PASS) {
        return result;
      }
    }
    // Interactions run only for main-hand uses with a player, so off-hand uses skip them.
    if (host != null && context.getPlayer() != null
        && context.getHand() == InteractionHand.MAIN_HAND) {
      MachineInstanceImpl machine = host.machineAt(position);
      if (machine != null) {
        Player player = (Player) context.getPlayer().platformPlayer();
        var click = new MachineInteractions.Click(
            player, player.getInventory().getItemInMainHand(), machine,
            world.getBlockAt(pos.x(), pos.y(), pos.z()),
            BlockFace.valueOf(context.getClickedFace().name()),
            context.isSecondaryUseActive());
        // The first interaction whose use returns true ends the loop and cancels the click. Later
        // interactions in the list are not tried.
        for (MachineInteractions.Interaction interaction
            : MachineInteractions.of(machine.inspect().type())) {
          if (interaction.use(click)) {
            return InteractionResult.SUCCESS_AND_CANCEL;
          }
        }
      }
    }
    return InteractionResult.TRY_EMPTY_HAND;
  }

  @Override
  public void stepOn(Object thisBlock, Object[] args) {
    // Here the level is args[0], the position args[1] and the stepping entity args[3].
    var host = CraftEngineMachineHost.current();
    if (host == null) {
      return;
    }
    World world = LevelProxy.INSTANCE.getWorld(args[0]);
    BlockPos pos = LocationUtils.fromBlockPos(args[1]);
    MachineInstanceImpl machine =
        host.machineAt(WorldPosition.of(world.getKey(), pos.x(), pos.y(), pos.z()));
    if (machine == null) {
      return;
    }
    List<MachineInteractions.Interaction> interactions =
        MachineInteractions.of(machine.inspect().type());
    // Returns before converting the entity when the machine type has no interactions.
    if (interactions.isEmpty()) {
      return;
    }
    Entity entity = EntityProxy.INSTANCE.getBukkitEntity(args[3]);
    // Unlike clicks, every interaction is notified. None can stop the others.
    for (MachineInteractions.Interaction interaction : interactions) {
      interaction.steppedOn(machine, entity);
    }
  }

  /**
   * Whether {@code item} has a {@link MachineTool} behavior that acts on machines, resolved from
   * the item's behavior rather than by id.
   */
  static boolean isMachineTool(@Nullable Item item) {
    if (item == null || item.isEmpty()) {
      return false;
    }
    // The one-element array lets the lambda write a result. Using |= means any MachineTool
    // behavior that acts on machines makes the result true.
    boolean[] tool = {false};
    item.getBehavior().ifPresent(behavior ->
        behavior.let(MachineTool.class, candidate -> tool[0] |= candidate.actsOnMachines()));
    return tool[0];
  }

  @Override
  public InteractionResult useWithoutItem(UseOnContext context, ImmutableBlockState state) {
    CraftEngineMachineHost host = CraftEngineMachineHost.current();
    net.momirealms.craftengine.core.entity.player.Player player = context.getPlayer();
    // Sneaking players, missing players or no host all give PASS without calling host.interact.
    if (host == null || player == null || player.isSecondaryUseActive()) {
      return InteractionResult.PASS;
    }
    World world = (World) context.getLevel().platformWorld();
    BlockPos pos = context.getClickedPos();
    boolean opened = host.interact(
        (Player) player.platformPlayer(),
        WorldPosition.of(world.getKey(), pos.x(), pos.y(), pos.z()));
    // SUCCESS_AND_CANCEL only when the host reports that the interaction opened something.
    return opened ? InteractionResult.SUCCESS_AND_CANCEL : InteractionResult.PASS;
  }

  @Override
  public BlockEntityController createBlockEntityController(BlockEntity blockEntity) {
    // Each block entity gets its own controller, which keeps a reference to this shared behavior.
    return new MachineBlockEntityController(blockEntity, this);
  }

  /**
   * Sets the id that getContainer uses to find this behavior's controller on a block entity.
   */
  public void initControllerId(int id) {
    this.controllerId = id;
  }

  private static final class Factory implements BlockBehaviorFactory<MachineBlockBehavior> {
    @Override
    public MachineBlockBehavior create(BlockDefinition block, ConfigSection section) {
      // "machine" must be a non-empty string, parsed as a namespaced key.
      Key machine = Key.key(section.getNonEmptyString("machine"));
      // Name of the block-state property carrying the facing; if the block has none, the
      // machine has no orientation.
      String facingName = section.getString("facing_property", "facing");
      // Null when the block has no Direction property by that name, which makes facing() return
      // NORTH.
      Property<Direction> facing =
          BlockBehaviorFactory.getOptionalProperty(block, facingName, Direction.class);
      // Defaults when keys are absent: keep_contents false, hoppers true, comparator true,
      // active_property "active", display_rotation 0. A LevelDisplay exists only when
      // level_display is set, using level_storage (default "energy") and level_steps (default 4).
      return new MachineBlockBehavior(block, machine, facing,
          section.getBoolean("keep_contents", false),
          section.getBoolean("hoppers", true),
          section.getBoolean("comparator", true),
          BlockBehaviorFactory.getOptionalProperty(block,
              section.getString("active_property", "active"), Boolean.class),
          section.getString("display_item", (String) null),
          section.getInt("display_rotation", 0),
          section.getString("level_display", (String) null) == null
              ? null
              : new LevelDisplay(section.getString("level_display", (String) null),
                  section.getString("level_storage", "energy"),
                  section.getInt("level_steps", 4)),
          section.getString("side_display", (String) null))
          .withRotations(section.getString("display_rotations", (String) null))
          .withOptions(BlockConfigOptions.read(block, section));
    }
  }
}
