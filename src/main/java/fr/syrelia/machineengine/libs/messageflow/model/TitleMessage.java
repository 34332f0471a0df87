/*
 * Holds one title entry as a record; either text may be null, and the type tag returned below
 * marks it as a title adapter.
 */
package fr.syrelia.machineengine.libs.messageflow.model;

import fr.syrelia.machineengine.libs.messageflow.api.MessageTypeAdapter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A title and subtitle; the times are in ticks.
 */
public record TitleMessage(@Nullable String title, @Nullable String subtitle,
                           int fadeIn, int stay, int fadeOut) implements MessageTypeAdapter {

    @Override
    @NotNull
    public MessageType messageType() {
        // This is always TITLE, whatever the fields hold.
        return MessageType.TITLE;
    }
}
