package dev.kirby.aiplayer;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.util.Vector;

public final class CompanionManager implements Listener {

    public enum Mode {
        FOLLOW,
        STAY,
        NAVIGATE,
        GUARD,
        EXPLORE,
        GATHER,
        SCAVENGE,
        CRAFT,
        SMELT,
        LIGHT_AREA,
        FARM,
        UTILITY,
        BUILD,
        ROAD,
        STRIP_MINE,
        SURVIVE,
        HUSBANDRY,
        HUNT,
        RAID,
        HUNGER_GAMES
    }

    private final AIPlayerPlugin plugin;
    private final String id;
    private final Random random = new Random();

    private String companionName;
    private Zombie bot;
    private Mannequin mannequin;
    private UUID ownerId;

    private Mode mode = Mode.FOLLOW;

    private boolean gatherAnyWood;
    private String gatherLabel = "";
    private int gatherRemaining;

    private final Deque<BuildStep> buildQueue = new ArrayDeque<>();
    private Material buildMaterial;
    private String buildDesign = "";
    private int buildPlaced;

    private int buildWidth;
    private int buildLength;

    private int buildHeight;
    private long nextShieldBlockTick;

    private boolean gatherContinuous;

    private MinePhase minePhase = MinePhase.DESCEND;

    private int mineMainProgress;

    private int mineBranchProgress;

    private Material craftTarget;
    private Material smeltInput;

    private int lightingRemaining;
    private int farmRemaining;

    private EntityType huntType;

    private UUID huntTargetId;
    private int huntRemaining;

    private Location civilizationCenter;
    private final Deque<Block> roadQueue = new ArrayDeque<>();
    private int roadChanged;
    private int hostileKills;
    private int animalKills;
    private int blocksHarvested;
    private int blocksPlacedLifetime;
    private int deaths;
    private enum LongTermGoal { NONE, SURVIVE, PREPARE_GEAR, PREPARE_MINING, BEAT_GAME }

    private record RememberedPlace(Location location, int confidence, long lastSeenTick, String note) {}

    private LongTermGoal longTermGoal = LongTermGoal.NONE;
    private GoalStage goalStage = GoalStage.NONE;
    private GoalState goalState = GoalState.INACTIVE;

    private String lastPlanReason = "No long-term plan is active.";
    private final Deque<PlannedTask> taskStack = new ArrayDeque<>();

    private final Map<String, RememberedPlace> worldMemory = new LinkedHashMap<>();

    private final int curiosity;
    private final int caution;
    private final int sociability;

    private int fatigue;

    public String buildStatus() {
        if (mode != Mode.BUILD) {
            return "I'm not building anything right now";
        }
        return "I'm building a "
                + buildWidth + " by " + buildLength + " by " + buildHeight + " "
                + buildDesign + " from "
                + (buildMaterial == null ? "available materials" : pretty(buildMaterial))
                + "; I've placed " + buildPlaced + " blocks and about " + buildQueue.size()
                + " blueprint steps remain";
    }

