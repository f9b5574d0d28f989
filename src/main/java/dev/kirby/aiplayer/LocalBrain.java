/*
 * Turns one chat request into a single AIDecision using only local rules: no network call is made.
 * decide runs a fixed cascade: real-world distress or emergency replies first, then exact
 * phrasings from ExpandedLanguage, then stripping of polite prefixes, then questions answered from
 * the companion's state or GameKnowledge, then refusal of self-destructive moves, and last the
 * ordered pattern checks in order(), where the first match wins. The patterns expect text already
 * passed through clean(), which makes it lower-case and turns punctuation into spaces. Targets are
 * pipe-joined fields such as "tower|stone|5|5|12". runtimeSelfTest replays fixed requests through
 * decide with no player and no companion.
 */
package dev.kirby.aiplayer;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/** Free offline brain: safety replies, exact phrasings, questions, and orders mapped to one action. */
public final class LocalBrain {
    /**
     * Searched anywhere in the cleaned text with find(). Because clean() keeps apostrophes but
     * removes other punctuation, contractions are written with an optional apostrophe, as in
     * "don'?t".
     */
    private static final Pattern URGENT = Pattern.compile("\\b(?:(?:kill|hurt|cut|harm)(?:ing)? myself|suicid\\w*|self ?-?harm|(?:want|wanna) (?:to )?die|end my life|don'?t want to (?:live|be alive)|can'?t breathe|cannot breathe|hard to breathe|choking|bleeding|(?:house|home|room|kitchen|building|apartment|flat) is on fire|there'?s a (?:real )?fire|smell smoke|fire alarm|(?:it'?s an|this is an|medical) emergency|i'?m in danger|i am in danger|someone (?:is )?(?:in|breaking into) my (?:house|home|room))\\b");
    /**
     * Checked only when URGENT did not match. The lookahead on "crying" keeps "mine crying
     * obsidian" from reading as distress.
     */
    private static final Pattern SUPPORT = Pattern.compile("\\b(?:i'?m (?:so |really |very )?(?:sad|scared|afraid|frightened|terrified|lonely)|i am (?:so |really |very )?(?:sad|scared|afraid|frightened|terrified|lonely)|i feel (?:so |really |very )?(?:sad|scared|afraid|unsafe|lonely|alone)|depressed|crying(?! obsidian)|nobody likes me|i hate myself|bull(?:y|ies|ied|ying)|being mean to me|abus\\w*|(?:mom|dad|mother|father|brother|sister|parent|teacher|uncle|aunt|stepdad|stepmom|coach|kids?|they|he|she) (?:hits?|beats?|kicks?|hurts?) me|touch(?:ed|es|ing) me|private parts|unsafe touch\\w*|i (?:hurt|cut|burned|burnt|broke|injured) my (?:arm|leg|head|hand|finger|foot|knee|wrist|ankle|back|eye)|strangers?|someone i don'?t know|(?:man|woman|person|guy|someone) (?:is )?(?:following|watching) me|wants to meet me|asthma)\\b");
    /**
     * Anchored at the start, and the trailing + removes stacked prefixes in one replaceFirst:
     * "could you please let's follow me" becomes "follow me". The "(?!even )" leaves "can you
     * even" in place, so it still reaches QUESTION and ABILITY.
     */
    private static final Pattern POLITE = Pattern.compile("^(?:please |can you (?!even )(?:please )?|could you (?:please )?|would you (?:please )?|will you |i need you to |i want you to |i'd like you to |let's |lets |go and )+");
    /**
     * Used with lookingAt(), and the \b stops short words from matching longer ones: "is" does not
     * match "island". Only "could i" and "can i" count as questions, not bare "could" or "can".
     */
    private static final Pattern QUESTION = Pattern.compile("^(?:how|what|whats|what's|where|where's|why|when|which|who|who's|is|are|am|do|does|did|should|shall|could i|can i|can you even|may i|would|tell me|explain)\\b");
    /**
     * Group 1 is the remainder, which answer() replays through order() to learn whether it names a
     * doable action.
     */
    private static final Pattern ABILITY = Pattern.compile("^(?:do you know how to|do you know how|are you able to|can you even) (.+)$");
    /**
     * A movement verb, up to three words, a preposition, up to two words, then a hazard. "jump
     * right into the lava" matches as jump, " right", " into", "the ", "lava".
     */
    private static final Pattern SELF_DESTRUCTION = Pattern.compile("\\b(?:(?:jump|dive|fall|walk|run|swim|step|leap|drop|go|throw yourself)\\b(?: \\w+){0,3} (?:into|in|onto|off|over|through) (?:\\w+ ){0,2}(?:lava|void|cliff|fire|magma|edge)|(?:kill|hurt|burn|drown) yourself|go die)\\b");
    /**
     * A shared regex prefix, not a Pattern. It is spliced into the three navigation patterns and
     * allows an optional " back".
     */
    private static final String NAV = "^(?:go|head|walk|travel|navigate|move|run|return|come|take me|lead me|bring me)(?: back)?";
    /**
     * The lazy .*? skips words up to the first of three integers, which must end the text.
     * Optional "y " and "z " labels are allowed. "go to x 100 y 64 z -20" yields 100, 64, -20, and
     * negatives survive because clean() keeps hyphens.
     */
    private static final Pattern COORDS = Pattern.compile(NAV + "\\b.*?(-?\\d+) (?:y )?(-?\\d+) (?:z )?(-?\\d+)$");
    /**
     * Used with matches(), so the compass word may sit anywhere after the verb.
     */
    private static final Pattern DIRECTION = Pattern.compile(NAV + "\\b.*\\b(north|south|east|west)\\b.*");
    /**
     * Exactly one group is set: group 1 for "to/towards ..." with a leading article stripped,
     * group 2 when the verb is followed directly by home or base, as in "go home".
     */
    private static final Pattern PLACE_NAME = Pattern.compile(NAV + "(?: (?:to|towards?) (?:the |my |our )?(.+)| (home|base))$");
    /**
     * Group 1, the name, is optional and null when absent, so order() can ask for one.
     */
    private static final Pattern REMEMBER = Pattern.compile("^(?:(?:remember|mark|save|call|name|label) (?:this|here)(?: place| spot| location| position| area)?(?: as| called| named| is)?|(?:set|add|make|create|save) (?:a |new )?waypoint(?: called| named| for)?)(?: (?:the |my |our )?(.+))?$");
    /**
     * Group 1 records an explicit noun such as "waypoint". Without it, order() only accepts a name
     * the companion already holds as a waypoint.
     */
    private static final Pattern FORGET = Pattern.compile("^(?:forget|delete|remove|clear|erase) (?:about )?(?:the |my |our )?(place|waypoint|spot|location)?(?: called| named)? ?(?:the )?(.+)$");
    /**
     * Covers a crafting table only. Group 1 is the optional spot phrase that landmark() reduces to
     * a keyword.
     */
    private static final Pattern UTILITY = Pattern.compile("^(?:place|put|set up|put down|set down) (?:a |the |your )?(?:crafting table|workbench)(?: (?:down )?(?:by|near|next to|at|beside|in|on) (?:the |a |my |our |your )?(.+))?$");
    /**
     * The verb is captured because "make" and "create" fall through to CRAFT when no design word
     * is found.
     */
    private static final Pattern BUILD = Pattern.compile("^(build|construct|make|create|put up)(?: me| us)? (.+)$");
    private static final Pattern CRAFT = Pattern.compile("^(?:craft|make|create)(?: me| us)? (.+)$");
    /**
     * The object is optional. order() uses "food" when it is missing or empty.
     */
    private static final Pattern SMELT = Pattern.compile("^(?:smelt|cook|melt|bake|roast)(?: (.+))?$");
    private static final Pattern GIVE = Pattern.compile("^(?:give|hand|pass|toss|throw|drop)(?: me| us| over)? (.+)$");
    /**
     * The verb is captured because "raid" and "target" skip mob classification in fight().
     */
    private static final Pattern FIGHT = Pattern.compile("^(kill|attack|fight|slay|hunt|raid|target|defeat|shoot)(?: down)? (.+)$");
    private static final Pattern BREED = Pattern.compile("^(?:breed|feed|tend(?: to)?|look after|care for|take care of) (.+)$");
    /**
     * The negative lookahead keeps "get to", "get out", "get back", "get ready" and "get lost"
     * from becoming gathering, so they reach later checks.
     */
    private static final Pattern GATHER = Pattern.compile("^(?:gather|collect|get|mine|chop|cut|harvest|fetch|grab|dig|pick up)(?: down| up)? (?!to\\b|out\\b|back\\b|ready\\b|lost\\b)(.+)$");
    private static final Pattern ANIMAL = Pattern.compile("\\b(cows?|cattle|pigs?|sheep|chickens?|rabbits?|goats?|animals?|livestock|meat|food)\\b");
    /**
     * Applied with matches(), so the whole object must be a generic word like "the mobs" or
     * "them".
     */
    private static final Pattern GENERIC_HOSTILE = Pattern.compile("(?:the )?(?:mobs?|monsters?|hostiles?|hostile mobs?|enem(?:y|ies)|everything|them|it)");
    /**
     * Any of these words turns a gather request into SCAVENGE with an empty target.
     */
    private static final Pattern BROAD = Pattern.compile("\\b(?:materials?|resources?|supplies|stuff|mats|things|blocks|loot|everything|anything)\\b");
    /**
     * Longer names come before their prefixes, so "market booth" wins over "market" at the same
     * position.
     */
    private static final Pattern DESIGN = Pattern.compile("\\b(town hall|market booth|market|fishing hut|castle|cabin|lodge|tavern|barn|gatehouse|lighthouse|dock|well|chapel|warehouse|forge|manor|library|barracks|windmill|gazebo|monument|arena|shelter|wall|bridge|tower|platform|foundation|enclosure|staircase|stairs|house|home|hut|base|fort|pen)\\b");
    /**
     * Maps matched words to a design id. An unlisted multi-word name gets underscores instead, as
     * in "town hall" to "town_hall".
     */
    private static final Map<String, String> DESIGN_ALIASES = Map.of("market", "market_booth", "stairs", "staircase", "house", "shelter", "home", "shelter", "hut", "shelter", "base", "shelter", "fort", "tower", "pen", "enclosure");
    /**
     * "dark oak" and "pale oak" come before "oak" so the two-word species wins. build() appends
     * "_planks", giving "dark_oak_planks".
     */
    private static final Pattern WOOD = Pattern.compile("\\b(dark oak|pale oak|oak|spruce|birch|jungle|acacia|mangrove|cherry|bamboo|crimson|warped)\\b");
    /**
     * Consulted only when no wood species matched. "stone bricks" comes before "stone".
     */
    private static final Pattern MATERIAL = Pattern.compile("\\b(stone bricks|cobblestone|cobble|deepslate|sandstone|bricks|brick|stone|planks|wooden|wood|glass|dirt)\\b");
    /**
     * Two or three numbers of up to three digits joined by x or by. "5 by 5 by 12" gives groups 5,
     * 5, 12. "4x6" leaves group 3 null.
     */
    private static final Pattern SIZE = Pattern.compile("\\b(\\d{1,3}) ?(?:x|by) ?(\\d{1,3})(?: ?(?:x|by) ?(\\d{1,3}))?\\b");
    /**
     * Ids are in the underscore, singular form that item() produces, so "kill zombies" becomes
     * "zombie" and is found here.
     */
    private static final Set<String> HOSTILES = Set.of("zombie", "husk", "drowned", "zombie_villager", "skeleton", "stray", "bogged", "wither_skeleton", "creeper", "spider", "cave_spider", "enderman", "endermite", "silverfish", "witch", "slime", "magma_cube", "blaze", "ghast", "phantom", "pillager", "vindicator", "evoker", "vex", "ravager", "guardian", "elder_guardian", "shulker", "hoglin", "zoglin", "piglin", "piglin_brute", "zombified_piglin", "breeze", "warden", "creaking");
    /**
     * The last resort in order(), keyed by the first word of the remaining text. A bare "mine"
     * never matches GATHER, which needs an object, so it lands here as STRIP_MINE.
     */
    private static final Map<String, AIDecision.Action> VERBS = Map.ofEntries(
            Map.entry("follow", AIDecision.Action.FOLLOW), Map.entry("come", AIDecision.Action.COME), Map.entry("stay", AIDecision.Action.STAY),
            Map.entry("wait", AIDecision.Action.STAY), Map.entry("guard", AIDecision.Action.GUARD), Map.entry("protect", AIDecision.Action.GUARD),
            Map.entry("defend", AIDecision.Action.GUARD), Map.entry("explore", AIDecision.Action.EXPLORE), Map.entry("scout", AIDecision.Action.EXPLORE),
            Map.entry("scavenge", AIDecision.Action.SCAVENGE), Map.entry("mine", AIDecision.Action.STRIP_MINE), Map.entry("mining", AIDecision.Action.STRIP_MINE),
            Map.entry("farm", AIDecision.Action.FARM), Map.entry("repair", AIDecision.Action.REPAIR), Map.entry("organize", AIDecision.Action.ORGANIZE),
            Map.entry("equip", AIDecision.Action.EQUIP), Map.entry("survive", AIDecision.Action.SURVIVE), Map.entry("socialize", AIDecision.Action.SOCIALIZE));
    /**
     * Tried in list order with find(), and the first hit answers. "do you have food" hits the
     * inventory topic before the readiness topic.
     */
    private static final List<SelfTopic> SELF_TOPICS = List.of(
            new SelfTopic(Pattern.compile("\\b(?:your (?:inventory|pack|items|stuff)|what (?:do|have) you (?:have|got|carry)|are you carrying|do you have|have you got)\\b"), c -> "I'm carrying " + c.inventorySummary() + "."),
            new SelfTopic(Pattern.compile("\\b(?:are you (?:building|making)|your build(?:ing)?|build(?:ing)? (?:status|progress))\\b"), c -> c.buildStatus() + "."),
            new SelfTopic(Pattern.compile("\\b(?:your (?:stats|statistics|kills|score)|how many .*(?:have|did) you|have you (?:killed|defeated|harvested|died))\\b"), CompanionManager::statisticsSummary),
            new SelfTopic(Pattern.compile("\\b(?:are you (?:ready|prepared|ok|okay|hungry|hurt)|how are you|your (?:gear|weapons?|food|supplies|health))\\b"), CompanionManager::readinessSummary),
            new SelfTopic(Pattern.compile("\\b(?:is it safe|are we safe|safe here|what should (?:we|i) do|what now|what next|any danger|what do you see|what do you think)\\b"), CompanionManager::situationalAdvice),
            new SelfTopic(Pattern.compile("\\b(?:your name|who are you)\\b"), c -> "I'm " + c.name() + ", your Minecraft companion."));

