/*
 * Holds one companion decision (spoken line, action, target and a memory note) and normalizes
 * every field when it is built, so holders never see null or multi-line text. parseAction maps
 * free text onto the Action enum.
 */
package dev.kirby.aiplayer;

import java.util.Locale;

public record AIDecision(String speech, Action action, String target, String memory) {
    /**
     * Runs before the fields are assigned, so decisions built from API JSON or language rows all
     * get the same 320/80/180 caps.
     */
    public AIDecision {
        speech = clean(speech, 320);
        target = clean(target, 80);
        memory = clean(memory, 180);
        if (action == null) action = Action.IDLE;
    }

    public static AIDecision idle(String speech) {
        return new AIDecision(speech, Action.IDLE, "", "");
    }

    public static Action parseAction(String value) {
        if (value == null) return Action.IDLE;
        try { return Action.valueOf(value.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return Action.IDLE; }
    }

    private static String clean(String value, int maximum) {
        if (value == null) return "";
        // Example: "  go\nhome " becomes "go home", and a 400-character speech keeps only its
        // first 320 characters.
        String result = value.replace('\n', ' ').replace('\r', ' ').trim();
        return result.length() <= maximum ? result : result.substring(0, maximum);
    }

    public enum Action {
        IDLE, FOLLOW, STAY, COME, NAVIGATE, REMEMBER_PLACE, FORGET_PLACE, EXPLORE, GUARD,
        GATHER, SCAVENGE, CRAFT, SMELT, REPAIR, ORGANIZE, EQUIP,
        SOCIALIZE, BUILD, BUILD_ROAD, LIGHT_AREA, FARM, STRIP_MINE, SURVIVE,
        HUSBANDRY, HUNT_ANIMALS, ATTACK, RAID, PLACE_TORCH, PLACE_UTILITY, GIVE_ITEM
    }
}
