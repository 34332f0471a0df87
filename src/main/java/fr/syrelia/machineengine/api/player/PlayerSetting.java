package fr.syrelia.machineengine.api.player;

import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.data.VersionedCodec;
import fr.syrelia.machineengine.api.error.MachineError;
import fr.syrelia.machineengine.api.error.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A setting specific to a player, such as whether they want music or compact display.
 * <p>
 * Built over {@link PlayerDataKey}: each setting stores its value under its {@link #data() data key}, as text.
 * A setting also gets translation keys for its name and its description.
 *
 * @param <T> the type of the value it represents
 */
public final class PlayerSetting<T> implements Keyed {

    /**
     * Immutable once built. The data key is derived from the other fields in the constructor.
     */
    private final Key key;
    private final T defaultValue;
    private final Function<String, @Nullable T> parser;
    private final Function<T, String> formatter;
    private final Stepper<T> stepper;
    private final List<String> suggestions;
    private final String expected;
    private final PlayerDataKey<T> data;

    private PlayerSetting(Key key,
                          T defaultValue,
                          Function<String, @Nullable T> parser,
                          Function<T, String> formatter,
                          Stepper<T> stepper,
                          List<String> suggestions,
                          String expected) {
        this.key = Objects.requireNonNull(key, "key");
        this.defaultValue = Objects.requireNonNull(defaultValue, "defaultValue");
        this.parser = parser;
        this.formatter = formatter;
        this.stepper = stepper;
        // Copied into an immutable list, so later changes to the caller's list are not seen. Null
        // elements throw.
        this.suggestions = List.copyOf(suggestions);
        this.expected = expected;
        // The default must survive format-then-parse. For example, whole() with default 150 and
        // max 100 fails because "150" parses to null. A NaN default for decimal() fails the same
        // way.
        if (!defaultValue.equals(parser.apply(formatter.apply(defaultValue)))) {
            throw new IllegalArgumentException("the default of " + key.asString() + " must be " + expected + " but is " + defaultValue);
        }
        // Values are stored as text through the formatter. Text the parser rejects becomes a
        // SerializationError result instead of an exception.
        final VersionedCodec<T> codec = VersionedCodec
                .builder(key, Codecs.STRING.flatXmap(
                        text -> {
                            // The parser also enforces the range, so a stored value outside the
                            // current bounds fails to decode.
                            final T value = parser.apply(text);
                            return value != null
                                    ? Result.ok(value)
                                    : Result.err(MachineError.SerializationError.at("", "'" + text + "' is not " + expected));
                        },
                        formatter
                ))
                .build();
        // The data key shares the setting's identifier and shows values with the same formatter.
        this.data = PlayerDataKey.persistent(key, codec, defaultValue).display(formatter);
    }

    /**
     * A setting that is either true or false, like music or compact mode.
     *
     * @param key          the identifier of the setting
     * @param defaultValue the value of those who never changed it
     * @return the setting
     */
    public static @NotNull PlayerSetting<Boolean> bool(@NotNull Key key, boolean defaultValue) {
        return new PlayerSetting<>(
                key,
                defaultValue,
                text -> switch (text.trim().toLowerCase(Locale.ROOT)) {
                    case "true", "yes", "on" -> Boolean.TRUE;
                    case "false", "no", "off" -> Boolean.FALSE;
                    default -> null;
                },
                String::valueOf,
                (current, forward) -> !current,
                List.of("true", "false"),
                "true or false"
        );
    }

    /**
     * A setting taking one of the constants of an enumeration.
     *
     * @param key          the identifier of the setting
     * @param defaultValue the value of those who never changed it, whose enumeration gives the possible values
     * @return the setting
     */
    @NotNull
    public static <E extends Enum<E>> PlayerSetting<E> choice(@NotNull Key key, @NotNull E defaultValue) {
        // getDeclaringClass() gives the enum's constants even when the default has its own
        // constant body.
        final E[] constants = defaultValue.getDeclaringClass().getEnumConstants();
        final List<String> names = Arrays.stream(constants).map(PlayerSetting::enumName).toList();
        return new PlayerSetting<>(
                key,
                defaultValue,
                text -> {
                    // Spaces and underscores become hyphens and case is ignored, so "Very Long"
                    // and "VERY_LONG" both match the constant VERY_LONG ("very-long").
                    final String wanted = text.trim().replace('_', '-').replace(' ', '-');
                    for (final E constant : constants) {
                        if (PlayerSetting.enumName(constant).equalsIgnoreCase(wanted)) {
                            return constant;
                        }
                    }
                    return null;
                },
                PlayerSetting::enumName,
                (current, forward) -> constants[Math.floorMod(current.ordinal() + (forward ? 1 : -1), constants.length)],
                names,
                "one of: " + String.join(", ", names)
        );
    }

    /**
     * A setting taking an integer value within an interval.
     *
     * @param key          the identifier of the setting
     * @param defaultValue the value of those who never changed it
     * @param min          the lowest value it may take
     * @param max          the highest value it may take
     * @param step         how much one step changes it
     * @return the setting
     */
    public static @NotNull PlayerSetting<Long> whole(@NotNull Key key,
                                                     long defaultValue,
                                                     long min,
                                                     long max,
                                                     long step) {
        // Bounds and step are checked here. A default outside the range is rejected later by the
        // round-trip check.
        if (min > max || step <= 0) {
            throw new IllegalArgumentException("invalid range or step for " + key.asString());
        }
        // distinct() drops repeats. For example, min 0, default 0 and max 10 suggest only "0" and
        // "10".
        final List<String> suggestions = new ArrayList<>(List.of(String.valueOf(min), String.valueOf(defaultValue), String.valueOf(max)));
        return new PlayerSetting<>(
                key,
                defaultValue,
                text -> {
                    try {
                        final long value = Long.parseLong(text.trim());
                        // Numbers out of range are treated like unparseable text and yield null.
                        return value >= min && value <= max ? value : null;
                    } catch (NumberFormatException exception) {
                        return null;
                    }
                },
                String::valueOf,
                (current, forward) -> Math.clamp(forward ? (current + step) : (current - step), min, max),
                suggestions.stream().distinct().toList(),
                "a whole number from " + min + " to " + max
        );
    }

    /**
     * A setting taking a decimal value within an interval.
     *
     * @param key          the identifier of the setting
     * @param defaultValue the value of those who never changed it
     * @param min          the lowest value it may take
     * @param max          the highest value it may take
     * @param step         how much one step changes it
     * @return the setting
     */
    public static @NotNull PlayerSetting<Double> decimal(@NotNull Key key,
                                                         double defaultValue,
                                                         double min,
                                                         double max,
                                                         double step) {
        if (min > max || step <= 0) {
            throw new IllegalArgumentException("invalid range or step for " + key.asString());
        }
        return new PlayerSetting<>(
                key,
                defaultValue,
                text -> {
                    try {
                        final double value = Double.parseDouble(text.trim());
                        // NaN and infinities are rejected along with out-of-range values.
                        return Double.isFinite(value) && value >= min && value <= max ? value : null;
                    } catch (NumberFormatException exception) {
                        return null;
                    }
                },
                String::valueOf,
                (current, forward) -> Math.clamp(forward ? (current + step) : (current - step), min, max),
                List.of(String.valueOf(min), String.valueOf(max)),
                "a number from " + min + " to " + max
        );
    }

    @Override
    public @NotNull Key key() {
        return this.key;
    }

    /**
     * The value of a player who never changed the setting.
     *
     * @return the default value
     */
    public @NotNull T defaultValue() {
        return this.defaultValue;
    }

    /**
     * The data key which the setting lives in.
     *
     * @return the key
     */
    public @NotNull PlayerDataKey<T> data() {
        return this.data;
    }

    /**
     * Attempts to turn text, such as typed in a command, into a value.
     *
     * @param text what has been typed
     * @return the value included in it, or null if it is incorrect
     */
    public @Nullable T parse(@NotNull String text) {
        // The built-in parsers return null for bad text rather than throwing.
        return this.parser.apply(text);
    }

    /**
     * Displays a value as text.
     *
     * @param value the value to display
     * @return its presentation
     */
    public @NotNull String format(@NotNull T value) {
        return this.formatter.apply(value);
    }

    /**
     * The value that follows or precedes the given one.
     *
     * @param current the current value
     * @param forward whether to go forward rather than back
     * @return the next or previous value, kept within the bounds for a number
     */
    public @NotNull T step(@NotNull T current, boolean forward) {
        return this.stepper.step(current, forward);
    }

    /**
     * A few suggestions for a command to complete with.
     *
     * @return their list
     */
    public @NotNull List<String> suggestions() {
        return this.suggestions;
    }

    /**
     * A description of the accepted values, for when a wrong value is given.
     *
     * @return the sentence
     */
    public @NotNull String expected() {
        return this.expected;
    }

    /**
     * The translation key for the name of this setting:
     * {@code setting.<namespace>.<value>}, built from its {@link #key() identifier} with slashes turned into dots.
     *
     * @return the key
     */
    public @NotNull String nameKey() {
        // For example, "example:audio/music" gives "setting.example.audio.music".
        return "setting." + this.key.namespace() + "." + this.key.value().replace('/', '.');
    }

    /**
     * The translation key for the description of the setting: its {@link #nameKey() name key} followed by {@code .description}.
     *
     * @return a key
     */
    public @NotNull String descriptionKey() {
        return nameKey() + ".description";
    }

    @Override
    public String toString() {
        return "PlayerSetting[" + this.key.asString() + "]";
    }

    private static String enumName(Enum<?> constant) {
        // Used both to format and to match input, so stored text follows the constant names.
        // Renaming a constant makes previously stored values fail to decode.
        return constant.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }

    @FunctionalInterface
    private interface Stepper<T> {
        T step(T current, boolean forward);
    }

}
