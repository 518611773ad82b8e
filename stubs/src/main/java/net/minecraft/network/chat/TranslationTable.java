// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The en_us strings that translatable text resolves against, read from
 * assets/&lt;namespace&gt;/lang/en_us.json on the classpath the first time a namespace is needed.
 */
public final class TranslationTable {
    private static final Map<String, String> STRINGS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> LOADED = new ConcurrentHashMap<>();

    private TranslationTable() {
    }

    /** Loads one namespace's en_us.json (once). */
    public static void load(String namespace) {
        LOADED.computeIfAbsent(namespace, ns -> {
            String path = "assets/" + ns + "/lang/en_us.json";
            ClassLoader loader = TranslationTable.class.getClassLoader();
            try (InputStream in = loader.getResourceAsStream(path)) {
                if (in == null) return Boolean.FALSE;
                JsonElement root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                if (root instanceof JsonObject object) {
                    object.entrySet().forEach(e -> {
                        if (e.getValue().isJsonPrimitive()) STRINGS.putIfAbsent(e.getKey(), e.getValue().getAsString());
                    });
                }
                return Boolean.TRUE;
            } catch (Exception e) {
                return Boolean.FALSE;
            }
        });
    }

    public static void put(String key, String value) { STRINGS.put(key, value); }

    public static boolean has(String key) {
        ensureLoaded(key);
        return STRINGS.containsKey(key);
    }

    /** The pattern for a key, or the fallback (the key itself when null) when none is known. */
    public static String get(String key, String fallback) {
        ensureLoaded(key);
        String value = STRINGS.get(key);
        return value != null ? value : fallback != null ? fallback : key;
    }

    private static void ensureLoaded(String key) {
        load("minecraft");
        // Keys read "kind.namespace.rest": load the namespace in the second part.
        String[] parts = key.split("\\.");
        if (parts.length > 1) load(parts[1]);
        if (parts.length > 0) load(parts[0]);
    }

    /** Fills %s and %n$s with the arguments' text. */
    public static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { out.append(c); continue; }
            char d = pattern.charAt(i + 1);
            if (d == '%') { out.append('%'); i++; continue; }
            if (d == 's') { out.append(text(args, next++)); i++; continue; }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j > i + 1 && j + 2 < pattern.length() + 1 && pattern.startsWith("$s", j)) {
                out.append(text(args, Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                i = j + 1;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String text(Object[] args, int index) {
        if (index < 0 || index >= args.length) return "";
        Object arg = args[index];
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }
}
