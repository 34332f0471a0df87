/*
 * A texture strategy produces the animation frames for one fluid texture, drawing on a context
 * that says whether the flowing variant is wanted and can supply frames by vanilla stem or by pack
 * key.
 */
package fr.syrelia.machineengine.api.resource.fluid;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import net.kyori.adventure.key.Key;

import org.jetbrains.annotations.NotNull;

/**
 * One strategy used to build a fluid texture's frames.
 */
@FunctionalInterface
public interface FluidTexture {

    @NotNull List<BufferedImage> frames(int slicesPerFrame, @NotNull Context context) throws IOException;

    interface Context {

        boolean flowing();

        @NotNull List<BufferedImage> vanilla(@NotNull String stem, int slicesPerFrame) throws IOException;

        @NotNull List<BufferedImage> pack(@NotNull Key key, int slicesPerFrame) throws IOException;

    }

}
