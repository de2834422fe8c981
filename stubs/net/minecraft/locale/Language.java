// Stand-in for Minecraft's Language: en_us translations read from assets/<namespace>/lang/en_us.json
// on the classpath; the namespace files are found from the key's dot-separated parts.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, Map<String, String>> byNamespace = new HashMap<>();

    public static Language m_128107_() {
        return INSTANCE;
    }

    // getOrDefault: the translation, or the key itself when there is none
    public synchronized String m_6834_(String key) {
        // Looks only in namespaces named by the key's own parts, while the game merges every
        // namespace's file, so a key naming no part as its namespace falls back to the key.
        for (String part : key.split("\\.")) {
            String value = namespace(part).get(key);
            if (value != null) {
                return value;
            }
        }
        return key;
    }

    private Map<String, String> namespace(String namespace) {
        return byNamespace.computeIfAbsent(namespace, ns -> {
            Map<String, String> entries = new HashMap<>();
            if (!ns.matches("[a-z0-9_.-]+")) {
                return entries;
            }
            try (InputStream in = Language.class.getClassLoader().getResourceAsStream("assets/" + ns + "/lang/en_us.json")) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            return entries;
        });
    }
}
