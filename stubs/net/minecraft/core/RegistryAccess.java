// Stand-in for Minecraft's RegistryAccess: the data registries; here damage types, vanilla ones plus
// every data/<ns>/damage_type/*.json found on the classpath.
package net.minecraft.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    public <T> void add(ResourceKey<? extends Registry<T>> key, Registry<T> registry) {
        registries.put(key, registry);
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<T> registry = (Registry<T>) registries.get(key);
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key);
        }
        return registry;
    }

    /** A RegistryAccess whose damage type registry has the vanilla keys of DamageTypes and the classpath JSON files. */
    @SuppressWarnings("unchecked")
    public static RegistryAccess fromClasspath() {
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>();
        for (Field field : DamageTypes.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceKey.class) {
                try {
                    ResourceKey<DamageType> key = (ResourceKey<DamageType>) field.get(null);
                    // Each vanilla key gets its own path as message id, unlike the game, where the
                    // message id comes from the damage type's JSON and can differ from the path.
                    damageTypes.register(key, new DamageType(key.m_135782_().m_135815_()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        try {
            Enumeration<URL> roots = RegistryAccess.class.getClassLoader().getResources("data");
            while (roots.hasMoreElements()) {
                readDamageTypes(roots.nextElement(), damageTypes);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        RegistryAccess access = new RegistryAccess();
        access.add(Registries.f_268580_, damageTypes);
        return access;
    }

    private static void readDamageTypes(URL root, MappedRegistry<DamageType> into) throws IOException {
        if ("jar".equals(root.getProtocol())) {
            JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                String[] parts = entry.getName().split("/");
                // Only files directly inside damage_type are read; the game's loader also takes
                // files in subfolders, with the folder kept in the path.
                if (parts.length == 4 && parts[0].equals("data") && parts[2].equals("damage_type") && parts[3].endsWith(".json")) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        register(parts[1], parts[3], in, into);
                    }
                }
            }
            return;
        }
        if (!"file".equals(root.getProtocol())) {
            return;
        }
        Path data;
        try {
            data = Paths.get(root.toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        try (Stream<Path> files = Files.walk(data, 3)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path rel = data.relativize(file);
                if (rel.getNameCount() == 3 && rel.getName(1).toString().equals("damage_type")
                        && file.toString().endsWith(".json")) {
                    try (InputStream in = Files.newInputStream(file)) {
                        register(rel.getName(0).toString(), rel.getName(2).toString(), in, into);
                    }
                }
            }
        }
    }

    private static void register(String namespace, String fileName, InputStream in, MappedRegistry<DamageType> into) {
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        String path = fileName.substring(0, fileName.length() - ".json".length());
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(namespace, path));
        // Only message_id is read; the game's damage type JSON also gives scaling, exhaustion and
        // optional effects and death message type, all ignored here.
        into.register(key, new DamageType(json.get("message_id").getAsString()));
    }
}
