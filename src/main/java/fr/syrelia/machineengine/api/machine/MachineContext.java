package fr.syrelia.machineengine.api.machine;

import fr.syrelia.machineengine.api.capability.CapabilityType;
import fr.syrelia.machineengine.api.config.BlockOptions;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.process.ProcessControl;
import fr.syrelia.machineengine.api.recipe.RecipeLookup;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.resource.tag.ResourceTags;
import fr.syrelia.machineengine.api.transfer.ResourceHandler;
import fr.syrelia.machineengine.api.transfer.TransactionManager;
import fr.syrelia.machineengine.api.upgrade.ModifierType;
import fr.syrelia.machineengine.api.upgrade.StandardModifiers;
import fr.syrelia.machineengine.api.world.RelativeSide;

import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.random.RandomGenerator;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The API a {@link MachineBehavior} uses to interact with its machine and the world around it.
 */
@ApiStatus.NonExtendable
public interface MachineContext {

    /**
     * The machine this context serves. type() below reads through it.
     */
    @NotNull MachineInstance machine();

    /** The machine's {@link MachineType}. */
    default @NotNull MachineType type() {
        return machine().type();
    }

    // --- resources ------------------------------------------------------------------------

    /** The handle over one of this machine's storages. */
    @NotNull ResourceHandler storage(@NotNull String id);

    // --- persisted state ------------------------------------------------------------------

    <T> @NotNull T get(@NotNull MachineDataKey<T> key);

    <T> void set(@NotNull MachineDataKey<T> key, @NotNull T value);

    // --- time -----------------------------------------------------------------------------

    long gameTime();

    long elapsedTicks();

    // --- engine access --------------------------------------------------------------------

    @NotNull TransactionManager transactions();

    @NotNull ResourceTags tags();

    @NotNull RegistryAccess registries();

    @NotNull RecipeLookup recipes();

    // --- process progress -----------------------------------------------------------------

    @NotNull ProcessControl process();

    /** The value of the modifier {@code type} applied to {@code base}. */
    long modified(@NotNull ModifierType type, long base);

    /**
     * The cost after applying the generic process cost modifier and then the one for
     * {@code type}'s category.
     */
    default long modifiedCost(@NotNull ResourceType type, long base) {
        // Order matters: the category modifier is applied to the result of the generic one, not to
        // base. With a generic halving and a category +10, base 100 gives 60. The reverse order
        // would give 55.
        long afterGeneric = modified(StandardModifiers.PROCESS_COST, base);
        return modified(StandardModifiers.processCost(type.category()), afterGeneric);
    }

    @NotNull RandomGenerator random();

    // --- scheduling -----------------------------------------------------------------------

    void sleep();

    void waitForInput();

    /**
     * Unlike error(...), this requires a non-null reason.
     */
    void block(@NotNull MachineError reason, long until);

    void wakeIn(long duration);

    /** Sets the machine's error, or clears it with {@code null}. */
    void error(@Nullable MachineError error);

    void setActive(boolean active);

    // --- environment ----------------------------------------------------------------------

    @NotNull MachineEnvironment environment();

    // --- ports ----------------------------------------------------------------------------

    void setPortDirection(@NotNull String portId, @NotNull PortDirection direction);

    /**
     * Reads what setPortDirection stored under the same port id.
     */
    @NotNull PortDirection portDirection(@NotNull String portId);

    void setPortSides(@NotNull String portId, @NotNull Set<RelativeSide> sides);

    /**
     * Reads what setPortSides stored under the same port id.
     */
    @NotNull Set<RelativeSide> portSides(@NotNull String portId);

    void setStorageCapacity(@NotNull String storageId, long capacity);

    // --- the world and other machines -----------------------------------------------------

    @NotNull BlockOptions options();

    /**
     * null is accepted here.
     */
    void exposeHandler(@Nullable ResourceHandler handler);

    @NotNull MachineWorld world();

    @NotNull OtherMachines machines();

    /** The capability of {@code type} attached on {@code side} of this machine, if any. */
    <T> @NotNull Optional<T> neighbor(@NotNull RelativeSide side, @NotNull CapabilityType<T> type);

    // --- pushing --------------------------------------------------------------------------

    /**
     * Pushes up to {@code maxAmount} matching resources from {@code sourceStorage} to whatever is
     * attached on {@code side}.
     */
    @NotNull PushResult push(@NotNull RelativeSide side, @NotNull String sourceStorage, @NotNull Predicate<ResourceVariant> matches, long maxAmount);
}
