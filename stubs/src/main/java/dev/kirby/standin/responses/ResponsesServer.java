// Part of the stand-in for the OpenAI Responses API (the real API can't be had here): a small local
// server answering POST /v1/responses with a decision computed from the PLAYER REQUEST in the input.
package dev.kirby.standin.responses;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ResponsesServer implements AutoCloseable {
    private static final String MARKER = "PLAYER REQUEST";
    private static final Set<String> ACTIONS = Set.of("IDLE", "FOLLOW", "STAY", "COME", "NAVIGATE", "REMEMBER_PLACE",
            "FORGET_PLACE", "EXPLORE", "GUARD", "GATHER", "SCAVENGE", "CRAFT", "SMELT", "REPAIR", "ORGANIZE", "EQUIP",
            "SOCIALIZE", "BUILD", "BUILD_ROAD", "LIGHT_AREA", "FARM", "STRIP_MINE", "SURVIVE", "HUSBANDRY",
            "HUNT_ANIMALS", "ATTACK", "RAID", "PLACE_TORCH", "PLACE_UTILITY", "GIVE_ITEM");
    private static final Map<String, String> VERBS = Map.ofEntries(
            Map.entry("follow", "FOLLOW"), Map.entry("come", "COME"), Map.entry("stay", "STAY"), Map.entry("wait", "STAY"),
            Map.entry("navigate", "NAVIGATE"), Map.entry("remember", "REMEMBER_PLACE"), Map.entry("forget", "FORGET_PLACE"),
            Map.entry("explore", "EXPLORE"), Map.entry("wander", "EXPLORE"), Map.entry("guard", "GUARD"),
            Map.entry("protect", "GUARD"), Map.entry("defend", "GUARD"), Map.entry("gather", "GATHER"),
            Map.entry("mine", "GATHER"), Map.entry("collect", "GATHER"), Map.entry("chop", "GATHER"),
            Map.entry("scavenge", "SCAVENGE"), Map.entry("craft", "CRAFT"), Map.entry("make", "CRAFT"),
            Map.entry("smelt", "SMELT"), Map.entry("cook", "SMELT"), Map.entry("repair", "REPAIR"), Map.entry("fix", "REPAIR"),
            Map.entry("organize", "ORGANIZE"), Map.entry("sort", "ORGANIZE"), Map.entry("equip", "EQUIP"),
            Map.entry("wear", "EQUIP"), Map.entry("socialize", "SOCIALIZE"), Map.entry("build", "BUILD"),
            Map.entry("light", "LIGHT_AREA"), Map.entry("farm", "FARM"), Map.entry("harvest", "FARM"),
            Map.entry("survive", "SURVIVE"), Map.entry("breed", "HUSBANDRY"), Map.entry("tend", "HUSBANDRY"),
            Map.entry("hunt", "HUNT_ANIMALS"), Map.entry("attack", "ATTACK"), Map.entry("kill", "ATTACK"),
            Map.entry("fight", "ATTACK"), Map.entry("raid", "RAID"), Map.entry("give", "GIVE_ITEM"), Map.entry("hand", "GIVE_ITEM"));
    private static final Set<String> WEAK_VERBS = Set.of("go", "walk", "head", "travel");
    private static final Set<String> FILLER = Set.of("a", "an", "the", "some", "please", "me", "us", "my", "to", "for",
            "more", "few", "and", "now", "here", "at", "of", "go");
    private static final List<String> DESIGNS = List.of("shelter", "wall", "bridge", "tower", "platform", "foundation",
            "enclosure", "staircase", "castle", "cabin", "lodge", "tavern", "market_booth", "barn", "gatehouse", "lighthouse",
            "dock", "well", "chapel", "warehouse", "forge", "manor", "library", "town_hall", "barracks", "windmill",
            "fishing_hut", "gazebo", "monument", "arena");
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;

    private ResponsesServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ResponsesServer start(int port) throws IOException { return new ResponsesServer(port); }
    public int port() { return server.getAddress().getPort(); }
    @Override public void close() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        ResponsesServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Responses API stand-in listening on http://127.0.0.1:" + s.port() + "/v1/responses");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Only POST /v1/responses is served; the real API's other routes, such as fetching a
            // stored response by id, get a 404 here.
            if (!"POST".equals(exchange.getRequestMethod()) || !"/v1/responses".equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, error("No such route: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-blank bearer key is accepted, where the real API checks that the key is
            // valid.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
                send(exchange, 401, error("Missing bearer API key in the Authorization header."));
                return;
            }
            JsonObject body;
            String input;
            try {
                body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                // Input must be a single string here, while the real API also takes an array of
                // input items. The model name is never checked and is only echoed back in the
                // reply.
                if (!isString(body, "model") || !isString(body, "input")) throw new IllegalArgumentException("model and input must be strings");
                input = body.get("input").getAsString();
                if (!input.contains(MARKER)) throw new IllegalArgumentException("input has no " + MARKER + " section");
            } catch (RuntimeException exception) {
                send(exchange, 400, error("Invalid request body: " + exception.getMessage()));
                return;
            }
            int start = input.indexOf('\n', input.indexOf(MARKER));
            JsonObject decision = decide(start < 0 ? "" : input.substring(start + 1).trim());
            JsonObject part = new JsonObject();
            part.addProperty("type", "output_text");
            // The reply text is the decision serialized as JSON. It is not generated by any model.
            part.addProperty("text", gson.toJson(decision));
            part.add("annotations", new JsonArray());
            JsonArray content = new JsonArray(); content.add(part);
            JsonObject message = new JsonObject();
            message.addProperty("id", "msg_" + UUID.randomUUID().toString().replace("-", ""));
            message.addProperty("type", "message"); message.addProperty("status", "completed"); message.addProperty("role", "assistant");
            message.add("content", content);
            JsonArray output = new JsonArray(); output.add(message);
            // The response carries only these fields, with no usage counts or the other fields the
            // real API returns.
            JsonObject response = new JsonObject();
            response.addProperty("id", "resp_" + UUID.randomUUID().toString().replace("-", ""));
            response.addProperty("object", "response");
            response.addProperty("created_at", System.currentTimeMillis() / 1000);
            response.addProperty("status", "completed");
            response.addProperty("model", body.get("model").getAsString());
            response.add("output", output);
            send(exchange, 200, response);
        }
    }

    /** Finds the first action name or verb in the request; the words after it become the target. */
    static JsonObject decide(String request) {
        String[] raw = request.replaceAll("[^A-Za-z0-9_|\\-\\s]", " ").trim().split("\\s+");
        String action = null;
        int at = -1;
        for (int i = 0; i < raw.length && action == null; i++) {
            String word = raw[i].toLowerCase(Locale.ROOT);
            String pair = i + 1 < raw.length ? (word + "_" + raw[i + 1]).toUpperCase(Locale.ROOT) : "";
            if (ACTIONS.contains(pair)) { action = pair; at = i + 1; }
            else if (ACTIONS.contains(word.toUpperCase(Locale.ROOT))) { action = word.toUpperCase(Locale.ROOT); at = i; }
            else if (VERBS.containsKey(word)) { action = VERBS.get(word); at = i; }
        }
        for (int i = 0; i < raw.length && action == null; i++) {
            if (WEAK_VERBS.contains(raw[i].toLowerCase(Locale.ROOT))) { action = "NAVIGATE"; at = i; }
        }
        List<String> words = new ArrayList<>();
        for (int i = at + 1; action != null && i < raw.length; i++) {
            if (!FILLER.contains(raw[i].toLowerCase(Locale.ROOT))) words.add(action.equals("RAID") ? raw[i] : raw[i].toLowerCase(Locale.ROOT));
        }
        if ("GATHER".equals(action) && words.isEmpty() && "mine".equalsIgnoreCase(raw[at])) action = "STRIP_MINE";
        String target = action == null ? "" : target(action, words);
        JsonObject decision = new JsonObject();
        decision.addProperty("speech", action == null || action.equals("IDLE")
                ? "What would you like me to do? I can follow, gather, craft, build, explore, and more."
                : "Okay, I'll try to " + action.toLowerCase(Locale.ROOT).replace('_', ' ') + (target.isEmpty() ? "" : " (" + target + ")") + ".");
        decision.addProperty("action", action == null ? "IDLE" : action);
        decision.addProperty("target", target);
        decision.addProperty("memory", "");
        return decision;
    }

    private static String target(String action, List<String> words) {
        if (words.size() == 1 && words.get(0).contains("|")) return words.get(0);
        List<String> numbers = new ArrayList<>(), names = new ArrayList<>();
        for (int i = 0; i < words.size(); i++) {
            String word = words.get(i);
            if (word.matches("\\d+(x\\d+)+")) numbers.addAll(List.of(word.split("x"))); // 5x5x8
            else if (!(List.of("by", "x").contains(word) && i > 0 && words.get(i - 1).matches("\\d+"))) // 5 by 5 by 8
                (word.matches("-?\\d+") ? numbers : names).add(word);
        }
        switch (action) {
            case "GATHER", "CRAFT", "GIVE_ITEM" -> {
                if (names.size() > 1) {
                    String last = names.get(names.size() - 1);
                    if (last.length() > 3 && last.endsWith("s") && !last.endsWith("ss")) names.set(names.size() - 1, last.substring(0, last.length() - 1));
                }
                return String.join("_", names);
            }
            case "BUILD" -> {
                String design = null;
                for (int i = 0; i < names.size() && design == null; i++) {
                    String pair = i + 1 < names.size() ? names.get(i) + "_" + names.get(i + 1) : "";
                    if (DESIGNS.contains(pair)) { design = pair; names.remove(i + 1); names.remove(i); }
                    else if (DESIGNS.contains(names.get(i))) design = names.remove(i);
                }
                if (design == null) { design = names.isEmpty() ? "shelter" : String.join("_", names); names.clear(); }
                StringBuilder built = new StringBuilder(design).append('|').append(String.join("_", names));
                for (int i = 0; i < 3; i++) built.append('|').append(i < numbers.size() ? numbers.get(i) : "0");
                return built.toString();
            }
            case "NAVIGATE" -> {
                if (numbers.size() == 3) return "coords|" + String.join("|", numbers);
                for (String direction : List.of("north", "south", "east", "west")) {
                    if (names.contains(direction)) return "direction|" + direction + "|" + (numbers.isEmpty() ? "32" : numbers.get(0));
                }
                if (names.contains("spawn")) return "spawn";
                return names.isEmpty() ? "" : "memory|" + String.join("_", names);
            }
            case "REMEMBER_PLACE", "FORGET_PLACE" -> {
                int cut = Math.max(names.lastIndexOf("as"), Math.max(names.lastIndexOf("called"), names.lastIndexOf("named")));
                List<String> place = new ArrayList<>(names.subList(cut + 1, names.size()));
                place.removeAll(List.of("this", "that", "place", "spot"));
                return String.join("_", place.isEmpty() ? names : place);
            }
            default -> { return String.join(action.equals("RAID") ? " " : "_", names); }
        }
    }

    private static boolean isString(JsonObject object, String member) {
        JsonElement value = object.get(member);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        // The error holds only a message, where the real API's error object also has type, param
        // and code.
        JsonObject root = new JsonObject();
        root.add("error", error);
        return root;
    }

    private void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
