/*
 * Runs a Bukkit plugin that lets players command AI companions through chat and commands, and runs
 * companion-only hunger games matches. onEnable upgrades the saved config, builds the model
 * client, the local brain and the companion registry, and starts the autonomy timer. Chat and
 * commands turn player text into AIDecision objects. A decision comes from fixed command mappings,
 * from LocalBrain, or from the live model through OpenAIClient, and is then applied by a
 * CompanionManager. Async model replies and async chat work return to the main server thread
 * through runSyncIfEnabled before they touch companions or players. The requestsInFlight set
 * allows at most one live request per companion at a time.
 */
package dev.kirby.aiplayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.conversations.ConversationContext;
import org.bukkit.conversations.ConversationFactory;
import org.bukkit.conversations.Prompt;
import org.bukkit.conversations.ValidatingPrompt;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * Acts as both the plugin entry point and the event listener, so registerEvents(this, this) in
 * onEnable wires up all the handlers below.
 */
public final class AIPlayerPlugin extends JavaPlugin implements Listener {
    /**
     * Assigned in onEnable; the null checks in onDisable and in the hunger games handlers cover
     * the time before it is set or when enabling failed.
     */
    private CompanionRegistry companions;
    private OpenAIClient openAI;
    private LocalBrain localBrain;
    /**
     * Package-private so other classes in this package can record timings; the /ai performance
     * subcommand reports its summary.
     */
    final PerformanceStats performanceStats = new PerformanceStats();
    /**
     * Holds the ids of companions that have a live model call pending. It is a concurrent set
     * because Set.add returning false is the duplicate-request test, and the entries are removed
     * in the async completion path.
     */
    private final Set<String> requestsInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because speech may be recorded on one thread and checked on another, such as the
     * async chat thread; it starts empty with a zero timestamp.
     */
    private volatile String recentSpeech = "";
    private volatile long recentSpeechAt;

    /**
     * Upgrades config defaults, then builds the services in order: the client, the brain, the
     * registry, then listeners, restore and the timer. The registry must exist before events are
     * registered because every handler reads it.
     */
    @Override
    public void onEnable() {
        saveDefaultConfig();
        boolean configMigrated = false;
        // The version is read once before any step runs, so a config at version 250 passes through
        // the 253, 254, 255 and 256 blocks in a single start and ends at 256.
        int configVersion = getConfig().getInt("config-version", 0);
        // Compares doubles with a 0.001 tolerance instead of equality. A max-health still at the
        // old default of 40 drops to 20, and any value an operator changed is left alone. This
        // step does not bump config-version by itself.
        if (configVersion < 245 && Math.abs(getConfig().getDouble("companion.max-health", 40.0) - 40.0) < 0.001) {
            getConfig().set("companion.max-health", 20.0);
            configMigrated = true;
        }
        // Runs at any version: a mention prefix saved as "@Nova" in any letter case is rewritten
        // without the at sign.
        if ("@Nova".equalsIgnoreCase(getConfig().getString("ai.mention-prefix", "Nova"))) {
            getConfig().set("ai.mention-prefix", "Nova");
            configMigrated = true;
        }
        if (configVersion < 253) {
            // Each key is rewritten only while it still holds the previous default, so a
            // customised value such as preparation-ticks 600 survives. The bedrock wall radius
            // below is set unconditionally.
            if (getConfig().getLong("hunger-games.preparation-ticks", 1_200L) == 1_200L) getConfig().set("hunger-games.preparation-ticks", 100L);
            if (Math.abs(getConfig().getDouble("hunger-games.starting-spread-radius", 24.0) - 24.0) < 0.001) getConfig().set("hunger-games.starting-spread-radius", 14.0);
            if (Math.abs(getConfig().getDouble("hunger-games.arena-radius", 192.0) - 192.0) < 0.001) getConfig().set("hunger-games.arena-radius", 64.0);
            getConfig().set("hunger-games.bedrock-wall-radius", 64);
            getConfig().set("config-version", 253); configMigrated = true;
        }
        if (configVersion < 254) {
            // The intervals are in server ticks, 20 per second. For example, the planner default
            // goes from 80 ticks (4 s) to 40 ticks (2 s) if it was never changed.
            if (getConfig().getLong("ai.behavior-tick-interval", 5L) == 5L) getConfig().set("ai.behavior-tick-interval", 4L);
            if (getConfig().getLong("ai.unproductive-work-recovery-ticks", 120L) == 120L) getConfig().set("ai.unproductive-work-recovery-ticks", 80L);
            if (getConfig().getLong("ai.direct-order-grace-ticks", 2_400L) == 2_400L) getConfig().set("ai.direct-order-grace-ticks", 200L);
            if (getConfig().getLong("ai.planner-interval-ticks", 80L) == 80L) getConfig().set("ai.planner-interval-ticks", 40L);
            if (getConfig().getLong("ai.perception-interval-ticks", 100L) == 100L) getConfig().set("ai.perception-interval-ticks", 60L);
            if (getConfig().getLong("ai.cooperation-interval-ticks", 300L) == 300L) getConfig().set("ai.cooperation-interval-ticks", 200L);
            getConfig().set("config-version", 254); configMigrated = true;
        }
        if (configVersion < 255) {
            if (getConfig().getLong("civilization.project-launch-interval-ticks", 80L) == 80L) getConfig().set("civilization.project-launch-interval-ticks", 40L);
            if (getConfig().getLong("civilization.worker-check-ticks", 100L) == 100L) getConfig().set("civilization.worker-check-ticks", 60L);
            if (getConfig().getLong("civilization.idle-reassignment-ticks", 160L) == 160L) getConfig().set("civilization.idle-reassignment-ticks", 120L);
            // Unlike the steps around it, this one keys on whether the setting is absent, so any
            // road-retry-limit that already exists is kept as is.
            if (!getConfig().contains("civilization.road-retry-limit")) getConfig().set("civilization.road-retry-limit", 4);
            getConfig().set("config-version", 255); configMigrated = true;
        }
        if (configVersion < 256) {
            if (getConfig().getInt("actions.gathering-radius", 18) == 18) getConfig().set("actions.gathering-radius", 36);
            if (getConfig().getDouble("companion.teleport-distance", 36.0) == 36.0) getConfig().set("companion.teleport-distance", 96.0);
            if (getConfig().getInt("actions.resource-scan-budget", 18_000) == 18_000) getConfig().set("actions.resource-scan-budget", 6_000);
            // Chains with the 254 step in the same pass. A perception interval of 100 is first set
            // to 60 above, and this check then reads that 60 and raises it to 120.
            if (getConfig().getLong("ai.perception-interval-ticks", 60L) == 60L) getConfig().set("ai.perception-interval-ticks", 120);
            getConfig().set("config-version", 256); configMigrated = true;
        }
        // Writes the file only when some step changed a value, so an up-to-date config is not
        // rewritten on every start.
        if (configMigrated) saveConfig();
        // Copies the bundled secrets.yml only when none exists yet, so a key that is already saved
        // is never overwritten. This happens before the client is constructed.
        if (!new File(getDataFolder(), "secrets.yml").exists()) saveResource("secrets.yml", false);
        openAI = new OpenAIClient(this);
        localBrain = new LocalBrain();
        companions = new CompanionRegistry(this);
        getServer().getPluginManager().registerEvents(this, this);
        // Defers restoring saved companions to the first server tick instead of running it inside
        // onEnable.
        getServer().getScheduler().runTask(this, companions::restoreAll);
        scheduleAutonomy();
        getLogger().info("Nova AI 2 loaded. Live model connection: " + (openAI.configured() ? "configured" : "waiting for " + openAI.credentialHint()) + ".");
    }

