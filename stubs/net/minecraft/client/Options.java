// Stand-in for Minecraft's Options: the movement keys (default bindings) and every registered key mapping.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    public final KeyMapping keyUp = movement("key.forward", 87);
    public final KeyMapping keyLeft = movement("key.left", 65);
    public final KeyMapping keyDown = movement("key.back", 83);
    public final KeyMapping keyRight = movement("key.right", 68);
    public final KeyMapping f_92089_ = movement("key.jump", 32);
    /**
     * Only the five movement keys are listed, unlike the game's options, which hold every built-in
     * binding.
     */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(keyUp, keyLeft, keyDown, keyRight, f_92089_));

    private static KeyMapping movement(String name, int key) {
        return new KeyMapping(name, InputConstants.Type.KEYSYM, key, "key.categories.movement");
    }
}
