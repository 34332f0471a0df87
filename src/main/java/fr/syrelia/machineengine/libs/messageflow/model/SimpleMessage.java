package fr.syrelia.machineengine.libs.messageflow.model;

import fr.syrelia.machineengine.libs.messageflow.api.MessageTypeAdapter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Text lines shown in chat, in the action bar, or broadcast, as the type says.
 *
 * @param sendToConsole  a broadcast also reaches the console
 * @param excludeSenders a broadcast skips the senders it was sent for
 */
public record SimpleMessage(@NotNull MessageType messageType, @NotNull List<String> messages,
                            boolean sendToConsole, boolean excludeSenders) implements MessageTypeAdapter {

    public SimpleMessage(@NotNull MessageType messageType, @NotNull List<String> messages) {
        this(messageType, messages, false, false);
    }
}
