package dev.kirby.aiplayer;

import com.destroystokyo.paper.SkinParts;

import io.papermc.paper.datacomponent.item.ResolvableProfile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Door;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataType;

public final class CompanionManager implements Listener {

    private final AIPlayerPlugin plugin;
    private final NamespacedKey botKey;
    private final NamespacedKey visualKey;
    private final String id;

    private final List<ItemStack> inventory = new ArrayList<>();
    private Zombie bot;
    private Mannequin mannequin;
    private UUID ownerId;

    private final Deque<BuildStep> buildQueue = new ArrayDeque<>();
    private final Deque<SitePrepStep> sitePreparationQueue = new ArrayDeque<>();
    private final List<DoorPlan> plannedBuildDoors = new ArrayList<>();
    private final Set<Material> unavailableBuildMaterials = EnumSet.noneOf(Material.class);
    private Material buildMaterial;
    private String buildDesign = "";
    private int buildPlaced;
    private int buildHeight;
    private int buildWidth;
    private int buildLength;
    private int buildBaseY;
    private int buildAccessSteps;
    private int buildResupplyEmptyScans;
    private Location activeBuildShelter;
    private UUID activeResidenceId;
    private final Map<String, Location> buildWorkPositions = new HashMap<>();
    private final List<Location> buildAccessLandings = new ArrayList<>();
    private Material heldMaterial = Material.AIR;
    private ItemStack heldItemSnapshot;
    private boolean equipmentDirty = true;

    private ItemStack equippedHelmet;
    private ItemStack equippedChestplate;
    private ItemStack equippedLeggings;
    private ItemStack equippedBoots;

    private final Deque<Block> roadQueue = new ArrayDeque<>();
    private int roadChanged;
    private boolean nightResponseActive;
    private boolean nightDefending;
    private Location nightShelter;
    private boolean respawnPending;

    private final int curiosity;
    private final int caution;
    private final int sociability;

    private UUID inventoryViewerId;

    private enum GoalStage {
        NONE, ASSESS, FOUNDATIONS, STONE_TOOLS, IRON_PICKAXE, DIAMONDS, DIAMOND_PICKAXE,
        OBSIDIAN, NETHER_PORTAL, BLAZE_RODS, ENDER_PEARLS, EYES_OF_ENDER, END_PREPARATION,
        STRONGHOLD, END_CRYSTALS, DRAGON, COMPLETE
    }

    private enum TaskKind { RESOURCE, MINE, HOSTILE, ANIMAL_HUNT }

    private enum PrepAction { CLEAR, FILL }

    private record CraftPlan(Material output, int amount, List<CraftIngredient> ingredients) {}

    private record SmeltPlan(Material input, Material output) {}

    private record BuildStep(Block block, int attempts) {}

    private record SitePrepStep(Block block, PrepAction action, int attempts) {}

    private record DoorPlan(Block lower, BlockFace facing, Door.Hinge hinge) {}

    private record PlannedTask(TaskKind kind, String target, int requiredAmount, String label, int attempts) {}

