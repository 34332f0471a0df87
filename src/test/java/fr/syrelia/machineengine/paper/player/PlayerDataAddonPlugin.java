package fr.syrelia.machineengine.paper.player;

import fr.syrelia.machineengine.api.MachineEngine;
import fr.syrelia.machineengine.api.addon.AddonRegistration;
import fr.syrelia.machineengine.api.data.Codecs;
import fr.syrelia.machineengine.api.data.VersionedCodec;
import fr.syrelia.machineengine.api.player.PlayerDataKey;
import fr.syrelia.machineengine.api.player.PlayerSetting;

import net.kyori.adventure.key.Key;

import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A test plugin whose addon {@code radiation} registers player data from its {@code onLoad}: the saved key
 * {@code radiation:dose} (a whole number), the saved key {@code radiation:badge} (text, back to {@code none} when the
 * player dies, taken over from the text an older version left in the player's persistent data under that key) and
 * the settings {@code radiation:hud} (true or false) and {@code radiation:volume} (0 to 100).
 */
public final class PlayerDataAddonPlugin extends JavaPlugin {

    @Override
    public void onLoad() {
        Key dose = Key.key("radiation", "dose");
        Key badge = Key.key("radiation", "badge");
        MachineEngine.register(AddonRegistration.builder("radiation", "1.0.0")
                .register(context -> {
                    context.playerData().register(PlayerDataKey.persistent(dose,
                            VersionedCodec.builder(dose, Codecs.LONG).build(), 0L));
                    context.playerData().register(PlayerDataKey.persistent(badge,
                            VersionedCodec.builder(badge, Codecs.STRING).build(), "none")
                            .resetOnDeath().migratePdc(badge.asString(), PersistentDataType.STRING));
                    context.playerSettings().register(PlayerSetting.bool(Key.key("radiation", "hud"), true));
                    context.playerSettings().register(PlayerSetting.whole(Key.key("radiation", "volume"), 50, 0, 100, 10));
                })
                .build());
    }
}
