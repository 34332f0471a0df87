package fr.syrelia.machineengine.paper.fluid.pack;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.syrelia.machineengine.api.paper.ResourceColors;
import fr.syrelia.machineengine.api.resource.fluid.FluidItems;
import fr.syrelia.machineengine.api.resource.fluid.FluidLook;
import fr.syrelia.machineengine.api.resource.fluid.FluidTexture;
import fr.syrelia.machineengine.api.resource.fluid.FluidType;
import fr.syrelia.machineengine.paper.fluid.client.FluidKeys;
import fr.syrelia.machineengine.paper.fluid.client.KeyPalette;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes the {@code machineengine_world_fluids} resource pack overlay: the patched water shaders and, with the grid on, the
 * water textures rebuilt as a grid holding every fluid texture.
 *
 * <p>The texture grid and the GLSL patching live in {@link TextureGrid} and {@link ShaderPatch}.
 */
public final class FluidPackBuilder {

    /** Name of the overlay folder inside the pack. */
    public static final String OVERLAY = "machineengine_world_fluids";

    /** Tile sizes of the still and flowing grids. */
    private static final int STILL = 16;
    /**
     * Flowing tiles are twice the still tile size.
     */
    private static final int FLOW = 32;

    /**
     * Options of the overlay. {@code maxColumns} bounds the grid side, itself capped at 16.
     */
    public record Settings(int neutral, boolean uniform, boolean sharp, int maxColumns, boolean grid, boolean waterModels,
                           boolean debug) {

        public Settings(int neutral, boolean uniform, boolean sharp, int maxColumns, boolean grid, boolean waterModels) {
            // Debug stays off unless it is passed in.
            this(neutral, uniform, sharp, maxColumns, grid, waterModels, false);
        }
    }

    /**
     * Outcome of a build. {@code notes} carries the things worth reading: a texture that fell back to water, fluids that did
     * not fit the grid.
     */
    public record Result(@NotNull String format, int looks, int textures, int columns, @NotNull String shader,
                         @NotNull String sodium, int waterModels, @NotNull List<String> notes) {

        @NotNull
        public String format() {
            return format;
        }

        @NotNull
        public String shader() {
            return shader;
        }

        @NotNull
        public String sodium() {
            return sodium;
        }

        @NotNull
        public List<String> notes() {
            return notes;
        }
    }

    private FluidPackBuilder() {
    }

    /**
     * Writes the overlay. The overlay is rebuilt on every call.
     *
     * @param client   extracted game assets
     * @param keys     fluid keys of the world
     * @param look     look of a fluid
     * @param settings what the engine knows: neutral value, uniform flag, sharp edges flag, grid switch
     * @param resources CraftEngine packs, probed for the textures minecraft cannot provide
     * @param pack      pack root; the overlay is built in a temporary folder and moved into place at the end
     * @param sodium    Sodium shader sources, or {@code null} to write none
     * @throws IOException       when the overlay cannot be written or the client jar lacks the shaders
     * @throws ShaderPatch.MismatchException when the game's shader no longer takes the patch
     */
    @NotNull
    public static Result build(@NotNull VanillaClient client, @NotNull FluidKeys keys,
                               @NotNull Function<FluidType, FluidLook> look, @NotNull Settings settings,
                               @NotNull Path resources, @NotNull Path pack, @Nullable SodiumShaders sodium)
            throws IOException, ShaderPatch.MismatchException {
        List<String> notes = new ArrayList<>();
        int[] format = packFormat(client);
        // The client's shaders decide the name: terrain when terrain.vsh exists,
        // rendertype_translucent otherwise.
        String shader = client.read("assets/minecraft/shaders/core/terrain.vsh") != null
                ? "terrain" : "rendertype_translucent";
        String vanillaVertex = client.text("assets/minecraft/shaders/core/" + shader + ".vsh");
        String vanillaFragment = client.text("assets/minecraft/shaders/core/" + shader + ".fsh");
        if (vanillaVertex == null || vanillaFragment == null) {
            throw new IOException("the client jar has no " + shader + " shader");
        }
        Path finished = pack.resolve("resourcepack").resolve(OVERLAY);
        // With no keys, the meta is rewritten without an overlay entry, and no grid or shader is
        // built.
        if (keys.keyCount() == 0) {
            // No placeable fluid: the overlay is removed and the meta declares none.
            deleteTree(finished);
            writeMeta(pack, format, false);
            return new Result(formatText(format), 0, 0, 0, shader, "no Sodium shader", 0,
                    List.of("no placeable fluid: nothing to draw"));
        }
        // Built apart, then moved into place once complete.
        Path overlay = pack.resolve(".world-fluids-building");
        deleteTree(overlay);
        try {
            return write(client, keys, look, settings, resources, pack, sodium, overlay, finished, format, shader,
                    vanillaVertex, vanillaFragment, notes);
        } finally {
            deleteTree(overlay);
        }
    }

