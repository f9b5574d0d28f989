package dev.kirby.aiplayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public final class CompanionManager implements Listener {
    public enum Mode { FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES }

    private enum SocialTopic {
        SAFETY,
        CONSTRUCTION,
        RESOURCES,
        EQUIPMENT,
        SETTLEMENT,
        WELLBEING,
        DISCOVERY,
        PLANS,
        HUMOR
    }

    private final AIPlayerPlugin plugin;
    private final String id;
    private final List<ItemStack> inventory = new ArrayList<>();
    private final Random random = new Random();
    private Zombie bot;
    private Mode mode = Mode.FOLLOW;
    private String gatherLabel = "";
    private Block gatherBlock;
    private int gatherRemaining;
    private String buildDesign = "";
    private long nextActionTick;
    private long nextSocialTick;
    private String lastSocialPartnerId = "";
    private final Deque<SocialTopic> recentSocialTopics = new ArrayDeque<>();
    private Material craftTarget;
    private Block craftingTable;
    private Material smeltInput;
    private Material utilityMaterial;
    private String utilityLabel = "";
    private ItemStack equippedChestplate;
    private long hungerGamesCombatTick;
    private String navigationLabel = "";
    private Location civilizationCenter;

    private void socialize() {
        if (!plugin.getConfig().getBoolean("ai.ai-dialogue-enabled", true) || focusedWorkMode()
                || Bukkit.getCurrentTick() < nextSocialTick || plugin.companions() == null) {
            return;
        }
        int minimum = Math.max(400, plugin.getConfig().getInt(
                "ai.ai-dialogue-minimum-interval-ticks", 1_200));
        int maximum = Math.max(minimum, plugin.getConfig().getInt(
                "ai.ai-dialogue-maximum-interval-ticks", 2_400));
        nextSocialTick = Bukkit.getCurrentTick() + minimum + random.nextInt(maximum - minimum + 1);

        double radius = Math.max(8.0, plugin.getConfig().getDouble(
                "ai.ai-dialogue-radius", 24.0));
        List<CompanionManager> nearby = plugin.companions().nearby(this, radius);
        if (nearby.isEmpty()) {
            return;
        }
        List<CompanionManager> fresh = nearby.stream()
                .filter(other -> !other.id().equals(lastSocialPartnerId))
                .toList();
        List<CompanionManager> pool = fresh.isEmpty() ? nearby : fresh;
        CompanionManager other = pool.get(random.nextInt(pool.size()));
        if (Bukkit.getCurrentTick() < other.nextSocialTick - minimum / 2L) {
            return;
        }

        SocialTopic topic = chooseSocialTopic(other);
        rememberSocialTopic(topic);
        other.rememberSocialTopic(topic);
        lastSocialPartnerId = other.id();
        other.lastSocialPartnerId = id;
        other.nextSocialTick = nextSocialTick + 200L;

        speak(socialOpening(other, topic));
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (canContinueDialogue(other)) {
                other.speak(other.socialReply(this, topic));
            }
        }, 32L);
        if (plugin.getConfig().getInt("ai.ai-dialogue-turns", 3) >= 3) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!canContinueDialogue(other)) {
                    return;
                }
                speak(socialClosing(other, topic));
                remember("I discussed " + topic.name().toLowerCase(Locale.ROOT)
                        + " with " + other.name() + ".");
                other.remember("I discussed " + topic.name().toLowerCase(Locale.ROOT)
                        + " with " + name() + ".");
            }, 68L);
        }
    }

    public boolean startAIDialogue() {
        if (plugin.companions() == null || !summoned()) {
            return false;
        }
        double radius = Math.max(8.0, plugin.getConfig().getDouble(
                "ai.ai-dialogue-radius", 24.0));
        List<CompanionManager> nearby = plugin.companions().nearby(this, radius);
        if (nearby.isEmpty()) {
            return false;
        }
        nearby.forEach(other -> other.nextSocialTick = 0L);
        nextSocialTick = 0L;
        socialize();
        return true;
    }

    private boolean canContinueDialogue(CompanionManager other) {
        return summoned() && other != null && other.summoned()
                && bot.getWorld() == other.bot.getWorld()
                && bot.getLocation().distanceSquared(other.bot.getLocation()) <= 1_024.0;
    }

    private SocialTopic chooseSocialTopic(CompanionManager other) {
        List<SocialTopic> candidates = new ArrayList<>();
        if (bot.getTarget() != null || other.bot.getTarget() != null
                || !bot.getNearbyEntities(14.0, 8.0, 14.0).stream()
                .filter(Monster.class::isInstance).toList().isEmpty()) {
            candidates.add(SocialTopic.SAFETY);
        }
        if (mode == Mode.BUILD || other.mode == Mode.BUILD) {
            candidates.add(SocialTopic.CONSTRUCTION);
        }
        if (List.of(Mode.GATHER, Mode.SCAVENGE, Mode.STRIP_MINE).contains(mode)
                || List.of(Mode.GATHER, Mode.SCAVENGE, Mode.STRIP_MINE).contains(other.mode)) {
            candidates.add(SocialTopic.RESOURCES);
        }
        if (mode == Mode.CRAFT || other.mode == Mode.CRAFT
                || equippedChestplate != null || other.equippedChestplate != null) {
            candidates.add(SocialTopic.EQUIPMENT);
        }
        if (civilizationCenter != null && other.civilizationCenter != null) {
            candidates.add(SocialTopic.SETTLEMENT);
        }
        if (bot.getHealth() < bot.getMaxHealth() * 0.65
                || other.bot.getHealth() < other.bot.getMaxHealth() * 0.65) {
            candidates.add(SocialTopic.WELLBEING);
        }
        if (mode == Mode.EXPLORE || other.mode == Mode.EXPLORE) {
            candidates.add(SocialTopic.DISCOVERY);
        }
        candidates.add(SocialTopic.PLANS);
        candidates.add(SocialTopic.HUMOR);

        List<SocialTopic> unused = candidates.stream()
                .filter(topic -> !recentSocialTopics.contains(topic)
                        && !other.recentSocialTopics.contains(topic))
                .distinct()
                .toList();
        List<SocialTopic> pool = unused.isEmpty()
                ? candidates.stream().distinct().toList()
                : unused;
        return pool.get(random.nextInt(pool.size()));
    }

    private void rememberSocialTopic(SocialTopic topic) {
        recentSocialTopics.remove(topic);
        recentSocialTopics.addLast(topic);
        while (recentSocialTopics.size() > 5) {
            recentSocialTopics.removeFirst();
        }
    }

    private String socialOpening(CompanionManager other, SocialTopic topic) {
        return switch (topic) {
            case SAFETY -> other.name() + ", keep your eyes open. I've been checking "
                    + "the approaches around " + shortLocation() + ". Have you seen trouble?";
            case CONSTRUCTION -> other.name() + ", my current work is " + workSummary()
                    + ". What would make the next build go more smoothly?";
            case RESOURCES -> other.name() + ", I'm carrying " + compactInventory()
                    + ". Are we short on anything important?";
            case EQUIPMENT -> other.name() + ", I'm reviewing our tools and armor. "
                    + "What upgrade would help your job most?";
            case SETTLEMENT -> other.name() + ", the settlement is starting to feel real. "
                    + "Which part should we strengthen next?";
            case WELLBEING -> other.name() + ", quick check—I'm at "
                    + Math.round(bot.getHealth()) + " health. How are you holding up?";
            case DISCOVERY -> other.name() + ", I've been through the "
                    + bot.getLocation().getBlock().getBiome().key().value()
                    + ". Anything nearby worth marking?";
            case PLANS -> other.name() + ", I'm currently " + workSummary()
                    + ". What are you planning after your task?";
            case HUMOR -> other.name() + ", serious question: do you think crafting tables "
                    + "judge us for misplacing recipes?";
        };
    }

    private String socialReply(CompanionManager other, SocialTopic topic) {
        return switch (topic) {
            case SAFETY -> "Nothing I can't handle yet, " + other.name() + ". I'm "
                    + workSummary() + ", but I'll keep a clear route back.";
            case CONSTRUCTION -> "Good spacing, light, and supplies, " + other.name()
                    + ". I can contribute " + compactInventory() + " when my current job allows.";
            case RESOURCES -> "My pack has " + compactInventory() + ", " + other.name()
                    + ". " + resourcePriorityLine();
            case EQUIPMENT -> "For " + workSummary() + ", durability matters more than "
                    + "decoration, " + other.name() + ". I'll equip any real upgrade I find.";
            case SETTLEMENT -> "A lit path between homes, storage, and the mine would help "
                    + "everyone, " + other.name() + ". The defenses can grow around that.";
            case WELLBEING -> "I'm at " + Math.round(bot.getHealth()) + " of "
                    + Math.round(bot.getMaxHealth()) + ", " + other.name()
                    + ". I'll eat and disengage if things turn bad.";
            case DISCOVERY -> "I'm near " + shortLocation() + ", " + other.name()
                    + ". I'll remember useful terrain and avoid pretending every cave is a discovery.";
            case PLANS -> "After I finish " + workSummary() + ", I'll reassess supplies "
                    + "and safety, " + other.name() + ". No point starting five jobs "
                    + "and finishing none.";
            case HUMOR -> "Only when we leave one stick in every slot, " + other.name()
                    + ". Then they judge us silently and become furnaces out of spite.";
        };
    }

    private String socialClosing(CompanionManager other, SocialTopic topic) {
        return switch (topic) {
            case SAFETY -> "Good. Call out anything dangerous, " + other.name()
                    + "—I'd rather share a warning than a respawn story.";
            case CONSTRUCTION -> "Agreed, " + other.name()
                    + ". I'll keep the site reachable and avoid crowding the next district.";
            case RESOURCES -> "Let's compare packs again after this run, " + other.name()
                    + ". Materials are only useful when they reach the job that needs them.";
            case EQUIPMENT -> "Then we prioritize function, " + other.name()
                    + ". Strong gear, spare tools, and no heroic nonsense around lava.";
            case SETTLEMENT -> "Paths first, then stronger districts. That sounds like a "
                    + "settlement instead of a pile of buildings, " + other.name() + ".";
            case WELLBEING -> "All right, " + other.name()
                    + ". Stay fed, keep an exit, and don't wait until one heart to mention a problem.";
            case DISCOVERY -> "Mark the useful places and leave the dangerous ones with "
                    + "warnings, " + other.name() + ". We'll build knowledge as carefully as walls.";
            case PLANS -> "Solid plan, " + other.name()
                    + ". Finish the current job, then choose the next one from what the world actually gives us.";
            case HUMOR -> "That explains the furnaces, " + other.name()
                    + ". I always thought they looked disappointed.";
        };
    }

    private String workSummary() {
        return switch (mode) {
            case FOLLOW -> "staying available near my player";
            case STAY -> "holding position";
            case NAVIGATE -> "traveling toward " + (navigationLabel.isBlank()
                    ? "a destination" : navigationLabel);
            case GUARD -> "guarding the area";
            case EXPLORE -> "surveying nearby terrain";
            case GATHER -> "gathering " + (gatherLabel.isBlank() ? "materials" : gatherLabel);
            case SCAVENGE -> "scavenging mixed materials";
            case CRAFT -> "crafting " + (craftTarget == null ? "equipment" : pretty(craftTarget));
            case SMELT -> "smelting " + (smeltInput == null ? "materials" : pretty(smeltInput));
            case LIGHT_AREA -> "lighting dark ground around the requested area";
            case FARM -> "harvesting and replanting mature crops";
            case UTILITY -> "placing " + (utilityMaterial == null ? "a utility block"
                    : pretty(utilityMaterial)) + (utilityLabel.isBlank() ? "" : " by " + utilityLabel);
            case BUILD -> "building " + (buildDesign.isBlank() ? "a structure" : "the " + buildDesign);
            case ROAD -> "shaping a settlement road with a shovel";
            case STRIP_MINE -> "developing the branch mine";
            case SURVIVE -> "managing independent survival work";
            case HUSBANDRY -> "tending animals";
            case HUNT -> "hunting animals while preserving breeding stock";
            case RAID -> "handling an active combat order";
            case HUNGER_GAMES -> Bukkit.getCurrentTick() < hungerGamesCombatTick
                    ? "gathering and crafting for the AI Hunger Games"
                    : "fighting in the AI Hunger Games";
        };
    }

    private String compactInventory() {
        if (inventory.isEmpty()) {
            return "an empty pack";
        }
        return inventory.stream()
                .sorted(Comparator.comparingInt(ItemStack::getAmount).reversed())
                .limit(3L)
                .map(stack -> pretty(stack.getType()) + " x" + stack.getAmount())
                .collect(Collectors.joining(", "));
    }

    private String shortLocation() {
        Location at = bot.getLocation();
        return at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ();
    }

    private String resourcePriorityLine() {
        if (woodCount() + totalPlanks() < 24) {
            return "Wood is the obvious shortage.";
        }
        if (count(Material.IRON_INGOT) < 6) {
            return "Iron would unlock the most practical upgrades.";
        }
        if (count(Material.TORCH) < 12) {
            return "We should replenish lighting before going deeper.";
        }
        return "We have basics; specialized materials should come next.";
    }

    private String pickIndependentLine() {
        return List.of(
                "I'm going to check the surrounding terrain for a while.",
                "I have an idea of my own—I'll scout and see what turns up.",
                "I'm stretching my legs. I'll investigate nearby and handle trouble if I find it.").get(
                random.nextInt(3));
    }

    private void breakWorkBlock(Block block) {
        if (!ensureWorkTool(block.getType(), true)) {
            return;
        }
        int previousRemaining = gatherRemaining;
        Block previousGatherBlock = gatherBlock;
        breakBlock(block);
        gatherRemaining = previousRemaining;
        gatherBlock = previousGatherBlock;
    }

    private boolean hasNearbyCraftingTable() {
        return nearestCraftingTable(6) != null;
    }

    private Block nearestCraftingTable(int radius) {
        Block origin = bot.getLocation().getBlock();
        Block best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int x = -radius; x <= radius; x++) {
            for (int y = -4; y <= 4; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block candidate = origin.getRelative(x, y, z);
                    if (candidate.getType() == Material.CRAFTING_TABLE) {
                        double distance = candidate.getLocation().distanceSquared(bot.getLocation());
                        if (distance < bestDistance) {
                            bestDistance = distance;
                            best = candidate;
                        }
                    }
                }
            }
        }
        return best;
    }

    private void craft(Player owner) {
        if (craftTarget == null) {
            setMode(Mode.FOLLOW);
            return;
        }
        // Every recipe except the crafting table itself needs a table nearby;
        // find or place one and walk up to it first.
        if (craftTarget != Material.CRAFTING_TABLE) {
            if (craftingTable == null || craftingTable.getType() != Material.CRAFTING_TABLE
                    || craftingTable.getWorld() != bot.getWorld()) {
                craftingTable = nearestCraftingTable(24);
            }
            if (craftingTable == null) {
                if (count(Material.CRAFTING_TABLE) == 0
                        && !performCraft(Material.CRAFTING_TABLE, false)) {
                    setMode(Mode.FOLLOW);
                    speakAction("I need at least four planks to make a crafting table first.");
                    return;
                }
                placeUtilityBlock(Material.CRAFTING_TABLE);
                craftingTable = nearestCraftingTable(8);
                if (craftingTable == null) {
                    return;
                }
            }
            Location workSpot = craftingTable.getLocation().add(0.5, 1.0, 0.5);
            if (bot.getLocation().distanceSquared(workSpot) > 10.0) {
                smartMoveTo(workSpot, 1.05);
                return;
            }
            bot.lookAt(craftingTable.getLocation().add(0.5, 0.7, 0.5));
        }
        if (Bukkit.getCurrentTick() < nextActionTick) {
            return;
        }
        nextActionTick = Bukkit.getCurrentTick() + 20;
        Material made = craftTarget;
        if (!performCraft(made, true)) {
            setMode(Mode.FOLLOW);
            speakAction("I reached the crafting table, but my pack doesn't contain the ingredients for "
                    + pretty(made) + ".");
            return;
        }
        setMode(Mode.FOLLOW);
        equipBestArmor(false);
        speakAction("Crafting complete: " + pretty(made) + " is now in my pack"
                + (armorSlot(made) == null ? "." : " and I equipped it if it was an upgrade."));
    }


    private Material resolveCraftTarget(String request) {
        String value = normalizeMaterial(request).replaceFirst("^(CRAFT|MAKE|CREATE|BUILD)_", "");
        if (value.startsWith("GOLD_")) {
            value = "GOLDEN_" + value.substring(5);
        }
        Map<String, Material> aliases = Map.ofEntries(
                Map.entry("TABLE", Material.CRAFTING_TABLE),
                Map.entry("WORKBENCH", Material.CRAFTING_TABLE),
                Map.entry("PICK", Material.IRON_PICKAXE),
                Map.entry("PICKAXE", Material.IRON_PICKAXE),
                Map.entry("AXE", Material.IRON_AXE),
                Map.entry("SHOVEL", Material.IRON_SHOVEL),
                Map.entry("SWORD", Material.IRON_SWORD),
                Map.entry("HOE", Material.IRON_HOE),
                Map.entry("ARMOR", Material.IRON_CHESTPLATE),
                Map.entry("IRON_ARMOR", Material.IRON_CHESTPLATE),
                Map.entry("DIAMOND_ARMOR", Material.DIAMOND_CHESTPLATE),
                Map.entry("GOLDEN_ARMOR", Material.GOLDEN_CHESTPLATE),
                Map.entry("LEATHER_ARMOR", Material.LEATHER_CHESTPLATE),
                Map.entry("CHESTPLATE", Material.IRON_CHESTPLATE),
                Map.entry("HELMET", Material.IRON_HELMET),
                Map.entry("LEGGINGS", Material.IRON_LEGGINGS),
                Map.entry("BOOTS", Material.IRON_BOOTS),
                Map.entry("TORCHES", Material.TORCH),
                Map.entry("ARROWS", Material.ARROW),
                Map.entry("STICKS", Material.STICK)
        );
        return aliases.getOrDefault(value, Material.matchMaterial(value));
    }

}
