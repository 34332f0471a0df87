package fr.syrelia.machineengine.api.definition;

import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.machine.MachineBehavior;

import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;

/**
 * A keyed behavior kind whose parser turns a behavior's config section into a
 * MachineBehavior.Factory.
 */
public final class BehaviorType implements Keyed {

    private final Key key;
    private final Parser parser;

    private BehaviorType(Key key, Parser parser) {
        this.key = key;
        this.parser = parser;
    }

    /**
     * Define a behavior type.
     *
     * @param key    the behavior type key
     * @param parser the config parser
     * @return the behavior type
     */
    public static @NotNull BehaviorType of(@NotNull Key key, @NotNull Parser parser) {
        // A null key or parser fails here instead of at the first parse.
        return new BehaviorType(Objects.requireNonNull(key), Objects.requireNonNull(parser));
    }

    @Override
    public @NotNull Key key() {
        return this.key;
    }

    /**
     * Parse the behavior's config section into a behavior factory.
     *
     * @param config  the behavior's config section
     * @param context the parsing context
     * @return the behavior factory, or a structured error
     */
    public @NotNull Result<MachineBehavior.Factory> parse(@NotNull DataMap config, @NotNull DefinitionContext context) {
        // Delegates directly, so every error comes from the parser.
        return this.parser.parse(config, context);
    }

    @Override
    public String toString() {
        return "BehaviorType[" + this.key.asString() + "]";
    }

    /**
     * Implementations report bad config as an error Result.
     */
    @FunctionalInterface
    public interface Parser {

        @NotNull Result<MachineBehavior.Factory> parse(@NotNull DataMap config, @NotNull DefinitionContext context);
    }
}
