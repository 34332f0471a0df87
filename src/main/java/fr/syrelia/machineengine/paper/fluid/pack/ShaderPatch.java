/*
 * Rewrites the source of a block vertex shader and its fragment shader so that sprites recognised
 * as water are redrawn with a fluid decoded from the vertex color. vertex() captures the original
 * lighting expression. It inserts varyings, constants built from Constants and GLSL helpers after
 * the texture-coordinate output, then adds a per-vertex body after that coordinate's assignment.
 * The body finds the sprite, either through a grid encoded in the atlas alpha or through a marker
 * alpha, and splits the vertex color into key, share and shade varyings. fragment() declares the
 * same varyings as inputs and replaces the single color line with a branch that draws the fluid on
 * those sprites and keeps the original expression elsewhere. Dialect supplies each shader family's
 * identifiers, and every anchor line must match exactly once or a MismatchException is thrown.
 */
package fr.syrelia.machineengine.paper.fluid.pack;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adapte les shaders vanilla (ou ceux de Sodium) pour qu'ils colorient nos sprites
 * d'eau selon le fluide mêlé à la couleur de l'eau.
 */
public final class ShaderPatch {

    /** L'alpha qui marque un texel d'eau à colorier en mode teinture seule. */
    public static final int TINT_MARKER = 0xB3;

    /** Une sortie déclarée avec sa location. */
    private static final Pattern LOCATION = Pattern.compile("layout\\(location = (\\d+)\\) out ");

    /**
     * Les fonctions ajoutées au vertex shader : lecture de la grille dans l'alpha de
     * l'atlas et décomposition de la couleur de l'eau.
     */
    private static final String VERTEX_FUNCTIONS = """
            int meAlpha(ivec2 p) {
                return int(texelFetch(Sampler0, p, 0).a * 255.0 + 0.5) - 128;
            }

            bool meInside(ivec2 p, ivec2 size) {
                return p.x >= 0 && p.y >= 0 && p.x < size.x && p.y < size.y;
            }

            // The grid frame texel t belongs to (TextureGrid): 0 none, 1 still, 2 flowing; its corner in origin.
            int meFind(ivec2 t, ivec2 size, out ivec2 origin) {
                origin = ivec2(0);
                if (!meInside(t, size)) return 0;
                int a = meAlpha(t);
                if (a < 0) return 0;
                int tag = a >> 5;
                ivec2 base = t - ivec2(tag & 1, tag >> 1);
                if (!meInside(base, size) || !meInside(base + ivec2(1, 1), size)) return 0;
                int v0 = meAlpha(base);
                int v1 = meAlpha(base + ivec2(1, 0));
                int v2 = meAlpha(base + ivec2(0, 1));
                int v3 = meAlpha(base + ivec2(1, 1));
                if (v0 < 0 || v1 < 0 || v2 < 0 || v3 < 0 || (v0 >> 5) != 0 || (v1 >> 5) != 1 || (v2 >> 5) != 2 || (v3 >> 5) != 3) return 0;
                int flow = (v0 >> 4) & 1;
                int x = (v0 & 15) | ((v1 & 31) << 4);
                int y = (v2 & 31) | ((v3 & 31) << 5);
                if ((x & 1) != 0 || (y & 1) != 0) return 0;
                origin = base - ivec2(x, y);
                // The frame's corner must read (0, 0) and the block to its right (2, 0): rejects padding copies.
                if (!meInside(origin, size) || !meInside(origin + ivec2(2, 1), size)) return 0;
                if (meAlpha(origin) != 16 * flow || meAlpha(origin + ivec2(1, 0)) != 32 || meAlpha(origin + ivec2(0, 1)) != 64
                        || meAlpha(origin + ivec2(1, 1)) != 96 || meAlpha(origin + ivec2(2, 0)) != 16 * flow + 2) return 0;
                return flow + 1;
            }

            // Best c = x * A + y * B with x, y >= 0; returns the error relative to c.
            float meFit(vec3 c, vec3 A, vec3 B, out float x, out float y) {
                float aa = dot(A, A);
                float ab = dot(A, B);
                float bb = dot(B, B);
                float ac = dot(A, c);
                float bc = dot(B, c);
                float det = aa * bb - ab * ab;
                if (abs(det) < 1e-6) {
                    x = 0.0;
                    y = bc / bb;
                } else {
                    x = (ac * bb - bc * ab) / det;
                    y = (bc * aa - ac * ab) / det;
                }
                if (x < 0.0) { x = 0.0; y = max(bc / bb, 0.0); }
                if (y < 0.0) { y = 0.0; x = max(ac / aa, 0.0); }
                return length(c - x * A - y * B) / max(length(c), 1e-4);
            }

            // Splits a water color (simulated on the whole chain): plain water (one biome
            // water, or a blend of two) stays as it is; a key blended with the neutral water is that fluid
            // with its share; anything else is neutral water at the same brightness, never a guessed fluid.
            void meUnmix(vec3 c) {
                float len = max(length(c), 1e-4);
                float x;
                float y;
                for (int i = 0; i < ME_BG_COUNT; i++) {
                    vec3 w = ME_BG[i];
                    if (length(c - (dot(w, c) / dot(w, w)) * w) / len < ME_PLAIN_TOL) { meWhy = 1.0; return; }
                    for (int j = i + 1; j < ME_BG_COUNT; j++) {
                        if (meFit(c, w, ME_BG[j], x, y) < ME_PLAIN_TOL) { meWhy = 1.0; return; }
                    }
                }
                float best = ME_KEY_TOL;
                int bestK = 0;
                float bestShare = 0.0;
                float bestShade = 1.0;
                for (int k = 0; k < ME_KEY_COUNT; k++) {
                    float r = meFit(c, ME_KEY[k], ME_NEUTRAL, x, y);
                    if (r < best && x > 0.0) {
                        best = r;
                        bestK = k + 1;
                        bestShare = x / (x + y);
                        bestShade = x + y;
                    }
                }
                if (bestK > 0 && bestShare >= ME_CUT) {
                    meShare = bestShare;
                    meKeyShare = float(bestK) * bestShare;
                    meShade = bestShade;
                    meBg = bestShade * ME_NEUTRAL;
                    meWhy = 3.0;
                } else {
                    meBg = ME_NEUTRAL * (dot(c, vec3(1.0)) / dot(ME_NEUTRAL, vec3(1.0)));
                    meWhy = 2.0;
                }
            }
            """;

