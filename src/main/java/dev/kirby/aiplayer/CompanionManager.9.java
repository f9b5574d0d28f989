package dev.kirby.aiplayer;
import io.papermc.paper.entity.LookAnchor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.EndPortalFrame;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderSignal;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

public final class CompanionManager implements Listener {
    private final AIPlayerPlugin plugin;
    private final Random random = new Random();
    private Zombie bot;
    private Mannequin mannequin;
    private Mode mode = Mode.FOLLOW;
    private Location lastMovementCheck;
    private int stuckTicks;
    private long nextRangedAttackTick;

    public enum Mode { FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES }
    private Location civilizationCenter;
    private long lastUsefulActivityTick = Bukkit.getCurrentTick();
    private boolean nightResponseActive;
    private long nextNaturalLookTick;
    private long nextIdleVisualTick;
    private long nextReturnGreetingTick;
    private long nextAmbientGestureTick;
    private long ambientSneakUntilTick;
    private boolean ownerOfflineSuspended;
    private boolean respawnPending;
    private long respawnEligibleTick;
    private LongTermGoal longTermGoal = LongTermGoal.NONE;
    private String goalDetail = "";
    private String lastPlanReason = "No long-term plan is active.";
    private final Map<String, RememberedPlace> worldMemory = new java.util.LinkedHashMap<>();
    private long nextPlannerTick;
    private long nextSocialTick;
    private long nextPathRefreshTick;
    private final int sociability;

    private enum LongTermGoal { NONE, SURVIVE, PREPARE_GEAR, PREPARE_MINING, BEAT_GAME }

    private enum TaskKind { RESOURCE, MINE, HOSTILE, ANIMAL_HUNT }

    private record PlannedTask(TaskKind kind, String target, int requiredAmount, String label, int attempts) {}

    private record RememberedPlace(Location location, int confidence, long lastSeenTick, String note) {}

    private void throwProgressionEye(Location target) {
        if (count(Material.ENDER_EYE) <= 0 || target == null || target.getWorld() != bot.getWorld()) return;
        org.bukkit.util.Vector direction = target.toVector().subtract(bot.getLocation().toVector()).setY(0);
        if (direction.lengthSquared() < 1.0) return;
        Location signalTarget = bot.getEyeLocation().clone().add(direction.normalize().multiply(Math.min(48.0, bot.getLocation().distance(target)))).add(0, 8, 0);
        EnderSignal signal = bot.getWorld().spawn(bot.getEyeLocation(), EnderSignal.class);
        signal.setTargetLocation(signalTarget);
        signal.setDropItem(false);
        signal.setItem(new ItemStack(Material.ENDER_EYE));
        if (random.nextDouble() < 0.20) remove(Material.ENDER_EYE, 1);
        swingMainHand();
        bot.getWorld().playSound(bot.getLocation(), Sound.ENTITY_ENDER_EYE_LAUNCH, 0.8f, 1.0f);
    }

