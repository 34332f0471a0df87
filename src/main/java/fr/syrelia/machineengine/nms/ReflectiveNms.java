package fr.syrelia.machineengine.nms;

import fr.syrelia.machineengine.api.platform.NmsAccess;
import fr.syrelia.machineengine.api.platform.PlayerInput;
import fr.syrelia.machineengine.api.platform.WorldFluidNms;
import fr.syrelia.machineengine.libs.messageflow.formatter.Placeholder;
import fr.syrelia.machineengine.libs.messageflow.logger.Logger;

import java.lang.reflect.Method;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The bridge for versions without a module of their own: every call looks the method it needs
 * up by name, so it links on any version, and answers "unavailable" where the version lacks it.
 * The version modules keep these answers for the calls they don't make themselves.
 */
public class ReflectiveNms implements NmsAccess {

    @Override
    public @NotNull String name() {
        return "reflection";
    }

    @Override
    public @NotNull Inventory topInventory(@NotNull HumanEntity human) {
        try {
            // The view went from a class to an interface, so a compiled call links on one of the
            // two only; the method is looked up on whatever the server declares.
            Method open = HumanEntity.class.getMethod("getOpenInventory");
            return (Inventory) open.getReturnType().getMethod("getTopInventory").invoke(open.invoke(human));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not read the open inventory", e);
        }
    }

    @Override
    public @Nullable PlayerInput input(@NotNull Player player) {
        Method current;
        try {
            current = Player.class.getMethod("getCurrentInput");
        } catch (NoSuchMethodException older) {
            // Servers before 1.21.2 don't tell the keys.
            return null;
        }
        try {
            Object input = current.invoke(player);
            Class<?> type = current.getReturnType();
            return new PlayerInput(key(type, input, "isForward"), key(type, input, "isBackward"),
                    key(type, input, "isLeft"), key(type, input, "isRight"), key(type, input, "isJump"),
                    key(type, input, "isSneak"), key(type, input, "isSprint"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not read the player's input", e);
        }
    }

    private static boolean key(Class<?> type, Object input, String name) throws ReflectiveOperationException {
        return (boolean) type.getMethod(name).invoke(input);
    }

    @Override
    public boolean setGlider(@NotNull ItemMeta meta, boolean glider) {
        try {
            ItemMeta.class.getMethod("setGlider", boolean.class).invoke(meta, glider);
            return true;
        } catch (ReflectiveOperationException e) {
            // Servers before 1.21.2 have no glider component.
            return false;
        }
    }

    @Override
    public @Nullable WorldFluidNms worldFluids() {
        return ReflectiveWorldFluids.create(line -> Logger.warn("[fluids]", "%line%", Placeholder.of("line", line)));
    }
}
