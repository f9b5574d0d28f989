/*
 * Keeps the list of AI companions and runs two group activities over them: a Hunger Games match in
 * a temporary arena world, and a saved civilization in which companions take jobs, build plots and
 * lay roads. The constructor loads player inventory backups and one companion per saved YAML file,
 * then restores any saved civilization and starts a one-second timer that drives tickCivilization.
 * Match state lives in fields of this class and is mirrored to a backup file whenever player
 * snapshots change. Civilization state lives in one CivilizationState that is rewritten to
 * civilization.yml after most changes. Starting a match ends any civilization, and a civilization
 * cannot start while a match is running.
 */
package dev.kirby.aiplayer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Fields are not synchronized; the timer and every delayed task here are started with the Bukkit
 * scheduler's main-thread methods, so callers are expected to stay on the server thread too.
 */
public final class CompanionRegistry {
    private final AIPlayerPlugin plugin;
    /**
     * List order matters: forPlayer falls back to the first entry, startCivilization makes the
     * first entries builders, and startHungerGames hands out arena slots by index.
     */
    private final List<CompanionManager> companions = new ArrayList<>();
    /**
     * Maps a player's UUID to the id of the companion that player is currently addressing; it is
     * kept in memory only and entries for a deleted companion are removed in delete.
     */
    private final Map<UUID, String> selected = new HashMap<>();
    /**
     * Handle of the repeating 20-tick timer that calls safeTickCivilization.
     */
    private final BukkitTask civilizationTask;
    private final File civilizationFile;
    private final File hungerGamesFile;
    /**
     * Null whenever no civilization is running; every civilization method checks for null before
     * doing anything.
     */
    private CivilizationState civilization;
    /**
     * True from a successful startHungerGames until stopHungerGames or evaluateHungerGamesWinner
     * ends the match.
     */
    private boolean hungerGamesActive;
    private final Set<String> hungerGamesParticipants = new HashSet<>();
    /**
     * One snapshot per player taken when a match starts. An entry stays until that player is
     * restored, so a player who was offline when the match ended still has one;
     * shouldRestoreHungerGamesPlayer relies on this. It is also loaded from the backup file at
     * startup.
     */
    private final Map<UUID, PlayerSnapshot> hungerGamesPlayers = new HashMap<>();
    /**
     * Players knocked out of the current match, plus holdovers from earlier matches whose
     * snapshots were never restored; both count as not active.
     */
    private final Set<UUID> eliminatedHungerGamesPlayers = new HashSet<>();
    private World hungerGamesWorld;
    private Location hungerGamesCenter;
    /**
     * Server tick at which fighting is allowed; reset to 0 when the match is stopped.
     */
    private long hungerGamesCombatTick;
    private final Random random = new Random();
    /**
     * Earliest tick at which another coordinator error may be logged, so a repeating failure is
     * logged at most once per 1,200 ticks.
     */
    private long nextCivilizationErrorLogTick;

    /**
     * Order matters here. Backups load first so snapshots exist before anything else runs.
     * Companions load next because loadCivilization drops any saved member id that findById cannot
     * resolve. The timer starts last so its first tick sees the restored state.
     */
    public CompanionRegistry(AIPlayerPlugin plugin) {
        this.plugin = plugin;
        civilizationFile = new File(plugin.getDataFolder(), "civilization.yml");
        hungerGamesFile = new File(plugin.getDataFolder(), "hunger-games-backup.yml");
        loadHungerGamesBackups();
        File directory = new File(plugin.getDataFolder(), "companions");
        File[] files = directory.listFiles((ignored, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                // Strips the four-character ".yml" suffix, so "a1b2c3.yml" gives the id "a1b2c3".
                // The id also serves as the display name until the companion's own data says
                // otherwise.
                String id = file.getName().substring(0, file.getName().length() - 4);
                add(new CompanionManager(plugin, id, id));
            }
        }
        // An older single-companion data file only gets a "nova" companion if none with that id
        // was loaded from the companions folder.
        File legacy = new File(plugin.getDataFolder(), "bot-data.yml");
        if (legacy.exists() && companions.stream().noneMatch(c -> c.id().equals("nova"))) {
            add(new CompanionManager(plugin, "nova", plugin.getConfig().getString("companion.name", "Nova")));
        }
        // Guarantees the registry is never empty after construction, which forPlayer's fallback to
        // the first companion depends on.
        if (companions.isEmpty()) {
            add(new CompanionManager(plugin, "nova", plugin.getConfig().getString("companion.name", "Nova")));
        }
        // A companion still flagged as in the Hunger Games at startup means the server stopped
        // mid-match. Those companions are taken out of the match instead of being treated as
        // eliminated.
        List<CompanionManager> interruptedGames = companions.stream().filter(CompanionManager::inHungerGames).toList();
        if (!interruptedGames.isEmpty()) {
            interruptedGames.forEach(CompanionManager::stopHungerGames);
            plugin.getLogger().warning("Safely stopped an interrupted AI Hunger Games match after restart; no survivor was deleted.");
        }
        loadCivilization();
        // A 20-tick delay and period: the first civilization tick runs one second after startup,
        // then once per second.
        civilizationTask = Bukkit.getScheduler().runTaskTimer(plugin, this::safeTickCivilization, 20L, 20L);
    }

    private void add(CompanionManager companion) {
        companions.add(companion);
        Bukkit.getPluginManager().registerEvents(companion, plugin);
    }

