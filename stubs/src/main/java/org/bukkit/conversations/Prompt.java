// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.conversations;

public interface Prompt {
    Prompt END_OF_CONVERSATION = null;

    String getPromptText(ConversationContext context);
    boolean blocksForInput(ConversationContext context);
    Prompt acceptInput(ConversationContext context, String input);
}
