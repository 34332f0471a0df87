package fr.syrelia.machineengine.libs.messageflow.model;

/**
 * Enumeration representing the types of messages that can be sent to players.
 * Each type corresponds to a specific display or communication method.
 */
public enum MessageType {
    /**
     * Message displayed as a boss bar at the top of the screen
     */
    BOSS_BAR,
    /**
     * Message displayed in the action bar (above the hotbar)
     */
    ACTION_BAR,
    /**
     * Message sent in the chat
     */
    TCHAT,
    /**
     * Message displayed as a title on the screen
     */
    TITLE,
    /**
     * No message is sent (used to deactivate a message type)
     */
    NONE,
    /**
     * Message sent in the chat without the prefix
     */
    WITHOUT_PREFIX,
    /**
     * Message sent to all players connected to the server
     */
    BROADCAST,
    /**
     * Sound played
     */
    SOUND
}
