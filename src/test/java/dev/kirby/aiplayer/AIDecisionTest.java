/*
 * Checks how AIDecision normalises its inputs, by collapsing whitespace, defaulting nulls and
 * capping lengths, and that parseAction maps unknown or null names to IDLE.
 */
package dev.kirby.aiplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AIDecisionTest {
    @Test
    void cleansSpeechTargetAndMemory() {
        // The newline and carriage return collapse to single spaces and are trimmed. The null
        // action becomes IDLE, the 100-character target is cut to 80, and the null memory becomes
        // "".
        AIDecision decision = new AIDecision("  hello\nthere\r ", null, "x".repeat(100), null);
        assertEquals("hello there", decision.speech());
        assertEquals(AIDecision.Action.IDLE, decision.action());
        assertEquals(80, decision.target().length());
        assertEquals("", decision.memory());
        // Speech is capped at 320 characters and memory at 180.
        assertEquals(320, new AIDecision("y".repeat(400), AIDecision.Action.GATHER, "", "z".repeat(200)).speech().length());
        assertEquals(180, new AIDecision("", AIDecision.Action.GATHER, "", "z".repeat(200)).memory().length());
    }

    @Test
    void parsesActionsIgnoringCaseAndFallsBackToIdle() {
        assertEquals(AIDecision.Action.BUILD_ROAD, AIDecision.parseAction("build_road"));
        // Names outside the enum and null both fall back to IDLE instead of throwing.
        assertEquals(AIDecision.Action.IDLE, AIDecision.parseAction("dance"));
        assertEquals(AIDecision.Action.IDLE, AIDecision.parseAction(null));
    }
}
