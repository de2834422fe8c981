// Stand-in for Minecraft's Player: inventory-backed equipment, abilities, dropping items, flyable falls.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerFlyableFallEvent;

public abstract class Player extends LivingEntity {
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();

    protected Player(Level level, UUID uuid, String name) {
        super(EntityType.PLAYER, level);
        this.uuid = uuid;
        this.name = name;
    }

    // the offline-mode id for a name, so the server and client players of one name share it
    public static UUID createPlayerUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String m_6302_() {
        return name;
    }

    // getInventory, getAbilities
    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(armorIndex(slot));
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(armorIndex(slot), stack);
        }
    }

    private static int armorIndex(EquipmentSlot slot) {
        return switch (slot) {
            case FEET -> 0;
            case LEGS -> 1;
            case CHEST -> 2;
            default -> 3;
        };
    }

    // an invulnerable (creative) player takes no damage
    @Override
    public boolean m_6673_(DamageSource source) {
        // Blocks every source, unlike Minecraft, where void and kill damage still reach an
        // invulnerable player.
        return super.m_6673_(source) || abilities.f_35934_;
    }

    // a player who may fly takes no fall damage and posts PlayerFlyableFallEvent instead
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        if (abilities.f_35936_) {
            MinecraftForge.EVENT_BUS.post(new PlayerFlyableFallEvent(this, distance, multiplier));
            return false;
        }
        return super.m_142535_(distance, multiplier, source);
    }

    // drop: throws the stack from the eyes along the look direction
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_() || m_9236_().m_5776_()) {
            return null;
        }
        // includeThrowerName is ignored and no spread is added, unlike Minecraft, which can set
        // the thrower and adds random spread.
        ItemEntity item = new ItemEntity(m_9236_(), getX(), m_20188_() - 0.3D, getZ(), stack);
        item.m_32060_();
        item.m_20256_(m_20154_().m_82490_(0.3D));
        m_9236_().m_7967_(item);
        return item;
    }

    // getHandHoldingItemAngle: where the hand holding the item is, relative to the eyes
    public Vec3 m_204034_(Item item) {
        double side = m_21205_().m_150930_(item) ? 1.0D : -1.0D;
        double yaw = Math.toRadians(f_20883_);
        return new Vec3(-Math.cos(yaw) * 0.35D * side, -0.3D, -Math.sin(yaw) * 0.35D * side);
    }
}
