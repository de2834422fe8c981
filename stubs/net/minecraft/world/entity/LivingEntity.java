// Stand-in for Minecraft's LivingEntity: attributes, health, effects, equipment, damage, death, item use and falls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.google.common.collect.Multimap;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingUseTotemEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    // what each slot held when its attribute modifiers were last applied, and those modifiers
    private final Map<EquipmentSlot, ItemStack> appliedStacks = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Multimap<Attribute, AttributeModifier>> appliedModifiers = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private float lastHurt;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand useHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    // hurtTime, hurtDuration, deathTime
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    // jumping
    public boolean f_20899_;
    // yBodyRot, yBodyRotO, yHeadRot, yHeadRotO
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        EntityType.Defaults defaults = type.defaults();
        attribute(Attributes.f_22276_, defaults == null ? 20.0D : defaults.maxHealth());
        attribute(Attributes.f_22284_, defaults == null ? 0.0D : defaults.armor());
        attribute(Attributes.f_22285_, 0.0D);
        attribute(Attributes.f_22278_, 0.0D);
        attribute(Attributes.f_22279_, defaults == null ? 0.7D : defaults.movementSpeed());
        if (defaults != null && defaults.attackDamage() > 0.0D) {
            attribute(Attributes.f_22281_, defaults.attackDamage());
        }
        this.health = m_21233_();
    }

    private void attribute(Attribute attribute, double base) {
        AttributeInstance instance = new AttributeInstance(attribute);
        instance.m_22100_(base);
        attributes.put(attribute, instance);
    }

    // --- tick ---
    @Override
    public void m_8119_() {
        super.m_8119_();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        if (f_20916_ > 0) {
            f_20916_--;
        }
        if (invulnerableTicks() > 0) {
            setInvulnerableTicks(f_19802_ - 1);
        }
        if (m_21224_()) {
            tickDeath();
            return;
        }
        tickEffects();
        detectEquipmentUpdates();
        if (m_6117_()) {
            updateUsingItem();
        }
        travel();
    }

    private void tickDeath() {
        f_20919_++;
        if (f_20919_ >= 20 && !(this instanceof Player) && !m_213877_()) {
            m_146870_();
        }
    }

    private void tickEffects() {
        for (MobEffectInstance instance : new ArrayList<>(activeEffects.values())) {
            if (!instance.m_19552_(this)) {
                activeEffects.remove(instance.m_19544_());
                // No MobEffectEvent.Expired is posted when an effect runs out, unlike Forge, which
                // posts it first.
                instance.m_19544_().m_6386_(this);
            }
        }
    }

    // movement through the level's blocks, then gravity and air drag for the next tick
    private void travel() {
        m_6478_(m_20184_());
        Vec3 after = m_20184_();
        boolean flying = this instanceof Player player && player.m_150110_().f_35935_;
        double gravity = m_20068_() || flying ? 0.0D : 0.08D;
        // Ground drag is the 0.546 of a plain block, where Minecraft multiplies 0.91 by the
        // friction of the block below, so ice is slipperier there; fluids and jumping are not
        // handled here.
        double drag = m_20096_() ? 0.546D : 0.91D;
        m_20334_(after.f_82479_ * drag, (after.f_82480_ - gravity) * 0.98D, after.f_82481_ * drag);
    }

    // --- attributes ---
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = m_21051_(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return instance.m_22135_();
    }

    // --- health ---
    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public void m_5634_(float amount) {
        // No LivingHealEvent is posted, unlike Forge, where a listener can change or cancel the
        // heal.
        if (m_21223_() > 0.0F) {
            m_21153_(m_21223_() + amount);
        }
    }

    public float m_6103_() {
        return absorption;
    }

    public void m_7911_(float amount) {
        this.absorption = Math.max(0.0F, amount);
    }

    public int m_21230_() {
        return (int) Math.floor(m_21133_(Attributes.f_22284_));
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    // --- effects ---
    public Collection<MobEffectInstance> m_21220_() {
        return activeEffects.values();
    }

    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance m_21124_(MobEffect effect) {
        return activeEffects.get(effect);
    }

    // addEffect: MobEffectEvent.Applicable may DENY it; a weaker instance leaves the stronger one in place
    public boolean m_7292_(MobEffectInstance instance) {
        return m_147207_(instance, null);
    }

    public boolean m_147207_(MobEffectInstance instance, Entity source) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() == Event.Result.DENY) {
            return false;
        }
        MobEffect effect = instance.m_19544_();
        MobEffectInstance current = activeEffects.get(effect);
        if (current == null) {
            // No MobEffectEvent.Added is posted here, unlike Forge, which posts it when an effect
            // is added or replaced.
            activeEffects.put(effect, instance);
            effect.m_6385_(this, instance.m_19564_());
            return true;
        }
        if (current.m_19558_(instance)) {
            effect.m_6386_(this);
            effect.m_6385_(this, current.m_19564_());
            return true;
        }
        return false;
    }

    public boolean m_21195_(MobEffect effect) {
        // No cancellable MobEffectEvent.Remove is posted first, as Forge does.
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed != null) {
            effect.m_6386_(this);
        }
        return removed != null;
    }

    public boolean m_21219_() {
        boolean any = !activeEffects.isEmpty();
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) {
            m_21195_(effect);
        }
        return any;
    }

    // --- equipment ---
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    // Re-applies a slot's item attribute modifiers (through ItemAttributeModifierEvent) when its stack changed.
    public void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack current = m_6844_(slot);
            ItemStack before = appliedStacks.getOrDefault(slot, ItemStack.f_41583_);
            if (sameStack(before, current)) {
                continue;
            }
            Multimap<Attribute, AttributeModifier> old = appliedModifiers.remove(slot);
            if (old != null) {
                old.forEach((attribute, modifier) -> {
                    AttributeInstance instance = m_21051_(attribute);
                    if (instance != null) {
                        instance.m_22120_(modifier.m_22209_());
                    }
                });
            }
            appliedStacks.put(slot, current.m_41777_());
            if (current.m_41619_()) {
                continue;
            }
            ItemAttributeModifierEvent event = new ItemAttributeModifierEvent(current, slot, current.m_41638_(slot));
            MinecraftForge.EVENT_BUS.post(event);
            Multimap<Attribute, AttributeModifier> modifiers = event.getModifiers();
            modifiers.forEach((attribute, modifier) -> {
                AttributeInstance instance = m_21051_(attribute);
                if (instance != null) {
                    instance.m_22120_(modifier.m_22209_());
                    instance.m_22125_(modifier);
                }
            });
            appliedModifiers.put(slot, modifiers);
        }
    }

    private static boolean sameStack(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) {
            return a.m_41619_() && b.m_41619_();
        }
        return a.m_41720_() == b.m_41720_() && a.m_41613_() == b.m_41613_() && Objects.equals(a.m_41783_(), b.m_41783_());
    }

    // --- using an item ---
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) {
            return;
        }
        LivingEntityUseItemEvent.Start event = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
        if (MinecraftForge.EVENT_BUS.post(event) || event.getDuration() <= 0) {
            return;
        }
        this.useItem = stack;
        this.useHand = hand;
        this.useItemRemaining = event.getDuration();
    }

    // each tick while the same item stays in the hand: .Tick (cancel stops); it stops when the time runs out
    private void updateUsingItem() {
        ItemStack inHand = m_21120_(useHand);
        if (inHand.m_41619_() || inHand.m_41720_() != useItem.m_41720_()) {
            m_5810_();
            return;
        }
        useItem = inHand;
        LivingEntityUseItemEvent.Tick event = new LivingEntityUseItemEvent.Tick(this, useItem, useItemRemaining);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            m_5810_();
            return;
        }
        useItemRemaining = event.getDuration();
        if (--useItemRemaining <= 0) {
            // Running out only stops the use; Minecraft instead finishes it through the item's
            // finishUsingItem and LivingEntityUseItemEvent.Finish, and calls the item's onUseTick
            // each tick, which this stub never does.
            m_5810_();
        }
    }

    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    public ItemStack m_21211_() {
        return useItem;
    }

    public int m_21212_() {
        return m_6117_() ? useItemRemaining : 0;
    }

    public int m_21252_() {
        return m_6117_() ? useItem.m_41779_() - useItemRemaining : 0;
    }

    // releaseUsingItem: .Stop, then (unless cancelled) the item's release with the ticks left, as Forge does
    public void m_21253_() {
        if (!m_6117_()) {
            return;
        }
        ItemStack stack = useItem;
        int remaining = useItemRemaining;
        LivingEntityUseItemEvent.Stop event = new LivingEntityUseItemEvent.Stop(this, stack, remaining);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            stack.m_41720_().m_5551_(stack, m_9236_(), this, remaining);
        }
        m_5810_();
    }

    // stopUsingItem
    public void m_5810_() {
        this.useItem = ItemStack.f_41583_;
        this.useItemRemaining = 0;
    }

    // --- damage ---
    public boolean m_6673_(DamageSource source) {
        // The source is ignored, so an invulnerable entity still refuses damage that bypasses
        // invulnerability, unlike Minecraft.
        return m_20147_() || m_213877_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) {
            return false;
        }
        if (m_6673_(source) || m_9236_().m_5776_() || m_21224_()) {
            return false;
        }
        boolean fresh = true;
        if (invulnerableTicks() > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            m_6475_(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            setInvulnerableTicks(20);
            // No shield blocking or knockback happens here, though Minecraft's hurt applies both.
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = 10;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living && attacker != this) {
            lastHurtByMob = living;
        }
        if (fresh) {
            this.f_19812_ = true;
        }
        if (m_21224_() && !checkTotemDeathProtection(source)) {
            m_6667_(source);
        }
        return true;
    }

    // actuallyHurt: LivingHurtEvent, armour, absorption, LivingDamageEvent, then health
    protected void m_6475_(DamageSource source, float amount) {
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0.0F) {
            return;
        }
        amount = hurt.getAmount();
        if (!source.bypassesArmor()) {
            amount = damageAfterArmor(amount, m_21230_(), (float) m_21133_(Attributes.f_22285_));
        }
        // The Resistance effect and protection enchantments are not applied, unlike Minecraft's
        // getDamageAfterMagicAbsorb, and worn armour loses no durability.
        float afterAbsorption = Math.max(amount - m_6103_(), 0.0F);
        m_7911_(m_6103_() - (amount - afterAbsorption));
        LivingDamageEvent damage = new LivingDamageEvent(this, source, afterAbsorption);
        if (MinecraftForge.EVENT_BUS.post(damage) || damage.getAmount() <= 0.0F) {
            return;
        }
        m_21153_(m_21223_() - damage.getAmount());
    }

    // the game's armour formula (CombatRules.getDamageAfterAbsorb)
    private static float damageAfterArmor(float damage, float armor, float toughness) {
        float toughnessPart = 2.0F + toughness / 4.0F;
        float effective = Math.max(0.0F, Math.min(armor - damage / toughnessPart, 20.0F));
        effective = Math.max(armor / 5.0F, effective);
        effective = Math.min(effective, 20.0F);
        return damage * (1.0F - effective / 25.0F);
    }

    // a totem of undying in either hand saves the entity once (LivingUseTotemEvent may stop it)
    private boolean checkTotemDeathProtection(DamageSource source) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = m_21120_(hand);
            if (stack.m_150930_(Items.f_42747_)) {
                if (MinecraftForge.EVENT_BUS.post(new LivingUseTotemEvent(this, source, stack, hand))) {
                    return false;
                }
                stack.m_41774_(1);
                m_21153_(1.0F);
                // Unlike Minecraft, the totem grants no Regeneration, Absorption or Fire
                // Resistance afterwards.
                m_21219_();
                return true;
            }
        }
        return false;
    }

    // die: LivingDeathEvent (cancelled: nothing happens); the body is removed 20 ticks later
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        if (m_213877_() || dead) {
            return;
        }
        // Nothing is dropped, whereas Minecraft's die also drops loot, equipment and experience.
        dead = true;
        m_5810_();
    }

    // causeFallDamage: LivingFallEvent may cancel or change it; 3 blocks are free
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return false;
        }
        // Jump Boost is not subtracted here, unlike Minecraft's calculateFallDamage; a 5-block
        // fall at multiplier 1 gives ceil(2) = 2 damage.
        int damage = (int) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        if (damage <= 0) {
            return false;
        }
        m_6469_(source, damage);
        return true;
    }

    // --- who hurt it ---
    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    public void m_6598_(Player player) {
        // The player is stored as the last hurting mob, so m_21188_ returns it, unlike Minecraft,
        // which keeps the player in a separate last-hurt-by-player field.
        this.lastHurtByMob = player;
    }

    // --- rotation, jumping: getYHeadRot, setYHeadRot, setYBodyRot, setJumping ---
    public float m_6080_() {
        return f_20885_;
    }

    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    public void m_6862_(boolean jumping) {
        this.f_20899_ = jumping;
    }
}
