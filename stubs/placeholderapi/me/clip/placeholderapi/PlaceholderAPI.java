// Stand-in for PlaceholderAPI (the plugin and its static facade), written from MachineEngine's callers; not the real library.
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The plugin and its facade: {@code %identifier_params%} in a text is replaced by the expansion
 * registered under {@code identifier}; the stand-in has only the built-in {@code player} expansion
 * ({@code %player_name%}).
 */
public final class PlaceholderAPI extends JavaPlugin {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_ ]+)_([^% ]+)%");

    public static boolean isRegistered(@NotNull String identifier) {
        return identifier.equals("player");
    }

    @NotNull
    public static String setPlaceholders(@Nullable Player player, @NotNull String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            boolean playerName = player != null && isRegistered(matcher.group(1)) && matcher.group(2).equals("name");
            matcher.appendReplacement(out, Matcher.quoteReplacement(playerName ? player.getName() : matcher.group()));
        }
        return matcher.appendTail(out).toString();
    }
}
