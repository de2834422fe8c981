/*
 * Shows the guide pages the server sends as a read-only book on the client. Each string is parsed
 * as serialized component JSON, and the resulting list backs a book access that the book view
 * screen reads page by page.
 */
package com.garrevan.enchant.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.network.chat.Component;

public final class EnchantmentGuideClient {
    private EnchantmentGuideClient() {
    }

    // Opens a read-only book over the serialized page components sent by the server
    public static void open(List<String> pages) {
        List<Component> components = pages.stream()
                .map(EnchantmentGuideClient::parsePage)
                .toList();
        Minecraft.m_91087_().m_91152_(new BookViewScreen(new GuideBookAccess(components)));
    }

    private static Component parsePage(String json) {
        Component page = Component.Serializer.m_130701_(json);
        // A page that parses to null becomes an empty component, so the page count still matches
        // the number of strings sent.
        return page != null ? page : Component.m_237119_();
    }

    private record GuideBookAccess(List<Component> pages) implements BookViewScreen.BookAccess {
        @Override
        public int m_7692_() {
            return pages.size();
        }

        @Override
        public Component m_7699_(int index) {
            return pages.get(index);
        }
    }
}
