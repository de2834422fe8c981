// Stand-in for Minecraft's DamageType: its message id (the exhaustion and scaling are not read here).
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {
}
