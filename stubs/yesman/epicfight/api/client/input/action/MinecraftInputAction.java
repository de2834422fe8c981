// Stand-in for Epic Fight's MinecraftInputAction: the vanilla movement actions.
package yesman.epicfight.api.client.input.action;

public enum MinecraftInputAction {
    MOVE_FORWARD,
    MOVE_BACKWARD,
    MOVE_LEFT,
    MOVE_RIGHT
}
