// Stand-in for Minecraft's Drowned: a hostile mob (its type's size and attributes come from EntityType).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Drowned extends Mob implements Enemy {
    public Drowned(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
    }
}
