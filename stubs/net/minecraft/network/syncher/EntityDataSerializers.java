// Stand-in for Minecraft's EntityDataSerializers: the serializers the mod names.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    // INT, FLOAT
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>(Integer.class);
    public static final EntityDataSerializer<Float> f_135029_ = new EntityDataSerializer<>(Float.class);
}