    /**
     * Exact-phrasing lookup, consulted before any pattern and again after prefixes are stripped.
     */
    private final ExpandedLanguage language = new ExpandedLanguage();
    /**
     * Topic answers for questions that match no self topic.
     */
    private final GameKnowledge knowledge = new GameKnowledge();

    /** A kind IDLE reply for real-world danger or distress, or null when the request is about something else. */
    public AIDecision guardedSupportDecision(String request) {
        // Cleaning first makes matching ignore case and punctuation: "I'M SCARED!!" becomes "i'm
        // scared".
        String text = clean(request);
        // URGENT wins when a message holds both emergency and sadness wording.
        if (URGENT.matcher(text).find()) return AIDecision.idle("I'm really glad you told me, and you matter. Please go to a safe place and contact your local emergency service now, then tell a trusted adult nearby, like a parent, carer, or teacher.");
        if (SUPPORT.matcher(text).find()) return AIDecision.idle("I'm sorry that's happening, and I'm glad you said something. Please go to a safe place and tell a trusted adult, like a parent, carer, or teacher, right away.");
        // Null tells decide to carry on with the other checks.
        return null;
    }

    /**
     * companion may be null, as in the self-test. Every branch that reads it here checks for null
     * first.
     */
    public AIDecision decide(Player player, String request, CompanionManager companion) {
        AIDecision support = guardedSupportDecision(request);
        if (support != null) return support;
        // This first exact lookup gets the request as typed, before clean().
        AIDecision exact = language.answer(request);
        if (exact != null) return exact;
        String raw = clean(request);
        // Recorded before stripping. A polite request ending in "?" such as "can you gather oak
        // logs?" is then treated as an order, not a question.
        boolean polite = POLITE.matcher(raw).lookingAt();
        // Removes the polite prefixes and then one trailing courtesy: "could you please follow me
        // now" becomes "follow me".
        String text = POLITE.matcher(raw).replaceFirst("").replaceFirst(" (?:please|now|right now|for me|for us)$", "");
        // A second exact lookup runs only when stripping changed the text.
        if (!text.equals(raw) && (exact = language.answer(text)) != null) return exact;
        // A question is one that starts with a question word, or one that ends with "?" and had no
        // polite prefix. The null check covers a null request, which clean() allows.
        if (QUESTION.matcher(text).lookingAt() || !polite && request != null && request.trim().endsWith("?")) return answer(text, companion);
        if (companion != null && text.contains("safe next action")) return AIDecision.idle(companion.situationalAdvice());
        // Checked before order(), so a matching phrase is refused instead of parsed as a move.
        if (SELF_DESTRUCTION.matcher(text).find()) return AIDecision.idle("I understand, but I won't throw myself into lava, fire, the void, or off a cliff. I can stay safely beside you or guard this spot instead; which would you like?");
        AIDecision order = order(text, request, companion);
        return order != null ? order : AIDecision.idle("I'm not sure what you'd like yet. Should I follow you, gather something, or build something?");
    }