    /**
     * Le corps ajouté au vertex shader après l'affectation des coordonnées de texture ;
     * {@code @LIGHT@} reçoit l'expression d'éclairage du shader d'origine.
     */
    private static final String VERTEX_MAIN = """
            // ---- MachineEngine world fluids ----
            meSprite = 0.0;
            meOrigin = vec2(0.0);
            meRel = vec2(0.0);
            meShare = 0.0;
            meKeyShare = 0.0;
            meBg = Color.rgb;
            meShade = 1.0;
            meWhy = 0.0;
            #ifdef OIT_ALPHA_ONLY
            meLight = vec3(1.0);
            #else
            meLight = (@LIGHT@).rgb;
            #endif
            ivec2 meSize = textureSize(Sampler0, 0);
            vec2 meTexel = UV0 * vec2(meSize);
            // The vertex sits on a texel edge: one of the four texels around it is inside the sprite.
            for (int i = 0; i < 4; i++) {
                vec2 meOffset = vec2((i & 1) == 0 ? 0.5 : -0.5, i < 2 ? 0.5 : -0.5);
            #if ME_GRID_MODE
                ivec2 meCorner;
                int meFound = meFind(ivec2(floor(meTexel + meOffset)), meSize, meCorner);
                if (meFound > 0) {
                    meSprite = float(meFound);
                    meOrigin = vec2(meCorner);
                    meRel = (meTexel - meOrigin) / (float(ME_GRID) * (meFound == 2 ? 32.0 : 16.0));
                    meUnmix(Color.rgb);
                    break;
                }
            #else
                // Tint only: the water textures carry the marker alpha.
                ivec2 meProbe = ivec2(floor(meTexel + meOffset));
                if (meInside(meProbe, meSize) && int(texelFetch(Sampler0, meProbe, 0).a * 255.0 + 0.5) == ME_MARKER) {
                    meSprite = 1.0;
                    meUnmix(Color.rgb);
                    break;
                }
            #endif
            }
            // ---- end world fluids ----
            """;

