/*
 * Turns each constant's node suffix and admin flag into a full permission string; for example
 * BREAK_PLACEHOLDER_MACHINE yields machineengine.admin.breahplaceholdermachine.
 */
package fr.syrelia.machineengine.api.permission;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public enum Permission {

    BREAK_PLACEHOLDER_MACHINE("breahplaceholdermachine", true);

    private final String permission;
    private final boolean adminOnly;

    /**
     * Constants declared with only a suffix are not admin-only, so their node has no admin.
     * segment.
     */
    Permission(@NotNull String permission) {
        this(permission, false);
    }

    Permission(String permission, boolean adminOnly) {
        this.permission = Objects.requireNonNull(permission);
        this.adminOnly = adminOnly;
    }

    @NotNull
    public String permission() {
        return "machineengine." + (this.adminOnly ? "admin." : "") + this.permission;
    }

}
