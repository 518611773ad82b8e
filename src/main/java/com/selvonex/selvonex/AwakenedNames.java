/*
 * Loads a bundled JSON array once into an immutable pool of 1 to 256 unique names and maps UUIDs
 * onto it. forId and choose both start at the UUID's hashCode modulo the pool size, so the same id
 * always lands on the same starting name. choose then probes forward, wrapping around, past names
 * that are already used. restore keeps a saved name only if it passes valid.
 */
package com.selvonex.selvonex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/** Loads and restores the finite, unique Awakened names. */
public final class AwakenedNames {
	private static final List<String> NAMES;

	static {
		// Any failure here surfaces as an ExceptionInInitializerError when the class is first
		// used: a missing resource, JSON that is not an array, a non-string element, a bad or
		// repeated name, or a count outside the allowed range.
		try (InputStream input = AwakenedNames.class.getResourceAsStream("/assets/selvonex/awakened_names.json")) {
			if (input == null) {
				throw new IllegalStateException("Missing Awakened names");
			}
			JsonArray array = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonArray();
			ArrayList<String> names = new ArrayList<>();
			for (JsonElement element : array) {
				String name = element.getAsString();
				if (!valid(name) || names.contains(name)) {
					throw new IllegalStateException("Invalid or repeated Awakened name: " + name);
				}
				names.add(name);
			}
			if (names.isEmpty() || names.size() > 256) {
				throw new IllegalStateException("Invalid Awakened name pool size");
			}
			NAMES = List.copyOf(names);
		} catch (Exception error) {
			throw new ExceptionInInitializerError(error);
		}
	}

	/**
	 * The list comes from List.copyOf, so callers cannot modify it.
	 */
	public static List<String> all() {
		return NAMES;
	}

	public static boolean valid(String name) {
		// A letter followed by up to 15 letters, digits or underscores, so 1 to 16 characters in
		// all; null is invalid.
		return name != null && name.matches("[A-Za-z][A-Za-z0-9_]{0,15}");
	}

	/** Stable fallback name derived from the id's hash. */
	public static String forId(UUID id) {
		// floorMod keeps the index non-negative for negative hash codes; for example, hash -7 with
		// 5 names gives index 3.
		return NAMES.get(Math.floorMod(id.hashCode(), NAMES.size()));
	}

	/** First unused name in the chain starting at the id's fallback; the fallback itself if all are used. */
	public static String choose(UUID id, Collection<String> used) {
		int first = Math.floorMod(id.hashCode(), NAMES.size());
		for (int i = 0; i < NAMES.size(); i++) {
			// Wraps around the pool: with 5 names and first at 3, the candidates are indices 3, 4,
			// 0, 1 and 2.
			String candidate = NAMES.get((first + i) % NAMES.size());
			if (!used.contains(candidate)) {
				return candidate;
			}
		}
		return NAMES.get(first);
	}

	public static String restore(UUID id, JsonElement saved, Collection<String> used) {
		// used is consulted only when the saved value is absent, not a string, or invalid.
		if (saved != null && saved.isJsonPrimitive() && saved.getAsJsonPrimitive().isString() && valid(saved.getAsString())) {
			return saved.getAsString();
		}
		return choose(id, used);
	}

	/** The saved name if valid, otherwise the id's fallback. */
	public static String profile(UUID id, String saved) {
		return valid(saved) ? saved : forId(id);
	}

	private AwakenedNames() {
	}
}
