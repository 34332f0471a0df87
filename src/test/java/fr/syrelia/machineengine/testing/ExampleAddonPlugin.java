package fr.syrelia.machineengine.testing;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.addon.AddonRegistration;
import fr.syrelia.machineengine.api.network.NetworkBehavior;
import fr.syrelia.machineengine.api.network.NetworkType;
import fr.syrelia.machineengine.api.network.TransportType;
import fr.syrelia.machineengine.api.paper.MachineInteractions;
import fr.syrelia.machineengine.api.resource.match.ResourcePredicate;
import fr.syrelia.machineengine.api.upgrade.Modifier;
import fr.syrelia.machineengine.api.upgrade.StandardModifiers;
import fr.syrelia.machineengine.api.upgrade.UpgradeType;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A test plugin registering, from its {@code onLoad}, what the example CraftEngine pack names but definitions
 * cannot declare: the {@code example:item_pipe} transport (of an {@code example:items} network moving 8 a tick)
 * and the {@code example:speed} upgrade (halves the process duration, stacks to 2); and, once enabled, clicks on
 * the {@code example:crate} that tell the player which button was used.
 */
public final class ExampleAddonPlugin extends JavaPlugin {

    @Override
    public void onLoad() {
        MachineEngine.register(AddonRegistration.builder("example", "1.0.0")
                .register(context -> {
                    NetworkType items = NetworkType.of(Key.key("example", "items"), NetworkBehavior.distributing());
                    context.networkTypes().register(items);
                    context.transportTypes().register(TransportType.of(Key.key("example", "item_pipe"), items, 8L,
                            ResourcePredicate.any()));
                    context.upgradeTypes().register(UpgradeType.of(Key.key("example", "speed"), 2,
                            Modifier.multiplyTotal(StandardModifiers.PROCESS_DURATION, -500)));
                })
                .build());
    }

    @Override
    public void onEnable() {
        MachineInteractions.register(Key.key("example", "crate"), new MachineInteractions.Interaction() {
            @Override
            public boolean use(MachineInteractions.Click click) {
                click.player().sendMessage(Component.text("right click on " + click.machine().inspect().type().asString()));
                return true;
            }

            @Override
            public boolean attack(MachineInteractions.Click click) {
                click.player().sendMessage(Component.text("left click on " + click.machine().inspect().type().asString()));
                return true;
            }
        });
    }
}