    /**
     * Branche du fragment shader en teinture seule ; {@code @SAMPLE@} reçoit
     * l'échantillon du shader d'origine.
     */
    private static final String FRAGMENT_TINT = """
            // ---- MachineEngine world fluids (tint only) ----
            if (meSprite > 0.5) {
                vec4 meBase = @SAMPLE@;
                int meK = meShare > 0.001 ? int(meKeyShare / meShare + 0.5) : 0;
                float meT = meK == 0 ? 0.0 : ME_EDGE(meShare);
                vec4 meWater = vec4(meBase.rgb * meBg * meLight, ME_ALPHA[0] * vertexColor.a);
                if (meT > 0.0) {
                    vec3 meLit = max(meLight, vec3(ME_GLOW[meK]));
                    vec4 meFluid = vec4(meBase.rgb * ME_TINT[meK] * meShade * meLit, ME_ALPHA[meK] * vertexColor.a);
                    color = meT >= 1.0 ? meFluid : mix(meWater, meFluid, meT);
                } else {
                    color = meWater;
                }@MODULATE@""";

    /** Le même, avec la texture du fluide lue dans la grille. */
    private static final String FRAGMENT_FLUID = """
            // ---- MachineEngine world fluids ----
            if (meSprite > 0.5) {
                int meK = meShare > 0.001 ? int(meKeyShare / meShare + 0.5) : 0;
                float meT = meK == 0 ? 0.0 : ME_EDGE(meShare);
                float meTile = meSprite > 1.5 ? 32.0 : 16.0;
                vec2 meAtlas = vec2(textureSize(Sampler0, 0));
                vec2 meLocal = clamp(meRel * meTile, vec2(0.5), vec2(meTile - 0.5));
                vec4 meWater = vec4(0.0);
                if (meT < 1.0) {
                    vec3 meTex = ME_SAMPLE((floor(meOrigin + 0.5) + meLocal) / meAtlas).rgb;
                    meWater = vec4(meTex * meBg * meLight, ME_ALPHA[0] * vertexColor.a);
                }
                if (meT > 0.0) {
                    int meIndex = meSprite > 1.5 ? ME_FLOW[meK] : ME_STILL[meK];
                    vec2 meCorner = vec2(float(meIndex % ME_GRID), float(meIndex / ME_GRID)) * meTile;
                    vec3 meFluidTex = ME_SAMPLE((floor(meOrigin + 0.5) + meCorner + meLocal) / meAtlas).rgb;
                    vec3 meLit = max(meLight, vec3(ME_GLOW[meK]));
                    vec4 meFluid = vec4(meFluidTex * ME_TINT[meK] * meShade * meLit, ME_ALPHA[meK] * vertexColor.a);
                    color = meT >= 1.0 ? meFluid : mix(meWater, meFluid, meT);
                } else {
                    color = meWater;
                }@MODULATE@""";

    /** Dessine le verdict de {@code meUnmix} à la place de la couleur. */
    private static final String DEBUG = """

            vec3 meDebug = meWhy < 1.5 ? vec3(1.0, 0.0, 1.0)
                    : meWhy < 2.5 ? vec3(1.0, 0.5, 0.0)
                    : mix(vec3(1.0, 1.0, 0.0), vec3(0.0, 1.0, 0.0), ME_EDGE(meShare));
            color = vec4(meDebug * max(meLight, vec3(0.3)), 1.0);""";

    /** Les noms propres au shader vanilla ou à celui de Sodium. */
    public enum Dialect {
        /**
         * Texture coordinate varying and UV attribute have different names here, and there is no
         * skip symbol. colorLine captures the indent, the sampled expression and an optional " *
         * ColorModulator". For "    vec4 color = texture(Sampler0, texCoord0) * vertexColor *
         * ColorModulator;" the groups are "    ", "texture(Sampler0, texCoord0)" and " *
         * ColorModulator".
         */
        VANILLA("texCoord0", "UV0", "Color", "vertexColor", "Sampler0", null,
                Pattern.compile("^(\\s*)vec4 color = (.+?) \\* vertexColor( \\* ColorModulator)?;\\R", Pattern.MULTILINE)),
        /**
         * One name serves as both varying and attribute, and every insertion sits under #ifndef
         * VULKAN. colorLine spans two lines: the color declaration and the following "color *=
         * v_Color;" line. It has only two groups, so fragment() sees no modulator for this
         * dialect.
         */
        SODIUM("v_TexCoord", "v_TexCoord", "_vert_color", "v_Color", "u_BlockTex", "VULKAN",
                Pattern.compile("^(\\s*)vec4 color = (.+);\\R\\s*color \\*= v_Color;.*\\R", Pattern.MULTILINE));

