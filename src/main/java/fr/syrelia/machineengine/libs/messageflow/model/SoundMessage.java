package fr.syrelia.machineengine.libs.messageflow.model;

import fr.syrelia.machineengine.libs.messageflow.api.MessageTypeAdapter;

import net.kyori.adventure.sound.Sound;

import org.jetbrains.annotations.NotNull;

/**
 * A sound played to each player the message is sent to.
 */
public record SoundMessage(@NotNull Sound sound) implements MessageTypeAdapter {

    @Override
    @NotNull
    public MessageType messageType() {
        return MessageType.SOUND;
    }
}
