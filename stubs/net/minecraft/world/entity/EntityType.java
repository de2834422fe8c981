// Stand-in for Minecraft's EntityType: a factory, a size and starting attributes; the vanilla types the mod names.
package net.minecraft.world.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    // Health, attack damage (0: no such attribute), armour and movement speed a new living entity of this type starts with.
    public record Defaults(double maxHealth, double attackDamage, double armor, double movementSpeed) {
    }

    public static final EntityType<Player> PLAYER = vanilla("player", null, MobCategory.MISC, 0.6F, 1.8F, 1.62F, new Defaults(20, 1, 0, 0.1));
    public static final EntityType<ItemEntity> ITEM = vanilla("item", null, MobCategory.MISC, 0.25F, 0.25F, 0.2125F, null);
    public static final EntityType<Arrow> ARROW = vanilla("arrow", null, MobCategory.MISC, 0.5F, 0.5F, 0.13F, null);
    public static final EntityType<ThrownTrident> TRIDENT = vanilla("trident", null, MobCategory.MISC, 0.5F, 0.5F, 0.13F, null);
    public static final EntityType<Drowned> DROWNED = vanilla("drowned", Drowned::new, MobCategory.MONSTER, 0.6F, 1.95F, 1.74F, new Defaults(20, 3, 2, 0.23));
    public static final EntityType<ElderGuardian> ELDER_GUARDIAN = vanilla("elder_guardian", ElderGuardian::new, MobCategory.MONSTER, 1.9975F, 1.9975F, 1.0F, new Defaults(80, 8, 0, 0.3));
    public static final EntityType<Evoker> EVOKER = vanilla("evoker", Evoker::new, MobCategory.MONSTER, 0.6F, 1.95F, 1.62F, new Defaults(24, 2, 0, 0.5));
    public static final EntityType<Shulker> SHULKER = vanilla("shulker", Shulker::new, MobCategory.MONSTER, 1.0F, 1.0F, 0.5F, new Defaults(30, 0, 0, 0.7));
    public static final EntityType<Warden> WARDEN = vanilla("warden", Warden::new, MobCategory.MONSTER, 0.9F, 2.9F, 2.47F, new Defaults(500, 30, 0, 0.3));
    public static final EntityType<WitherBoss> WITHER = vanilla("wither", WitherBoss::new, MobCategory.MONSTER, 0.9F, 3.5F, 2.97F, new Defaults(300, 2, 4, 0.6));
    public static final EntityType<EnderDragon> ENDER_DRAGON = vanilla("ender_dragon", EnderDragon::new, MobCategory.MONSTER, 16.0F, 8.0F, 6.8F, new Defaults(200, 0, 0, 0.7));

    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private final Defaults defaults;

    // the category (spawning) and description id (names) are not read by the stand-in
    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, float eyeHeight, Defaults defaults, String descriptionId) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.defaults = defaults;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, MobCategory category,
                                                            float width, float height, float eyeHeight, Defaults defaults) {
        EntityType<T> type = new EntityType<>(factory, category, width, height, eyeHeight, defaults, "entity.minecraft." + name);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    // create
    public T m_20615_(Level level) {
        // Item, arrow and trident have no factory here and so give null, where Minecraft creates
        // those entities; the player gives null in both.
        return factory == null ? null : factory.m_20721_(this, level);
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public float eyeHeight() {
        return eyeHeight;
    }

    public Defaults defaults() {
        return defaults;
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        // recorded for reading back; the stand-in's tracking does not use them
        public int clientTrackingRange = 5;
        public int updateInterval = 3;
        public boolean receiveVelocityUpdates = true;
        public boolean serialize = true;
        public boolean summon = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        // of
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        // sized
        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        // clientTrackingRange
        public Builder<T> m_20702_(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        // updateInterval
        public Builder<T> m_20717_(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public Builder<T> setShouldReceiveVelocityUpdates(boolean value) {
            this.receiveVelocityUpdates = value;
            return this;
        }

        // noSave
        public Builder<T> m_20716_() {
            this.serialize = false;
            return this;
        }

        // noSummon
        public Builder<T> m_20698_() {
            this.summon = false;
            return this;
        }

        // build
        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, category, width, height, height * 0.85F, null, "entity." + name);
        }
    }
}
