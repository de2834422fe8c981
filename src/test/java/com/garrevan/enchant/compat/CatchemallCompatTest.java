/*
 * A single Flame Sky sword hit on one drowned puts three neighbours in its area, 1 to about 1.4
 * blocks from it. One is plain, one is in the PetData stub's set and one has a capturer in the
 * ModAttachments stub's map. Only the plain one may lose health.
 */
package com.garrevan.enchant.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garrevan.enchant.ModEnchantments;
import com.garrevan.enchant.TestHost;

import haidaomao.catchemall.attachment.ModAttachments;
import haidaomao.catchemall.pet.PetData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

// X1: Catchemall pets (either a PetData pet or one with a capturer) are left out of an area attack.
class CatchemallCompatTest {
    @Test
    void capturedPetsInAFlameSkyAreaTakeNoDamage() {
        ServerPlayer player = TestHost.player(0, 0);
        ItemStack sword = new ItemStack(Items.f_42393_);
        sword.m_41663_(ModEnchantments.FLAME_SKY_COORDINATED_ATTACK.get(), 1);
        player.m_8061_(EquipmentSlot.MAINHAND, sword);

        Drowned target = TestHost.spawn(EntityType.DROWNED, 3, 0, 0);
        Drowned beside = TestHost.spawn(EntityType.DROWNED, 4, 0, 1);
        Drowned pet = TestHost.spawn(EntityType.DROWNED, 4, 0, -1);
        Drowned captured = TestHost.spawn(EntityType.DROWNED, 3, 0, 1);
        PetData.PETS.add(pet);
        // The capturer recorded is the attacking player's own UUID.
        ModAttachments.CAPTURED_BY.put(captured, player.m_20148_());

        // Damage with a player source is dealt straight to the target; any loss on the neighbours
        // can only come from the enchantment's area attack following this hit.
        target.m_6469_(TestHost.level().m_269111_().m_269075_(player), 4.0F);

        assertTrue(beside.m_21223_() < beside.m_21233_(), "the mob beside the target takes the area damage");
        assertEquals(pet.m_21233_(), pet.m_21223_(), "a PetData pet takes none");
        assertEquals(captured.m_21233_(), captured.m_21223_(), "a captured entity takes none");
    }
}