        /**
         * Name of the texture coordinate varying; it anchors both the declaration insertions and
         * the vertex assignment.
         */
        private final String texCoord;
        /**
         * Replaces UV0 in the shared GLSL: the per-vertex texture coordinate input.
         */
        private final String uv;
        /**
         * Replaces Color in "Color.rgb": the per-vertex color input that meUnmix splits.
         */
        private final String color;
        /**
         * Left-hand side of the vertex lighting line, and the factor applied to the color in the
         * fragment's else branch.
         */
        private final String vertexColor;
        /**
         * Replaces Sampler0: the atlas sampler read in both stages.
         */
        private final String sampler;
        /** Le symbole sous lequel tous nos ajouts sont sautés ({@code #ifndef}). */
        @Nullable private final String skipWhen;
        /** La ligne qui colore le texel. */
        private final Pattern colorLine;

        Dialect(String texCoord, String uv, String color, String vertexColor, String sampler,
                @Nullable String skipWhen, Pattern colorLine) {
            this.texCoord = texCoord;
            this.uv = uv;
            this.color = color;
            this.vertexColor = vertexColor;
            this.sampler = sampler;
            this.skipWhen = skipWhen;
            this.colorLine = colorLine;
        }

        /** Les noms de ce shader-là, pour que le corps commun ne sache jamais lequel c'est. */
        String names(String glsl) {
            // Sampler0 and UV0 are replaced as plain substrings, so the shared GLSL must not
            // contain them inside longer identifiers. Color.rgb uses a word boundary so that
            // "vertexColor.rgb" is left alone. For SODIUM, "Color.rgb" becomes "_vert_color.rgb"
            // and "vertexColor.a" becomes "v_Color.a".
            return glsl.replace("Sampler0", sampler)
                    .replace("UV0", uv)
                    .replaceAll("\\bColor\\.rgb", color + ".rgb")
                    .replace("vertexColor.a", vertexColor + ".a");
        }

        /**
         * Empty for VANILLA, "#ifndef VULKAN" for SODIUM, so each inserted block compiles away
         * when that symbol is defined.
         */
        String open() {
            return skipWhen == null ? "" : "#ifndef " + skipWhen + "\n";
        }

        /**
         * Must be emitted after every open() so the conditional blocks stay balanced.
         */
        String close() {
            return skipWhen == null ? "" : "#endif\n";
        }
    }

    /**
     * Les constantes passées au shader. Les tableaux ont une entrée par clé, précédée
     * de l'index 0 qui porte l'eau.
     */
    public record Constants(
            @NotNull List<Integer> keys,
            int neutral,
            @NotNull List<Integer> backgrounds,
            double cut,
            int columns,
            int @NotNull [] still,
            int @NotNull [] flow,
            int @NotNull [] tint,
            double @NotNull [] alpha,
            double @NotNull [] glow,
            boolean sharp,
            boolean grid,
            boolean debug) {

        /** Vérifie que les clés et les fonds ne sont pas vides et que chaque tableau a une entrée de plus que les clés. */
        public Constants {
            // Key count plus index 0 for water: with 3 keys, each per-fluid array needs 4 entries.
            final int n = keys.size() + 1;
            // GLSL arrays sized ME_KEY_COUNT or ME_BG_COUNT cannot have length zero, and the
            // fragment arrays are declared with size n, so any other length would not compile or
            // would not match.
            if (keys.isEmpty() || backgrounds.isEmpty() || still.length != n || flow.length != n || tint.length != n || alpha.length != n
                    || glow.length != n) {
                throw new IllegalArgumentException("constants of " + keys.size() + " keys don't line up");
            }
        }

        /** Sans le dessin du verdict. */
        public Constants(
                @NotNull List<Integer> keys, int neutral, @NotNull List<Integer> backgrounds, double cut, int columns,
                int @NotNull [] still, int @NotNull [] flow, int @NotNull [] tint, double @NotNull [] alpha,
                double @NotNull [] glow, boolean sharp, boolean grid) {
            // Same as the canonical constructor with debug off, so the verdict colors are never
            // drawn.
            this(keys, neutral, backgrounds, cut, columns, still, flow, tint, alpha, glow, sharp, grid, false);
        }

        @NotNull
        public List<Integer> keys() {
            return keys;
        }

        @NotNull
        public List<Integer> backgrounds() {
            return backgrounds;
        }
    }

