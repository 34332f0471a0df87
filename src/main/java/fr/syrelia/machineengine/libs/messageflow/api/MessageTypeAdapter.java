package fr.syrelia.machineengine.libs.messageflow.api;

import fr.syrelia.machineengine.libs.messageflow.model.MessageType;

import org.jetbrains.annotations.NotNull;

/**
 * One way a message is shown (chat lines, a title, a boss bar, a sound...). A
 * message is sent as each of its adapters in turn.
 */
public interface MessageTypeAdapter {

    /**
     * How this part of the message is shown.
     */
    @NotNull
    MessageType messageType();
}
