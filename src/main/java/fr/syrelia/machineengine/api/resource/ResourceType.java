package fr.syrelia.machineengine.api.resource;

import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A registered resource kind, such as {@code energy} or {@code fluid/water}.
 *
 * Thread-safety: immutable, safe to share.
 */
public class ResourceType implements Keyed {

    /**
     * No equals override, so types compare by identity. ResourceVariant's record equality and the
     * checks in Fluids depend on this.
     */
    private final Key key;
    private final ResourceCategory category;
    private final ResourceComponents defaultComponents;
    /** A menu tint, {@code 0xRRGGBB}, or {@code null} when the type has none. */
    @Nullable
    private final Integer color;
    /**
     * The only non-final field; it stays null until the first variant() call.
     */
    private ResourceVariant defaultVariant;

    protected ResourceType(@NotNull Key key, @NotNull ResourceCategory category,
                         @NotNull ResourceComponents defaultComponents, @Nullable Integer color) {
        this.key = key;
        this.category = category;
        this.defaultComponents = defaultComponents;
        this.color = color;
    }

    /**
     * Create a resource type.
     *
     * @param key the type key.
     * @param category the category.
     * @return the resource type.
     */
    @NotNull
    public static ResourceType of(@NotNull Key key, @NotNull ResourceCategory category) {
        // No color, so color() returns null.
        return new ResourceType(Objects.requireNonNull(key), Objects.requireNonNull(category),
            ResourceComponents.EMPTY, null);
    }

    /**
     * Create a resource type with default components.
     *
     * @param key the type key.
     * @param category the category.
     * @param defaultComponents the default components, never null.
     * @return the resource type.
     */
    @NotNull
    public static ResourceType of(@NotNull Key key, @NotNull ResourceCategory category,
                                  @NotNull ResourceComponents defaultComponents) {
        return new ResourceType(Objects.requireNonNull(key), Objects.requireNonNull(category),
            Objects.requireNonNull(defaultComponents), null);
    }

    /**
     * Create a resource type with an explicit color.
     *
     * @param key the type key.
     * @param category the category.
     * @param color the color for menus, {@code 0xRRGGBB}.
     * @return the resource type.
     */
    @NotNull
    public static ResourceType of(@NotNull Key key, @NotNull ResourceCategory category, int color) {
        // Only the low 24 bits are kept: 0xFF3F76E4 is stored as 0x3F76E4.
        return new ResourceType(Objects.requireNonNull(key), Objects.requireNonNull(category),
            ResourceComponents.EMPTY, color & 0xFFFFFF);
    }

    /**
     * Create a resource type with default components and an explicit color.
     *
     * @param key the type key.
     * @param category the category.
     * @param defaultComponents the default components, never null.
     * @param color the color for menus, {@code 0xRRGGBB}.
     * @return the resource type.
     */
    @NotNull
    public static ResourceType of(@NotNull Key key, @NotNull ResourceCategory category,
                                  @NotNull ResourceComponents defaultComponents, int color) {
        return new ResourceType(Objects.requireNonNull(key), Objects.requireNonNull(category),
            Objects.requireNonNull(defaultComponents), color & 0xFFFFFF);
    }

    /**
     * Parse an optional color, accepting 6 hexadecimal digits with or without {@code #}.
     * Returns {@code null} when it is absent or invalid.
     *
     * @param text the color as written, possibly {@code null}.
     * @return the color as {@code 0xRRGGBB}, or {@code null}.
     */
    @Nullable
    public static Integer parseColor(@Nullable String text) {
        if (text == null) {
            return null;
        }

        // Only one leading # is removed: "##3F76E4" leaves 7 characters and returns null.
        final String body = text.startsWith("#") ? text.substring(1) : text;
        if (body.length() != 6) {
            return null;
        }
        // Every character is checked first, so parseInt never throws and a sign it would accept,
        // as in "+12345", is rejected.
        for (int i = 0; i < 6; i++) {
            if (Character.digit(body.charAt(i), 16) < 0) {
                return null;
            }
        }
        // Six hex digits give at most 0xFFFFFF, which fits an int: "#3F76E4" gives 0x3F76E4.
        return Integer.parseInt(body, 16);
    }

    @NotNull
    @Override
    public Key key() {
        return this.key;
    }

    /**
     * Get the resource type category.
     *
     * @return the category.
     */
    @NotNull
    public ResourceCategory category() {
        return this.category;
    }

    /**
     * Get the menu tint, if the type was created with a color.
     *
     * @return the color as {@code 0xRRGGBB}, or {@code null}.
     */
    @Nullable
    public Integer color() {
        return this.color;
    }

    /**
     * Get the resource type default components.
     *
     * @return the default components.
     */
    @NotNull
    public ResourceComponents defaultComponents() {
        return this.defaultComponents;
    }

    /**
     * Get the canonical default variant, created once and then reused.
     *
     * @return the default variant.
     */
    @NotNull
    public ResourceVariant variant() {
        var variant = this.defaultVariant;
        if (variant == null) {
            variant = new ResourceVariant(this, this.defaultComponents);
            this.defaultVariant = variant;
        }
        return variant;
    }

    /**
     * Get a stack of the default variant.
     *
     * @param amount the amount for the stack, never negative.
     * @return the stack.
     */
    @NotNull
    public ResourceStack stack(long amount) {
        // A negative amount throws from the ResourceStack constructor.
        return new ResourceStack(variant(), amount);
    }

    @Override
    public String toString() {
        return "ResourceType[" + this.key.asString() + "]";
    }
}
