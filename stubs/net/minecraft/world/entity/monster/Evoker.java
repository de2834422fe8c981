// Stand-in for Minecraft's Evoker: a hostile mob (its type's size and attributes come from EntityType).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Evoker extends Mob implements Enemy {
    public Evoker(EntityType<? extends Evoker> type, Level level) {
        super(type, level);
    }
}