    private boolean activateNearbyEndPortal() {
        Block center = bot.getLocation().getBlock();
        java.util.List<Block> frames = new ArrayList<>();
        for (int x=-18; x<=18; x++) for (int y=-24; y<=24; y++) for (int z=-18; z<=18; z++) {
            Block block = center.getRelative(x,y,z);
            if (block.getType() == Material.END_PORTAL) { rememberPlace("end_portal", block.getLocation().add(0.5, 0.5, 0.5), 100, "activated End portal"); setModePreservingTask(Mode.SURVIVE); return true; }
            if (block.getType() == Material.END_PORTAL_FRAME) frames.add(block);
        }
        if (frames.size() < 12) return false;
        long empty = frames.stream().filter(b -> b.getBlockData() instanceof EndPortalFrame f && !f.hasEye()).count();
        if (count(Material.ENDER_EYE) < empty) return false;
        for (Block frameBlock : frames) {
            if (frameBlock.getBlockData() instanceof EndPortalFrame frame && !frame.hasEye()) {
                frame.setEye(true);
                // Lets protection plugins veto the frame change before it is applied.
                org.bukkit.event.entity.EntityChangeBlockEvent protectionCheck = new org.bukkit.event.entity.EntityChangeBlockEvent(bot, frameBlock, frame);
                Bukkit.getPluginManager().callEvent(protectionCheck);
                if (protectionCheck.isCancelled()) { lastPlanReason = "Portal-frame interaction was blocked by region protection."; return false; }
                frameBlock.setBlockData(frame, true);
                remove(Material.ENDER_EYE, 1);
                swingMainHand();
            }
        }
        Block origin = frames.getFirst();
        for (int x=-4; x<=4; x++) for (int y=-2; y<=2; y++) for (int z=-4; z<=4; z++) {
            Block portal = origin.getRelative(x,y,z);
            if (portal.getType() == Material.END_PORTAL) {
                rememberPlace("end_portal", portal.getLocation().add(0.5,0.5,0.5), 100, "portal activated with Eyes of Ender");
                setModePreservingTask(Mode.SURVIVE);
                speakAction("I found the portal room, filled every empty frame, and activated the End portal.");
                save();
                return true;
            }
        }
        return false;
    }

    private void prepareForEnd(Player owner) {
        int minimumFood = speedrunMode() ? 4 : 8;
        if (foodCount() < minimumFood) {
            queueAndStart(new PlannedTask(TaskKind.ANIMAL_HUNT, "animals", minimumFood, speedrunMode() ? "minimum food for the dragon rush" : "a compact food reserve for the End fight", 0), owner);
            return;
        }
        if (speedrunMode()) {
            lastPlanReason = "Speedrun loadout verified: minimum food is ready, so bow, arrows, armor, enchanting, and other optional preparation are skipped.";
            nextPlannerTick = 0L;
            return;
        }
        if (count(Material.BOW) == 0) {
            if (performCraft(Material.BOW, true)) lastPlanReason = "I crafted a bow for crystals and dragon passes.";
            else { beginHostileHunt("SPIDER"); lastPlanReason = "I need bow string, so I am hunting visible spiders before the End trip."; }
            return;
        }
        if (count(Material.ARROW) < 16) {
            if (performCraft(Material.ARROW, true)) lastPlanReason = "I am crafting the arrow reserve needed for End crystals.";
            else { beginHostileHunt("SKELETON"); lastPlanReason = "I need more arrows, so I am hunting visible skeletons before entering the End."; }
            return;
        }
    }

    private boolean hasEndCrystals() {
        return bot.getWorld().getEnvironment() == World.Environment.THE_END && bot.getWorld().getEntitiesByClass(EnderCrystal.class).stream().anyMatch(Entity::isValid);
    }

    private boolean speedrunMode() {
        if (longTermGoal != LongTermGoal.BEAT_GAME || goalDetail == null) return false;
        String detail = goalDetail.toLowerCase(Locale.ROOT);
        return detail.contains("speedrun") || detail.contains("fast") || detail.contains("rush");
    }

