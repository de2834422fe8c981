// Stand-in for Minecraft's SoundEvents: the vanilla sounds this mod plays, registered under minecraft: ids.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class SoundEvents {
    public static final SoundEvent f_11736_ = register("block.beacon.activate");
    public static final SoundEvent f_11767_ = register("block.bubble_column.whirlpool_inside");
    public static final SoundEvent f_12089_ = register("entity.lightning_bolt.thunder");
    public static final SoundEvent f_12275_ = register("entity.player.levelup");
    public static final SoundEvent f_12513_ = register("item.totem.use");
    public static final SoundEvent f_12515_ = register("item.trident.hit_ground");
    public static final SoundEvent f_12516_ = register("item.trident.return");
    public static final SoundEvent f_12520_ = register("item.trident.throw");
    public static final SoundEvent f_12521_ = register("item.trident.thunder");
    public static final SoundEvent f_144243_ = register("block.amethyst_block.chime");
    public static final SoundEvent f_276532_ = register("entity.generic.explode");

    private SoundEvents() {
    }

    private static SoundEvent register(String path) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        SoundEvent sound = SoundEvent.m_262824_(id);
        ForgeRegistries.SOUND_EVENTS.register(id, sound);
        return sound;
    }
}
