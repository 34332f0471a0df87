/*
 * Pairs a key with a parser that builds a FluidTexture strategy from a DataMap config, returning a
 * Result instead of throwing on bad config. Instances come only from of(), which rejects null
 * arguments, and parse() forwards every call to the parser.
 */
package fr.syrelia.machineengine.api.resource.fluid;

import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.error.Result;

import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * API-owned fluid texture atom.
 */
public final class FluidTextureType implements Keyed {

    private final Key key;
    private final Parser parser;

    private FluidTextureType(Key key, Parser parser) {
        this.key = key;
        this.parser = parser;
    }

    public static @NotNull FluidTextureType of(@NotNull Key key, @NotNull Parser parser) {
        return new FluidTextureType(Objects.requireNonNull(key), Objects.requireNonNull(parser));
    }

    @Override
    public @NotNull Key key() {
        return key;
    }

    public @NotNull Result<FluidTexture> parse(@NotNull DataMap config) {
        // No result is cached, so repeated calls run the parser again.
        return parser.parse(config);
    }

    @Override
    public String toString() {
        return "FluidTextureType[" + key.asString() + "]";
    }

    @FunctionalInterface
    public interface Parser {

        @NotNull Result<FluidTexture> parse(@NotNull DataMap config);

    }

}
