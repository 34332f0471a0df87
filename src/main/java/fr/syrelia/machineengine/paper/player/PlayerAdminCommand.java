/*
 * Runs the admin player subcommand: one greedy argument is split into player, action, key and
 * value, both for tab suggestions and for execution. `perform` checks the action and word count,
 * resolves the key, then finds the target. An online player is handled on that player's scheduler.
 * An offline one is looked up in the user cache, loaded asynchronously, acted on, and saved again
 * after a successful set or reset. `act` sends each action's reply, and `list` prints every
 * registered key and the data's unknown keys. When the engine supplier yields null, execution
 * fails and key suggestions are empty.
 */
package fr.syrelia.machineengine.paper.player;

import com.mojang.brigadier.arguments.StringArgumentType;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.player.MachinePlayer;
import fr.syrelia.machineengine.api.player.PlayerDataKey;
import fr.syrelia.machineengine.core.lifecycle.CoreMachineEngine;
import fr.syrelia.machineengine.core.player.CorePlayers;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.paperdispatch.command.CommandDispatch;
import fr.syrelia.machineengine.libs.paperdispatch.command.CommandResultType;
import fr.syrelia.machineengine.libs.paperdispatch.command.SubCommand;
import fr.syrelia.machineengine.paper.message.EngineMessage;
import fr.syrelia.machineengine.paper.message.EngineMessages;

import io.papermc.paper.command.brigadier.Commands;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * {@code /machineengine player}: lists, reads, sets or resets one player's data, whether the
 * player is online or offline.
 */
public final class PlayerAdminCommand extends SubCommand<Plugin> {

    /**
     * Sent through ADMIN_USAGE whenever the action or the word count is invalid.
     */
    private static final String USAGE = "Usage: /machineengine player <player> [get <key> | set <key> <value> | reset <key>]";

    /**
     * Read again on every suggestion and every execution; a null result means the engine is not
     * running.
     */
    private final Supplier<CoreMachineEngine> engine;

    public PlayerAdminCommand(@NotNull Plugin plugin,
                              @NotNull Supplier<CoreMachineEngine> engine) {
        super(plugin, "player");
        this.engine = engine;
        // The whole tail is one greedy string, so both the suggester and perform split it on
        // spaces themselves.
        addRequiredArgument(Commands.argument("arguments", StringArgumentType.greedyString())
                .suggests((context, builder) -> {
                    CoreMachineEngine running = engine.get();
                    String typed = builder.getRemaining();
                    // Limit -1 keeps a trailing empty word, so "Steve " gives ["Steve", ""] and
                    // length 2, which offers all actions.
                    String[] words = typed.split(" ", -1);
                    // Keeps the text before the last word so a suggestion replaces only that word:
                    // "Steve se" gives before "Steve " and suggests "Steve set".
                    String before = typed.substring(0, typed.length() - words[words.length - 1].length());
                    String last = words[words.length - 1].toLowerCase(Locale.ROOT);
                    // Position 1 offers online names only, 2 offers actions, 3 offers registered
                    // keys; the value position gets nothing.
                    List<String> options = switch (words.length) {
                        case 1 -> Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
                        case 2 -> List.of("get", "set", "reset");
                        case 3 -> running == null ? List.of()
                                : running.players().keys().stream().map(key -> key.key().asString()).toList();
                        default -> List.of();
                    };
                    for (String option : options) {
                        // Case-insensitive prefix match on the word being typed.
                        if (option.toLowerCase(Locale.ROOT).startsWith(last)) {
                            builder.suggest(before + option);
                        }
                    }
                    return builder.buildFuture();
                }));
    }

