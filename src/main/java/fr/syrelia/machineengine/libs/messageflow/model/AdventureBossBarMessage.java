/*
 * Holds the data of one boss bar entry as a record, with its look, progress and display time; the
 * type tag returned below is how it reports itself as a boss bar adapter.
 */
package fr.syrelia.machineengine.libs.messageflow.model;

import fr.syrelia.machineengine.libs.messageflow.api.MessageTypeAdapter;

import java.util.Set;

import net.kyori.adventure.bossbar.BossBar;

import org.jetbrains.annotations.NotNull;

/**
 * A boss bar shown for {@code duration} ticks, then hidden.
 */
public record AdventureBossBarMessage(@NotNull String title, @NotNull BossBar.Color color,
                                      @NotNull BossBar.Overlay overlay, @NotNull Set<BossBar.Flag> flags,
                                      long duration, float progress) implements MessageTypeAdapter {

    /**
     * The type is fixed rather than a record component, so every instance reports BOSS_BAR
     * whatever its fields hold.
     */
    @Override
    @NotNull
    public MessageType messageType() {
        return MessageType.BOSS_BAR;
    }
}
