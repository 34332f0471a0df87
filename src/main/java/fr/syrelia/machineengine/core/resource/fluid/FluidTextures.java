/*
 * Builds FluidTexture values as lambdas that receive a frame size and a context when rendered.
 * file and vanilla defer to the context's pack and vanilla loaders, and recolor remaps vanilla
 * frames by brightness. crystals and bubbles draw DRAWN_FRAMES procedural frames from fixed-seed
 * randoms plus the wave, shade and mix helpers, so equal arguments give identical frames. The
 * context's flowing flag picks the _flow or _still vanilla variant, or makes the drawn features
 * move.
 */
package fr.syrelia.machineengine.core.resource.fluid;

import fr.syrelia.machineengine.api.resource.fluid.FluidTexture;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Fluid texture factories and the rendering helpers they share. Drawn textures are
 * {@link #DRAWN_FRAMES} frames long, every frame a pure function of fixed seeds so the
 * animation loops cleanly.
 */
public final class FluidTextures {

    /**
     * Drawn motion advances by f * size / DRAWN_FRAMES pixels per frame, so at frame 32 the offset
     * would equal size and wraps to 0. For size 16, frame 8 is shifted by 4.
     */
    static final int DRAWN_FRAMES = 32;

    private FluidTextures() {
    }

    /** A texture file from the resource pack. */
    public static @NotNull FluidTexture file(@NotNull Key texture) {
        // The same pack texture is used for still and flowing faces, since context.flowing() is
        // not consulted.
        return (size, context) -> context.pack(texture, size);
    }

    /** A named vanilla texture, or the vanilla water texture when none is given. */
    public static @NotNull FluidTexture vanilla(String texture) {
        // A null name picks block/water_flow or block/water_still from context.flowing().
        return (size, context) -> context.vanilla(texture != null ? texture
                : context.flowing() ? "block/water_flow" : "block/water_still", size);
    }

    /** A vanilla texture with its brightness remapped from rgb {@code from} (dark) to rgb {@code to} (bright). */
    public static @NotNull FluidTexture recolor(@NotNull String texture, int from, int to) {
        return (size, context) -> {
            // The shorthands water and lava expand to block/water and block/lava. Any path
            // beginning with block/water or block/lava then gets _flow or _still appended, so
            // "water" resolves to "block/water_still" on a still face.
            String path = switch (texture) {
                case "water", "lava" -> "block/" + texture;
                default -> texture;
            };
            if (path.startsWith("block/water") || path.startsWith("block/lava")) {
                path += context.flowing() ? "_flow" : "_still";
            }
            List<BufferedImage> out = new ArrayList<>();
            for (BufferedImage frame : context.vanilla(path, size)) {
                out.add(recolor(frame, from, to));
            }
            return out;
        };
    }

    /** {@code base} rgb crystals with pulsing {@code sparkle} specks. */
    public static @NotNull FluidTexture crystals(int base, int sparkle) {
        return (size, context) -> crystalFrames(size, context.flowing(), base, sparkle);
    }

    /** Bubbles on {@code base} rgb, in {@code bubble} rgb. */
    public static @NotNull FluidTexture bubbles(int base, int bubble) {
        return (size, context) -> bubbleFrames(size, context.flowing(), base, bubble);
    }

    /**
     * Brightness uses the 0.299/0.587/0.114 luma weights scaled to 0..1. A black pixel therefore
     * becomes from, a white one becomes to, and the source alpha is replaced by full opacity.
     */
    static BufferedImage recolor(BufferedImage frame, int from, int to) {
        BufferedImage out = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < frame.getHeight(); y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                int pixel = frame.getRGB(x, y);
                double luma = (0.299 * ((pixel >> 16) & 0xff)
                        + 0.587 * ((pixel >> 8) & 0xff)
                        + 0.114 * (pixel & 0xff)) / 255.0;
                out.setRGB(x, y, 0xff000000 | mix(from, to, luma));
            }
        }
        return out;
    }

    static List<BufferedImage> crystalFrames(int size, boolean flow, int base, int sparkle) {
        Random positions = new Random(7);
        // The flake count grows with area: size 16 gives 256 / 18 = 14 flakes. The positions and
        // phases come from seed 7, so they are identical on every call with the same size.
        int flakes = size * size / 18;
        int[][] cells = new int[flakes][];
        double[] phases = new double[flakes];
        for (int i = 0; i < flakes; i++) {
            cells[i] = new int[]{positions.nextInt(size), positions.nextInt(size)};
            phases[i] = positions.nextDouble();
        }
        List<BufferedImage> frames = new ArrayList<>(DRAWN_FRAMES);
        for (int f = 0; f < DRAWN_FRAMES; f++) {
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Since wave returns 0..1, the background brightness factor runs from 0.85 to
                    // 1.10 of base.
                    img.setRGB(x, y, 0xff000000 | shade(base, 0.85 + 0.25 * wave(x, y, f, size, 3)));
                }
            }
            for (int i = 0; i < flakes; i++) {
                // The sine makes two full cycles over the 32 frames, offset per flake by its
                // phase, so frame 32 would equal frame 0. Flakes are drawn only while the twinkle
                // exceeds 0.2, blended 0.4 to 1.0 of the way toward sparkle.
                double twinkle = Math.max(0, Math.sin(2 * Math.PI * (f / (double) DRAWN_FRAMES * 2 + phases[i])));
                if (twinkle <= 0.2) {
                    continue;
                }
                int y = Math.floorMod(cells[i][1] + (flow ? f * size / DRAWN_FRAMES : 0), size);
                img.setRGB(cells[i][0], y, 0xff000000 | mix(base, sparkle, 0.4 + 0.6 * twinkle));
            }
            frames.add(img);
        }
        return frames;
    }

    static List<BufferedImage> bubbleFrames(int size, boolean flow, int base, int bubble) {
        Random spots = new Random(11);
        // For size 16 there are 5 bubbles, and at least one for any size. Seed 11 gives each
        // bubble a position and a radius of 2 with a one-in-three chance, otherwise 1.
        int count = Math.max(1, size / 3);
        int[][] bubbles = new int[count][];
        for (int i = 0; i < count; i++) {
            bubbles[i] = new int[]{spots.nextInt(size), spots.nextInt(size), spots.nextInt(3) == 0 ? 2 : 1};
        }
        List<BufferedImage> frames = new ArrayList<>(DRAWN_FRAMES);
        for (int f = 0; f < DRAWN_FRAMES; f++) {
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    img.setRGB(x, y, 0xff000000 | shade(base, 0.75 + 0.35 * wave(x, y, f, size, 5)));
                }
            }
            int rise = f * size / DRAWN_FRAMES;
            for (int[] spot : bubbles) {
                int r = spot[2];
                // Flowing faces move bubbles by +rise and still faces by -rise, wrapped with
                // floorMod so bubbles crossing an edge reappear on the other side.
                int cy = Math.floorMod(spot[1] + (flow ? rise : -rise), size);
                for (int dy = -r; dy <= r; dy++) {
                    for (int dx = -r; dx <= r; dx++) {
                        int d = dx * dx + dy * dy;
                        // A cell is kept when its squared distance lies in [r*r - r, r*r + r]. For
                        // r = 2 that is [2, 6], which drops the centre, its four neighbours (d 0
                        // and 1) and the far corners (d 8). For r = 1 it is [0, 2], which keeps
                        // all nine cells.
                        if (d < r * r - r || d > r * r + r) {
                            continue; // ring: a hollow bubble
                        }
                        img.setRGB(Math.floorMod(spot[0] + dx, size), Math.floorMod(cy + dy, size),
                                0xff000000 | bubble);
                    }
                }
            }
            frames.add(img);
        }
        return frames;
    }

    /** A periodic wave-noise value in [0,1]; frame-aligned phases make seamless loops. */
    static double wave(int x, int y, int frame, int size, long seed) {
        Random r = new Random(seed);
        double sum = 0;
        for (int i = 0; i < 4; i++) {
            int kx = 1 + r.nextInt(3);
            int ky = r.nextInt(7) - 3;
            int kt = r.nextBoolean() ? 1 : -1;
            sum += Math.sin(2 * Math.PI * ((kx * x) / (double) size + (ky * y) / (double) size
                            + kt * frame / (double) DRAWN_FRAMES)
                    + r.nextDouble() * 2 * Math.PI);
        }
        return 0.5 + sum / 8;
    }

    /**
     * Interpolates only the three rgb channels, so the result has no alpha bits and callers OR in
     * 0xff000000. With from 0x000000, to 0xff0000 and t 0.5, red is 127.5, rounded to 128, giving
     * 0x800000. Channels are clamped, so t outside 0..1 cannot overflow into the next byte.
     */
    static int mix(int from, int to, double t) {
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            double a = (from >> shift) & 0xff;
            double b = (to >> shift) & 0xff;
            int channel = (int) Math.round(a * (1 - t) + b * t);
            out |= Math.max(0, Math.min(255, channel)) << shift;
        }
        return out;
    }

    /**
     * Scales each rgb channel and clamps it to 255. 0x808080 with factor 1.1 gives 128 * 1.1 =
     * 140.8, rounded to 141, so 0x8d8d8d; alpha is not kept.
     */
    static int shade(int rgb, double factor) {
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            double channel = ((rgb >> shift) & 0xff) * factor;
            out |= Math.max(0, Math.min(255, (int) Math.round(channel))) << shift;
        }
        return out;
    }
}
