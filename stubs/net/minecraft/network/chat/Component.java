// Stand-in for Minecraft's Component: literal or translated text with a style and appended siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

public interface Component {
    // getStyle
    Style m_7383_();

    // getSiblings
    List<Component> m_7360_();

    // copy
    MutableComponent m_6881_();

    // getString: the whole text, translated, siblings included
    String getString();

    // literal
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    // translatable
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    // translatable with arguments
    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    // empty
    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    // Stand-in for Component.Serializer: components to and from the game's JSON text format (Gson).
    class Serializer {
        private Serializer() {
        }

        // toJson
        public static String m_130703_(Component component) {
            return toTree(component).toString();
        }

        // fromJson
        public static MutableComponent m_130701_(String json) {
            return json == null ? null : fromTree(JsonParser.parseString(json));
        }

        private static JsonElement toTree(Component component) {
            JsonObject json = new JsonObject();
            MutableComponent mutable = (MutableComponent) component;
            if (mutable.key == null) {
                json.addProperty("text", mutable.text);
            } else {
                json.addProperty("translate", mutable.key);
                if (mutable.args.length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : mutable.args) {
                        with.add(arg instanceof Component c ? toTree(c) : new com.google.gson.JsonPrimitive(String.valueOf(arg)));
                    }
                    json.add("with", with);
                }
            }
            // Only the colour and five flags are written, where the game also writes font,
            // insertion, clickEvent and hoverEvent.
            Style style = component.m_7383_();
            if (style.color != null) {
                json.addProperty("color", style.color.m_131274_());
            }
            addFlag(json, "bold", style.bold);
            addFlag(json, "italic", style.italic);
            addFlag(json, "underlined", style.underlined);
            addFlag(json, "strikethrough", style.strikethrough);
            addFlag(json, "obfuscated", style.obfuscated);
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                component.m_7360_().forEach(sibling -> extra.add(toTree(sibling)));
                json.add("extra", extra);
            }
            return json;
        }

        private static void addFlag(JsonObject json, String name, Boolean flag) {
            if (flag != null) {
                json.addProperty(name, flag);
            }
        }

        private static MutableComponent fromTree(JsonElement element) {
            if (element.isJsonPrimitive()) {
                return m_237113_(element.getAsString());
            }
            if (element.isJsonArray()) {
                MutableComponent first = null;
                for (JsonElement part : element.getAsJsonArray()) {
                    MutableComponent next = fromTree(part);
                    if (first == null) {
                        first = next;
                    } else {
                        first.m_7220_(next);
                    }
                }
                // An empty array gives null here, where the game's parser throws a
                // JsonParseException.
                return first;
            }
            JsonObject json = element.getAsJsonObject();
            MutableComponent component;
            // Only text and translate objects are read; the game also reads score, selector,
            // keybind and nbt components, and here any other object ends in a NullPointerException
            // on the missing translate field.
            if (json.has("text")) {
                component = m_237113_(json.get("text").getAsString());
            } else {
                JsonArray with = json.has("with") ? json.getAsJsonArray("with") : new JsonArray();
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) {
                    JsonElement arg = with.get(i);
                    args[i] = arg.isJsonPrimitive() ? arg.getAsString() : fromTree(arg);
                }
                component = m_237110_(json.get("translate").getAsString(), args);
            }
            component.m_6270_(new Style(
                    json.has("color") ? TextColor.m_131268_(json.get("color").getAsString()) : null,
                    flag(json, "bold"), flag(json, "italic"), flag(json, "underlined"),
                    flag(json, "strikethrough"), flag(json, "obfuscated")));
            if (json.has("extra")) {
                json.getAsJsonArray("extra").forEach(part -> component.m_7220_(fromTree(part)));
            }
            return component;
        }

        private static Boolean flag(JsonObject json, String name) {
            return json.has(name) ? json.get(name).getAsBoolean() : null;
        }
    }
}