    private boolean attackNearestEndCrystal() {
        if (bot.getWorld().getEnvironment() != World.Environment.THE_END) return false;
        Entity crystal = bot.getNearbyEntities(72, 128, 72).stream()
                .filter(e -> e.getType() == EntityType.END_CRYSTAL && e.isValid())
                .min(java.util.Comparator.comparingInt((Entity e) -> bot.hasLineOfSight(e) ? 0 : 1)
                        .thenComparingDouble(e -> e.getLocation().distanceSquared(bot.getLocation())))
                .orElse(null);
        if (crystal == null) return false;
        if (!bot.hasLineOfSight(crystal)) {
            Location eye = bot.getEyeLocation();
            org.bukkit.util.Vector ray = crystal.getLocation().add(0, 0.8, 0).toVector().subtract(eye.toVector());
            org.bukkit.util.RayTraceResult obstructed = bot.getWorld().rayTraceBlocks(eye, ray.clone().normalize(), ray.length(), org.bukkit.FluidCollisionMode.NEVER, true);
            if (obstructed != null && obstructed.getHitBlock() != null && obstructed.getHitBlock().getType() == Material.IRON_BARS && obstructed.getHitBlock().getLocation().distanceSquared(bot.getLocation()) <= 25.0) {
                breakWorkBlock(obstructed.getHitBlock());
                return true;
            }
            Location position = findSafeDestination(new Location(bot.getWorld(), crystal.getLocation().getX(), bot.getLocation().getY(), crystal.getLocation().getZ()), 14);
            if (position != null) smartMoveTo(position, 1.2);
            return true;
        }
        double distanceSquared = crystal.getLocation().distanceSquared(bot.getLocation());
        if (distanceSquared < 49.0) {
            org.bukkit.util.Vector fromCrystal = bot.getLocation().toVector().subtract(crystal.getLocation().toVector()).setY(0);
            if (fromCrystal.lengthSquared() > 0.1) {
                Location position = findSafeDestination(bot.getLocation().clone().add(fromCrystal.normalize().multiply(9)), 5);
                if (position != null) smartMoveTo(position, 1.25);
            }
            return true;
        }
        if (count(Material.BOW) <= 0 || count(Material.ARROW) <= 0) return false;
        if (Bukkit.getCurrentTick() < nextRangedAttackTick) return true;

        Location eye = bot.getEyeLocation();
        org.bukkit.util.Vector aim = crystal.getLocation().add(0, 0.8, 0).toVector().subtract(eye.toVector());
        double distance = aim.length();
        org.bukkit.util.RayTraceResult blocked = bot.getWorld().rayTraceBlocks(eye, aim.clone().normalize(), distance, org.bukkit.FluidCollisionMode.NEVER, true);
        if (blocked != null) return false;
        var arrow = bot.launchProjectile(org.bukkit.entity.Arrow.class);
        arrow.setShooter(bot);
        arrow.setVelocity(aim.normalize().multiply(2.65));
        remove(Material.ARROW, 1);
        damageOwnedItem(Material.BOW, 1);
        swingMainHand();
        bot.getWorld().playSound(bot.getLocation(), Sound.ENTITY_ARROW_SHOOT, 0.85f, 1.05f);
        nextRangedAttackTick = Bukkit.getCurrentTick() + 32;
        return true;
    }

    private void cooperateWithNearbyAI() {
        if (plugin.companions() == null || !summoned()) return;
        List<CompanionManager> nearby = plugin.companions().nearby(this, 18.0);
        if (nearby.isEmpty()) return;
        CompanionManager other = nearby.getFirst();
        worldMemory.values().stream().max(Comparator.comparingInt(RememberedPlace::confidence)).ifPresent(best -> {
            String key = worldMemory.entrySet().stream().filter(e -> e.getValue() == best).map(Map.Entry::getKey).findFirst().orElse("");
            if (!key.isBlank()) {
                RememberedPlace shared = other.worldMemory.get(key);
                if (shared == null || shared.confidence() < best.confidence() - 10) other.rememberPlace(key, best.location(), Math.max(30, best.confidence() - 8), "reported by " + name());
            }
        });
        if (other.mode == Mode.BUILD) donateCivilizationMaterials(other, 12);
        if (sociability >= 60 && Bukkit.getCurrentTick() >= nextSocialTick) startAIDialogue();
    }

    private void attemptPendingRespawn() {
        if (!respawnPending || Bukkit.getCurrentTick() < respawnEligibleTick) return;
        Player returningOwner = owner();
        if (returningOwner == null || !returningOwner.isOnline()) return;
        respawnPending = false;
        ownerOfflineSuspended = false;
        bot = returningOwner.getWorld().spawn(safeNear(returningOwner.getLocation()), Zombie.class, this::configure, CreatureSpawnEvent.SpawnReason.CUSTOM);
        mannequin = spawnMannequin(bot.getLocation());
        syncEquippedArmor();
        save();
        speak("Ouch. I'm back—and I remember everything.");
    }

