/*
 * Turns a placeholder suffix into text about one inspected machine, or null when the suffix names
 * nothing. resolve tries fixed keys first, then hands the rest of the key to process, storage or
 * upgrade counting by its prefix. list does the same for caller-supplied row lists. Bars, percents
 * and cell levels share the helpers at the end, so process and storage values are scaled the same
 * way.
 */
package fr.syrelia.machineengine.paper;

import fr.syrelia.machineengine.api.machine.MachineInspection;
import fr.syrelia.machineengine.api.paper.ResourceColors;
import fr.syrelia.machineengine.api.paper.ResourceNames;
import fr.syrelia.machineengine.api.process.ProcessView;
import fr.syrelia.machineengine.api.resource.ResourceStack;
import fr.syrelia.machineengine.api.resource.ResourceVariant;
import fr.syrelia.machineengine.api.transfer.StorageView;
import fr.syrelia.machineengine.api.upgrade.InstalledUpgrade;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves machine placeholders to the text a provider reports, as plain string work.
 */
public final class MachinePlaceholders {

    /**
     * Number of cells in a bar; bar fills value*10/capacity of them.
     */
    private static final int BAR_LENGTH = 10;

    private MachinePlaceholders() {
    }

    /**
     * The reported text for the placeholder {@code suffix} on {@code machine}, or
     * {@code null} when there is no such placeholder.
     */
    public static @Nullable String resolve(@NotNull MachineInspection machine, @NotNull String suffix) {
        // Lower-casing here means every comparison below, including storage ids and upgrade ids,
        // is made against a lower-case key.
        String key = suffix.toLowerCase(Locale.ROOT);
        switch (key) {
            case "type": return machine.type().asString();
            case "type_namespace": return machine.type().namespace();
            case "type_value": return machine.type().value();
            case "placeholder": return Boolean.toString(machine.placeholder());
            case "state": return machine.state().name().toLowerCase(Locale.ROOT);
            // Absent wake reasons and errors give an empty string rather than null, so the
            // placeholder still counts as known.
            case "last_wake": return machine.lastWakeReason() == null ? "" : machine.lastWakeReason().key().asString();
            case "error": return machine.lastError() == null ? "" : machine.lastError().message();
            case "facing": return machine.facing().name().toLowerCase(Locale.ROOT);
            case "x": return Integer.toString(machine.position().position().x());
            case "y": return Integer.toString(machine.position().position().y());
            case "z": return Integer.toString(machine.position().position().z());
            case "world": return machine.position().world().asString();
            case "upgrades":
                // Total of the counts of all installed upgrades, not the number of distinct
                // upgrade types.
                return Long.toString(machine.upgrades().stream().mapToLong(InstalledUpgrade::count).sum());
            case "escrow": return Long.toString(machine.escrow().stream().mapToLong(ResourceStack::amount).sum());
            default: break;
        }
        // For example "process_percent" reaches process with the field "percent".
        if (key.startsWith("process_")) {
            return process(machine.process(), key.substring("process_".length()));
        }
        if (key.startsWith("storage_")) {
            return storage(machine, key.substring("storage_".length()));
        }
        if (key.startsWith("upgrade_")) {
            // Matches upgrades whose key written as namespace_value equals the rest of the key,
            // summing their counts; no match gives "0", not null.
            String id = key.substring("upgrade_".length());
            return Integer.toString(machine.upgrades().stream()
                    .filter(installed -> (installed.type().key().namespace()
                            + "_" + installed.type().key().value()).equals(id))
                    .mapToInt(InstalledUpgrade::count).sum());
        }
        // Null tells the caller this suffix is not a machine placeholder at all.
        return null;
    }

