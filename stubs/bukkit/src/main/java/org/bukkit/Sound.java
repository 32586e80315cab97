// Stand-in for the Bukkit API (not the real Bukkit): the sounds the plugins play.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, UI_BUTTON_CLICK, UI_TOAST_CHALLENGE_COMPLETE
}