    private void suspendWhileOwnerOffline() {
        if (ownerOfflineSuspended || bot == null || !bot.isValid()) return;
        ownerOfflineSuspended = true;
        bot.setTarget(null);
        bot.getPathfinder().stopPathfinding();
        bot.setAI(false);
        bot.setInvulnerable(true);
        if (mannequin != null && mannequin.isValid()) mannequin.setInvulnerable(true);
    }

    private void resumeAfterOwnerReturns() {
        if (!ownerOfflineSuspended || bot == null || !bot.isValid()) return;
        ownerOfflineSuspended = false;
        bot.setAI(true);
        bot.setInvulnerable(false);
        if (mannequin != null && mannequin.isValid()) mannequin.setInvulnerable(false);
        lastMovementCheck = bot.getLocation().clone();
        stuckTicks = 0;
        nextPathRefreshTick = 0L;
        lastUsefulActivityTick = Bukkit.getCurrentTick();
        if (plugin.getConfig().getBoolean("presence.return-greetings", true) && Bukkit.getCurrentTick() >= nextReturnGreetingTick) {
            nextReturnGreetingTick = Bukkit.getCurrentTick() + 1200L;
            speak("Welcome back. " + taskStatus() + ".");
        }
    }

    private void updatePersonalNightResponse() {
        if (civilizationCenter != null || bot == null || !bot.isValid()) return;
        long time = bot.getWorld().getTime();
        boolean night = bot.getWorld().getEnvironment() == World.Environment.NORMAL && time >= 12500L && time < 23500L;
        if (night && !nightResponseActive) beginNightResponse(null, true);
        else if (!night && nightResponseActive) endNightResponse();
    }

    private void syncVisual() {
        if (bot == null || !bot.isValid() || bot.isDead()) {
            if (mannequin != null && mannequin.isValid()) mannequin.remove();
            mannequin = null;
            return;
        }
        if (mannequin == null || !mannequin.isValid() || mannequin.getWorld() != bot.getWorld()) {
            if (mannequin != null && mannequin.isValid()) mannequin.remove();
            mannequin = spawnMannequin(bot.getLocation());
        }
        Location target = bot.getLocation().clone();
        target.setYaw(bot.getBodyYaw());
        target.setPitch(bot.getPitch());
        Location current = mannequin.getLocation();
        double error = current.distanceSquared(target);
        long visualNow = Bukkit.getCurrentTick();
        boolean stationary = error < 0.0004 && bot.getVelocity().lengthSquared() < 0.0001 && mannequin.getVelocity().lengthSquared() < 0.0001
                && Math.abs(current.getYaw() - bot.getYaw()) < 1.0f && Math.abs(current.getPitch() - bot.getPitch()) < 1.0f
                && mannequin.getPose() == (bot.isSwimming() ? Pose.SWIMMING : bot.isSneaking() ? Pose.SNEAKING : Pose.STANDING)
                && bot.getTarget() == null;
        if (stationary && visualNow < nextIdleVisualTick) return;
        nextIdleVisualTick = visualNow + 5L;
        double hardSync = Math.max(0.75, plugin.getConfig().getDouble("companion.visual-hard-sync-distance", 1.75));
        if (error > hardSync * hardSync) {
            mannequin.teleport(target);
            mannequin.setVelocity(bot.getVelocity());
        } else {
            double correction = Math.max(0.05, Math.min(0.65, plugin.getConfig().getDouble("companion.visual-sync-correction", 0.32)));
            org.bukkit.util.Vector velocity = target.toVector().subtract(current.toVector()).multiply(correction);
            mannequin.setVelocity(bot.getVelocity().clone().add(velocity));
            mannequin.setRotation(bot.getYaw(), bot.getPitch());
        }
        mannequin.setBodyYaw(bot.getBodyYaw());
        Pose wanted = bot.isSwimming() ? Pose.SWIMMING : bot.isSneaking() ? Pose.SNEAKING : Pose.STANDING;
        if (Mannequin.validPoses().contains(wanted) && mannequin.getPose() != wanted) mannequin.setPose(wanted);
        if (bot.getTarget() != null) mannequin.lookAt(bot.getTarget().getEyeLocation(), LookAnchor.EYES);
    }

