// Stand-in for CraftEngine's BlockEntityControllers (CraftEngine), written from MachineEngine's callers; not the real library.
package net.momirealms.craftengine.core.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The controllers of one block entity, by the id their behavior was given.
 */
public final class BlockEntityControllers {

    private final List<BlockEntityController> controllers = new ArrayList<>();

    void add(@NotNull BlockEntityController controller) {
        controllers.add(controller);
    }

    public @NotNull List<BlockEntityController> all() {
        return controllers;
    }

    /**
     * Hands the controller with the id to the action when it is of the type.
     */
    public <T> void let(@NotNull Class<T> type, int id, @NotNull Consumer<T> action) {
        if (id >= 0 && id < controllers.size() && type.isInstance(controllers.get(id))) {
            action.accept(type.cast(controllers.get(id)));
        }
    }

    /**
     * @return what the function gives for the controller with the id when it is of the type, else null
     */
    public <T, R> @Nullable R let(@NotNull Class<T> type, int id, @NotNull Function<T, R> function) {
        return id >= 0 && id < controllers.size() && type.isInstance(controllers.get(id))
                ? function.apply(type.cast(controllers.get(id))) : null;
    }
}
