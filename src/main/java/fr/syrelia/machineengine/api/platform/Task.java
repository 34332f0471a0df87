/*
 * Handle that the scheduler's delayed and repeating runs return, so callers can cancel them.
 */
package fr.syrelia.machineengine.api.platform;

import org.jetbrains.annotations.ApiStatus;

/**
 * A scheduled task.
 */
@ApiStatus.NonExtendable
public interface Task {

    void cancel();

    boolean isCancelled();
}
