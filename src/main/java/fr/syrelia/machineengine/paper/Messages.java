package fr.syrelia.machineengine.paper;

import fr.syrelia.machineengine.api.player.PlayerSetting;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.format.TextDecoration;

import org.jetbrains.annotations.NotNull;

/**
 * Player-facing text, gathered in one place: each message is a translatable with an
 * English fallback.
 */
public final class Messages {

    private Messages() {
    }

    /** The "Contents kept" lore line. */
    public static @NotNull Component contentsKept() {
        // The fallback is used only when no translation exists for the key.
        return lore("machineengine.contents.kept", "§7Contents kept");
    }

    /** One "amount × resource" line of a dropped machine's contents. */
    public static @NotNull Component contentsEntry(long amount, @NotNull Component resource) {
        // Fallback %s slots are filled in argument order: amount first, then resource.
        return lore("machineengine.contents.entry", "  §f%s §7%s", Component.text(amount), resource);
    }

    /** Trailing line for the contents that do not fit on the item. */
    public static @NotNull Component contentsMore(int more) {
        return lore("machineengine.contents.more", "§8… and %s more", Component.text(more));
    }

    /** A machine whose addon is not installed. */
    public static @NotNull Component missingAddon(@NotNull String machineType) {
        return message("machineengine.machine.missing_addon",
                "§cThis machine belongs to an addon that is not installed (%s).",
                Component.text(machineType));
    }

    /** Refusal to break a machine whose addon is not installed. */
    public static @NotNull Component placeholderBreakDenied(@NotNull String machineType) {
        return message("machineengine.machine.placeholder_break_denied",
                "§cThis machine (%s) belongs to an addon that is not installed. Breaking it would destroy its data.",
                Component.text(machineType));
    }

    /** A chunk already holding as many machines as the configured limit allows. */
    public static @NotNull Component chunkLimit(int count, int limit) {
        return message("machineengine.machine.chunk_limit",
                "§cThis chunk already holds %s machines (limit %s).", Component.text(count), Component.text(limit));
    }

    /** The debug view was turned on. */
    public static @NotNull Component debugOn() {
        return message("machineengine.debug.on",
                "§6Debug view on: dots show machine states (green active, blue sleeping, orange blocked, red error), ports (blue in, orange out, purple both) and networks; look at a machine for details.");
    }

    /** The debug view was turned off. */
    public static @NotNull Component debugOff() {
        return message("machineengine.debug.off", "§7Debug view off.");
    }

    /** A player whose data could not be loaded. */
    public static @NotNull Component playerDataNotLoaded() {
        return message("machineengine.player.data_not_loaded",
                "Your data could not be loaded. Please try again in a moment.");
    }

    /** The {@code /machinesettings} listing's header. */
    public static @NotNull Component settingsHeader() {
        return message("machineengine.settings.header",
                "§6Your settings (/machinesettings <setting> <value>):");
    }

    /** {@code /machinesettings} when there is nothing to change. */
    public static @NotNull Component settingsNone() {
        return message("machineengine.settings.none", "§7There are no settings to change.");
    }

    /**
     * One listing entry: the setting's name and current value, followed by its key and
     * description.
     */
    public static @NotNull Component settingEntry(@NotNull PlayerSetting<?> setting,
            @NotNull String value) {
        return message("machineengine.settings.entry", "§7%s: §f%s §8(%s) §7%s",
                name(setting), Component.text(value), Component.text(setting.key().asString()),
                Component.translatable(setting.descriptionKey(), ""));
    }

    /** A setting's value on its own. */
    public static @NotNull Component settingValue(@NotNull PlayerSetting<?> setting,
            @NotNull String value) {
        return message("machineengine.settings.value", "§7%s: §f%s", name(setting), Component.text(value));
    }

    /** Confirmation of a change. */
    public static @NotNull Component settingChanged(@NotNull PlayerSetting<?> setting,
            @NotNull String value) {
        return message("machineengine.settings.changed", "§a%s is now %s.",
                name(setting), Component.text(value));
    }

    /** A value the setting's own type would not accept. */
    public static @NotNull Component settingInvalid(@NotNull String value,
            @NotNull String expected) {
        return message("machineengine.settings.invalid", "§c'%s' is not %s.",
                Component.text(value), Component.text(expected));
    }

    /** A change to a setting the server has fixed. */
    public static @NotNull Component settingLocked(@NotNull PlayerSetting<?> setting) {
        return message("machineengine.settings.locked", "§c%s is set by the server.", name(setting));
    }

    /** {@code /machinesettings <anything it does not know>}. */
    public static @NotNull Component settingUnknown(@NotNull String name) {
        return message("machineengine.settings.unknown", "§cThere is no setting %s. See /machinesettings.",
                Component.text(name));
    }

    /** The plain name a setting is shown by: its translation, falling back to its short key. */
    public static @NotNull Component name(@NotNull PlayerSetting<?> setting) {
        // Without a translation, the setting shows its key's bare value.
        return Component.translatable(setting.nameKey(), setting.key().value());
    }

    /** A translatable message with {@code fallback} for when no translation exists. */
    public static @NotNull Component message(@NotNull String key, @NotNull String fallback,
            @NotNull ComponentLike... arguments) {
        return Component.translatable(key, fallback, arguments);
    }

    /** A message as a non-italic lore line. */
    private static Component lore(String key, String fallback, ComponentLike... arguments) {
        // Item lore is italic by default in Minecraft, so italic is switched off explicitly.
        return message(key, fallback, arguments).decoration(TextDecoration.ITALIC, false);
    }
}
