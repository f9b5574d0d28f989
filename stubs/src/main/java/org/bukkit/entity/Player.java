// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends HumanEntity, OfflinePlayer, org.bukkit.conversations.Conversable {
    PlayerInventory getInventory();
    GameMode getGameMode();
    void setGameMode(GameMode mode);
    int getFoodLevel();
    void setFoodLevel(int level);
    float getSaturation();
    void setSaturation(float saturation);
    float getExp();
    void setExp(float exp);
    int getLevel();
    void setLevel(int level);
    InventoryView openInventory(Inventory inventory);
    void closeInventory();
    InventoryView getOpenInventory();
    void sendActionBar(Component message);
}