    private static Result write(VanillaClient client, FluidKeys keys, Function<FluidType, FluidLook> look,
                                Settings settings, Path resources, Path pack, @Nullable SodiumShaders sodium,
                                Path overlay, Path finished,
                                int[] format, String shader, String vanillaVertex, String vanillaFragment,
                                List<String> notes) throws IOException, ShaderPatch.MismatchException {
        FluidLook[] looks = new FluidLook[keys.keyCount()];
        // The look's own tint, before it is resolved against the fluid color.
        Integer[] ownTints = new Integer[keys.keyCount()];
        int[] colors = new int[keys.keyCount()];
        // Several fluid numbers may share a key index; the first fluid reaching an index sets its
        // look. Every key index must receive a look here, because the loops below read each entry
        // of looks without a null check.
        for (int number = 1; number <= keys.fluidCount(); number++) {
            if (!keys.hasKey(number)) {
                continue;
            }
            int index = keys.keyIndex(number);
            FluidType fluid = keys.fluid(number);
            if (looks[index] == null && fluid != null) {
                FluidLook own = look.apply(fluid);
                looks[index] = FluidKeys.resolved(own, fluid.color());
                ownTints[index] = own.tint();
                // A fluid without a color counts as white.
                colors[index] = fluid.color() == null ? ResourceColors.WHITE : fluid.color();
            }
        }

        Map<FluidTexture, Integer> stillTiles = new IdentityHashMap<>();
        Map<FluidTexture, Integer> flowTiles = new IdentityHashMap<>();
        // Tiles are numbered from 1 in first-seen order, and 0 stays water. The identity map gives
        // one tile per texture object, so two equal but distinct objects each take a tile. With
        // the grid off, no tile is assigned.
        for (FluidLook each : settings.grid() ? looks : new FluidLook[0]) {
            // A look missing one face uses its other face for both.
            FluidTexture stillTexture = each.still() != null ? each.still() : each.flow();
            FluidTexture flowTexture = each.flow() != null ? each.flow() : each.still();
            if (stillTexture != null) {
                stillTiles.putIfAbsent(stillTexture, stillTiles.size() + 1);
            }
            if (flowTexture != null) {
                flowTiles.putIfAbsent(flowTexture, flowTiles.size() + 1);
            }
        }
        // The grid side is capped at 16 columns.
        int maxColumns = Math.min(settings.maxColumns(), 16);
        // One column count serves both grids; tile 0 holds water.
        int widest = Math.max(stillTiles.size(), flowTiles.size());
        // The +1 reserves tile 0 for water.
        int columns = settings.grid() ? TextureGrid.columns(widest + 1) : 0;
        if (columns > maxColumns) {
            notes.add("only " + ((maxColumns * maxColumns) - 1) + " textures fit world-fluids.texture-grid "
                    + maxColumns + ": the other fluids are water tinted with their color");
            columns = maxColumns;
        }
        // Tile 0 is water, so a grid of c columns holds c² − 1 textures. For example, 16 columns
        // hold 255. With the grid off, columns is 0 and the capacity clamps to 0.
        int capacity = Math.max(0, (columns * columns) - 1);

        BufferedImage waterStill = client.texture("block/water_still");
        BufferedImage waterFlow = client.texture("block/water_flow");
        List<BufferedImage> stillFrames = frames(waterStill);
        List<BufferedImage> flowFrames = frames(waterFlow);
        int stillTime = client.frameTime("block/water_still");
        int flowTime = client.frameTime("block/water_flow");
        // One resolver context per family.
        Context stillContext = new Context(client, resources, false);
        Context flowContext = new Context(client, resources, true);
        // The grids are null with the grid off, and they are read only when the grid is on.
        Animation stillGrid = settings.grid() ? animation(stillFrames, stillTime, stillTiles, looks, true,
                stillContext, STILL, columns, capacity, notes) : null;
        Animation flowGrid = settings.grid() ? animation(flowFrames, flowTime, flowTiles, looks, false,
                flowContext, FLOW, columns, capacity, notes) : null;

        // Slot 0 is water, and key index i sits in slot i + 1 of the arrays passed to the shader.
        int n = keys.keyCount() + 1;
        int[] still = new int[n];
        int[] flow = new int[n];
        int[] tint = new int[n];
        double[] alpha = new double[n];
        double[] glow = new double[n];
        tint[0] = 0xFFFFFF;
        // Water keeps its texture's average opacity, in the range 0–1.
        alpha[0] = averageAlpha(waterStill);
        for (int i = 0; i < looks.length; i++) {
            FluidLook each = looks[i];
            FluidTexture stillTexture = each.still() != null ? each.still() : each.flow();
            FluidTexture flowTexture = each.flow() != null ? each.flow() : each.still();
            still[i + 1] = tile(stillTiles, stillTexture, capacity);
            flow[i + 1] = tile(flowTiles, flowTexture, capacity);
            // A look is textured on both faces or on none.
            if (still[i + 1] == 0 || flow[i + 1] == 0) {
                still[i + 1] = 0;
                flow[i + 1] = 0;
            }
            boolean textured = still[i + 1] != 0 || flow[i + 1] != 0;
            // A textured look whose textures did not make it into the grid falls back to its own tint, or the fluid color.
            tint[i + 1] = each.tint() != null ? each.tint() : 0xFFFFFF;
            // Only a look that asked for textures falls back. It uses the tint it carried before
            // resolution, or else the fluid color.
            if (!textured && each.textured()) {
                tint[i + 1] = ownTints[i] != null ? ownTints[i].intValue() : colors[i];
            }
            alpha[i + 1] = each.opacity();
            glow[i + 1] = each.glow();
        }

        List<Integer> keyColors = new ArrayList<>();
        for (int i = 0; i < keys.keyCount(); i++) {
            keyColors.add(keys.keyColor(i));
        }
        // Water colors the shader may meet: the neutral alone, or the client's water colors plus the neutral.
        List<Integer> backgrounds = new ArrayList<>();
        if (settings.uniform()) {
            backgrounds.add(settings.neutral());
        } else {
            backgrounds.addAll(client.waterColors());
            // The neutral is added at most once.
            if (!backgrounds.contains(settings.neutral())) {
                backgrounds.add(settings.neutral());
            }
        }

        ShaderPatch.Constants constants = new ShaderPatch.Constants(keyColors, settings.neutral(), backgrounds,
                KeyPalette.shareCut(keys.keyCount()), columns, still, flow, tint, alpha, glow, settings.sharp(),
                settings.grid(), settings.debug());
        String vertex = ShaderPatch.vertex(vanillaVertex, constants);
        String fragment = ShaderPatch.fragment(vanillaFragment, constants);

        Path textures = overlay.resolve("assets/minecraft/textures/block");
        Files.createDirectories(textures);
        if (settings.grid()) {
            writeGrid(textures, "water_still", TextureGrid.build(stillGrid.tiles(), STILL, columns,
                    stillGrid.frames(), false), columns * STILL, stillGrid.frameTime());
            writeGrid(textures, "water_flow", TextureGrid.build(flowGrid.tiles(), FLOW, columns,
                    flowGrid.frames(), true), columns * FLOW, flowGrid.frameTime());
        } else {
            // RGB untouched, alpha fixed: the fragment shader recognizes water by it.
            writeMarked(client, textures, "water_still");
            writeMarked(client, textures, "water_flow");
        }

        Path shaders = overlay.resolve("assets/minecraft/shaders/core");
        Files.createDirectories(shaders);
        Files.writeString(shaders.resolve(shader + ".vsh"), vertex, StandardCharsets.UTF_8);
        Files.writeString(shaders.resolve(shader + ".fsh"), fragment, StandardCharsets.UTF_8);

        String sodiumNote = "no Sodium shader";
        if (sodium != null) {
            // Sodium's opaque block layer shaders, patched in its dialect, with their includes.
            Path sodiumShaders = overlay.resolve("assets/sodium/shaders/blocks");
            Files.createDirectories(sodiumShaders);
            Files.writeString(sodiumShaders.resolve("block_layer_opaque.vsh"),
                    ShaderPatch.vertex(sodium.vertex(), constants, ShaderPatch.Dialect.SODIUM), StandardCharsets.UTF_8);
            Files.writeString(sodiumShaders.resolve("block_layer_opaque.fsh"),
                    ShaderPatch.fragment(sodium.fragment(), constants, ShaderPatch.Dialect.SODIUM), StandardCharsets.UTF_8);
            for (Map.Entry<String, String> include : sodium.includes().entrySet()) {
                Path file = overlay.resolve(include.getKey());
                Files.createDirectories(file.getParent());
                Files.writeString(file, include.getValue(), StandardCharsets.UTF_8);
            }
            sodiumNote = "Sodium " + sodium.version();
        }

        // Models of the packs that use the water textures are pointed at an untouched copy of them.
        int redirected = settings.grid() && settings.waterModels() ? plainWater(client, resources, overlay) : 0;
        checkImports(client, overlay);
        // The previous overlay is replaced in one move, or kept whole if anything failed before.
        deleteTree(finished);
        Files.createDirectories(finished.getParent());
        Files.move(overlay, finished);
        writeMeta(pack, format, true);
        // The texture count includes textures numbered beyond the grid's capacity.
        return new Result(formatText(format), keys.keyCount(), Math.max(stillTiles.size(), flowTiles.size()),
                columns, shader, sodiumNote, redirected, notes);
    }