    /**
     * Resolves {@code list_<list>_size} and {@code list_<list>_<index>_<column>} from
     * {@code rows} when {@code list} is one of {@code ids}; {@code null} when the key names
     * no known list.
     */
    public static @Nullable String list(@NotNull Set<String> ids,
            @NotNull Function<String, List<Map<String, String>>> rows, @NotNull String key) {
        // Keys without the prefix are not list placeholders and give null.
        if (!key.startsWith("list_")) {
            return null;
        }
        String rest = key.substring("list_".length());
        String id = null;
        // Keeps the longest id followed by "_": with ids "a" and "a_b", the key "list_a_b_size"
        // picks "a_b", leaving the tail "size".
        for (String candidate : ids) {
            if (rest.startsWith(candidate + "_")
                    && (id == null || candidate.length() > id.length())) {
                id = candidate;
            }
        }
        if (id == null) {
            return null;
        }
        String tail = rest.substring(id.length() + 1);
        // The size calls rows anew on each request; no rows are cached here.
        if (tail.equals("size")) {
            return Integer.toString(rows.apply(id).size());
        }
        // For "2_name", cut is 1, giving index 2 and column "name"; no underscore, or one in first
        // place, gives null.
        int cut = tail.indexOf('_');
        if (cut <= 0) {
            return null;
        }
        int index;
        try {
            index = Integer.parseInt(tail.substring(0, cut));
        } catch (NumberFormatException e) {
            return null;
        }
        List<Map<String, String>> list = rows.apply(id);
        // A well-formed index past either end gives an empty string, not null, so a template can
        // ask for more rows than exist.
        if (index < 0 || index >= list.size()) {
            return "";
        }
        // A column missing from the row map also yields an empty string.
        return list.get(index).getOrDefault(tail.substring(cut + 1), "");
    }

    private static @Nullable String process(@Nullable ProcessView process, String field) {
        // "active" is answered before the null check so it reports false when no process runs.
        if (field.equals("active")) {
            return Boolean.toString(process != null);
        }
        if (process == null) {
            // With no process, known fields fall back to empty text, zeros or an empty bar of ten
            // "░"; unknown fields stay null.
            return switch (field) {
                case "recipe", "status" -> "";
                case "progress", "duration", "remaining", "remaining_seconds", "percent" -> "0";
                case "bar" -> bar(0, 1);
                default -> field.startsWith("cell_") ? cell(0, 1, field) : null;
            };
        }
        return switch (field) {
            case "recipe" -> process.recipe().asString();
            case "status" -> process.status().name().toLowerCase(Locale.ROOT);
            case "progress" -> Long.toString(process.progress());
            case "duration" -> Long.toString(process.duration());
            case "remaining" -> Long.toString(process.remaining());
            // Rounds up: a remaining of 41 gives (41 + 19) / 20 = 3, and 0 gives 0.
            case "remaining_seconds" -> Long.toString((process.remaining() + 19) / 20);
            case "percent" -> Long.toString(percent(process.progress(), process.duration()));
            case "bar" -> bar(process.progress(), process.duration());
            default -> field.startsWith("cell_") ? cell(process.progress(), process.duration(), field) : null;
        };
    }

