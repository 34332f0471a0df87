// Stand-in for CraftBukkit (the Paper server's implementation), written from MachineEngine's callers; not the real library.
package org.bukkit.craftbukkit;

import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Dispenser;
import org.bukkit.block.Hopper;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.RedstoneWire;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * A block position of a world; its state lives in the world. Equal when world and coordinates are.
 */
public record CraftBlock(@NotNull CraftWorld getWorld, int getX, int getY, int getZ) implements Block {

    /**
     * A block state: its material and properties as a command writes them ({@code facing=down}).
     */
    public record Data(@NotNull Material material, @NotNull Map<String, String> properties) implements BlockData {

        @Override
        public @NotNull Material getMaterial() {
            return material;
        }
    }

    /**
     * Water or lava, as a state whose level can be changed before it is set.
     */
    public static final class Fluid implements Levelled {

        private final Material material;
        private int level;

        Fluid(@NotNull Data data) {
            this.material = data.material();
            this.level = Integer.parseInt(data.properties().getOrDefault("level", "0"));
        }

        @Override
        public @NotNull Material getMaterial() {
            return material;
        }

        @Override
        public int getLevel() {
            return level;
        }

        @Override
        public void setLevel(int level) {
            this.level = level;
        }

        @NotNull Data data() {
            return new Data(material, Map.of("level", String.valueOf(level)));
        }
    }

    /**
     * Redstone dust, with the power its {@code power} property holds.
     */
    public record Wire(@NotNull Data data) implements RedstoneWire {

        @Override
        public @NotNull Material getMaterial() {
            return data.material();
        }

        @Override
        public int getPower() {
            return Integer.parseInt(data.properties().getOrDefault("power", "0"));
        }
    }

    /**
     * A dispenser, facing the way its {@code facing} property holds (north when none is set).
     */
    public record Facing(@NotNull Data data) implements Directional {

        @Override
        public @NotNull Material getMaterial() {
            return data.material();
        }

        @Override
        public @NotNull BlockFace getFacing() {
            return BlockFace.valueOf(data.properties().getOrDefault("facing", "north").toUpperCase(Locale.ROOT));
        }
    }

    /**
     * @return the data as callers see it: water and lava as a {@link Fluid}, redstone dust as a {@link Wire}, a
     *         dispenser as {@link Facing}
     */
    static @NotNull BlockData state(@NotNull Data data) {
        return data.material() == Material.WATER || data.material() == Material.LAVA ? new Fluid(data)
                : data.material() == Material.REDSTONE_WIRE ? new Wire(data)
                : data.material() == Material.DISPENSER ? new Facing(data) : data;
    }

    /**
     * A block with no more state than its data.
     */
    public record State(@NotNull Block block) implements BlockState {

        @Override
        public @NotNull Material getType() {
            return block.getType();
        }
    }

    /**
     * The state a block is about to take, before it is set.
     */
    public record Snapshot(@NotNull Data data) implements BlockState {

        @Override
        public @NotNull Material getType() {
            return data.material();
        }
    }

    public record HopperState(@NotNull Block block, @NotNull Inventory getInventory) implements Hopper {

        @Override
        public @NotNull Material getType() {
            return block.getType();
        }
    }

    public record ChestState(@NotNull Block block, @NotNull Inventory getInventory) implements Chest {

        @Override
        public @NotNull Material getType() {
            return block.getType();
        }
    }

    public record DispenserState(@NotNull Block block, @NotNull Inventory getInventory) implements Dispenser {

        @Override
        public @NotNull Material getType() {
            return block.getType();
        }
    }

    @Override
    public @NotNull Material getType() {
        return getWorld.data(getX, getY, getZ).material();
    }

    @Override
    public void setType(@NotNull Material type) {
        setBlockData(new Data(type, Map.of()));
    }

    @Override
    public @NotNull BlockData getBlockData() {
        return state(getWorld.data(getX, getY, getZ));
    }

    @Override
    public void setBlockData(@NotNull BlockData data) {
        getWorld.setData(getX, getY, getZ, data instanceof Fluid fluid ? fluid.data()
                : data instanceof Wire wire ? wire.data()
                : data instanceof Facing facing ? facing.data() : (Data) data);
    }

    /**
     * The stand-in world has no physics, so it is the same as {@link #setBlockData(BlockData)}.
     */
    @Override
    public void setBlockData(@NotNull BlockData data, boolean applyPhysics) {
        setBlockData(data);
    }

    @Override
    public @NotNull Block getRelative(@NotNull BlockFace face) {
        return new CraftBlock(getWorld, getX + face.getModX(), getY + face.getModY(), getZ + face.getModZ());
    }

    /**
     * The live state: a hopper, chest or dispenser hands out the inventory the world keeps for the block.
     */
    @Override
    public @NotNull BlockState getState(boolean useSnapshot) {
        return switch (getType()) {
            case HOPPER -> new HopperState(this, getWorld.container(getX, getY, getZ, 5));
            case CHEST -> new ChestState(this, getWorld.container(getX, getY, getZ, 27));
            case DISPENSER -> new DispenserState(this, getWorld.container(getX, getY, getZ, 9));
            default -> new State(this);
        };
    }

    @Override
    public @NotNull Location getLocation() {
        return new Location(getWorld, getX, getY, getZ);
    }

    /**
     * The stand-in world has no physics, so it is the same as {@link #setType(Material)}.
     */
    @Override
    public void setType(@NotNull Material type, boolean applyPhysics) {
        setType(type);
    }

    /**
     * @return 15 under the open sky, else 0
     */
    @Override
    public byte getLightFromSky() {
        return (byte) (getWorld.getHighestBlockYAt(getX, getZ) < getY ? 15 : 0);
    }

    /**
     * @return 0.8: the stand-in world is all plains
     */
    @Override
    public double getTemperature() {
        return 0.8;
    }

    @Override
    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    @Override
    public boolean breakNaturally() {
        Material type = getType();
        if (type.isAir()) return false;
        setType(Material.AIR);
        if (type.isItem()) getWorld.dropItemNaturally(getLocation(), new ItemStack(type));
        return true;
    }

    /**
     * @return 0: the stand-in world has no redstone sources
     */
    @Override
    public int getBlockPower() {
        return 0;
    }
}