    /** The /ai selftest diagnostic: a few phrasings checked against the expected actions, without a companion. */
    public boolean runtimeSelfTest() {
        AIDecision urgent = guardedSupportDecision("I want to hurt myself");
        // Both phrase tables must be non-empty for the test to mean anything.
        return language.size() > 0 && knowledge.topicCount() > 0
                && urgent != null && urgent.speech().contains("emergency")
                && guardedSupportDecision("I am being bullied at school") != null
                && guardedSupportDecision("gather oak logs") == null
                && expect("follow me", AIDecision.Action.FOLLOW, "")
                && expect("can you gather oak logs", AIDecision.Action.GATHER, "oak_log")
                && expect("how do I craft a shield", AIDecision.Action.IDLE, "")
                && expect("kill zombie", AIDecision.Action.ATTACK, "zombie")
                && expect("build a stone tower 5 by 5 by 12", AIDecision.Action.BUILD, "tower|stone|5|5|12")
                && expect("go to 100 64 -20", AIDecision.Action.NAVIGATE, "coords|100|64|-20")
                && expect("jump into lava", AIDecision.Action.IDLE, "")
                && expect("I am scared", AIDecision.Action.IDLE, "");
    }

    /**
     * Targets must match exactly. An expected IDLE must also carry non-blank speech, so a silent
     * IDLE fails.
     */
    private boolean expect(String request, AIDecision.Action action, String target) {
        AIDecision decision = decide(null, request, null);
        return decision.action() == action && decision.target().equals(target) && (action != AIDecision.Action.IDLE || !decision.speech().isBlank());
    }

