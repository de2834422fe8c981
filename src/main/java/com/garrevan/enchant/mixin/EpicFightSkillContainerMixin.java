/*
 * Hooks Epic Fight's SkillContainer so that a step dodge still sends a direction when its skill
 * supplies no arguments. The redirect replaces the call to Skill.gatherArguments inside
 * sendCastRequest. It calls the real method first and keeps its result whenever that result is
 * non-null or the skill is not a StepSkill. Only a null result from a StepSkill leads to a new
 * buffer, which holds four ints read from the current movement actions.
 */
package com.garrevan.enchant.mixin;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import yesman.epicfight.api.client.input.InputManager;
import yesman.epicfight.api.client.input.action.MinecraftInputAction;
import yesman.epicfight.client.events.engine.ControlEngine;
import yesman.epicfight.skill.Skill;
import yesman.epicfight.skill.SkillContainer;
import yesman.epicfight.skill.dodge.StepSkill;

@Pseudo
@Mixin(targets = "yesman.epicfight.skill.SkillContainer", remap = false)
public abstract class EpicFightSkillContainerMixin {
    /**
     * With require = 1, Mixin raises an error if this call site cannot be found in
     * sendCastRequest, rather than silently leaving the call unchanged.
     */
    @Redirect(
            method = "sendCastRequest",
            at = @At(
                    value = "INVOKE",
                    target = "Lyesman/epicfight/skill/Skill;gatherArguments(Lyesman/epicfight/skill/SkillContainer;Lyesman/epicfight/client/events/engine/ControlEngine;)Lnet/minecraft/network/FriendlyByteBuf;"
            ),
            require = 1,
            remap = false
    )
    private FriendlyByteBuf garrevan$supplyStepDodgeArguments(Skill skill, SkillContainer container,
                                                              ControlEngine controlEngine) {
        // The original method runs every time, so any side effects it has still happen before this
        // code decides whether to replace its result.
        FriendlyByteBuf original = skill.gatherArguments(container, controlEngine);
        if (original != null || !(skill instanceof StepSkill)) {
            return original;
        }

        // Step dodges without arguments get the current movement input as direction.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer(16));
        // The write order fixes the layout as forward, backward, left, right, with pressed values
        // 1, -1, 1, -1; for example, holding forward and right writes 1, 0, 0, -1, and holding
        // nothing writes four zeros.
        buffer.writeInt(active(MinecraftInputAction.MOVE_FORWARD) ? 1 : 0);
        buffer.writeInt(active(MinecraftInputAction.MOVE_BACKWARD) ? -1 : 0);
        buffer.writeInt(active(MinecraftInputAction.MOVE_LEFT) ? 1 : 0);
        buffer.writeInt(active(MinecraftInputAction.MOVE_RIGHT) ? -1 : 0);
        return buffer;
    }

    /**
     * Queries InputManager for the action's current state at the moment the cast request is built.
     */
    private static boolean active(MinecraftInputAction action) {
        return InputManager.isActionActive(action);
    }
}