    private static @Nullable String storage(MachineInspection machine, String rest) {
        // Longest id first, so an id that is a prefix of another does not shadow it.
        List<Map.Entry<String, List<StorageView>>> storages = machine.storages().entrySet()
                .stream()
                .sorted((a, b) -> Integer.compare(b.getKey().length(), a.getKey().length()))
                .toList();
        for (Map.Entry<String, List<StorageView>> entry : storages) {
            // Ids are lower-cased to match the already lower-cased key; the ordering above still
            // puts longer ids first.
            String id = entry.getKey().toLowerCase(Locale.ROOT);
            if (!rest.startsWith(id + "_")) {
                continue;
            }
            String field = rest.substring(id.length() + 1);
            List<StorageView> views = entry.getValue();
            if (field.startsWith("slot_")) {
                // "2_amount" splits into "2" and "amount"; the limit of 2 keeps underscores inside
                // the field name.
                String[] slot = field.substring("slot_".length()).split("_", 2);
                if (slot.length != 2) {
                    return null;
                }
                int number;
                try {
                    number = Integer.parseInt(slot[0]);
                } catch (NumberFormatException e) {
                    return null;
                }
                // Slot numbers are 1-based, so slot 2 reads views.get(1); 0 or past the last view
                // gives null.
                if (number < 1 || number > views.size()) {
                    return null;
                }
                return slotField(views.get(number - 1), slot[1]);
            }
            // Aggregate fields sum every view of this storage; "resource", "name" and "color" use
            // only the first non-empty view.
            long amount = views.stream().mapToLong(StorageView::amount).sum();
            long capacity = views.stream().mapToLong(StorageView::capacity).sum();
            return switch (field) {
                case "amount" -> Long.toString(amount);
                case "capacity" -> Long.toString(capacity);
                // Free space is capacity minus amount across all views.
                case "free" -> Long.toString(capacity - amount);
                case "percent" -> Long.toString(percent(amount, capacity));
                case "bar" -> bar(amount, capacity);
                case "resource" -> views.stream().filter(view -> !view.isEmpty()).findFirst()
                        .map(MachinePlaceholders::describe).orElse("");
                case "name" -> ResourceNames.of(views.stream().filter(view -> !view.isEmpty()).findFirst()
                        .map(StorageView::variant).orElse(null));
                case "color" -> ResourceColors.hex(ResourceColors.of(views.stream().filter(view -> !view.isEmpty())
                        .findFirst().map(StorageView::variant).orElse(null)));
                default -> field.startsWith("cell_") ? cell(amount, capacity, field) : null;
            };
        }
        // Also reached when no storage id prefixes the rest of the key.
        return null;
    }

    private static @Nullable String slotField(StorageView view, String field) {
        return switch (field) {
            case "amount" -> Long.toString(view.amount());
            case "capacity" -> Long.toString(view.capacity());
            // An empty slot reports no resource; the other fields still read its amount and
            // capacity.
            case "resource" -> view.isEmpty() ? "" : describe(view);
            case "name" -> ResourceNames.of(view.isEmpty() ? null : view.variant());
            case "color" -> ResourceColors.hex(ResourceColors.of(view.isEmpty() ? null : view.variant()));
            default -> field.startsWith("cell_") ? cell(view.amount(), view.capacity(), field) : null;
        };
    }

    /**
     * {@code percent} as a bar cell level, or {@code null} when it is not a number.
     */
    public static @Nullable String percentCell(@NotNull String percent) {
        try {
            // Leading and trailing whitespace is trimmed before parsing; any non-numeric text
            // gives null.
            return Integer.toString(BarCells.percentLevel(Long.parseLong(percent.trim())));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static @Nullable String cell(long value, long capacity, String field) {
        int cell;
        try {
            // "cell_3" parses 3; text after "cell_" that is not an integer gives null.
            cell = Integer.parseInt(field.substring("cell_".length()));
        } catch (NumberFormatException e) {
            return null;
        }
        int level = BarCells.level(value, capacity, cell);
        // A negative level from BarCells.level is turned into null.
        return level < 0 ? null : Integer.toString(level);
    }

    private static String describe(StorageView view) {
        // A view with no variant describes as an empty string.
        return view.variant() == null ? "" : view.variant().type().key().asString();
    }

    static long percent(long value, long capacity) {
        // Integer percent, truncated and capped at 100: 3 of 8 gives 37, and a capacity of 0 or
        // less gives 0.
        return capacity <= 0 ? 0 : Math.min(100, value * 100 / capacity);
    }

    static String bar(long value, long capacity) {
        // Capped at ten cells: 3 of 8 fills 30 / 8 = 3 cells, followed by 7 "░".
        int filled = (int) (capacity <= 0 ? 0 : Math.min((long) BAR_LENGTH, value * BAR_LENGTH / capacity));
        return "█".repeat(filled) + "░".repeat(BAR_LENGTH - filled);
    }
}
