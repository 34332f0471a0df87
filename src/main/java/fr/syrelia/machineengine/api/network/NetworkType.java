package fr.syrelia.machineengine.api.network;

import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * A registered network kind: its key and its {@link NetworkBehavior}.
 */
public final class NetworkType implements Keyed
{
    private final Key key;
    private final NetworkBehavior behavior;

    /**
     * Private, so every instance goes through of, which rejects a null key or behavior.
     */
    private NetworkType(Key key, NetworkBehavior behavior)
    {
        this.key = key;
        this.behavior = behavior;
    }

    /**
     * @param key the unique key of this type
     * @param behavior the rules of the network
     * @return a new network type
     */
    @NotNull
    public static NetworkType of(@NotNull Key key, @NotNull NetworkBehavior behavior)
    {
        return new NetworkType(Objects.requireNonNull(key), Objects.requireNonNull(behavior));
    }

    @Override
    @NotNull
    public Key key()
    {
        return this.key;
    }

    /**
     * @return the rules of this network
     */
    @NotNull
    public NetworkBehavior behavior()
    {
        return this.behavior;
    }

    @Override
    public String toString()
    {
        // Only the key is printed. equals is not overridden, so two types with the same key are
        // still distinct.
        return "NetworkType[" + this.key.asString() + "]";
    }

}