    /**
     * Rebuilds a CivilizationState from civilization.yml. It returns with no civilization if the
     * file is missing, is marked inactive, names a world that is not loaded, or lists no member
     * that still exists. A bad organizer or owner UUID throws IllegalArgumentException and
     * abandons the whole restore through the final catch. A bad entry in the resident, queue,
     * residence or road lists is skipped on its own.
     */
    private void loadCivilization() {
        if (!civilizationFile.exists()) {
            return;
        }
        YamlConfiguration data = YamlConfiguration.loadConfiguration(civilizationFile);
        if (!data.getBoolean("active")) {
            return;
        }
        try {
            // A missing or malformed organizer makes UUID.fromString throw, which sends control to
            // the warning at the end.
            UUID organizer = UUID.fromString(data.getString("organizer", ""));
            World world = Bukkit.getWorld(data.getString("center.world", ""));
            // savedLocation returns null for an unloaded world, so a missing world ends the
            // restore here.
            Location center = savedLocation(world, data.getString("center.location", ""));
            if (center == null) {
                return;
            }
            Map<String, UUID> previousOwners = new HashMap<>();
            ConfigurationSection ownerSection = data.getConfigurationSection("previous-owners");
            if (ownerSection != null) {
                // Only companions that still exist survive; the stored value "none" stands for a
                // member that had no owner before joining, kept as a null UUID.
                for (String companionId : ownerSection.getKeys(false)) {
                    if (findById(companionId) == null) {
                        continue;
                    }
                    String value = ownerSection.getString(companionId, "none");
                    previousOwners.put(companionId, value.equals("none") ? null : UUID.fromString(value));
                }
            }
            // With no surviving members there is nothing to coordinate, and the iterator().next()
            // fallback below relies on this map being non-empty.
            if (previousOwners.isEmpty()) {
                return;
            }
            // Saved builders that are no longer members are dropped.
            List<String> builders = data.getStringList("builders").stream()
                    .filter(id -> previousOwners.containsKey(id))
                    .toList();
            Map<String, String> roles = new HashMap<>();
            ConfigurationSection roleSection = data.getConfigurationSection("roles");
            if (roleSection != null) {
                for (String companionId : roleSection.getKeys(false)) {
                    if (previousOwners.containsKey(companionId)) {
                        roles.put(companionId, roleSection.getString(companionId, "settler"));
                    }
                }
            }
            // If no saved builder survived, the first member whose saved role is "builder" is
            // used. Otherwise an arbitrary member is used, since HashMap key order is unspecified.
            // This keeps at least one builder.
            if (builders.isEmpty()) {
                String fallbackBuilder = roles.entrySet().stream()
                        .filter(entry -> entry.getValue().equals("builder"))
                        .map(Map.Entry::getKey)
                        .findFirst()
                        .orElse(previousOwners.keySet().iterator().next());
                builders = List.of(fallbackBuilder);
            }
            // Gives every member a role. Members without a saved one become "builder" if they are
            // in the builder list and "settler" otherwise.
            for (String companionId : previousOwners.keySet()) {
                roles.putIfAbsent(companionId, builders.contains(companionId) ? "builder" : "settler");
            }
            // The next project launch and role refresh are both scheduled one second after the
            // restore, and a negative saved project index is raised to 0.
            CivilizationState state = new CivilizationState(organizer, center, previousOwners, new ArrayList<>(builders), roles,
                    Math.max(0, data.getInt("project-index")), Bukkit.getCurrentTick() + 20, Bukkit.getCurrentTick() + 20);
            state.civicProjectIndex = Math.max(0, data.getInt("civic-project-index"));
            // The plot index never drops below the project index and defaults to it. For example,
            // project-index 5 with plot-index 3 or missing restores 5, so later plots do not reuse
            // earlier sites.
            state.plotIndex = Math.max(state.projectIndex, data.getInt("plot-index", state.projectIndex));
            // Shelters are capped at 512 entries, and any that fail to parse or fall outside the
            // world's bounds are skipped.
            for (String serialized : data.getStringList("shelters")) {
                Location shelter = savedLocation(world, serialized);
                if (shelter != null && state.shelters.size() < 512) {
                    state.shelters.add(shelter);
                }
            }
            ConfigurationSection names = data.getConfigurationSection("resident-names");
            if (names != null) {
                for (String key : names.getKeys(false)) {
                    try {
                        state.residentNames.put(UUID.fromString(key), names.getString(key, "player"));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            // The residence queue keeps its saved order, is capped at 1,024 entries, and skips
            // malformed UUIDs.
            for (String key : data.getStringList("residence-queue")) {
                try {
                    if (state.residenceQueue.size() < 1024) {
                        state.residenceQueue.addLast(UUID.fromString(key));
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
            // A residence in progress is kept only if its builder companion still exists;
            // reconcileResidenceProjects later requeues it if that builder is not actually working
            // on it.
            ConfigurationSection progress = data.getConfigurationSection("residences-in-progress");
            if (progress != null) {
                for (String key : progress.getKeys(false)) {
                    try {
                        String builder = progress.getString(key, "");
                        if (findById(builder) != null) {
                            state.residencesInProgress.put(UUID.fromString(key), builder);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            // Each entry has the form "uuid|x,y,z". The split limit of 2 keeps everything after
            // the first bar as the location text.
            for (String serialized : data.getStringList("completed-residences")) {
                String[] parts = serialized.split("\\|", 2);
                if (parts.length != 2) {
                    continue;
                }
                try {
                    Location home = savedLocation(world, parts[1]);
                    if (home != null) {
                        state.completedResidences.put(UUID.fromString(parts[0]), home);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
            // Each road has the form "from|to" or "from|to|attempts". The queue is capped at 1,024
            // roads, and each destination's block column is recorded in roadKeys so
            // queueCivilizationRoad will not queue it again.
            for (String serialized : data.getStringList("roads")) {
                String[] parts = serialized.split("\\|", 3);
                if (parts.length >= 2 && state.roads.size() < 1024) {
                    Location from = savedLocation(world, parts[0]);
                    Location to = savedLocation(world, parts[1]);
                    if (from != null && to != null) {
                        int attempts = parts.length == 3 ? roadAttempts(parts[2]) : 0;
                        state.roads.addLast(new RoadPlan(from, to, attempts));
                        state.roadKeys.put(to.getBlockX() + ":" + to.getBlockZ(), Boolean.TRUE);
                    }
                }
            }
            // A saved active road is reattached to its worker only if that worker is still in ROAD
            // mode. Otherwise it goes to the front of the queue so it is the next one handed out.
            ConfigurationSection activeRoads = data.getConfigurationSection("active-roads");
            if (activeRoads != null) {
                for (String memberId : activeRoads.getKeys(false)) {
                    if (!previousOwners.containsKey(memberId)) {
                        continue;
                    }
                    String[] parts = activeRoads.getString(memberId, "").split("\\|", 3);
                    if (parts.length < 2) {
                        continue;
                    }
                    Location from = savedLocation(world, parts[0]);
                    Location to = savedLocation(world, parts[1]);
                    if (from == null || to == null) {
                        continue;
                    }
                    int attempts = parts.length == 3 ? roadAttempts(parts[2]) : 0;
                    RoadPlan road = new RoadPlan(from, to, attempts);
                    CompanionManager worker = findById(memberId);
                    if (worker != null && worker.mode() == CompanionManager.Mode.ROAD) {
                        state.activeRoads.put(memberId, road);
                    } else {
                        state.roads.addFirst(road);
                    }
                    state.roadKeys.put(to.getBlockX() + ":" + to.getBlockZ(), Boolean.TRUE);
                }
            }
            // The state is published before members are told to rejoin, so any call they make back
            // into this registry already sees the restored civilization.
            civilization = state;
            previousOwners.keySet().stream()
                    .map(this::findById)
                    .filter(Objects::nonNull)
                    .forEach(member -> member.restoreCivilizationMembership(organizer, center));
            plugin.getLogger().info("Restored civilization coordination with " + previousOwners.size() + " AI companions.");
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Ignored invalid civilization save data: " + exception.getMessage());
        }
    }

    /**
     * Writes "active: false" when there is no civilization, which makes the next loadCivilization
     * return early. The center stores its world by name, while every other location is written as
     * bare x,y,z and reloaded into the center's world. The data goes to a .tmp file and is then
     * moved over the real file. The move is atomic when the file system supports it and a plain
     * replace otherwise, so a failed save leaves the previous file intact.
     */
    private void saveCivilization() {
        YamlConfiguration data = new YamlConfiguration();
        CivilizationState state = civilization;
        data.set("active", state != null);
        if (state != null) {
            data.set("organizer", state.organizer.toString());
            data.set("center.world", state.center.getWorld().getName());
            data.set("center.location", serializeLocation(state.center));
            state.previousOwners.forEach((id, owner) -> data.set("previous-owners." + id,
                    owner == null ? "none" : owner.toString()));
            data.set("builders", new ArrayList<>(state.builderIds));
            state.roles.forEach((id, role) -> data.set("roles." + id, role));
            data.set("project-index", state.projectIndex);
            data.set("plot-index", state.plotIndex);
            data.set("civic-project-index", state.civicProjectIndex);
            data.set("shelters", state.shelters.stream().map(this::serializeLocation).toList());
            state.residentNames.forEach((id, name) -> data.set("resident-names." + id, name));
            data.set("residence-queue", state.residenceQueue.stream().map(UUID::toString).toList());
            state.residencesInProgress.forEach((id, builder) -> data.set("residences-in-progress." + id, builder));
            data.set("completed-residences", state.completedResidences.entrySet().stream()
                    .map(entry -> entry.getKey() + "|" + serializeLocation(entry.getValue()))
                    .toList());
            data.set("roads", state.roads.stream().map(this::serializeRoad).toList());
            state.activeRoads.forEach((member, road) -> data.set("active-roads." + member, serializeRoad(road)));
        }
        // The temporary file sits in the same directory as the target, so the move stays on one
        // file system.
        File temporary = new File(civilizationFile.getParentFile(), civilizationFile.getName() + ".tmp");
        try {
            data.save(temporary);
            try {
                Files.move(temporary.toPath(), civilizationFile.toPath(), StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary.toPath(), civilizationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not safely save civilization state: " + exception.getMessage());
            // If the temporary file cannot be deleted now, it is marked for deletion when the JVM
            // exits.
            if (temporary.exists() && !temporary.delete()) {
                temporary.deleteOnExit();
            }
        }
    }

    /**
     * The output has no world and no yaw or pitch. For example, (1.5, 64.0, -3.5) becomes
     * "1.5,64.0,-3.5", which savedLocation reads back.
     */
    private String serializeLocation(Location location) {
        return location.getX() + "," + location.getY() + "," + location.getZ();
    }

    /**
     * The output is "from|to|attempts". Locations contain commas but never a bar, so splitting on
     * the bar recovers the three parts.
     */
    private String serializeRoad(RoadPlan road) {
        return serializeLocation(road.from()) + "|" + serializeLocation(road.to()) + "|" + road.attempts();
    }

    /**
     * Clamps the value to 0..100 and treats non-numeric text as 0. For example, "250" gives 100
     * and "-3" gives 0.
     */
    private int roadAttempts(String value) {
        try {
            return Math.max(0, Math.min(100, Integer.parseInt(value)));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * The -1 split limit keeps trailing empty fields, so "1,2," yields three parts and then fails
     * to parse instead of being accepted. Coordinates must be finite, x and z within 29,999,984,
     * and y no more than 64 beyond the world's height limits. For a world spanning -64 to 320, y
     * from -128 to 384 is accepted.
     */
    private Location savedLocation(World world, String serialized) {
        if (world == null || serialized == null) {
            return null;
        }
        String[] parts = serialized.split(",", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            double x = Double.parseDouble(parts[0]);
            double y = Double.parseDouble(parts[1]);
            double z = Double.parseDouble(parts[2]);
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || Math.abs(x) > 29_999_984 || Math.abs(z) > 29_999_984
                    || y < world.getMinHeight() - 64 || y > world.getMaxHeight() + 64) {
                return null;
            }
            return new Location(world, x, y, z);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Returns null, without saying which rule failed, when the name is not 2 to 16 letters, digits
     * or underscores, is the reserved group name, is already used (matched case-insensitively), or
     * the configured cap is reached. The cap is at least 1 and defaults to 12. The new companion
     * becomes the owner's selection and is summoned at once.
     */
    public CompanionManager create(Player owner, String requestedName) {
        String name = requestedName != null && !requestedName.isBlank() ? requestedName : nextName();
        if (!name.matches("[A-Za-z0-9_]{2,16}") || reservedGroupName(name) || find(name) != null) {
            return null;
        }
        int maximum = Math.max(1, plugin.getConfig().getInt("companions.maximum-per-server", 12));
        if (companions.size() >= maximum) {
            return null;
        }
        // The id is the first 12 hex digits of a random UUID with its dashes removed; it also
        // names the companion's save file.
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        CompanionManager companion = new CompanionManager(plugin, id, name);
        add(companion);
        selected.put(owner.getUniqueId(), companion.id());
        companion.summon(owner);
        return companion;
    }

    /**
     * With a name, an existing companion matched case-insensitively is selected and summoned if it
     * is not already out, and an unknown name creates a new companion. Without a name, the
     * caller's current companion is used. Because forPlayer falls back to the first companion,
     * current is null only when the registry is empty.
     */
    public CompanionManager summonOrCreate(Player owner, String requestedName) {
        if (requestedName != null && !requestedName.isBlank()) {
            CompanionManager found = find(requestedName);
            if (found != null) {
                selected.put(owner.getUniqueId(), found.id());
                if (!found.summoned()) {
                    found.summon(owner);
                }
                return found;
            }
            return create(owner, requestedName);
        }
        CompanionManager current = forPlayer(owner);
        if (current == null) {
            return create(owner, nextName());
        }
        selected.put(owner.getUniqueId(), current.id());
        if (!current.summoned()) {
            current.summon(owner);
        }
        return current;
    }

    /**
     * Resolves in this order: the stored selection, then the first companion this player owns,
     * then the first companion in the list. A stale selection whose companion was deleted falls
     * through, and an owned match is remembered as the new selection.
     */
    public CompanionManager forPlayer(Player player) {
        String id = selected.get(player.getUniqueId());
        if (id != null) {
            for (CompanionManager companion : companions) {
                if (companion.id().equals(id)) {
                    return companion;
                }
            }
        }
        CompanionManager owned = companions.stream()
                .filter(c -> player.getUniqueId().equals(c.ownerId()))
                .findFirst()
                .orElse(null);
        if (owned != null) {
            selected.put(player.getUniqueId(), owned.id());
        }
        return owned != null ? owned : (companions.isEmpty() ? null : companions.getFirst());
    }

    /**
     * Name lookup ignores case and returns the first match in list order.
     */
    public CompanionManager find(String name) {
        if (name == null) {
            return null;
        }
        return companions.stream().filter(c -> c.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Id lookup is exact and case-sensitive, unlike name lookup.
     */
    public CompanionManager findById(String id) {
        if (id == null) {
            return null;
        }
        return companions.stream().filter(c -> c.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Matches by reference against either of a companion's two entities.
     */
    public CompanionManager findByEntity(Entity entity) {
        if (entity == null) {
            return null;
        }
        return companions.stream()
                .filter(companion -> companion.bot() == entity || companion.visual() == entity)
                .findFirst()
                .orElse(null);
    }

    /**
     * Only summoned companions can be addressed, and longer names are tried first. Given
     * companions "Ace" and "Ace_B", the message "Ace_B go" must resolve to Ace_B. Because '_' is
     * not a letter or digit, "Ace" would also pass startsWithName if it were checked first.
     */
    public CompanionManager addressed(String message) {
        return companions.stream()
                .filter(CompanionManager::summoned)
                .sorted(Comparator.<CompanionManager>comparingInt(c -> c.name().length()).reversed())
                .filter(c -> startsWithName(message, c.name()))
                .findFirst()
                .orElse(null);
    }

    /**
     * The name must open the message ignoring case and be followed by the end of the message or a
     * character that is not a letter or digit. So "Nova, come" matches Nova but "Nova2 come" does
     * not; regionMatches returns false when the message is shorter than the name.
     */
    private boolean startsWithName(String message, String name) {
        if (!message.regionMatches(true, 0, name, 0, name.length())) {
            return false;
        }
        return message.length() == name.length() || !Character.isLetterOrDigit(message.charAt(name.length()));
    }

    /**
     * Overwrites any earlier selection for this player without checking that the companion is
     * registered.
     */
    public void select(Player player, CompanionManager companion) {
        selected.put(player.getUniqueId(), companion.id());
    }

    /**
     * Deletes the save file first, then removes the companion from the list and from every player
     * selection. It is removed even when file deletion fails; the return value only reports
     * whether the file went away. If it was a civilization member, its active road goes back
     * through retryRoad, which counts as one failed attempt. Residences assigned to it return to
     * the front of the queue. A civilization left with no members ends, and one left with no
     * builders promotes an arbitrary member.
     */
    public boolean delete(CompanionManager companion) {
        if (companion == null || !companions.contains(companion)) {
            return false;
        }
        boolean removedFile = companion.deletePermanently();
        companions.remove(companion);
        selected.entrySet().removeIf(entry -> entry.getValue().equals(companion.id()));
        if (civilization != null && civilization.previousOwners.containsKey(companion.id())) {
            civilization.previousOwners.remove(companion.id());
            civilization.builderIds.remove(companion.id());
            civilization.roles.remove(companion.id());
            RoadPlan interruptedRoad = civilization.activeRoads.remove(companion.id());
            if (interruptedRoad != null) {
                retryRoad(civilization, interruptedRoad);
            }
            Iterator<Map.Entry<UUID, String>> iterator = civilization.residencesInProgress.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, String> entry = iterator.next();
                if (!entry.getValue().equals(companion.id())) {
                    continue;
                }
                if (!civilization.residenceQueue.contains(entry.getKey())) {
                    civilization.residenceQueue.addFirst(entry.getKey());
                }
                iterator.remove();
            }
            if (civilization.previousOwners.isEmpty()) {
                civilization = null;
            } else if (civilization.builderIds.isEmpty()) {
                String promoted = civilization.previousOwners.keySet().iterator().next();
                civilization.builderIds.add(promoted);
                civilization.roles.put(promoted, "builder");
            }
            saveCivilization();
        }
        return removedFile;
    }

    /**
     * Preconditions are checked before anything changes: an organizer, at least two companions,
     * and no match already running. Any civilization is replaced without announcement. The arena
     * is a new world named with the current millisecond time, and the "nova_hunger_games_" prefix
     * is what cleanupHungerGamesWorld checks before it will delete a folder.
     */
    public String startHungerGames(Player organizer) {
        if (organizer == null) {
            return "A player must start the Hunger Games so there is an arena location.";
        }
        if (companions.size() < 2) {
            return "At least two saved AI companions are required for the Hunger Games.";
        }
        if (hungerGamesActive || companions.stream().anyMatch(CompanionManager::inHungerGames)) {
            return "AI Hunger Games is already active. Use /aihungergames status or /aihungergames stop.";
        }
        if (civilization != null) {
            stopCivilization(false);
        }
        String arenaName = "nova_hunger_games_" + System.currentTimeMillis();
        hungerGamesWorld = new WorldCreator(arenaName)
                .environment(World.Environment.NORMAL)
                .generateStructures(true)
                .createWorld();
        if (hungerGamesWorld == null) {
            return "Paper could not create the Hunger Games arena world.";
        }
        hungerGamesWorld.setGameRule(GameRule.KEEP_INVENTORY, false);
        hungerGamesWorld.setGameRule(GameRule.DO_IMMEDIATE_RESPAWN, true);
        hungerGamesWorld.setTime(6_000L);
        // The center column is at world x=0, z=0, one block above the highest block, and the
        // spectator point and arena layout are measured from it.
        int centerY = hungerGamesWorld.getHighestBlockYAt(0, 0) + 1;
        hungerGamesCenter = new Location(hungerGamesWorld, 0.5, centerY, 0.5);
        // The wall radius is the configured wall radius, capped at the arena radius and raised to
        // at least 24. For example, arena 40 with wall 64 gives 40, and arena 64 with wall 10
        // gives 24. The world border is then twice the wall radius plus 4 blocks wide, so 132 for
        // a radius of 64.
        double arenaRadius = Math.max(32.0, plugin.getConfig().getDouble("hunger-games.arena-radius", 64.0));
        int wallRadius = Math.max(24, Math.min((int) Math.floor(arenaRadius),
                plugin.getConfig().getInt("hunger-games.bedrock-wall-radius", 64)));
        // The loot chest count is sized for every companion plus every online player.
        prepareHungerGamesArena(hungerGamesCenter, companions.size() + Bukkit.getOnlinePlayers().size(), wallRadius);
        hungerGamesWorld.setSpawnLocation(hungerGamesCenter);
        hungerGamesWorld.getWorldBorder().setCenter(hungerGamesCenter);
        hungerGamesWorld.getWorldBorder().setSize(wallRadius * 2.0 + 4.0);
        hungerGamesActive = true;
        hungerGamesParticipants.clear();
        eliminatedHungerGamesPlayers.clear();
        List<CompanionManager> entrants = new ArrayList<>(companions);
        // Preparation lasts at least 20 ticks and defaults to 100; combatTick is the absolute tick
        // when fighting may begin.
        long preparationTicks = Math.max(20L, plugin.getConfig().getLong("hunger-games.preparation-ticks", 100L));
        long combatTick = Bukkit.getCurrentTick() + preparationTicks;
        hungerGamesCombatTick = combatTick;
        double spread = Math.max(8.0, plugin.getConfig().getDouble("hunger-games.starting-spread-radius", 14.0));
        List<Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
        Location organizerReturn = organizer.getLocation().clone();
        // Older snapshots are kept only for players who are offline now, and those are marked
        // eliminated so they do not count as active. Online players drop any older entry and are
        // snapshotted afresh from their current state in the next loop.
        hungerGamesPlayers.keySet().removeIf(id -> Bukkit.getPlayer(id) != null);
        eliminatedHungerGamesPlayers.addAll(hungerGamesPlayers.keySet());
        for (int index = 0; index < players.size(); index++) {
            Player player = players.get(index);
            hungerGamesPlayers.put(player.getUniqueId(), snapshotPlayer(player));
        }
        // Backups reach disk before any inventory is cleared, so a crash after this point still
        // leaves every original inventory in the file.
        saveHungerGamesBackups();
        // Players take slots 0 to p-1 and companions the slots after them, all spaced evenly on
        // one circle. With 2 players and 4 AI, the total is 6, so AI index 0 gets slot 2 and an
        // angle of 120 degrees.
        int totalEntrants = Math.max(1, entrants.size() + players.size());
        for (int index = 0; index < players.size(); index++) {
            Player player = players.get(index);
            double angle = index * Math.PI * 2.0 / totalEntrants;
            equipHungerGamesKit(player);
            player.teleport(arenaSurface(angle, spread));
        }
        for (int index = 0; index < entrants.size(); index++) {
            CompanionManager entrant = entrants.get(index);
            int slot = players.size() + index;
            double angle = slot * Math.PI * 2.0 / totalEntrants;
            Location requested = arenaSurface(angle, spread);
            // The final argument alternates between true and false from one companion to the next.
            entrant.beginHungerGames(organizer, requested, hungerGamesCenter, organizerReturn, combatTick, index % 2 == 0);
            hungerGamesParticipants.add(entrant.id());
        }
        Bukkit.broadcast(Component.text("HUNGER GAMES: " + entrants.size() + " AI and " + players.size()
                + " players entered a fresh arena. Combat begins in "
                + Math.max(1L, preparationTicks / 20L) + " seconds—run for the cornucopia or gather now!",
                NamedTextColor.GOLD));
        // One action-bar task runs per whole second of preparation, rounded up. For 100 ticks,
        // five tasks at delays 0, 20, 40, 60 and 80 show 5 down to 1. Each task does nothing if
        // the match has ended or combat has already begun.
        int seconds = Math.max(1, (int) Math.ceil(preparationTicks / 20.0));
        for (int remaining = seconds; remaining >= 1; remaining--) {
            int shown = remaining;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!hungerGamesActive || hungerGamesCombatReady()) {
                    return;
                }
                Bukkit.getOnlinePlayers().stream()
                        .filter(player -> hungerGamesPlayers.containsKey(player.getUniqueId()))
                        .forEach(player -> player.sendActionBar(Component.text(
                                "Combat in " + shown + "...", NamedTextColor.RED)));
            }, (seconds - remaining) * 20L);
        }
        // The FIGHT message appears only if the match is still running when preparation ends.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (hungerGamesActive && hungerGamesCombatReady()) {
                Bukkit.broadcast(Component.text("HUNGER GAMES: FIGHT!", NamedTextColor.RED));
            }
        }, preparationTicks);
        return "Hunger Games started. Original inventories are backed up; defeated AI saves are permanently deleted.";
    }

    /**
     * The count is taken before any companion is stopped, so it reports how many were still in the
     * match. Only online players are restored here; offline snapshot holders stay on record and
     * shouldRestoreHungerGamesPlayer reports them once the match is inactive.
     * restoreHungerGamesPlayers also unloads and deletes the arena.
     */
    public String stopHungerGames(boolean announce) {
        long active = companions.stream().filter(CompanionManager::inHungerGames).count();
        hungerGamesActive = false;
        hungerGamesCombatTick = 0;
        hungerGamesParticipants.clear();
        companions.stream().filter(CompanionManager::inHungerGames).forEach(CompanionManager::stopHungerGames);
        restoreHungerGamesPlayers();
        if (announce && active > 0) {
            Bukkit.broadcast(Component.text("The AI Hunger Games were stopped. Surviving companions are safe and remain saved.",
                    NamedTextColor.YELLOW));
        }
        return active == 0 ? "No AI Hunger Games match is active." : "Stopped AI Hunger Games with " + active + " surviving AI.";
    }

    /**
     * Lists remaining companions first, then active online players. It reports no match when both
     * lists are empty, whatever hungerGamesActive says.
     */
    public String hungerGamesStatus() {
        List<String> survivors = companions.stream()
                .filter(CompanionManager::inHungerGames)
                .map(CompanionManager::name)
                .toList();
        List<String> playerSurvivors = Bukkit.getOnlinePlayers().stream()
                .filter(player -> isActiveHungerGamesPlayer(player.getUniqueId()))
                .map(Player::getName)
                .toList();
        if (survivors.isEmpty() && playerSurvivors.isEmpty()) {
            return "No AI Hunger Games match is active.";
        }
        return "Hunger Games: " + (survivors.size() + playerSurvivors.size()) + " remaining — "
                + String.join(", ", Stream.concat(survivors.stream(), playerSurvivors.stream()).toList()) + ".";
    }

    /**
     * Ignores companions that are unknown or no longer in the match, so a repeated elimination
     * event has no effect. The name is captured before delete removes the companion. The winner
     * check runs right away because the companion is gone from the list.
     */
    public void hungerGamesEliminated(CompanionManager eliminated, String killerName) {
        if (eliminated == null || !companions.contains(eliminated) || !eliminated.inHungerGames()) {
            return;
        }
        String eliminatedName = eliminated.name();
        hungerGamesParticipants.remove(eliminated.id());
        boolean removed = delete(eliminated);
        Bukkit.broadcast(Component.text(eliminatedName + " was eliminated"
                + (killerName == null || killerName.isBlank() ? "" : " by " + killerName)
                + " and permanently deleted" + (removed ? "." : " (save-file deletion failed; check console)."),
                NamedTextColor.RED));
        evaluateHungerGamesWinner();
    }

    /**
     * A player counts only while a match is running, a snapshot is held for them, and they have
     * not been eliminated.
     */
    public boolean isActiveHungerGamesPlayer(UUID playerId) {
        return hungerGamesActive && hungerGamesPlayers.containsKey(playerId)
                && !eliminatedHungerGamesPlayers.contains(playerId);
    }

    /**
     * True whenever a snapshot is held for the player, including after the match has ended.
     */
    public boolean isHungerGamesPlayer(UUID playerId) {
        return hungerGamesPlayers.containsKey(playerId);
    }

    public boolean isEliminatedHungerGamesPlayer(UUID playerId) {
        return eliminatedHungerGamesPlayers.contains(playerId);
    }

    /**
     * Covers players who still hold a snapshot after the match ended, such as someone offline when
     * it stopped, so their inventory can be restored later.
     */
    public boolean shouldRestoreHungerGamesPlayer(UUID playerId) {
        return !hungerGamesActive && hungerGamesPlayers.containsKey(playerId);
    }

    public boolean hungerGamesCombatReady() {
        return hungerGamesActive && Bukkit.getCurrentTick() >= hungerGamesCombatTick;
    }

    /**
     * The player keeps their snapshot and is only marked eliminated; they are restored when the
     * match ends. The winner check is deferred to the next tick through the scheduler instead of
     * running inline.
     */
    public void hungerGamesPlayerEliminated(Player player, String killerName) {
        if (player == null || !isActiveHungerGamesPlayer(player.getUniqueId())) {
            return;
        }
        eliminatedHungerGamesPlayers.add(player.getUniqueId());
        Bukkit.broadcast(Component.text(player.getName() + " was eliminated"
                + (killerName == null || killerName.isBlank() ? "." : " by " + killerName + "."),
                NamedTextColor.RED));
        Bukkit.getScheduler().runTask(plugin, this::evaluateHungerGamesWinner);
    }

    /**
     * Returns a point 12 blocks above the arena center, or null when no arena exists.
     */
    public Location hungerGamesSpectatorLocation() {
        return hungerGamesCenter == null ? null : hungerGamesCenter.clone().add(0.0, 12.0, 0.0);
    }

    /**
     * Both the snapshot and the elimination mark are removed before the snapshot is applied, so a
     * second call finds nothing to do. The backups are rewritten so the file no longer holds this
     * player.
     */
    public void restoreHungerGamesPlayer(Player player) {
        PlayerSnapshot snapshot = hungerGamesPlayers.remove(player.getUniqueId());
        eliminatedHungerGamesPlayers.remove(player.getUniqueId());
        if (snapshot == null) {
            return;
        }
        applyPlayerSnapshot(player, snapshot);
        saveHungerGamesBackups();
    }

    /**
     * Counts companions still in the match and summoned, plus active online players, and returns
     * while more than one remain. With at most one left, the winner is the single companion, else
     * the single player, else "Nobody" when everyone is gone. The winning companion is told before
     * all companions are stopped and players are restored.
     */
    private void evaluateHungerGamesWinner() {
        if (!hungerGamesActive) {
            return;
        }
        List<CompanionManager> ai = companions.stream()
                .filter(CompanionManager::inHungerGames)
                .filter(CompanionManager::summoned)
                .toList();
        List<? extends Player> players = Bukkit.getOnlinePlayers().stream()
                .filter(player -> isActiveHungerGamesPlayer(player.getUniqueId()))
                .toList();
        if (ai.size() + players.size() > 1) {
            return;
        }
        String winner = ai.size() == 1 ? ai.getFirst().name()
                : players.size() == 1 ? players.getFirst().getName() : "Nobody";
        hungerGamesActive = false;
        hungerGamesParticipants.clear();
        if (ai.size() == 1) {
            ai.getFirst().winHungerGames();
        }
        companions.stream().filter(CompanionManager::inHungerGames).forEach(CompanionManager::stopHungerGames);
        restoreHungerGamesPlayers();
        Bukkit.broadcast(Component.text(winner + " is the last standing and wins the Hunger Games!", NamedTextColor.GOLD));
    }

    /**
     * Places a point on a circle of the given radius around the center, rounds it to a block
     * column and puts it one block above that column's highest block, centered on the block. The
     * yaw is the angle plus half a turn, in degrees.
     */
    private Location arenaSurface(double angle, double radius) {
        int x = (int) Math.round(hungerGamesCenter.getX() + Math.cos(angle) * radius);
        int z = (int) Math.round(hungerGamesCenter.getZ() + Math.sin(angle) * radius);
        int y = hungerGamesWorld.getHighestBlockYAt(x, z) + 1;
        return new Location(hungerGamesWorld, x + 0.5, y, z + 0.5,
                (float) Math.toDegrees(angle + Math.PI), 0.0f);
    }

    /**
     * Clears a disc of radius 18 blocks (x squared plus z squared up to 324) for 7 blocks above
     * the center level. The floor is stone bricks within radius 5 and grass beyond it. A gold
     * block marks the center, loot chests sit on a ring of radius 4, and the bedrock wall is built
     * last. Blocks are set with physics off, so neighbours do not update while the arena is built.
     */
    private void prepareHungerGamesArena(Location center, int entrants, int wallRadius) {
        World world = center.getWorld();
        int baseY = center.getBlockY();
        for (int x = -18; x <= 18; x++) {
            for (int z = -18; z <= 18; z++) {
                if (x * x + z * z > 324) {
                    continue;
                }
                Block floor = world.getBlockAt(center.getBlockX() + x, baseY - 1, center.getBlockZ() + z);
                floor.setType(x * x + z * z <= 25 ? Material.STONE_BRICKS : Material.GRASS_BLOCK, false);
                for (int y = 0; y <= 6; y++) {
                    world.getBlockAt(floor.getX(), baseY + y, floor.getZ()).setType(Material.AIR, false);
                }
            }
        }
        Block pedestal = world.getBlockAt(center.getBlockX(), baseY, center.getBlockZ());
        pedestal.setType(Material.GOLD_BLOCK, false);
        // The chest count is half the entrants rounded up, kept between 4 and 12. For example, 3
        // entrants give 4 chests, 9 give 5, and 30 give 12.
        int chestCount = Math.max(4, Math.min(12, (entrants + 1) / 2));
        for (int index = 0; index < chestCount; index++) {
            double angle = index * Math.PI * 2.0 / chestCount;
            int x = center.getBlockX() + (int) Math.round(Math.cos(angle) * 4.0);
            int z = center.getBlockZ() + (int) Math.round(Math.sin(angle) * 4.0);
            Block block = world.getBlockAt(x, baseY, z);
            block.setType(Material.CHEST, false);
            if (block.getState() instanceof Chest chest) {
                for (ItemStack item : randomHungerGamesLoot()) {
                    chest.getInventory().addItem(item);
                }
                // update(true) forces the filled state to be written back to the block.
                chest.update(true);
            }
        }
        buildBedrockArenaWall(center, wallRadius);
    }

    /**
     * Builds a two-block-thick ring from radius r and r minus 1, solid bedrock from the world's
     * minimum to its maximum height. The number of angle samples is about four per block of
     * circumference, and at least 360, so rounding leaves no gaps. For r = 64 that is 1,609
     * samples per layer.
     */
    private void buildBedrockArenaWall(Location center, int radius) {
        World world = center.getWorld();
        Set<Long> columns = new HashSet<>();
        int samples = Math.max(360, (int) Math.ceil(Math.PI * 2.0 * radius * 4.0));
        for (int layer = 0; layer < 2; layer++) {
            for (int sample = 0; sample < samples; sample++) {
                double angle = sample * Math.PI * 2.0 / samples;
                int x = center.getBlockX() + (int) Math.round(Math.cos(angle) * (radius - layer));
                int z = center.getBlockZ() + (int) Math.round(Math.sin(angle) * (radius - layer));
                // Pack x into the high 32 bits and z into the low 32 bits so each column is stored once.
                columns.add(((long) x << 32) ^ (z & 0xffff_ffffL));
            }
        }
        // An arithmetic right shift gets x back with its sign, and casting to int keeps the low 32
        // bits as z, reversing the packing above.
        for (long packed : columns) {
            int x = (int) (packed >> 32);
            int z = (int) packed;
            for (int y = world.getMinHeight(); y < world.getMaxHeight(); y++) {
                world.getBlockAt(x, y, z).setType(Material.BEDROCK, false);
            }
        }
    }

    /**
     * Each chest gets one item from the six basics, then 2 to 4 extra draws from the twelve-item
     * pool, since nextInt(3) yields 0 to 2. Every pick is cloned, so two draws of the same entry
     * give two separate stacks.
     */
    private List<ItemStack> randomHungerGamesLoot() {
        List<ItemStack> loot = new ArrayList<>();
        List<ItemStack> guaranteed = List.of(
                new ItemStack(Material.STONE_SWORD),
                new ItemStack(Material.BOW),
                new ItemStack(Material.SHIELD),
                new ItemStack(Material.IRON_AXE),
                new ItemStack(Material.COOKED_BEEF, 6),
                new ItemStack(Material.ARROW, 12)
        );
        loot.add(guaranteed.get(random.nextInt(guaranteed.size())).clone());
        List<ItemStack> pool = List.of(
                new ItemStack(Material.IRON_SWORD),
                new ItemStack(Material.CROSSBOW),
                new ItemStack(Material.IRON_CHESTPLATE),
                new ItemStack(Material.IRON_HELMET),
                new ItemStack(Material.CHAINMAIL_CHESTPLATE),
                new ItemStack(Material.CHAINMAIL_LEGGINGS),
                new ItemStack(Material.GOLDEN_APPLE),
                new ItemStack(Material.COOKED_BEEF, 8),
                new ItemStack(Material.BREAD, 8),
                new ItemStack(Material.ARROW, 16),
                new ItemStack(Material.ENDER_PEARL, 2),
                new ItemStack(Material.COBWEB, 3)
        );
        int extras = 2 + random.nextInt(3);
        for (int index = 0; index < extras; index++) {
            loot.add(pool.get(random.nextInt(pool.size())).clone());
        }
        return loot;
    }

    /**
     * Empty slots become AIR stacks and every item is cloned, so later changes to the live
     * inventory do not alter the snapshot. The world is recorded by name so the snapshot can
     * survive a restart; saturation and fire ticks are not recorded.
     */
    private PlayerSnapshot snapshotPlayer(Player player) {
        List<ItemStack> storage = Arrays.stream(player.getInventory().getStorageContents())
                .map(item -> item == null ? new ItemStack(Material.AIR) : item.clone()).toList();
        List<ItemStack> armor = Arrays.stream(player.getInventory().getArmorContents())
                .map(item -> item == null ? new ItemStack(Material.AIR) : item.clone()).toList();
        Location at = player.getLocation();
        return new PlayerSnapshot(storage, armor, copyItem(player.getInventory().getItemInOffHand()),
                at.getWorld().getName(), at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch(),
                player.getGameMode(), player.getExp(), player.getLevel(), player.getHealth(), player.getFoodLevel());
    }

    /**
     * The four-element array of nulls empties every armor slot; the player then gets a wooden kit
     * and 10 bread, survival mode, full health, full food, 8 saturation and no fire.
     */
    private void equipHungerGamesKit(Player player) {
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
        player.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
        player.getInventory().addItem(new ItemStack(Material.WOODEN_SWORD), new ItemStack(Material.WOODEN_AXE),
                new ItemStack(Material.WOODEN_PICKAXE), new ItemStack(Material.BREAD, 10));
        player.setGameMode(GameMode.SURVIVAL);
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(8.0f);
        player.setFireTicks(0);
    }

    /**
     * Iterates over a copy of the online list while restoring each snapshot holder. The
     * elimination set is cleared, including for offline holdovers, whose snapshots remain. The
     * backup file is rewritten before the arena is unloaded, by which point restored players have
     * been teleported to their saved worlds.
     */
    private void restoreHungerGamesPlayers() {
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            if (hungerGamesPlayers.containsKey(player.getUniqueId())) {
                restoreHungerGamesPlayer(player);
            }
        }
        eliminatedHungerGamesPlayers.clear();
        saveHungerGamesBackups();
        cleanupHungerGamesWorld();
    }

    /**
     * The fields are cleared first, so later calls see no arena even if cleanup fails. Only worlds
     * carrying the arena prefix are touched. The world is unloaded without saving and left in
     * place if unloading fails; its folder is deleted 40 ticks later.
     */
    private void cleanupHungerGamesWorld() {
        World arena = hungerGamesWorld;
        hungerGamesWorld = null;
        hungerGamesCenter = null;
        if (arena == null || !arena.getName().startsWith("nova_hunger_games_")) {
            return;
        }
        File folder = arena.getWorldFolder();
        if (!Bukkit.unloadWorld(arena, false)) {
            plugin.getLogger().warning("Could not unload temporary Hunger Games world "
                    + arena.getName() + "; it was left intact.");
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            try {
                Path root = Bukkit.getWorldContainer().toPath().toAbsolutePath().normalize();
                Path target = folder.toPath().toAbsolutePath().normalize();
                // Deletion goes ahead only for a folder inside the server's world container whose
                // name carries the arena prefix.
                if (!target.startsWith(root) || !folder.getName().startsWith("nova_hunger_games_")) {
                    return;
                }
                try (Stream<Path> paths = Files.walk(target)) {
                    // Reverse path order visits children before their parent directories, so each
                    // directory is already empty when its turn comes. An IOException inside the
                    // lambda is wrapped, and the outer catch logs it.
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException exception) {
                            throw new UncheckedIOException(exception);
                        }
                    });
                }
            } catch (IOException | UncheckedIOException exception) {
                plugin.getLogger().warning("Could not remove temporary Hunger Games world "
                        + folder.getName() + ": " + exception.getMessage());
            }
        }, 40L);
    }

    /**
     * Clears the inventory, then loads copies of the stored items, so the snapshot stays reusable.
     * Health is clamped to between 1 and the current maximum, and is set only when the player is
     * alive. The teleport is skipped if the saved world is not loaded, which leaves the player
     * where they are.
     */
    private void applyPlayerSnapshot(Player player, PlayerSnapshot snapshot) {
        player.getInventory().clear();
        player.getInventory().setStorageContents(snapshot.storage().stream().map(this::copyItem)
                .toArray(ItemStack[]::new));
        player.getInventory().setArmorContents(snapshot.armor().stream().map(this::copyItem)
                .toArray(ItemStack[]::new));
        player.getInventory().setItemInOffHand(snapshot.offhand() == null
                ? new ItemStack(Material.AIR) : snapshot.offhand().clone());
        player.setGameMode(snapshot.gameMode());
        player.setExp(snapshot.exp());
        player.setLevel(snapshot.level());
        player.setFoodLevel(snapshot.food());
        if (!player.isDead()) {
            player.setHealth(Math.max(1.0, Math.min(player.getMaxHealth(), snapshot.health())));
        }
        World world = Bukkit.getWorld(snapshot.world());
        if (world != null) {
            player.teleport(new Location(world, snapshot.x(), snapshot.y(), snapshot.z(),
                    snapshot.yaw(), snapshot.pitch()));
        }
    }

    /**
     * Passes null through and clones anything else.
     */
    private ItemStack copyItem(ItemStack item) {
        return item == null ? null : item.clone();
    }

    /**
     * Reads entries of the form "players.<uuid>.*". An entry whose key is not a UUID or whose game
     * mode is not a GameMode constant throws IllegalArgumentException and is skipped. Missing
     * fields default to the world "world", survival mode, 20 health and 20 food.
     */
    private void loadHungerGamesBackups() {
        if (!hungerGamesFile.exists()) {
            return;
        }
        YamlConfiguration data = YamlConfiguration.loadConfiguration(hungerGamesFile);
        ConfigurationSection section = data.getConfigurationSection("players");
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                List<ItemStack> storage = itemList(data.getList("players." + key + ".storage", List.of()));
                List<ItemStack> armor = itemList(data.getList("players." + key + ".armor", List.of()));
                String base = "players." + key + ".";
                hungerGamesPlayers.put(id, new PlayerSnapshot(storage, armor, data.getItemStack(base + "offhand"),
                        data.getString(base + "world", "world"), data.getDouble(base + "x"),
                        data.getDouble(base + "y"), data.getDouble(base + "z"),
                        (float) data.getDouble(base + "yaw"), (float) data.getDouble(base + "pitch"),
                        GameMode.valueOf(data.getString(base + "game-mode", "SURVIVAL")),
                        (float) data.getDouble(base + "exp"), data.getInt(base + "level"),
                        data.getDouble(base + "health", 20.0), data.getInt(base + "food", 20)));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Anything that is not an ItemStack becomes AIR, so every slot keeps its position in the list.
     */
    private List<ItemStack> itemList(List<?> raw) {
        List<ItemStack> result = new ArrayList<>();
        for (Object value : raw) {
            result.add(value instanceof ItemStack item ? item.clone() : new ItemStack(Material.AIR));
        }
        return result;
    }

    /**
     * Rebuilds the whole file from the current map and writes it directly, so an empty map leaves
     * a file with no players.
     */
    private void saveHungerGamesBackups() {
        YamlConfiguration data = new YamlConfiguration();
        for (Map.Entry<UUID, PlayerSnapshot> entry : hungerGamesPlayers.entrySet()) {
            String base = "players." + entry.getKey() + ".";
            PlayerSnapshot snapshot = entry.getValue();
            data.set(base + "storage", snapshot.storage());
            data.set(base + "armor", snapshot.armor());
            data.set(base + "offhand", snapshot.offhand());
            data.set(base + "world", snapshot.world()); data.set(base + "x", snapshot.x());
            data.set(base + "y", snapshot.y()); data.set(base + "z", snapshot.z());
            data.set(base + "yaw", snapshot.yaw()); data.set(base + "pitch", snapshot.pitch());
            data.set(base + "game-mode", snapshot.gameMode().name()); data.set(base + "exp", snapshot.exp());
            data.set(base + "level", snapshot.level()); data.set(base + "health", snapshot.health());
            data.set(base + "food", snapshot.food());
        }
        try {
            data.save(hungerGamesFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save Hunger Games player backups: " + exception.getMessage());
        }
    }

    /**
     * Refuses while a match is running and replaces any existing civilization. The organizer's
     * position becomes the center. Each companion rallies on a ring around it and records the
     * owner it had before, and the first companions in list order become builders. Online players
     * in that world are queued for homes before roles are handed out, and the new state is saved
     * at once.
     */
    public String startCivilization(Player organizer) {
        if (hungerGamesActive) {
            return "Stop the AI Hunger Games before starting civilization coordination.";
        }
        if (companions.isEmpty()) {
            return "No AI companions exist. Create at least one first.";
        }
        if (civilization != null) {
            stopCivilization(false);
        }
        Location center = organizer.getLocation().clone();
        Map<String, UUID> previousOwners = new HashMap<>();
        List<CompanionManager> members = new ArrayList<>(companions);
        for (int index = 0; index < members.size(); index++) {
            CompanionManager member = members.get(index);
            double angle = index * Math.PI * 2.0 / Math.max(1, members.size());
            // index / 4.0 is floating-point division, so the ring radius grows by a quarter block
            // per member up to 8. Index 0 rallies 3 blocks out, index 4 at 4 blocks, and index 20
            // or later at 8 blocks.
            double radius = 3.0 + Math.min(5.0, index / 4.0);
            Location rally = center.clone().add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
            previousOwners.put(member.id(), member.rallyForCivilization(organizer, rally, center));
        }
        int builderCount = desiredBuilderCount(members.size());
        List<String> builders = members.subList(0, builderCount).stream().map(CompanionManager::id).toList();
        civilization = new CivilizationState(organizer.getUniqueId(), center, previousOwners,
                new ArrayList<>(builders), new HashMap<>(), 0, Bukkit.getCurrentTick(), Bukkit.getCurrentTick());
        refreshCivilizationResidents(civilization);
        assignCivilizationRoles(organizer, members);
        saveCivilization();
        return "Civilization started with " + members.size() + " AI companion"
                + (members.size() == 1 ? "" : "s") + ". They are rallying, establishing jobs, and planning the first buildings near "
                + center.getBlockX() + ", " + center.getBlockY() + ", " + center.getBlockZ() + ".";
    }

    /**
     * The first builderIds.size() members are the builders, matching the subList in
     * startCivilization. The rest get the six essential roles in order, then cycle through
     * road_worker, guard, scavenger, miner and settler. With 12 members and 3 builders, the nine
     * others get the six essentials, then road_worker, guard and scavenger.
     */
    private void assignCivilizationRoles(Player organizer, List<CompanionManager> members) {
        CivilizationState state = civilization;
        int index = 0;
        for (; index < state.builderIds.size(); index++) {
            CompanionManager member = members.get(index);
            state.roles.put(member.id(), "builder");
            member.beginSurvive();
            member.speak("I'll plan spaced building plots and expand the settlement without crowding earlier structures.");
        }
        List<String> essential = List.of("lumberer", "scavenger", "miner", "road_worker", "guard", "caretaker");
        int roleIndex = 0;
        for (; index < members.size(); index++) {
            CompanionManager member = members.get(index);
            String role = roleIndex < essential.size() ? essential.get(roleIndex)
                    : List.of("road_worker", "guard", "scavenger", "miner", "settler").get((roleIndex - essential.size()) % 5);
            roleIndex++;
            state.roles.put(member.id(), role);
            startCivilizationRole(member, role, organizer, true);
        }
    }

    /**
     * Every assignment is marked first, which resets the companion's civilization idle tracking as
     * civilizationIdleFor sees it. With announce false the role starts silently, as when
     * maintainCivilizationRoles restarts a stalled job. "settler" and any unknown role fall
     * through to survive mode.
     */
    private void startCivilizationRole(CompanionManager member, String role, Player organizer, boolean announce) {
        member.markCivilizationAssignment();
        switch (role) {
            case "lumberer" -> {
                member.beginGather("WOOD");
                if (announce) {
                    member.speak("I'll keep renewable wood flowing for homes, tools, and defenses.");
                }
            }
            case "miner" -> {
                boolean started = false;
                // Up to four mine sites are tried, and a companion with no usable site falls back
                // to survive mode.
                for (int attempt = 0; attempt < 4 && !started; attempt++) {
                    started = member.beginCivilizationMine(civilization.center());
                }
                if (!started) {
                    member.beginSurvive();
                }
                if (announce) {
                    member.speak(started
                            ? "I'll survey an entrance outside town, descend safely, and establish a supported main gallery with branch tunnels."
                            : "The first mine sites were unsafe, so I'll gather and reassess instead of digging through the town center.");
                }
            }
            case "road_worker" -> {
                // A road worker with no road it can start gathers instead, and
                // maintainCivilizationRoles or dispatchRoadWork can give it a road later.
                if (!assignNextRoad(member, civilization)) {
                    member.beginScavenge();
                }
                if (announce) {
                    member.speak("I'll use my shovel to connect each district to the settlement road network, and gather materials between routes.");
                }
            }
            case "scavenger" -> {
                member.beginScavenge();
                if (announce) {
                    member.speak("I'll range around the settlement for mixed building materials and supplies.");
                }
            }
            case "guard" -> {
                // Guard duty goes through apply with an AIDecision, and the spoken text is empty
                // when the assignment is not announced.
                member.apply(new AIDecision(announce
                        ? "I'll patrol the settlement perimeter and protect its workers."
                        : "", AIDecision.Action.GUARD, "", "Civilization role: guard."), organizer);
            }
            case "caretaker" -> {
                member.beginHusbandry("animals");
                if (announce) {
                    member.speak("I'll tend nearby livestock and help establish a renewable food supply.");
                }
            }
            default -> {
                member.beginSurvive();
                if (announce) {
                    member.speak("I'll fill whatever practical jobs the settlement needs next.");
                }
            }
        }
    }

    /**
     * Catches runtime errors so the repeating timer keeps running. Errors are logged at most once
     * per 1,200 ticks: a failure at tick 5,000 is logged, and the next logged failure comes at
     * tick 6,200 or later.
     */
    private void safeTickCivilization() {
        try {
            tickCivilization();
        } catch (RuntimeException exception) {
            long now = Bukkit.getCurrentTick();
            if (now >= nextCivilizationErrorLogTick) {
                nextCivilizationErrorLogTick = now + 1_200L;
                plugin.getLogger().log(Level.SEVERE, "Recovered the civilization coordinator after an unexpected error.", exception);
            }
        }
    }

    /**
     * Skips the whole tick when no coordinating player is online in the civilization's world.
     * Otherwise it syncs residents, residences and roads, handles night, refreshes roles on its
     * own interval, and hands out at most one road. Then, if the launch interval has passed, it
     * starts one project with the first summoned builder that is not building, gathering or laying
     * road. The file is saved only on early returns that changed something, and always after a
     * launch attempt.
     */
    private void tickCivilization() {
        CivilizationState state = civilization;
        if (state == null) {
            return;
        }
        Player organizer = civilizationCoordinator(state);
        if (organizer == null) {
            return;
        }
        long tick = Bukkit.getCurrentTick();
        boolean stateChanged = refreshCivilizationResidents(state);
        stateChanged |= reconcileResidenceProjects(state);
        stateChanged |= reconcileRoadProjects(state);
        handleCivilizationNight(state, tick);
        if (tick >= state.nextRoleRefreshTick) {
            // The role refresh interval is at least 40 ticks and defaults to 60.
            state.nextRoleRefreshTick = tick + Math.max(40L, plugin.getConfig().getLong("civilization.worker-check-ticks", 60L));
            rebalanceBuilders(state, organizer);
            maintainCivilizationRoles(state, organizer);
        }
        dispatchRoadWork(state);
        if (tick < state.nextProjectTick) {
            if (stateChanged) {
                saveCivilization();
            }
            return;
        }
        CompanionManager builder = state.builderIds.stream()
                .map(this::findById)
                .filter(Objects::nonNull)
                .filter(CompanionManager::summoned)
                .filter(member -> member.mode() != CompanionManager.Mode.BUILD
                        && member.mode() != CompanionManager.Mode.GATHER
                        && member.mode() != CompanionManager.Mode.ROAD)
                .findFirst()
                .orElse(null);
        if (builder == null) {
            if (stateChanged) {
                saveCivilization();
            }
            return;
        }
        // The plot index is used up before the build is attempted, so a rejected site is never
        // retried and the next launch moves to the next slot.
        int plotNumber = state.plotIndex++;
        UUID resident = nextResidentNeedingHome(state);
        int civicNumber = state.civicProjectIndex;
        // A queued resident gets a home design; otherwise the civic list picks the next building
        // for the current member count.
        String project = resident == null
                ? civilizationProject(civicNumber, state.previousOwners().size())
                : residenceProject(resident);
        Location plot = civilizationPlot(state.center(), plotNumber);
        // The next launch is at least 40 ticks away, whether or not this build starts.
        state.nextProjectTick = tick + Math.max(40L,
                plugin.getConfig().getLong("civilization.project-launch-interval-ticks", 40L));
        if (builder.beginBuildAt(project, organizer, plot)) {
            state.projectIndex++;
            // The civic index advances only for civic buildings, so homes do not skip entries in
            // the civic list.
            if (resident == null) {
                state.civicProjectIndex++;
            }
            if (resident != null) {
                // If the builder cannot record the home as a residence, the resident goes back to
                // the front of the queue so the next launch tries again.
                if (builder.markCurrentBuildResidence(resident)) {
                    state.residencesInProgress.put(resident, builder.id());
                } else {
                    state.residenceQueue.addFirst(resident);
                }
            }
            // The road goes to where the builder actually anchored the build when that is known,
            // otherwise to the planned plot, and starts from the nearest shelter or the center.
            Location actualPlot = builder.civilizationBuildAnchor();
            if (actualPlot == null) {
                actualPlot = plot;
            }
            queueCivilizationRoad(state, nearestRoadNode(state, actualPlot), actualPlot);
            String residentName = resident == null ? null : state.residentNames.getOrDefault(resident, "a player");
            builder.speak(resident == null
                    ? "I've surveyed a new district plot and started a useful structure the settlement chose next."
                    : "I've reserved this residence for " + residentName + " and connected its plot to the road plan.");
        } else {
            // After a failed launch the resident goes to the back of the queue, and the builder
            // gathers supplies instead.
            if (resident != null) {
                state.residenceQueue.addLast(resident);
            }
            builder.beginScavenge();
            builder.speak("That plot was unsuitable, so I'll gather supplies while the settlement plan shifts to another site.");
        }
        saveCivilization();
    }

    /**
     * Prefers the stored organizer when that player is online in the civilization's world.
     * Otherwise it takes the online player in that world closest to the center, or null if there
     * is none, which pauses the civilization.
     */
    private Player civilizationCoordinator(CivilizationState state) {
        Player organizer = Bukkit.getPlayer(state.organizer());
        if (organizer != null && organizer.isOnline()
                && organizer.getWorld() == state.center.getWorld()) {
            return organizer;
        }
        return Bukkit.getOnlinePlayers().stream()
                .filter(OfflinePlayer::isOnline)
                .filter(player -> player.getWorld() == state.center.getWorld())
                .min(Comparator.comparingDouble(player -> player.getLocation().distanceSquared(state.center)))
                .orElse(null);
    }

    /**
     * Map.put returns the previous name, so a new resident (previous null) or a renamed player
     * counts as a change. Each player in the civilization's world who has no finished home, no
     * home in progress and no queue entry is appended to the queue.
     */
    private boolean refreshCivilizationResidents(CivilizationState state) {
        boolean changed = false;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getWorld() != state.center.getWorld()) {
                continue;
            }
            UUID playerId = player.getUniqueId();
            if (!player.getName().equals(state.residentNames.put(playerId, player.getName()))) {
                changed = true;
            }
            if (!state.completedResidences.containsKey(playerId)
                    && !state.residencesInProgress.containsKey(playerId)
                    && !state.residenceQueue.contains(playerId)) {
                state.residenceQueue.addLast(playerId);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Drops every in-progress home whose builder is gone, unsummoned, or no longer building for
     * that resident. Each such resident returns to the front of the queue unless their home is
     * complete or they are already queued.
     */
    private boolean reconcileResidenceProjects(CivilizationState state) {
        boolean changed = false;
        Iterator<Map.Entry<UUID, String>> iterator = state.residencesInProgress.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, String> entry = iterator.next();
            CompanionManager builder = findById(entry.getValue());
            boolean stillBuilding = builder != null
                    && builder.summoned()
                    && builder.hasActiveResidenceBuild(entry.getKey());
            if (stillBuilding) {
                continue;
            }
            iterator.remove();
            changed = true;
            if (!state.completedResidences.containsKey(entry.getKey())
                    && !state.residenceQueue.contains(entry.getKey())) {
                state.residenceQueue.addFirst(entry.getKey());
            }
        }
        return changed;
    }

    /**
     * Consumes entries from the front of the queue, discarding residents who already have a
     * finished home or one in progress, and returns the first who has neither. It returns null
     * once the queue is empty.
     */
    private UUID nextResidentNeedingHome(CivilizationState state) {
        UUID resident;
        while ((resident = state.residenceQueue.pollFirst()) != null) {
            if (!state.completedResidences.containsKey(resident)
                    && !state.residencesInProgress.containsKey(resident)) {
                return resident;
            }
        }
        return null;
    }

    /**
     * The design depends only on the resident's UUID hash, so a given player always gets the same
     * one. floorMod keeps negative hashes in 0 to 2; for example, a hash of -1 gives 2. The design
     * strings are passed unchanged to beginBuildAt.
     */
    private String residenceProject(UUID resident) {
        return switch (Math.floorMod(resident.hashCode(), 3)) {
            case 0 -> "cabin||7|9|4";
            case 1 -> "lodge||9|11|5";
            default -> "shelter||7|7|4";
        };
    }

    /**
     * Night means a normal-environment world with time from 12,500 up to but not including 23,500.
     * At dawn the flag is cleared and every existing member ends its night response. At night each
     * summoned member is sent to its nearest shelter in its own world, on the first night tick and
     * then every refresh interval, which is at least 100 ticks and defaults to 200. The second
     * argument is true for guards and for members with no shelter.
     */
    private boolean handleCivilizationNight(CivilizationState state, long tick) {
        long time = state.center.getWorld().getTime();
        boolean night = state.center.getWorld().getEnvironment() == World.Environment.NORMAL
                && time >= 12_500 && time < 23_500;
        if (!night) {
            if (state.nightActive) {
                state.nightActive = false;
                state.nextNightRefreshTick = 0;
                state.previousOwners.keySet().stream()
                        .map(this::findById)
                        .filter(Objects::nonNull)
                        .forEach(CompanionManager::endNightResponse);
            }
            return false;
        }
        if (!state.nightActive || tick >= state.nextNightRefreshTick) {
            state.nightActive = true;
            state.nextNightRefreshTick = tick + Math.max(100L,
                    plugin.getConfig().getLong("civilization.night-refresh-ticks", 200L));
            for (Map.Entry<String, UUID> entry : state.previousOwners.entrySet()) {
                CompanionManager member = findById(entry.getKey());
                if (member == null || !member.summoned()) {
                    continue;
                }
                String role = state.roles.getOrDefault(member.id(), "settler");
                Location shelter = state.shelters.stream()
                        .filter(location -> location.getWorld() == member.bot().getWorld())
                        .min(Comparator.comparingDouble(location -> location.distanceSquared(member.bot().getLocation())))
                        .map(Location::clone)
                        .orElse(null);
                member.beginNightResponse(shelter, role.equals("guard") || shelter == null);
            }
        }
        return true;
    }

    /**
     * Shelters in other worlds are ignored, and one within 3 blocks of an existing shelter
     * (squared distance under 9) is not added again. A given resident is moved from in progress to
     * completed and removed from the queue, and the file is saved even when nothing changed.
     */
    public void registerCivilizationBuilding(Location shelter, UUID resident) {
        CivilizationState state = civilization;
        if (state == null || shelter == null || shelter.getWorld() != state.center.getWorld()) {
            return;
        }
        boolean duplicate = state.shelters.stream()
                .anyMatch(existing -> existing.distanceSquared(shelter) < 9.0);
        if (!duplicate) {
            state.shelters.add(shelter.clone());
        }
        if (resident != null) {
            state.residencesInProgress.remove(resident);
            state.completedResidences.put(resident, shelter.clone());
            state.residenceQueue.removeIf(resident::equals);
        }
        saveCivilization();
    }

    /**
     * Every summoned non-builder hands materials to the nearest summoned builder in its world, in
     * batches of at least 32 (default 64). It then keeps its job if its mode fits its role and it
     * is not stalled. Guards are never treated as stalled; others stall after an idle threshold of
     * at least 80 ticks (default 120). Otherwise road workers and settlers try a queued road
     * first. A caretaker that stalled in husbandry switches to scavenging, and everyone else
     * restarts their role silently.
     */
    private void maintainCivilizationRoles(CivilizationState state, Player organizer) {
        List<CompanionManager> builders = state.builderIds.stream()
                .map(this::findById)
                .filter(candidate -> candidate != null && candidate.summoned())
                .toList();
        for (Map.Entry<String, String> entry : state.roles.entrySet()) {
            CompanionManager member = findById(entry.getKey());
            if (member == null || !member.summoned() || entry.getValue().equals("builder")) {
                continue;
            }
            if (!builders.isEmpty()) {
                CompanionManager receiver = builders.stream()
                        .filter(builder -> builder.bot().getWorld() == member.bot().getWorld())
                        .min(Comparator.comparingDouble(builder -> builder.bot().getLocation()
                                .distanceSquared(member.bot().getLocation())))
                        .orElse(null);
                if (receiver != null) {
                    member.donateCivilizationMaterials(receiver,
                            Math.max(32, plugin.getConfig().getInt("civilization.material-transfer-batch", 64)));
                }
            }
            // Each role accepts only certain modes. Caretakers and road workers also accept
            // scavenging, so they can gather between their main tasks without being reassigned.
            boolean roleActive = switch (entry.getValue()) {
                case "lumberer" -> member.mode() == CompanionManager.Mode.GATHER;
                case "miner" -> member.mode() == CompanionManager.Mode.STRIP_MINE;
                case "scavenger" -> member.mode() == CompanionManager.Mode.SCAVENGE;
                case "guard" -> member.mode() == CompanionManager.Mode.GUARD;
                case "caretaker" -> member.mode() == CompanionManager.Mode.HUSBANDRY
                        || member.mode() == CompanionManager.Mode.SCAVENGE;
                case "road_worker" -> member.mode() == CompanionManager.Mode.ROAD
                        || member.mode() == CompanionManager.Mode.SCAVENGE;
                default -> member.mode() == CompanionManager.Mode.SURVIVE
                        || member.mode() == CompanionManager.Mode.EXPLORE
                        || member.mode() == CompanionManager.Mode.SCAVENGE;
            };
            long idleThreshold = Math.max(80L,
                    plugin.getConfig().getLong("civilization.idle-reassignment-ticks", 120L));
            boolean stalled = !entry.getValue().equals("guard")
                    && member.civilizationIdleFor(idleThreshold);
            if (roleActive && !stalled) {
                continue;
            }
            boolean roadEligible = entry.getValue().equals("road_worker")
                    || entry.getValue().equals("settler");
            if (roadEligible && assignNextRoad(member, state)) {
                continue;
            }
            if (entry.getValue().equals("caretaker")
                    && member.mode() == CompanionManager.Mode.HUSBANDRY) {
                member.beginScavenge();
                continue;
            }
            startCivilizationRole(member, entry.getValue(), organizer, false);
        }
    }

    /**
     * Returns population divided by members-per-builder, rounded up, clamped between 1 and the
     * builder cap. Members-per-builder is at least 3 (default 4) and the cap at least 1 (default
     * 4). With the defaults, 10 members give (10 + 3) / 4 = 3, 30 members give 8 and are capped at
     * 4, and 0 members count as 1 and give 1.
     */
    private int desiredBuilderCount(int population) {
        int membersPerBuilder = Math.max(3, plugin.getConfig()
                .getInt("civilization.members-per-builder", 4));
        int maximumBuilders = Math.max(1, plugin.getConfig()
                .getInt("civilization.maximum-builders", 4));
        return Math.max(1, Math.min(maximumBuilders,
                (Math.max(1, population) + membersPerBuilder - 1) / membersPerBuilder));
    }

    /**
     * Builder ids whose companion is deleted or no longer a member are dropped first. Members are
     * then promoted until the target count is met, preferring settlers, then scavengers, then
     * guards, then any other role, and skipping anyone unsummoned or busy building, gathering,
     * laying road or mining. Builders are only added here, so a shrinking population keeps its
     * existing builders.
     */
    private void rebalanceBuilders(CivilizationState state, Player organizer) {
        state.builderIds.removeIf(id -> findById(id) == null || !state.previousOwners.containsKey(id));
        int desired = desiredBuilderCount(state.previousOwners.size());
        while (state.builderIds.size() < desired) {
            CompanionManager promoted = state.roles.entrySet().stream()
                    .filter(entry -> !state.builderIds.contains(entry.getKey()))
                    .sorted(Comparator.comparingInt(entry -> switch (entry.getValue()) {
                        case "settler" -> 0;
                        case "scavenger" -> 1;
                        case "guard" -> 2;
                        default -> 3;
                    }))
                    .map(entry -> findById(entry.getKey()))
                    .filter(member -> member != null && member.summoned())
                    .filter(member -> !List.of(CompanionManager.Mode.BUILD,
                            CompanionManager.Mode.GATHER, CompanionManager.Mode.ROAD, CompanionManager.Mode.STRIP_MINE)
                            .contains(member.mode()))
                    .findFirst()
                    .orElse(null);
            if (promoted == null) {
                break;
            }
            state.builderIds.add(promoted.id());
            state.roles.put(promoted.id(), "builder");
            promoted.beginSurvive();
            promoted.speak("The settlement workload is growing, so I'm joining the construction crew.");
        }
    }

    /**
     * Roads are deduplicated by the destination block column ("x:z"). putIfAbsent returns null
     * only when the key is new, so a second road to the same spot is ignored.
     */
    private void queueCivilizationRoad(CivilizationState state, Location from, Location to) {
        String key = to.getBlockX() + ":" + to.getBlockZ();
        if (state.roadKeys.putIfAbsent(key, Boolean.TRUE) == null) {
            state.roads.addLast(new RoadPlan(from.clone(), to.clone(), 0));
        }
    }

    /**
     * Falls back to the civilization center when no shelter exists in the plot's world; center()
     * already returns a copy.
     */
    private Location nearestRoadNode(CivilizationState state, Location plot) {
        return state.shelters.stream()
                .filter(location -> location.getWorld() == plot.getWorld())
                .min(Comparator.comparingDouble(location -> location.distanceSquared(plot)))
                .map(Location::clone)
                .orElseGet(state::center);
    }

    /**
     * A member that already holds an active road succeeds only if it is still in ROAD mode.
     * Otherwise each queued plan is tried at most once. A plan the member cannot start goes
     * through retryRoad, which may append it to the back, so the loop is bounded by the starting
     * queue size. The file is saved as soon as a road is assigned.
     */
    private boolean assignNextRoad(CompanionManager member, CivilizationState state) {
        if (state.activeRoads.containsKey(member.id())) {
            return member.mode() == CompanionManager.Mode.ROAD;
        }
        int available = state.roads.size();
        while (available-- > 0) {
            RoadPlan plan = state.roads.pollFirst();
            if (plan == null) {
                break;
            }
            if (member.beginCivilizationRoad(plan.from(), plan.to())) {
                state.activeRoads.put(member.id(), plan);
                saveCivilization();
                return true;
            }
            retryRoad(state, plan);
        }
        return false;
    }

    /**
     * Drops every active road whose worker is gone, unsummoned or out of ROAD mode. A road that
     * was not reported complete goes back through retryRoad, and a completed one is simply
     * forgotten while its key stays marked.
     */
    private boolean reconcileRoadProjects(CivilizationState state) {
        boolean changed = false;
        Iterator<Map.Entry<String, RoadPlan>> iterator = state.activeRoads.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, RoadPlan> entry = iterator.next();
            CompanionManager worker = findById(entry.getKey());
            if (worker != null && worker.summoned() && worker.mode() == CompanionManager.Mode.ROAD) {
                continue;
            }
            iterator.remove();
            changed = true;
            boolean completed = worker != null && worker.consumeCivilizationRoadCompletion();
            if (!completed) {
                retryRoad(state, entry.getValue());
            }
        }
        return changed;
    }

    /**
     * The retry limit is at least 1 and defaults to 4. A road is requeued with one more attempt
     * while attempts + 1 is below the limit; otherwise it is dropped and its destination key is
     * freed so it can be planned again. With the limit 4, recorded attempts 0, 1 and 2 are
     * requeued, and a road that fails with 3 recorded attempts is dropped.
     */
    private void retryRoad(CivilizationState state, RoadPlan road) {
        int maximum = Math.max(1, plugin.getConfig().getInt("civilization.road-retry-limit", 4));
        String key = road.to().getBlockX() + ":" + road.to().getBlockZ();
        if (road.attempts() + 1 < maximum) {
            state.roads.addLast(new RoadPlan(road.from().clone(), road.to().clone(),
                    road.attempts() + 1));
        } else {
            state.roadKeys.remove(key);
        }
    }

    /**
     * Only road workers, settlers, scavengers and builders are considered, in that order of
     * preference, and only when summoned, holding no road and not busy building, gathering, laying
     * road or mining. Just the first candidate is tried each tick.
     */
    private void dispatchRoadWork(CivilizationState state) {
        if (state.roads.isEmpty()) {
            return;
        }
        List<CompanionManager> candidates = state.roles.entrySet().stream()
                .sorted(Comparator.comparingInt(entry -> entry.getValue().equals("road_worker") ? 0
                        : entry.getValue().equals("settler") ? 1
                        : entry.getValue().equals("scavenger") ? 2
                        : entry.getValue().equals("builder") ? 3 : 4))
                .filter(entry -> List.of("road_worker", "settler", "scavenger", "builder")
                        .contains(entry.getValue()))
                .map(entry -> findById(entry.getKey()))
                .filter(member -> member != null && member.summoned())
                .filter(member -> !state.activeRoads.containsKey(member.id()))
                .filter(member -> member.mode() != CompanionManager.Mode.BUILD
                        && member.mode() != CompanionManager.Mode.GATHER
                        && member.mode() != CompanionManager.Mode.ROAD
                        && member.mode() != CompanionManager.Mode.STRIP_MINE)
                .toList();
        if (!candidates.isEmpty()) {
            assignNextRoad(candidates.getFirst(), state);
        }
    }

    /**
     * The first 19 civic buildings follow the starter list in order. After that the list cycles
     * through eight expansion designs when there are at least 6 members, or four smaller ones
     * otherwise. For example, index 21 with 8 members gives (21 - 19) % 8 = 2, which is
     * "warehouse||9|13|5".
     */
    private String civilizationProject(int index, int population) {
        List<String> starter = List.of(
                "cabin||7|9|4", "well||5|5|4", "market_booth||5|5|4",
                "enclosure||11|13|3", "warehouse||9|13|5", "tavern||9|13|5",
                "chapel||7|11|6", "barn||9|13|5", "tower||7|7|8",
                "wall||15|3|4", "gatehouse||9|5|8", "castle||13|15|8",
                "forge||7|9|5", "library||9|11|5", "town_hall||9|13|7",
                "barracks||9|13|5", "windmill||5|5|10", "gazebo||7|7|4",
                "monument||5|5|10"
        );
        if (index < starter.size()) {
            return starter.get(index);
        }
        List<String> expansion = population >= 6
                ? List.of("cabin||7|9|4", "market_booth||5|5|4", "warehouse||9|13|5",
                "tower||7|7|8", "wall||15|3|4", "forge||7|9|5",
                "library||9|11|5", "barracks||9|13|5")
                : List.of("cabin||7|9|4", "well||5|5|4", "market_booth||5|5|4", "gazebo||7|7|4");
        return expansion.get((index - starter.size()) % expansion.size());
    }

    /**
     * Plots fill rings around the center. The slots per ring are at least 6 (default 8), ring n
     * sits 10 + spacing × (n + 1) blocks out with spacing at least 22, and each ring is rotated
     * 0.31 radians further so plots do not line up. For example, index 10 with 8 slots is ring 1,
     * slot 2, radius 54, angle about 1.88 radians, which gives an offset of (-16, 51) from the
     * center.
     */
    private Location civilizationPlot(Location center, int index) {
        int slotsPerRing = Math.max(6, plugin.getConfig().getInt("civilization.plots-per-ring", 8));
        int ring = index / slotsPerRing;
        int slot = index % slotsPerRing;
        double spacing = Math.max(22.0, plugin.getConfig().getDouble("civilization.plot-spacing", 22.0));
        double radius = 10.0 + spacing * (ring + 1);
        double angle = slot * Math.PI * 2.0 / slotsPerRing + ring * 0.31;
        int x = center.getBlockX() + (int) Math.round(Math.cos(angle) * radius);
        int z = center.getBlockZ() + (int) Math.round(Math.sin(angle) * radius);
        int y = center.getWorld().getHighestBlockYAt(x, z) + 1;
        return new Location(center.getWorld(), x + 0.5, y, z + 0.5);
    }

    /**
     * The field is cleared before members are notified, so anything they call back into sees no
     * civilization. Each member ends its night response and is returned to its recorded previous
     * owner, and the inactive state is then saved.
     */
    public String stopCivilization(boolean announce) {
        if (civilization == null) {
            return "No coordinated civilization is currently active.";
        }
        CivilizationState state = civilization;
        civilization = null;
        for (Map.Entry<String, UUID> entry : state.previousOwners().entrySet()) {
            CompanionManager member = findById(entry.getKey());
            if (member != null) {
                member.endNightResponse();
                member.leaveCivilization(entry.getValue());
            }
        }
        saveCivilization();
        return announce
                ? "Civilization coordination stopped. AI companions returned to their previous ownership and follow state."
                : "Civilization replaced.";
    }

    /**
     * The roster lists "name=role" pairs in alphabetical order, using the raw id for a member
     * whose companion no longer exists.
     */
    public String civilizationStatus() {
        if (civilization == null) {
            return "No coordinated civilization is active.";
        }
        String roster = civilization.roles.entrySet().stream()
                .map(entry -> {
                    CompanionManager member = findById(entry.getKey());
                    return (member == null ? entry.getKey() : member.name()) + "=" + entry.getValue();
                })
                .sorted()
                .collect(Collectors.joining(", "));
        return "Civilization active near " + civilization.center().getBlockX() + ", "
                + civilization.center().getBlockY() + ", " + civilization.center().getBlockZ()
                + "; projects started: " + civilization.projectIndex
                + "; members: " + civilization.previousOwners().size()
                + "; player homes complete: " + civilization.completedResidences.size()
                + "/" + civilization.residentNames.size()
                + " (building " + civilization.residencesInProgress.size()
                + ", waiting " + civilization.residenceQueue.size() + ")"
                + "; roads: " + civilization.activeRoads.size()
                + " active, " + civilization.roads.size() + " waiting"
                + "; roles: " + roster + ".";
    }
    /**
     * Lets a companion keep its own name when renamed, because a match on except is allowed. The
     * name pattern is not checked here, unlike in create.
     */
    public boolean nameAvailable(String name, CompanionManager except) {
        if (reservedGroupName(name)) {
            return false;
        }
        CompanionManager found = find(name);
        return found == null || found == except;
    }

    /**
     * "allai" is reserved regardless of case.
     */
    private boolean reservedGroupName(String name) {
        return name != null && name.equalsIgnoreCase("allai");
    }

    /**
     * Returns an unmodifiable copy, so callers cannot change the registry's list.
     */
    public List<CompanionManager> all() {
        return List.copyOf(companions);
    }

    public long summonedCount() {
        return companions.stream().filter(CompanionManager::summoned).count();
    }

    public void restoreAll() {
        companions.forEach(CompanionManager::restore);
    }

    /**
     * Saves every companion, then the civilization file.
     */
    public void saveAll() {
        companions.forEach(CompanionManager::save);
        saveCivilization();
    }

    /**
     * Returns summoned companions in the same world as the source within the radius, comparing
     * squared distances; the list is empty when the source is not summoned.
     */
    public List<CompanionManager> nearby(CompanionManager source, double radius) {
        if (!source.summoned()) {
            return List.of();
        }
        return companions.stream()
                .filter(other -> other != source && other.summoned())
                .filter(other -> other.bot().getWorld() == source.bot().getWorld())
                .filter(other -> other.bot().getLocation().distanceSquared(source.bot().getLocation()) <= radius * radius)
                .toList();
    }

    public boolean isCompanion(Entity entity) {
        return entity != null && companions.stream().anyMatch(companion -> companion.bot() == entity || companion.visual() == entity);
    }

    /**
     * Runs the planner's bookkeeping on a throwaway state with fixed name-based UUIDs, leaving the
     * live civilization and the save file untouched. It checks queue polling, the home design
     * choice, the move from in progress to completed, that the plot and project counters survive
     * unchanged, and the road record and its serialized attempt count. It returns true only if
     * every check holds.
     */
    public boolean runtimeCivilizationPlannerSelfTest(World world) {
        UUID organizer = UUID.nameUUIDFromBytes("nova-planner-organizer".getBytes(StandardCharsets.UTF_8));
        UUID resident = UUID.nameUUIDFromBytes("nova-planner-resident".getBytes(StandardCharsets.UTF_8));
        CivilizationState probe = new CivilizationState(organizer, world.getSpawnLocation(), new HashMap<>(),
                new ArrayList<>(), new HashMap<>(), 0, 0L, 0L);
        probe.residentNames.put(resident, "PlannerProbe");
        probe.residenceQueue.add(resident);
        UUID selectedResident = nextResidentNeedingHome(probe);
        String design = residenceProject(selectedResident);
        probe.residencesInProgress.put(selectedResident, "builder-probe");
        probe.residencesInProgress.remove(selectedResident);
        probe.completedResidences.put(selectedResident, world.getSpawnLocation());
        probe.plotIndex = 7;
        probe.projectIndex = 3;
        Location roadEnd = world.getSpawnLocation().clone().add(20.0, 0.0, 0.0);
        RoadPlan road = new RoadPlan(world.getSpawnLocation(), roadEnd, 2);
        probe.roads.add(road);
        probe.roadKeys.put(roadEnd.getBlockX() + ":" + roadEnd.getBlockZ(), Boolean.TRUE);
        return resident.equals(selectedResident)
                && (design.startsWith("cabin|") || design.startsWith("lodge|") || design.startsWith("shelter|"))
                && probe.completedResidences.size() == 1
                && probe.residenceQueue.isEmpty() && probe.projectIndex == 3 && probe.plotIndex == 7
                && probe.roads.peekFirst() != null && probe.roads.peekFirst().attempts() == 2
                && serializeRoad(road).endsWith("|2");
    }

    /**
     * Returns "Nova" if it is free, otherwise the first free name of "Nova2", "Nova3" and so on,
     * matched case-insensitively through find.
     */
    private String nextName() {
        if (find("Nova") == null) {
            return "Nova";
        }
        int suffix = 2;
        while (find("Nova" + suffix) != null) {
            suffix++;
        }
        return "Nova" + suffix;
    }

    /**
     * Mutable state of one civilization. previousOwners' keys are the member list: each companion
     * id maps to the owner it had before joining, or null for none. roles and builderIds are kept
     * consistent with that key set by delete and rebalanceBuilders. The map and list arguments are
     * stored as given, not copied.
     */
    private static final class CivilizationState {
        private final UUID organizer;
        private final Location center;
        private final Map<String, UUID> previousOwners;
        private final List<String> builderIds;
        private final Map<String, String> roles;
        private final Deque<RoadPlan> roads = new ArrayDeque<>();
        private final Map<String, RoadPlan> activeRoads = new HashMap<>();
        /**
         * Destination columns ("x:z") of every road that is queued or in progress, used to avoid
         * queuing a second road to the same spot.
         */
        private final Map<String, Boolean> roadKeys = new HashMap<>();
        /**
         * Finished building anchors, used as night shelters and as starting points for new roads.
         */
        private final List<Location> shelters = new ArrayList<>();
        private final Map<UUID, String> residentNames = new HashMap<>();
        private final Deque<UUID> residenceQueue = new ArrayDeque<>();
        private final Map<UUID, String> residencesInProgress = new HashMap<>();
        private final Map<UUID, Location> completedResidences = new HashMap<>();
        /**
         * Whether the night response has been started for the current night, so the end-of-night
         * call is made only once at dawn.
         */
        private boolean nightActive;
        private long nextNightRefreshTick;
        private int projectIndex;
        private int plotIndex;
        private int civicProjectIndex;
        private long nextProjectTick;
        private long nextRoleRefreshTick;

        private CivilizationState(UUID organizer, Location center, Map<String, UUID> previousOwners,
                                  List<String> builderIds, Map<String, String> roles, int projectIndex,
                                  long nextProjectTick, long nextRoleRefreshTick) {
            this.organizer = organizer;
            // The center is copied here and copied again on every read, so callers cannot move it.
            this.center = center.clone();
            this.previousOwners = previousOwners;
            this.builderIds = builderIds;
            this.roles = roles;
            this.projectIndex = projectIndex;
            this.nextProjectTick = nextProjectTick;
            this.nextRoleRefreshTick = nextRoleRefreshTick;
        }

        private UUID organizer() {
            return organizer;
        }

        private Location center() {
            return center.clone();
        }

        private Map<String, UUID> previousOwners() {
            return previousOwners;
        }
    }

    /**
     * attempts counts the failed tries recorded by retryRoad, and it is also saved and restored.
     */
    private record RoadPlan(Location from, Location to, int attempts) {}

    /**
     * Stores the world by name and the position as raw numbers, so a snapshot can be restored
     * after a restart whether or not that world is loaded.
     */
    private record PlayerSnapshot(List<ItemStack> storage, List<ItemStack> armor, ItemStack offhand,
                                  String world, double x, double y, double z, float yaw, float pitch,
                                  GameMode gameMode, float exp, int level, double health, int food) {}
}
