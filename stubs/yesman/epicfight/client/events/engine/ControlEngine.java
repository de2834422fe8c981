// Stand-in for Epic Fight's ControlEngine: the client input engine handed to skills.
package yesman.epicfight.client.events.engine;

public class ControlEngine {
}
