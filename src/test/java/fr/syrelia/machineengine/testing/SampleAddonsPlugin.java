package fr.syrelia.machineengine.testing;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.addon.AddonRegistration;
import fr.syrelia.machineengine.api.recipe.Recipe;
import fr.syrelia.machineengine.api.recipe.RecipeType;

import net.kyori.adventure.key.Key;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A test plugin that registers two addons from its {@code onLoad}, as an addon plugin does: {@code sample},
 * which adds a recipe type, and {@code broken}, which requires an addon that is not installed.
 */
public final class SampleAddonsPlugin extends JavaPlugin {

    @Override
    public void onLoad() {
        MachineEngine.register(AddonRegistration.builder("sample", "1.0.0")
                .register(context -> context.recipeTypes().register(
                        RecipeType.of(Key.key("sample", "mixing"), Recipe.class)))
                .build());
        MachineEngine.register(AddonRegistration.builder("broken", "1.0.0")
                .requires("missing", "*")
                .register(context -> {
                })
                .build());
    }
}