    /** Copy of a water texture with every pixel's alpha set to {@code 0xB3}, its mcmeta alongside. */
    private static void writeMarked(VanillaClient client, Path folder, String name) throws IOException {
        BufferedImage image = client.texture("block/" + name);
        BufferedImage marked = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                // Alpha 0xB3 (179) marks water while each pixel's RGB is kept.
                marked.setRGB(x, y, ShaderPatch.TINT_MARKER << 24 | (argb & 0xFFFFFF));
            }
        }
        ImageIO.write(marked, "png", folder.resolve(name + ".png").toFile());
        byte[] meta = client.read("assets/minecraft/textures/block/" + name + ".png.mcmeta");
        if (meta != null) {
            Files.write(folder.resolve(name + ".png.mcmeta"), meta);
        }
    }

    // "block/water_still" or "minecraft:block/water_flow" in a model.
    private static final Pattern WATER_TEXTURE =
            Pattern.compile("\"(?:minecraft:)?block/water_(still|flow)\"");

    /** Most pixels all frames of one animated grid may hold together. */
    private static final long MAX_PIXELS = 16L << 20;

    /**
     * Copies the game's water textures under the {@code machineengine} namespace and points the packs' models at them, so
     * those models keep plain water once the overlay replaces it.
     *
     * @return the number of models redirected
     */
    static int plainWater(VanillaClient client, Path resources, Path overlay) throws IOException {
        Path folder = overlay.resolve("assets/machineengine/textures/block");
        Files.createDirectories(folder);
        for (String name : List.of("water_still", "water_flow")) {
            byte[] png = client.read("assets/minecraft/textures/block/" + name + ".png");
            byte[] meta = client.read("assets/minecraft/textures/block/" + name + ".png.mcmeta");
            if (png == null) {
                throw new IOException("the client jar has no block/" + name);
            }
            Files.write(folder.resolve(name + ".png"), png);
            if (meta != null) {
                Files.write(folder.resolve(name + ".png.mcmeta"), meta);
            }
        }
        if (!Files.isDirectory(resources)) {
            return 0;
        }
        int redirected = 0;
        try (Stream<Path> packs = Files.list(resources)) {
            // Packs are taken in sorted name order. When two packs hold a model at the same
            // relative path, the later one's patched copy overwrites the earlier one's, yet both
            // are counted.
            for (Path pack : packs.sorted().toList()) {
                Path assets = pack.resolve("resourcepack/assets");
                if (!Files.isDirectory(assets)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(assets)) {
                    for (Path model : files.filter(file -> file.toString().endsWith(".json")).toList()) {
                        // Only json under assets/<ns>/models/.
                        Path relative = assets.relativize(model);
                        // The path relative to assets must be <ns>/models/…, so it needs at least
                        // three names, and the second must be models.
                        if (relative.getNameCount() < 3 || !relative.getName(1).toString().equals("models")) {
                            continue;
                        }
                        String json = Files.readString(model, StandardCharsets.UTF_8);
                        // $1 keeps still or flow, and the match is rewritten into the
                        // machineengine namespace.
                        String patched = WATER_TEXTURE.matcher(json).replaceAll(
                                "\"machineengine:block/water_$1\"");
                        if (patched.equals(json)) {
                            continue;
                        }
                        // Same path in the overlay, which shadows the pack's model.
                        Path target = overlay.resolve("assets").resolve(relative.toString());
                        Files.createDirectories(target.getParent());
                        Files.writeString(target, patched, StandardCharsets.UTF_8);
                        redirected++;
                    }
                }
            }
        }
        return redirected;
    }

    /** Texture key of a fluid's bucket icon. */
    @NotNull
    public static Key bucketTexture(@NotNull Key fluid) {
        // For example, fluid foo:bar gives machineengine:item/fluid_bucket/foo/bar. This must
        // match the file path written in buckets, which is namespace/value.png under fluid_bucket.
        return Key.key("machineengine", "item/fluid_bucket/" + fluid.namespace() + "/" + fluid.value());
    }

    /**
     * Draws one bucket icon per fluid that owns a bucket item. The icons of earlier runs are cleared first, so a fluid without
     * a bucket leaves no icon behind.
     *
     * @return the number of buckets drawn
     */
    public static int buckets(@NotNull VanillaClient client, @NotNull List<FluidType> fluids, @NotNull Path pack)
            throws IOException {
        Path root = pack.resolve("resourcepack/assets/machineengine/textures/item/fluid_bucket");
        // Icons from earlier runs are cleared before drawing.
        deleteTree(root);
        BufferedImage water = client.texture("item/water_bucket");
        int count = 0;
        for (FluidType fluid : fluids) {
            if (!(fluid.items().bucket() instanceof FluidItems.Bucket.Item)) {
                continue;
            }
            // Without a fluid color, the look's tint for a null argument is used.
            int color = fluid.color() != null ? fluid.color().intValue() : fluid.look().tintFor(null);
            BufferedImage out = bucket(water, color);
            Path file = root.resolve(fluid.key().namespace()).resolve(fluid.key().value() + ".png");
            Files.createDirectories(file.getParent());
            ImageIO.write(out, "png", file.toFile());
            count++;
        }
        return count;
    }

    /**
     * The water bucket filled with the fluid: every water-hued pixel takes the color, shaded between 35% and 100% by the
     * water's own brightness relative to its brightest pixel; the other pixels stay as they are.
     */
    static BufferedImage bucket(BufferedImage water, int color) {
        int width = water.getWidth();
        int height = water.getHeight();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        boolean[][] liquid = new boolean[height][width];
        // The floor of 1 keeps the division in the shade defined. Any water pixel has blue above
        // 20, so its luminance is above 2.
        double brightest = 1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                liquid[y][x] = isWater(water.getRGB(x, y));
                if (liquid[y][x]) {
                    brightest = Math.max(brightest, luminance(water.getRGB(x, y)));
                }
            }
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = water.getRGB(x, y);
                if (!liquid[y][x]) {
                    out.setRGB(x, y, pixel);
                    continue;
                }
                // The brightest water pixel gets full color and a black one gets 35%. For example,
                // color 0xFF8000 at shade 0.675 gives r 172, g 86, b 0.
                double shade = 0.35 + 0.65 * luminance(pixel) / brightest;
                int r = (int) Math.round(((color >> 16) & 0xFF) * shade);
                int g = (int) Math.round(((color >> 8) & 0xFF) * shade);
                int b = (int) Math.round((color & 0xFF) * shade);
                // Alpha preserved.
                out.setRGB(x, y, (pixel & 0xFF000000) | (Math.min(255, r) << 16) | (Math.min(255, g) << 8)
                        | Math.min(255, b));
            }
        }
        return out;
    }

    private static boolean isWater(int argb) {
        if (argb >>> 24 == 0) {
            return false;
        }
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // A pixel counts as water when it is not fully transparent and its blue exceeds both red
        // and green by more than 20. For example, (40, 60, 200) counts, and (100, 100, 110) does
        // not.
        return b - Math.max(r, g) > 20;
    }

    private static double luminance(int rgb) {
        return 0.299 * ((rgb >> 16) & 0xFF) + 0.587 * ((rgb >> 8) & 0xFF) + 0.114 * (rgb & 0xFF);
    }

    /** Removes the overlay and the pack meta that declares it. */
    public static void remove(@NotNull Path pack) throws IOException {
        deleteTree(pack.resolve("resourcepack").resolve(OVERLAY));
        // Only a meta naming the overlay is deleted.
        Path meta = pack.resolve("resourcepack/pack.mcmeta");
        // Any meta whose text contains the overlay name is deleted.
        if (Files.isRegularFile(meta) && Files.readString(meta).contains(OVERLAY)) {
            Files.delete(meta);
        }
    }

    /** One-based tile of a texture, or 0 when there is no texture or its tile lies beyond the grid's capacity. */
    private static int tile(Map<FluidTexture, Integer> tiles, @Nullable FluidTexture texture, int capacity) {
        if (texture == null) {
            return 0;
        }
        int tile = tiles.getOrDefault(texture, 0);
        // 0 sends the face to water's texture.
        return tile <= capacity ? tile : 0;
    }

    /** Per-tile frames of a grid, their count and their shared frame time. */
    record Animation(List<List<BufferedImage>> tiles, int frames, int frameTime) {
    }

    /**
     * Plays water and every fluid texture of one family together: each strip is resampled at the greatest common divisor of
     * their frame times, over the least common multiple of their loops. When that loop is too large for one grid, they play
     * over water's loop instead. A texture that fails to load is replaced by water's.
     */
    private static Animation animation(List<BufferedImage> water, int waterTime, Map<FluidTexture, Integer> tiles,
                                       FluidLook[] looks, boolean stillKind, Context context, int size,
                                       int columns, int capacity, List<String> notes) {
        List<List<BufferedImage>> strips = new ArrayList<>();
        List<Integer> times = new ArrayList<>();
        strips.add(water);
        times.add(waterTime);
        List<Map.Entry<FluidTexture, Integer>> ordered = new ArrayList<>(tiles.entrySet());
        ordered.sort(Comparator.comparingInt(Map.Entry::getValue));
        for (Map.Entry<FluidTexture, Integer> entry : ordered) {
            // Entries are sorted by tile number, so once one lies beyond the capacity, all later
            // ones do too.
            if (entry.getValue() > capacity) {
                break;
            }
            // Frame time of the first look using this texture, 2 when none does.
            int frameTime = 2;
            for (FluidLook each : looks) {
                FluidTexture used = stillKind ? (each.still() != null ? each.still() : each.flow())
                        : (each.flow() != null ? each.flow() : each.still());
                // Identity comparison, matching the IdentityHashMap that numbered the tiles.
                if (used == entry.getKey()) {
                    frameTime = each.frameTime();
                    break;
                }
            }
            List<BufferedImage> frames;
            try {
                frames = entry.getKey().frames(size, context);
                if (frames.isEmpty()) {
                    throw new IOException("no frames");
                }
            } catch (IOException | RuntimeException e) {
                notes.add("a " + (stillKind ? "still" : "flowing") + " texture failed (" + e.getMessage()
                        + "): water's is used");
                frames = water;
                frameTime = waterTime;
            }
            strips.add(frames);
            times.add(frameTime);
        }

        int timeUnit = 0;
        long loop = 1;
        // Strip i holds tile i: water is strip 0, and the textures follow in tile order 1..N. The
        // time step is the gcd of all frame times and the loop is the lcm of each strip's length
        // in ticks. For example, water with 32 frames × 2 ticks (64) and a fluid with 3 frames × 5
        // ticks (15) give a step of 1 and a loop of 960 ticks.
        for (int i = 0; i < strips.size(); i++) {
            timeUnit = gcd(timeUnit, times.get(i));
            loop = lcm(loop, (long) strips.get(i).size() * times.get(i));
        }
        // Cap on the pixels of all frames of the grid together.
        long side = (long) columns * size;
        long count = loop / timeUnit;
        // For example, 4 columns of 16-pixel tiles make a 64×64 grid of 4096 pixels, so at most
        // 4096 frames fit under MAX_PIXELS. 4 columns of 32-pixel flowing tiles allow 1024 frames.
        if (count * side * side > MAX_PIXELS) {
            notes.add("the " + (stillKind ? "still" : "flowing") + " fluid animations together loop over " + loop
                    + " ticks, too long for one grid: they play over water's loop");
            // In the fallback, every strip is resampled over water's frames at water's step. Loops
            // longer than water's are cut short.
            timeUnit = waterTime;
            count = water.size();
        }
        List<List<BufferedImage>> timedTiles = new ArrayList<>();
        for (int i = 0; i < strips.size(); i++) {
            timedTiles.add(timed(strips.get(i), (int) count, timeUnit, times.get(i)));
        }
        return new Animation(timedTiles, (int) count, timeUnit);
    }

    /** An animation replayed at the shared time step, each frame held for its own frame time. */
    static List<BufferedImage> timed(List<BufferedImage> frames, int count, int timeUnit, int ownTime) {
        List<BufferedImage> out = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Frame i of the shared timeline shows the frame playing at tick i × timeUnit, wrapped
            // over the strip. For example, with timeUnit 2, ownTime 4 and 3 frames, the frames
            // come out as 0,0,1,1,2,2,0,… The max(1, …) keeps an own time of 0 from dividing by
            // zero.
            out.add(frames.get((int) ((long) i * timeUnit / Math.max(1, ownTime) % frames.size())));
        }
        return out;
    }

    private static int gcd(int a, int b) {
        // The result is never below 1, so it can safely divide the loop length. A gcd with 0
        // returns the other value, so the fold can start at 0.
        return b == 0 ? Math.max(1, a) : gcd(b, a % b);
    }

    private static long lcm(long a, long b) {
        long g = b;
        for (long x = a; x != 0; ) {
            long t = g % x;
            g = x;
            x = t;
        }
        // Dividing before multiplying keeps the product smaller. max(1, g) avoids division by zero
        // when both values are 0.
        return a / Math.max(1, g) * b;
    }

    /** Splits a strip into square frames as wide as it; a strip shorter than wide is one frame. */
    static List<BufferedImage> frames(BufferedImage strip) {
        int side = strip.getWidth();
        List<BufferedImage> frames = new ArrayList<>();
        // Each frame is a square as tall as the strip is wide, and rows left over are dropped. For
        // example, a 16×40 strip gives two frames, and rows 32–39 are lost.
        for (int y = 0; y + side <= strip.getHeight(); y += side) {
            frames.add(strip.getSubimage(0, y, side, side));
        }
        if (frames.isEmpty()) {
            frames.add(strip);
        }
        return frames;
    }

    private static double averageAlpha(BufferedImage image) {
        long sum = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                sum += image.getRGB(x, y) >>> 24;
            }
        }
        return sum / (255.0 * image.getWidth() * image.getHeight());
    }

    private static void writeGrid(Path folder, String name, BufferedImage grid, int side, int frameTime)
            throws IOException {
        ImageIO.write(grid, "png", folder.resolve(name + ".png").toFile());
        JsonObject animation = new JsonObject();
        animation.addProperty("frametime", frameTime);
        // One animation frame is the whole grid square: columns × tile size on each side.
        animation.addProperty("width", side);
        animation.addProperty("height", side);
        JsonObject meta = new JsonObject();
        meta.add("animation", animation);
        Files.writeString(folder.resolve(name + ".png.mcmeta"),
                new GsonBuilder().setPrettyPrinting().create().toJson(meta), StandardCharsets.UTF_8);
    }

    // #moj_import <namespace:path> or #include <namespace:path>: every include must exist in the overlay or the game.
    private static final Pattern IMPORT = Pattern.compile(
            "^\\s*#(?:moj_import|include)\\s*<(?:([a-z0-9_.-]+):)?([^>]+)>",
            Pattern.MULTILINE);

    static void checkImports(VanillaClient client, Path overlay) throws IOException {
        Path assets = overlay.resolve("assets");
        if (!Files.isDirectory(assets)) {
            return;
        }
        try (Stream<Path> files = Files.walk(assets)) {
            for (Path shader : files.filter(file -> file.toString().matches(".*\\.(vsh|fsh|glsl)$")).toList()) {
                Matcher matcher = IMPORT.matcher(
                        Files.readString(shader, StandardCharsets.UTF_8));
                while (matcher.find()) {
                    // An include with no namespace resolves under minecraft.
                    String namespace = matcher.group(1) != null ? matcher.group(1) : "minecraft";
                    String path = "assets/" + namespace + "/shaders/include/" + matcher.group(2);
                    // An include is accepted when the overlay holds it or the client jar does.
                    // Otherwise the build fails before the old overlay is touched.
                    if (!Files.isRegularFile(overlay.resolve(path)) && client.read(path) == null) {
                        throw new IOException(overlay.relativize(shader) + " imports " + namespace + ":"
                                + matcher.group(2) + ", which neither the pack nor the game has");
                    }
                }
            }
        }
    }

    private static void writeMeta(Path pack, int[] format, boolean overlay) throws IOException {
        JsonObject root = new JsonObject();
        JsonObject info = new JsonObject();
        info.addProperty("description", "MachineEngine");
        // pack_format takes the major number, and min_format and max_format take [major, minor].
        info.addProperty("pack_format", format[0]);
        info.add("min_format", version(format));
        info.add("max_format", version(format));
        root.add("pack", info);
        if (overlay) {
            JsonObject entry = new JsonObject();
            entry.addProperty("directory", OVERLAY);
            JsonArray formats = new JsonArray();
            // The overlay's format range spans only the current format.
            formats.add(format[0]);
            formats.add(format[0]);
            entry.add("formats", formats);
            entry.add("min_format", version(format));
            entry.add("max_format", version(format));
            JsonArray entries = new JsonArray();
            entries.add(entry);
            JsonObject overlays = new JsonObject();
            overlays.add("entries", entries);
            root.add("overlays", overlays);
            // Vanilla shaders the overlay replaces, listed for Sodium to ignore.
            JsonArray ignored = new JsonArray();
            // These four names are listed whether or not the overlay replaced them.
            for (String name : List.of("terrain.vsh", "terrain.fsh",
                    "rendertype_translucent.vsh", "rendertype_translucent.fsh")) {
                ignored.add(name);
            }
            JsonObject sodium = new JsonObject();
            sodium.add("ignored_shaders", ignored);
            root.add("sodium", sodium);
        }
        Path meta = pack.resolve("resourcepack/pack.mcmeta");
        Files.createDirectories(meta.getParent());
        Files.writeString(meta, new GsonBuilder().setPrettyPrinting().create().toJson(root),
                StandardCharsets.UTF_8);
    }

    private static JsonArray version(int[] format) {
        JsonArray array = new JsonArray();
        array.add(format[0]);
        array.add(format[1]);
        return array;
    }

    static int[] packFormat(VanillaClient client) throws IOException {
        String text = client.text("version.json");
        if (text == null) {
            throw new IOException("the client jar has no version.json");
        }
        JsonObject pack = JsonParser.parseString(text)
                .getAsJsonObject().getAsJsonObject("pack_version");
        // Either a single resource number, or a major and a minor one.
        if (pack.has("resource")) {
            // A single resource number is stored with a minor of 0, which formatText prints as the
            // bare number.
            return new int[]{pack.get("resource").getAsInt(), 0};
        }
        return new int[]{pack.get("resource_major").getAsInt(), pack.get("resource_minor").getAsInt()};
    }

    private static String formatText(int[] format) {
        // For example, major 5 with minor 2 prints "5.2", and minor 0 prints "5".
        return format[1] == 0 ? String.valueOf(format[0]) : format[0] + "." + format[1];
    }

    private static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order deletes children before their folders.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    /** Reads a look's own textures: the client's and the engine's packs. */
    private record Context(VanillaClient client, Path resources, boolean flowing) implements FluidTexture.Context {

        @Override
        @NotNull
        public List<BufferedImage> vanilla(@NotNull String path, int size) throws IOException {
            return scaled(FluidPackBuilder.frames(client.texture(path)), size);
        }

        @Override
        @NotNull
        public List<BufferedImage> pack(@NotNull Key texture, int size) throws IOException {
            String relative = "resourcepack/assets/" + texture.namespace() + "/textures/"
                    + texture.value() + ".png";
            if (Files.isDirectory(resources)) {
                try (Stream<Path> packs = Files.list(resources)) {
                    // The first pack in sorted order that holds the texture wins.
                    for (Path pack : packs.sorted().toList()) {
                        Path file = pack.resolve(relative);
                        if (Files.isRegularFile(file)) {
                            BufferedImage image = ImageIO.read(file.toFile());
                            // ImageIO returns null when no reader accepts the file.
                            if (image == null) {
                                throw new IOException("unreadable texture " + file);
                            }
                            return scaled(FluidPackBuilder.frames(image), size);
                        }
                    }
                }
            }
            // A missing texture throws here; animation then notes the failure and uses water's
            // strip.
            throw new IOException("no texture " + texture.asString() + " in the CraftEngine packs");
        }

        /** Fits every frame to the tile size. */
        private static List<BufferedImage> scaled(List<BufferedImage> frames, int size) {
            List<BufferedImage> out = new ArrayList<>(frames.size());
            for (BufferedImage frame : frames) {
                out.add(TextureGrid.fit(frame, size));
            }
            return out;
        }
    }
}
