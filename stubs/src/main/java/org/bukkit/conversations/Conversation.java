// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.conversations;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** One prompt chain for one Conversable: each input line goes to the current prompt until it ends. */
public class Conversation {
    private final Plugin plugin;
    private final Conversable forWhom;
    private final ConversationContext context;
    private final boolean modal, localEcho;
    private final int timeoutSeconds;
    private final String escapeSequence;
    private Prompt current;
    private BukkitTask timeout;
    private boolean active;

    Conversation(Plugin plugin, Conversable forWhom, Prompt first, boolean modal, boolean localEcho, int timeoutSeconds, String escapeSequence) {
        this.plugin = plugin; this.forWhom = forWhom; this.current = first; this.modal = modal; this.localEcho = localEcho;
        this.timeoutSeconds = timeoutSeconds; this.escapeSequence = escapeSequence;
        this.context = new ConversationContext(plugin, forWhom);
    }


    public void begin() {
        if (active || !forWhom.beginConversation(this)) return;
        active = true;
        showPrompt();
        resetTimeout();
    }

    public void acceptInput(String input) {
        if (!active) return;
        if (localEcho) forWhom.sendRawMessage(input);
        if (escapeSequence != null && input.trim().equalsIgnoreCase(escapeSequence)) { abandon(); return; }
        current = current.acceptInput(context, input);
        if (current == Prompt.END_OF_CONVERSATION) abandon();
        else { showPrompt(); resetTimeout(); }
    }

    public void abandon() {
        if (!active) return;
        active = false;
        if (timeout != null) timeout.cancel();
        forWhom.abandonConversation(this);
    }

    /**
     * Every prompt waits for a line here; Bukkit passes at once over a prompt whose blocksForInput
     * is false.
     */
    private void showPrompt() { forWhom.sendRawMessage(current.getPromptText(context)); }

    private void resetTimeout() {
        if (timeout != null) timeout.cancel();
        if (timeoutSeconds > 0) timeout = Bukkit.getScheduler().runTaskLater(plugin, this::abandon, timeoutSeconds * 20L);
    }
}
