/*
 * Holds the Xuanming HUD layout in static fields, namely a screen-fraction position, bar width,
 * bar height and circle size, and persists it as pretty-printed JSON in the Forge config
 * directory. load replaces the defaults with the file's values when the file exists, and save
 * writes the current values back. The setters apply the same ranges as load. Read or write
 * failures are logged and leave the fields unchanged.
 */
package com.garrevan.enchant.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garrevan.enchant.GarreVanMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.util.Mth;
import net.minecraftforge.fml.loading.FMLPaths;

public final class XuanmingHudSettings {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "garrevan-xuanming-hud.json";
    /**
     * Defaults used until load finds a file; the position runs from 0 to 1 on each axis.
     */
    private static double normalizedX = 0.30703125D;
    private static double normalizedY = 0.9340277777777778D;
    private static int width = 48;
    private static int height = 6;
    private static int circleSize = 36;

    private XuanmingHudSettings() {
    }

    public static void load() {
        Path path = configPath();
        // A missing file keeps the defaults, and so does a file that parses to null.
        if (!Files.isRegularFile(path)) {
            return;
        }

        try {
            Data data = GSON.fromJson(Files.readString(path), Data.class);
            if (data == null) {
                return;
            }
            normalizedX = Mth.m_14008_(data.x, 0.0D, 1.0D);
            normalizedY = Mth.m_14008_(data.y, 0.0D, 1.0D);
            // Width is kept within 48–720 and height within 6–48, so a zero value ends up at the
            // minimum.
            width = Mth.m_14045_(data.width, 48, 720);
            height = Mth.m_14045_(data.height, 6, 48);
            // A zero or negative size keeps the current circleSize rather than being raised to 24.
            if (data.circleSize > 0) {
                circleSize = Mth.m_14045_(data.circleSize, 24, 240);
            }
        } catch (IOException | RuntimeException exception) {
            GarreVanMod.LOGGER.warn("Unable to load Xuanming HUD settings", exception);
        }
    }

    public static void save() {
        Path path = configPath();
        try {
            // The config directory is created if needed, and the file is overwritten on each save.
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(new Data(normalizedX, normalizedY, width, height, circleSize)));
        } catch (IOException exception) {
            GarreVanMod.LOGGER.warn("Unable to save Xuanming HUD settings", exception);
        }
    }

    public static double normalizedX() {
        return normalizedX;
    }

    public static double normalizedY() {
        return normalizedY;
    }

    public static int width() {
        return width;
    }

    public static int height() {
        return height;
    }

    public static int circleSize() {
        return circleSize;
    }

    public static void setPosition(double x, double y) {
        normalizedX = Mth.m_14008_(x, 0.0D, 1.0D);
        normalizedY = Mth.m_14008_(y, 0.0D, 1.0D);
    }

    public static void setSize(int newWidth, int newHeight) {
        width = Mth.m_14045_(newWidth, 48, 720);
        height = Mth.m_14045_(newHeight, 6, 48);
    }

    public static void setCircleSize(int newSize) {
        circleSize = Mth.m_14045_(newSize, 24, 240);
    }

    private static Path configPath() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }

    /**
     * Mirrors the JSON fields x, y, width, height and circleSize read by load and written by save.
     */
    private static final class Data {
        private final double x;
        private final double y;
        private final int width;
        private final int height;
        private final int circleSize;

        private Data(double x, double y, int width, int height, int circleSize) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.circleSize = circleSize;
        }
    }
}