    @Override
    public void onDisable() {
        // Clears pending ids because completions that arrive after disabling are dropped by
        // runSyncIfEnabled and would never remove their entries.
        requestsInFlight.clear();
        if (companions != null) companions.saveAll();
        if (openAI != null) openAI.close();
    }

    private void scheduleAutonomy() {
        // The interval is clamped to at least 30 seconds and read only once, so /ai reload does
        // not change it. For example, 60 seconds becomes a 1200-tick initial delay and period.
        long seconds = Math.max(30, getConfig().getLong("ai.autonomous-interval-seconds", 60));
        getServer().getScheduler().runTaskTimer(this, () -> {
            // The enable flag is checked on every run, so turning autonomous-decisions off takes
            // effect without rescheduling.
            if (!getConfig().getBoolean("ai.autonomous-decisions", true)) return;
            for (CompanionManager companion : companions.all()) {
                // Skips dismissed companions and those whose own state declines autonomous work.
                // The decision also needs an online owner to observe and act for.
                if (!companion.summoned() || !companion.acceptsAutonomousDecision()) continue;
                Player owner = companion.ownerPlayer();
                if (owner != null) requestDecision(companion, owner, "Choose a useful, safe next action on your own. If nothing needs doing, stay social and idle.", true);
            }
        }, seconds * 20L, seconds * 20L);
    }

    /**
     * Runs on the async chat thread with ignoreCancelled set, so chat already cancelled by another
     * plugin is never treated as an AI request. Any companion work is handed to the main thread.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!event.getPlayer().hasPermission("aiplayer.use")) return;
        String message = event.getMessage();
        // Matches "allai" or "all ai" in any case, followed by the end of the message or a
        // character that is not a letter, digit or underscore. For example, "All AI, farm" matches
        // and "allaiden" does not.
        boolean groupAddressed = message.matches("(?i)^all\\s*ai(?:$|[^a-z0-9_].*)");
        // A message addresses a companion when it starts with that name in any case and the next
        // character, if there is one, is not a letter or digit. With a companion named Nova,
        // "nova, dig" counts and "novas" does not. This only decides whether to screen for private
        // data; the actual target is resolved later.
        boolean companionAddressed = groupAddressed || companions.all().stream().anyMatch(companion -> message.regionMatches(true, 0, companion.name(), 0, companion.name().length()) && (message.length() == companion.name().length() || !Character.isLetterOrDigit(message.charAt(companion.name().length()))));
        // Only messages aimed at an AI are screened, and a flagged one is cancelled so it is never
        // broadcast. The warning goes out on the main thread because the player is messaged from
        // an async event.
        if (companionAddressed && sensitiveDisclosure(message)) {
            event.setCancelled(true);
            Player player = event.getPlayer();
            runSyncIfEnabled(() -> player.sendMessage(Component.text("I blocked that message because it may contain private information. Never share passwords, API keys, contact details, or your address in Minecraft chat.", NamedTextColor.RED)));
            return;
        }
        if (groupAddressed) {
            // Strips the group prefix and any spaces or punctuation after it. "all ai, build a
            // house" becomes "build a house", and a message that was only the prefix becomes a
            // greeting request.
            String request = message.replaceFirst("(?i)^all\\s*ai[\\s,:;!.-]*", "").trim();
            if (request.isEmpty()) request = "Say hello and ask how you can help.";
            String finalRequest = request;
            runSyncIfEnabled(() -> {
                // The summoned list is built on the main thread so it reflects the companion
                // states at the moment the task runs.
                List<CompanionManager> group = companions.all().stream().filter(CompanionManager::summoned).toList();
                if (group.isEmpty()) { event.getPlayer().sendMessage(Component.text("No AI companions are currently summoned.", NamedTextColor.YELLOW)); return; }
                group.forEach(companion -> requestDecision(companion, event.getPlayer(), finalRequest, false));
            });
            return;
        }
        // Chat that addresses nobody still schedules this task; addressed returns null for it and
        // the task does nothing. Addressed chat is not cancelled, so other players still see it.
        runSyncIfEnabled(() -> {
            CompanionManager addressed = companions.addressed(message);
            // The player may log out between the chat event and this task, so the request is
            // dropped if they are no longer online.
            if (addressed == null || !event.getPlayer().isOnline()) return;
            // Cuts the companion's name length off the front and then trims leading separators.
            // For Nova, "Nova: follow me" becomes "follow me".
            String addressedRequest = message.substring(addressed.name().length()).replaceFirst("^[\\s,:;!.-]+", "").trim();
            if (addressedRequest.isEmpty()) addressedRequest = "Say hello and ask how you can help.";
            // Makes the addressed companion the player's selected one, so later /ai commands
            // without a name go to it.
            companions.select(event.getPlayer(), addressed);
            requestDecision(addressed, event.getPlayer(), addressedRequest, false);
        });
    }

    /**
     * Only deaths of active match players are handled. The killer name is the killing player's
     * name, is replaced by the companion's name when a companion caused the death, and is empty
     * for any other cause.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onHungerGamesPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        if (companions == null || !companions.isActiveHungerGamesPlayer(player.getUniqueId())) return;
        Entity causing = event.getDamageSource().getCausingEntity();
        String killer = causing instanceof Player killerPlayer ? killerPlayer.getName() : "";
        CompanionManager killerAI = companions.findByEntity(causing);
        if (killerAI != null) killer = killerAI.name();
        companions.hungerGamesPlayerEliminated(player, killer);
    }

    /**
     * While the match is not yet combat-ready, damage is cancelled only when both the victim and
     * the attacker are match participants. A participant is an entered companion or an active
     * player. Damage from outsiders is not touched.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onHungerGamesGraceDamage(EntityDamageByEntityEvent event) {
        if (companions == null || companions.hungerGamesCombatReady()) return;
        CompanionManager victimAI = companions.findByEntity(event.getEntity());
        boolean victimEntered = victimAI != null && victimAI.inHungerGames();
        boolean victimPlayer = event.getEntity() instanceof Player player && companions.isActiveHungerGamesPlayer(player.getUniqueId());
        if (!victimEntered && !victimPlayer) return;
        // A projectile hit is traced back to the entity that shot it, so an arrow fired by a
        // participant counts as that participant's attack. A projectile with no entity shooter
        // counts as its own source.
        Entity source = event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter ? shooter : event.getDamager();
        CompanionManager attackerAI = companions.findByEntity(source);
        boolean attackerEntered = attackerAI != null && attackerAI.inHungerGames();
        boolean attackerPlayer = source instanceof Player attacker && companions.isActiveHungerGamesPlayer(attacker.getUniqueId());
        if (attackerEntered || attackerPlayer) event.setCancelled(true);
    }


    /**
     * Moves an eliminated player to the spectator location during the respawn event. The game mode
     * change is scheduled for the next tick, after the respawn has been processed.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onHungerGamesRespawn(PlayerRespawnEvent event) {
        if (companions == null || !companions.isEliminatedHungerGamesPlayer(event.getPlayer().getUniqueId())) return;
        Location spectator = companions.hungerGamesSpectatorLocation();
        if (spectator != null) event.setRespawnLocation(spectator);
        Bukkit.getScheduler().runTask(this, () -> event.getPlayer().setGameMode(GameMode.SPECTATOR));
    }

    @EventHandler
    public void onHungerGamesQuit(PlayerQuitEvent event) {
        // Leaving during a match counts as an elimination, with "disconnecting" given as the
        // killer text.
        if (companions != null && companions.isActiveHungerGamesPlayer(event.getPlayer().getUniqueId())) companions.hungerGamesPlayerEliminated(event.getPlayer(), "disconnecting");
    }

    @EventHandler
    public void onHungerGamesJoin(PlayerJoinEvent event) {
        // Restoration runs one tick after the join instead of inside the join event itself.
        if (companions != null && companions.shouldRestoreHungerGamesPlayer(event.getPlayer().getUniqueId())) {
            Bukkit.getScheduler().runTask(this, () -> companions.restoreHungerGamesPlayer(event.getPlayer()));
        }
    }

    private boolean sensitiveDisclosure(String message) {
        String text = message.toLowerCase(Locale.ROOT);
        return text.matches(".*sk-(?:proj-)?[a-z0-9_-]{8,}.*")
                || text.matches(".*[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}.*")
                || text.contains("my password") || text.contains("my passcode") || text.contains("my pin is")
                || text.contains("my address") || text.contains("i live at") || text.contains("my phone number")
                || text.contains("my email") || text.contains("my full name") || text.contains("my school is")
                || text.contains("api key") || text.contains("secret key");
    }

    /**
     * Public entry point for callers that know only the player; the registry chooses the player's
     * companion, and a null result makes the private overload return at once.
     */
    public void requestDecision(Player player, String request, boolean autonomous) { requestDecision(companions.forPlayer(player), player, request, autonomous); }

