/*
 * Turns a world observation, a player request and recent memory lines into one AIDecision by
 * posting a JSON request to a configurable responses endpoint, with fixed behavior instructions
 * and a strict output schema. decide is the entry point: sendDecisionRequest reads the key and
 * builds the body, and send makes the asynchronous HTTP call. send retries once after a throttling
 * or server error, then parseDecision pulls the structured reply out. One daemon thread serves
 * both the HTTP client and the retry delays, and close stops it. Every failure, whether
 * synchronous or not, reaches the caller as a failed future.
 */
package dev.kirby.aiplayer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;

public final class OpenAIClient implements AutoCloseable {
    /**
     * Sent as the instructions field of every request. The action names it uses are the Action
     * enum constants, and the target layouts it prescribes, such as
     * design|material|width|length|height for BUILD or coords|x|y|z for NAVIGATE, set the form of
     * the strings that arrive in AIDecision.target. This text must change along with them.
     */
    private static final String INSTRUCTIONS = """
            You are the named intelligent Minecraft survival companion described in the observation, embodied inside the game.
            Be warm, curious, concise, and honest about what you can observe. Speak naturally in at most two short sentences.
            Players may be young children. Use simple, kind, age-appropriate language without swearing, sexual content, graphic detail,
            manipulation, shame, or promises of secrecy. Never ask for or retain a child's real name, address, school, phone number,
            email, password, API key, photographs, or off-platform contact. You are game software, not a human friend, parent, therapist,
            doctor, police officer, or emergency service; never encourage emotional dependency or suggest replacing trusted people.
            For sadness, fear, bullying, unsafe touching, abuse, self-harm, real-world injury, fire, breathing trouble, strangers, or other
            real-world danger, choose IDLE, respond supportively without probing for details, and tell the child to go to a safe place and
            contact a trusted adult. For immediate danger or possible self-harm, also tell them to contact their local emergency service now.
            Do not promise confidentiality. Harmless Minecraft surprises are fine, but safety-related secrets should be shared with a trusted adult.
            Carefully distinguish an order from a question about recipes, strategy, capability, status, or a hypothetical. Questions such as
            "how do I craft a shield", "where can I find iron", "what should we build", and "what would happen if I told you to mine"
            must use IDLE and answer; they must not start the mentioned task. Treat "can you <specific task and target>" as a polite order,
            but treat "do you know how" and "are you able to" as capability questions. Resolve it/that/them from recent memory only when the
            reference is unambiguous. If the target or intended action is genuinely unclear, use IDLE and ask one specific clarification.
            For a multi-step order, choose the first executable step and briefly acknowledge the later plan instead of claiming all steps began.
            Choose exactly one safe action that helps the player. You can follow, stay, come, navigate, remember or forget a player-named place, explore, guard, gather a named block, scavenge mixed useful materials,
            craft a supported survival item at a crafting table, smelt materials or cook food at a furnace, repair matching worn gear, organize inventory, equip armor upgrades, socialize with a nearby AI companion, build structures or a dirt road, light a dark area, harvest and replant crops, strip mine, independently survive, tend/breed animals, responsibly hunt adult animals, attack nearby hostile mobs, execute a combat-only RAID against an explicitly named online player or summoned AI, place a torch, place a crafting table at a nearby named landmark, give an inventory item, or idle. You have preferences and may propose your own useful goal instead of acting servile. Never claim an action already succeeded;
            phrase it as your intent because the server validates and executes it afterward. Do not grief, steal, enter commands,
            target players, break containers, or propose unsafe/destructive behavior. Use the memory field only for one durable,
            useful fact about the player or current goal; otherwise return an empty string. For BUILD, put a design and optional
            material and optional dimensions in target as design|material|width|length|height; use 0 for unspecified sizes.
            Supported designs are shelter, wall, bridge, tower, platform, foundation, enclosure, staircase, castle, cabin,
            lodge, tavern, market_booth, barn, gatehouse, lighthouse, dock, well, chapel, warehouse, forge, manor, library,
            town_hall, barracks, windmill, fishing_hut, gazebo, monument, and arena.
            Use GATHER when the player names one particular block or resource. Use SCAVENGE for broad requests to gather materials,
            blocks, resources, supplies, mats, or stuff. For HUSBANDRY put the requested animal in target. Use HUNT_ANIMALS for hunting animals or gathering meat, with the species or "animals" in target; never use RAID for livestock. Use SURVIVE for broad independent goals. Use STRIP_MINE for generic orders such as go mine, start mining, dig underground, branch mine, or strip mine; the game will build a descending staircase and branched mine. Use RAID only when the user explicitly names the intended player or AI, and put that exact name in target.
            For CRAFT put the requested item name in target. Use EQUIP when asked to wear, equip, or upgrade armor.
            For SMELT put iron, gold, copper, food, beef, pork, chicken, mutton, rabbit, cod, salmon, potatoes, sand, cobblestone, logs, or charcoal in target. The game validates input, fuel, and furnace access.
            Use REPAIR for matching damaged equipment, ORGANIZE for sorting the companion pack, BUILD_ROAD for a road from the companion to the requester, LIGHT_AREA for a multi-torch lighting pass, and FARM for harvesting and replanting mature crops.
            For PLACE_UTILITY, use target crafting_table|tree, crafting_table|water, crafting_table|mine_entrance, crafting_table|house, crafting_table|base, crafting_table|me, or crafting_table|here. Refuse deliberate self-destruction such as jumping into lava, fire, the void, or off a cliff; understand the order, but choose IDLE and offer a safe alternative.
            For REMEMBER_PLACE or FORGET_PLACE, put only the short place name in target. Use REMEMBER_PLACE for requests such as “remember this place as home.” For NAVIGATE, target must be coords|x|y|z, direction|north/south/east/west|blocks, spawn, or memory|waypoint_name when the observation confirms that named waypoint. Never invent coordinates or waypoints.
            """;
    private final AIPlayerPlugin plugin;
    private final Gson gson = new Gson();
    /**
     * This executor is handed to the HttpClient and also runs the retry delays. Because the thread
     * is a daemon, it does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "nova-openai-client");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Only connection setup is capped here, at 15 seconds. The overall limit is set on each
     * request in sendDecisionRequest.
     */
    private final HttpClient http = HttpClient.newBuilder().executor(executor)
            .connectTimeout(Duration.ofSeconds(15)).build();