    /** Une ligne attendue manque au shader, ou s'y trouve plus d'une fois. */
    public static final class MismatchException extends Exception {

        /**
         * Package-private, so only code in this package raises it.
         */
        MismatchException(String message) {
            super(message);
        }
    }

    /**
     * Only static methods; no instances.
     */
    private ShaderPatch() {
    }

    /**
     * Patches with the VANILLA names.
     */
    @NotNull
    public static String vertex(@NotNull String vanilla, @NotNull Constants constants) throws MismatchException {
        return vertex(vanilla, constants, Dialect.VANILLA);
    }

    /**
     * Patches with the VANILLA names.
     */
    @NotNull
    public static String fragment(@NotNull String vanilla, @NotNull Constants constants) throws MismatchException {
        return fragment(vanilla, constants, Dialect.VANILLA);
    }

    /** Lève si le shader ne prononce plus les mots qu'on attend. */
    @NotNull
    public static String vertex(@NotNull String original, @NotNull Constants constants, @NotNull Dialect dialect)
            throws MismatchException {
        // Matches "vertexColor = Color * <expr>;" with the prefix quoted literally. The greedy
        // ".+" captures up to the line's last semicolon: "vertexColor = Color *
        // minecraft_sample_lightmap(Sampler2, UV2);" yields "minecraft_sample_lightmap(Sampler2,
        // UV2)".
        final Pattern light = Pattern.compile(Pattern.quote(dialect.vertexColor + " = " + dialect.color + " * ") + "(.+);");
        final Matcher lightLine = once(light, original, dialect.vertexColor + " = " + dialect.color + " * <light>;");
        // Put in place of @LIGHT@ so meLight applies the same light factor as the original line;
        // the template reads it as "(expr).rgb".
        final String lightExpression = lightLine.group(1);

        // When the outputs carry explicit locations, the new varyings continue the numbering.
        // Outputs at 0 to 2 give 3, so the nine varyings take locations 3 to 11.
        final int location = nextLocation(original);
        final StringBuilder declarations = new StringBuilder(
                "\n// ---- MachineEngine world fluids ----\n")
                .append(dialect.open());
        // meAlpha reads the atlas in the vertex stage, so the sampler uniform is added unless that
        // exact declaration text is already there.
        if (!original.contains("uniform sampler2D " + dialect.sampler + ";")) {
            declarations.append("uniform sampler2D ").append(dialect.sampler).append(";\n");
        }
        // Each entry is a prefix placed before out or in (empty for every entry) and a type with a
        // name.
        final String[][] varyings = varyings();
        for (int i = 0; i < varyings.length; i++) {
            // With -1 no layout qualifier is written, matching sources that declare none.
            declarations.append(location < 0 ? "" : "layout(location = " + (location + i) + ") ")
                    .append(varyings[i][0]).append("out ").append(varyings[i][1]).append(";\n");
        }
        // Constants come before the functions because the functions use ME_KEY_COUNT, ME_BG,
        // ME_PLAIN_TOL and the other macros.
        declarations.append(vertexConstants(constants))
                .append(dialect.names(VERTEX_FUNCTIONS))
                .append(dialect.close())
                .append("// ---- end world fluids ----\n");

        // Includes the rest of the line and its line break, so the insertion starts on the next
        // line, whether or not the declaration has a location.
        final Pattern out = Pattern.compile("^(layout\\(location = \\d+\\) )?out vec2 " + dialect.texCoord + ";.*\\R",
                Pattern.MULTILINE);
        final String withDeclarations = insertAfter(out, original, "out vec2 " + dialect.texCoord + ";", declarations.toString());

        // Group 1 keeps the assignment's indentation for the inserted body.
        final Pattern assigned = Pattern.compile("^(\\s*)" + dialect.texCoord + " = .+;.*\\R", Pattern.MULTILINE);
        final Matcher main = once(assigned, withDeclarations, dialect.texCoord + " = ...;");
        // @LIGHT@ is replaced before names() runs, so the renaming also applies to the captured
        // light expression.
        String body = dialect.open()
                + dialect.names(VERTEX_MAIN.replace("@LIGHT@", lightExpression))
                + dialect.close();
        // Every body line gets the assignment's indentation, and the spaces left after the final
        // line break are trimmed.
        body = body.replace("\n", "\n" + main.group(1)).stripTrailing();
        // main.end() lies after the assignment's line break, so the body follows the line that
        // sets the coordinate. strip() drops the leading line break, and the first line receives
        // the indent explicitly.
        return withDeclarations.substring(0, main.end()) + main.group(1) + body.strip() + "\n"
                + withDeclarations.substring(main.end());
    }

