/*
 * Checks nested transactions on two single-variant storages and a list of the onCommit callbacks
 * that actually ran. The first test shows an outer abort undoing a committed inner transaction and
 * skipping its callback. The second shows an inner abort keeping the outer changes. The third
 * shows that only the innermost open transaction may close. JUnit creates a new instance per test,
 * so each test starts with empty storages and an empty list.
 */
package fr.syrelia.machineengine.core.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.syrelia.machineengine.api.resource.BuiltInResources;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.transfer.Transaction;
import fr.syrelia.machineengine.api.transfer.TransactionManager;
import fr.syrelia.machineengine.api.transfer.storage.SingleVariantStorage;
import fr.syrelia.machineengine.core.lifecycle.MachineEngineBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NestedTransactionTest {

    private final TransactionManager transactions = new MachineEngineBuilder().start().transactions();
    private final ResourceVariant energy = BuiltInResources.get().energy().variant();
    private final SingleVariantStorage touchedByBoth = SingleVariantStorage.of(100);
    private final SingleVariantStorage touchedByInner = SingleVariantStorage.of(100);
    private final List<String> committed = new ArrayList<>();

    @Test
    void outerAbortUndoesACommittedInnerTransaction() {
        try (Transaction outer = transactions.openOuter()) {
            touchedByBoth.insert(energy, 10, outer);
            try (Transaction inner = outer.openNested()) {
                touchedByBoth.insert(energy, 5, inner);
                touchedByInner.insert(energy, 7, inner);
                // After the inner commit this callback has still not run; the outer abort later
                // discards it, as the empty list shows.
                inner.onCommit(() -> committed.add("inner"));
                inner.commit();
            }
            // The inner commit folds its changes into outer, so 10 + 5 = 15 is visible before
            // outer aborts.
            assertEquals(15, touchedByBoth.amount());
            outer.abort();
        }
        // The abort also rolls back touchedByInner, which only the committed inner transaction
        // changed.
        assertEquals(0, touchedByBoth.amount());
        assertEquals(0, touchedByInner.amount());
        assertEquals(List.of(), committed);
    }

    @Test
    void innerAbortKeepsTheOuterChanges() {
        try (Transaction outer = transactions.openOuter()) {
            touchedByBoth.insert(energy, 10, outer);
            outer.onCommit(() -> committed.add("outer"));
            try (Transaction inner = outer.openNested()) {
                touchedByBoth.extract(energy, 4, inner);
                // Inside inner the amount goes 10 - 4 + 30 = 36. Closing without commit restores
                // it to 10.
                touchedByBoth.insert(energy, 30, inner);
                touchedByInner.insert(energy, 7, inner);
                inner.onCommit(() -> committed.add("inner"));
                // closed without commit: aborted
            }
            assertEquals(10, touchedByBoth.amount());
            outer.commit();
        }
        assertEquals(10, touchedByBoth.amount());
        assertEquals(0, touchedByInner.amount());
        // Only outer's callback ran; the callback of the aborted inner transaction is dropped.
        assertEquals(List.of("outer"), committed);
    }

    @Test
    void onlyTheInnermostTransactionMayClose() {
        try (Transaction outer = transactions.openOuter()) {
            // A second outer transaction cannot open while one is already open.
            assertThrows(IllegalStateException.class, transactions::openOuter);
            Transaction inner = outer.openNested();
            // outer cannot commit while inner is still open above it.
            assertThrows(IllegalStateException.class, outer::commit);
            inner.commit();
            outer.commit();
            // A finished transaction cannot commit again, yet the try's close afterwards does not
            // throw.
            assertThrows(IllegalStateException.class, outer::commit);
        }
        // the stack is empty again, so a new outer transaction opens
        transactions.openOuter().close();
    }
}
