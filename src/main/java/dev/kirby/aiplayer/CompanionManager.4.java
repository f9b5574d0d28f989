package dev.kirby.aiplayer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;

public final class CompanionManager implements Listener {
    private final AIPlayerPlugin plugin;
    private final List<ItemStack> inventory = new ArrayList<>();

    private Zombie bot;

    private Mode mode = Mode.FOLLOW;

    private long nextActionTick;
    private Material craftTarget;
    private Block craftingTable;
    private Material smeltInput;

    private Material smeltOutput;
    private Block furnaceBlock;
    private boolean resumeSurviveAfterSmelt;
    private Location lightingCenter;
    private Location lightingTarget;
    private int lightingRemaining;
    private EntityType husbandryType;
    private Material breedingFood;
    private EntityType huntType;
    private int huntRemaining;
    private int huntEmptyScans;
    private long nextHuntScanTick;

    public enum Mode {
        FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA,
        FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES
    }

    private enum ArmorSlot {
        HELMET, CHESTPLATE, LEGGINGS, BOOTS
    }

    private record SmeltPlan(Material input, Material output) {
    }

    // Sheltered means well below the surface, or a roof overhead plus walls on at least three sides.
    private boolean underCover() {
        if (bot == null || !bot.isValid()) {
            return false;
        }
        Block feet = bot.getLocation().getBlock();
        if (bot.getLocation().getY() < bot.getWorld().getHighestBlockYAt(bot.getLocation()) - 2) {
            return true;
        }
        boolean roof = false;
        for (int up = 2; up <= 8; up++) {
            if (!feet.getRelative(0, up, 0).isPassable()) {
                roof = true;
                break;
            }
        }
        if (!roof) {
            return false;
        }
        int walls = 0;
        for (int[] direction : List.of(new int[]{1, 0}, new int[]{-1, 0}, new int[]{0, 1}, new int[]{0, -1})) {
            boolean wall = false;
            for (int distance = 1; distance <= 8; distance++) {
                Block probe = feet.getRelative(direction[0] * distance, 0, direction[1] * distance);
                if (!probe.isPassable() || !probe.getRelative(0, 1, 0).isPassable()) {
                    wall = true;
                    break;
                }
            }
            if (wall) {
                walls++;
            }
        }
        return walls >= 3;
    }

    public boolean beginHusbandry(String request) {
        String value = request == null ? "animals" : request.toLowerCase(Locale.ROOT);
        if (value.contains("cow")) {
            husbandryType = EntityType.COW;
            breedingFood = Material.WHEAT;
        } else if (value.contains("sheep")) {
            husbandryType = EntityType.SHEEP;
            breedingFood = Material.WHEAT;
        } else if (value.contains("pig")) {
            husbandryType = EntityType.PIG;
            breedingFood = Material.CARROT;
        } else if (value.contains("chicken")) {
            husbandryType = EntityType.CHICKEN;
            breedingFood = Material.WHEAT_SEEDS;
        } else if (value.contains("rabbit")) {
            husbandryType = EntityType.RABBIT;
            breedingFood = Material.CARROT;
        } else {
            husbandryType = null;
            breedingFood = Material.WHEAT;
        }
        setModePreservingTask(Mode.HUSBANDRY);
        speak("I'll find feed, then feed and breed the nearby "
                + (husbandryType == null ? "animals" : husbandryType.key().value()) + ".");
        return true;
    }

    public boolean beginAnimalHunt(String request) {
        if (bot == null || !bot.isValid()) {
            return false;
        }
        EntityType requested = huntAnimalType(request);
        String normalized = request == null ? "animals" : request.toLowerCase(Locale.ROOT);
        if (requested == null && !List.of("animal", "animals", "livestock", "food", "meat").stream().anyMatch(normalized::contains)) {
            return false;
        }
        setMode(Mode.HUNT);
        huntType = requested;
        huntRemaining = Math.max(1, plugin.getConfig().getInt("actions.hunt-kill-goal", 6));
        huntEmptyScans = 0;
        nextHuntScanTick = 0L;
        speak("I'll hunt " + (huntType == null ? "suitable animals" : huntType.key().value())
                + ", leave breeding stock behind, and avoid babies, pets, named animals, and leashed livestock.");
        save();
        return true;
    }

