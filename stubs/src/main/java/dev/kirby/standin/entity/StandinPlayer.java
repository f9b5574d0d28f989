// Part of the stand-in for the Paper server API: the server behind it (not part of the API).
package dev.kirby.standin.entity;

import dev.kirby.standin.server.StandinServer;
import dev.kirby.standin.world.StandinWorld;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.conversations.Conversation;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A connected player; every message it receives is printed. On death it respawns at the world spawn instead of leaving. */
public class StandinPlayer extends StandinLiving implements Player, org.bukkit.inventory.InventoryHolder {
    private final String name;
    private final boolean op;
    private final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    private GameMode gameMode = GameMode.SURVIVAL;
    private int foodLevel = 20, level;
    private float saturation = 5, exp;
    private boolean online, respawnPending;
    private View openView;
    private Conversation conversation;

    protected StandinPlayer(StandinWorld world, Location location, String name, boolean op) {
        super(world, location, EntityType.PLAYER, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.op = op;
    }

    public static StandinPlayer create(StandinWorld world, Location location, String name, boolean op) {
        return new StandinPlayer(world, location, name, op);
    }

    /** An open inventory: the top one and the player's own below. */
    private record View(Inventory top, Inventory bottom, Player player) implements InventoryView {
        @Override public Inventory getTopInventory() { return top; }
        @Override public Inventory getBottomInventory() { return bottom; }
        @Override public Player getPlayer() { return player; }
    }

    private static void print(String line) { StandinServer.get().print(line); }
    private static String plain(Component message) { return message == null ? "" : PlainTextComponentSerializer.plainText().serialize(message); }

    /** A chat line from this player: to the waiting conversation if any, else an AsyncPlayerChatEvent, printed unless cancelled. */
    public void chat(String line) {
        if (isConversing()) { acceptConversationInput(line); return; }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, line);
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) print("<" + name + "> " + event.getMessage());
    }

    public void setOnline(boolean value) { online = value; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isValid() { return valid && online && !dead; }
    @Override public String getName() { return name; }
    @Override public boolean isOp() { return op; }
    /**
     * An op passes every check here, including permissions whose default is false, which Bukkit
     * withholds from ops unless granted.
     */
    @Override public boolean hasPermission(String permission) { return op || StandinServer.get().defaultPermission(permission); }

    /**
     * Messages are printed to the host's console rather than sent to a client, so nothing reaches
     * a player's chat.
     */
    @Override public void sendMessage(String message) { print("[to " + name + "] " + message); }
    @Override public void sendMessage(Component message) { sendMessage(plain(message)); }
    @Override public void sendRawMessage(String message) { sendMessage(message); }
    @Override public void sendActionBar(Component message) { print("[action bar to " + name + "] " + plain(message)); }

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public int getFoodLevel() { return foodLevel; }
    @Override public void setFoodLevel(int value) { foodLevel = Math.max(0, Math.min(20, value)); }
    @Override public float getSaturation() { return saturation; }
    @Override public void setSaturation(float value) { saturation = Math.max(0, Math.min(foodLevel, value)); }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float value) { exp = value; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int value) { level = value; }

    /** Opens the inventory (closing the one open), and prints what it holds so the host user can read it. */
    @Override public InventoryView openInventory(Inventory top) {
        if (openView != null) closeInventory();
        // No InventoryOpenEvent is fired, so unlike Paper no listener can cancel the opening, and
        // this never returns null.
        openView = new View(top, inventory, this);
        print("[" + name + " opened an inventory of " + top.getSize() + " slots] "
                + (top instanceof StandinInventory standin ? standin.describe() : ""));
        return openView;
    }

    @Override public void closeInventory() {
        if (openView == null) return;
        Inventory top = openView.top();
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, top));
        openView = null;
        print("[" + name + " closed the inventory]");
    }

    /**
     * With nothing open, this returns the player's own inventory as both top and bottom, where
     * Paper gives the player's crafting view with its 2x2 crafting grid on top.
     */
    @Override public InventoryView getOpenInventory() { return openView != null ? openView : new View(inventory, inventory, this); }

    @Override public boolean isConversing() { return conversation != null; }
    @Override public void acceptConversationInput(String input) { if (conversation != null) conversation.acceptInput(input); }
    @Override public boolean beginConversation(Conversation value) { conversation = value; return true; }
    @Override public void abandonConversation(Conversation value) { if (conversation == value) conversation = null; }

    /** Wear and hands are the inventory's armor, held (slot 0) and off-hand slots. */
    @Override protected EntityEquipment createEquipment() {
        return new StandinEquipment() {
            private final int[] slots = {StandinPlayerInventory.HELMET, StandinPlayerInventory.CHESTPLATE, StandinPlayerInventory.LEGGINGS,
                    StandinPlayerInventory.BOOTS, StandinPlayerInventory.MAIN_HAND, StandinPlayerInventory.OFF_HAND};
            @Override protected ItemStack get(int slot) { return inventory.getItem(slots[slot]); }
            @Override protected void set(int slot, ItemStack item) { inventory.setItem(slots[slot], item); }
        };
    }

    @Override protected boolean takesDamage() { return online && (gameMode == GameMode.SURVIVAL || gameMode == GameMode.ADVENTURE); }

    @Override protected List<ItemStack> deathDrops() {
        if (Boolean.TRUE.equals(world.getGameRuleValue(GameRule.KEEP_INVENTORY))) return List.of();
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) if (item != null) drops.add(item);
        inventory.clear();
        return drops;
    }

    @Override protected EntityDeathEvent deathEvent(DamageSource source, List<ItemStack> drops) {
        Object killer = source.getCausingEntity();
        // The death line is printed while the event is built, before any listener runs. A death
        // message that a listener sets or clears therefore has no effect here, unlike Paper, which
        // broadcasts the event's message.
        print(name + (killer instanceof org.bukkit.entity.Entity entity ? " was slain by " + entity.getName() : " died"));
        return new PlayerDeathEvent(this, source, drops);
    }

    /** Players don't leave on death: they respawn on their next tick, as a client does after the death screen. */
    @Override protected void afterDeath() { respawnPending = true; }
    @Override protected void act() { if (respawnPending) respawn(); }

    /** Health and food restored, PlayerRespawnEvent at the main world's spawn, then there. */
    private void respawn() {
        respawnPending = false;
        dead = false;
        health = getMaxHealth();
        foodLevel = 20;
        saturation = 5;
        fireTicks = 0;
        List<World> worlds = Bukkit.getWorlds();
        World home = worlds.isEmpty() ? world : worlds.get(0);
        // The respawn point is always the main world's spawn; Paper offers a valid bed or respawn
        // anchor first.
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, home.getSpawnLocation());
        Bukkit.getPluginManager().callEvent(event);
        teleport(event.getRespawnLocation());
    }
}
