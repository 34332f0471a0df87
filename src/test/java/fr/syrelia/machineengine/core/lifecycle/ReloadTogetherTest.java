/*
 * Checks that reloadTogether validates the requested registry families against each other's newly
 * built content rather than against the live registries. One addon contributes an item tag and a
 * resource tag, each gated by an AtomicBoolean that the test flips between reloads. A validator
 * reports an error for any resource tag that has no item tag with the same key. Each assertion
 * depends on what is live after the step before it.
 */
package fr.syrelia.machineengine.core.lifecycle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.syrelia.machineengine.api.addon.AddonRegistration;
import fr.syrelia.machineengine.api.diagnostic.Diagnostic;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.item.ItemTagContribution;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.registry.RegistryType;
import fr.syrelia.machineengine.api.resource.BuiltInResources;
import fr.syrelia.machineengine.api.resource.tag.ResourceTagContribution;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.key.Key;

import org.junit.jupiter.api.Test;

/** {@code reloadTogether}: the requested families are validated against each other's new content. */
class ReloadTogetherTest {

    @Test
    void familiesReloadedTogetherAreCheckedAgainstEachOthersCandidates() {
        Key ores = Key.key("pair", "ores");
        // The engine starts with only the item tag present, so there are no resource tags and
        // startup validation has nothing to reject.
        AtomicBoolean itemTag = new AtomicBoolean(true);
        AtomicBoolean resourceTag = new AtomicBoolean(false);
        // Every resource tag needs an item tag of the same name.
        CoreMachineEngine engine = new MachineEngineBuilder()
                .addon(AddonRegistration.builder("pair", "1.0.0").register(context -> {
                    // These callbacks run again on each reload and read the flags at that moment,
                    // which is how flipping a flag changes the next candidate content.
                    context.itemTags(reload -> {
                        if (itemTag.get()) reload.register(new ItemTagContribution(ores, ores, Set.of(), Set.of()));
                    });
                    context.reloadable(Registries.RESOURCE_TAG, reload -> {
                        if (resourceTag.get()) {
                            reload.register(ResourceTagContribution.of(ores, ores, BuiltInResources.get().energy()));
                        }
                    });
                    context.validator(validation -> {
                        for (ResourceTagContribution tag : validation.registries().registry(Registries.RESOURCE_TAG)) {
                            boolean named = false;
                            // Scans every item tag; named stays true once any key matches.
                            for (ItemTagContribution item : validation.registries().registry(Registries.ITEM_TAG)) {
                                named |= item.tag().equals(tag.tag());
                            }
                            if (!named) {
                                validation.report(Diagnostic.error(DiagnosticCodes.UNREGISTERED_REFERENCE,
                                        tag.tag().asString() + " has no item tag").build());
                            }
                        }
                    });
                }).build())
                .start();
        List<RegistryType<?>> tags = List.of(Registries.ITEM_TAG, Registries.RESOURCE_TAG);

        // The new item tags drop what the new resource tags need: the pair is rejected.
        itemTag.set(false);
        resourceTag.set(true);
        // The candidates hold one resource tag and no item tag, so the validator reports an error
        // and the resource tag is not installed.
        assertTrue(engine.reloadTogether(tags).hasErrors());
        assertFalse(engine.registries().registry(Registries.RESOURCE_TAG).contains(ores));

        // With itemTag false, the live item tags become empty. Live resource tags are still empty
        // too, so this single-family reload passes.
        assertFalse(engine.reload(Registries.ITEM_TAG).hasErrors());
        // Both sides are new and agree: the pair is accepted although neither agrees with the live other.
        itemTag.set(true);
        // Both candidates now contain ores. Live item tags are empty, so a resource tag reload on
        // its own would fail, but reloading together validates against the new item tag.
        assertFalse(engine.reloadTogether(tags).hasErrors());
        assertTrue(engine.registries().registry(Registries.RESOURCE_TAG).contains(ores));
        assertTrue(engine.registries().registry(Registries.ITEM_TAG).contains(ores));
    }
}