    private EntityType huntAnimalType(String request) {
        String value = request == null ? "" : request.toLowerCase(Locale.ROOT);
        if (value.contains("cow") || value.contains("cattle")) {
            return EntityType.COW;
        }
        if (value.contains("pig")) {
            return EntityType.PIG;
        }
        if (value.contains("sheep") || value.contains("mutton")) {
            return EntityType.SHEEP;
        }
        if (value.contains("chicken")) {
            return EntityType.CHICKEN;
        }
        if (value.contains("rabbit")) {
            return EntityType.RABBIT;
        }
        if (value.contains("goat")) {
            return EntityType.GOAT;
        }
        return null;
    }

    public boolean beginCraft(String request) {
        if (!plugin.getConfig().getBoolean("actions.allow-crafting", true)) {
            return false;
        }
        Material resolved = resolveCraftTarget(request);
        if (resolved == null || craftPlan(resolved) == null) {
            return false;
        }
        setMode(Mode.CRAFT);
        craftTarget = resolved;
        craftingTable = null;
        speakAction("I'll use a crafting table to make " + pretty(resolved) + ".");
        return true;
    }

    public boolean beginSmelt(String request) {
        if (!plugin.getConfig().getBoolean("actions.allow-crafting", true) || bot == null || !bot.isValid()) {
            return false;
        }
        SmeltPlan plan = resolveSmeltPlan(request);
        if (plan == null || count(plan.input()) <= 0) {
            return false;
        }
        boolean resumeSurvival = mode == Mode.SURVIVE;
        setMode(Mode.SMELT);
        resumeSurviveAfterSmelt = resumeSurvival;
        smeltInput = plan.input();
        smeltOutput = plan.output();
        furnaceBlock = null;
        speakAction("I'll use a furnace to turn " + pretty(smeltInput) + " into " + pretty(smeltOutput) + ".");
        return true;
    }

    private SmeltPlan resolveSmeltPlan(String request) {
        String value = request == null ? "" : request.toLowerCase(Locale.ROOT).replace('_', ' ');
        if (value.contains("iron")) {
            return availableSmelt(Material.IRON_INGOT, Material.RAW_IRON, Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE);
        }
        if (value.contains("gold")) {
            return availableSmelt(Material.GOLD_INGOT, Material.RAW_GOLD, Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE, Material.NETHER_GOLD_ORE);
        }
        if (value.contains("copper")) {
            return availableSmelt(Material.COPPER_INGOT, Material.RAW_COPPER, Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE);
        }
        if (value.contains("sand") || value.contains("glass")) {
            return count(Material.SAND) > 0 ? new SmeltPlan(Material.SAND, Material.GLASS)
                    : count(Material.RED_SAND) > 0 ? new SmeltPlan(Material.RED_SAND, Material.GLASS) : null;
        }
        if (value.contains("cobble") || value.matches(".*\\bstone\\b.*")) {
            return count(Material.COBBLESTONE) > 0 ? new SmeltPlan(Material.COBBLESTONE, Material.STONE) : null;
        }
        if (value.contains("charcoal") || value.contains("log") || value.contains("wood")) {
            ItemStack log = inventory.stream().filter(stack -> isWoodSource(stack.getType())).findFirst().orElse(null);
            return log == null ? null : new SmeltPlan(log.getType(), Material.CHARCOAL);
        }
        if (value.contains("potato")) {
            return count(Material.POTATO) > 0 ? new SmeltPlan(Material.POTATO, Material.BAKED_POTATO) : null;
        }
        if (containsWord(value, "food", "meat", "cook", "beef", "pork", "chicken", "mutton", "rabbit", "cod", "salmon")) {
            for (SmeltPlan plan : List.of(
                    new SmeltPlan(Material.BEEF, Material.COOKED_BEEF),
                    new SmeltPlan(Material.PORKCHOP, Material.COOKED_PORKCHOP),
                    new SmeltPlan(Material.CHICKEN, Material.COOKED_CHICKEN),
                    new SmeltPlan(Material.MUTTON, Material.COOKED_MUTTON),
                    new SmeltPlan(Material.RABBIT, Material.COOKED_RABBIT),
                    new SmeltPlan(Material.COD, Material.COOKED_COD),
                    new SmeltPlan(Material.SALMON, Material.COOKED_SALMON))) {
                if ((value.contains(plan.input().name().toLowerCase(Locale.ROOT)) || value.contains("food")
                        || value.contains("meat") || value.equals("cook")) && count(plan.input()) > 0) {
                    return plan;
                }
            }
        }
        return null;
    }