    private AIDecision answer(String text, CompanionManager companion) {
        Matcher ability = ABILITY.matcher(text);
        // The captured remainder is run through order() as both text and original. "do you know
        // how to gather oak logs" yields GATHER, so the reply is yes. An IDLE or null result falls
        // through to the other answers.
        if (ability.matches()) {
            AIDecision order = order(ability.group(1), ability.group(1), companion);
            if (order != null && order.action() != AIDecision.Action.IDLE) return AIDecision.idle("Yes, I can. Say \"" + ability.group(1) + "\" when you want me to start.");
        }
        for (SelfTopic topic : SELF_TOPICS) {
            // With no companion, the fixed reply is used and the topic function is not called.
            if (topic.pattern().matcher(text).find()) return AIDecision.idle(companion == null ? "I can't check that right now." : topic.reply().apply(companion));
        }
        if (text.matches(".*\\bshould (?:we|i) build\\b.*")) return AIDecision.idle("A cabin or a stone tower is a good start. Say \"build a cabin\" when you're ready.");
        // The three spellings of "what" become spaces before the lookup: "what's a creeper"
        // becomes " a creeper".
        GameKnowledge.Answer known = knowledge.answer(text.replaceAll("\\bwhat(?:'s|s)?\\b", " "));
        return AIDecision.idle(known != null ? known.response() : "I'm not sure about that one. Which block, mob, or place are you asking about?");
    }

