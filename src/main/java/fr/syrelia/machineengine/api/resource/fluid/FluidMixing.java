/*
 * Holds an ordered, immutable list of rules, each pairing a selector with a reaction; reactionWith
 * walks them in order and returns the reaction of the first selector that matches the resource
 * already present, falling back to FluidReaction.STOP. Selectors match anything, one exact
 * resource key, or membership in a tag.
 */
package fr.syrelia.machineengine.api.resource.fluid;

import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.tag.ResourceTags;

import java.util.List;
import java.util.Objects;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Reactions this fluid triggers when it meets another resource. Rules are
 * checked in order; the first matching selector decides, otherwise the
 * meeting stops.
 */
public record FluidMixing(@NotNull List<Rule> rules) {

    public static final FluidMixing STOP = new FluidMixing(List.of());

    public FluidMixing {
        // List.copyOf snapshots the caller's list and throws on null elements, so later edits to
        // that list cannot change the rules.
        rules = List.copyOf(rules);
    }

    /**
     * With no rules, as in STOP, this always returns FluidReaction.STOP.
     */
    public @NotNull FluidReaction reactionWith(@NotNull ResourceType present, @NotNull ResourceTags tags) {
        for (Rule rule : this.rules) {
            if (rule.with().matches(present, tags)) {
                return rule.reaction();
            }
        }
        return FluidReaction.STOP;
    }

    public sealed interface Selector {

        boolean matches(@NotNull ResourceType present, @NotNull ResourceTags tags);

        /**
         * Matches every resource, so any rule placed after an Any rule is never reached.
         */
        record Any() implements Selector {

            @Override
            public boolean matches(@NotNull ResourceType present, @NotNull ResourceTags tags) {
                return true;
            }

        }

        record Fluid(@NotNull Key key) implements Selector {

            @Override
            public boolean matches(@NotNull ResourceType present, @NotNull ResourceTags tags) {
                return present.key().equals(this.key);
            }

        }

        record Tag(@NotNull Key tag) implements Selector {

            @Override
            public boolean matches(@NotNull ResourceType present, @NotNull ResourceTags tags) {
                return tags.members(this.tag).contains(present);
            }

        }

    }

    public record Rule(@NotNull Selector with, @NotNull FluidReaction reaction) {

        public Rule {
            with = java.util.Objects.requireNonNull(with);
            reaction = java.util.Objects.requireNonNull(reaction);
        }

    }

}