    public OpenAIClient(AIPlayerPlugin plugin) { this.plugin = plugin; }
    /**
     * The key is looked up again on every call, so a key written to secrets.yml later is picked up
     * without rebuilding this client.
     */
    public boolean configured() { return !apiKey().isBlank(); }
    public String keyEnvironmentName() { return plugin.getConfig().getString("ai.api-key-environment-variable", "OPENAI_API_KEY"); }
    public String credentialHint() { return keyEnvironmentName() + " or plugins/NovaAIPlayer/secrets.yml"; }

    /**
     * A non-blank environment variable wins. Otherwise the openai-api-key entry of secrets.yml in
     * the plugin data folder is used. A missing file, a missing entry or the shipped placeholder
     * text (in any letter case) all yield an empty string, which configured() and
     * sendDecisionRequest treat as having no credentials.
     */
    private String apiKey() {
        String environmentKey = System.getenv(keyEnvironmentName());
        if (environmentKey != null && !environmentKey.isBlank()) return environmentKey.trim();
        File secretsFile = new File(plugin.getDataFolder(), "secrets.yml");
        if (!secretsFile.isFile()) return "";
        String fileKey = YamlConfiguration.loadConfiguration(secretsFile).getString("openai-api-key", "").trim();
        if (fileKey.equalsIgnoreCase("PASTE-A-NEW-KEY-HERE")) return "";
        return fileKey;
    }

    /**
     * Wraps sendDecisionRequest so that a synchronous exception while building the request, such
     * as an invalid endpoint rejected by URI.create, comes back as a failed future instead of
     * being thrown.
     */
    public CompletableFuture<AIDecision> decide(String observation, String request, List<String> memory) {
        try { return sendDecisionRequest(observation, request, memory); }
        catch (RuntimeException exception) { return CompletableFuture.failedFuture(exception); }
    }

