// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.conversations;

import org.bukkit.plugin.Plugin;

public class ConversationFactory {
    private final Plugin plugin;
    private boolean modal = true, localEcho = true;
    private int timeout;
    private String escapeSequence;
    /**
     * Null until withFirstPrompt is called; Bukkit's factory starts with END_OF_CONVERSATION.
     */
    private Prompt firstPrompt;

    public ConversationFactory(Plugin plugin) { this.plugin = plugin; }

    public ConversationFactory withModality(boolean value) { modal = value; return this; }
    public ConversationFactory withLocalEcho(boolean value) { localEcho = value; return this; }
    public ConversationFactory withTimeout(int seconds) { timeout = seconds; return this; }
    public ConversationFactory withEscapeSequence(String value) { escapeSequence = value; return this; }
    public ConversationFactory withFirstPrompt(Prompt prompt) { firstPrompt = prompt; return this; }

    public Conversation buildConversation(Conversable forWhom) {
        return new Conversation(plugin, forWhom, firstPrompt, modal, localEcho, timeout, escapeSequence);
    }
}