    public boolean runtimeSelfTest(World world) {
        Zombie previousBot = bot;
        Mannequin previousMannequin = mannequin;
        ItemStack previousHelmet = equippedHelmet, previousChestplate = equippedChestplate;
        ItemStack previousLeggings = equippedLeggings, previousBoots = equippedBoots;
        Material previousHeldMaterial = heldMaterial;
        ItemStack previousHeldItemSnapshot = copyOrNull(heldItemSnapshot);
        boolean previousEquipmentDirty = equipmentDirty;
        List<ItemStack> previousInventory = inventory.stream().map(ItemStack::clone).toList();
        Deque<BuildStep> previousBuildQueue = new ArrayDeque<>(buildQueue);
        Deque<SitePrepStep> previousSitePreparation = new ArrayDeque<>(sitePreparationQueue);
        Set<Material> previousUnavailableMaterials = EnumSet.noneOf(Material.class);
        previousUnavailableMaterials.addAll(unavailableBuildMaterials);
        int previousBuildResupplyEmptyScans = buildResupplyEmptyScans;
        List<DoorPlan> previousDoorPlans = new ArrayList<>(plannedBuildDoors);
        Deque<Block> previousRoadQueue = new ArrayDeque<>(roadQueue);
        int previousRoadChanged = roadChanged;
        Map<String, Location> previousWorkPositions = new HashMap<>(buildWorkPositions);
        List<Location> previousAccessLandings = new ArrayList<>(buildAccessLandings);
        int previousAccessSteps = buildAccessSteps;
        Material previousBuildMaterial = buildMaterial;
        String previousBuildDesign = buildDesign;
        int previousBuildPlaced = buildPlaced, previousBuildWidth = buildWidth;
        int previousBuildLength = buildLength, previousBuildHeight = buildHeight;
        int previousBuildBaseY = buildBaseY;
        Location previousBuildShelter = activeBuildShelter == null ? null
                : activeBuildShelter.clone();
        UUID previousResidenceId = activeResidenceId;
        boolean previousNightActive = nightResponseActive, previousNightDefending = nightDefending;
        Location previousNightShelter = nightShelter == null ? null : nightShelter.clone();
        Zombie probe = null;
        Mannequin visualProbe = null;
        try {
            probe = world.spawn(safeNear(world.getSpawnLocation()), Zombie.class,
                    this::configure, CreatureSpawnEvent.SpawnReason.CUSTOM);
            visualProbe = world.spawn(safeNear(world.getSpawnLocation()), Mannequin.class,
                    this::configureMannequin, CreatureSpawnEvent.SpawnReason.CUSTOM);
            probe.setFireTicks(80);
            probe.setVisualFire(true);
            configure(probe);
            bot = probe;
            mannequin = visualProbe;
            equippedHelmet = null;
            equippedChestplate = null;
            equippedLeggings = null;
            equippedBoots = null;
            syncEquippedArmor();
            buildQueue.clear();
            buildWorkPositions.clear();
            buildAccessLandings.clear();
            buildAccessSteps = 0;
            Location accessProbe = safeNear(world.getSpawnLocation());
            queueBuildAccessStairs(accessProbe.getBlockX(), accessProbe.getBlockY(),
                    accessProbe.getBlockZ(), 1, 0, 0, 1, 3, 9, 5);
            boolean accessPlannerValid = buildQueue.size() == 40
                    && buildWorkPositions.size() == 40 && buildAccessLandings.size() == 8
                    && buildAccessSteps == 40;
            plannedBuildDoors.clear();
            planBlueprintDoors("cabin", accessProbe.getBlockX(), accessProbe.getBlockY(),
                    accessProbe.getBlockZ(), 1, 0, 0, 1);
            boolean doorPlannerValid = plannedBuildDoors.size() == 1;
            plannedBuildDoors.clear();
            planBlueprintDoors("barn", accessProbe.getBlockX(), accessProbe.getBlockY(),
                    accessProbe.getBlockZ(), 1, 0, 0, 1);
            doorPlannerValid &= plannedBuildDoors.size() == 2
                    && plannedBuildDoors.get(0).hinge() != plannedBuildDoors.get(1).hinge();
            buildMaterial = Material.OAK_PLANKS;
            buildDesign = "staircase";
            buildWidth = 3;
            buildLength = 9;
            buildHeight = 5;
            buildBaseY = accessProbe.getBlockY();
            sitePreparationQueue.clear();
            sitePreparationQueue.add(new SitePrepStep(accessProbe.getBlock().getRelative(0, -1, 0),
                    PrepAction.FILL, 2));
            unavailableBuildMaterials.clear();
            unavailableBuildMaterials.add(Material.SPRUCE_PLANKS);
            buildResupplyEmptyScans = 3;
            YamlConfiguration persistenceProbe = new YamlConfiguration();
            saveBuildState(persistenceProbe);
            int persistedSteps = buildQueue.size();
            int persistedPreparation = sitePreparationQueue.size();
            buildQueue.clear();
            sitePreparationQueue.clear();
            unavailableBuildMaterials.clear();
            buildWorkPositions.clear();
            buildAccessLandings.clear();
            buildResupplyEmptyScans = 0;
            boolean buildPersistenceValid = loadBuildState(persistenceProbe)
                    && buildQueue.size() == persistedSteps
                    && sitePreparationQueue.size() == persistedPreparation
                    && unavailableBuildMaterials.contains(Material.SPRUCE_PLANKS)
                    && buildResupplyEmptyScans == 3;
            roadQueue.clear();
            roadQueue.add(accessProbe.getBlock().getRelative(1, -1, 0));
            roadChanged = 3;
            YamlConfiguration roadProbe = new YamlConfiguration();
            saveRoadState(roadProbe);
            roadQueue.clear();
            roadChanged = 0;
            boolean roadPersistenceValid = loadRoadState(roadProbe)
                    && roadQueue.size() == 1 && roadChanged == 3;
            beginNightResponse(null, true);
            boolean nightResponseValid = nightResponseActive && nightDefending
                    && nightShelter == null;
            boolean residenceDesignValid = normalizeDesign("lodge").equals("lodge")
                    && defaultBuildWidth("lodge") == 9 && defaultBuildLength("lodge") == 11
                    && defaultBuildHeight("lodge") == 5
                    && normalizeDesign("blacksmith shop").equals("forge")
                    && normalizeDesign("town hall").equals("town_hall")
                    && normalizeDesign("fishing hut").equals("fishing_hut")
                    && BUILD_DESIGNS.containsAll(List.of("manor", "library", "barracks",
                            "windmill", "gazebo", "monument", "arena"));
            boolean toolReasoningValid = requiredPickaxeTier(Material.STONE) == 1
                    && requiredPickaxeTier(Material.IRON_ORE) == 2
                    && requiredPickaxeTier(Material.DIAMOND_ORE) == 3
                    && requiredPickaxeTier(Material.OBSIDIAN) == 4
                    && requiredPickaxeTier(Material.NETHER_GOLD_ORE) == 1
                    && toolTier(Material.NETHERITE_PICKAXE) > toolTier(Material.DIAMOND_PICKAXE);
            ItemStack freshIronPickaxe = new ItemStack(Material.IRON_PICKAXE);
            ItemStack wornIronPickaxe = freshIronPickaxe.clone();
            var wornPickaxeMeta = (Damageable) wornIronPickaxe.getItemMeta();
            wornPickaxeMeta.setDamage(Material.IRON_PICKAXE.getMaxDurability() / 2);
            wornIronPickaxe.setItemMeta(wornPickaxeMeta);
            toolReasoningValid &= toolScore(new ItemStack(Material.DIAMOND_PICKAXE))
                    > toolScore(freshIronPickaxe)
                    && toolScore(freshIronPickaxe) > toolScore(wornIronPickaxe)
                    && armorScore(new ItemStack(Material.DIAMOND_CHESTPLATE))
                    > armorScore(new ItemStack(Material.IRON_CHESTPLATE));
            inventory.clear();
            add(Material.RAW_IRON, 3);
            add(Material.COAL, 1);
            SmeltPlan smeltProbe = resolveSmeltPlan("smelt iron");
            boolean furnaceReasoningValid = smeltProbe != null
                    && smeltProbe.input() == Material.RAW_IRON
                    && smeltProbe.output() == Material.IRON_INGOT
                    && fuelCapacity() == 8;
            inventory.clear();
            add(Material.OAK_LOG, 1);
            furnaceReasoningValid &= fuelCapacityAfterReserving(Material.OAK_LOG, 1) == 0;
            inventory.clear();
            add(Material.BLAZE_ROD, 1);
            furnaceReasoningValid &= fuelCapacity() == 0;
            boolean combatEquipmentValid = weaponAttackDamage(Material.AIR) == 1.0
                    && weaponAttackDamage(Material.IRON_SWORD) == 6.0
                    && weaponAttackDamage(Material.NETHERITE_SWORD) == 8.0;
            inventory.clear();
            add(Material.IRON_PICKAXE, 1);
            boolean leanProgressionValid = progressionIronIngotsNeeded() == 0
                    && equippedHelmet == null && equippedChestplate == null
                    && equippedLeggings == null && equippedBoots == null;
            inventory.clear();
            leanProgressionValid &= progressionIronIngotsNeeded() == 3;
            CraftPlan powderPlan = craftPlan(Material.BLAZE_POWDER);
            CraftPlan eyePlan = craftPlan(Material.ENDER_EYE);
            boolean cognitivePlannerValid = curiosity >= 35 && curiosity <= 85
                    && caution >= 35 && caution <= 85 && sociability >= 35 && sociability <= 85
                    && powderPlan != null && powderPlan.amount() == 2
                    && eyePlan != null && eyePlan.ingredients().stream()
                    .anyMatch(i -> i.key().equals("ENDER_PEARL"))
                    && craftPlan(Material.FLINT_AND_STEEL) != null
                    && safeGatherMaterial(Material.OBSIDIAN)
                    && GoalStage.valueOf("END_CRYSTALS") == GoalStage.END_CRYSTALS
                    && new PlannedTask(TaskKind.RESOURCE, "WOOD", 32, "self test", 0)
                    .requiredAmount() == 32;
            return probe.getPersistentDataContainer().has(botKey)
                    && probe.isInvisible()
                    && probe.getFireTicks() <= 0
                    && !probe.isVisualFire()
                    && visualProbe.getPersistentDataContainer().has(visualKey)
                    && visualProbe.getDescription() == null
                    && visualProbe.getEquipment() != null
                    && !visualProbe.isImmovable()
                    && probe.getAttribute(Attribute.MAX_HEALTH) != null
                    && probe.getPathfinder() != null
                    && accessPlannerValid
                    && doorPlannerValid
                    && buildPersistenceValid
                    && roadPersistenceValid
                    && nightResponseValid
                    && residenceDesignValid
                    && toolReasoningValid
                    && furnaceReasoningValid
                    && combatEquipmentValid
                    && leanProgressionValid
                    && cognitivePlannerValid;
        } finally {
            bot = previousBot;
            mannequin = previousMannequin;
            equippedHelmet = previousHelmet;
            equippedChestplate = previousChestplate;
            equippedLeggings = previousLeggings;
            equippedBoots = previousBoots;
            heldMaterial = previousHeldMaterial;
            heldItemSnapshot = previousHeldItemSnapshot;
            inventory.clear();
            previousInventory.forEach(this::addStack);
            equipmentDirty = previousEquipmentDirty;
            buildQueue.clear();
            buildQueue.addAll(previousBuildQueue);
            sitePreparationQueue.clear();
            sitePreparationQueue.addAll(previousSitePreparation);
            unavailableBuildMaterials.clear();
            unavailableBuildMaterials.addAll(previousUnavailableMaterials);
            buildResupplyEmptyScans = previousBuildResupplyEmptyScans;
            plannedBuildDoors.clear();
            plannedBuildDoors.addAll(previousDoorPlans);
            roadQueue.clear();
            roadQueue.addAll(previousRoadQueue);
            roadChanged = previousRoadChanged;
            buildWorkPositions.clear();
            buildWorkPositions.putAll(previousWorkPositions);
            buildAccessLandings.clear();
            buildAccessLandings.addAll(previousAccessLandings);
            buildAccessSteps = previousAccessSteps;
            buildMaterial = previousBuildMaterial;
            buildDesign = previousBuildDesign;
            buildPlaced = previousBuildPlaced;
            buildWidth = previousBuildWidth;
            buildLength = previousBuildLength;
            buildHeight = previousBuildHeight;
            buildBaseY = previousBuildBaseY;
            activeBuildShelter = previousBuildShelter;
            activeResidenceId = previousResidenceId;
            nightResponseActive = previousNightActive;
            nightDefending = previousNightDefending;
            nightShelter = previousNightShelter;
            if (probe != null) probe.remove();
            if (visualProbe != null) visualProbe.remove();
        }
    }

