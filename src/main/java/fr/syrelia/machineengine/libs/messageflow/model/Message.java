package fr.syrelia.machineengine.libs.messageflow.model;

import fr.syrelia.machineengine.libs.messageflow.api.MessageTypeAdapter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A message known by its key: the adapters it has by default and the ones read
 * from the active language file.
 */
public interface Message {

    /**
     * The key the message has in the language files.
     */
    @NotNull
    String key();

    /**
     * The adapters used when no language file gives the message.
     */
    @NotNull
    List<? extends MessageTypeAdapter> defaults();

    /**
     * The adapters of the active language.
     */
    @NotNull
    List<? extends MessageTypeAdapter> loaded();

    void setLoaded(@NotNull List<? extends MessageTypeAdapter> loaded);
}
