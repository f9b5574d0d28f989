/*
 * Exercises the live-model path end to end. The /setkey conversation stores a key in secrets.yml,
 * /ai live on is refused until a key exists, and /ai apitest and a chat order are answered by a
 * local ResponsesServer. A canned HttpServer then checks OpenAIClient's failure messages and that
 * chat falls back to a local answer. Helpers point the config at local endpoints and tick the
 * harness until asynchronous replies arrive.
 */
package dev.kirby.aiplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import dev.kirby.standin.responses.ResponsesServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J4: key entered privately, live replies on/off, /ai apitest and chat orders through the Responses API replacement. */
class LiveRepliesTest {
    /**
     * Has the shape /setkey accepts, unlike "not-a-key" below.
     */
    private static final String KEY = "sk-test-0123456789012345678901234567890123456789";
    @TempDir Path root;

    @Test
    void keyConversationLiveModeApitestAndChatOrder() throws Exception {
        // Port 0 lets the system pick a free port. Both servers close when the block ends.
        try (ResponsesServer responses = ResponsesServer.start(0);
             StandinServerHarness harness = new StandinServerHarness(root.toFile())) {
            useEndpoint(harness, "http://127.0.0.1:" + responses.port() + "/v1/responses");
            // Live mode stays off while no key is stored.
            assertTrue(harness.command("/ai live on").contains("No API key"));
            assertFalse(harness.plugin.getConfig().getBoolean("ai.use-live-model"));
            // A key given as a command argument is refused with a warning and, as the check below
            // shows, is not stored.
            assertTrue(harness.command("/setkey " + KEY).contains("Never place a key"));
            // A bare /setkey opens a conversation, and "cancel" ends it with the stored value
            // unchanged.
            harness.command("/setkey");
            harness.chat("cancel");
            assertFalse(harness.player.isConversing());
            assertEquals("PASTE-A-NEW-KEY-HERE", storedKey(harness));

            harness.command("/setkey");
            // A malformed entry is refused but keeps the conversation open, so the next chat line
            // is taken as the key.
            assertTrue(harness.chat("not-a-key").contains("does not look like an API key"));
            String typed = harness.chat(KEY);
            assertFalse(typed.contains("<Steve>"), "the key line is not broadcast");
            assertEquals(KEY, storedKey(harness));
            assertTrue(harness.command("/ai live on").contains("Live AI enabled"));
            assertTrue(harness.plugin.getConfig().getBoolean("ai.use-live-model"));

            harness.command("/ai summon Nova");
            StringBuilder printed = new StringBuilder(harness.command("/ai apitest"));
            // The apitest reply arrives later, so the harness is ticked until it is printed.
            tickUntil(harness, printed, () -> printed.toString().contains("API test passed: IDLE"));

            CompanionManager nova = harness.companion("Nova");
            printed.append(harness.chat("Nova, gather oak logs"));
            // The order is decided by the local endpoint. The check that follows confirms the new
            // mode was written to nova.yml.
            tickUntil(harness, printed, () -> nova.mode() == CompanionManager.Mode.GATHER);
            assertTrue(printed.toString().contains("Okay, I'll try to gather (oak_log)"), "the replacement's decision was used");
            assertEquals("GATHER", YamlConfiguration.loadConfiguration(harness.dataFile("companions/nova.yml")).getString("mode"));

            harness.command("/ai live off");
            // Clearing restores the placeholder value in secrets.yml.
            harness.command("/setkey clear");
            assertEquals("PASTE-A-NEW-KEY-HERE", storedKey(harness));
            assertTrue(harness.command("/ai status").contains("API key: not set"));
        }
    }

    @Test
    void clientReportsErrorsIncompleteOrEmptyRepliesAndChatFallsBackToLocal() throws Exception {
        // The request path picks the reply. "/error" returns 401 with an error body, and every
        // other path returns 200. "/nooutput" gets the default body, which has no output field at
        // all.
        HttpServer canned = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        canned.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = path.equals("/error") ? 401 : 200;
            String body = switch (path) {
                case "/error" -> "{\"error\":{\"message\":\"Incorrect API key provided\"}}";
                case "/incomplete" -> "{\"status\":\"incomplete\",\"output\":[]}";
                case "/empty" -> "{\"status\":\"completed\",\"output\":[]}";
                default -> "{\"status\":\"completed\"}";
            };
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        canned.start();
        String base = "http://127.0.0.1:" + canned.getAddress().getPort();
        try (StandinServerHarness harness = new StandinServerHarness(root.toFile())) {
            // Writes the key straight into the file so the client has one without the
            // conversation.
            Files.writeString(harness.dataFile("secrets.yml").toPath(), "openai-api-key: " + KEY + "\n");
            assertEquals("OpenAI API 401: Incorrect API key provided", failure(harness, base + "/error"));
            assertTrue(failure(harness, base + "/incomplete").startsWith("Live reply was incomplete"));
            assertEquals("The API response contained no output.", failure(harness, base + "/nooutput"));
            assertEquals("The model returned no usable decision.", failure(harness, base + "/empty"));

            // With live mode on against the 401 endpoint, "stay here" must still set STAY through
            // the local answer.
            useEndpoint(harness, base + "/error");
            harness.command("/ai live on");
            harness.command("/ai summon Nova");
            StringBuilder printed = new StringBuilder(harness.chat("Nova, stay here"));
            tickUntil(harness, printed, () -> printed.toString().contains("Live AI was unavailable, so Nova answered locally."));
            assertEquals(CompanionManager.Mode.STAY, harness.companion("Nova").mode());
        } finally {
            canned.stop(0);
        }
    }

    /** Points the plugin at a local endpoint, and away from any key in the environment. */
    private static void useEndpoint(StandinServerHarness harness, String endpoint) {
        harness.plugin.getConfig().set("ai.endpoint", endpoint);
        harness.plugin.getConfig().set("ai.api-key-environment-variable", "NOVA_TEST_UNSET_KEY_VARIABLE");
        harness.plugin.saveConfig();
    }

    /**
     * Waits up to 10 seconds. A successful reply is itself an error. A failure is unwrapped to its
     * innermost cause, whose message is returned.
     */
    private static String failure(StandinServerHarness harness, String endpoint) throws Exception {
        useEndpoint(harness, endpoint);
        try (OpenAIClient client = new OpenAIClient(harness.plugin)) {
            client.decide("Safe test world.", "Reply briefly.", List.of()).get(10, TimeUnit.SECONDS);
            throw new AssertionError("expected a failed reply from " + endpoint);
        } catch (ExecutionException failed) {
            Throwable cause = failed;
            while (cause.getCause() != null) cause = cause.getCause();
            return cause.getMessage();
        }
    }

    /**
     * Reloads the file on each call, so it shows what is on disk, not a cached value.
     */
    private static String storedKey(StandinServerHarness harness) {
        return YamlConfiguration.loadConfiguration(harness.dataFile("secrets.yml")).getString("openai-api-key");
    }

    /** The HTTP reply arrives on another thread and comes back through runTask: tick until it shows. */
    private static void tickUntil(StandinServerHarness harness, StringBuilder printed, BooleanSupplier done) throws InterruptedException {
        // Ticks one at a time for at most 200 rounds with a 20 ms pause, collecting all output.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            printed.append(harness.tick(1));
            Thread.sleep(20);
        }
        // On timeout, everything printed so far becomes the failure message.
        assertTrue(done.getAsBoolean(), printed.toString());
    }
}
