/*
 * Checks that the mixin config lists EpicFightSkillContainerMixin first in its client array, then
 * calls the mixin's redirect method by reflection with a fresh SkillContainer and ControlEngine.
 * Movement keys are pressed and released through the host's client before each call, so the
 * redirect sees them as held. The returned buffer is read as four ints, or compared by identity
 * when the skill supplies its own.
 */
package com.garrevan.enchant.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.garrevan.enchant.TestHost;
import com.garrevan.enchant.mixin.EpicFightSkillContainerMixin;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import yesman.epicfight.client.events.engine.ControlEngine;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.dodge.StepSkill;

// X2: the mixin config names the Epic Fight mixin; its redirect, called as the applied mixin would call it from
// SkillContainer.sendCastRequest, gives an argument-less step dodge the held movement keys.
class EpicFightMixinTest {
    @Test
    void stepDodgeWithoutArgumentsGetsTheMovementInput() throws Exception {
        JsonObject config;
        try (var reader = new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("garrevan.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // The name is the config's package plus the first client entry, so the check fails if the
        // package is wrong or the entry is not first.
        Class<?> named = Class.forName(config.get("package").getAsString() + "."
                + config.getAsJsonArray("client").get(0).getAsString());
        assertEquals(EpicFightSkillContainerMixin.class, named);

        // Starts the host before the client is fetched, so the client used below is the one the
        // host set up.
        TestHost.host();
        Minecraft client = Minecraft.m_91087_();
        client.keyPress(GLFW.GLFW_KEY_W, 0, GLFW.GLFW_PRESS, 0);
        client.keyPress(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_PRESS, 0);
        // With W and A held the buffer reads 1, 0, 1, 0; with S and D it reads 0, -1, 0, -1.
        assertEquals(List.of(1, 0, 1, 0), ints(redirect(new StepSkill())));
        // W and A are released first so only S and D are held for the second read.
        client.keyPress(GLFW.GLFW_KEY_W, 0, GLFW.GLFW_RELEASE, 0);
        client.keyPress(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_RELEASE, 0);
        client.keyPress(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_PRESS, 0);
        client.keyPress(GLFW.GLFW_KEY_D, 0, GLFW.GLFW_PRESS, 0);
        assertEquals(List.of(0, -1, 0, -1), ints(redirect(new StepSkill())));

        // Any other skill, and a step skill with arguments of its own, get their own arguments back.
        assertNull(redirect(new Skill()));
        FriendlyByteBuf own = new FriendlyByteBuf(Unpooled.buffer());
        // assertSame checks that the very buffer the skill returned comes back.
        assertSame(own, redirect(new StepSkill() {
            @Override
            public FriendlyByteBuf gatherArguments(SkillContainer container, ControlEngine controlEngine) {
                return own;
            }
        }));
    }

    // The applied mixin's sendCastRequest calls the redirect in place of skill.gatherArguments(this, engine).
    private static FriendlyByteBuf redirect(Skill skill) throws Exception {
        Method method = EpicFightSkillContainerMixin.class.getDeclaredMethod("garrevan$supplyStepDodgeArguments",
                Skill.class, SkillContainer.class, ControlEngine.class);
        // setAccessible lets the reflective call go through whatever access the method is declared
        // with.
        method.setAccessible(true);
        return (FriendlyByteBuf) method.invoke(new EpicFightSkillContainerMixin() { }, skill,
                new SkillContainer(skill), new ControlEngine());
    }

    private static List<Integer> ints(FriendlyByteBuf buffer) {
        // Reads four ints from the reader index on, so a buffer with fewer than 16 readable bytes
        // throws and fails the test.
        return List.of(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt());
    }
}
