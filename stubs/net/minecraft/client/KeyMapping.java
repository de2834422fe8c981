// Stand-in for Minecraft's KeyMapping: a named key that counts clicks and knows whether it is held.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private static final int UNKNOWN_KEY = -1;

    private final String name;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.m_84895_(keyCode);
    }

    public boolean m_90832_(int keysym, int scanCode) {
        if (keysym == UNKNOWN_KEY) {
            return key.type() == InputConstants.Type.SCANCODE && key.value() == scanCode;
        }
        return key.type() == InputConstants.Type.KEYSYM && key.value() == keysym;
    }

    public boolean m_90857_() {
        return isDown;
    }

    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    // A press: counted as a click, and the key is held until released.
    public void press() {
        clickCount++;
        isDown = true;
    }

    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    public String m_90860_() {
        return name;
    }
}
