// Stand-in for Minecraft's DamageType: a message id and the exhaustion it causes.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
