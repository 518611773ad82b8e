/*
 * Holds a fixed, immutable catalog of one hundred laws, ids 1 through 100, arranged as ten
 * consecutive groups of ten. Each law is a record whose group is computed from its id, and lookup
 * by id is plain list indexing, so the id order of the list is load-bearing. Static predicates
 * mark which law ids take a strength value and which pairs of ids may not be combined. Two further
 * predicates sort ability identifier strings into defensive or ultimate by exact, prefix or suffix
 * matching.
 */
package com.selvonex.selvonex;

import java.util.List;
import java.util.Set;

public final class JudgeCatalog {
    /**
     * Order matters because group() indexes this list by id: ids 1-10 map to "Movement", 11-20 to
     * "Projectiles", and so on up to 91-100 for "Boundaries".
     */
    public static final List<String> GROUPS = List.of("Movement", "Projectiles", "Damage", "Powers", "Survival", "Terrain", "Environment", "Inventory", "Mobs", "Boundaries");
    private JudgeCatalog() {}
    /**
     * Integer division picks the group; for id 26, (26 - 1) / 10 = 2, giving "Damage". Java
     * division truncates toward zero, so ids from -8 to 0 also yield "Movement". Ids of 101 or
     * more give an index of 10 or higher, and List.get then throws IndexOutOfBoundsException.
     */
    public record Law(int id, String name, String description) { public String group() { return GROUPS.get((id - 1) / 10); } }
    /**
     * The law with id n must sit at index n - 1, because get() reads ALL.get(id - 1) without
     * searching. Any new law has to be appended with the next id, and its place among the
     * ten-per-group ranges decides its group.
     */
    public static final List<Law> ALL = List.of(
        new Law(1, "No Running", "Disallow sprinting while inside the jurisdiction."),
        new Law(2, "No Jumping", "Prevent voluntary jumps, including charged power jumps."),
        new Law(3, "Grounded", "End powered flight and hovering; natural falling and knockback remain."),
        new Law(4, "No Climbing", "Prevent supported wall and ceiling climbing."),
        new Law(5, "No Teleportation", "Block teleportation whose source or destination is inside the field."),
        new Law(6, "Measured Steps", "Cap voluntary horizontal speed. Strength selects the cap in blocks per second."),
        new Law(7, "Heavy Steps", "Moving adds exhaustion each second; resting accelerates recovery. Strength selects the rate."),
        new Law(8, "Unbroken Momentum", "Build straight-line speed while moving; abrupt turns brake the accumulated momentum."),
        new Law(9, "Gentle Descent", "Cap descending speed. Strength selects maximum falling blocks per second."),
        new Law(10, "No Forced Movement", "Prevent external knockback and supported pulls; ordinary movement remains."),
        new Law(11, "Closed Sky", "Dissolve offensive projectiles present in or crossing the field; utility hooks are excluded."),
        new Law(12, "No Arrows", "Dissolve arrows; other projectiles remain usable."),
        new Law(13, "No Entry", "Stop offensive projectiles that cross into the field."),
        new Law(14, "No Exit", "Stop offensive projectiles that cross out of the field."),
        new Law(15, "Heavy Ammunition", "Slow offensive projectiles and increase their downward acceleration."),
        new Law(16, "Suspended Fire", "Hold offensive projectiles in place. They resume with stored velocity after the law ends."),
        new Law(17, "Return to Sender", "Reflect an offensive projectile once toward its source; track reflections to prevent loops."),
        new Law(18, "One Ricochet", "Bounce an eligible projectile once from its first solid contact."),
        new Law(19, "Limited Range", "Limit projectile travel from its first observed position. Strength selects range in blocks."),
        new Law(20, "Disarmament", "Turn physical arrows and tridents into recoverable ammunition; other offensive projectiles dissolve."),
        new Law(21, "No Melee Damage", "Prevent damage from direct melee hits."),
        new Law(22, "No Ranged Damage", "Prevent damage from projectiles and supported ranged abilities."),
        new Law(23, "No Explosive Damage", "Prevent explosion damage to eligible entities."),
        new Law(24, "No Fire Damage", "Prevent fire and burning damage."),
        new Law(25, "No Fall Damage", "Prevent fall damage."),
        new Law(26, "Limited Force", "Cap incoming damage per hit. Strength selects health points, where two equal one heart."),
        new Law(27, "Mercy", "Prevent damage from reducing an eligible living entity below one health point."),
        new Law(28, "Reckoning", "Defer half of incoming damage for five seconds, with a capped persistent debt. Ending the law settles its debt."),
        new Law(29, "Retaliation", "Return a capped fraction of inflicted damage to the attacker. Reflected damage cannot recurse."),
        new Law(30, "Shared Burden", "Distribute half of incoming damage among up to eight eligible nearby participants. Shared damage cannot recurse."),
        new Law(31, "Silence", "Prevent starting new offensive power abilities; defensive cleanup and Judge controls remain usable."),
        new Law(32, "Broken Concentration", "Stop supported held or channelled attacks and sustained power activities."),
        new Law(33, "No Ultimates", "Prevent starting designated finishing moves."),
        new Law(34, "One Invocation", "Allow one successful power activation per participant during this cast."),
        new Law(35, "No Repetition", "Prevent consecutive activations of the same power move."),
        new Law(36, "Alternation", "Require offensive and defensive power activations to alternate."),
        new Law(37, "Costly Power", "Multiply activation and upkeep costs. Strength selects the multiplier."),
        new Law(38, "Conservation", "Reduce activation and upkeep costs within server limits. Strength selects the discount divisor."),
        new Law(39, "Deliberation", "Require a minimum interval between successful power activations. Strength selects seconds."),
        new Law(40, "Commitment", "Keep an accepted held channel committed for up to five seconds after activation, unless interrupted, exhausted, or the law expires."),
        new Law(41, "No Healing", "Prevent incoming healing."),
        new Law(42, "Rest to Recover", "Permit healing only while not voluntarily moving."),
        new Law(43, "Earned Recovery", "Eligible attacks grant capped healing. Strength selects the maximum health points per second."),
        new Law(44, "No New Curses", "Reject new harmful status effects; existing effects are retained."),
        new Law(45, "No New Blessings", "Reject new beneficial status effects; existing effects are retained."),
        new Law(46, "Brief Afflictions", "Cap new effect duration. Strength selects seconds."),
        new Law(47, "No Stacking", "Cap new status effects at amplifier zero; existing effects are retained."),
        new Law(48, "Endurance", "Preserve food and saturation against ordinary hunger loss."),
        new Law(49, "No Eating", "Prevent starting food consumption."),
        new Law(50, "Shared Breath", "Maintain breathing air underwater without applying or removing an ordinary potion."),
        new Law(51, "No Breaking", "Prevent affected participants from breaking blocks."),
        new Law(52, "No Building", "Prevent affected participants from placing blocks."),
        new Law(53, "Sanctuary", "Prevent supported power terrain changes inside the field."),
        new Law(54, "No Ignition", "Prevent new fire blocks and entity ignition inside the field."),
        new Law(55, "Contained Explosions", "Prevent explosion block destruction inside the field."),
        new Law(56, "Protected Materials", "Protect the selected block ID from breaking or replacement."),
        new Law(57, "Restricted Construction", "Permit placement only of the selected block ID."),
        new Law(58, "No Flooding", "Prevent bucket use and new fluid placement or spread into the field."),
        new Law(59, "Gentle Footsteps", "Prevent farmland trampling inside the field."),
        new Law(60, "Temporary Works", "Treat ordinary participant-placed blocks as temporary: consume the real item, suppress mining drops, and restore recorded empty/fluid space on expiry. Block entities are excluded."),
        new Law(61, "Downward Law", "Prevent supported gravity-reversal abilities."),
        new Law(62, "Light Bodies", "Reduce natural downward acceleration for airborne affected entities."),
        new Law(63, "Heavy Bodies", "Increase natural downward acceleration for airborne affected entities."),
        new Law(64, "Still Air", "Suppress supported environmental pushes and wind-style power impulses."),
        new Law(65, "Cooling", "Extinguish eligible burning entities and block new supported burn effects."),
        new Law(66, "Thaw", "Reduce freezing accumulation and reject new frozen ticks."),
        new Law(67, "Conductive Ground", "Lightning damage conducts from the selected supporting material to nearby eligible entities, once per event."),
        new Law(68, "Quiet Territory", "Attenuate environmental and power audio for affected listeners. Strength selects remaining percent."),
        new Law(69, "Revealing Light", "Reveal affected invisible entities to participants without deleting their potion effects."),
        new Law(70, "Gathering Mist", "Create local visual mist for affected listeners. Strength selects viewing distance."),
        new Law(71, "No Dropping", "Prevent voluntary item dropping; death drops remain ordinary."),
        new Law(72, "No Gathering", "Prevent voluntary player item pickup."),
        new Law(73, "Sealed Containers", "Prevent opening block/entity containers; personal inventory remains available."),
        new Law(74, "No Throwables", "Prevent use of throwable items and supported thrown attacks."),
        new Law(75, "No Drinking", "Prevent drinking potions and milk."),
        new Law(76, "No Pearls", "Prevent use of ender pearls and supported pearl teleports."),
        new Law(77, "No Equipment Changes", "Prevent voluntary inventory clicks, hotbar selection, offhand swaps, and equipping items. Breakage and death drops remain native."),
        new Law(78, "Preservation", "Prevent equipment durability loss while in the field."),
        new Law(79, "Wear and Tear", "Add capped durability loss on eligible damageable-item use."),
        new Law(80, "No Crafting", "Prevent taking crafting results while inside the field."),
        new Law(81, "Truce", "Prevent eligible mobs from acquiring a new combat target."),
        new Law(82, "Release the Hunt", "Clear current eligible mob combat targets."),
        new Law(83, "No Reinforcements", "Block ordinary natural/command mob insertion and supported power summoning inside the field."),
        new Law(84, "Limited Numbers", "Block new eligible mobs once the configured local count is reached. Strength selects the cap."),
        new Law(85, "Keep Your Distance", "Eligible mobs choose paths away from participants within the minimum distance. Strength selects blocks."),
        new Law(86, "Challenge", "Eligible hostile mobs prioritize the living caster when native targeting permits."),
        new Law(87, "No Escape Behaviour", "Eligible mobs stop retreat paths and approach their current target when possible."),
        new Law(88, "Beast Sanctuary", "Prevent damage to animals from affected participants."),
        new Law(89, "No Transformation", "Prevent supported mob conversion/transformation inside the field."),
        new Law(90, "Bound Servants", "Keep supported summoned clones and owner-bound creatures within the boundary."),
        new Law(91, "Closed Court", "Prevent affected participants from leaving the jurisdiction."),
        new Law(92, "Private Hearing", "Record admitted participants when the law activates; other affected participants cannot enter."),
        new Law(93, "One-Way Passage", "Allow boundary crossing only in the selected direction: strength below five permits entry, otherwise exit."),
        new Law(94, "Separated Worlds", "Prevent supported damage and targeting across the jurisdiction boundary in either direction."),
        new Law(95, "Witness Required", "Require line of sight for supported attacks and ability targeting."),
        new Law(96, "No Reach Through Walls", "Require an unobstructed ray for supported target selection and damage."),
        new Law(97, "Keep Your Ground", "Limit displacement from each participant's admitted starting point. Strength selects blocks."),
        new Law(98, "Personal Space", "Maintain a minimum distance between affected living participants. Strength selects blocks."),
        new Law(99, "Sealed Passage", "Prevent portal and dimension-travel attempts involving the field."),
        new Law(100, "Boundary Toll", "Crossing the boundary adds exhaustion. Strength selects the toll per crossing."));
    /**
     * Valid ids are 1 through ALL.size(), currently 100. For example, get(26) returns ALL.get(25),
     * "Limited Force". Any other id fails here with IllegalArgumentException rather than reaching
     * the list's own bounds check.
     */
    public static Law get(int id) { if (id < 1 || id > ALL.size()) throw new IllegalArgumentException("Unknown law"); return ALL.get(id - 1); }
    /**
     * The set of twenty-one ids is rebuilt on each call. Set.of throws IllegalArgumentException on
     * a duplicate element, so an id repeated here would make every call fail. Ids outside 1..100
     * simply return false.
     */
    public static boolean usesStrength(int law) { return Set.of(6,7,9,19,26,37,38,39,43,46,62,63,68,70,79,84,85,93,97,98,100).contains(law); }
    /**
     * The relation is symmetric, and every id conflicts with itself, so the same law twice counts
     * as a conflict. Twelve unordered pairs are listed: 11 clashes with 16, 17 and 20, 43 with 21
     * and 41, and 86 with 81 and 82. For example, conflicting(43, 21) is true through pair's
     * reversed branch, while conflicting(11, 12) is false because that pair is not listed.
     */
    public static boolean conflicting(int a, int b) { if (a == b) return true; return pair(a,b,21,43) || pair(a,b,41,43) || pair(a,b,37,38) || pair(a,b,44,45) || pair(a,b,62,63) || pair(a,b,78,79) || pair(a,b,81,86) || pair(a,b,82,86) || pair(a,b,91,92) || pair(a,b,11,16) || pair(a,b,11,17) || pair(a,b,11,20); }
    /**
     * && binds tighter than ||, so this is true exactly when {a, b} equals {x, y} in either order;
     * pair(5, 3, 3, 5) matches on the second half.
     */
    private static boolean pair(int a, int b, int x, int y) { return a == x && b == y || a == y && b == x; }
    /**
     * Three ids match exactly, the "judge." prefix admits every judge ability, and seven suffixes
     * cover families across prefixes. So "frostfire.cleanse" and "time.phase" are defensive while
     * "punch.serious" is not. The tests short-circuit left to right, and a null ability throws
     * NullPointerException on the first equals call.
     */
    public static boolean defensive(String ability) { return ability.equals("assembly.shields") || ability.equals("theft.creature_flight") || ability.equals("theft.creature_teleport") || ability.startsWith("judge.") || ability.endsWith(".cleanse") || ability.endsWith(".phase") || ability.endsWith(".flight") || ability.endsWith(".sense") || ability.endsWith(".anchor") || ability.endsWith(".regeneration") || ability.endsWith(".vector_field"); }
    /**
     * Only exact matches against these nine ids count, with no prefix or suffix logic, so a name
     * such as "explosion.nova_2" is not an ultimate. The set is rebuilt per call, and Set.of's
     * contains throws NullPointerException for a null ability.
     */
    public static boolean ultimate(String ability) { return Set.of("frostfire.cataclysm", "punch.serious", "punch.table_flip", "time.rewind", "reality.singularity", "theft.snapback", "explosion.nova", "explosion.dash", "explosion.last_stand").contains(ability); }
}