    /**
     * Applies gates in order: the companion must exist, the request must pass the privacy screen,
     * and the companion must be summoned. A guarded local answer comes next, then the choice of
     * local or live model, and finally the one-request-per-companion limit. Autonomous calls fail
     * silently where a player-driven call would get a message.
     */
    private void requestDecision(CompanionManager companion, Player player, String request, boolean autonomous) {
        if (companion == null) return;
        if (sensitiveDisclosure(request)) { player.sendMessage("That message may contain private information and was not sent to the AI."); return; }
        if (!companion.summoned()) {
            if (!autonomous) player.sendMessage(Component.text("Summon " + companion.name() + " first with /ai summon " + companion.name() + ".", NamedTextColor.YELLOW));
            return;
        }
        // A guarded support answer from the local brain takes priority and is applied at once, so
        // such requests never reach the live model even when it is enabled.
        AIDecision guardedSupport = localBrain.guardedSupportDecision(request);
        if (guardedSupport != null) { companion.apply(guardedSupport, player); return; }
        // Live replies need both the config switch and a configured client; if either is missing,
        // every request is answered locally.
        boolean useLiveModel = getConfig().getBoolean("ai.use-live-model", false) && openAI.configured();
        if (!useLiveModel) {
            applyLocalDecision(companion, player, request);
            return;
        }
        // Set.add returns false when the companion id is already present, so a second request
        // while the first is pending is refused instead of queued.
        if (!requestsInFlight.add(companion.id())) {
            if (!autonomous) player.sendMessage(Component.text(companion.name() + " is still thinking about the previous message.", NamedTextColor.GRAY));
            return;
        }
        companion.remember(player.getName() + ": " + request);
        player.sendActionBar(Component.text(companion.name() + " is thinking…", NamedTextColor.AQUA));
        // The observation and memory snapshot are captured here on the main thread before the
        // async call, so the model sees the state from the moment of the request.
        String observation = companion.observation(player);
        openAI.decide(observation, request, companion.memorySnapshot()).whenComplete((decision, error) -> runSyncIfEnabled(() -> {
            // The id is released before the staleness check, so even a discarded or failed reply
            // frees the companion for its next request.
            requestsInFlight.remove(companion.id());
            // Checks by identity that the registry still holds this exact companion under its id,
            // and that it is still summoned and its player online. A reply for a deleted, replaced
            // or dismissed companion is only logged at fine level.
            if (companions.findById(companion.id()) != companion || !companion.summoned() || !player.isOnline()) {
                getLogger().fine("Discarded a stale AI response because its player or companion is no longer active.");
                return;
            }
            // A failed live call falls back to the local brain with the same request, so the
            // player still gets an answer.
            if (error != null) {
                String message = rootMessage(error);
                getLogger().warning("AI request failed: " + message);
                if (!autonomous) player.sendMessage(Component.text("Live AI was unavailable, so " + companion.name() + " answered locally.", NamedTextColor.YELLOW));
                applyLocalDecision(companion, player, request);
                return;
            }
            companion.remember(companion.name() + ": " + decision.speech() + " [intent " + decision.action() + "]");
            // A model-chosen RAID is applied only when the player has raid permission; otherwise
            // the player is told, and the decision has already been recorded in memory.
            if (decision.action() == AIDecision.Action.RAID && !player.hasPermission("aiplayer.raid")) {
                player.sendMessage(Component.text("Operator raid permission is required.", NamedTextColor.RED));
            } else {
                companion.apply(decision, player);
            }
        }));
    }

