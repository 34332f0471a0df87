package fr.syrelia.machineengine.api.addon;

import fr.syrelia.machineengine.api.capability.CapabilityType;
import fr.syrelia.machineengine.api.definition.BehaviorType;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.Validator;
import fr.syrelia.machineengine.api.event.EventBus;
import fr.syrelia.machineengine.api.item.ItemTagContribution;
import fr.syrelia.machineengine.api.machine.MachineType;
import fr.syrelia.machineengine.api.multiblock.MultiblockType;
import fr.syrelia.machineengine.api.network.NetworkType;
import fr.syrelia.machineengine.api.network.TransportType;
import fr.syrelia.machineengine.api.player.PlayerDataKey;
import fr.syrelia.machineengine.api.player.PlayerDataStorage;
import fr.syrelia.machineengine.api.player.PlayerSetting;
import fr.syrelia.machineengine.api.recipe.Recipe;
import fr.syrelia.machineengine.api.recipe.RecipeType;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.registry.RegistryType;
import fr.syrelia.machineengine.api.registry.ReloadableProvider;
import fr.syrelia.machineengine.api.registry.WritableRegistry;
import fr.syrelia.machineengine.api.resource.ResourceCategory;
import fr.syrelia.machineengine.api.resource.ResourceComponentType;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.convert.ResourceConverter;
import fr.syrelia.machineengine.api.resource.tag.ResourceTagContribution;
import fr.syrelia.machineengine.api.upgrade.ModifierType;
import fr.syrelia.machineengine.api.upgrade.UpgradeType;

import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * The view a registration callback writes through: the registries, the event bus, validators and diagnostics.
 */
@ApiStatus.NonExtendable
public interface RegistrationContext {

    /**
     * Returns the identity this context belongs to.
     *
     * @return the addon's identity
     */
    @NotNull
    AddonId addon();

    /**
     * Returns access to every registry.
     *
     * @return the registry access view
     */
    @NotNull
    RegistryAccess registries();

    /**
     * Returns the event bus.
     *
     * @return the event bus
     */
    @NotNull
    EventBus events();

    /**
     * Returns the named registry for writing.
     *
     * @param <T> the entry type
     * @param type the registry to write to
     * @return a writable registry
     */
    @NotNull
    <T extends Keyed> WritableRegistry<T> registry(@NotNull RegistryType<T> type);

    /**
     * Declares a new registry of this entry type. Contributing into it afterwards goes through {@link #registry}.
     *
     * @param <T> the entry type
     * @param type the registry to declare
     */
    <T extends Keyed> void createRegistry(@NotNull RegistryType<T> type);

    /**
     * Declares a reloadable provider for the given registry.
     *
     * @param <T> the entry type
     * @param type the registry the load targets
     * @param provider the reloadable to register
     */
    <T extends Keyed> void reloadable(@NotNull RegistryType<T> type, @NotNull ReloadableProvider<T> provider);

    /**
     * Registers a validator contributed by this addon.
     *
     * @param validator the validator to register
     */
    void validator(@NotNull Validator validator);

    /**
     * Records a diagnostic.
     *
     * @param diagnostic the diagnostic to record
     */
    void report(@NotNull Diagnostic diagnostic);

    // Sugar over registry(Registries.X), so addon code speaks of the type directly.

    /**
     * Convenience accessor for {@code registry(Registries.RESOURCE_CATEGORY)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<ResourceCategory> resourceCategories() {
        // Every accessor below only calls registry with a fixed RegistryType. An implementation's
        // registry decides how each one behaves, including what happens for a registry that has
        // not been declared. Nothing is cached, so each call goes through registry again.
        return registry(Registries.RESOURCE_CATEGORY);
    }

    /**
     * Convenience accessor for {@code registry(Registries.RESOURCE_TYPE)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<ResourceType> resourceTypes() {
        return registry(Registries.RESOURCE_TYPE);
    }

    /**
     * Convenience accessor for {@code registry(Registries.RESOURCE_COMPONENT_TYPE)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<ResourceComponentType<?>> componentTypes() {
        // The entry type is a wildcard, so entries of different component value types share one
        // registry.
        return registry(Registries.RESOURCE_COMPONENT_TYPE);
    }

    /**
     * Convenience accessor for {@code registry(Registries.RESOURCE_CONVERTER)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<ResourceConverter> converters() {
        return registry(Registries.RESOURCE_CONVERTER);
    }

    /**
     * Shorthand for {@code this.reloadable(Registries.RESOURCE_TAG, provider)}.
     *
     * @param provider the reloadable to register
     */
    default void resourceTags(
            @NotNull ReloadableProvider<ResourceTagContribution> provider
    ) {
        // Unlike the accessors around it, this goes through reloadable rather than registry. Tag
        // contributions come from a provider instead of being written directly.
        this.reloadable(Registries.RESOURCE_TAG, provider);
    }

