package fr.syrelia.machineengine.libs.messageflow.formatter;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import fr.syrelia.machineengine.libs.messageflow.api.MessageTypeAdapter;
import fr.syrelia.machineengine.libs.messageflow.api.PlaceholderValue;
import fr.syrelia.machineengine.libs.messageflow.configuration.ConfigurationManager;
import fr.syrelia.machineengine.libs.messageflow.logger.Logger;
import fr.syrelia.machineengine.libs.messageflow.model.AdventureBossBarMessage;
import fr.syrelia.machineengine.libs.messageflow.model.Message;
import fr.syrelia.machineengine.libs.messageflow.model.MessageType;
import fr.syrelia.machineengine.libs.messageflow.model.SimpleMessage;
import fr.syrelia.machineengine.libs.messageflow.model.SoundMessage;
import fr.syrelia.machineengine.libs.messageflow.model.TitleMessage;
import fr.syrelia.machineengine.libs.messageflow.util.PlaceholderScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.JoinConfiguration;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.minimessage.Context;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jspecify.annotations.NonNull;

/**
 * {@link MessageFormatter} backed by the Adventure API: messages become
 * {@link net.kyori.adventure.text.Component Components} (MiniMessage tags,
 * legacy {@code &} / {@code §} and {@code #RRGGBB} colours are converted to
 * MiniMessage before parsing) and are delivered through Adventure
 * {@link Audience Audiences}.
 *
 * <p>Placeholders are handled as follows:
 * <ul>
 *   <li>a placeholder inside an unclosed tag is inlined as plain text with
 *       tag-breaking characters removed;</li>
 *   <li>any other placeholder becomes an indexed {@code <mfph_N>} tag; the
 *       message is parsed into a template holding marker components, which
 *       {@link #insert} replaces by the values;</li>
 *   <li>when the markers of a template cannot be validated, MiniMessage
 *       resolves the indexed tags itself.</li>
 * </ul>
 */
public class AdventureMessageFormatter<T extends Plugin> extends MessageFormatter<T, Component> {
    /**
     * This parser has no MARKERS resolver. <mfph_N> tags are resolved here only through resolvers
     * passed per call.
     */
    private static final MiniMessage MINI_MESSAGE = MiniMessage.builder()
            .tags(TagResolver.builder().resolver(StandardTags.defaults()).build())
            .build();
    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacyAmpersand();
    /** Parsed templates for messages whose text does not depend on the
     * placeholder values (values are inserted after parsing). */
    private final Cache<String, Template> templates = CacheBuilder.newBuilder()
            .maximumSize((Long) ConfigurationManager.Setting.MESSAGE_CACHE_MAX_SIZE.getValue())
            .build();
    /** Parsed templates for messages whose text depends on resolved values
     * (inlined placeholders or text resolvers), hence small and short-lived. */
    private final Cache<String, Template> resolvedTemplates = CacheBuilder.newBuilder()
            .maximumSize(256)
            .expireAfterAccess(1, TimeUnit.MINUTES)
            .build();
    private static final String PLACEHOLDER_TAG_PREFIX = "mfph_";
    /** Marker delimiters: Unicode non-characters, unlikely to appear in real
     * text. */
    private static final char MARKER_START = '\uFDD0';
    private static final char MARKER_END = '\uFDD1';

    public AdventureMessageFormatter(@NotNull T plugin){
        super(plugin);
    }

    /**
     * Resolves indexed placeholder tags to self-closing marker text holding
     * the index; other tag names are left to the standard tags.
     */
    private static final TagResolver MARKERS = new TagResolver() {
        @Nullable
        @Override
        public Tag resolve(@NotNull String name, @NotNull ArgumentQueue arguments, @NotNull Context ctx) {
            int index = tagIndex(name);
            return index < 0 ? null : Tag.selfClosingInserting(Component.text(MARKER_START + String.valueOf(index) + MARKER_END));
        }

        @Override
        public boolean has(@NotNull String name) {
            return tagIndex(name) >= 0;
        }
    };

    /** The template parser: the {@code <mfph_N>} marker family plus the
     * standard tags. Trees holding markers are not compacted, so the markers
     * stay separate components (see {@link #hasMarker}). */
    private static final MiniMessage TEMPLATE_MINI_MESSAGE = MiniMessage.builder()
            .tags(TagResolver.builder().resolver(StandardTags.defaults()).resolver(MARKERS).build())
            .postProcessor(component -> hasMarker(component) ? component : component.compact())
            .build();