    private void configure(Zombie zombie) {
        zombie.getPersistentDataContainer().set(botKey, PersistentDataType.BYTE, (byte) 1);
        zombie.customName(null);
        zombie.setCustomNameVisible(false);
        zombie.setAdult();
        zombie.setShouldBurnInDay(false);
        zombie.setFireTicks(0);
        zombie.setVisualFire(false);
        zombie.setSilent(true);
        zombie.setInvisible(true);
        zombie.setAI(true);
        zombie.setInvulnerable(false);
        zombie.setPersistent(true);
        zombie.setRemoveWhenFarAway(false);
        zombie.setCanPickupItems(false);
        zombie.setLootTable(null);
        zombie.getPathfinder().setCanOpenDoors(true);
        zombie.getPathfinder().setCanPassDoors(true);
        zombie.getPathfinder().setCanFloat(true);
        setAttribute(zombie, Attribute.MAX_HEALTH, plugin.getConfig().getDouble("companion.max-health", 20.0));
        setAttribute(zombie, Attribute.MOVEMENT_SPEED, plugin.getConfig().getDouble("companion.movement-speed", 0.31));
        setAttribute(zombie, Attribute.ATTACK_DAMAGE, weaponAttackDamage(bestOwnedWeapon()));
        setAttribute(zombie, Attribute.FOLLOW_RANGE,
                Math.max(48.0, plugin.getConfig().getDouble("companion.pathfinding-range", 96.0)));
        zombie.setHealth(Math.min(zombie.getMaxHealth(), Math.max(1.0, zombie.getHealth())));
        clearEquipment(zombie.getEquipment());
    }