    /**
     * Schedules the task on the main thread only while the plugin is enabled. The catch covers a
     * disable that lands between the isEnabled check and scheduling, and the task is then dropped.
     */
    private void runSyncIfEnabled(Runnable task) {
        if (!isEnabled()) return;
        try { getServer().getScheduler().runTask(this, task); }
        catch (IllegalPluginAccessException ignored) { /* The plugin was disabled before the task could be scheduled. */ }
    }

    /**
     * Records the request and the local reply in the companion's memory, tagged as a local intent,
     * and applies the same raid permission rule as the live path.
     */
    private void applyLocalDecision(CompanionManager companion, Player player, String request) {
        companion.remember(player.getName() + ": " + request);
        AIDecision decision = localBrain.decide(player, request, companion);
        companion.remember(companion.name() + ": " + decision.speech() + " [local intent " + decision.action() + "]");
        if (decision.action() == AIDecision.Action.RAID && !player.hasPermission("aiplayer.raid")) player.sendMessage(Component.text("Operator raid permission is required.", NamedTextColor.RED));
        else companion.apply(decision, player);
    }

    /**
     * Follows getCause down to the innermost exception, whose message usually names the real
     * failure. A null or blank message falls back to the class name, so a wrapped IOException with
     * no message gives "IOException". Longer messages are cut to 240 characters.
     */
    private String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) current = current.getCause();
        String message = current.getMessage();
        if (message == null || message.isBlank()) return current.getClass().getSimpleName();
        return message.length() > 240 ? message.substring(0, 240) : message;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Commands are dispatched by name. Everything that is not aihungergames, dismiss, delete,
        // change or setkey is treated as an /ai subcommand, which defaults to status when no
        // argument is given.
        if (command.getName().equalsIgnoreCase("aihungergames")) {
            if (!sender.hasPermission("aiplayer.admin")) { sender.sendMessage("Operator permission is required."); return true; }
            // With no argument the match starts. Starting also needs a player sender, because the
            // arena is chosen from the player's location.
            String action = args.length == 0 ? "start" : args[0].toLowerCase(Locale.ROOT);
            if (action.equals("status")) sender.sendMessage(companions.hungerGamesStatus());
            else if (action.equals("stop")) sender.sendMessage(companions.stopHungerGames(true));
            else if (!action.equals("start")) sender.sendMessage("Usage: /aihungergames [start|status|stop]");
            else if (sender instanceof Player player) sender.sendMessage(companions.startHungerGames(player));
            else sender.sendMessage("A player must start the match to choose the arena location.");
            return true;
        }
        // Both command names share one handler: delete removes the companion and its save file,
        // while dismiss only unsummons it and keeps memory and inventory.
        if (command.getName().equalsIgnoreCase("dismiss") || command.getName().equalsIgnoreCase("delete")) {
            boolean deleting = command.getName().equalsIgnoreCase("delete");
            if (!sender.hasPermission("aiplayer.admin")) { sender.sendMessage("Operator permission is required."); return true; }
            if (args.length != 1) { sender.sendMessage("Usage: /" + command.getName().toLowerCase(Locale.ROOT) + " <name|allai>"); return true; }
            if (args[0].equalsIgnoreCase("allai")) {
                List<CompanionManager> targets = companions.all();
                if (targets.isEmpty()) sender.sendMessage("No AI companions exist.");
                else if (deleting) {
                    int failed = 0;
                    // Counts the companions whose save file could not be removed. The message
                    // still reports every target as deleted, with the failed file count added.
                    for (CompanionManager target : targets) if (!companions.delete(target)) failed++;
                    sender.sendMessage("Permanently deleted " + targets.size() + " AI companion" + (targets.size() == 1 ? "" : "s") + (failed == 0 ? "." : "; " + failed + " save file" + (failed == 1 ? " could" : "s could") + " not be removed."));
                } else {
                    long summoned = targets.stream().filter(CompanionManager::summoned).count();
                    // Only summoned companions are dismissed, and the reported count is taken
                    // before dismissing. With three saved and two summoned, the message says 2.
                    targets.stream().filter(CompanionManager::summoned).forEach(target -> target.dismiss(false));
                    sender.sendMessage("Dismissed " + summoned + " AI companion" + (summoned == 1 ? "" : "s") + ". Their memory and inventories remain saved.");
                }
                return true;
            }
            CompanionManager target = companions.find(args[0]);
            if (target == null) sender.sendMessage("No AI named " + args[0] + " exists.");
            else if (deleting) {
                // The name is captured before the delete, and before the dismiss below, so the
                // message does not depend on the companion's state after the call.
                String deletedName = target.name();
                // The boolean reports only whether the save file was removed; the companion is
                // removed from play either way, as the message wording shows.
                boolean saveRemoved = companions.delete(target);
                sender.sendMessage(saveRemoved ? deletedName + " was permanently deleted." : deletedName + " was removed, but its save file could not be deleted; check the server console permissions.");
            }
            else if (!target.summoned()) sender.sendMessage(target.name() + " is already dismissed.");
            else { String dismissedName = target.name(); target.dismiss(true); sender.sendMessage(dismissedName + " was dismissed. Its memory and inventory are still saved."); }
            return true;
        }
        if (command.getName().equalsIgnoreCase("change")) {
            if (!(sender instanceof Player player) || !player.hasPermission("aiplayer.admin")) { sender.sendMessage("Operator permission is required."); return true; }
            // Requires exactly the form "name <current> to <new>", so for example /change name
            // Nova to Iris has four arguments.
            if (args.length != 4 || !args[0].equalsIgnoreCase("name") || !args[2].equalsIgnoreCase("to")) { player.sendMessage("Usage: /change name <current> to <new>"); return true; }
            CompanionManager target = companions.find(args[1]);
            if (target == null) player.sendMessage("No AI named " + args[1] + " exists.");
            else if (!companions.nameAvailable(args[3], target)) player.sendMessage("That name is already in use.");
            else if (!target.rename(args[3])) player.sendMessage("Names must be 2-16 letters, numbers, or underscores.");
            else { companions.select(player, target); player.sendMessage("AI renamed to " + target.name() + ". Address it as \u201c" + target.name() + ", ...\u201d."); }
            return true;
        }
        // The key is never accepted as a command argument, because it would be sent in the clear.
        // Only "clear" is allowed as an argument; otherwise the hidden conversation prompt is
        // used, and only in-game.
        if (command.getName().equalsIgnoreCase("setkey")) {
            if (sender instanceof Player player) {
                if (!player.hasPermission("aiplayer.admin")) player.sendMessage(Component.text("Operator permission is required.", NamedTextColor.RED));
                else if (args.length > 0 && args[0].equalsIgnoreCase("clear")) clearStoredKey(player);
                else if (args.length > 0) player.sendMessage(Component.text("Never place a key in the command. Run /setkey with no arguments.", NamedTextColor.RED));
                else beginKeyConversation(player);
            } else sender.sendMessage("For safety, /setkey must be used by an operator in-game.");
            return true;
        }
        // The admin subcommands below are checked before the player-only check, so the console can
        // use performance, live, reload, selftest and apitest.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("performance")) {
            if (!sender.hasPermission("aiplayer.admin")) sender.sendMessage("Operator permission is required.");
            else sender.sendMessage(performanceStats.summary());
            return true;
        }
        if (sub.equals("live")) {
            if (!sender.hasPermission("aiplayer.admin")) { sender.sendMessage("Operator permission is required."); return true; }
            if (args.length != 2 || (!args[1].equalsIgnoreCase("on") && !args[1].equalsIgnoreCase("off"))) {
                sender.sendMessage("Usage: /ai live on|off. Live replies use paid API credits.");
                return true;
            }
            boolean enabled = args[1].equalsIgnoreCase("on");
            // Refuses to enable live replies without a configured key. Turning them off is always
            // allowed, and the choice is saved to config at once.
            if (enabled && !openAI.configured()) {
                sender.sendMessage("No API key is configured. Run /setkey first, then /ai live on.");
                return true;
            }
            getConfig().set("ai.use-live-model", enabled);
            saveConfig();
            sender.sendMessage(enabled
                    ? "Live AI enabled (paid API usage). Run /ai apitest to verify the connection."
                    : "Live AI disabled. Nova uses free local conversation.");
            return true;
        }
        if (sub.equals("reload")) {
            // Reloads config values read on demand, but the autonomous timer interval stays as it
            // was scheduled in onEnable.
            if (!sender.hasPermission("aiplayer.admin")) sender.sendMessage("You do not have permission.");
            else { reloadConfig(); sender.sendMessage("Nova AI 2 configuration reloaded. Restart to change the autonomous timer."); }
            return true;
        }
        if (sub.equals("selftest")) {
            if (!sender.hasPermission("aiplayer.admin")) { sender.sendMessage("You do not have permission."); return true; }
            if (companions.all().isEmpty()) { sender.sendMessage("No saved AI exists to self-test. Create one with /ai summon <name>."); return true; }
            // Tests against the first loaded world and the first saved companion. Each check runs
            // through runDiagnostic, so one failing or throwing check does not stop the others.
            World testWorld = Bukkit.getWorlds().getFirst();
            List<String> failures = new ArrayList<>();
            runDiagnostic("companion runtime/persistence", failures, () -> companions.all().getFirst().runtimeSelfTest(testWorld));
            runDiagnostic("civilization planner", failures, () -> companions.runtimeCivilizationPlannerSelfTest(testWorld));
            runDiagnostic("offline language/cognition", failures, localBrain::runtimeSelfTest);
            if (failures.isEmpty()) {
                sender.sendMessage("Nova AI 2 runtime, persistence, cognition, language, and civilization self-test: PASS");
            } else {
                sender.sendMessage("Nova AI 2 self-test: FAIL — " + String.join("; ", failures) + ". See the server log for exceptions.");
            }
            return true;
        }
        if (sub.equals("apitest")) {
            if (!sender.hasPermission("aiplayer.admin")) { sender.sendMessage("You do not have permission."); return true; }
            if (!openAI.configured()) { sender.sendMessage("Missing " + openAI.credentialHint() + "."); return true; }
            sender.sendMessage("Sending one test decision request...");
            // Sends a fixed harmless observation with empty memory, so the test reaches the live
            // model without any companion state. The result is reported on the main thread.
            openAI.decide("Safe test world; no entities; inventory empty.", "Reply briefly and choose IDLE.", List.of()).whenComplete((decision, error) -> runSyncIfEnabled(() -> {
                if (error != null) sender.sendMessage("API test failed: " + rootMessage(error));
                else sender.sendMessage("API test passed: " + decision.action() + " — " + decision.speech());
            }));
            return true;
        }
        // The console may only ask for the overall status, shown without a selected companion.
        if (!(sender instanceof Player player)) { if (sub.equals("status")) sender.sendMessage(status(null)); else sender.sendMessage("This command must be used by a player."); return true; }
        if (!player.hasPermission("aiplayer.use")) { player.sendMessage("You do not have permission."); return true; }
        if (sub.equals("civilization")) {
            if (!player.hasPermission("aiplayer.admin")) player.sendMessage("Operator permission is required to coordinate every AI.");
            else if (args.length > 1 && args[1].equalsIgnoreCase("stop")) player.sendMessage(companions.stopCivilization(true));
            else if (args.length > 1 && args[1].equalsIgnoreCase("status")) player.sendMessage(companions.civilizationStatus());
            else player.sendMessage(companions.startCivilization(player));
            return true;
        }
        CompanionManager companion = companions.forPlayer(player);
        // From here on the companion is non-null unless the subcommand is summon, list, status or
        // help. Those four handle a null companion themselves.
        if (companion == null && !Set.of("summon", "list", "status", "help").contains(sub)) { player.sendMessage(Component.text("No AI companions exist. Create one with /ai summon <name>.", NamedTextColor.YELLOW)); return true; }
        // Subcommands in this set need the companion summoned. Others, such as ask, think, plan,
        // memory and dismiss, continue even when it is dismissed.
        if (Set.of("follow", "shadow", "accompany", "come", "return", "regroup", "goto", "navigate", "north", "south", "east", "west", "spawn", "mark", "waypoint", "waypoints", "forgetplace", "stay", "stop", "guard", "protect", "defend", "explore", "scout", "patrol", "roam", "recon", "gather", "mine", "collect", "fetch", "harvest", "lumber", "scavenge", "materials", "resources", "craft", "make", "smelt", "cook", "repair", "organize", "sort", "equip", "armor", "socialize", "chat", "dialogue", "build", "construct", "road", "lightarea", "farm", "crops", "stripmine", "tunnel", "survive", "independent", "resumeplan", "breed", "feed", "husbandry", "attack", "fight", "engage", "raid", "hunt", "target", "torch", "light", "give", "inventory", "needs", "personality").contains(sub) && !companion.summoned()) {
            player.sendMessage(Component.text("Summon " + companion.name() + " first with /ai summon " + companion.name() + ".", NamedTextColor.YELLOW));
            return true;
        }
        switch (sub) {
            case "summon" -> {
                if (!player.hasPermission("aiplayer.admin")) { player.sendMessage("Operator permission is required."); break; }
                String requested = args.length > 1 ? args[1] : "";
                // Returns null for an invalid or taken name or when the companion limit is
                // reached. An empty name is passed on when none is given.
                CompanionManager summoned = companions.summonOrCreate(player, requested);
                if (summoned == null) player.sendMessage("That AI name is invalid, already used, or the server companion limit was reached.");
                else player.sendMessage("Selected AI: " + summoned.name() + ".");
            }
            case "dismiss" -> {
                if (!player.hasPermission("aiplayer.admin")) { player.sendMessage("Operator permission is required."); break; }
                if (args.length > 1 && args[1].equalsIgnoreCase("allai")) {
                    long summoned = companions.all().stream().filter(CompanionManager::summoned).count();
                    companions.all().stream().filter(CompanionManager::summoned).forEach(target -> target.dismiss(false));
                    player.sendMessage("Dismissed " + summoned + " AI companion" + (summoned == 1 ? "" : "s") + ".");
                } else companion.dismiss(true);
            }
            case "ask" -> {
                if (args.length < 2) { player.sendMessage("Usage: /ai ask <message>"); break; }
                // Joins the remaining arguments with spaces, so /ai ask build a wall sends "build
                // a wall".
                requestDecision(player, String.join(" ", Arrays.copyOfRange(args, 1, args.length)), false);
            }
            case "think" -> requestDecision(player, "Observe the situation and choose one useful, safe next action.", false);
            case "follow" -> { companion.apply(new AIDecision("Right behind you.", AIDecision.Action.FOLLOW, "", ""), player); }
            case "shadow", "accompany" -> { companion.apply(new AIDecision("Right behind you.", AIDecision.Action.FOLLOW, "", ""), player); }
            case "come", "return", "regroup" -> { companion.apply(new AIDecision("Coming to you.", AIDecision.Action.COME, "", ""), player); }
            case "goto", "navigate" -> {
                if (args.length != 4) { player.sendMessage("Usage: /ai goto <x> <y> <z>"); break; }
                // Navigation targets are pipe-separated strings that beginNavigation parses and
                // validates. /ai goto 10 64 -20 becomes "coords|10|64|-20".
                if (!companion.beginNavigation("coords|" + args[1] + "|" + args[2] + "|" + args[3], player)) player.sendMessage("I couldn't accept that destination. Check the coordinates, safety, and configured range.");
                else companion.speak("I'll navigate there and choose safe footing near the destination.");
            }
            case "north", "south", "east", "west" -> {
                // The distance defaults to 32 blocks and is passed as text, so an unparsable value
                // is rejected by beginNavigation.
                String distance = args.length > 1 ? args[1] : "32";
                if (!companion.beginNavigation("direction|" + sub + "|" + distance, player)) player.sendMessage("Usage: /ai " + sub + " [blocks]");
                else companion.speak("Heading " + sub + ".");
            }
            case "spawn" -> {
                if (!companion.beginNavigation("spawn", player)) player.sendMessage("World spawn is outside the configured navigation range.");
                else companion.speak("I'll navigate to world spawn.");
            }
            case "mark", "waypoint" -> {
                if (args.length < 2) { player.sendMessage("Usage: /ai mark <place-name>"); break; }
                // The waypoint name is joined with spaces and shown back in the companion's
                // display form.
                if (companion.rememberWaypoint(String.join(" ", Arrays.copyOfRange(args, 1, args.length)), player.getLocation())) player.sendMessage("Saved this location as “" + companion.displayWaypointName(String.join(" ", Arrays.copyOfRange(args, 1, args.length))) + ".”");
                else player.sendMessage("Place names need at least 2 letters or numbers.");
            }
            case "waypoints" -> player.sendMessage(Component.text(companion.waypointSummary(), NamedTextColor.AQUA));
            case "forgetplace" -> {
                if (args.length < 2) { player.sendMessage("Usage: /ai forgetplace <place-name>"); break; }
                player.sendMessage(companion.forgetWaypoint(String.join(" ", Arrays.copyOfRange(args, 1, args.length))) ? "Forgot that named place." : "No named place matched that name.");
            }
            case "stay", "stop" -> { companion.apply(new AIDecision("I'll stay here.", AIDecision.Action.STAY, "", ""), player); }
            case "guard", "protect", "defend" -> { companion.apply(new AIDecision("I'll keep watch.", AIDecision.Action.GUARD, "", ""), player); }
            case "explore", "scout", "patrol", "roam", "recon" -> { companion.apply(new AIDecision("I'll scout farther out and return safely.", AIDecision.Action.EXPLORE, "", ""), player); }
            case "gather", "mine", "collect", "fetch", "harvest", "lumber" -> {
                // A bare /ai mine with no block starts a strip mine; the other verbs need a target
                // block.
                if (args.length < 2 && sub.equals("mine")) { companion.beginStripMine(player); break; }
                if (args.length < 2) { player.sendMessage("Usage: /ai " + sub + " <block>"); break; }
                // Multi-word targets are joined with underscores to form an item-style id, so /ai
                // gather oak log asks for "oak_log".
                if (!companion.beginGather(String.join("_", Arrays.copyOfRange(args, 1, args.length)))) player.sendMessage("That is not an allowed gathering target.");
                else companion.speak("On it. I'll gather what I can find nearby.");
            }
            case "scavenge", "materials", "resources" -> companion.beginScavenge();
            case "craft", "make" -> {
                if (args.length < 2) { player.sendMessage("Usage: /ai craft <item>"); break; }
                if (!companion.beginCraft(String.join("_", Arrays.copyOfRange(args, 1, args.length)))) player.sendMessage("That crafting-table recipe is not supported or the item name was not recognized.");
            }
            case "smelt", "cook" -> {
                if (args.length < 2) { player.sendMessage("Usage: /ai " + sub + " <iron|gold|copper|food|potatoes|sand|cobblestone|logs>"); break; }
                if (!companion.beginSmelt(String.join("_", Arrays.copyOfRange(args, 1, args.length)))) player.sendMessage("Nova needs a supported smelting input in its pack.");
            }
            case "repair" -> companion.repairEquipment();
            case "organize", "sort" -> companion.organizeInventory();
            case "equip", "armor" -> companion.equipBestArmor(true);
            case "socialize", "chat", "dialogue" -> { if (!companion.startAIDialogue()) player.sendMessage("No other summoned AI is close enough to talk right now."); }
            case "build", "construct" -> {
                if (args.length < 2) {
                    player.sendMessage("Usage: /ai build <design> [material] [width] [length] [height]");
                    break;
                }
                String material = args.length > 2 ? args[2] : "";
                String width = args.length > 3 ? args[3] : "0";
                String length = args.length > 4 ? args[4] : "0";
                String height = args.length > 5 ? args[5] : "0";
                // Builds a pipe-separated target where missing parts are empty or "0". /ai build
                // house oak 7 gives "house|oak|7|0|0".
                String target = args[1] + "|" + material + "|" + width + "|" + length + "|" + height;
                companion.apply(new AIDecision("I'll start building nearby.",
                        AIDecision.Action.BUILD, target, ""), player);
            }
            case "road" -> { if (!companion.beginRoadTo(player)) player.sendMessage("I couldn't start a safe road from the companion to you."); }
            case "lightarea" -> { if (!companion.beginLighting(player)) player.sendMessage("The companion needs torches to light this area."); }
            case "farm", "crops" -> companion.beginFarming();
            case "stripmine", "tunnel" -> companion.beginStripMine(player);
            case "survive", "independent" -> companion.beginSurvive("independent_survival");
            case "resumeplan" -> companion.apply(new AIDecision("I'll resume from the last verified milestone.", AIDecision.Action.SURVIVE, "resume_goal", "Resumed saved long-term objective."), player);
            case "breed", "feed", "husbandry" -> companion.beginHusbandry(args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "animals");
            case "hunt" -> {
                String wanted = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "animals";
                String normalized = wanted.toLowerCase(Locale.ROOT);
                // Whole-word matches on animal or food words choose an animal hunt. Any other
                // target is treated as a player or AI, which needs raid permission, and only the
                // first argument is used as the name.
                boolean animalHunt = normalized.matches(".*\\b(?:animals?|livestock|food|meat|cows?|cattle|pigs?|sheep|chickens?|rabbits?|goats?)\\b.*");
                if (animalHunt) { companion.beginAnimalHunt(wanted); break; }
                if (!player.hasPermission("aiplayer.raid")) { player.sendMessage("Operator raid permission is required to hunt a named player or AI."); break; }
                companion.beginRaid(args[1], player);
            }
            case "raid", "target" -> {
                if (!player.hasPermission("aiplayer.raid")) { player.sendMessage("Operator raid permission is required."); break; }
                if (args.length < 2) { player.sendMessage("Usage: /ai raid <online-player-or-ai-name>"); break; }
                companion.beginRaid(args[1], player);
            }
            case "attack", "fight", "engage" -> {
                // Tries three readings in order: animal words, then generic words or no target
                // (engage nearby hostiles), then the local brain reading "kill <target>". A raid
                // on the first argument happens only if the local brain gives no targeted ATTACK
                // and the player has raid permission.
                String target = args.length < 2 ? "" : String.join(" ", Arrays.copyOfRange(args, 1, args.length)).toLowerCase(Locale.ROOT);
                boolean animals = target.matches(".*\\b(?:animals?|cows?|pigs?|sheep|chickens?|rabbits?|goats?)\\b.*");
                boolean generic = args.length < 2 || Set.of("mobs","mob","hostiles","enemies","nearby").contains(args[1].toLowerCase(Locale.ROOT));
                if (animals) { companion.beginAnimalHunt(target); break; }
                if (generic) { companion.apply(new AIDecision("I'll engage nearby hostiles.", AIDecision.Action.ATTACK, "", ""), player); break; }
                AIDecision understood = localBrain.decide(player, "kill " + target, companion);
                if (understood.action() == AIDecision.Action.ATTACK && !understood.target().isBlank()) companion.apply(understood, player);
                else if (!player.hasPermission("aiplayer.raid")) player.sendMessage("Operator raid permission is required.");
                else companion.beginRaid(args[1], player);
            }
            case "torch", "light" -> { companion.apply(new AIDecision("I'll place a torch.", AIDecision.Action.PLACE_TORCH, "", ""), player); }
            case "give" -> {
                if (args.length < 2) { player.sendMessage("Usage: /ai give <item>"); break; }
                companion.apply(new AIDecision("I'll check my pack.", AIDecision.Action.GIVE_ITEM, String.join("_", Arrays.copyOfRange(args, 1, args.length)), ""), player);
            }
            case "inventory" -> { companion.openInventory(player); }
            case "plan", "goal" -> player.sendMessage(Component.text(companion.mindSummary(), NamedTextColor.AQUA));
            case "needs", "personality" -> player.sendMessage(Component.text(companion.needsSummary(), NamedTextColor.AQUA));
            case "memory", "landmarks" -> player.sendMessage(Component.text(companion.worldMemorySummary(), NamedTextColor.AQUA));
            // Lists every saved companion with its lowercased mode when summoned, or "dismissed"
            // when not.
            case "list" -> player.sendMessage(Component.text("AI companions: " + companions.all().stream().map(ai -> ai.name() + " (" + (ai.summoned() ? ai.mode().name().toLowerCase(Locale.ROOT) : "dismissed") + ")").collect(Collectors.joining(", ")), NamedTextColor.AQUA));
            case "select" -> {
                if (args.length < 2) { player.sendMessage("Usage: /ai select <name>"); break; }
                CompanionManager chosen = companions.find(args[1]);
                if (chosen == null) { player.sendMessage("No AI has that name."); break; }
                companions.select(player, chosen);
                player.sendMessage("Now directing " + chosen.name() + ".");
            }
            case "status" -> { player.sendMessage(Component.text(status(companion), NamedTextColor.AQUA)); }
            // The help text names the selected companion for the addressing example, or Nova when
            // no companion exists.
            case "help" -> player.sendMessage(Component.text("AI commands: summon [name], select/list, civilization [status|stop], ask/talk, follow, come, goto/navigation, mark/waypoint <name>, waypoints, forgetplace <name>, stay/stop, guard, explore, gather <block>, scavenge/materials/resources, craft <item>, smelt/cook <input>, repair, organize/sort, equip, socialize, build <design> [material] [width] [length] [height], road, lightarea, farm/crops, stripmine, survive, resumeplan, plan/goal, needs/personality, memory/landmarks, hunt [animals|species], breed/feed, attack, raid, torch, give, inventory, status. Rename with /change name <current> to <new>. Address one AI as “" + (companion == null ? "Nova" : companion.name()) + ", ...” or every summoned AI as “all" + "ai, ...”.", NamedTextColor.AQUA));
            default -> player.sendMessage("Use /ai help for Nova's commands.");
        }
        return true;
    }

    /**
     * The conversation mode is reported as live only when both the config switch and the key are
     * set, which matches the test requestDecision uses.
     */
    private String status(CompanionManager companion) {
        boolean liveEnabled = getConfig().getBoolean("ai.use-live-model", false);
        String selected = companion == null ? "none selected" : companion.name() + ": " + (companion.summoned() ? companion.taskStatus() : "not summoned");
        return selected + "; companions: " + companions.summonedCount() + " summoned / " + companions.all().size() + " saved; conversation: " + (liveEnabled && openAI.configured() ? "live AI with local fallback" : "free local/offline") + "; API key: " + (openAI.configured() ? "configured" : "not set") + "; model: " + getConfig().getString("ai.model", "gpt-5.6-terra") + ".";
    }

    /**
     * Records the label when the check returns false. A RuntimeException is recorded with its
     * class name and logged in full, while an Error is not caught here.
     */
    private void runDiagnostic(String label, List<String> failures, BooleanSupplier diagnostic) {
        try {
            if (!diagnostic.getAsBoolean()) {
                failures.add(label);
            }
        } catch (RuntimeException exception) {
            failures.add(label + " threw " + exception.getClass().getSimpleName());
            getLogger().log(Level.SEVERE, "Nova self-test failed during " + label + ".", exception);
        }
    }

    /**
     * Runs a modal conversation with local echo off, so the pasted key is not echoed back to the
     * player. It ends after 60 seconds, or when the player types "cancel".
     */
    private void beginKeyConversation(Player player) {
        player.sendMessage(Component.text("Private key setup started. Your next message will not be broadcast.", NamedTextColor.YELLOW));
        player.sendMessage(Component.text("Paste a NEW active OpenAI API key, or type cancel. Never reuse a key exposed in chat.", NamedTextColor.YELLOW));
        new ConversationFactory(this)
                .withModality(true)
                .withLocalEcho(false)
                .withTimeout(60)
                .withEscapeSequence("cancel")
                .withFirstPrompt(new ApiKeyPrompt())
                .buildConversation(player)
                .begin();
    }

    /**
     * Validates and stores the pasted key. Inner and non-static so it can call writeStoredKey and
     * getConfig on the plugin.
     */
    private final class ApiKeyPrompt extends ValidatingPrompt {
        @Override public @NotNull String getPromptText(@NotNull ConversationContext context) {
            return "OpenAI API key (input hidden), or cancel:";
        }

        /**
         * Accepts trimmed input that starts with "sk-", is at least 40 characters long and has no
         * spaces. Other input shows the failure text and asks again.
         */
        @Override protected boolean isInputValid(@NotNull ConversationContext context, @NotNull String input) {
            String candidate = input.trim();
            return candidate.startsWith("sk-") && candidate.length() >= 40 && !candidate.contains(" ");
        }

        @Override protected String getFailedValidationText(@NotNull ConversationContext context, @NotNull String invalidInput) {
            return "That does not look like an API key. Try again, or type cancel.";
        }

        @Override protected Prompt acceptValidatedInput(@NotNull ConversationContext context, @NotNull String input) {
            // The cast holds because the conversation is only ever built for a Player in
            // beginKeyConversation.
            Player player = (Player) context.getForWhom();
            try {
                writeStoredKey(input.trim());
                player.sendMessage(Component.text("Key saved privately; connection not yet tested. Run /ai apitest. "
                        + (getConfig().getBoolean("ai.use-live-model", false) ? "Live replies are enabled." : "Live replies are OFF. Run /ai live on to enable paid API replies."), NamedTextColor.GREEN));
            } catch (IOException exception) {
                getLogger().warning("Could not save Nova's API credential: " + exception.getMessage());
                player.sendMessage(Component.text("The key could not be saved. Check the server console.", NamedTextColor.RED));
            }
            // The conversation ends whether the save succeeded or failed, so a failed write needs
            // a new /setkey.
            return Prompt.END_OF_CONVERSATION;
        }
    }

    /**
     * Writes a new YAML document holding only this key, replacing the whole secrets.yml, so any
     * other entries in that file are lost.
     */
    private void writeStoredKey(String key) throws IOException {
        File file = new File(getDataFolder(), "secrets.yml");
        YamlConfiguration secrets = new YamlConfiguration();
        secrets.set("openai-api-key", key);
        secrets.save(file);
    }

    /**
     * Replaces the saved key by writing the fixed text below through writeStoredKey, so the
     * previous key no longer stays in the file.
     */
    private void clearStoredKey(Player player) {
        try {
            writeStoredKey("PASTE-A-NEW-KEY-HERE");
            player.sendMessage(Component.text("Stored API key cleared.", NamedTextColor.YELLOW));
        } catch (IOException exception) {
            getLogger().warning("Could not clear Nova's API credential: " + exception.getMessage());
            player.sendMessage(Component.text("The stored key could not be cleared.", NamedTextColor.RED));
        }
    }

    /** Remembers the last spoken message so an echo of it can be recognised shortly afterwards. */
    public void recordSpeech(String message) { recentSpeech = message; recentSpeechAt = System.currentTimeMillis(); }
    /**
     * Matches only the same text, ignoring case, within 2.5 seconds of recordSpeech. A copy
     * arriving 2000 ms later matches, but one arriving 3000 ms later does not.
     */
    public boolean recentSpeechMatches(String message) { return message.equalsIgnoreCase(recentSpeech) && System.currentTimeMillis() - recentSpeechAt < 2_500L; }
    /**
     * Exposes the registry, which is null until onEnable has run.
     */
    public CompanionRegistry companions() { return companions; }
}