    private void swingMainHand() { if (mannequin != null && mannequin.isValid()) mannequin.swingMainHand(); }

    private void updateNaturalLook(Player owner) {
        if (bot.getTarget() != null || Bukkit.getCurrentTick() < nextNaturalLookTick) return;
        if (focusedWorkMode()) return;
        nextNaturalLookTick = Bukkit.getCurrentTick() + 35 + random.nextInt(70);
        if (owner.getWorld() == bot.getWorld() && owner.getLocation().distanceSquared(bot.getLocation()) <= 196 && random.nextDouble() < 0.70) {
            bot.lookAt(owner.getEyeLocation());
            return;
        }
        List<LivingEntity> nearby = bot.getNearbyEntities(10, 5, 10).stream()
                .filter(LivingEntity.class::isInstance)
                .map(LivingEntity.class::cast)
                .filter(e -> e != bot && !(e instanceof Enemy) && !(e instanceof Player))
                .filter(e -> plugin.companions() == null || !plugin.companions().isCompanion(e))
                .sorted(Comparator.comparingDouble(e -> e.getLocation().distanceSquared(bot.getLocation())))
                .limit(4).toList();
        if (!nearby.isEmpty() && random.nextDouble() < 0.65) {
            bot.lookAt(nearby.get(random.nextInt(nearby.size())).getEyeLocation());
        } else if (plugin.companions() != null) {
            List<CompanionManager> others = plugin.companions().nearby(this, 10);
            if (!others.isEmpty() && random.nextBoolean()) bot.lookAt(others.get(random.nextInt(others.size())).bot().getEyeLocation());
            else {
                double yaw = random.nextDouble() * Math.PI * 2;
                bot.lookAt(bot.getEyeLocation().add(Math.cos(yaw) * 8, random.nextDouble() * 3 - 1, Math.sin(yaw) * 8));
            }
        }
    }


    private void updateNaturalMovement(Player owner) {
        long now = Bukkit.getCurrentTick();
        double horizontal = Math.hypot(bot.getVelocity().getX(), bot.getVelocity().getZ());
        boolean inconvenientEdge = (mode == Mode.BUILD || mode == Mode.ROAD || mode == Mode.STRIP_MINE)
                && !bot.getLocation().getBlock().getRelative(0, -1, 0).getType().isSolid();
        bot.setSneaking(inconvenientEdge || now < ambientSneakUntilTick);

        if (focusedWorkMode()) return;
        if (now >= nextAmbientGestureTick && bot.getTarget() == null && !(horizontal > 0.045)) {
            nextAmbientGestureTick = now + 90 + random.nextInt(190);
            if (owner.getWorld() == bot.getWorld() && owner.getLocation().distanceSquared(bot.getLocation()) < 64) {
                double choice = random.nextDouble();
                if (choice < 0.22) swingMainHand();
                else if (choice < 0.42) ambientSneakUntilTick = now + 12 + random.nextInt(18);
                else bot.lookAt(owner.getEyeLocation());
            }
        }
    }

    private void follow(Player owner) {
        Location destination = workAnchor(owner);
        double distance = bot.getLocation().distance(destination);
        double teleport = plugin.getConfig().getDouble("companion.teleport-distance", 36);
        double keep = plugin.getConfig().getDouble("companion.follow-distance", 5);
        if (distance > teleport) bot.teleport(safeNear(destination));
        else if (distance > keep) smartMoveTo(destination, 1.15);
        else if (bot.getTarget() == null) bot.getPathfinder().stopPathfinding();
        if (distance < 15) acquireHostile();
    }


}