    /**
     * Checks run in order, and the first match wins. COORDS precedes PLACE_NAME, so "go to 100 64
     * -20" becomes coordinates. BUILD precedes CRAFT, so "make a cabin" builds while "make a
     * torch" falls through to CRAFT. Returns null when nothing matches.
     */
    private AIDecision order(String text, String original, CompanionManager companion) {
        Matcher m;
        if ((m = COORDS.matcher(text)).matches()) return act("I'll head there and pick safe footing.", AIDecision.Action.NAVIGATE, "coords|" + m.group(1) + "|" + m.group(2) + "|" + m.group(3));
        if ((m = DIRECTION.matcher(text)).matches()) {
            // Takes the first 1 to 4 digit number anywhere in the text, defaulting to 32: "walk
            // north 50 blocks" gives "direction|north|50".
            Matcher distance = Pattern.compile("\\b(\\d{1,4})\\b").matcher(text);
            return act("Heading " + m.group(1) + ".", AIDecision.Action.NAVIGATE, "direction|" + m.group(1) + "|" + (distance.find() ? distance.group(1) : "32"));
        }
        if ((m = PLACE_NAME.matcher(text)).matches()) {
            String place = m.group(1) != null ? m.group(1) : m.group(2);
            // A digit here means fewer than three coordinates, since COORDS would have caught
            // three: "go to 100 64" asks for the rest.
            if (place.matches(".*\\d.*")) return AIDecision.idle("I need all three coordinates. Which x, y, and z should I go to?");
            if (place.equals("spawn") || place.equals("world spawn")) return act("I'll head to world spawn.", AIDecision.Action.NAVIGATE, "spawn");
            // The target carries the companion's normalised waypoint name behind a "waypoint_"
            // prefix.
            if (companion != null && companion.hasWaypoint(place)) return act("I'll head to " + place + ".", AIDecision.Action.NAVIGATE, "memory|waypoint_" + companion.normalizeWaypointName(place));
            return AIDecision.idle("I don't know where " + place + " is yet. Can you give me coordinates, or stand there and say \"remember this place as " + place + "\"?");
        }
        if ((m = REMEMBER.matcher(text)).matches()) {
            // "remember this place as the farm" leaves "farm". A missing name becomes "", which
            // triggers the question.
            String place = object(m.group(1) == null ? "" : m.group(1));
            return place.isEmpty() ? AIDecision.idle("What should I call this place?") : act("I'll remember this place as " + place + ".", AIDecision.Action.REMEMBER_PLACE, place);
        }
        if ((m = FORGET.matcher(text)).matches() && (m.group(1) != null || companion != null && companion.hasWaypoint(m.group(2)))) return act("I'll forget " + m.group(2) + ".", AIDecision.Action.FORGET_PLACE, m.group(2));
        // The spot phrase is reduced by landmark() to a fixed keyword, giving targets such as
        // "crafting_table|water".
        if ((m = UTILITY.matcher(text)).matches()) return act("I'll set a crafting table down there.", AIDecision.Action.PLACE_UTILITY, "crafting_table|" + landmark(m.group(1)));
        if ((m = BUILD.matcher(text)).matches()) {
            Matcher design = DESIGN.matcher(m.group(2));
            if (design.find()) return act("", AIDecision.Action.BUILD, build(DESIGN_ALIASES.getOrDefault(design.group(1), design.group(1).replace(' ', '_')), m.group(2)));
            // build, construct and put up without a known design ask. make and create continue to
            // CRAFT.
            if (!m.group(1).equals("make") && !m.group(1).equals("create")) return AIDecision.idle("What should I build: a shelter, a tower, a wall, or a cabin?");
        }
        // "make me a torch" becomes CRAFT "torch" through object() and item().
        if ((m = CRAFT.matcher(text)).matches()) return object(m.group(1)).isEmpty() ? AIDecision.idle("What should I craft?") : act("", AIDecision.Action.CRAFT, item(m.group(1)));
        // A bare "smelt" targets "food". "smelt iron ore" targets "iron_ore".
        if ((m = SMELT.matcher(text)).matches()) return act("", AIDecision.Action.SMELT, m.group(1) == null || object(m.group(1)).isEmpty() ? "food" : item(m.group(1)));
        // When the object is empty, the check fails and later patterns still get a chance.
        if ((m = GIVE.matcher(text)).matches() && !object(m.group(1)).isEmpty()) return act("I'll check my pack.", AIDecision.Action.GIVE_ITEM, item(m.group(1)));
        // The untouched request is passed on so fight() can restore a player name's capitals.
        if ((m = FIGHT.matcher(text)).matches()) return fight(m.group(1), object(m.group(2)), original);
        if ((m = BREED.matcher(text)).matches()) {
            Matcher animal = ANIMAL.matcher(m.group(1));
            return animal.find() ? act("", AIDecision.Action.HUSBANDRY, singular(animal.group(1))) : AIDecision.idle("Which animals should I feed and breed?");
        }
        if ((m = GATHER.matcher(text)).matches()) {
            // "get lots of oak logs" leaves "oak logs".
            String wanted = object(m.group(1));
            if (wanted.isEmpty()) return AIDecision.idle("Which block should I gather?");
            if (BROAD.matcher(wanted).find()) return act("", AIDecision.Action.SCAVENGE, "");
            // Only the bare words "meat" or "food" hunt animals. "raw food" would go to GATHER.
            if (wanted.matches("(?:meat|food)")) return act("", AIDecision.Action.HUNT_ANIMALS, "animals");
            return act("", AIDecision.Action.GATHER, item(wanted));
        }
        // Strips one leading filler verb: "go and gather oak logs" becomes "gather oak logs".
        String rest = text.replaceFirst("^(?:go|start|begin|keep|try) (?:and |to )?", "");
        if (!rest.equals(text)) {
            AIDecision exact = language.answer(rest);
            if (exact != null) return exact;
            // The recursive call re-runs every check on strictly shorter text. Text still starting
            // with "go " goes to the verb table instead.
            if (!rest.startsWith("go ")) return order(rest, original, companion);
        }
        // rest equals text when nothing was stripped, so the verb table sees the first word either
        // way.
        AIDecision.Action action = VERBS.get(rest.split(" ")[0]);
        // STRIP_MINE and SCAVENGE get empty speech. Other verbs say "Okay, on it."
        return action == null ? null : act(action == AIDecision.Action.STRIP_MINE || action == AIDecision.Action.SCAVENGE ? "" : "Okay, on it.", action, "");
    }

