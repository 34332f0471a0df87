/*
 * Registers a player command, under two names, that takes one optional greedy text argument split
 * by hand at its first space. With no argument it opens the settings menu when a menu service
 * accepts the player, and otherwise lists the settings in chat. With a name alone it shows that
 * setting's value, and with a name and a value it sets or resets it. Tab completion and execution
 * both resolve names through find and visible, so locked settings are never suggested, listed or
 * resolved. The engine is read through a supplier on each use, so a missing engine yields empty
 * suggestions and a failed command.
 */
package fr.syrelia.machineengine.paper.player;

import com.mojang.brigadier.arguments.StringArgumentType;

import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.player.MachinePlayer;
import fr.syrelia.machineengine.api.player.PlayerSetting;
import fr.syrelia.machineengine.core.lifecycle.CoreMachineEngine;
import fr.syrelia.machineengine.core.player.CorePlayers;
import fr.syrelia.machineengine.libs.paperdispatch.command.BaseCommand;
import fr.syrelia.machineengine.libs.paperdispatch.command.CommandDispatch;
import fr.syrelia.machineengine.libs.paperdispatch.command.CommandResultType;
import fr.syrelia.machineengine.paper.MachineMenuService;
import fr.syrelia.machineengine.paper.Messages;

import io.papermc.paper.command.brigadier.Commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The command that reads and changes the player's own settings. */
public final class PlayerSettingsCommand extends BaseCommand<Plugin> {

    public static final String PERMISSION = "machineengine.settings";

    /**
     * Read on every suggestion and execution rather than once, so the command follows whichever
     * engine is current and sees null when none runs.
     */
    private final Supplier<CoreMachineEngine> engine;

    public PlayerSettingsCommand(@NotNull Plugin plugin,
                                 @NotNull Supplier<CoreMachineEngine> engine) {
        super(plugin, "machinesettings", "msettings");
        this.engine = engine;
        setDescription("See and change your MachineEngine settings");
        setPermission(PERMISSION);
        // A greedy string takes the whole rest of the line as one argument, so the suggester and
        // perform both split name from value at the first space themselves.
        addOptionalArgument(Commands.argument("arguments", StringArgumentType.greedyString())
                .suggests((context, builder) -> {
                    CorePlayers players = players();
                    if (players == null) return builder.buildFuture();
                    // Lowercased with the root locale so completion ignores the case the player
                    // typed.
                    String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
                    int space = typed.indexOf(' ');
                    // No space yet means the setting name is still being typed, so both the full
                    // key and the bare path are offered as completions.
                    if (space < 0) {
                        for (PlayerSetting<?> setting : visible(players)) {
                            for (String name : List.of(setting.key().asString(), setting.key().value())) {
                                if (name.startsWith(typed)) builder.suggest(name);
                            }
                        }
                    } else {
                        // An ambiguous bare name resolves to null here, so no values are suggested
                        // until the player types the full key.
                        PlayerSetting<?> setting = find(players, typed.substring(0, space));
                        if (setting != null) {
                            String value = typed.substring(space + 1);
                            // The setting's suggestions are copied into a new list so that adding
                            // "reset" changes only this copy.
                            List<String> values = new ArrayList<>(setting.suggestions());
                            values.add("reset");
                            for (String option : values) {
                                if (option.startsWith(value)) {
                                    // The greedy argument replaces the whole remaining text, so
                                    // each suggestion repeats the setting token and its space
                                    // before the value.
                                    builder.suggest(typed.substring(0, space + 1) + option);
                                }
                            }
                        }
                    }
                    return builder.buildFuture();
                }));
    }

    @Nullable
    private CorePlayers players() {
        CoreMachineEngine running = engine.get();
        return running == null ? null : running.players();
    }

    /**
     * Locked settings are dropped, which hides them from listing, completion and resolution alike.
     */
    private static List<PlayerSetting<?>> visible(CorePlayers players) {
        return players.settings().stream()
                .filter(setting -> !players.isLocked(setting))
                .toList();
    }

