// Stand-in for Forge's FMLEnvironment: the host runs as the client (both logical sides in one JVM).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;
}
