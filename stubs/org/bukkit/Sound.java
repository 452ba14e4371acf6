package org.bukkit;

/** Stand-in for Bukkit's Sound: the sounds ThunderCity plays. */
public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_VILLAGER_NO,
    UI_TOAST_IN,
    UI_TOAST_CHALLENGE_COMPLETE,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_ENDER_DRAGON_GROWL,
    ENTITY_PLAYER_LEVELUP
}
