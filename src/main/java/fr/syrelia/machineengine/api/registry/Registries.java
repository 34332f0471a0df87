/*
 * Declares the engine's registry identities as constants, each a RegistryType record that pairs a
 * key from MachineEngineKeys.key with the entry class and a lifecycle kind. No registry is built
 * here; callers pass these constants to RegistryAccess.registry or RegistryKey.of to reach the
 * actual storage. Every constant above RECIPE uses createStatic, and only RECIPE, RESOURCE_TAG and
 * ITEM_TAG use createReloadable, so only those three report isReloadable. Because RegistryType is
 * a record, two types compare equal when key, value class and kind all match.
 */
package fr.syrelia.machineengine.api.registry;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.capability.CapabilityType;
import fr.syrelia.machineengine.api.data.VersionedCodec;
import fr.syrelia.machineengine.api.definition.BehaviorType;
import fr.syrelia.machineengine.api.event.EventType;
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
import fr.syrelia.machineengine.api.resource.ResourceCategory;
import fr.syrelia.machineengine.api.resource.ResourceComponentType;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.convert.ResourceConverter;
import fr.syrelia.machineengine.api.resource.fluid.FluidEffectType;
import fr.syrelia.machineengine.api.resource.fluid.FluidReactionType;
import fr.syrelia.machineengine.api.resource.fluid.FluidTextureType;
import fr.syrelia.machineengine.api.resource.tag.ResourceTagContribution;
import fr.syrelia.machineengine.api.upgrade.ModifierType;
import fr.syrelia.machineengine.api.upgrade.UpgradeType;

/**
 * The engine-defined static registry types plus the built-in reloadable types.
 */
public final class Registries {

    /**
     * Private so the class serves only as a holder of shared constants and is never instantiated.
     */
    private Registries() {
    }

    public static final RegistryType<ResourceCategory> RESOURCE_CATEGORY =
            RegistryType.createStatic(MachineEngineKeys.key("resource_category"), ResourceCategory.class);
    public static final RegistryType<ResourceType> RESOURCE_TYPE =
            RegistryType.createStatic(MachineEngineKeys.key("resource_type"), ResourceType.class);
    /**
     * The raw class literal fits because valueType is typed Class<? super T>, and the raw
     * ResourceComponentType is a supertype of ResourceComponentType<?>; the same holds for the
     * other wildcard-typed constants below.
     */
    public static final RegistryType<ResourceComponentType<?>> RESOURCE_COMPONENT_TYPE =
            RegistryType.createStatic(MachineEngineKeys.key("resource_component_type"), ResourceComponentType.class);
    public static final RegistryType<ResourceConverter> RESOURCE_CONVERTER =
            RegistryType.createStatic(MachineEngineKeys.key("resource_converter"), ResourceConverter.class);
    public static final RegistryType<VersionedCodec<?>> STORAGE_CODEC =
            RegistryType.createStatic(MachineEngineKeys.key("storage_codec"), VersionedCodec.class);
    public static final RegistryType<EventType<?>> EVENT_TYPE =
            RegistryType.createStatic(MachineEngineKeys.key("event_type"), EventType.class);
    public static final RegistryType<CapabilityType<?>> CAPABILITY_TYPE =
            RegistryType.createStatic(MachineEngineKeys.key("capability_type"), CapabilityType.class);
    public static final RegistryType<MachineType> MACHINE_TYPE =
            RegistryType.createStatic(MachineEngineKeys.key("machine_type"), MachineType.class);
    /**
     * Recipe types sit in a static registry while the recipes they describe sit in the reloadable
     * RECIPE registry, so a reload swaps recipes but leaves their types in place.
     */
    public static final RegistryType<RecipeType<?>> RECIPE_TYPE =
            RegistryType.createStatic(MachineEngineKeys.key("recipe_type"), RecipeType.class);
    public static final RegistryType<ModifierType> MODIFIER_TYPE =
            RegistryType.createStatic(MachineEngineKeys.key("modifier_type"), ModifierType.class);
    public static final RegistryType<UpgradeType> UPGRADE_TYPE =
            RegistryType.createStatic(MachineEngineKeys.key("upgrade_type"), UpgradeType.class);
    public static final RegistryType<NetworkType> NETWORK_TYPE =
            RegistryType.createStatic(MachineEngineKeys.key("network_type"), NetworkType.class);
    public static final RegistryType<TransportType> TRANSPORT_TYPE =
            RegistryType.createStatic(MachineEngineKeys.key("transport_type"), TransportType.class);
    public static final RegistryType<MultiblockType> MULTIBLOCK_TYPE =
            RegistryType.createStatic(MachineEngineKeys.key("multiblock_type"), MultiblockType.class);
    public static final RegistryType<BehaviorType> BEHAVIOR_TYPE =
            RegistryType.createStatic(MachineEngineKeys.key("behavior_type"), BehaviorType.class);
    public static final RegistryType<FluidEffectType> FLUID_EFFECT_TYPE =
            RegistryType.createStatic(MachineEngineKeys.key("fluid_effect_type"), FluidEffectType.class);
    public static final RegistryType<FluidReactionType> FLUID_REACTION_TYPE =
            RegistryType.createStatic(MachineEngineKeys.key("fluid_reaction_type"), FluidReactionType.class);
    public static final RegistryType<FluidTextureType> FLUID_TEXTURE_TYPE =
            RegistryType.createStatic(MachineEngineKeys.key("fluid_texture_type"), FluidTextureType.class);
    /**
     * PlayerDataKey and PlayerSetting are both generic, so these two rely on the same raw-literal
     * rule as RESOURCE_COMPONENT_TYPE.
     */
    public static final RegistryType<PlayerDataKey<?>> PLAYER_DATA =
            RegistryType.createStatic(MachineEngineKeys.key("player_data"), PlayerDataKey.class);
    public static final RegistryType<PlayerSetting<?>> PLAYER_SETTING =
            RegistryType.createStatic(MachineEngineKeys.key("player_setting"), PlayerSetting.class);
    /**
     * Entries here are the nested PlayerDataStorage.Type class, not PlayerDataStorage itself.
     */
    public static final RegistryType<PlayerDataStorage.Type> PLAYER_STORAGE =
            RegistryType.createStatic(MachineEngineKeys.key("player_storage"), PlayerDataStorage.Type.class);

    /**
     * The value class is the Recipe interface, so entries of every recipe shape, such as
     * ProcessingRecipe, share this one registry; each entry still names its own RecipeType.
     */
    public static final RegistryType<Recipe> RECIPE =
            RegistryType.createReloadable(MachineEngineKeys.key("recipe"), Recipe.class);
    /**
     * Reloadable, so its contents are replaced at each reload like RECIPE's;
     * ResourceTagContribution entries are not kept across reloads.
     */
    public static final RegistryType<ResourceTagContribution> RESOURCE_TAG =
            RegistryType.createReloadable(MachineEngineKeys.key("resource_tag"), ResourceTagContribution.class);
    /**
     * A new reloadable registry must be declared with createReloadable like this one; createStatic
     * would set Kind.STATIC and isReloadable would return false.
     */
    public static final RegistryType<ItemTagContribution> ITEM_TAG =
            RegistryType.createReloadable(MachineEngineKeys.key("item_tag"), ItemTagContribution.class);
}