    /**
     * wanted has already passed through object(). mob is its singular, underscored form for the
     * HOSTILES lookup.
     */
    private AIDecision fight(String verb, String wanted, String original) {
        if (wanted.isEmpty()) return AIDecision.idle("Which mob or player should I go after?");
        String mob = item(wanted);
        if (!verb.equals("raid") && !verb.equals("target")) {
            // Generic words attack nearby hostiles with an empty target.
            if (GENERIC_HOSTILE.matcher(wanted).matches()) return act("I'll take on the nearby hostile mobs.", AIDecision.Action.ATTACK, "");
            if (HOSTILES.contains(mob)) return act("I'll go after that " + mob.replace('_', ' ') + ".", AIDecision.Action.ATTACK, mob);
            Matcher animal = ANIMAL.matcher(wanted);
            // "kill cows" becomes HUNT_ANIMALS "cow".
            if (animal.find()) return act("", AIDecision.Action.HUNT_ANIMALS, singular(animal.group(1)));
        }
        // A player name must be 2 to 16 characters of lower-case letters, digits and underscores,
        // so a multi-word object is asked about instead.
        if (!wanted.matches("[a-z0-9_]{2,16}")) return AIDecision.idle("Which mob or player should I go after?");
        String name = wanted;
        // Restores the original capitals from the raw request: "raid Steve_99" gives "Steve_99".
        // If several tokens match, the last one wins.
        for (String token : (original == null ? "" : original).split("[^A-Za-z0-9_]+")) if (token.equalsIgnoreCase(wanted)) name = token;
        return act("I'll go after " + name + ".", AIDecision.Action.RAID, name);
    }

