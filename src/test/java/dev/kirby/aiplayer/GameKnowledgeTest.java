/*
 * Checks that GameKnowledge.answer resolves free text to a topic despite case and punctuation, a
 * longer phrase or a one-letter typo, and returns null for text with no known topic.
 */
package dev.kirby.aiplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class GameKnowledgeTest {
    private final GameKnowledge knowledge = new GameKnowledge();

    @Test
    void matchesAliasPhraseAndOneLetterTypo() {
        assertEquals("creeper", knowledge.answer("Creeper!").topic());
        assertEquals("nether", knowledge.answer("how do I build a nether portal safely").topic());
        assertEquals("enderman", knowledge.answer("tell me about endermn").topic());
    }

    @Test
    void answersNothingForUnrelatedText() {
        assertNull(knowledge.answer("the quarterly tax figures look fine"));
    }
}
