/**
 * Marks every type in this core package as internal API.
 */
@ApiStatus.Internal
package fr.syrelia.machineengine.core;

import org.jetbrains.annotations.ApiStatus;