    @Override
    @NotNull
    protected CommandResultType perform(@NotNull CommandDispatch<Plugin> dispatch) {
        CommandSender sender = dispatch.getSender();
        CoreMachineEngine running = engine.get();
        // Fails with no message when the engine is absent.
        if (running == null) {
            return CommandResultType.FAILURE;
        }
        CorePlayers players = running.players();
        // Splits on runs of spaces with limit 4, so the value keeps inner spaces: "Steve set ns:k
        // a b" gives value "a b".
        String[] words = dispatch.<String>getArgument("arguments", String.class).trim().split(" +", 4);
        // A bare player name means list.
        String action = words.length > 1 ? words[1].toLowerCase(Locale.ROOT) : "list";
        // get and reset need a key (3 words) and set also needs a value (4 words), so "Steve set
        // ns:k" gets the usage message.
        if (!List.of("list", "get", "set", "reset").contains(action)
                || (!action.equals("list") && words.length < 3)
                || (action.equals("set") && words.length < 4)) {
            EngineMessages.send(sender, EngineMessage.ADMIN_USAGE, Placeholder.of("usage", USAGE));
            return CommandResultType.FAILURE;
        }
        // Resolve the key before touching any data.
        PlayerDataKey<?> key = action.equals("list") ? null : PlayerValues.key(players, words[2]);
        if (!action.equals("list") && key == null) {
            EngineMessages.send(sender, EngineMessage.ADMIN_PLAYERS_NO_KEY,
                    Placeholder.of("key", words[2], "keys",
                            String.valueOf(players.keys().stream().map(k -> k.key().asString()).toList())));
            return CommandResultType.FAILURE;
        }
        // Extra text after get or reset lands here too, but act only reads it for set.
        String value = words.length > 3 ? words[3] : null;

        // Exact name match; a partial name falls through to the offline path.
        Player online = Bukkit.getPlayerExact(words[0]);
        if (online != null) {
            // Runs on the player's own scheduler and returns SUCCESS before the action runs; if
            // find is empty, nothing is sent.
            MachineEngine.scheduler(plugin).run(online,
                    () -> players.find(online.getUniqueId()).ifPresent(data ->
                            act(sender, players, data, Component.text(online.getName()), action, key, value)),
                    null);
            return CommandResultType.SUCCESS;
        }

        // Offline: resolve the id from the cache, then load before answering.
        OfflinePlayer offline = Bukkit.getOfflinePlayerIfCached(words[0]);
        if (offline == null) {
            EngineMessages.send(sender, EngineMessage.ADMIN_PLAYERS_NEVER_PLAYED,
                    Placeholder.of("player", words[0]));
            return CommandResultType.FAILURE;
        }
        // Uses the typed name when the cached profile has no name.
        String name = offline.getName() != null ? offline.getName() : words[0];
        // A load error and an empty result each send their own message and stop before any action
        // runs.
        players.loadOffline(offline.getUniqueId()).whenComplete((loaded, error) -> {
            if (error != null) {
                EngineMessages.send(sender, EngineMessage.ADMIN_PLAYERS_LOAD_FAILED,
                        Placeholder.of("player", name, "error", error.getMessage()));
                return;
            }
            if (loaded.isEmpty()) {
                EngineMessages.send(sender, EngineMessage.ADMIN_PLAYERS_OFFLINE_UNREADABLE,
                        Placeholder.of("player", name));
                return;
            }
            // The display name comes from a message component, resolved for the sender when it is
            // a player and with null for other senders.
            boolean changed = act(sender, players, loaded.get(),
                    EngineMessages.component(EngineMessage.ADMIN_PLAYERS_OFFLINE_NAME,
                            sender instanceof Player viewer ? viewer : null, Placeholder.of("player", name)),
                    action, key, value);
            // Only a set or reset that act reports as accepted is written back; a rejected set
            // returns false and skips the save.
            if (changed && !action.equals("get") && !action.equals("list")) {
                // Only save failures are reported, and a successful save sends nothing.
                players.saveOffline(loaded.get()).whenComplete((saved, saveError) -> {
                    if (saveError != null) {
                        EngineMessages.send(sender, EngineMessage.ADMIN_PLAYERS_SAVE_FAILED,
                                Placeholder.of("error", saveError.getMessage()));
                    }
                });
            }
        });
        // Returned before loading finishes; the outcome reaches the sender through messages only.
        return CommandResultType.SUCCESS;
    }

    /** Applies one action to one player's data. Returns {@code false} when a set was rejected. */
    private static boolean act(CommandSender sender, CorePlayers players, MachinePlayer data,
                               Component name, String action, PlayerDataKey<?> key, String value) {
        // perform allows only list, get, set and reset, so default handles list.
        switch (action) {
            case "get" -> EngineMessages.send(sender, EngineMessage.ADMIN_PLAYERS_GET,
                    Placeholder.builder()
                            .register("player", name)
                            .register("key", key.key().asString())
                            .register("value", PlayerValues.text(data, key))
                            .build());
            case "set" -> {
                // A non-null result is a problem text shown to the sender; returning false keeps
                // offline data from being saved.
                String problem = PlayerValues.set(players, data, key, value);
                if (problem != null) {
                    EngineMessages.send(sender, EngineMessage.ADMIN_PLAYERS_SET_PROBLEM,
                            Placeholder.of("problem", problem));
                    return false;
                }
                // The echoed value is read back from the data after the set.
                EngineMessages.send(sender, EngineMessage.ADMIN_PLAYERS_SET,
                        Placeholder.builder()
                                .register("player", name)
                                .register("key", key.key().asString())
                                .register("value", PlayerValues.text(data, key))
                                .build());
            }
            case "reset" -> {
                // Returns true afterwards, so offline data is saved after a reset.
                data.reset(key);
                EngineMessages.send(sender, EngineMessage.ADMIN_PLAYERS_RESET,
                        Placeholder.builder()
                                .register("player", name)
                                .register("key", key.key().asString())
                                .build());
            }
            default -> list(sender, players, data, name);
        }
        // get and list also return true; the offline caller filters them out by action.
        return true;
    }

    private static void list(CommandSender sender, CorePlayers players, MachinePlayer data, Component name) {
        EngineMessages.send(sender, EngineMessage.ADMIN_PLAYERS_LIST,
                Placeholder.builder().register("player", name).register("storage", storageName(players)).build());
        // A key with a registered setting shows settingText and is tagged locked or setting; any
        // other key is tagged saved if persistent, or else session.
        for (PlayerDataKey<?> key : players.keys()) {
            boolean setting = players.setting(key.key()) != null;
            String shown = setting
                    ? PlayerValues.settingText(data, players.setting(key.key()))
                    : PlayerValues.text(data, key);
            EngineMessage kind = setting
                    ? players.isLocked(players.setting(key.key()))
                    ? EngineMessage.ADMIN_PLAYERS_ENTRY_LOCKED
                    : EngineMessage.ADMIN_PLAYERS_ENTRY_SETTING
                    : key.isPersistent()
                    ? EngineMessage.ADMIN_PLAYERS_ENTRY_SAVED
                    : EngineMessage.ADMIN_PLAYERS_ENTRY_SESSION;
            EngineMessages.send(sender, kind, Placeholder.of("key", key.key().asString(), "value", shown));
        }
        // Keys the data reports as unknown are listed after the registered ones, with no value
        // shown.
        for (Key unknown : data.unknownKeys()) {
            EngineMessages.send(sender, EngineMessage.ADMIN_PLAYERS_ENTRY_UNKNOWN,
                    Placeholder.of("key", unknown.asString()));
        }
    }

    private static String storageName(CorePlayers players) {
        // Shows the storage implementation's simple class name.
        return players.storage().getClass().getSimpleName();
    }
}