    @NotNull
    public static String fragment(@NotNull String original, @NotNull Constants constants, @NotNull Dialect dialect)
            throws MismatchException {
        // Fragment inputs read "layout(location = n) in ", which LOCATION does not match.
        // Rewriting ") in " to ") out " on a throwaway copy lets it count them: inputs at 0 and 1
        // give 2.
        final int location = nextLocation(original.replace(") in ", ") out "));
        final StringBuilder declarations = new StringBuilder(
                "\n// ---- MachineEngine world fluids ----\n")
                .append(dialect.open());
        // Same names, types and order as the vertex outputs.
        final String[][] varyings = varyings();
        for (int i = 0; i < varyings.length; i++) {
            declarations.append(location < 0 ? "" : "layout(location = " + (location + i) + ") ")
                    .append(varyings[i][0]).append("in ").append(varyings[i][1]).append(";\n");
        }
        // Run through names() because ME_SAMPLE reads Sampler0.
        declarations.append(dialect.names(fragmentConstants(constants)))
                .append(dialect.close())
                .append("// ---- end world fluids ----\n");

        // The inputs are declared on the line right after the texture coordinate input, with or
        // without a location.
        final Pattern in = Pattern.compile("^(layout\\(location = \\d+\\) )?in vec2 " + dialect.texCoord + ";.*\\R",
                Pattern.MULTILINE);
        final String withDeclarations = insertAfter(in, original, "in vec2 " + dialect.texCoord + ";", declarations.toString());

        // The match covers whole lines, one for VANILLA and two for SODIUM, which are all replaced
        // by the branch below.
        final Matcher color = once(dialect.colorLine, withDeclarations, "the line coloring a texel");
        final String indent = color.group(1);
        // Group 3 exists only in the VANILLA pattern and is null when the line has no " *
        // ColorModulator".
        final String modulator = color.groupCount() >= 3 && color.group(3) != null ? color.group(3) : "";
        // Rebuilds the original result, for example "(texture(Sampler0, texCoord0)) * vertexColor
        // * ColorModulator". For SODIUM it reads "(expr) * v_Color", standing in for the consumed
        // "color *= v_Color;" line.
        final String unchanged = "(" + color.group(2) + ") * " + dialect.vertexColor + modulator;
        // Grid mode samples the atlas itself through ME_SAMPLE, while tint mode reuses the
        // original sample for @SAMPLE@. @MODULATE@ sits inside the sprite branch: it gets the
        // ColorModulator product only when the original had one, then DEBUG, which overwrites
        // color.
        String fluid = dialect.names(constants.grid() ? FRAGMENT_FLUID : FRAGMENT_TINT.replace("@SAMPLE@", color.group(2)))
                .replace("@MODULATE@", (modulator.isEmpty() ? "" : "\n    color *= ColorModulator;")
                        + (constants.debug() ? DEBUG : ""));
        // For SODIUM this gives "vec4 color;", then #ifndef VULKAN, the fluid branch and "} else
        // {", then #endif, "color = original;", and finally "}" inside its own #ifndef. With
        // VULKAN defined, only the declaration and the original assignment remain.
        String branch = "vec4 color;\n" + dialect.open() + fluid + "\n} else {\n" + dialect.close()
                + "    color = " + unchanged + ";\n" + dialect.open() + "}\n" + dialect.close()
                + "// ---- end world fluids ----\n";
        // Indents each line like the replaced line and trims the spaces after the last line break.
        branch = branch.replace("\n", "\n" + indent).stripTrailing();
        // color.end() includes the matched line breaks, so the branch fully takes the place of the
        // original line or lines.
        return withDeclarations.substring(0, color.start()) + indent + branch + "\n"
                + withDeclarations.substring(color.end());
    }

