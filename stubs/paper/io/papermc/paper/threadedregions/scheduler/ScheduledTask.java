// Stand-in for the Paper API (Folia schedulers), written from MachineEngine's callers; not the real library.
package io.papermc.paper.threadedregions.scheduler;

/**
 * A task handed to one of the region-aware schedulers; passed to the task when it runs.
 */
public interface ScheduledTask {
}
