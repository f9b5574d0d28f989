package dev.kirby.aiplayer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class CompanionManager implements Listener {
    private final AIPlayerPlugin plugin;
    private final String id;
    private final List<ItemStack> inventory = new ArrayList<>();
    private final Deque<String> memory = new ArrayDeque<>();
    private Zombie bot;
    private UUID ownerId;
    private UUID inventoryViewerId;
    private Mode mode = Mode.FOLLOW;
    private boolean equipmentDirty = true;
    private String raidTargetName = "";

    private final class CompanionInventoryHolder implements InventoryHolder {
        private final List<ItemStack> overflow = new ArrayList<>();
        private final String companionId = id;
        private final UUID viewerId;
        private Inventory view;

        private CompanionInventoryHolder(UUID viewerId) {
            this.viewerId = viewerId;
        }

        @Override public Inventory getInventory() {
            return view;
        }
    }

    private ItemStack singleCopy(ItemStack stack) {
        ItemStack copy = stack == null ? new ItemStack(Material.AIR) : stack.clone();
        copy.setAmount(1);
        return copy;
    }

    public void openInventory(Player player) {
        if (ownerId != null && !ownerId.equals(player.getUniqueId()) && !player.hasPermission("aiplayer.admin")) {
            player.sendMessage(Component.text("Only " + name() + "'s owner can open this pack.", NamedTextColor.RED));
            return;
        }
        if (inventoryViewerId != null) {
            Player current = Bukkit.getPlayer(inventoryViewerId);
            boolean stillOpen = current != null && current.isOnline()
                    && current.getOpenInventory().getTopInventory().getHolder() instanceof CompanionInventoryHolder holder
                    && id.equals(holder.companionId);
            if (stillOpen) {
                player.sendMessage(Component.text(name() + "'s pack is already open. Try again after it is closed.", NamedTextColor.YELLOW));
                return;
            }
            inventoryViewerId = null;
        }
        int configured = plugin.getConfig().getInt("actions.inventory-size", 54);
        int size = Math.max(9, Math.min(54, ((configured + 8) / 9) * 9));
        CompanionInventoryHolder holder = new CompanionInventoryHolder(player.getUniqueId());
        holder.view = Bukkit.createInventory(holder, size, Component.text(name() + "'s Pack", NamedTextColor.AQUA));
        for (ItemStack stored : inventory) {
            if (holder.view.firstEmpty() >= 0) holder.view.addItem(stored.clone());
            else holder.overflow.add(stored.clone());
        }
        inventoryViewerId = player.getUniqueId();
        player.openInventory(holder.view);
    }

    private void syncInventory(CompanionInventoryHolder holder) {
        inventory.clear();
        for (ItemStack stack : holder.view.getStorageContents()) {
            if (stack != null && !stack.getType().isAir()) addStack(stack);
        }
        for (ItemStack stack : holder.overflow) addStack(stack);
        save();
    }

    public String observation(Player requester) {
        if (bot == null || !bot.isValid()) return "Nova is not currently summoned.";
        Location location = bot.getLocation();
        String nearbyPlayers = bot.getNearbyEntities(20, 12, 20).stream()
                .filter(Player.class::isInstance)
                .map(entity -> entity.getName() + "@" + Math.round(entity.getLocation().distance(location)) + "m")
                .limit(6)
                .collect(Collectors.joining(", "));
        String nearbyMobs = bot.getNearbyEntities(16, 10, 16).stream()
                .filter(LivingEntity.class::isInstance)
                .filter(entity -> entity != bot && !(entity instanceof Player))
                .map(entity -> entity.getType().key().value())
                .collect(Collectors.groupingBy(value -> value, Collectors.counting()))
                .entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(8)
                .map(entry -> entry.getKey() + " x" + entry.getValue())
                .collect(Collectors.joining(", "));
        int light = location.getBlock().getLightLevel();
        boolean openSky = hasOpenSky(location);
        long visibleHostiles = visibleHostileCount(24);
        String hazards = nearbyHazardSummary(6);
        long day = location.getWorld().getFullTime() / 24000L;
        long time = location.getWorld().getTime();
        String weather = location.getWorld().isThundering() ? "thunderstorm" : location.getWorld().hasStorm() ? "rain" : "clear";
        double requesterDistance = requester == null || requester.getWorld() != location.getWorld()
                ? -1 : requester.getLocation().distance(location);
        return name() + " state: " + mode + (mode == Mode.RAID ? " targeting " + raidTargetName : "")
                + ", health " + Math.round(bot.getHealth()) + "/" + Math.round(bot.getMaxHealth()) + ". "
                + "World: " + location.getWorld().getName() + " (" + location.getWorld().getEnvironment()
                + "), coordinates " + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ()
                + ", biome " + location.getBlock().getBiome().key().value()
                + ", standing on " + location.getBlock().getRelative(0, -1, 0).getType() + ". "
                + "Situation: day " + day + ", world time " + time + ", weather " + weather
                + ", light " + light + ", " + (openSky ? "open sky" : "overhead cover")
                + ", visible hostiles " + visibleHostiles + ", nearby hazards " + hazards + ". "
                + "Requester: " + (requester == null ? "none" : requester.getName())
                + (requesterDistance < 0 ? "" : " at " + Math.round(requesterDistance) + "m") + ". "
                + "Nearby players: " + (nearbyPlayers.isBlank() ? "none" : nearbyPlayers) + ". "
                + "Nearby creatures: " + (nearbyMobs.isBlank() ? "none" : nearbyMobs) + ". "
                + "Inventory: " + inventorySummary() + ". "
                + "Current task: " + taskStatus() + ". "
                + "Player-named locations: " + waypointSummary() + ". "
                + "Mind: " + mindSummary() + ". "
                + "Needs: " + needsSummary() + " "
                + "Assessment: " + situationalAdvice();
    }

    private boolean hasOpenSky(Location location) {
        return location.getWorld().getHighestBlockYAt(location.getBlockX(), location.getBlockZ()) <= location.getBlockY();
    }

    private long visibleHostileCount(double radius) {
        return bot.getNearbyEntities(radius, Math.min(24, radius), radius).stream()
                .filter(Enemy.class::isInstance)
                .filter(bot::hasLineOfSight)
                .count();
    }

    private String nearbyHazardSummary(int radius) {
        Block origin = bot.getLocation().getBlock();
        Map<String, Integer> hazards = new LinkedHashMap<>();
        for (int x = -radius; x <= radius; x++) for (int y = -3; y <= 3; y++) for (int z = -radius; z <= radius; z++) {
            if ((x * x) + (z * z) > radius * radius) continue;
            Material type = origin.getRelative(x, y, z).getType();
            String label = switch (type) {
                case LAVA -> "lava";
                case FIRE, SOUL_FIRE, CAMPFIRE, SOUL_CAMPFIRE -> "fire";
                case CACTUS, SWEET_BERRY_BUSH -> "contact hazard";
                case POWDER_SNOW -> "powder snow";
                case MAGMA_BLOCK -> "magma";
                default -> "";
            };
            if (!label.isBlank()) hazards.merge(label, 1, Integer::sum);
        }
        if (hazards.isEmpty()) return "none detected";
        return hazards.entrySet().stream()
                .map(entry -> entry.getKey() + " x" + entry.getValue())
                .collect(Collectors.joining(", "));
    }

    public String situationalAdvice() {
        if (bot == null || !bot.isValid()) return "I can't assess the area while dismissed.";
        Location at = bot.getLocation();
        String hazards = nearbyHazardSummary(6);
        long hostiles = visibleHostileCount(24);
        boolean night = at.getWorld().getEnvironment() == World.Environment.NORMAL
                && at.getWorld().getTime() >= 12500 && at.getWorld().getTime() < 23500;
        if (bot.isInLava() || at.getY() < at.getWorld().getMinHeight() + 5) {
            return "Immediate danger: I need to escape the current hazard before doing anything else.";
        }
        if (hostiles > 0) return "I can see " + hostiles + " hostile mob" + (hostiles == 1 ? "" : "s")
                + "; terrain, line of sight, health, and an escape route matter more than chasing blindly.";
        if (bot.getHealth() < bot.getMaxHealth() * 0.45) {
            return "My health is low; food, cover, and disengagement should come before exploration or construction.";
        }
        if (!hazards.equals("none detected")) return "The immediate area contains " + hazards + "; I should route around it and keep the build footprint clear.";
        if ((night || at.getWorld().isThundering()) && hasOpenSky(at)) {
            return "We're exposed during " + (at.getWorld().isThundering() ? "a thunderstorm" : "the night")
                    + "; shelter, lighting, and a defensible route are the sensible priorities.";
        }
        if (at.getBlock().getLightLevel() <= 7 && count(Material.TORCH) > 0) {
            return "This area is poorly lit; placing light would improve navigation and reduce ambush risk.";
        }
        if (foodCount() < 4) return "Food reserves are low, so a safe supply run should precede a long expedition.";
        if (!hasTool("_PICKAXE") || !hasTool("_AXE")) {
            return "My tool coverage is incomplete; basic equipment is the next practical upgrade.";
        }
        return "No immediate visible danger stands out. We have room to explore, gather, build, or pursue the current plan.";
    }

    public String inventorySummary() {
        if (inventory.isEmpty()) return "empty";
        return inventory.stream()
                .collect(Collectors.groupingBy(ItemStack::getType, () -> new EnumMap<>(Material.class), Collectors.summingInt(ItemStack::getAmount)))
                .entrySet().stream().sorted(Map.Entry.<Material, Integer>comparingByValue().reversed())
                .limit(10).map(entry -> entry.getKey().name().toLowerCase(Locale.ROOT) + " x" + entry.getValue())
                .collect(Collectors.joining(", "));
    }

    private void starterInventory() {
        if (!inventory.isEmpty()) return;
        add(Material.TORCH, 24);
        add(Material.BREAD, 12);
        add(Material.OAK_PLANKS, 128);
        add(Material.COBBLESTONE, 64);
        add(Material.IRON_SWORD, 1);
        add(Material.IRON_PICKAXE, 1);
        add(Material.IRON_AXE, 1);
        add(Material.IRON_SHOVEL, 1);
    }

    public void remember(String line) {
        if (line == null || line.isBlank()) return;
        if (sensitiveMemory(line)) return; // secrets/personal details are never persisted
        int cap = Math.max(6, plugin.getConfig().getInt("ai.memory-lines", 24));
        memory.addLast(line.length() > 220 ? line.substring(0, 220) : line);
        while (memory.size() > cap) memory.removeFirst();
        save();
    }

    private boolean sensitiveMemory(String line) {
        String text = line.toLowerCase(Locale.ROOT);
        if (text.matches(".*sk-(?:proj-)?[a-z0-9_-]{8,}.*")) return true;
        if (text.matches(".*[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}.*")) return true;
        return text.contains("my password") || text.contains("my passcode") || text.contains("my pin is")
                || text.contains("my address") || text.contains("i live at") || text.contains("my phone number")
                || text.contains("my email") || text.contains("my full name") || text.contains("my school is")
                || text.contains("here is my password") || text.contains("here is my address")
                || text.contains("api key") || text.contains("secret key");
    }

    public List<String> memorySnapshot() {
        return List.copyOf(memory);
    }

    private void add(Material material, int amount) {
        if (material.isAir() || amount <= 0) return;
        addStack(new ItemStack(material, amount));
    }

    private void addStack(ItemStack incoming) {
        if (incoming == null || incoming.getType().isAir() || incoming.getAmount() <= 0) return;
        if (isEquipment(incoming.getType())) equipmentDirty = true;
        ItemStack remaining = incoming.clone();
        for (ItemStack stored : inventory) {
            if (stored.isSimilar(remaining) && stored.getAmount() < stored.getMaxStackSize()) {
                int moved = Math.min(remaining.getAmount(), stored.getMaxStackSize() - stored.getAmount());
                stored.setAmount(stored.getAmount() + moved);
                remaining.setAmount(remaining.getAmount() - moved);
                if (remaining.getAmount() == 0) return;
            }
        }
        while (remaining.getAmount() > 0) {
            int amount = Math.min(remaining.getAmount(), remaining.getMaxStackSize());
            ItemStack part = remaining.clone();
            part.setAmount(amount);
            inventory.add(part);
            remaining.setAmount(remaining.getAmount() - amount);
        }
    }

    private boolean isEquipment(Material material) {
        String name = material.name();
        return armorSlot(material) != null || name.endsWith("_SWORD") || name.endsWith("_PICKAXE")
                || name.endsWith("_AXE") || name.endsWith("_SHOVEL") || name.endsWith("_HOE")
                || material == Material.BOW || material == Material.CROSSBOW || material == Material.SHIELD;
    }

    private int count(Material material) {
        return inventory.stream().filter(stack -> stack.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    private void remove(Material material, int amount) {
        int remaining = Math.max(0, amount);
        Iterator<ItemStack> iterator = inventory.iterator();
        while (iterator.hasNext() && remaining > 0) {
            ItemStack stack = iterator.next();
            if (stack.getType() != material) continue;
            int taken = Math.min(remaining, stack.getAmount());
            stack.setAmount(stack.getAmount() - taken);
            remaining -= taken;
            if (stack.getAmount() <= 0) iterator.remove();
        }
    }

    private ItemStack takeOne(Material material) {
        Iterator<ItemStack> iterator = inventory.iterator();
        while (iterator.hasNext()) {
            ItemStack stack = iterator.next();
            if (stack.getType() != material) continue;
            ItemStack result = stack.clone();
            result.setAmount(1);
            stack.setAmount(stack.getAmount() - 1);
            if (stack.getAmount() <= 0) iterator.remove();
            return result;
        }
        return null;
    }

    private Material toolFor(Material material) {
        String type = material.name();
        if (type.endsWith("_LOG") || type.endsWith("_WOOD")) return bestOwnedTool("_AXE");
        if (type.equals("DIRT") || type.equals("SAND") || type.equals("GRAVEL") || type.equals("CLAY")) return bestOwnedTool("_SHOVEL");
        return bestOwnedTool("_PICKAXE");
    }

    private boolean safeGatherMaterial(Material material) {
        String name = material.name();
        return name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_ORE")
                || name.equals("ANCIENT_DEBRIS") || name.equals("STONE") || name.equals("COBBLESTONE")
                || name.equals("DEEPSLATE") || name.equals("OBSIDIAN") || name.equals("DIRT")
                || name.equals("SAND") || name.equals("GRAVEL") || name.equals("CLAY")
                || name.equals("NETHERRACK") || name.equals("END_STONE") || name.equals("BASALT")
                || name.equals("BLACKSTONE") || name.equals("CALCITE") || name.equals("TUFF");
    }

    private boolean safeBuildingMaterial(Material material) {
        if (material == null || !material.isBlock() || !material.isSolid() || material.hasGravity()) return false;
        String name = material.name();
        return !name.contains("TNT") && !name.contains("COMMAND") && !name.contains("BEDROCK")
                && !name.contains("PORTAL") && !name.contains("SPAWNER") && !name.contains("INFESTED")
                && !name.contains("BARRIER") && !name.contains("STRUCTURE") && !name.contains("JIGSAW")
                && !name.contains("CHEST") && !name.contains("SHULKER") && !name.contains("FURNACE")
                && !name.contains("HOPPER") && !name.contains("DISPENSER") && !name.contains("DROPPER")
                && !name.contains("BARREL");
    }

    private Material preferredBuildingMaterial() {
        return inventory.stream()
                .map(ItemStack::getType)
                .filter(this::safeBuildingMaterial)
                .filter(material -> count(material) > 0)
                .max(Comparator.comparingInt(this::count))
                .orElse(null);
    }

    // Maps a free-form build request to a known design name; the first matching keyword wins.
    private String normalizeDesign(String value) {
        String text = value == null ? "" : value.toLowerCase(Locale.ROOT).trim();
        if (text.contains("castle")) return "castle";
        if (text.contains("blacksmith") || text.contains("smithy") || text.contains("forge")) return "forge";
        if (text.contains("manor") || text.contains("mansion") || text.contains("estate house")) return "manor";
        if (text.contains("library") || text.contains("book hall") || text.contains("archive")) return "library";
        if (text.contains("town hall") || text.contains("meeting hall") || text.contains("council hall")) return "town_hall";
        if (text.contains("barracks") || text.contains("guard house") || text.contains("guardhouse")) return "barracks";
        if (text.contains("windmill") || text.contains("wind mill")) return "windmill";
        if (text.contains("fishing hut") || text.contains("fisher hut") || text.contains("boathouse")) return "fishing_hut";
        if (text.contains("gazebo") || text.contains("pavilion")) return "gazebo";
        if (text.contains("monument") || text.contains("obelisk") || text.contains("memorial")) return "monument";
        if (text.contains("arena") || text.contains("colosseum") || text.contains("amphitheater") || text.contains("amphitheatre")) return "arena";
        if (text.contains("tavern") || text.contains("inn") || text.contains("pub")) return "tavern";
        if (text.contains("market") || text.contains("booth") || text.contains("vendor stall")) return "market_booth";
        if (text.contains("lodge")) return "lodge";
        if (text.contains("cabin") || text.contains("cottage")) return "cabin";
        if (text.contains("barn") || text.contains("stable")) return "barn";
        if (text.contains("gatehouse")) return "gatehouse";
        if (text.contains("lighthouse") || text.contains("beacon tower")) return "lighthouse";
        if (text.contains("dock") || text.contains("pier") || text.contains("jetty")) return "dock";
        if (text.contains("well")) return "well";
        if (text.contains("chapel") || text.contains("church") || text.contains("shrine")) return "chapel";
        if (text.contains("warehouse") || text.contains("storehouse")) return "warehouse";
        if (text.contains("house") || text.contains("hut") || text.contains("base")
                || text.contains("room") || text.contains("bunker")) return "shelter";
        if (text.contains("fort") || text.contains("watchtower")) return "tower";
        if (text.contains("pen") || text.contains("enclosure") || text.contains("courtyard")) return "enclosure";
        if (text.contains("stairs") || text.contains("steps")) return "staircase";
        if (text.contains("foundation")) return "foundation";
        if (text.contains("deck") || text.contains("floor")) return "platform";
        for (String design : BUILD_DESIGNS) if (text.contains(design)) return design;
        return text;
    }

    private String pretty(Material material) {
        return material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    public enum Mode { FOLLOW, STAY, NAVIGATE, GUARD, EXPLORE, GATHER, SCAVENGE, CRAFT, SMELT, LIGHT_AREA, FARM, UTILITY, BUILD, ROAD, STRIP_MINE, SURVIVE, HUSBANDRY, HUNT, RAID, HUNGER_GAMES }
}