    /**
     * A parsed template: {@code component} is null when its markers could not
     * be validated; {@code markers} tells whether the component holds markers
     * to replace with each call's values.
     */
    private record Template(@Nullable Component component, boolean markers) {
        @Nullable
        public Component component() {
            return component;
        }
    }

    private static final PlainTextComponentSerializer PLAIN_SERIALIZER = PlainTextComponentSerializer.plainText();

    /** {@code net.kyori.adventure.text.VirtualComponent}, or null when the
     * running Adventure version lacks it. Its instances are treated as opaque
     * when counting markers. */
    @Nullable
    private static final Class<?> VIRTUAL_COMPONENT = findClass("net.kyori.adventure.text.VirtualComponent");

    @Nullable
    private static Class<?> findClass(@NotNull String name) {
        try {
            // Passing false loads the class without running its static initializer. LinkageError
            // also covers a class that exists but cannot be linked.
            return Class.forName(name, false, Component.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    @Override
    protected Component load(@NotNull String message) {
        return MINI_MESSAGE.deserialize(colorMiniMessage(message));
    }

    @Override
    @NotNull
    public Component format(@Nullable String message, @Nullable Player player, @NotNull Placeholder placeholders) {
        if (message == null) {
            return empty();
        }
        // No placeholders and no applicable text resolver: the parsed message
        // is cached as is, like load().
        if (placeholders.isEmpty() && (textResolverRegistry == null || !textResolverRegistry.canResolve(message, player, placeholders))) {
            return this.cache.getUnchecked(message);
        }
        PlaceholderTags tags = new PlaceholderTags(message, player, placeholders);
        String tagged = PlaceholderScanner.replace(message, tags);
        // The order matters. Placeholders become tags first, then text resolvers run on the tagged
        // text, then stray delimiters are removed. Only markers produced by MARKERS can then reach
        // the parser.
        String text = stripMarkers(applyResolvers(tagged, player, placeholders));
        List<Component> values = tags.values();
        // When nothing was inlined and no resolver changed the text, the key holds only tag
        // indexes, not values. Such templates are shared across calls. Otherwise the key embeds
        // values and goes to the small expiring cache.
        Cache<String, Template> cache = tags.inlined() || !text.equals(tagged) ? this.resolvedTemplates : this.templates;
        Template template = cache.getIfPresent(text);
        // getIfPresent and put are separate steps, so concurrent callers may each parse the same
        // text. Parsing is deterministic, so either result can be stored.
        if (template == null) {
            template = parseTemplate(text);
            cache.put(text, template);
        }
        if (template.component() == null) {
            // The markers could not be validated: let MiniMessage resolve the
            // indexed placeholder tags itself.
            TagResolver.Builder resolvers = TagResolver.builder();
            for (int i = 0; i < values.size(); i++) {
                resolvers.resolver(net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.component(PLACEHOLDER_TAG_PREFIX + i, values.get(i)));
            }
            // Here the text still holds the <mfph_N> tags. Each index i is bound to values.get(i),
            // matching the numbering assigned in PlaceholderTags.
            return MINI_MESSAGE.deserialize(colorMiniMessage(text), resolvers.build());
        }
        if (!template.markers()) {
            // Fully static after context resolution: the template is the
            // Component (already compacted at parse time).
            return template.component();
        }
        // Replace the markers with the values, then merge adjacent text.
        return insert(template.component(), values).compact();
    }

    /**
     * Clears the parsed-message cache and both template caches.
     */
    @Override
    public void clearCache() {
        super.clearCache();
        this.templates.invalidateAll();
        this.resolvedTemplates.invalidateAll();
    }

    /**
     * Removes marker characters from the text, so the only markers in a
     * template are the ones produced by the placeholder tags.
     */
    @NotNull
    private static String stripMarkers(@NotNull String text) {
        // Text without either delimiter is returned as the same instance.
        if (text.indexOf(MARKER_START) < 0 && text.indexOf(MARKER_END) < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != MARKER_START && c != MARKER_END) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Parses a template (markers inline) and validates it: the markers are
     * used only if every indexed tag of the text survived parsing as its own
     * marker component. Otherwise the template has no component and each
     * call falls back to MiniMessage's placeholder resolution.
     */
    @NotNull
    private static Template parseTemplate(@NotNull String text) {
        Component parsed = TEMPLATE_MINI_MESSAGE.deserialize(colorMiniMessage(text));
        int expected = countTags(text);
        int found = countMarkers(parsed);
        // Found is -1 when a virtual component hides its children. With no tags expected, that
        // case is still treated as static.
        if (expected == 0 && found <= 0) {
            // No placeholder tag and no marker: the template is static.
            return new Template(parsed, false);
        }
        // A virtual component anywhere in the template hides its children
        // (found < 0): markers may have been materialized into it.
        return found == expected ? new Template(parsed, true) : new Template(null, true);
    }

    /** Indexed placeholder tags present in the source message. */
    private static int countTags(@NotNull String text) {
        int count = 0;
        // The next search starts at the '>' that closed the previous tag. An unterminated "<mfph_"
        // ends the count, because no later tag can close. Example: "<mfph_0> x <mfph_1>" counts 2,
        // and "<mfph_0" counts 0.
        for (int from = 0, close; (from = text.indexOf('<' + PLACEHOLDER_TAG_PREFIX, from)) >= 0; from = close) {
            close = text.indexOf('>', from);
            if (close < 0) {
                break;
            }
            // The name runs from after '<' to before '>'. A tag with arguments such as
            // "<mfph_0:x>" is not counted, because ':' fails the digits-only check in tagIndex.
            if (tagIndex(text.substring(from + 1, close)) >= 0) {
                count++;
            }
        }
        return count;
    }

    /** True if any marker text component exists anywhere in the tree. */
    private static boolean hasMarker(@NotNull Component component) {
        if (markerIndex(component) >= 0) {
            return true;
        }
        for (Component child : component.children()) {
            if (hasMarker(child)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts marker components in the tree, recursively. Returns {@code -1}
     * as soon as a virtual component appears: its contents are not walked,
     * so marker placement is unknown.
     */
    private static int countMarkers(@NotNull Component component) {
        if (VIRTUAL_COMPONENT != null && VIRTUAL_COMPONENT.isInstance(component)) {
            // A virtual component's children are not walked, so any marker placement inside it is
            // unknown. The -1 forces the fallback.
            return -1;
        }
        if (markerIndex(component) >= 0) {
            return 1;
        }
        int count = 0;
        for (Component child : component.children()) {
            int markers = countMarkers(child);
            // The -1 propagates upward so the whole template counts as unknown.
            if (markers < 0) {
                return -1;
            }
            count += markers;
        }
        return count;
    }

    /**
     * Replaces marker components by the placeholder values, preserving the
     * template styling. Recursive; unchanged subtrees are reused.
     */
    @NotNull
    private static Component insert(@NotNull Component component, @NotNull List<Component> values) {
        int index = markerIndex(component);
        if (index >= 0) {
            // A marker index with no matching value is written back as its tag text rather than
            // throwing.
            return index < values.size() ? values.get(index) : Component.text("<" + PLACEHOLDER_TAG_PREFIX + index + '>');
        }
        List<Component> children = component.children();
        List<Component> replaced = null;
        for (int i = 0; i < children.size(); i++) {
            Component child = children.get(i);
            Component inserted = insert(child, values);
            // Identity comparison works because insert returns the same instance for any subtree
            // without markers. The list is copied only at the first change.
            if (inserted != child) {
                if (replaced == null) {
                    replaced = new ArrayList<>(children);
                }
                replaced.set(i, inserted);
            }
        }
        // Adventure components are immutable, so children(replaced) builds a new node. The cached
        // template is never altered and can serve every call.
        return replaced != null ? component.children(replaced) : component;
    }

    /** Index encoded by a marker component, or -1. A marker is a TextComponent
     * made of the two non-characters around the digits, with no children and
     * no style. */
    private static int markerIndex(@NotNull Component component) {
        // Markers come from Tag.selfClosingInserting(Component.text(...)), so they have no style
        // and no children. Any styled or merged text is never taken for a marker.
        if (component instanceof TextComponent text && component.children().isEmpty() && component.style().isEmpty()) {
            String content = text.content();
            int length = content.length();
            // Length of at least 3 means at least one digit sits between the two delimiters.
            if (length >= 3 && content.charAt(0) == MARKER_START && content.charAt(length - 1) == MARKER_END) {
                return parseIndex(content, 1, length - 1);
            }
        }
        return -1;
    }

    /** Index of an indexed placeholder tag name, or -1. */
    private static int tagIndex(@NotNull String name) {
        if (!name.startsWith(PLACEHOLDER_TAG_PREFIX)) {
            return -1;
        }
        return parseIndex(name, PLACEHOLDER_TAG_PREFIX.length(), name.length());
    }

    /** Parses {@code s[from..to)} as a non-negative int without allocating, or
     * -1 if not a well-formed N (digits only, at most six of them). */
    private static int parseIndex(@NotNull String s, int from, int to) {
        // A limit of six digits keeps the value at most 999999, so value * 10 cannot overflow an
        // int.
        if (from >= to || to - from > 6) {
            return -1;
        }
        int value = 0;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }

    /**
     * Resolves the placeholders of one message while
     * {@link PlaceholderScanner} scans it, tracking how deep inside unclosed
     * tags each placeholder starts: at depth 0 the value gets an indexed
     * {@code <mfph_N>} tag (one index per distinct key), otherwise it is
     * inlined as plain text with tag-breaking characters removed.
     */
    private static final class PlaceholderTags implements PlaceholderScanner.Resolver {
        private final String message;
        private final Player player;
        private final Placeholder placeholders;
        /** name → index, one evaluation per name; lazily allocated. */
        private Map<String, Integer> indexes;
        private List<Component> values;
        private int tagDepth;
        /** Last index scanned by {@link #tagDepth}. */
        private int scanned;
        private boolean inlined;

        PlaceholderTags(@NotNull String message, @Nullable Player player, @NotNull Placeholder placeholders) {
            this.message = message;
            this.player = player;
            this.placeholders = placeholders;
        }

        @Override
        @Nullable
        public String resolve(@NotNull String key, int start) {
            // Tag depth at the start of this placeholder, computed
            // incrementally over the text since the previous one.
            this.tagDepth = tagDepth(this.message, this.scanned, start, this.tagDepth);
            this.scanned = start;
            Component component = component(key);
            if (component == null) {
                return null;
            }
            if (this.tagDepth > 0) {
                // Inside a tag: the value becomes inert plain text.
                this.inlined = true;
                // Setting inlined routes the resulting text to resolvedTemplates, since the value
                // is now part of the cache key.
                return stripTagBreaking(PLAIN_SERIALIZER.serialize(component));
            }
            if (this.indexes == null) {
                this.indexes = new HashMap<>(4);
                this.values = new ArrayList<>(4);
            }
            // One index per distinct key, and each value is evaluated once. Example: "%a% %b% %a%"
            // becomes "<mfph_0> <mfph_1> <mfph_0>" with values [a, b].
            Integer index = this.indexes.get(key);
            if (index == null) {
                // Indexes are assigned as 0..n-1 in first-seen order, so an index is also the
                // value's position in values.
                index = this.values.size();
                this.indexes.put(key, index);
                this.values.add(component);
            }
            return '<' + PLACEHOLDER_TAG_PREFIX + index + '>';
        }

        @Nullable
        private Component component(@NotNull String key) {
            PlaceholderValue value = this.placeholders.get(key);
            if (value != null) {
                return toComponent(key, value, this.player);
            }
            // Only dotted keys can be modifier placeholders. Returning null reports that the key
            // has no value.
            if (key.indexOf('.') < 0) {
                return null;
            }
            // Modifier placeholders resolve to plain text from their base value.
            String text = PlaceholderModifiers.resolve(key, k -> {
                PlaceholderValue base = this.placeholders.get(k);
                // toComponent never returns null, so a base with a value always yields text.
                return base == null ? null : PLAIN_SERIALIZER.serialize(toComponent(k, base, this.player));
            });
            return text != null ? Component.text(text) : null;
        }

        boolean inlined() {
            return this.inlined;
        }

        @NotNull
        List<Component> values() {
            // Without any depth-0 placeholder, values is an empty immutable list.
            return this.values != null ? this.values : List.of();
        }
    }

    /**
     * Removes the characters that could open, close or escape a tag or an
     * attribute, or introduce a placeholder or legacy code, from a value
     * inlined inside a tag.
     */
    @NotNull
    private static String stripTagBreaking(@NotNull String text) {
        StringBuilder out = null;
        for (int i = 0, length = text.length(); i < length; i++) {
            char c = text.charAt(i);
            boolean breaking = c == '<' || c == '>' || c == '\'' || c == '"' || c == '\\'
                    || c == '%' || c == '&' || c == LegacyComponentSerializer.SECTION_CHAR;
            // The builder is created only at the first breaking character, with the clean prefix
            // copied. Text with none is returned as the same instance. Example: "a<b>" becomes
            // "ab".
            if (breaking && out == null) {
                out = new StringBuilder(length).append(text, 0, i);
            } else if (!breaking && out != null) {
                out.append(c);
            }
        }
        return out != null ? out.toString() : text;
    }

    /**
     * Advances the unclosed-tag depth over {@code message[from..to)}.
     * Backslash escapes skip the next character; '>' outside a tag is literal.
     */
    private static int tagDepth(@NotNull String message, int from, int to, int depth) {
        for (int i = from; i < to; i++) {
            char c = message.charAt(i);
            // A backslash consumes the following character, so "\<" does not open a tag.
            if (c == '\\') {
                i++;
            } else if (c == '<') {
                depth++;
            } else if (c == '>' && depth > 0) {
                depth--;
            }
        }
        return depth;
    }

    @NotNull
    private static Component toComponent(@NotNull String key, @NotNull PlaceholderValue value, @Nullable Player player) {
        if (value instanceof PlaceholderValue.ComponentValue(Component component)) {
            return component;
        }
        try {
            // When evaluation throws, the raw "%key%" text is shown instead.
            return Component.text(value.evaluate(player));
        } catch (Exception e) {
            return Component.text("%" + key + "%");
        }
    }

    @Override
    @NotNull
    protected String plain(@NotNull Component formatted) {
        return PLAIN_SERIALIZER.serialize(formatted);
    }

    @Override
    @NotNull
    protected Component join(@NotNull List<Component> lines) {
        // A single line is returned as is, without a join wrapper.
        return lines.size() == 1 ? lines.getFirst() : Component.join(JoinConfiguration.newlines(), lines);
    }

    /**
     * Parses MiniMessage content without any placeholder evaluation.
     */
    @NotNull
    public Component getComponent(@Nullable String message) {
        return getComponent(message, null, Placeholder.empty());
    }

    /**
     * Parses MiniMessage content for the given player.
     */
    @NotNull
    public Component getComponent(@Nullable String message, @Nullable Player player) {
        return getComponent(message, player, Placeholder.empty());
    }

    @NotNull
    public Component getComponent(@Nullable String message, @NotNull Placeholder placeholders) {
        return getComponent(message, null, placeholders);
    }

    @NotNull
    public Component getComponent(
        @Nullable String message,
        @Nullable Player player,
        @NotNull Placeholder placeholders
    ) {
        // Blank text also yields an empty component, whereas format only checks for null.
        if (message == null || message.isBlank()) {
            return empty();
        }
        return format(message, player, placeholders);
    }

    @NotNull
    public String serialize(@NotNull Component component) {
        return MINI_MESSAGE.serialize(component);
    }

    /**
     * Formats the message to text with legacy {@code &} color codes, for APIs
     * that need a legacy String.
     */
    @Override
    @NotNull
    public String getLegacyColoredMessage(@NotNull String message, @Nullable Player player, @NotNull Placeholder placeholders) {
        return LEGACY_SERIALIZER.serialize(format(message, player, placeholders));
    }

    @Override
    protected @NonNull Component empty() { return Component.empty(); }

    private static final int MAX_HEX_COLOR_LENGTH = 6;

    /**
     * Converts legacy color formats to MiniMessage: {@code &0-f…} /
     * {@code §} codes to the named MiniMessage tags, {@code #RRGGBB} to
     * {@code <#RRGGBB>}, and the legacy hex forms ({@code &#RRGGBB},
     * {@code §x§R§R§G§G§B§B}) to {@code <#RRGGBB>}. Content already written
     * with MiniMessage tags passes through unchanged; the message is returned
     * as is when nothing is convertible.
     */
    @NotNull
    static String colorMiniMessage(@NotNull String message) {
        int length = message.length();
        int i = 0;
        // Fast path: bail out before allocating when nothing is convertible.
        while (i < length) {
            char c = message.charAt(i);
            // Without '&', '§' or '#' nothing can convert, so the original string is returned
            // unchanged.
            if (c == '&' || c == LegacyComponentSerializer.SECTION_CHAR || c == '#') {
                break;
            }
            i++;
        }
        if (i == length) {
            return message;
        }
        StringBuilder out = new StringBuilder(length + 16).append(message, 0, i);
        while (i < length) {
            char c = message.charAt(i);
            // A trailing '&' or '§' with no code after it is copied literally.
            if ((c == '&' || c == LegacyComponentSerializer.SECTION_CHAR) && i + 1 < length) {
                char code = message.charAt(i + 1);
                if (c == LegacyComponentSerializer.SECTION_CHAR && code == 'x' && isSectionHex(message, i + 2)) {
                    // §x§R§G§B§R§G§B
                    out.append("<#");
                    // The hex digits sit at every second position after "§x§": i+3, i+5 … i+13.
                    // The whole form is 2 + 6×2 = 14 characters. Example: "§x§f§f§0§0§0§0" becomes
                    // "<#ff0000>".
                    for (int h = i + 3; h < i + 14; h += 2) {
                        out.append(message.charAt(h));
                    }
                    out.append('>');
                    i += 14;
                    continue;
                }
                if (c == '&' && code == '#' && isHex(message, i + 2)) {
                    // &#RRGGBB
                    out.append('<').append(message, i + 1, i + 1 + MAX_HEX_COLOR_LENGTH + 1).append('>');
                    i += 2 + MAX_HEX_COLOR_LENGTH;
                    continue;
                }
                // An unknown code such as "&z" falls through, so the '&' is kept and the next
                // character is handled on the next pass.
                String name = colorName(code);
                if (name != null) {
                    out.append('<').append(name).append('>');
                    i += 2;
                    continue;
                }
            } else if (c == '#' && isHex(message, i + 1) && !afterTagStart(out)) {
                // Bare #RRGGBB, unless it already sits inside a tag.
                out.append('<').append(message, i, i + 1 + MAX_HEX_COLOR_LENGTH).append('>');
                i += 1 + MAX_HEX_COLOR_LENGTH;
                continue;
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    /** True when a '#' appended now would sit inside an open MiniMessage tag
     * ('<', ':' separator, or '/' of a closing tag). */
    private static boolean afterTagStart(@NotNull StringBuilder out) {
        int n = out.length();
        if (n == 0) {
            return false;
        }
        char previous = out.charAt(n - 1);
        // The check uses what has already been written. Examples that stay unchanged: "<#ff0000>",
        // "<color:#ff0000>" and "</#ff0000>". The n > 1 guard protects the look-back for "</".
        return previous == '<' || previous == ':' || (previous == '/' && n > 1 && out.charAt(n - 2) == '<');
    }

    /** True if a six-hex-digit RRGGBB sequence starts at {@code from}. */
    private static boolean isHex(@NotNull String s, int from) {
        // Too few characters remaining means no colour, which also keeps charAt in bounds.
        if (from + MAX_HEX_COLOR_LENGTH > s.length()) {
            return false;
        }
        for (int i = from; i < from + MAX_HEX_COLOR_LENGTH; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /** True if {@code §R§R§G§G§B§B} (legacy hex form) starts at {@code from}. */
    private static boolean isSectionHex(@NotNull String s, int from) {
        // The legacy form needs twelve characters: six pairs of '§' and a hex digit.
        if (from + 2 * MAX_HEX_COLOR_LENGTH > s.length()) {
            return false;
        }
        for (int i = from; i < from + 2 * MAX_HEX_COLOR_LENGTH; i += 2) {
            if (s.charAt(i) != LegacyComponentSerializer.SECTION_CHAR || Character.digit(s.charAt(i + 1), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private static String colorName(char code) {
        // Codes are case-insensitive, so "&A" and "&a" both give "<green>".
        return switch (Character.toLowerCase(code)) {
            case '0' -> "black";
            case '1' -> "dark_blue";
            case '2' -> "dark_green";
            case '3' -> "dark_aqua";
            case '4' -> "dark_red";
            case '5' -> "dark_purple";
            case '6' -> "gold";
            case '7' -> "gray";
            case '8' -> "dark_gray";
            case '9' -> "blue";
            case 'a' -> "green";
            case 'b' -> "aqua";
            case 'c' -> "red";
            case 'd' -> "light_purple";
            case 'e' -> "yellow";
            case 'f' -> "white";
            case 'k' -> "obfuscated";
            case 'l' -> "bold";
            case 'm' -> "strikethrough";
            case 'n' -> "underlined";
            case 'o' -> "italic";
            case 'r' -> "reset";
            default -> null;
        };
    }

    private void sendComponents(
        @NotNull Collection<? extends Audience> audiences,
        @NotNull SimpleMessage message,
        boolean enablePrefix,
        @Nullable String prefix,
        @NotNull Placeholder placeholders,
        @NotNull BiConsumer<Audience, Component> sendAction
    ) {
        List<String> messages = message.messages();
        // Nothing is sent when every line is null or blank.
        if (messages.isEmpty() || messages.stream().allMatch(s -> s == null || s.isBlank())) {
            return;
        }
        perAudienceOrShared(
            audiences,
            messages, placeholders,
            enablePrefix && prefix != null ? prefix : null,
            sendAction);
    }

    // --- Typed send methods ---

    @Override
    public void sendTitle(
        @NotNull Collection<? extends @NotNull Player> players,
        @Nullable String title,
        @Nullable String subtitle,
        int fadeIn,
        int stay,
        int fadeOut,
        @NotNull Placeholder placeholders
    ) {
        if (players.isEmpty()) {
            return;
        }
        if (isPlayerDependent(title, placeholders) || isPlayerDependent(subtitle, placeholders)) {
            players.forEach(player -> player.showTitle(buildTitle(title, subtitle, fadeIn, stay, fadeOut, player, placeholders)));
        } else {
            // Built once with a null player and shown to all when neither text depends on the
            // player.
            Title shared = buildTitle(title, subtitle, fadeIn, stay, fadeOut, null, placeholders);
            players.forEach(player -> player.showTitle(shared));
        }
    }

    @Override
    public void sendActionBar(
        @NotNull Collection<? extends @NotNull Player> players,
        @Nullable String message,
        @NotNull Placeholder placeholders
    ) {
        sendActionBar(players, message, false, placeholders);
    }

    @Override
    public void sendActionBar(
        @NotNull Collection<? extends @NotNull Player> players,
        @Nullable String message,
        boolean prefix,
        @NotNull Placeholder placeholders
    ) {
        if (message == null || players.isEmpty()) {
            return;
        }
        // The prefix is joined before formatting, so its tags and colours are parsed together with
        // the message.
        String text = prefix ? this.prefix + message : message;
        perAudienceOrShared(players, text, placeholders, Audience::sendActionBar);
    }

    @Override
    public void broadcastActionBar(@Nullable String message, boolean prefix, @NotNull Placeholder placeholders) {
        sendActionBar(Bukkit.getOnlinePlayers(), message, prefix, placeholders);
    }

    @Override
    public void sendMessage(
            @NotNull Collection<? extends CommandSender> senders,
            @Nullable String message,
            boolean prefix,
            @NotNull Placeholder placeholders
    ) {
        if (message == null || senders.isEmpty()) {
            return;
        }
        String text = prefix ? this.prefix + message : message;
        perAudienceOrShared(senders, text, placeholders, Audience::sendMessage);
    }

    @Override
    public void broadcast(@Nullable String message, boolean prefix, @NotNull Placeholder placeholders) {
        sendMessage(Bukkit.getOnlinePlayers(), message, prefix, placeholders);
    }

    // --- Message adapter dispatch ---

    @Override
    protected void dispatch(
            @NotNull List<? extends MessageTypeAdapter> adapters,
            @NotNull Collection<? extends CommandSender> audiences,
            @Nullable Predicate<CommandSender> recipients,
            boolean prefix,
            @NotNull Placeholder placeholders
    ) {
        for (MessageTypeAdapter messageAdapter : adapters) {
            Collection<? extends CommandSender> resolvedAudiences =
                    keep(resolveRecipients(messageAdapter, audiences), recipients);
            if (resolvedAudiences.isEmpty()) {
                continue;
            }
            switch (messageAdapter.messageType()) {
                case TITLE -> {
                    if (messageAdapter instanceof TitleMessage tm) {
                        String title = tm.title();
                        String subtitle = tm.subtitle();
                        int fadeIn = tm.fadeIn();
                        int stay = tm.stay();
                        int fadeOut = tm.fadeOut();
                        if (isPlayerDependent(title, placeholders) || isPlayerDependent(subtitle, placeholders)) {
                            resolvedAudiences.forEach(a -> {
                                // Audiences that are not players, such as the console, are
                                // formatted with a null player.
                                Player player = a instanceof Player p ? p : null;
                                a.showTitle(buildTitle(title, subtitle, fadeIn, stay, fadeOut, player, placeholders));
                            });
                        } else {
                            Title shared = buildTitle(title, subtitle, fadeIn, stay, fadeOut, null, placeholders);
                            resolvedAudiences.forEach(a -> a.showTitle(shared));
                        }
                    }
                }
                case TCHAT -> {
                    if (messageAdapter instanceof SimpleMessage sm) {
                        sendComponents(resolvedAudiences, sm, prefix, this.prefix, placeholders, Audience::sendMessage);
                    }
                }
                case ACTION_BAR -> {
                    if (messageAdapter instanceof SimpleMessage sm) {
                        sendComponents(resolvedAudiences, sm, prefix, this.prefix, placeholders, Audience::sendActionBar);
                    }
                }
                case BOSS_BAR -> {
                    if (messageAdapter instanceof AdventureBossBarMessage abm) {
                        String title = abm.title();
                        BossBar.Color color = abm.color();
                        BossBar.Overlay overlay = abm.overlay();
                        Set<BossBar.Flag> flags = abm.flags();
                        long duration = abm.duration();
                        float progress = abm.progress();
                        if (isPlayerDependent(title, placeholders)) {
                            resolvedAudiences.forEach(a -> {
                                Player player = a instanceof Player p ? p : null;
                                BossBar bar = BossBar.bossBar(format(title, player, placeholders), progress, color, overlay, flags);
                                runFor(a, () -> a.showBossBar(bar));
                                scheduleHideBossBar(duration, a, Audience::hideBossBar, bar);
                            });
                        } else {
                            BossBar bar = BossBar.bossBar(format(title, null, placeholders), progress, color, overlay, flags);
                            resolvedAudiences.forEach(a -> runFor(a, () -> a.showBossBar(bar)));
                            // One bar instance is shared by every audience and hidden for all of
                            // them after the duration.
                            scheduleHideBossBar(duration, resolvedAudiences, Audience::hideBossBar, bar);
                        }
                    }
                }
                case WITHOUT_PREFIX -> {
                    if (messageAdapter instanceof SimpleMessage sm) {
                        sendComponents(resolvedAudiences, sm, false, null, placeholders, Audience::sendMessage);
                    }
                }
                case BROADCAST -> {
                    if (messageAdapter instanceof SimpleMessage sm) {
                        // The broadcast recipients are recomputed from the original audiences, not
                        // from resolvedAudiences. They are still filtered by the recipients
                        // predicate.
                        Collection<? extends CommandSender> everyone = keep(
                                resolveRecipients(true, sm.sendToConsole(), sm.excludeSenders(), audiences), recipients);
                        sendComponents(everyone, sm, prefix, this.prefix, placeholders, Audience::sendMessage);
                    }
                }
                case SOUND -> {
                    if (messageAdapter instanceof SoundMessage soundMessage) {
                        // Sounds reach only Player audiences; other senders are dropped.
                        playSound(resolvedAudiences.stream().filter(a -> a instanceof Player).map(a -> (Player) a).toList(), soundMessage);
                    }
                }
            }
        }
    }

    // Console message with the log type prefix: only TChat adapters are sent
    @Override
    public void sendMessage(
            @NotNull Message message,
            @NotNull Logger.LogType logType,
            @NotNull ConsoleCommandSender sender,
            @NotNull Placeholder placeholders
    ) {
        String prefix = Logger.getPrefix(logType);
        for (MessageTypeAdapter adapter : message.loaded()) {
            // Only TCHAT adapters reach the console, always with the log-type prefix.
            if (adapter.messageType() == MessageType.TCHAT && adapter instanceof SimpleMessage sm) {
                sendComponents(Collections.singleton(sender), sm, true, prefix, placeholders, Audience::sendMessage);
            }
        }
    }

    private Title buildTitle(
            @Nullable String titleText,
            @Nullable String subtitleText,
            int fadeIn,
            int stay,
            int fadeOut,
            @Nullable Player player,
            @NotNull Placeholder placeholders
    ) {
        return Title.title(
                format(titleText, player, placeholders),
                format(subtitleText, player, placeholders),
                Title.Times.times(
                        Duration.ofMillis(fadeIn * 50L),
                        Duration.ofMillis(stay * 50L),
                        Duration.ofMillis(fadeOut * 50L)
                )
        );
    }
}
