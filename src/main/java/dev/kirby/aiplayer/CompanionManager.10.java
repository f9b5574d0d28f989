package dev.kirby.aiplayer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public final class CompanionManager implements Listener {
    private final AIPlayerPlugin plugin;
    private final Random random = new Random();
    private Zombie bot;
    private Mannequin mannequin;
    private Mode mode = Mode.FOLLOW;
    private Material gatherTarget;
    private boolean gatherAnyWood;
    private int gatherRemaining;
    private Location exploreTarget;
    private long nextActionTick;

    private boolean equipmentDirty = true;
    private UUID raidPlayerId;
    private String raidCompanionId = "";
    private String raidTargetName = "";
    private long hungerGamesCombatTick;
    private Location hungerGamesCenter;
    private Block hungerGamesResourceBlock;
    private long nextHungerGamesResourceScan;
    private int hungerGamesHarvested;
    private boolean hungerGamesSeekCornucopia;
    private Location navigationTarget;
    private String navigationLabel = "";
    private int navigationRetries;
    private Location civilizationCenter;
    private final Map<String, RememberedPlace> worldMemory = new LinkedHashMap<>();
    public enum Mode { FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES }
    private enum ArmorSlot { HELMET, CHESTPLATE, LEGGINGS, BOOTS }
    private record RememberedPlace(Location location, int confidence, long lastSeenTick, String note) {
    }

    public boolean beginNavigation(String request, Player owner) {
        if (bot == null || !bot.isValid() || owner == null || request == null) {
            return false;
        }

        String[] parts = request.toLowerCase(Locale.ROOT).split("\\|");
        Location requestedTarget;
        String label;
        try {
            if (parts.length == 4 && parts[0].equals("coords")) {
                requestedTarget = new Location(
                    bot.getWorld(),
                    Double.parseDouble(parts[1]) + 0.5,
                    Double.parseDouble(parts[2]),
                    Double.parseDouble(parts[3]) + 0.5
                );
                label = parts[1] + ", " + parts[2] + ", " + parts[3];
            } else if (parts.length >= 2 && parts[0].equals("direction")) {
                double maximumDistance = Math.max(32.0D, plugin.getConfig().getDouble(
                    "actions.maximum-navigation-distance",
                    192.0D
                ));
                double distance = parts.length > 2 ? Double.parseDouble(parts[2]) : 32.0D;
                distance = Math.max(4.0D, Math.min(maximumDistance, distance));
                int xi = parts[1].equals("east") ? 1 : parts[1].equals("west") ? -1 : 0;
                int zi = parts[1].equals("south") ? 1 : parts[1].equals("north") ? -1 : 0;
                if (xi == 0 && zi == 0) {
                    return false;
                }
                requestedTarget = bot.getLocation().clone().add(xi * distance, 0.0D, zi * distance);
                label = parts[1] + " for " + Math.round(distance) + " blocks";
            } else if (parts.length == 1 && parts[0].equals("spawn")) {
                requestedTarget = bot.getWorld().getSpawnLocation();
                label = "world spawn";
            } else if (parts.length == 2 && parts[0].equals("memory")) {
                RememberedPlace place = worldMemory.get(parts[1]);
                if (place == null) {
                    return false;
                }
                requestedTarget = place.location().clone();
                label = parts[1].startsWith("waypoint_")
                    ? parts[1].substring("waypoint_".length()).replace('_', ' ')
                    : parts[1].replace('_', ' ');
            } else {
                return false;
            }
        } catch (NumberFormatException ignored) {
            return false;
        }

        double maximum = Math.max(32.0D, plugin.getConfig().getDouble(
            "actions.maximum-navigation-distance",
            192.0D
        ));
        if (!validLocationCoordinates(
            requestedTarget.getWorld(),
            requestedTarget.getX(),
            requestedTarget.getY(),
            requestedTarget.getZ()
        ) || requestedTarget.getWorld() != bot.getWorld()
            || requestedTarget.distanceSquared(bot.getLocation()) > maximum * maximum) {
            speakAction("That destination is outside my " + Math.round(maximum) + "-block navigation limit.");
            return false;
        }

        Location arrivalTarget = findSafeDestination(requestedTarget, 8);
        if (arrivalTarget == null) {
            speakAction("I couldn't identify safe footing near that destination.");
            return false;
        }
        setMode(Mode.NAVIGATE);
        navigationTarget = arrivalTarget;
        navigationLabel = label;
        navigationRetries = 0;
        smartMoveTo(navigationTarget, 1.1D);
        save();
        return true;
    }

    private void navigate() {
        if (navigationTarget == null || navigationTarget.getWorld() != bot.getWorld()) {
            setMode(Mode.FOLLOW);
            speakAction("I lost the destination, so I'm returning to follow mode.");
            return;
        }
        double distance = bot.getLocation().distanceSquared(navigationTarget);
        if (distance <= 4.0D) {
            String arrivalLabel = navigationLabel.isBlank() ? "the destination" : navigationLabel;
            setMode(Mode.STAY);
            speakAction("I've arrived at " + arrivalLabel + ".");
            return;
        }

        acquireHostile();
        if (bot.getTarget() == null) {
            smartMoveTo(navigationTarget, 1.1D);
        }
    }

    private void guard(Player owner) {
        acquireHostile();
        Location anchor = workAnchor(owner);
        double leash = Math.max(12.0D, plugin.getConfig().getDouble("companion.guard-distance", 32.0D));
        if (bot.getTarget() == null && bot.getLocation().distanceSquared(anchor) > leash * leash) {
            smartMoveTo(anchor, 1.05D);
            return;
        }
        // Patrol around the anchor once a settlement exists
        if (bot.getTarget() == null && civilizationCenter != null
            && (exploreTarget == null || bot.getLocation().distanceSquared(exploreTarget) < 5.0D
            || Bukkit.getCurrentTick() >= nextActionTick)) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double distance = Math.max(8.0D, leash * (0.55D + random.nextDouble() * 0.35D));
            int x = anchor.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = anchor.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            exploreTarget = findSafeDestination(new Location(anchor.getWorld(), x + 0.5D, anchor.getY(), z + 0.5D), 6);
            nextActionTick = Bukkit.getCurrentTick() + 160L;
            if (exploreTarget != null) {
                smartMoveTo(exploreTarget, 1.05D);
            }
        } else if (bot.getTarget() == null && exploreTarget != null) {
            smartMoveTo(exploreTarget, 1.05D);
        }
    }

    private void raid() {
        LivingEntity target = raidTarget();
        if (target == null || !target.isValid() || target.isDead() || target.getHealth() <= 0.0D) {
            String finishedTarget = raidTargetName.isBlank() ? "the target" : raidTargetName;
            setMode(Mode.GUARD);
            speak("Raid on " + finishedTarget + " is over; the target is defeated or unavailable.");
            return;
        }
        if (target.getWorld() != bot.getWorld()) {
            String unavailable = raidTargetName;
            setMode(Mode.GUARD);
            speak("I can't pursue " + unavailable + " across dimensions, so I'm ending the raid order.");
            return;
        }
        double maximum = Math.max(48.0D, plugin.getConfig().getDouble("actions.raid-pursuit-distance", 256.0D));
        double distance = bot.getLocation().distanceSquared(target.getLocation());
        if (distance > maximum * maximum) {
            smartMoveTo(target.getLocation(), 1.25D);
            return;
        }
        if (bot.getTarget() != target) {
            bot.setTarget(target);
        }
        if (distance > 5.0D) {
            smartMoveTo(target.getLocation(), 1.25D);
        }
    }

    private void hungerGamesTick() {
        long now = Bukkit.getCurrentTick();
        autoEat();
        if (now < hungerGamesCombatTick) {
            if (bot.getTarget() != null) {
                bot.setTarget(null);
            }
            hungerGamesPrepare(now);
            return;
        }

        LivingEntity target = bot.getTarget();
        if (!isHungerGamesTarget(target) || target.getWorld() != bot.getWorld() || target.isDead()
            || !target.isValid()) {
            target = nearestHungerGamesTarget();
            bot.setTarget(target);
        }
        if (target != null) {
            if (tryRangedAttack(target)) {
                return;
            }
            double distance = target.getLocation().distanceSquared(bot.getLocation());
            if (distance > 4.0D) {
                smartMoveTo(target.getLocation(), 1.28D);
            }
            return;
        }

        Location center = hungerGamesCenter;
        if (center == null || center.getWorld() != bot.getWorld()) {
            return;
        }
        double arenaRadius = Math.max(48.0D, plugin.getConfig().getDouble("hunger-games.arena-radius", 192.0D));
        if (bot.getLocation().distanceSquared(center) > arenaRadius * arenaRadius) {
            smartMoveTo(center, 1.2D);
            return;
        }
        if (exploreTarget == null || bot.getLocation().distanceSquared(exploreTarget) < 6.0D
            || now >= nextActionTick) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double distance = 12.0D + random.nextDouble() * Math.min(48.0D, arenaRadius * 0.6D);
            exploreTarget = findSafeDestination(center.clone().add(Math.cos(angle) * distance, 0.0D,
                Math.sin(angle) * distance), 8);
            nextActionTick = now + 160L;
        }
        if (exploreTarget != null) {
            smartMoveTo(exploreTarget, 1.15D);
        }
    }

    private void hungerGamesPrepare(long now) {
        if (hungerGamesSeekCornucopia && lootHungerGamesChest()) {
            return;
        }
        if (now >= nextActionTick && craftHungerGamesUpgrade()) {
            nextActionTick = now + 20L;
            equipmentDirty = true;
            return;
        }
        if (hungerGamesHarvested >= Math.max(4, plugin.getConfig().getInt("hunger-games.minimum-gathered-blocks", 12))) {
            Location center = hungerGamesCenter;
            if (center != null && center.getWorld() == bot.getWorld()
                && bot.getLocation().distanceSquared(center) > 1024.0D) {
                smartMoveTo(center, 1.12D);
            }
            return;
        }

        boolean needWood = hungerGamesHarvested < 6 || woodCount() + totalPlanks() < 16;
        gatherAnyWood = needWood;
        gatherTarget = needWood ? Material.OAK_LOG : Material.STONE;
        if (hungerGamesResourceBlock == null || !matchesGatherTarget(hungerGamesResourceBlock.getType())
            || hungerGamesResourceBlock.getWorld() != bot.getWorld()) {
            if (now >= nextHungerGamesResourceScan) {
                nextHungerGamesResourceScan = now + 30L;
                hungerGamesResourceBlock = nearestGatherBlock(
                    Math.max(12, plugin.getConfig().getInt("hunger-games.resource-search-radius", 32)),
                    null
                );
                if (hungerGamesResourceBlock == null && !gatherAnyWood) {
                    gatherAnyWood = true;
                    gatherTarget = Material.OAK_LOG;
                    hungerGamesResourceBlock = nearestGatherBlock(
                        Math.max(12, plugin.getConfig().getInt("hunger-games.resource-search-radius", 32)),
                        null
                    );
                }
            }
        }
        if (hungerGamesResourceBlock == null) {
            return;
        }

        Location standing = hungerGamesResourceBlock.getLocation().add(0.5D, 0.5D, 0.5D);
        if (bot.getLocation().distanceSquared(standing) > 8.0D || !canSeeWorkBlock(hungerGamesResourceBlock)) {
            Location spot = blockWorkSpot(hungerGamesResourceBlock);
            if (spot == null) {
                hungerGamesResourceBlock = null;
            } else {
                smartMoveTo(spot, 1.12D);
            }
            return;
        }
        if (now < nextActionTick) {
            return;
        }

        Material original = hungerGamesResourceBlock.getType();
        Block harvested = hungerGamesResourceBlock;
        gatherRemaining = Integer.MAX_VALUE;
        breakBlock(harvested);
        if (harvested.getType().isAir() && original != harvested.getType()) {
            hungerGamesHarvested++;
        }
        hungerGamesResourceBlock = null;
        nextActionTick = now + 12L;
    }

    private boolean lootHungerGamesChest() {
        Location center = hungerGamesCenter;
        if (center == null || center.getWorld() != bot.getWorld()) {
            return false;
        }
        Chest closest = null;
        double closestDistance = Double.MAX_VALUE;
        int radius = 9;
        Block origin = center.getBlock();
        for (int x = -radius; x <= radius; x++) {
            for (int y = -2; y <= 3; y++) {
                for (int z = -radius; z <= radius; z++) {
                    org.bukkit.block.BlockState state = origin.getRelative(x, y, z).getState();
                    if (!(state instanceof Chest chest) || chest.getInventory().isEmpty()) {
                        continue;
                    }
                    double distance = chest.getLocation().distanceSquared(bot.getLocation());
                    if (distance < closestDistance) {
                        closest = chest;
                        closestDistance = distance;
                    }
                }
            }
        }
        if (closest == null) {
            hungerGamesSeekCornucopia = false;
            return false;
        }

        Location standing = closest.getLocation().add(0.5D, 1.0D, 0.5D);
        if (bot.getLocation().distanceSquared(standing) > 7.0D) {
            smartMoveTo(standing, 1.3D);
            return true;
        }
        if (Bukkit.getCurrentTick() < nextActionTick) {
            return true;
        }

        // Take at most three stacks per visit
        int taken = 0;
        for (ItemStack item : closest.getInventory().getContents()) {
            if (item == null || item.getType().isAir()) {
                continue;
            }
            addStack(item.clone());
            closest.getInventory().removeItem(item);
            taken++;
            if (taken >= 3) {
                break;
            }
        }
        closest.update(true);
        equipmentDirty = true;
        nextActionTick = Bukkit.getCurrentTick() + 10L;
        swingMainHand();
        if (taken == 0) {
            hungerGamesSeekCornucopia = false;
        }
        return taken > 0;
    }

    private boolean craftHungerGamesUpgrade() {
        Material currentWeapon = bestOwnedWeapon();
        if (weaponAttackDamage(currentWeapon) < weaponAttackDamage(Material.DIAMOND_SWORD)
            && count(Material.DIAMOND) >= 2 && performCraft(Material.DIAMOND_SWORD, true)) {
            return true;
        }
        if (weaponAttackDamage(currentWeapon) < weaponAttackDamage(Material.IRON_SWORD)
            && count(Material.IRON_INGOT) >= 2 && performCraft(Material.IRON_SWORD, true)) {
            return true;
        }
        if (weaponAttackDamage(currentWeapon) < weaponAttackDamage(Material.STONE_SWORD)
            && count(Material.COBBLESTONE) >= 2 && performCraft(Material.STONE_SWORD, true)) {
            return true;
        }
        if (!hasTool("_SWORD") && performCraft(Material.WOODEN_SWORD, true)) {
            return true;
        }
        if (count(Material.SHIELD) == 0 && count(Material.IRON_INGOT) > 0 && performCraft(Material.SHIELD, true)) {
            return true;
        }
        if (toolTier(bestOwnedTool("_PICKAXE")) < 2 && performCraft(Material.STONE_PICKAXE, true)) {
            return true;
        }
        if (!hasTool("_AXE") && performCraft(Material.STONE_AXE, true)) {
            return true;
        }
        for (Material armor : List.of(Material.IRON_CHESTPLATE, Material.IRON_LEGGINGS, Material.IRON_HELMET,
            Material.IRON_BOOTS)) {
            ArmorSlot slot = armorSlot(armor);
            if (slot != null && equippedArmor(slot) == null && performCraft(armor, true)) {
                return true;
            }
        }
        return false;
    }

    private LivingEntity nearestHungerGamesTarget() {
        double radius = Math.max(32.0D, plugin.getConfig().getDouble("hunger-games.target-radius", 128.0D));
        LivingEntity nearest = null;
        double nearestScore = Double.MAX_VALUE;
        for (Entity nearby : bot.getNearbyEntities(radius, Math.min(radius, 96.0D), radius)) {
            if (!(nearby instanceof LivingEntity living) || !isHungerGamesTarget(living)) {
                continue;
            }
            double score = living.getLocation().distanceSquared(bot.getLocation());
            // Other companions are preferred over players at similar range
            if (plugin.companions() != null && plugin.companions().isCompanion(living)) {
                score *= 0.8D;
            }
            if (score < nearestScore) {
                nearest = living;
                nearestScore = score;
            }
        }
        return nearest;
    }

    private boolean isHungerGamesTarget(Entity entity) {
        if (!inHungerGames() || Bukkit.getCurrentTick() < hungerGamesCombatTick || entity == null
            || entity == bot || entity == mannequin || !entity.isValid()) {
            return false;
        }
        if (entity instanceof Player player) {
            return player.isOnline() && !player.isDead() && player.getGameMode() != GameMode.SPECTATOR
                && plugin.companions() != null && plugin.companions().isActiveHungerGamesPlayer(player.getUniqueId());
        }
        CompanionManager companion = plugin.companions() == null ? null : plugin.companions().findByEntity(entity);
        return companion != null && companion != this && entity == companion.bot()
            && companion.inHungerGames() && companion.summoned();
    }

    private LivingEntity raidTarget() {
        if (!raidCompanionId.isBlank()) {
            CompanionManager companion = plugin.companions().findById(raidCompanionId);
            return companion == null ? null : companion.bot();
        }
        return raidPlayerId == null ? null : Bukkit.getPlayer(raidPlayerId);
    }

    private boolean isRaidTarget(Entity entity) {
        if (entity == null || mode != Mode.RAID) {
            return false;
        }
        if (entity instanceof Player player) {
            return raidPlayerId != null && raidPlayerId.equals(player.getUniqueId());
        }
        CompanionManager companion = raidCompanionId.isBlank() ? null : plugin.companions().findById(raidCompanionId);
        return companion != null && (entity == companion.bot() || entity == companion.visual());
    }

    public boolean isActivelyRaiding(Entity entity) {
        return isRaidTarget(entity) || isHungerGamesTarget(entity);
    }

    private void explore(Player owner) {
        Location anchor = workAnchor(owner);
        double roam = Math.max(28.0D, plugin.getConfig().getDouble("companion.maximum-roam-distance", 72.0D));
        if (bot.getLocation().distanceSquared(anchor) > roam * roam) {
            smartMoveTo(anchor, 1.1D);
            return;
        }
        if (exploreTarget == null || bot.getLocation().distanceSquared(exploreTarget) < 5.0D
                || Bukkit.getCurrentTick() >= nextActionTick) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double distance = 12.0D + random.nextDouble() * Math.max(8.0D, roam - 18.0D);
            int x = anchor.getBlockX() + (int) Math.round(Math.cos(angle) * distance);
            int z = anchor.getBlockZ() + (int) Math.round(Math.sin(angle) * distance);
            int y = anchor.getWorld().getHighestBlockYAt(x, z) + 1;
            exploreTarget = findSafeDestination(new Location(anchor.getWorld(), x + 0.5, y, z + 0.5), 10);
            if (exploreTarget == null) {
                nextActionTick = 0L;
                return;
            }
            nextActionTick = Bukkit.getCurrentTick() + 180L;
        }
        smartMoveTo(exploreTarget, 1.0D);
        acquireHostile();
    }
}