    // --- le contrat entre les deux étages ----------------------------

    private static String[][] varyings() {
        // The contract between the stages. VERTEX_MAIN writes every name and the fragment branch
        // reads them, so renaming or reordering must change both templates.
        return new String[][]{
                {"", "float meSprite"},
                {"", "vec2 meOrigin"},
                {"", "vec2 meRel"},
                {"", "float meShare"},
                {"", "float meKeyShare"},
                {"", "vec3 meBg"},
                {"", "float meShade"},
                {"", "vec3 meLight"},
                {"", "float meWhy"},
        };
    }

    /** La première location libre après les sorties déclarées, ou -1 si aucune n'en a. */
    private static int nextLocation(String source) {
        // Only matches the exact spacing "layout(location = N) out ".
        final Matcher matcher = LOCATION.matcher(source);
        int max = -1;
        while (matcher.find()) {
            // Takes the highest number, not the count. Locations 0, 2 and 1 give 2, so the result
            // is 3.
            max = Math.max(max, Integer.parseInt(matcher.group(1)));
        }
        // No located output gives -1, which tells the callers to write no layout qualifier.
        return max < 0 ? -1 : max + 1;
    }

    /**
     * Requires exactly one match, then rewinds so the returned matcher sits on that match with its
     * groups and bounds readable.
     */
    private static Matcher once(Pattern pattern, String source, String what) throws MismatchException {
        final Matcher matcher = pattern.matcher(source);
        if (!matcher.find()) {
            throw new MismatchException("no \"" + what + "\" in the vanilla shader");
        }
        final int start = matcher.start();
        // A second match means the anchor is ambiguous, so the shader is rejected rather than
        // patched in the wrong place.
        if (matcher.find()) {
            throw new MismatchException("\"" + what + "\" is in the vanilla shader more than once");
        }
        // The failed second find leaves no match state, so start() and group() would throw.
        // Resetting and finding again restores the first match.
        matcher.reset();
        matcher.find();
        // The reset search starts from the beginning, so it must land on the same start as before.
        if (matcher.start() != start) {
            throw new IllegalStateException();
        }
        return matcher;
    }

    /**
     * Inserts text right after the single match; the patterns used include the line break, so the
     * text begins on a fresh line.
     */
    private static String insertAfter(Pattern pattern, String source, String what, String insert) throws MismatchException {
        final Matcher matcher = once(pattern, source, what);
        return source.substring(0, matcher.end()) + insert + source.substring(matcher.end());
    }

    private static String vertexConstants(Constants c) {
        final StringBuilder out = new StringBuilder();
        out.append("#define ME_KEY_COUNT ").append(c.keys().size()).append('\n');
        out.append("#define ME_BG_COUNT ").append(c.backgrounds().size()).append('\n');
        // Clamped to at least 1 because VERTEX_MAIN divides by ME_GRID and FRAGMENT_FLUID takes "%
        // ME_GRID" and "/ ME_GRID".
        out.append("#define ME_GRID ").append(Math.max(1, c.columns())).append('\n');
        // Selects with #if between reading the grid written in the atlas alpha and probing for the
        // marker alpha.
        out.append("#define ME_GRID_MODE ").append(c.grid() ? 1 : 0).append('\n');
        out.append("#define ME_MARKER ").append(TINT_MARKER).append('\n');
        // Four decimals: 0.25 becomes "0.2500". meUnmix only accepts a key when its share reaches
        // this value.
        out.append("#define ME_CUT ").append(number(c.cut())).append('\n');
        // Relative residuals. A color within 1% of one background, or of a blend of two, stays
        // plain water; a key blended with the neutral water must fit within 1.5%.
        out.append("#define ME_PLAIN_TOL 0.01\n#define ME_KEY_TOL 0.015\n");
        // The array size is ME_KEY_COUNT, taken from the same list, so the count and the entries
        // always agree.
        out.append("const vec3 ME_KEY[ME_KEY_COUNT] = vec3[](").append(colors(c.keys())).append(");\n");
        // Unpacked from 0xRRGGBB by color().
        out.append("const vec3 ME_NEUTRAL = ").append(color(c.neutral())).append(";\n");
        out.append("const vec3 ME_BG[ME_BG_COUNT] = vec3[](").append(colors(c.backgrounds())).append(");\n");
        return out.toString();
    }

