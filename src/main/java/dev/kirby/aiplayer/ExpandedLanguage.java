/*
 * Builds a fixed lookup from canned player phrases to ready-made decisions, read once from a
 * bundled tab-separated resource in the constructor. It answers chat lines by normalizing them and
 * matching exactly, with a second try after one polite lead-in is stripped. A malformed row, an
 * unknown action name or a repeated phrase makes the constructor throw, so a bad resource fails at
 * load rather than at lookup.
 */
package dev.kirby.aiplayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Natural-language phrase variants loaded from language.tsv and mapped to actions. */
public final class ExpandedLanguage {
    private final Map<String, AIDecision> phrases = new LinkedHashMap<>();

    public ExpandedLanguage() {
        InputStream stream = ExpandedLanguage.class.getResourceAsStream("/language.tsv");
        if (stream == null) throw new IllegalStateException("Missing bundled language.tsv");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                // The -1 limit keeps trailing empty columns, so a row with an empty speech still
                // has four fields: phrases joined by |, action name, target and speech.
                String[] fields = line.split("\t", -1);
                if (fields.length != 4) throw new IllegalStateException("Invalid language row");
                AIDecision decision = new AIDecision(fields[3], AIDecision.Action.valueOf(fields[1]), fields[2], "");
                for (String phrase : fields[0].split("\\|")) {
                    String key = canonical(phrase);
                    // Every phrase of a row shares one decision instance, and phrases that become
                    // equal after canonical() count as duplicates.
                    if (phrases.putIfAbsent(key, decision) != null) {
                        throw new IllegalStateException("Duplicate language phrase: " + key);
                    }
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read language expansion", exception);
        }
    }

    public AIDecision answer(String input) {
        String text = canonical(input);
        AIDecision exact = phrases.get(text);
        if (exact != null) return exact;
        // The alternatives are tried in order, so "can you please follow me" matches the longer
        // "can you please " first and becomes "follow me". Only one prefix is removed.
        String unwrapped = text.replaceFirst("^(?:please |can you please |could you please |can you |could you |would you |will you |i need you to |i want you to )", "");
        AIDecision candidate = phrases.get(unwrapped);
        // A stripped match is used only when it carries a real action, so a polite wrapper around
        // an IDLE phrase yields null.
        return candidate != null && candidate.action() != AIDecision.Action.IDLE ? candidate : null;
    }

    /** Returns an immutable copy of all phrase mappings. */
    public Map<String, AIDecision> examples() {
        // The copy cannot be modified, but unlike the backing LinkedHashMap it does not promise
        // the file's order when iterated.
        return Map.copyOf(phrases);
    }

    public int size() { return phrases.size(); }

    private static String canonical(String input) {
        // Example: "Follow  me!! " is lowercased, loses the trailing run of punctuation and
        // spaces, and has its whitespace collapsed to "follow me".
        return (input == null ? "" : input).toLowerCase(Locale.ROOT)
                .replace('’', '\'').replaceAll("[!?.,]+\\s*$", "").replaceAll("\\s+", " ").trim();
    }
}
