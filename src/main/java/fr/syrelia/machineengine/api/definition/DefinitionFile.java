package fr.syrelia.machineengine.api.definition;

import fr.syrelia.machineengine.api.data.DataMap;

import org.jetbrains.annotations.NotNull;

/**
 * One serialized definition document, addressed by name.
 *
 * @param name    the file name
 * @param content the parsed document
 */
public record DefinitionFile(@NotNull String name, @NotNull DataMap content) {
}
