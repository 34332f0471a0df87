package fr.syrelia.machineengine.api.network;

import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.resource.tag.ResourceTags;
import fr.syrelia.machineengine.api.transfer.TransactionManager;

import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;

/**
 * The context handed to a {@link NetworkBehavior} by an adapter: which endpoints exist, the rate, the filter, and the
 * way to open transactions. No platform type ever appears here.
 */
@ApiStatus.NonExtendable
public interface NetworkContext
{
    /**
     * @return the type of the running network
     */
    @NotNull
    NetworkType type();

    /**
     * @return every connected endpoint
     */
    @NotNull
    List<NetworkEndpoint> endpoints();

    /**
     * @return the amount the network may transfer this tick, in engine units
     */
    long ratePerTick();

    /**
     * @return the predicate filtering the movable resources
     */
    @NotNull
    Predicate<ResourceVariant> filter();

    /**
     * @return the transaction manager to use for the transfers
     */
    @NotNull
    TransactionManager transactions();

    /**
     * @return the resource tags
     */
    @NotNull
    ResourceTags tags();

    /**
     * @return the current game tick, useful for round-robin fairness
     */
    long gameTime();
}
