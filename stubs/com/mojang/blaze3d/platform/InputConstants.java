// Stand-in for Blaze3D's InputConstants: key types and keys, no GLFW window.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {
    }

    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE;

        public Key m_84895_(int value) {
            // New Key each call; Minecraft caches one per value.
            return new Key(this, value);
        }
    }

    public record Key(Type type, int value) {
    }
}
