/*
 * Appends one lore line per ResourceItem behaviour on an item as it is built for the network.
 * FACTORY ignores its config and always returns the single INSTANCE. apply() gathers the lines
 * from line(), which reads the stored amount from the item's tag and formats it against the
 * capacity, then adds them after any existing lore. The remaining overrides point CraftEngine at
 * the lore data component or the legacy display.Lore tag, and skip the work when the packet source
 * allows lore to be skipped.
 */
package fr.syrelia.machineengine.craftengine.item;

import com.google.gson.JsonArray;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.item.ResourceItem;
import fr.syrelia.machineengine.api.paper.ResourceNames;
import fr.syrelia.machineengine.api.registry.Registries;
import fr.syrelia.machineengine.api.resource.Energy;
import fr.syrelia.machineengine.api.resource.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.momirealms.craftengine.core.item.Item;
import net.momirealms.craftengine.core.item.ItemBuildContext;
import net.momirealms.craftengine.core.item.component.DataComponentKeys;
import net.momirealms.craftengine.core.item.network.ItemPacketSource;
import net.momirealms.craftengine.core.item.processor.ItemProcessorFactory;
import net.momirealms.craftengine.core.item.processor.SimpleNetworkItemProcessor;
import net.momirealms.craftengine.core.util.Key;

import org.jetbrains.annotations.Nullable;

/**
 * Shows the resources an item stores as lore lines.
 */
public final class ResourceLoreProcessor implements SimpleNetworkItemProcessor {
    public static final ResourceLoreProcessor INSTANCE = new ResourceLoreProcessor();
    public static final ItemProcessorFactory<ResourceLoreProcessor> FACTORY = value -> INSTANCE;

    private ResourceLoreProcessor() {
    }

    @Override
    public void apply(ItemBuildContext context) {
        Item item = context.item();
        List<Component> lines = new ArrayList<>();
        // Several ResourceItem behaviours on one item each contribute their own line, in the order
        // let visits them.
        item.getBehavior().ifPresent(behavior -> behavior.let(ResourceItem.class, holder -> {
            Component line = line(item, holder);
            if (line != null) lines.add(line);
        }));
        // With no lines, the item's lore is left as it was.
        if (lines.isEmpty()) return;

        // The existing lore is deep-copied before new lines are appended, so the item's own array
        // is not changed in place; an item without lore starts from an empty array.
        JsonArray lore = item.loreJson().map(JsonArray::deepCopy).orElseGet(JsonArray::new);
        for (Component line : lines) {
            // Italic is forced off unless a line sets it, since the client renders lore in italics
            // by default.
            lore.add(GsonComponentSerializer.gson().serializeToTree(
                    line.decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)));
        }
        item.loreJson(lore);
    }

    @Nullable
    private static Component line(Item item, ResourceItem holder) {
        long capacity = holder.capacity(item);
        // A holder with no capacity for this item shows no line at all.
        if (capacity <= 0) return null;
        // The amount sits under machineengine.resources.<resource key>; a missing or non-numeric
        // tag counts as 0.
        Object stored = item.getTagAsJava("machineengine", "resources", holder.resource().asString());
        long amount = stored instanceof Number number ? number.longValue() : 0;
        ResourceType type = MachineEngine.get().registries().registry(Registries.RESOURCE_TYPE)
                .get(holder.resource()).orElse(null);
        String unit = type == null ? "" : type.category().unit();
        // Amounts are grouped with a root-locale format, so 1234567 becomes "1,234,567".
        Component amounts = Component.text(String.format(Locale.ROOT, "%,d", amount));
        Component max = Component.text(String.format(Locale.ROOT, "%,d", capacity));
        // Energy has its own translation with no resource name; other resources show their display
        // name, or the raw key when the type is unregistered.
        if (holder.resource().equals(Energy.KEY)) {
            return Component.translatable("machineengine.lore.energy", "§7Energy: %s / %s %s",
                    amounts, max, Component.text(unit));
        }
        Component name = type == null ? Component.text(holder.resource().asString())
                : MiniMessage.miniMessage().deserialize(ResourceNames.of(type.variant()));
        return Component.translatable("machineengine.lore.resource", "§7%s: %s / %s %s",
                name, amounts, max, Component.text(unit));
    }

    @Override
    public boolean shouldSkip(ItemPacketSource source) {
        // Defers to the packet source on whether the lore can be left out.
        return source.canSkipLore;
    }

    @Override
    public Key componentType(Item item, ItemBuildContext context) {
        return DataComponentKeys.LORE;
    }

    @Override
    public Object[] nbtPath(Item item, ItemBuildContext context) {
        return new Object[]{"display", "Lore"};
    }

    @Override
    public String nbtPathString(Item item, ItemBuildContext context) {
        return "display.Lore";
    }
}
