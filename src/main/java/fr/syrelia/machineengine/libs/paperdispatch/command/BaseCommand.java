package fr.syrelia.machineengine.libs.paperdispatch.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A top-level command, registered on Paper with its aliases and description and gated by its
 * permission.
 *
 * @param <P> the plugin owning the command
 */
public abstract class BaseCommand<P extends Plugin> extends SubCommand<P> {

    @Nullable
    private String description;
    @Nullable
    private String permission;

    protected BaseCommand(@NotNull P plugin, @NotNull String name, @NotNull String... aliases) {
        super(plugin, name, aliases);
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    /**
     * Only senders holding the permission may use the command; null lets everyone.
     */
    public void setPermission(@Nullable String permission) {
        this.permission = permission;
    }

    /**
     * Registers the command tree on Paper's registrar.
     */
    public void register(@NotNull Commands registrar) {
        LiteralArgumentBuilder<CommandSourceStack> node = literal(name);
        if (permission != null) {
            node.requires(source -> source.getSender().hasPermission(permission));
        }
        registrar.register(node.build(), description, aliases);
    }
}