    /**
     * The key index meUnmix sends (bestK, 1 to key count, with 0 for water) indexes these arrays,
     * which is why they have n entries.
     */
    private static String fragmentConstants(Constants c) {
        final int n = c.keys().size() + 1;
        final StringBuilder out = new StringBuilder();
        out.append("#define ME_GRID ").append(Math.max(1, c.columns())).append('\n');
        out.append("#define ME_CUT ").append(number(c.cut())).append('\n');
        out.append("const int ME_STILL[").append(n).append("] = int[](").append(ints(c.still())).append(");\n");
        out.append("const int ME_FLOW[").append(n).append("] = int[](").append(ints(c.flow())).append(");\n");
        // tint has exactly n entries (checked in the constructor), so every tint is written.
        final StringBuilder tints = new StringBuilder();
        for (int i = 0; i < n; i++) {
            tints.append(i == 0 ? "" : ", ").append(color(c.tint()[i]));
        }
        out.append("const vec3 ME_TINT[").append(n).append("] = vec3[](").append(tints).append(");\n");
        out.append("const float ME_ALPHA[").append(n).append("] = float[](").append(numbers(c.alpha())).append(");\n");
        out.append("const float ME_GLOW[").append(n).append("] = float[](").append(numbers(c.glow())).append(");\n");
        out.append("// Where a fluid meets water: ")
                .append(c.sharp() ? "sharp (more than half decides)" : "soft (fades with its share)").append(".\n");
        // Share-to-weight curve. Sharp: a share above 0.5 gives pure fluid, anything else gives
        // water. Soft, with cut 0.2 and share 0.35: (0.35 - 0.2) / (0.5 - 0.2) = 0.5, an even mix;
        // shares of 0.5 and above give pure fluid.
        out.append(c.sharp() ? "#define ME_EDGE(w) ((w) > 0.5 ? 1.0 : 0.0)\n"
                : "#define ME_EDGE(w) clamp(((w) - ME_CUT) / (0.5 - ME_CUT), 0.0, 1.0)\n");
        // Always reads mip level 0, matching the texel positions built from textureSize(Sampler0,
        // 0).
        out.append("#define ME_SAMPLE(uv) textureLod(Sampler0, uv, 0.0)\n");
        return out.toString();
    }

    /**
     * Comma-separated color literals for an array constructor; an empty list gives an empty
     * string.
     */
    private static String colors(List<Integer> colors) {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < colors.size(); i++) {
            out.append(i == 0 ? "" : ", ").append(color(colors.get(i)));
        }
        return out.toString();
    }

    /**
     * Only the low 24 bits are read: 0x3F76E4 gives "vec3(63.0, 118.0, 228.0) / 255.0", with each
     * channel in 0 to 1.
     */
    private static String color(int rgb) {
        return "vec3(" + ((rgb >> 16) & 0xFF) + ".0, " + ((rgb >> 8) & 0xFF) + ".0, " + (rgb & 0xFF) + ".0) / 255.0";
    }

    /**
     * Decimal integers separated by commas, used for the grid cell indices.
     */
    private static String ints(int[] values) {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            out.append(i == 0 ? "" : ", ").append(values[i]);
        }
        return out.toString();
    }

    /**
     * Each value is written with four decimals by number().
     */
    private static String numbers(double[] values) {
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            out.append(i == 0 ? "" : ", ").append(number(values[i]));
        }
        return out.toString();
    }

    /**
     * Locale.ROOT keeps the decimal point whatever the default locale is, and the fixed decimals
     * make every value a GLSL float literal: 1 becomes "1.0000".
     */
    private static String number(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }
}