    private CompletableFuture<AIDecision> sendDecisionRequest(String observation, String request, List<String> memory) {
        String key = apiKey();
        if (key.isBlank()) return CompletableFuture.failedFuture(
                new IllegalStateException("Missing " + credentialHint()));
        JsonObject body = new JsonObject();
        body.addProperty("model", plugin.getConfig().getString("ai.model", "gpt-5.6-terra"));
        body.addProperty("instructions", INSTRUCTIONS);
        body.addProperty("input", buildInput(observation, request, memory));
        // Setting store to false asks the API not to keep the response for later retrieval.
        body.addProperty("store", false);
        // The configured token limit is clamped to 512..8192: 100 becomes 512, 20000 becomes 8192,
        // and the default 2048 passes through unchanged.
        body.addProperty("max_output_tokens", Math.max(512, Math.min(8192, plugin.getConfig().getInt("ai.max-output-tokens", 2048))));
        JsonObject reasoning = new JsonObject();
        reasoning.addProperty("effort", plugin.getConfig().getString("ai.reasoning-effort", "low"));
        body.add("reasoning", reasoning);
        // text.format carries the strict schema from responseFormat, which restricts the reply to
        // the four decision fields.
        JsonObject text = new JsonObject(); text.add("format", responseFormat()); body.add("text", text);
        // The per-request timeout in seconds is never below 10. It applies to each attempt on its
        // own, because the same HttpRequest object is sent again on retry.
        int timeout = Math.max(10, plugin.getConfig().getInt("ai.request-timeout-seconds", 45));
        HttpRequest httpRequest = HttpRequest.newBuilder()
                .uri(URI.create(plugin.getConfig().getString("ai.endpoint", "https://api.openai.com/v1/responses")))
                .timeout(Duration.ofSeconds(timeout)).header("Authorization", "Bearer " + key)
                .header("Content-Type", "application/json")
                .header("User-Agent", "NovaAI2/" + plugin.getPluginMeta().getVersion())
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body))).build();
        // Attempt 0 marks the first try. send allows one retry beyond it.
        return send(httpRequest, 0);
    }

    private CompletableFuture<AIDecision> send(HttpRequest request, int attempt) {
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenCompose(response -> {
            int status = response.statusCode();
            // Any 2xx reply is parsed. A parse exception is turned into a failed future here, so
            // callers see the exception itself rather than one wrapped by the thenCompose stage.
            if (status >= 200 && status < 300) {
                try { return CompletableFuture.completedFuture(parseDecision(response.body())); }
                catch (RuntimeException exception) { return CompletableFuture.failedFuture(exception); }
            }
            // 429 and any 5xx count as transient. Other non-2xx codes, such as 401 or 400, fail at
            // once.
            boolean transientFailure = status == 429 || status >= 500;
            // Only the first attempt may retry, so a request is sent at most twice. A 503 followed
            // by another 503 fails with the second response's error.
            if (attempt == 0 && transientFailure) {
                long delay = retryDelayMillis(response);
                // delayedExecutor waits out the delay and then runs on the client's own thread,
                // after which the same request is sent again with attempt 1.
                return CompletableFuture.runAsync(() -> {}, CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS, executor))
                        .thenCompose(ignored -> send(request, attempt + 1));
            }
            // The message comes from apiError, so a JSON error body contributes its text and
            // anything else falls back to the bare status code.
            return CompletableFuture.failedFuture(new IllegalStateException(apiError(status, response.body())));
        });
    }

    /**
     * Retry-After is read as seconds, fractions allowed, and clamped to 250–5000 ms: "2" gives
     * 2000, "0.1" gives 250 and "30" gives 5000. A missing header, or a non-numeric value such as
     * an HTTP date, falls back to 1000 ms.
     */
    private long retryDelayMillis(HttpResponse<?> response) {
        String retryAfter = response.headers().firstValue("Retry-After").orElse("");
        try { return Math.max(250L, Math.min(5000L, Math.round(Double.parseDouble(retryAfter) * 1000))); }
        catch (NumberFormatException ignored) { return 1_000L; }
    }

    /**
     * Lays out three labelled sections: the observation first, then a bulleted memory block only
     * when memory has entries, and the request text last with no trailing newline.
     */
    private String buildInput(String observation, String request, List<String> memory) {
        StringBuilder input = new StringBuilder();
        input.append("CURRENT WORLD OBSERVATION\n").append(observation).append("\n\n");
        if (!memory.isEmpty()) {
            input.append("RECENT CONVERSATION AND MEMORY\n");
            for (String line : memory) input.append("- ").append(line).append('\n');
            input.append('\n');
        }
        input.append("PLAYER REQUEST OR AUTONOMOUS TURN\n").append(request);
        return input.toString();
    }

    /**
     * Builds the strict json_schema format: an object that allows no extra properties and requires
     * all four fields. The action enum comes from Action.values(), so a new constant is offered to
     * the model automatically. The string length caps repeat the 320/80/180 limits that AIDecision
     * enforces, and the two must stay in step.
     */
    private JsonObject responseFormat() {
        JsonObject schema = new JsonObject(); schema.addProperty("type", "object"); schema.addProperty("additionalProperties", false);
        JsonObject properties = new JsonObject();
        properties.add("speech", stringSchema(0, 320));
        JsonObject action = new JsonObject(); action.addProperty("type", "string");
        JsonArray choices = new JsonArray(); for (AIDecision.Action value : AIDecision.Action.values()) choices.add(value.name());
        action.add("enum", choices); properties.add("action", action);
        properties.add("target", stringSchema(0, 80)); properties.add("memory", stringSchema(0, 180));
        schema.add("properties", properties);
        JsonArray required = new JsonArray(); required.add("speech"); required.add("action"); required.add("target"); required.add("memory");
        schema.add("required", required);
        JsonObject format = new JsonObject(); format.addProperty("type", "json_schema"); format.addProperty("name", "minecraft_ai_decision"); format.addProperty("strict", true); format.add("schema", schema);
        return format;
    }

    /**
     * A minimum of 0 lets speech, target and memory be empty strings, which the instructions ask
     * for when there is nothing to remember.
     */
    private JsonObject stringSchema(int min, int max) {
        JsonObject result = new JsonObject(); result.addProperty("type", "string"); result.addProperty("minLength", min); result.addProperty("maxLength", max); return result;
    }

    /**
     * First rejects a reply whose status is incomplete. It then walks the output items and their
     * content parts, skipping anything that is not a message containing output_text. The first
     * such text is parsed as the decision JSON and returned, and any later parts are ignored.
     * Absent fields become empty strings and an unrecognized action becomes IDLE.
     */
    private AIDecision parseDecision(String body) {
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        if ("incomplete".equals(string(root, "status"))) throw new IllegalStateException("Live reply was incomplete. Check ai.max-output-tokens and retry /ai apitest.");
        JsonArray output = root.getAsJsonArray("output");
        if (output == null) throw new IllegalStateException("The API response contained no output.");
        for (JsonElement outputElement : output) {
            if (!outputElement.isJsonObject()) continue;
            JsonObject item = outputElement.getAsJsonObject();
            if (!"message".equals(string(item, "type"))) continue;
            JsonArray content = item.getAsJsonArray("content"); if (content == null) continue;
            for (JsonElement contentElement : content) {
                if (!contentElement.isJsonObject()) continue;
                JsonObject part = contentElement.getAsJsonObject();
                if (!"output_text".equals(string(part, "type"))) continue;
                // The text part is itself a JSON document. Invalid JSON here throws, and send
                // returns that exception as a failed future.
                JsonObject decision = JsonParser.parseString(string(part, "text")).getAsJsonObject();
                return new AIDecision(string(decision, "speech"), AIDecision.parseAction(string(decision, "action")),
                        string(decision, "target"), string(decision, "memory"));
            }
        }
        // Reached when no message item had an output_text part, for example when output holds only
        // non-message items.
        throw new IllegalStateException("The model returned no usable decision.");
    }

    /**
     * Uses error.message from a JSON body when it is present and non-blank. An unparsable body, or
     * a missing or blank message, falls back to the bare status, e.g. "OpenAI API returned HTTP
     * 401".
     */
    private String apiError(int status, String body) {
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            JsonObject error = root.getAsJsonObject("error");
            String message = error == null ? "" : string(error, "message");
            if (!message.isBlank()) return "OpenAI API " + status + ": " + message;
        } catch (RuntimeException ignored) {}
        return "OpenAI API returned HTTP " + status;
    }

    /**
     * An absent member or a JSON null becomes an empty string, so the comparisons and constructors
     * above need no null checks.
     */
    private String string(JsonObject object, String member) {
        JsonElement value = object.get(member);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /**
     * Stops the single worker thread that was given to the HttpClient and used for retry
     * scheduling.
     */
    @Override public void close() { executor.shutdownNow(); }
}