    /**
     * Convenience accessor for {@code registry(Registries.CAPABILITY_TYPE)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<CapabilityType<?>> capabilityTypes() {
        // Wildcard entry type, as for component types: capability types of any value type share
        // this registry.
        return registry(Registries.CAPABILITY_TYPE);
    }

    /**
     * Convenience accessor for {@code registry(Registries.MACHINE_TYPE)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<MachineType> machineTypes() {
        return registry(Registries.MACHINE_TYPE);
    }

    /**
     * Convenience accessor for {@code registry(Registries.RECIPE_TYPE)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<RecipeType<?>> recipeTypes() {
        // Wildcard entry type, so recipe types for different recipe classes share one registry.
        return registry(Registries.RECIPE_TYPE);
    }

    /**
     * Convenience accessor for {@code registry(Registries.MODIFIER_TYPE)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<ModifierType> modifierTypes() {
        return registry(Registries.MODIFIER_TYPE);
    }

    /**
     * Convenience accessor for {@code registry(Registries.UPGRADE_TYPE)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<UpgradeType> upgradeTypes() {
        return registry(Registries.UPGRADE_TYPE);
    }

    /**
     * Convenience accessor for {@code registry(Registries.NETWORK_TYPE)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<NetworkType> networkTypes() {
        return registry(Registries.NETWORK_TYPE);
    }

    /**
     * Convenience accessor for {@code registry(Registries.TRANSPORT_TYPE)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<TransportType> transportTypes() {
        return registry(Registries.TRANSPORT_TYPE);
    }

    /**
     * Convenience accessor for {@code registry(Registries.MULTIBLOCK_TYPE)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<MultiblockType> multiblockTypes() {
        return registry(Registries.MULTIBLOCK_TYPE);
    }

    /**
     * Convenience accessor for {@code registry(Registries.BEHAVIOR_TYPE)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<BehaviorType> behaviorTypes() {
        return registry(Registries.BEHAVIOR_TYPE);
    }

    /**
     * Convenience accessor for {@code registry(Registries.PLAYER_DATA)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<PlayerDataKey<?>> playerData() {
        // Entries are keys of any value type. The settings below are a separate registry, even
        // though both relate to player data.
        return registry(Registries.PLAYER_DATA);
    }

    /**
     * Convenience accessor for {@code registry(Registries.PLAYER_SETTING)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<PlayerSetting<?>> playerSettings() {
        return registry(Registries.PLAYER_SETTING);
    }

    /**
     * Convenience accessor for {@code registry(Registries.PLAYER_STORAGE)}.
     *
     * @return the registry
     */
    default @NotNull WritableRegistry<PlayerDataStorage.Type> playerStorages() {
        // Entries are the nested PlayerDataStorage.Type, not storages themselves.
        return registry(Registries.PLAYER_STORAGE);
    }

    /**
     * Shorthand for {@code this.reloadable(Registries.RECIPE, provider)}.
     *
     * @param provider the reloadable to register
     */
    default void recipes(@NotNull ReloadableProvider<Recipe> provider) {
        // Recipes are supplied through a reloadable provider, not written through registry.
        // RECIPE_TYPE above is the writable registry for the types.
        this.reloadable(Registries.RECIPE, provider);
    }

    /**
     * Shorthand for {@code this.reloadable(Registries.ITEM_TAG, provider)}.
     *
     * @param provider the reloadable to register
     */
    default void itemTags(
            @NotNull ReloadableProvider<ItemTagContribution> provider
    ) {
        // Same shape as resourceTags, but for ITEM_TAG, a different registry.
        this.reloadable(Registries.ITEM_TAG, provider);
    }
}
