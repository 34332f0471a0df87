package fr.syrelia.machineengine.core.resource.fluid;

import fr.syrelia.machineengine.api.MachineEngineKeys;
import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.data.DataMap;
import fr.syrelia.machineengine.api.data.DataValue;
import fr.syrelia.machineengine.api.diagnostic.DiagnosticCodes;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;
import fr.syrelia.machineengine.api.resource.ResourceType;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Reads for the `data` blocks of fluid behaviors.
 *
 * <p>This class follows two reading patterns:</p>
 * <ul>
 *     <li>losing precision on a config number must never be silent: {@link #whole} refuses 2.5;</li>
 *     <li>a malformed field always becomes a normal file problem ({@link #fail}), never an exception out of
 *     the parse.</li>
 * </ul>
 */
final class FluidData {

    private FluidData() {
    }

    /**
     * A number accepted from any number type config knows, and from text holding a number, so
     * `amount: "2.5"` works like `amount: 2.5`.
     */
    static Result<Double> number(DataMap map, String field, double fallback) {
        // An absent field answers the fallback. A present field of the wrong kind is a problem,
        // never the fallback.
        DataValue raw = map.get(field).orElse(null);
        if (raw == null) {
            return Result.ok(fallback);
        }
        return switch (raw) {
            case DataValue.DataLong value -> Result.ok((double) value.value());
            case DataValue.DataDouble value -> Result.ok(value.value());
            case DataValue.DataString value -> {
                try {
                    // parseDouble also accepts "NaN", "Infinity" and forms like "1e3". Callers
                    // such as DAMAGE check the range themselves.
                    yield Result.ok(Double.parseDouble(value.value().trim()));
                } catch (NumberFormatException e) {
                    yield fail(field + " must be a number but is " + value.value());
                }
            }
            default -> fail(field + " must be a number but is a " + raw.kind());
        };
    }

    /** Whole counts/levels: `ticks: 60.5` answers with a problem instead of quietly losing half a tick. */
    static Result<Integer> whole(DataMap map, String field, int fallback) {
        return number(map, field, fallback).flatMap(value -> {
            // NaN never equals itself, so it is refused here as not whole. 2.5 rounds to 2.0 and
            // is refused. Infinity passes this check and is caught by the range check below.
            if (value != Math.rint(value)) {
                return fail(field + " must be a whole number but is " + value);
            }
            if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
                return fail(field + " is too large: " + value);
            }
            // value is whole and within int range here, so rounding and the cast are exact.
            return Result.ok(Integer.valueOf((int) Math.round(value)));
        });
    }

    /** A boolean field, or a problem when it isn't one. */
    static Result<Boolean> bool(DataMap map, String field, boolean fallback) {
        if (!map.has(field)) {
            return Result.ok(fallback);
        }
        return map.getBool(field)
                .mapError(error -> MachineError.of(
                        DiagnosticCodes.DEFINITION_SKIPPED,
                        field + " must be true or false"));
    }

    /** A required {@code "#RRGGBB"} color, as its packed value. */
    static Result<Integer> color(DataMap map, String field) {
        if (!map.has(field)) {
            return fail(field + " is missing");
        }
        // A value that is not text gives null and is reported as "but is null".
        String text = map.getString(field).toOptional().orElse(null);
        Integer color = text == null ? null : ResourceType.parseColor(text.trim());
        return color == null ? fail(field + " must be \"#RRGGBB\" but is " + text) : Result.ok(color);
    }

    /** An optional {@code "#RRGGBB"} color (the default when absent). */
    static Result<Integer> color(DataMap map, String field, int fallback) {
        // A present field takes the required path, so a malformed color fails instead of falling
        // back to the default.
        return map.has(field) ? color(map, field) : Result.ok(Integer.valueOf(fallback));
    }

    /**
     * A key from the fixed types, where a bare name means a built-in: {@code damage} reads as
     * {@code machineengine:damage}, while a full key addresses an addon's type.
     */
    static Result<Key> typeKey(@NotNull String text) {
        // Any colon keeps the text unchanged, so "addon:damage" targets that addon's type and only
        // a bare name gets the built-in namespace.
        return Codecs.parseKey(text.contains(":") ? text : MachineEngineKeys.key(text).asString());
    }

    /** A namespaced identifier field (required). */
    static Result<Key> key(DataMap map, String field) {
        if (!map.has(field)) {
            return fail(field + " is missing");
        }
        // A value that is not text and a text that is not a valid key both end as the same "must
        // be a key" problem.
        return map.getString(field).flatMap(Codecs::parseKey)
                .mapError(error -> MachineError.of(
                        DiagnosticCodes.DEFINITION_SKIPPED,
                        field + " must be a key: " + error.message()));
    }

    /** A parse problem as a normal file problem — never an exception out of the parse. */
    static <T> Result<T> fail(String message) {
        return Result.err(MachineError.of(
                DiagnosticCodes.DEFINITION_SKIPPED, message));
    }
}
