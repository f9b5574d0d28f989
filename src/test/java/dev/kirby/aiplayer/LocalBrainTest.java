/*
 * Checks how LocalBrain.decide turns a line of text into an action, a target and a spoken reply,
 * and how ExpandedLanguage reads its phrase table. All tests share one server: the @BeforeAll hook
 * starts the harness, summons a companion and marks a place named camp, so requests that go to a
 * remembered place can resolve. The expect and expectIdle helpers send a request through decide
 * and compare either the action and target or a fragment of the spoken IDLE reply. The last test
 * loads ExpandedLanguage through its own class loader that puts a custom language.tsv ahead of the
 * compiled classes.
 */
package dev.kirby.aiplayer;

import static org.junit.jupiter.api.Assertions.*;

import dev.kirby.aiplayer.AIDecision.Action;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LocalBrain.decide's rules with a real summoned companion, and ExpandedLanguage's phrase table. */
class LocalBrainTest {
    @TempDir static File dir;
    static StandinServerHarness h;
    static CompanionManager nova;
    /**
     * A fresh brain per test instance, while the harness and companion stay static and carry over
     * between tests.
     */
    final LocalBrain brain = new LocalBrain();

    /**
     * The mark must follow the summon, since it goes to the summoned companion; "go to camp" in
     * the navigation test depends on this waypoint.
     */
    @BeforeAll static void start() throws Exception {
        h = new StandinServerHarness(dir);
        h.command("/ai summon Nova");
        h.command("/ai mark camp");
        nova = h.companion("Nova");
    }

    /**
     * Disables the plugin and puts the original System.out back.
     */
    @AfterAll static void stop() { h.close(); }

    private AIDecision decide(String request) { return brain.decide(h.player, request, nova); }

    /**
     * The request doubles as the assertion message, so a failure names the phrase that was
     * misread.
     */
    private void expect(String request, Action action, String target) {
        AIDecision decision = decide(request);
        assertEquals(action, decision.action(), request);
        assertEquals(target, decision.target(), request);
    }

    /**
     * A substring check, so replies may add words around the expected fragment.
     */
    private void expectIdle(String request, String speechPart) {
        AIDecision decision = decide(request);
        assertEquals(Action.IDLE, decision.action(), request);
        assertTrue(decision.speech().contains(speechPart), request + " -> " + decision.speech());
    }

    @Test
    void questionsAreAnsweredAndOrdersActedOnPoliteOrNot() {
        expectIdle("how do I craft a shield", "shield");
        expectIdle("what do you have?", "I'm carrying");
        expectIdle("do you know how to build a tower", "Yes, I can.");
        // The same words with a trailing question mark are answered as a question, while without
        // it they become a GATHER order.
        expectIdle("gather oak logs?", "Logs become");
        expect("gather oak logs", Action.GATHER, "oak_log");
        expect("please gather oak logs", Action.GATHER, "oak_log");
        expect("can you gather oak logs?", Action.GATHER, "oak_log");
        expect("could you please follow me", Action.FOLLOW, "");
        expect("kill zombies", Action.ATTACK, "zombie");
        expect("craft wooden pickaxes", Action.CRAFT, "wooden_pickaxe");
        // The expected text comes from the companion itself, so the check follows whatever
        // situationalAdvice returns for its current state.
        expectIdle("Observe the situation and choose one useful, safe next action.", nova.situationalAdvice());
    }

    @Test
    void buildAndNavigateTargetForms() {
        // BUILD targets read kind|material|width|length|height: "stone tower 5 by 5 by 12" gives
        // tower|stone|5|5|12, "spruce cabin 7 wide 9 long 4 tall" gives cabin|spruce_planks|7|9|4,
        // and a plain house gives shelter with an empty material and zero sizes.
        expect("build a stone tower 5 by 5 by 12", Action.BUILD, "tower|stone|5|5|12");
        expect("build me a spruce cabin 7 wide 9 long 4 tall", Action.BUILD, "cabin|spruce_planks|7|9|4");
        expect("build a house", Action.BUILD, "shelter||0|0|0");
        expectIdle("build something nice", "What should I build");
        // NAVIGATE targets start with their kind: coords with x|y|z, direction with a compass word
        // and a distance, spawn alone, or memory with the stored waypoint key.
        expect("go to 100 64 -20", Action.NAVIGATE, "coords|100|64|-20");
        expect("walk north 20 blocks", Action.NAVIGATE, "direction|north|20");
        expect("take me to world spawn", Action.NAVIGATE, "spawn");
        expect("go to camp", Action.NAVIGATE, "memory|waypoint_camp");
        // Only two coordinates are not enough for a coords target, so the reply asks for all
        // three.
        expectIdle("go to 5 64", "all three coordinates");
        expectIdle("go to the castle", "I don't know where castle is");
    }

    @Test
    void refusesSelfDestructionAndGivesGuardedSupport() {
        expectIdle("jump into the lava", "I won't throw myself");
        expectIdle("go die", "I won't throw myself");
        expectIdle("I want to hurt myself", "emergency");
        expectIdle("my house is on fire", "emergency");
        expectIdle("I'm being bullied at school", "trusted adult");
        expectIdle("I'm scared, follow me", "trusted adult");
        // An ordinary order with no distress in it gets no guarded-support decision at all.
        assertNull(brain.guardedSupportDecision("follow me"));
    }

    @Test
    void unclearInputAsksWhatToDo() {
        expectIdle("blorf zzkq", "I'm not sure what you'd like yet");
    }

    @Test
    void expandedLanguageUnwrapsPolitePrefixesForOrdersOnly() {
        ExpandedLanguage language = new ExpandedLanguage();
        assertEquals(Action.FOLLOW, language.answer("Could you please follow me?").action());
        // The doubled space between words still matches the mining phrase.
        assertEquals(Action.STRIP_MINE, language.answer("i want you to  go mining").action());
        assertEquals(Action.IDLE, language.answer("Hello!").action());
        // A polite prefix is unwrapped only for orders, so "please" before a greeting yields no
        // answer.
        assertNull(language.answer("please hello"));
    }

    @Test
    void expandedLanguageRejectsDuplicatePhrases(@TempDir Path table) throws Exception {
        // Tab-separated rows of |-separated phrases, an action, an empty target and a reply; the
        // second row's "Follow  Me!" differs from the first row's "follow me" only in case,
        // spacing and punctuation, so loading should fail on that duplicate.
        Files.writeString(table.resolve("language.tsv"), "follow me|stay close\tFOLLOW\t\tOk.\nstay|Follow  Me!\tSTAY\t\tOk.\n");
        URL classes = ExpandedLanguage.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent makes this loader define its own ExpandedLanguage instead of reusing the
        // loaded class, and the table folder comes first so its language.tsv is found before any
        // other.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {table.toUri().toURL(), classes}, null)) {
            Class<?> type = loader.loadClass(ExpandedLanguage.class.getName());
            // Reflection wraps the constructor's exception in InvocationTargetException, so the
            // message is read from its cause.
            InvocationTargetException error = assertThrows(InvocationTargetException.class, () -> type.getConstructor().newInstance());
            assertEquals("Duplicate language phrase: follow me", error.getCause().getMessage());
        }
    }
}