    private Mannequin spawnMannequin(Location at) {
        return at.getWorld().spawn(at, Mannequin.class, this::configureMannequin,
                CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    private void configureMannequin(Mannequin visual) {
        visual.getPersistentDataContainer().set(visualKey, PersistentDataType.BYTE, (byte) 1);
        visual.customName(Component.text(name(), NamedTextColor.AQUA));
        visual.setCustomNameVisible(true);
        visual.setDescription(null);
        visual.setImmovable(false);
        visual.setInvulnerable(false);
        visual.setSilent(true);
        visual.setPersistent(true);
        visual.setRemoveWhenFarAway(false);
        visual.setGravity(false);
        visual.setCollidable(false);
        visual.setCanPickupItems(false);
        String profileName = plugin.getConfig()
                .getString("companions.skins." + name(), "").trim();
        ResolvableProfile profile = ResolvableProfile.resolvableProfile()
                .uuid(UUID.nameUUIDFromBytes(("NovaAI:" + id)
                        .getBytes(StandardCharsets.UTF_8)))
                .name(profileName.matches("[A-Za-z0-9_]{2,16}") ? profileName : name())
                .build();
        visual.setProfile(profile);
        visual.setSkinParts(SkinParts.allParts());
        equip(visual.getEquipment());
    }

    private void clearEquipment(EntityEquipment equipment) {
        equipment.clear();
        equipment.setHelmetDropChance(0.0f);
        equipment.setChestplateDropChance(0.0f);
        equipment.setLeggingsDropChance(0.0f);
        equipment.setBootsDropChance(0.0f);
        equipment.setItemInMainHandDropChance(0.0f);
        equipment.setItemInOffHandDropChance(0.0f);
    }

    private void equip(EntityEquipment equipment) {
        equipment.setHelmet(copyOrNull(equippedHelmet));
        equipment.setChestplate(equippedChestplate == null
                ? dyed(Material.LEATHER_CHESTPLATE, Color.fromRGB(29, 110, 151))
                : equippedChestplate.clone());
        equipment.setLeggings(equippedLeggings == null
                ? dyed(Material.LEATHER_LEGGINGS, Color.fromRGB(24, 42, 67))
                : equippedLeggings.clone());
        equipment.setBoots(equippedBoots == null
                ? dyed(Material.LEATHER_BOOTS, Color.fromRGB(33, 36, 43))
                : equippedBoots.clone());
        ItemStack weapon = heldItemSnapshot != null ? heldItemSnapshot : bestOwnedWeaponStack();
        // Equip a single copy of the selected item; the stored stack stays intact.
        equipment.setItemInMainHand(weapon == null ? null : singleCopy(weapon));
        ItemStack shield = bestOwnedStack(Material.SHIELD);
        equipment.setItemInOffHand(shield == null ? null : singleCopy(shield));
    }

    private ItemStack copyOrNull(ItemStack stack) {
        return stack == null ? null : stack.clone();
    }

    private ItemStack dyed(Material material, Color color) {
        ItemStack stack = new ItemStack(material);
        var meta = (LeatherArmorMeta) stack.getItemMeta();
        meta.setColor(color);
        meta.setUnbreakable(true);
        stack.setItemMeta(meta);
        return stack;
    }

    public void dismiss(boolean announce) {
        if (inventoryViewerId != null) {
            Player viewer = Bukkit.getPlayer(inventoryViewerId);
            if (viewer != null && viewer.isOnline()) viewer.closeInventory();
            inventoryViewerId = null;
        }
        respawnPending = false;
        if (bot != null && bot.isValid()) bot.remove();
        if (mannequin != null && mannequin.isValid()) mannequin.remove();
        bot = null;
        mannequin = null;
        if (announce) {
            ownerId = null;
            broadcast(Component.text(name() + " left the world.", NamedTextColor.GRAY));
        }
        save();
    }

}
