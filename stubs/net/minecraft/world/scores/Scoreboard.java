// Stand-in for Minecraft's Scoreboard: named teams and which team each entry (player name or UUID) is on.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByEntry = new HashMap<>();

    // getPlayerTeam(team name)
    public PlayerTeam m_83489_(String name) {
        return teams.get(name);
    }

    // addPlayerTeam
    public PlayerTeam m_83492_(String name) {
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        PlayerTeam team = new PlayerTeam(name);
        teams.put(name, team);
        return team;
    }

    // getPlayersTeam(entry)
    public PlayerTeam m_83500_(String entry) {
        return teamsByEntry.get(entry);
    }

    // addPlayerToTeam: leaves the previous team first
    public boolean m_6546_(String entry, PlayerTeam team) {
        PlayerTeam current = m_83500_(entry);
        if (current != null) {
            m_6519_(entry, current);
        }
        teamsByEntry.put(entry, team);
        team.m_6809_().add(entry);
        return true;
    }

    // removePlayerFromTeam
    public void m_6519_(String entry, PlayerTeam team) {
        if (m_83500_(entry) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.m_5758_() + "'.");
        }
        teamsByEntry.remove(entry);
        team.m_6809_().remove(entry);
    }
}
