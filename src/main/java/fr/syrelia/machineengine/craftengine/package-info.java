/**
 * Marks the CraftEngine integration package as internal API.
 */
@ApiStatus.Internal
package fr.syrelia.machineengine.craftengine;

import org.jetbrains.annotations.ApiStatus;
