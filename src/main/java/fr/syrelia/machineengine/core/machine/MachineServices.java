/*
 * Gathers the shared collaborators the machine runtime reaches for: transactions, resource tags,
 * registries, recipe lookup, events, resource codecs, handoff, networks and logging. Each accessor
 * is declared non-null, so callers can use the result without a null check, and the implementing
 * class decides which objects back them.
 */
package fr.syrelia.machineengine.core.machine;

import fr.syrelia.machineengine.api.event.EventBus;
import fr.syrelia.machineengine.api.recipe.RecipeLookup;
import fr.syrelia.machineengine.api.registry.RegistryAccess;
import fr.syrelia.machineengine.api.resource.tag.ResourceTags;
import fr.syrelia.machineengine.api.transfer.TransactionManager;
import fr.syrelia.machineengine.core.machine.handoff.HandoffService;
import fr.syrelia.machineengine.core.network.CoreNetworks;
import fr.syrelia.machineengine.core.resource.ResourceCodecs;

import fr.syrelia.machineengine.libs.messageflow.logger.Logger;

import org.jetbrains.annotations.NotNull;

/// Shared services used by the machine runtime.
public interface MachineServices {
    @NotNull TransactionManager transactions();

    @NotNull ResourceTags tags();

    @NotNull RegistryAccess registries();

    @NotNull RecipeLookup recipes();

    @NotNull EventBus events();

    @NotNull ResourceCodecs resourceCodecs();

    @NotNull HandoffService handoff();

    @NotNull CoreNetworks networks();

    @NotNull Logger logger();
}
