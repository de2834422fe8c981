// Stand-in for Epic Fight's StepSkill: a dodge step; it gathers no arguments of its own here.
package yesman.epicfight.skill.dodge;

import yesman.epicfight.skill.Skill;

public class StepSkill extends Skill {
}
