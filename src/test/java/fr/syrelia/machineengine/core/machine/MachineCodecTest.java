/*
 * Round-trips machines through save and load. One addon registers a gas category, two resource
 * types, a processing recipe type, a boiler with input and output slot storages, and one recipe
 * that turns 2 steam into 1 ash over 20 ticks. running() builds a boiler partway through a
 * process. One test compares that boiler with what load returns. The other corrupts the saved
 * record and checks that it loads as a placeholder which saves back unchanged. Host pins game time
 * to a mutable field and runs posted tasks inline.
 */
package fr.syrelia.machineengine.core.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import fr.syrelia.machineengine.api.addon.AddonRegistration;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.machine.MachineType;
import fr.syrelia.machineengine.api.machine.ProcessingBehavior;
import fr.syrelia.machineengine.api.machine.StorageDefinition;
import fr.syrelia.machineengine.api.process.ProcessBinding;
import fr.syrelia.machineengine.api.recipe.ProcessingRecipe;
import fr.syrelia.machineengine.api.recipe.RecipeType;
import fr.syrelia.machineengine.api.resource.ResourceCategory;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.ResourceType;
import fr.syrelia.machineengine.api.resource.match.ResourceMatcher;
import fr.syrelia.machineengine.api.resource.match.ResourcePredicate;
import fr.syrelia.machineengine.api.transfer.Transaction;
import fr.syrelia.machineengine.api.world.Direction;
import fr.syrelia.machineengine.api.world.WorldPosition;
import fr.syrelia.machineengine.core.lifecycle.MachineEngineBuilder;

import java.util.List;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

class MachineCodecTest {

    private static final ResourceCategory GAS = ResourceCategory.builder(Key.key("test:gas")).build();
    private static final ResourceType STEAM = ResourceType.of(Key.key("test:steam"), GAS);
    private static final ResourceType ASH = ResourceType.of(Key.key("test:ash"), GAS);
    private static final RecipeType<ProcessingRecipe> BOILING = RecipeType.of(Key.key("test:boiling"), ProcessingRecipe.class);
    /**
     * The process binding ties the boiling behaviour to the storage named input for what it
     * consumes and to output for what it produces.
     */
    private static final MachineType BOILER = MachineType.builder(Key.key("test:boiler"))
            .storage(StorageDefinition.slots("input", 2, 64))
            .storage(StorageDefinition.slots("output", 1, 64))
            .behavior(ProcessingBehavior.of(BOILING, ProcessBinding.of("input", "output")))
            .build();
    private static final WorldPosition POSITION = WorldPosition.of(Key.key("minecraft:overworld"), 1, 64, -3);

    /**
     * JUnit builds a new instance for each test method, so each test gets its own started engine,
     * and machines created in one test are never seen by another.
     */
    private final CoreMachines machines = new MachineEngineBuilder()
            .addon(AddonRegistration.builder("codec-test", "1.0.0").register(context -> {
                context.resourceCategories().register(GAS);
                context.resourceTypes().register(STEAM);
                context.resourceTypes().register(ASH);
                context.recipeTypes().register(BOILING);
                context.machineTypes().register(BOILER);
                context.recipes(reload -> reload.register(ProcessingRecipe.builder(Key.key("test:boil"), BOILING)
                        .input(ResourceMatcher.of(ResourcePredicate.type(STEAM), 2))
                        .output(ASH.stack(1))
                        .duration(20)
                        .build()));
            }).build())
            .start().machines();
    private final Host host = new Host();

    /** A boiler holding 70 steam, one tick into boiling 2 of it. */
    private MachineInstanceImpl running() {
        MachineInstanceImpl machine = machines.create(BOILER, POSITION, Direction.EAST, host);
        // The insert is kept only because the transaction commits before try-with-resources closes
        // it. Asserting 70 checks that the whole amount was accepted.
        try (Transaction transaction = machines.transactions().openOuter()) {
            assertEquals(70, machine.context().storage("input").insert(STEAM.variant(), 70, transaction));
            transaction.commit();
        }
        // Advancing time by one before tick lets the process start and reach progress 1, which the
        // first test asserts.
        host.time++;
        machine.tick();
        return machine;
    }

    @Test
    void savedMachineLoadsWithItsContentsAndProcess() {
        MachineInstanceImpl machine = running();
        // The recipe's 2-steam input is now held as the in-flight stack while the process runs.
        ProcessState process = machine.process.get();
        assertEquals(List.of(STEAM.stack(2)), process.inFlight());
        assertEquals(1, process.progress());
        // The save uses the same host.time that load later runs at, so no extra time passes
        // between the two.
        DataMap saved = machine.save(host.time);

        MachineInstanceImpl loaded = machines.load(saved, POSITION, host).instance();
        assertEquals(machine.storages.get("input").views(), loaded.storages.get("input").views());
        assertEquals(process, loaded.process.get());
        // The transfer sequence moves up to the load time's first sequence; every other field comes back.
        assertEquals(saved.without("sequence"), loaded.save(host.time).without("sequence"));
    }

    @Test
    void unusableRecordsLoadAsPlaceholdersThatKeepTheirData() {
        DataMap saved = running().save(host.time);
        // Three unusable variants of one valid record: an unregistered machine type, a format one
        // past the codec's, and no format field at all.
        for (DataMap record : List.of(
                saved.with("type", DataValue.of("test:gone")),
                saved.with("format", DataValue.of(MachineCodec.FORMAT + 1L)),
                saved.without("format"))) {
            LoadedMachine loaded = machines.load(record, POSITION, host);
            assertInstanceOf(PlaceholderMachine.class, loaded);
            // Even 100 ticks later, the placeholder saves back exactly the record it was loaded
            // from.
            assertEquals(record, loaded.save(host.time + 100));
        }
    }

    /** A host whose world stands still at {@link #time} and who runs posted tasks at once. */
    private static final class Host implements MachineHost {
        /**
         * Mutable so running() can advance the world by one tick; every dimension reads the same
         * value.
         */
        long time = 1000;

        @Override
        public long gameTime(@NotNull Key dimension) {
            return time;
        }

        @Override
        public boolean isOwnedByCurrentThread(@NotNull WorldPosition position) {
            // Every position counts as owned by the calling thread, so all work runs on the test
            // thread.
            return true;
        }

        @Override
        public MachineInstanceImpl machineAt(@NotNull WorldPosition position) {
            // No position ever holds a machine, so the boiler has no neighbours.
            return null;
        }

        @Override
        public void scheduleWake(@NotNull MachineInstanceImpl machine, long tick) {
        }

        @Override
        public void markDirty(@NotNull MachineInstanceImpl machine) {
        }

        @Override
        public void activityChanged(@NotNull MachineInstanceImpl machine) {
        }

        @Override
        public void post(@NotNull WorldPosition position, @NotNull Runnable task) {
            // Runs the task before post returns, so posted work is finished by the time the caller
            // continues.
            task.run();
        }

        @Override
        public void dropResources(@NotNull WorldPosition position, @NotNull List<ResourceStack> stacks) {
        }
    }
}
