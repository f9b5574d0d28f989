// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();
    void sendMessage(String message);
    void sendMessage(Component message);
    boolean hasPermission(String permission);
    boolean isOp();
}
