// Stand-in for brigadier's SuggestionsBuilder (brigadier), written from MachineEngine's callers; not the real library.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Collects completions for the argument being typed.
 */
public class SuggestionsBuilder {

    private final String remaining;
    private final List<String> texts = new ArrayList<>();

    /**
     * @param input the command line
     * @param start where the argument being typed starts
     */
    public SuggestionsBuilder(String input, int start) {
        this.remaining = input.substring(start);
    }

    /**
     * @return the text typed so far for the argument
     */
    public String getRemaining() {
        return remaining;
    }

    public SuggestionsBuilder suggest(String text) {
        texts.add(text);
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(List.copyOf(texts)));
    }
}
