// Stand-in for PlaceholderAPI (the plugin and its static facade), written from MachineEngine's callers; not the real library.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The plugin and its facade: {@code %identifier_params%} in a text is replaced by the expansion
 * registered under {@code identifier}; the {@code player} expansion ({@code %player_name%}) is built in.
 */
public final class PlaceholderAPI extends JavaPlugin {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_ ]+)_([^% ]+)%");
    private static final Map<String, BiFunction<OfflinePlayer, String, String>> EXPANSIONS = new ConcurrentHashMap<>();

    static {
        EXPANSIONS.put("player", (player, params) -> player != null && params.equals("name") ? player.getName() : null);
    }

    /** Registers an expansion; what it answers null for is left as written. */
    public static void register(@NotNull String identifier, @NotNull BiFunction<OfflinePlayer, String, String> expansion) {
        EXPANSIONS.put(identifier, expansion);
    }

    public static boolean isRegistered(@NotNull String identifier) {
        return EXPANSIONS.containsKey(identifier);
    }

    @NotNull
    public static String setPlaceholders(@Nullable Player player, @NotNull String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            BiFunction<OfflinePlayer, String, String> expansion = EXPANSIONS.get(matcher.group(1));
            String value = expansion == null ? null : expansion.apply(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(out).toString();
    }
}
