// Stand-in for Epic Fight's SkillContainer: holds a skill and asks it for cast arguments when casting.
package yesman.epicfight.skill;

import net.minecraft.network.FriendlyByteBuf;

import yesman.epicfight.client.events.engine.ControlEngine;

public class SkillContainer {
    private final Skill skill;
    // The arguments of the last cast request, as they would go to the server.
    public FriendlyByteBuf lastCastArguments;

    public SkillContainer(Skill skill) {
        this.skill = skill;
    }

    public void sendCastRequest(ControlEngine controlEngine) {
        lastCastArguments = skill.gatherArguments(this, controlEngine);
    }
}