    private boolean containsWord(String text, String... words) {
        for (String word : words) {
            if (text.contains(word)) {
                return true;
            }
        }
        return false;
    }

    private SmeltPlan availableSmelt(Material output, Material... inputs) {
        for (Material input : inputs) {
            if (count(input) > 0) {
                return new SmeltPlan(input, output);
            }
        }
        return null;
    }

    private Block nearestFurnace(int radius) {
        Block origin = bot.getLocation().getBlock();
        Block best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int x = -radius; x <= radius; x++) {
            for (int y = -4; y <= 4; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Block candidate = origin.getRelative(x, y, z);
                    if (candidate.getType() != Material.FURNACE
                            && candidate.getType() != Material.BLAST_FURNACE
                            && candidate.getType() != Material.SMOKER) {
                        continue;
                    }
                    double distance = candidate.getLocation().distanceSquared(bot.getLocation());
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = candidate;
                    }
                }
            }
        }
        return best;
    }

    private int fuelCapacity() {
        return (count(Material.COAL) + count(Material.CHARCOAL)) * 8 + woodCount() + totalPlanks();
    }

    private int fuelCapacityAfterReserving(Material input, int reserved) {
        int capacity = (count(Material.COAL) + count(Material.CHARCOAL)) * 8;
        int reserveRemaining = reserved;
        for (ItemStack stack : inventory) {
            if (!isWoodSource(stack.getType()) && !stack.getType().name().endsWith("_PLANKS")) {
                continue;
            }
            int available = stack.getAmount();
            if (stack.getType() == input && reserveRemaining > 0) {
                int heldBack = Math.min(available, reserveRemaining);
                available -= heldBack;
                reserveRemaining -= heldBack;
            }
            capacity += available;
        }
        return capacity;
    }

    private boolean consumeSmeltingFuel(int items) {
        return consumeSmeltingFuel(items, Material.AIR, 0);
    }

    private boolean consumeSmeltingFuel(int items, Material input, int reserved) {
        int remaining = items;
        for (Material fuel : List.of(Material.COAL, Material.CHARCOAL)) {
            int used = Math.min(count(fuel), (remaining + 7) / 8);
            if (used > 0) {
                remove(fuel, used);
                remaining -= used * 8;
            }
            if (remaining <= 0) {
                return true;
            }
        }

        int reserveRemaining = reserved;
        for (ItemStack stack : new ArrayList<>(inventory)) {
            if (!isWoodSource(stack.getType()) && !stack.getType().name().endsWith("_PLANKS")) {
                continue;
            }
            int available = stack.getAmount();
            if (stack.getType() == input && reserveRemaining > 0) {
                int heldBack = Math.min(available, reserveRemaining);
                available -= heldBack;
                reserveRemaining -= heldBack;
            }
            int used = Math.min(available, remaining);
            remove(stack.getType(), used);
            remaining -= used;
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }

    private void smelt(Player owner) {
        if (smeltInput == null || smeltOutput == null || count(smeltInput) <= 0) {
            setMode(resumeSurviveAfterSmelt ? Mode.SURVIVE : Mode.FOLLOW);
            speakAction("The smelting input is no longer in my pack.");
            return;
        }
        if (furnaceBlock == null || !List.of(Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER)
                .contains(furnaceBlock.getType())) {
            furnaceBlock = nearestFurnace(24);
        }
        if (furnaceBlock == null) {
            if (count(Material.FURNACE) <= 0 && !performCraft(Material.FURNACE, false)) {
                setMode(resumeSurviveAfterSmelt ? Mode.SURVIVE : Mode.FOLLOW);
                speakAction("I need eight cobblestone to make a furnace first.");
                return;
            }
            placeUtilityBlock(Material.FURNACE);
            furnaceBlock = nearestFurnace(8);
            if (furnaceBlock == null) {
                return;
            }
        }

        Location work = blockWorkSpot(furnaceBlock);
        if (work == null) {
            work = furnaceBlock.getLocation().add(0.5, 1, 0.5);
        }
        if (bot.getLocation().distanceSquared(work) > 10) {
            smartMoveTo(work, 1.05);
            return;
        }
        if (Bukkit.getCurrentTick() < nextActionTick) {
            return;
        }
        // Shrink the batch until the remaining fuel can cover it without burning the input itself.
        int amount = Math.min(16, count(smeltInput));
        while (amount > 0 && fuelCapacityAfterReserving(smeltInput, amount) < amount) {
            amount--;
        }
        if (amount <= 0 || !consumeSmeltingFuel(amount, smeltInput, amount)) {
            setMode(resumeSurviveAfterSmelt ? Mode.SURVIVE : Mode.FOLLOW);
            speakAction("I reached the furnace, but I don't have enough coal, charcoal, or spare wood for fuel. "
                    + "I will not burn progression items such as blaze rods.");
            return;
        }
        Material input = smeltInput;
        Material output = smeltOutput;
        remove(input, amount);
        add(output, amount);
        swingMainHand();
        Location effects = furnaceBlock.getLocation().add(0.5, 1, 0.5);
        bot.getWorld().spawnParticle(Particle.SMOKE, effects, 18, 0.25, 0.25, 0.25, 0.03);
        bot.getWorld().playSound(effects, Sound.BLOCK_FURNACE_FIRE_CRACKLE, 0.75F, 1.0F);
        if (count(input) > 0 && fuelCapacityAfterReserving(input, Math.min(16, count(input))) > 0) {
            nextActionTick = Bukkit.getCurrentTick() + 60;
            speakAction("I smelted " + amount + " " + pretty(input)
                    + " and am continuing with the remaining batch.");
            save();
            return;
        }
        setMode(resumeSurviveAfterSmelt ? Mode.SURVIVE : Mode.FOLLOW);
        speakAction("Furnace work complete: I smelted " + amount + " " + pretty(input)
                + " into " + pretty(output) + ".");
    }

    public boolean equipBestArmor(boolean announce) {
        boolean changed = false;
        changed |= equipBestArmorSlot(ArmorSlot.HELMET);
        changed |= equipBestArmorSlot(ArmorSlot.CHESTPLATE);
        changed |= equipBestArmorSlot(ArmorSlot.LEGGINGS);
        changed |= equipBestArmorSlot(ArmorSlot.BOOTS);
        if (changed) {
            syncEquippedArmor();
            save();
            if (announce) {
                speakAction("I've equipped the strongest armor upgrades in my pack.");
            }
        } else if (announce) {
            speakAction("I'm already wearing the best armor currently in my pack.");
        }
        return changed;
    }

    public boolean repairEquipment() {
        for (int first = 0; first < inventory.size(); first++) {
            ItemStack left = inventory.get(first);
            if (left.getType().getMaxDurability() <= 0
                    || !(left.getItemMeta() instanceof Damageable leftDamage)
                    || leftDamage.getDamage() <= 0) {
                continue;
            }
            for (int second = first + 1; second < inventory.size(); second++) {
                ItemStack right = inventory.get(second);
                if (right.getType() != left.getType()
                        || !(right.getItemMeta() instanceof Damageable rightDamage)
                        || rightDamage.getDamage() <= 0) {
                    continue;
                }
                int maximum = left.getType().getMaxDurability();
                int remaining = (maximum - leftDamage.getDamage())
                        + (maximum - rightDamage.getDamage())
                        + Math.max(1, maximum / 20);
                ItemStack repaired = left.clone();
                repaired.setAmount(1);
                Damageable repairedMeta = (Damageable) repaired.getItemMeta();
                repairedMeta.setDamage(Math.max(0, maximum - Math.min(maximum, remaining)));
                repaired.setItemMeta(repairedMeta);
                inventory.remove(second);
                inventory.remove(first);
                addStack(repaired);
                swingMainHand();
                bot.getWorld().playSound(bot.getLocation(), Sound.BLOCK_ANVIL_USE, 0.55F, 1.25F);
                speakAction("I combined two worn " + pretty(left.getType()) + " items into one repaired tool.");
                save();
                return true;
            }
        }
        speakAction("I need two damaged items of the same type before I can combine their remaining durability.");
        return false;
    }

    public void organizeInventory() {
        inventory.sort(Comparator.<ItemStack>comparingInt(stack -> inventoryCategory(stack.getType()))
                .thenComparing(stack -> -toolTier(stack.getType()))
                .thenComparing(stack -> stack.getType().name()));
        speakAction("I organized my pack by equipment, food, resources, building blocks, and miscellaneous supplies.");
        save();
    }

    private int inventoryCategory(Material material) {
        String name = material.name();
        if (material.getMaxDurability() > 0 || armorSlot(material) != null) {
            return 0;
        }
        if (foodHealing(material) > 0) {
            return 1;
        }
        if (name.endsWith("_INGOT") || name.endsWith("_ORE") || name.startsWith("RAW_")
                || List.of(Material.COAL, Material.CHARCOAL, Material.DIAMOND, Material.EMERALD,
                Material.REDSTONE, Material.LAPIS_LAZULI).contains(material)) {
            return 2;
        }
        if (safeBuildingMaterial(material)) {
            return 3;
        }
        return 4;
    }

    public boolean beginRoadTo(Player requester) {
        if (bot == null || requester == null || requester.getWorld() != bot.getWorld()) {
            return false;
        }
        if (bot.getLocation().distanceSquared(requester.getLocation()) < 9) {
            speakAction("We're already too close together for a meaningful road segment.");
            return false;
        }
        double maximum = Math.max(24, plugin.getConfig().getDouble("actions.maximum-navigation-distance", 192));
        if (bot.getLocation().distanceSquared(requester.getLocation()) > maximum * maximum) {
            speakAction("You're too far away for one safe road job. Come within " + Math.round(maximum) + " blocks.");
            return false;
        }
        boolean started = beginCivilizationRoad(bot.getLocation(), requester.getLocation());
        if (started) {
            speakAction("I'll use my shovel to shape a walkable road from here to you.");
        } else {
            setMode(Mode.FOLLOW);
            speakAction("I couldn't find a suitable continuous dirt-like surface for a road between us.");
        }
        return started;
    }

    public boolean beginLighting(Player requester) {
        if (bot == null || requester == null || requester.getWorld() != bot.getWorld() || count(Material.TORCH) <= 0) {
            return false;
        }
        setMode(Mode.LIGHT_AREA);
        lightingCenter = requester.getLocation().clone();
        lightingRemaining = Math.min(count(Material.TORCH), 12);
        lightingTarget = null;
        speakAction("I'll survey the nearby dark ground and place up to " + lightingRemaining
                + " torches where they improve coverage.");
        return true;
    }

    private void lightArea(Player owner) {
        if (lightingRemaining <= 0 || count(Material.TORCH) <= 0) {
            setMode(Mode.FOLLOW);
            speakAction("The lighting pass is complete.");
            return;
        }
        if (lightingTarget == null || lightingTarget.getBlock().getLightLevel() > 7) {
            lightingTarget = nearestDarkStandingSpot(lightingCenter, 18);
        }
        if (lightingTarget == null) {
            setMode(Mode.FOLLOW);
            speakAction("I couldn't find more safely reachable dark ground in this area.");
            return;
        }
        if (bot.getLocation().distanceSquared(lightingTarget) > 7) {
            smartMoveTo(lightingTarget, 1.08);
            return;
        }
        if (Bukkit.getCurrentTick() < nextActionTick) {
            return;
        }
        int before = count(Material.TORCH);
        placeTorch();
        if (count(Material.TORCH) < before) {
            lightingRemaining--;
        }
        lightingTarget = null;
        nextActionTick = Bukkit.getCurrentTick() + 24;
    }
}
