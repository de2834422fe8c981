// Stand-in for Minecraft's PlayerTeam: a named team and its entries.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;

import net.minecraft.ChatFormatting;

public class PlayerTeam {
    private final String name;
    private final Collection<String> entries = new LinkedHashSet<>();
    private ChatFormatting color = ChatFormatting.RESET;

    /**
     * Takes no scoreboard, unlike Minecraft's, so setColor notifies none of the change.
     */
    public PlayerTeam(String name) {
        this.name = name;
    }

    // getName, getPlayers
    public String m_5758_() {
        return name;
    }

    public Collection<String> m_6809_() {
        return entries;
    }

    // setColor, getColor
    public void m_83351_(ChatFormatting color) {
        this.color = color;
    }

    public ChatFormatting m_7414_() {
        return color;
    }
}
