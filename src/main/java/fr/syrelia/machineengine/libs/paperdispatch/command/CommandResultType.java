package fr.syrelia.machineengine.libs.paperdispatch.command;

/**
 * How a command ran; brigadier is handed 1 for {@link #SUCCESS} and 0 for {@link #FAILURE}.
 */
public enum CommandResultType {
    SUCCESS,
    FAILURE
}