    public String taskStatus() {
        String immediate = switch (mode) {
            case GATHER -> "I'm gathering " + (gatherLabel.isBlank() ? "materials" : gatherLabel)
                    + (gatherContinuous && gatherAnyWood
                       ? "; I have " + woodCount() + " raw wood toward my " + Math.max(64, plugin.getConfig().getInt("actions.wood-stock-goal", 192)) + "-block stock goal"
                       : gatherContinuous ? " until my stock is healthy"
                       : "; roughly " + Math.max(0, gatherRemaining) + " blocks remain in this order");
            case SCAVENGE -> "I'm on a mixed-material supply run with about " + Math.max(0, gatherRemaining) + " harvests remaining";
            case CRAFT -> "I'm crafting " + (craftTarget == null ? "an item" : pretty(craftTarget));
            case SMELT -> "I'm smelting " + (smeltInput == null ? "materials" : pretty(smeltInput));
            case LIGHT_AREA -> "I'm lighting this area with up to " + Math.max(0, lightingRemaining) + " more torches";
            case FARM -> "I'm harvesting and replanting crops; up to " + Math.max(0, farmRemaining) + " plants remain";
            case BUILD -> buildStatus();
            case ROAD -> "I'm shaping a road; I've changed " + roadChanged + " blocks and " + roadQueue.size() + " surface blocks remain";
            case STRIP_MINE -> "I'm in the " + minePhase.name().toLowerCase(Locale.ROOT).replace('_', ' ')
                    + " phase at Y " + bot.getLocation().getBlockY() + " (target Y " + miningTargetY()
                    + "); the main gallery is " + mineMainProgress + " blocks long and this branch is "
                    + mineBranchProgress + " blocks in";
            case HUNT -> "I'm hunting " + (huntType == null ? "suitable adult animals" : huntType.key().value())
                    + "; " + Math.max(0, huntRemaining) + " targets remain";
            default -> "I'm currently in " + mode.name().toLowerCase(Locale.ROOT).replace('_', ' ') + " mode";
        };
        return immediate + (longTermGoal == LongTermGoal.NONE ? "" : ". " + mindSummary());
    }

    public String mindSummary() {
        if (longTermGoal == LongTermGoal.NONE) return "I don't have a saved long-term objective.";
        String goal = longTermGoal.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        String stage = goalStage.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        String next = taskStack.isEmpty() ? "no queued subtask" : taskStack.peekFirst().label();
        return "Long-term goal: " + goal + " (" + goalState.name().toLowerCase(Locale.ROOT)
                + "), milestone " + stage + ", next subtask " + next + ". Reason: " + lastPlanReason;
    }

    public String needsSummary() {
        String energy = fatigue >= 80 ? "very tired" : fatigue >= 55 ? "tiring" : fatigue >= 25 ? "steady" : "fresh";
        return "Health " + Math.round(bot == null ? 0 : bot.getHealth())
                + ", food reserve " + foodCount() + ", energy " + energy
                + " (" + fatigue + "/100 fatigue). Personality: curiosity " + curiosity
                + ", caution " + caution + ", sociability " + sociability + ".";
    }

    public String worldMemorySummary() {
        if (worldMemory.isEmpty()) return "I haven't confirmed any useful landmarks yet.";
        return "I remember " + worldMemory.entrySet().stream().limit(10).map(e -> {
            Location l = e.getValue().location();
            String label = e.getKey().startsWith("waypoint_")
                    ? "named place " + e.getKey().substring("waypoint_".length()).replace('_', ' ')
                    : e.getKey().replace('_', ' ');
            return label + " at " + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ() + " in " + l.getWorld().getName();
        }).collect(Collectors.joining("; ")) + ".";
    }

