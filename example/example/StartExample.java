/*
 * Boots a StandInHost, logs in a survival player and runs one tick before anything is read, so
 * each printed value reflects the state after login and that tick. It prints how many entries in
 * six Forge registries have a key whose m_135827_ is "garrevan". It then prints the stacks in the
 * player's f_35974_ that fail the m_41619_ check, and the garrevan_starter_guide_granted flag from
 * the player's persisted data.
 */
package example;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.fml.loading.StandInHost;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

// Starts the stand-in host with the mod, logs a survival player in and prints what the mod did.
public final class StartExample {
    private StartExample() {
    }

    public static void main(String[] args) {
        StandInHost host = StandInHost.start();
        ServerPlayer player = host.login("Steve", GameType.SURVIVAL);
        host.tick();

        System.out.println("garrevan items:          " + count(ForgeRegistries.ITEMS));
        System.out.println("garrevan enchantments:   " + count(ForgeRegistries.ENCHANTMENTS));
        System.out.println("garrevan sounds:         " + count(ForgeRegistries.SOUND_EVENTS));
        System.out.println("garrevan effects:        " + count(ForgeRegistries.MOB_EFFECTS));
        System.out.println("garrevan particle types: " + count(ForgeRegistries.PARTICLE_TYPES));
        System.out.println("garrevan entity types:   " + count(ForgeRegistries.ENTITY_TYPES));
        // Each printed line shows the stack's m_41613_ value, its item registry key and its
        // m_41786_ text.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_()) {
                System.out.println("Steve's inventory: " + stack.m_41613_() + " x "
                        + ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + " (" + stack.m_41786_().getString() + ")");
            }
        }
        System.out.println("starter guide granted: "
                + player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128471_("garrevan_starter_guide_granted"));
    }

    /**
     * Walks every value of the registry, maps it to its key and that key to m_135827_, and counts
     * the matches. The literal "garrevan" is the receiver of equals, so a null m_135827_ counts as
     * no match instead of throwing.
     */
    private static <T> long count(IForgeRegistry<T> registry) {
        return registry.getValues().stream()
                .map(registry::getKey)
                .map(ResourceLocation::m_135827_)
                .filter("garrevan"::equals)
                .count();
    }
}
