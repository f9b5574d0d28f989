// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.conversations;

public interface Conversable {
    boolean isConversing();
    void acceptConversationInput(String input);
    boolean beginConversation(Conversation conversation);
    void abandonConversation(Conversation conversation);
    void sendRawMessage(String message);
}
