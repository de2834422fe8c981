// Stand-in for Epic Fight's Skill: a skill's cast arguments (none by default).
package yesman.epicfight.skill;

import net.minecraft.network.FriendlyByteBuf;

import yesman.epicfight.client.events.engine.ControlEngine;

public class Skill {
    public FriendlyByteBuf gatherArguments(SkillContainer container, ControlEngine controlEngine) {
        return null;
    }
}
