// Part of the stand-in for the Paper server API (paper-api is not served here).
package org.bukkit.conversations;

public abstract class ValidatingPrompt implements Prompt {
    @Override public boolean blocksForInput(ConversationContext context) { return true; }

    @Override public Prompt acceptInput(ConversationContext context, String input) {
        if (isInputValid(context, input)) return acceptValidatedInput(context, input);
        String failed = getFailedValidationText(context, input);
        // Sent as given; Bukkit colours this text red.
        if (failed != null) context.getForWhom().sendRawMessage(failed);
        return this;
    }

    protected abstract boolean isInputValid(ConversationContext context, String input);
    protected abstract Prompt acceptValidatedInput(ConversationContext context, String input);
    protected String getFailedValidationText(ConversationContext context, String invalidInput) { return null; }
}
