package fr.syrelia.machineengine.zmenu;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.addon.AddonRegistration;
import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.data.VersionedCodec;
import fr.syrelia.machineengine.api.machine.MachineDataKey;
import fr.syrelia.machineengine.api.machine.MachineType;
import fr.syrelia.machineengine.api.machine.PortDefinition;
import fr.syrelia.machineengine.api.machine.PortDirection;
import fr.syrelia.machineengine.api.machine.StorageDefinition;
import fr.syrelia.machineengine.api.player.PlayerSetting;
import fr.syrelia.machineengine.api.upgrade.UpgradeType;
import fr.syrelia.machineengine.api.world.RelativeSide;

import net.kyori.adventure.key.Key;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * A test plugin with what the menu buttons need beyond the bundled examples: the machine type
 * {@code menutest:panel} (data fields {@code enabled} and {@code redstone}, the port group {@code items},
 * upgrade slots), the upgrade type {@code menutest:speed} and the player setting {@code menutest:volume}.
 */
public final class MenuMachinesPlugin extends JavaPlugin {

    /** The values of the player setting, in stepping order. */
    public enum Volume { QUIET, NORMAL, LOUD }

    @Override
    public void onLoad() {
        MachineEngine.register(AddonRegistration.builder("menutest", "1.0.0")
                .register(context -> {
                    context.upgradeTypes().register(UpgradeType.of(Key.key("menutest", "speed"), 4));
                    context.playerSettings().register(PlayerSetting.choice(Key.key("menutest", "volume"), Volume.NORMAL));
                    context.machineTypes().register(MachineType.builder(Key.key("menutest", "panel"))
                            .storage(StorageDefinition.slots("input", 1, 64))
                            .port(PortDefinition.builder("in", "input").direction(PortDirection.INPUT)
                                    .sides(RelativeSide.FRONT).group("items").build())
                            .port(PortDefinition.builder("out", "input").direction(PortDirection.OUTPUT)
                                    .sides(RelativeSide.BACK).group("items").build())
                            .data(MachineDataKey.of("enabled",
                                    VersionedCodec.builder(Key.key("menutest", "enabled"), Codecs.BOOL).build(), true))
                            .data(MachineDataKey.of("redstone",
                                    VersionedCodec.builder(Key.key("menutest", "redstone"), Codecs.STRING).build(), "ignore"))
                            .upgradeSlots(2, type -> true)
                            .behavior(type -> machine -> {
                            })
                            .build());
                })
                .build());
    }
}
