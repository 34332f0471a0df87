package fr.syrelia.machineengine.api.network;

import fr.syrelia.machineengine.api.resource.match.ResourcePredicate;

import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * A registered transport kind: its key, its {@link NetworkType} and the limits it imposes on the network it joins.
 */
public final class TransportType implements Keyed
{
    private final Key key;
    private final NetworkType network;
    private final long ratePerTick;
    private final ResourcePredicate filter;

    /**
     * Private, so instances come only from of and withRate.
     */
    private TransportType(Key key, NetworkType network, long ratePerTick, ResourcePredicate filter)
    {
        this.key = key;
        this.network = network;
        this.ratePerTick = ratePerTick;
        this.filter = filter;
    }

    /**
     * @param key the unique key of this transport type
     * @param network the network joined by the blocks of this type
     * @param ratePerTick the maximum amount crossing a single block of this type per tick, in engine units
     * @param filter the resources this type lets pass
     * @return a new transport type
     */
    @NotNull
    public static TransportType of(@NotNull Key key, @NotNull NetworkType network, long ratePerTick,
        @NotNull ResourcePredicate filter)
    {
        // Only key, network and filter are null-checked. ratePerTick is stored as given, zero or
        // negative included.
        return new TransportType(Objects.requireNonNull(key), Objects.requireNonNull(network), ratePerTick,
            Objects.requireNonNull(filter));
    }

    @Override
    @NotNull
    public Key key()
    {
        return this.key;
    }

    /**
     * @return the network joined by the blocks of this type
     */
    @NotNull
    public NetworkType network()
    {
        return this.network;
    }

    /**
     * @return the maximum amount crossing a single block of this type per tick, in engine units
     */
    public long ratePerTick()
    {
        return this.ratePerTick;
    }

    /**
     * @param ratePerTick the new amount
     * @return a copy of this type with another rate
     */
    @NotNull
    public TransportType withRate(long ratePerTick)
    {
        // An unchanged rate returns this same instance. Otherwise the copy shares key, network and
        // filter, and differs only in rate.
        return ratePerTick == this.ratePerTick ? this : new TransportType(this.key, this.network, ratePerTick, this.filter);
    }

    /**
     * @return the resources this type lets pass
     */
    @NotNull
    public ResourcePredicate filter()
    {
        return this.filter;
    }

    @Override
    public String toString()
    {
        // Only the key is printed, so copies with other rates print the same.
        return "TransportType[" + this.key.asString() + "]";
    }

}