    /** Resolves a typed token, by full key or by bare name, skipping locked settings. */
    @Nullable
    static PlayerSetting<?> find(CorePlayers players, String name) {
        // A full key returns at once, but a bare name must be unique: with visible settings
        // "a:speed" and "b:speed", "speed" reaches a second bare match and returns null, while
        // "b:speed" returns that setting.
        String wanted = name.trim().toLowerCase(Locale.ROOT);
        PlayerSetting<?> found = null;
        for (PlayerSetting<?> setting : visible(players)) {
            if (setting.key().asString().equals(wanted)) return setting;
            if (setting.key().value().equals(wanted)) {
                if (found != null) return null;
                found = setting;
            }
        }
        return found;
    }

    @Override
    protected @NotNull CommandResultType perform(@NotNull CommandDispatch<Plugin> dispatch) {
        // Settings belong to a player, so any other executor, such as the console, gets a message
        // and a failure.
        if (!(dispatch.getExecutor() instanceof Player player)) {
            dispatch.getSender().sendMessage(Messages.message(
                    "machineengine.settings.players_only", "Only players have settings."));
            return CommandResultType.FAILURE;
        }
        CorePlayers players = players();
        MachinePlayer data = players == null ? null
                : players.find(player.getUniqueId()).orElse(null);
        // With no running engine or no loaded data for this player, the command fails without a
        // message.
        if (data == null) return CommandResultType.FAILURE;

        String arguments = dispatch.getOptionalArgument("arguments", String.class).orElse("").trim();
        if (arguments.isEmpty()) {
            MachineMenuService menus = MachineMenuService.current();
            // When no menu service exists or it declines to open, the chat listing below is the
            // fallback.
            if (menus != null && menus.openPlayerSettings(player)) {
                return CommandResultType.SUCCESS;
            }
            list(player, players, data);
            return CommandResultType.SUCCESS;
        }
        // Only the first space splits, so everything after it, spaces included, becomes the value.
        int space = arguments.indexOf(' ');
        String name = space < 0 ? arguments : arguments.substring(0, space);
        PlayerSetting<?> setting = find(players, name);
        if (setting == null) {
            player.sendMessage(Messages.settingUnknown(name));
            return CommandResultType.FAILURE;
        }
        // A name with no value only reports the current formatted value.
        if (space < 0) {
            player.sendMessage(Messages.settingValue(setting, display(data, setting)));
            return CommandResultType.SUCCESS;
        }
        String value = arguments.substring(space + 1).trim();
        return change(player, players, data, setting, value)
                ? CommandResultType.SUCCESS : CommandResultType.FAILURE;
    }

    private static void list(Player player, CorePlayers players, MachinePlayer data) {
        List<PlayerSetting<?>> settings = visible(players);
        if (settings.isEmpty()) {
            player.sendMessage(Messages.settingsNone());
            return;
        }
        player.sendMessage(Messages.settingsHeader());
        for (PlayerSetting<?> setting : settings) {
            player.sendMessage(Messages.settingEntry(setting, display(data, setting)));
        }
    }

    /** Applies a typed value to a resolved setting. */
    static boolean change(Player player, CorePlayers players, MachinePlayer data,
                          PlayerSetting<?> setting, String text) {
        if (text.equalsIgnoreCase("reset")) {
            // The owner default is formatted before the reset, so the confirmation shows the value
            // the player falls back to.
            text = format(setting, players.ownerDefault(setting));
            data.reset(setting.data());
            player.sendMessage(Messages.settingChanged(setting, text));
            return true;
        }
        Result<?> result = data.set(setting, text);
        if (result.isErr()) {
            // A locked setting gets its own message; any other error shows the rejected text next
            // to the format the setting expects.
            player.sendMessage(result.error().code().equals(CorePlayers.SETTING_LOCKED)
                    ? Messages.settingLocked(setting)
                    : Messages.settingInvalid(text, setting.expected()));
            return false;
        }
        // The confirmation reads the value back from the player's data, so it shows what was
        // stored, in the setting's format.
        player.sendMessage(Messages.settingChanged(setting, display(data, setting)));
        return true;
    }

    /** The setting's value as it reads on screen. */
    static <T> String display(MachinePlayer data, PlayerSetting<T> setting) {
        return setting.format(data.get(setting));
    }

    private static <T> String format(PlayerSetting<T> setting, Object value) {
        // Lets the untyped value from ownerDefault go through the setting's typed formatter.
        return setting.format((T) value);
    }
}
