/*
 * Builds a catalog of borrowable abilities from a bundled JSON file when the class loads, and
 * routes a borrowed ability id to the handler of its power. Each entry records the hotkey slot and
 * Shift modifier parsed from the catalog's binding text. Abilities without a slot get a special
 * kind instead.
 */
package com.selvonex.selvonex;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

/** Ability catalog entries that Theft can borrow, with their hotkey and Shift modifier. */
public final class TheftAbilities {
	public record Entry(String id, String name, int key, boolean sneak, String special) {}
	/**
	 * Keyed by power.ability id and kept in catalog order.
	 */
	public static final Map<String, Entry> ALL = new LinkedHashMap<>();
	static {
		// Any read or parse failure becomes an ExceptionInInitializerError, so the class fails to
		// load.
		try (InputStream in = TheftAbilities.class.getResourceAsStream("/assets/selvonex/ability_catalog.json")) {
			JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			// Theft's own abilities are skipped, so they never enter the catalog.
			root.entrySet().forEach(power -> { if (power.getKey().equals("theft")) return; for (JsonElement v : power.getValue().getAsJsonArray()) {
				// Each row is [ability, name, binding], and only the text before " / " counts;
				// e.g. "Hold Shift+X / ..." becomes Shift+X, which gives sneak true and key 2.
				JsonArray a = v.getAsJsonArray(); String id = power.getKey()+"."+a.get(0).getAsString(); String binding = a.get(2).getAsString(); String primary = binding.split(" / ")[0].replace("Hold ", "").replace(" toggles", ""); boolean shift = primary.startsWith("Shift+"); String k = primary.replace("Shift+", "");
				// Z to V map to keys 1 to 4. An entry with no key becomes flight, jump or crawl by
				// its suffix, except explosion.last_stand.
				int key = switch(k) { case "Z" -> 1; case "X" -> 2; case "C" -> 3; case "V" -> 4; default -> 0; }; String special = id.equals("explosion.last_stand") ? "last_stand" : key != 0 ? "" : id.endsWith(".flight") ? "flight" : id.endsWith(".jump") ? "jump" : "crawl";
				ALL.put(id, new Entry(id, a.get(1).getAsString(), key, shift, special)); } });
		} catch (Exception e) { throw new ExceptionInInitializerError(e); }
	}
	private TheftAbilities() {}
	public static void invoke(ServerPlayer p, String id) {
		Entry a = ALL.get(id); if (a == null) return;
		if (!a.special().isEmpty()) { PropertyTheft.special(p, a); return; }
		if (id.equals("frostfire.jet")) { PropertyTheft.renewJet(p); FrostfireAbilityHandler.handleFireJetChannel(p, true); return; }
		// The power prefix is the part before the first dot, which every catalog id has.
		AbilityPacket packet = new AbilityPacket(a.key(), a.sneak()); switch (id.substring(0, id.indexOf('.'))) {
			case "space" -> SpaceAbilityHandler.handlePacket(packet, p); case "reality" -> RealityAbilityHandler.handlePacket(packet, p);
			case "frostfire" -> FrostfireAbilityHandler.handlePacket(packet, p); case "explosion" -> ExplosionRuntime.key(p, packet); case "earth" -> EarthAbilityHandler.handlePacket(packet, p);
			case "assembly" -> AssemblyRuntime.borrow(p, id);
			case "time" -> TimeAbilityHandler.handlePacket(packet, p); case "status" -> StatusAbilityHandler.handlePacket(packet, p); case "punch" -> PunchAbilityHandler.handlePacket(packet, p);
			// Judge abilities run only with a loan to this player for this id that holds a rule;
			// key - 1 turns slot 1..4 into 0..3.
			case "spider" -> SpiderAbilityHandler.handlePacket(packet, p); case "judge" -> { TheftLoan l = PropertyTheft.loans().stream().filter(x -> x.borrower.equals(p.getUUID()) && x.ability.equals(id) && x.judgeRule != null).findFirst().orElse(null); if (l != null) JudgeRuntime.borrowed(p, a.key()-1, l.judgeRule); }
			default -> {}
		}
	}
}
