/*
 * Holds one Judge law configuration as an immutable record whose compact constructor rejects any
 * out-of-range field, so every instance has passed those checks. defaults supplies a baseline
 * rule, and json and parse round-trip it through a Gson object under the same seven keys. summary
 * and costScale derive display text and a cost multiplier from the fields.
 */
package com.selvonex.selvonex;

import com.google.gson.JsonObject;

import java.util.List;

// One Judge law with its parameters, validated on construction and
// convertible to and from JSON.
public record JudgeRule(int law, int radius, int seconds, double strength, String targets, String condition, String material) {
	public static final List<String> TARGETS = List.of("Everyone", "Self", "Others", "Players", "Mobs", "Hostiles", "Animals", "Summons");
	public static final List<String> CONDITIONS = List.of("Always", "Night", "Day", "Rain", "Moving", "Stationary", "Below half health", "Above half health");

	public JudgeRule {
		// The result is discarded, so this call matters only for what JudgeCatalog.get does with
		// the law number, and it runs before the range checks.
		JudgeCatalog.get(law);
		// Accepted ranges: radius 4 to 64, seconds 5 to 120, and a finite strength in [1, 20].
		// targets and condition must come from the lists above, and material must be a lowercase
		// namespace:path id of at most 128 characters.
		if (radius < 4 || radius > 64 || seconds < 5 || seconds > 120 || !Double.isFinite(strength) || strength < 1.0 || strength > 20.0 || !TARGETS.contains(targets) || !CONDITIONS.contains(condition) || material == null || material.length() > 128 || !material.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
			throw new IllegalArgumentException("Invalid law parameters");
		}
	}

	public static JudgeRule defaults(int law) {
		return new JudgeRule(law, 16, 20, 4.0, "Everyone", "Always", "minecraft:stone");
	}

	public JsonObject json() {
		var j = new JsonObject();
		j.addProperty("law", law);
		j.addProperty("radius", radius);
		j.addProperty("seconds", seconds);
		j.addProperty("strength", strength);
		j.addProperty("targets", targets);
		j.addProperty("condition", condition);
		j.addProperty("material", material);
		return j;
	}

	public static JudgeRule parse(JsonObject j) {
		// A missing key makes Gson's get return null and the call throw. Present values still pass
		// through the constructor's checks.
		return new JudgeRule(j.get("law").getAsInt(), j.get("radius").getAsInt(), j.get("seconds").getAsInt(), j.get("strength").getAsDouble(), j.get("targets").getAsString(), j.get("condition").getAsString(), j.get("material").getAsString());
	}

	public String name() {
		return JudgeCatalog.get(law).name();
	}

	// One-line description of the law.
	public String summary() {
		return name() + " · " + radius + " blocks · " + seconds + "s · " + targets;
	}

	// Scales with radius, duration and, for laws that use it, strength;
	// clamped to [0.5, 12].
	public double costScale() {
		// Example: radius 32, 80 seconds and strength 6 on a strength law give 2.0 × 2.0 × 1.2 =
		// 4.8.
		double area = radius / 16.0;
		double duration = Math.sqrt(seconds / 20.0);
		double power = JudgeCatalog.usesStrength(law) ? 1.0 + (strength - 1.0) * 0.04 : 1.0;
		return Math.max(0.5, Math.min(12.0, area * duration * power));
	}
}
