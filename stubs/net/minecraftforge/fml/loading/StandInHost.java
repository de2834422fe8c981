// Stand-in for Forge's mod loader: the host entry that loads the mod and starts a server and a client in one JVM.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class StandInHost {
    // Vanilla holders whose static fields register the game's own entries under minecraft: ids.
    private static final String[] VANILLA_HOLDERS = {
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.world.item.enchantment.Enchantments",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.core.particles.ParticleTypes"
    };
    private static final String MOD_DESCRIPTOR = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESCRIPTOR = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private final IEventBus modEventBus = new EventBus();
    private final Map<ResourceLocation, LootTable> lootTables = new LinkedHashMap<>();
    private MinecraftServer server;

    private StandInHost() {
    }

    public static StandInHost start() {
        StandInHost host = new StandInHost();
        host.load();
        return host;
    }

    private void load() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (String holder : VANILLA_HOLDERS) {
            loadClass(holder, true, loader);
        }

        List<Class<?>> annotated = scanModRoots(loader);
        List<Class<?>> modClasses = annotated.stream().filter(c -> c.isAnnotationPresent(Mod.class)).toList();
        if (modClasses.isEmpty()) {
            throw new IllegalStateException("No @Mod class in the folders or jars holding META-INF/mods.toml");
        }
        Minecraft client = Minecraft.restart();
        for (Class<?> modClass : modClasses) {
            construct(modClass);
            registerSubscribers(modClass, annotated);
        }

        for (ForgeRegistry<?> registry : ForgeRegistry.ALL) {
            modEventBus.post(new RegisterEvent(registry));
        }
        // Only client setup is posted; Forge also posts FMLCommonSetupEvent before it.
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        modEventBus.post(setup);
        setup.runEnqueuedWork();
        modEventBus.post(new RegisterParticleProvidersEvent(client.f_91061_));
        modEventBus.post(new RegisterKeyMappingsEvent(client.f_91066_));
        modEventBus.post(new RegisterGuiOverlaysEvent(client.f_91065_.overlays));
        modEventBus.post(new EntityRenderersEvent.RegisterRenderers(client.m_91290_()));
        loadLootTables();

        server = new MinecraftServer();
        ServerLifecycleHooks.setCurrentServer(server);
    }

    private void construct(Class<?> modClass) {
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modEventBus);
        try {
            try {
                modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
            } catch (NoSuchMethodException e) {
                modClass.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct mod " + modClass.getName(), e);
        }
    }

    // Registers the @Mod.EventBusSubscriber classes in the mod's package tree, on the bus they name.
    private void registerSubscribers(Class<?> modClass, List<Class<?>> annotated) {
        String modId = modClass.getAnnotation(Mod.class).value();
        String prefix = modClass.getPackageName() + ".";
        for (Class<?> type : annotated) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            // Subscribers must sit under the @Mod class's package; Forge takes them from the whole
            // mod file regardless of package.
            if (subscriber == null || !type.getName().startsWith(prefix)
                    || !subscriber.modid().isEmpty() && !subscriber.modid().equals(modId)
                    || !Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                continue;
            }
            IEventBus bus = subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modEventBus : MinecraftForge.EVENT_BUS;
            bus.register(type);
        }
    }

    // Each built-in loot table the game names is loaded (empty: no vanilla data here) and offered to listeners;
    // a cancelled load leaves the table empty, as in Forge.
    private void loadLootTables() {
        for (Field field : BuiltInLootTables.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ResourceLocation.class) {
                ResourceLocation id = (ResourceLocation) readStatic(field);
                LootTable table = LootTable.m_79147_().m_79167_();
                boolean canceled = MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(id, table));
                lootTables.put(id, canceled ? LootTable.m_79147_().m_79167_() : table);
            }
        }
    }

    private static Object readStatic(Field field) {
        try {
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    // Classes annotated with @Mod or @Mod.EventBusSubscriber in each mod root: the folder or jar holding META-INF/mods.toml.
    private static List<Class<?>> scanModRoots(ClassLoader loader) {
        List<Class<?>> found = new ArrayList<>();
        try {
            // mods.toml only marks a mod root here and is never read; Forge takes mod ids and
            // metadata from it.
            for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
                String spec = url.toString();
                if (spec.startsWith("jar:")) {
                    Path jarPath = Paths.get(URI.create(spec.substring(4, spec.indexOf("!/"))));
                    try (JarFile jar = new JarFile(jarPath.toFile())) {
                        for (JarEntry entry : jar.stream().filter(e -> e.getName().endsWith(".class")).toList()) {
                            try (InputStream in = jar.getInputStream(entry)) {
                                if (annotated(in.readAllBytes())) {
                                    found.add(loadClass(className(entry.getName()), false, loader));
                                }
                            }
                        }
                    }
                } else {
                    Path root = Paths.get(url.toURI()).getParent().getParent();
                    try (Stream<Path> files = Files.walk(root)) {
                        for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                            if (annotated(Files.readAllBytes(file))) {
                                found.add(loadClass(className(root.relativize(file).toString()), false, loader));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static boolean annotated(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        return text.contains(MOD_DESCRIPTOR) || text.contains(SUBSCRIBER_DESCRIPTOR);
    }

    private static String className(String file) {
        return file.substring(0, file.length() - ".class".length()).replace('\\', '/').replace('/', '.');
    }

    private static Class<?> loadClass(String name, boolean initialize, ClassLoader loader) {
        try {
            return Class.forName(name, initialize, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerLevel level() {
        return server.m_129880_(Level.f_46428_);
    }

    // The loaded built-in loot tables, after the mod's LootTableLoadEvent listeners.
    public LootTable lootTable(ResourceLocation id) {
        return lootTables.get(id);
    }

    // Logs a player in (the player list adds it to its level and posts PlayerLoggedInEvent), then the client joins
    // as its local player.
    public ServerPlayer login(String name, GameType gameType) {
        ServerPlayer player = new ServerPlayer(server, level(), name);
        player.m_143403_(gameType);
        server.m_6846_().m_11261_(player);
        Minecraft.m_91087_().joinWorld(player);
        return player;
    }

    public void tick() {
        server.tickServer();
        Minecraft.m_91087_().m_91398_();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            tick();
        }
    }
}