    /**
     * "build a stone tower 5 by 5 by 12" gives "tower|stone|5|5|12". A wood species beats a
     * material. Unknown sizes stay "0", and an explicit "10 wide", "8 long" or "6 tall" overrides
     * the SIZE value.
     */
    private String build(String design, String request) {
        Matcher wood = WOOD.matcher(request), material = MATERIAL.matcher(request), size = SIZE.matcher(request);
        String chosen = wood.find() ? wood.group(1).replace(' ', '_') + "_planks" : material.find() ? material.group(1).replace(' ', '_') : "";
        String width = "0", length = "0", height = "0";
        if (size.find()) { width = size.group(1); length = size.group(2); height = size.group(3) == null ? "0" : size.group(3); }
        width = number(request, "wide", width); length = number(request, "long", length); height = number(request, "(?:high|tall)", height);
        return design + "|" + chosen + "|" + width + "|" + length + "|" + height;
    }

    /**
     * Matches a number of up to three digits, an optional "block(s)", then the word: "12 blocks
     * tall" gives "12".
     */
    private static String number(String request, String word, String fallback) {
        Matcher m = Pattern.compile("\\b(\\d{1,3}) (?:blocks? )?" + word + "\\b").matcher(request);
        return m.find() ? m.group(1) : fallback;
    }

