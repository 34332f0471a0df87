// Stand-in for zMenu's LocalPlaceholder (zMenu), written from MachineEngine's callers; not the real library.
package fr.maxlego08.menu.api.placeholder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@code %zmenu_<prefix><key>%} placeholders of menu texts, each prefix answered by the plugin that registered it.
 */
public final class LocalPlaceholder {

    private static final LocalPlaceholder INSTANCE = new LocalPlaceholder();
    private static final Pattern PLACEHOLDER = Pattern.compile("%zmenu_([^%\\s]+)%");

    private final Map<String, BiFunction<OfflinePlayer, String, String>> resolvers = new ConcurrentHashMap<>();

    private LocalPlaceholder() {
    }

    public static @NotNull LocalPlaceholder getInstance() {
        return INSTANCE;
    }

    /**
     * Answers {@code %zmenu_<prefix><key>%} with the resolver's value for the key; a null value leaves the
     * placeholder as written. Registering a prefix again replaces its resolver.
     */
    public void register(@NotNull String prefix, @NotNull BiFunction<OfflinePlayer, String, @Nullable String> resolver) {
        resolvers.put(prefix, resolver);
    }

    /**
     * @return the text with every placeholder a registered prefix answers replaced
     */
    public @NotNull String parse(@NotNull OfflinePlayer player, @NotNull String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = null;
            for (Map.Entry<String, BiFunction<OfflinePlayer, String, String>> entry : resolvers.entrySet()) {
                if (value == null && key.startsWith(entry.getKey())) {
                    value = entry.getValue().apply(player, key.substring(entry.getKey().length()));
                }
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(out).toString();
    }
}
