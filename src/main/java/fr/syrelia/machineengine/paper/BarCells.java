package fr.syrelia.machineengine.paper;

/**
 * A bar drawn cell by cell, as menus draw it: {@value #CELLS} cells, each shown at a level from
 * 0 (empty) to {@value #LEVELS} (full), so one level is one percent of the whole bar.
 */
public final class BarCells {

    /** The cells of a bar, numbered from 1. */
    private static final int CELLS = 10;

    /** The level of a full cell. */
    private static final int LEVELS = 10;

    private BarCells() {
    }

    /**
     * The level of cell {@code cell} (1 to {@value #CELLS}) of a bar showing {@code value} of
     * {@code capacity}, or -1 when there is no such cell. With 45 of 100, cells 1 to 4 are full,
     * cell 5 is at 5 and the rest are empty.
     */
    public static int level(long value, long capacity, int cell) {
        if (cell < 1 || cell > CELLS) {
            return -1;
        }
        // The same truncated, capped percent as the text bars, spread over the cells.
        long percent = MachinePlaceholders.percent(value, capacity);
        return (int) Math.max(0, Math.min(LEVELS, percent - (long) (cell - 1) * LEVELS));
    }

    /**
     * The level of a single cell showing {@code percent}, capped to 0 to 100: 45 gives 4.
     */
    public static int percentLevel(long percent) {
        return (int) (Math.max(0, Math.min(100, percent)) * LEVELS / 100);
    }
}