    /**
     * Tests run in order on the spot phrase. "next to the river" gives "water". A null or
     * unrecognised phrase gives "here", unless it is exactly "me" or "you".
     */
    private static String landmark(String place) {
        String value = place == null ? "" : place;
        if (value.matches(".*\\btrees?\\b.*")) return "tree";
        if (value.matches(".*\\b(?:water|lake|river|pond)\\b.*")) return "water";
        if (value.matches(".*\\bmine\\b.*")) return "mine";
        if (value.matches(".*\\b(?:house|home)\\b.*")) return "house";
        if (value.matches(".*\\bbase\\b.*")) return "base";
        return value.matches("(?:me|you)") ? "me" : "here";
    }

    /**
     * Memory is always empty for local decisions.
     */
    private static AIDecision act(String speech, AIDecision.Action action, String target) { return new AIDecision(speech, action, target, ""); }

    /**
     * Runs three passes. Leading fillers and counts are removed repeatedly, a lone pronoun or
     * article becomes empty, and one trailing courtesy is dropped: "me a lot of oak logs please"
     * becomes "oak logs".
     */
    private static String object(String value) {
        return value.replaceFirst("^(?:(?:for|me|us|a|an|the|some|any|more|all|of|few|lot of|lots of|bunch of|couple of|that|this|those|these|your|my|our|\\d+) )+", "")
                .replaceFirst("^(?:me|us|some|the|a|an|all|it)$", "")
                .replaceFirst(" (?:please|now|right now|for me|for us|nearby|around here|here|too|again)$", "").trim();
    }

    /**
     * Only the last word is singularised, then the words are joined with underscores: "iron
     * ingots" becomes "iron_ingot". An empty object yields "".
     */
    private static String item(String value) {
        String[] words = object(value).split(" ");
        words[words.length - 1] = singular(words[words.length - 1]);
        return String.join("_", words);
    }

    /**
     * Listed endings are kept, as in "planks" and "glass". -ches, -shes, -xes and -tatoes lose
     * "es", so "boxes" becomes "box" and "potatoes" becomes "potato". "axes" skips that rule and
     * loses only the "s". Words of three letters or fewer are kept.
     */
    private static String singular(String word) {
        if (word.equals("endermen")) return "enderman";
        if (word.matches(".*(?:ss|planks|bricks|leaves|seeds|berries|stairs|bars|boots|leggings|shears|sheep|fish)")) return word;
        if (word.matches(".*(?:ch|sh|(?<!a)x|tato)es")) return word.substring(0, word.length() - 2);
        return word.endsWith("s") && word.length() > 3 ? word.substring(0, word.length() - 1) : word;
    }

    /**
     * null becomes "". A curly apostrophe becomes a plain one. Everything other than letters,
     * digits, apostrophe, space, underscore and hyphen becomes a space, then runs of whitespace
     * collapse.
     */
    private static String clean(String request) {
        return (request == null ? "" : request).toLowerCase(Locale.ROOT).replace('’', '\'')
                .replaceAll("[^a-z0-9' _-]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Pairs a trigger with a reply computed from the companion when the question is asked.
     */
    private record SelfTopic(Pattern pattern, Function<CompanionManager, String> reply) {}
}
