package fr.syrelia.machineengine.paper.fluid.pack;

import java.awt.image.BufferedImage;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The texture grid that replaces a water texture: every frame is a square of
 * {@code columns × columns} tiles, tile {@code i} at column {@code i % columns} and row
 * {@code i / columns}, tile 0 being water. The frames are stacked downwards as an animation.
 *
 * <p>The colors are the tiles' own; the alpha of every texel carries the code the shader reads
 * (see {@link ShaderPatch}) to find the frame the texel belongs to. Alpha is 128 plus 7 bits:
 * two bits of the texel's place in its 2×2 block ({@code x & 1 | (y & 1) << 1}) and five bits
 * of the block's place in the frame. The four texels of the block at the even offset
 * {@code (bx, by)} hold: the flowing flag and bits 0-3 of {@code bx}; bits 4-8 of {@code bx};
 * bits 0-4 of {@code by}; bits 5-9 of {@code by}.
 */
public final class TextureGrid {

    private TextureGrid() {
    }

    /** The fewest columns of a square grid holding {@code tiles} tiles. */
    public static int columns(int tiles) {
        int columns = 1;
        while (columns * columns < tiles) {
            columns++;
        }
        return columns;
    }

    /**
     * Draws the grid.
     *
     * @param tiles   per tile, its frames; tile 0 is water
     * @param size    the side of a tile in pixels
     * @param frames  the number of frames, each tile having at least that many
     * @param flowing whether this is the flowing water grid
     */
    @NotNull
    public static BufferedImage build(@NotNull List<List<BufferedImage>> tiles, int size, int columns, int frames,
                                      boolean flowing) {
        int side = columns * size;
        BufferedImage grid = new BufferedImage(side, side * frames, BufferedImage.TYPE_INT_ARGB);
        for (int frame = 0; frame < frames; frame++) {
            for (int tile = 0; tile < columns * columns; tile++) {
                // Slots without a tile stay black, yet still carry the code.
                BufferedImage image = tile < tiles.size() ? fit(tiles.get(tile).get(frame), size) : null;
                int left = (tile % columns) * size;
                int top = (tile / columns) * size;
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        int rgb = image == null ? 0 : image.getRGB(x, y) & 0xFFFFFF;
                        grid.setRGB(left + x, frame * side + top + y,
                                (128 + code(left + x, top + y, flowing)) << 24 | rgb);
                    }
                }
            }
        }
        return grid;
    }

    /** The 7-bit code of the texel at {@code (x, y)} of a frame. */
    static int code(int x, int y, boolean flowing) {
        int tag = (x & 1) | (y & 1) << 1;
        int bx = x & ~1;
        int by = y & ~1;
        int payload = switch (tag) {
            case 0 -> (flowing ? 16 : 0) | (bx & 15);
            case 1 -> (bx >> 4) & 31;
            case 2 -> by & 31;
            default -> (by >> 5) & 31;
        };
        return tag << 5 | payload;
    }

    /** The image scaled to a {@code size × size} square, pixel for pixel; as it is when it already fits. */
    @NotNull
    public static BufferedImage fit(@NotNull BufferedImage image, int size) {
        if (image.getWidth() == size && image.getHeight() == size) {
            return image;
        }
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                out.setRGB(x, y, image.getRGB(x * image.getWidth() / size, y * image.getHeight() / size));
            }
        }
        return out;
    }
}
