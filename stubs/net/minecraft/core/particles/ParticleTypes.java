// Stand-in for Minecraft's ParticleTypes: the vanilla particle kinds this mod names, registered as minecraft:<id>.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class ParticleTypes {
    public static final SimpleParticleType f_123744_ = simple("flame");
    public static final SimpleParticleType f_123745_ = simple("soul_fire_flame");
    public static final SimpleParticleType f_123747_ = simple("flash");
    public static final SimpleParticleType f_123750_ = simple("heart");
    /**
     * Built without the option deserializer and codec that the game gives its item and dust
     * particle types.
     */
    public static final ParticleType<ItemParticleOption> f_123752_ = register("item", new ParticleType<>(false));
    public static final SimpleParticleType f_123755_ = simple("large_smoke");
    public static final SimpleParticleType f_123756_ = simple("lava");
    public static final SimpleParticleType f_123760_ = simple("portal");
    public static final SimpleParticleType f_123762_ = simple("smoke");
    public static final SimpleParticleType f_123767_ = simple("totem_of_undying");
    public static final SimpleParticleType f_123789_ = simple("reverse_portal");
    public static final SimpleParticleType f_123797_ = simple("crit");
    public static final SimpleParticleType f_123799_ = simple("dragon_breath");
    public static final ParticleType<DustParticleOptions> f_123805_ = register("dust", new ParticleType<>(false));
    public static final SimpleParticleType f_123808_ = simple("enchanted_hit");
    public static final SimpleParticleType f_123809_ = simple("enchant");
    public static final SimpleParticleType f_123810_ = simple("end_rod");
    /**
     * Registered with the flag false, which the game sets to true for explosion_emitter.
     */
    public static final SimpleParticleType f_123812_ = simple("explosion_emitter");
    public static final SimpleParticleType f_123815_ = simple("firework");
    public static final SimpleParticleType f_175821_ = simple("snowflake");
    public static final SimpleParticleType f_175827_ = simple("glow");
    public static final SimpleParticleType f_175830_ = simple("electric_spark");
    public static final SimpleParticleType f_235898_ = simple("sculk_soul");
    public static final SimpleParticleType f_235902_ = simple("sonic_boom");

    private ParticleTypes() {
    }

    private static SimpleParticleType simple(String id) {
        return register(id, new SimpleParticleType(false));
    }

    private static <T extends ParticleType<?>> T register(String id, T type) {
        ForgeRegistries.PARTICLE_TYPES.register(new ResourceLocation("minecraft", id), type);
        return type;
    }
}