    private String normalizeMaterial(String requested) {
        return requested == null ? "" : requested.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    private Player owner() {
        Player owner = ownerId == null ? null : Bukkit.getPlayer(ownerId);
        if (owner != null && owner.isOnline()) return owner;
        if (civilizationCenter == null || civilizationCenter.getWorld() == null) return null;
        return Bukkit.getOnlinePlayers().stream()
                .filter(OfflinePlayer::isOnline)
                .filter(p -> p.getWorld() == civilizationCenter.getWorld())
                .min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(civilizationCenter)))
                .orElse(null);
    }

    private Location workAnchor(Player owner) {
        return civilizationCenter != null && civilizationCenter.getWorld() == bot.getWorld()
                ? civilizationCenter
                : owner != null && owner.getWorld() == bot.getWorld()
                        ? owner.getLocation()
                        : worldMemory.entrySet().stream()
                                .filter(e -> !e.getKey().equals("danger"))
                                .filter(e -> e.getValue().location().getWorld() == bot.getWorld())
                                .map(Map.Entry::getValue)
                                .max(Comparator.comparingInt(RememberedPlace::confidence))
                                .map(RememberedPlace::location)
                                .orElseGet(() -> bot.getLocation().clone());
    }

    public UUID ownerId() {
        return ownerId;
    }

    public Player ownerPlayer() {
        return owner();
    }

    public Zombie bot() {
        return bot;
    }

    public Mannequin visual() {
        return mannequin;
    }

    public Mode mode() {
        return mode;
    }

    public boolean summoned() {
        return bot != null && bot.isValid() && !bot.isDead();
    }

    public String id() { return id; }

    public String name() { return companionName; }

    public int animalKills() { return animalKills; }

    public int blocksHarvested() { return blocksHarvested; }

    public int deaths() { return deaths; }

    public String statisticsSummary() {
        return "I've defeated " + hostileKills + " hostile mob" + (hostileKills == 1 ? "" : "s")
                + ", responsibly hunted " + animalKills + " adult animal" + (animalKills == 1 ? "" : "s")
                + ", harvested " + blocksHarvested + " block" + (blocksHarvested == 1 ? "" : "s")
                + ", placed " + blocksPlacedLifetime + ", and been defeated " + deaths
                + " time" + (deaths == 1 ? "" : "s") + ".";
    }

    public String readinessSummary() {
        return "I have " + foodCount() + " food item" + (foodCount() == 1 ? "" : "s")
                + ", " + woodCount() + " raw wood, " + totalPlanks() + " planks, "
                + count(Material.TORCH) + " torches, and my best weapon is "
                + pretty(bestOwnedWeapon()) + ".";
    }

    private Location safeNear(Location location) {
        Location destination = findSafeDestination(location, 8);
        if (destination != null) return destination;
        World world = location.getWorld();
        int x = location.getBlockX();
        int z = location.getBlockZ();
        int start = Math.max(world.getMinHeight() + 2, Math.min(world.getMaxHeight() - 3, location.getBlockY()));
        for (int dy = 0; dy <= 8; dy++) {
            int y = start + dy;
            if (safeStandingBlock(world, x, y, z)) return new Location(world, x + 0.5, y, z + 0.5);
        }
        int y = world.getHighestBlockYAt(x, z) + 1;
        return new Location(world, x + 0.5, y, z + 0.5);
    }

    private Location findSafeDestination(Location desired, int radius) {
        if (desired == null || desired.getWorld() == null) return null;
        World world = desired.getWorld();
        int cx = desired.getBlockX();
        int cz = desired.getBlockZ();
        // Search outward ring by ring, checking only the edge of each ring
        for (int r = 0; r <= Math.max(0, radius); r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (r > 0 && Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    int x = cx + dx;
                    int z = cz + dz;
                    int highX = world.getHighestBlockYAt(x, z);
                    int topSafe = Math.min(world.getMaxHeight() - 2, highX + 1);
                    int startY = Math.max(world.getMinHeight() + 1, Math.min(world.getMaxHeight() - 2, desired.getBlockY()));
                    for (int dy = 0; dy <= 12; dy++) {
                        int up = startY + dy;
                        if (safeStandingBlock(world, x, up, z)) {
                            return new Location(world, x + 0.5, up, z + 0.5);
                        }
                        int down = startY - dy;
                        if (dy > 0 && safeStandingBlock(world, x, down, z)) {
                            return new Location(world, x + 0.5, down, z + 0.5);
                        }
                    }
                    if (safeStandingBlock(world, x, topSafe, z)) {
                        return new Location(world, x + 0.5, topSafe, z + 0.5);
                    }
                }
            }
        }
        return null;
    }

    private boolean safeStandingBlock(World world, int x, int y, int z) {
        if (y <= world.getMinHeight() || y >= world.getMaxHeight() - 1) return false;
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        Block floor = world.getBlockAt(x, y - 1, z);
        if (!feet.isPassable()
                || !head.isPassable()
                || feet.isLiquid()
                || head.isLiquid()
                || !floor.getType().isSolid()) return false;
        return !List.of(Material.LAVA, Material.FIRE, Material.SOUL_FIRE, Material.CACTUS,
                        Material.MAGMA_BLOCK, Material.CAMPFIRE, Material.SOUL_CAMPFIRE,
                        Material.SWEET_BERRY_BUSH, Material.POWDER_SNOW).contains(feet.getType())
                && !List.of(Material.LAVA, Material.FIRE, Material.SOUL_FIRE, Material.CACTUS,
                        Material.POWDER_SNOW).contains(head.getType())
                && !List.of(Material.MAGMA_BLOCK, Material.CAMPFIRE, Material.SOUL_CAMPFIRE,
                        Material.CACTUS).contains(floor.getType());
    }

    private void setAttribute(Mob mob, Attribute attribute, double value) {
        if (mob.getAttribute(attribute) != null) mob.getAttribute(attribute).setBaseValue(value);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTarget(EntityTargetLivingEntityEvent event) {
        if (!isBot(event.getEntity())) return;
        if (event.getTarget() == null) return;
        if (isRaidTarget(event.getTarget()) || isHungerGamesTarget(event.getTarget())) return;
        if (mode == Mode.HUNT && event.getTarget() instanceof Animals animal
                && huntTargetId != null && huntTargetId.equals(animal.getUniqueId()) && validHuntAnimal(animal)) return;
        if (!(event.getTarget() instanceof Player) && event.getTarget() instanceof Enemy && canSeeHostile(event.getTarget())) return;
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (event.isCancelled()) return;
        if (isVisual(event.getEntity())) {
            Entity direct = event.getDamager() instanceof Projectile p && p.getShooter() instanceof Entity e ? e : event.getDamager();
            CompanionManager attacker = plugin.companions() == null ? null : plugin.companions().findByEntity(direct);
            if (attacker != null && (attacker == this || !attacker.isActivelyRaiding(event.getEntity()))) {
                event.setCancelled(true);
                return;
            }
            Player playerAttacker = attackingPlayer(event.getDamager());
            if (playerAttacker != null
                    && !inHungerGames()
                    && (playerAttacker.getUniqueId().equals(ownerId)
                        || !plugin.getConfig().getBoolean("companion.other-players-can-damage", true))) {
                event.setCancelled(true);
                return;
            }
            // Forward the final damage to the logic entity and cancel the hit on the visual
            double amount = Math.max(0, event.getFinalDamage());
            event.setCancelled(true);
            if (bot != null && bot.isValid() && event.getDamager() != bot) bot.damage(amount, event.getDamager());
            return;
        }
        if (isBot(event.getEntity())) {
            Entity direct = event.getDamager() instanceof Projectile p && p.getShooter() instanceof Entity e ? e : event.getDamager();
            CompanionManager attacker = plugin.companions() == null ? null : plugin.companions().findByEntity(direct);
            if (attacker != null && (attacker == this || !attacker.isActivelyRaiding(event.getEntity()))) {
                event.setCancelled(true);
                return;
            }
        }
        Player attacker = attackingPlayer(event.getDamager());
        if (isBot(event.getEntity()) && attacker != null && !inHungerGames()
                && (attacker.getUniqueId().equals(ownerId)
                    || !plugin.getConfig().getBoolean("companion.other-players-can-damage", true))) {
            event.setCancelled(true);
            return;
        }
        if (isBot(event.getEntity())) tryShieldBlock(event);
        boolean botAttack = isBotDamage(event.getDamager());
        boolean friendly = plugin.companions() != null && plugin.companions().isCompanion(event.getEntity());
        if (botAttack && (event.getEntity() instanceof Player || friendly) && !isRaidTarget(event.getEntity()) && !isHungerGamesTarget(event.getEntity())) {
            event.setCancelled(true);
        } else if (isBot(event.getDamager())) {
            swingMainHand();
            damageOwnedItem(bestOwnedWeapon(), 1);
        }
        if (isBot(event.getEntity())) {
            playVisualHurt(event.getDamager().getYaw());
            if (event.getFinalDamage() > 0) damageEquippedArmor(Math.max(1, (int) Math.ceil(event.getFinalDamage() / 4.0)));
        }
        if (isBot(event.getEntity()) && event.getDamager() instanceof LivingEntity hostile && hostile instanceof Enemy && bot != null) {
            rememberHostile(hostile);
        }
        if (event.getEntity() instanceof Player player && player.getUniqueId().equals(ownerId)
                && event.getDamager() instanceof LivingEntity hostile && hostile instanceof Enemy && bot != null
                && bot.getWorld() == player.getWorld()) {
            rememberHostile(hostile);
        }
        if (event.getDamager() instanceof Player player && player.getUniqueId().equals(ownerId)
                && event.getEntity() instanceof LivingEntity hostile && hostile instanceof Enemy && bot != null
                && bot.getWorld() == player.getWorld()) {
            rememberHostile(hostile);
        }
    }

    private boolean tryShieldBlock(EntityDamageByEntityEvent event) {
        if (bot == null || count(Material.SHIELD) <= 0 || Bukkit.getCurrentTick() < nextShieldBlockTick) {
            return false;
        }
        Entity source = event.getDamager();
        Vector toSource = source.getLocation().toVector().subtract(bot.getLocation().toVector()).setY(0);
        Vector facing = bot.getLocation().getDirection().setY(0);
        if (toSource.lengthSquared() < 0.01 || facing.lengthSquared() < 0.01) return false;
        double alignment = facing.normalize().dot(toSource.normalize());
        if (alignment < -0.15) return false;
        event.setDamage(event.getDamage() * 0.35);
        damageOwnedItem(Material.SHIELD, 1);
        syncEquippedArmor();
        bot.getWorld().playSound(bot.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.8f, 0.95f + random.nextFloat() * 0.1f);
        nextShieldBlockTick = Bukkit.getCurrentTick() + 10;
        return true;
    }

    private Player attackingPlayer(Entity damager) {
        if (damager instanceof Player p) return p;
        if (damager instanceof Projectile p && p.getShooter() instanceof Player player) return player;
        return null;
    }

    private boolean isBotDamage(Entity damager) {
        if (isBot(damager)) return true;
        return damager instanceof Projectile p && p.getShooter() instanceof Entity shooter && isBot(shooter);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHazardDamage(EntityDamageEvent event) {
        if (isVisual(event.getEntity())) {
            if (!(event instanceof EntityDamageByEntityEvent)) event.setCancelled(true);
            return;
        }
        if (!isBot(event.getEntity())) return;
        if (event.getCause() == EntityDamageEvent.DamageCause.FIRE
                || event.getCause() == EntityDamageEvent.DamageCause.FIRE_TICK) {
            event.setCancelled(true);
            event.getEntity().setFireTicks(0);
            return;
        }
        if (!(event instanceof EntityDamageByEntityEvent)) playVisualHurt(bot.getYaw());
        if (!plugin.getConfig().getBoolean("companion.hazard-rescue", true)) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.VOID
                && event.getCause() != EntityDamageEvent.DamageCause.LAVA) return;
        rememberPlace("danger", bot.getLocation(), 100, "experienced " + event.getCause().name().toLowerCase(Locale.ROOT));
        Player owner = owner();
        if (owner == null) return;
        event.setCancelled(true);
        Location destination = hazardRescueDestination(owner);
        bot.teleport(destination);
        bot.setFireTicks(0);
    }

    private void playVisualHurt(float attackYaw) {
        if (mannequin == null || !mannequin.isValid()) return;
        mannequin.playHurtAnimation(attackYaw);
        mannequin.getWorld().playSound(mannequin.getLocation(), Sound.ENTITY_PLAYER_HURT,
                0.55f, 0.9f + random.nextFloat() * 0.15f);
    }

}
