// Stand-in for Minecraft's Holder: a value, with the registry key it was registered under when it has one.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    // value
    T m_203334_();

    // unwrapKey
    Optional<ResourceKey<T>> m_203543_();

    // is(key)
    default boolean m_203565_(ResourceKey<T> key) {
        return m_203543_().filter(key::equals).isPresent();
    }

    // direct
    static <T> Holder<T> m_205709_(T value) {
        return new Reference<>(null, value);
    }

    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.ofNullable(key);
        }
    }
}
