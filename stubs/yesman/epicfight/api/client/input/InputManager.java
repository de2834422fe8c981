// Stand-in for Epic Fight's InputManager: whether an action's key is held on the client.
package yesman.epicfight.api.client.input;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

import yesman.epicfight.api.client.input.action.MinecraftInputAction;

public final class InputManager {
    private InputManager() {
    }

    public static boolean isActionActive(MinecraftInputAction action) {
        Options options = Minecraft.m_91087_().f_91066_;
        KeyMapping key = switch (action) {
            case MOVE_FORWARD -> options.keyUp;
            case MOVE_BACKWARD -> options.keyDown;
            case MOVE_LEFT -> options.keyLeft;
            case MOVE_RIGHT -> options.keyRight;
        };
        return key.m_90857_();
    }
}
