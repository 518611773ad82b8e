/*
 * Maps block states, items and entities to TheftTrait lists by substring tests on registry paths
 * (IDs without namespace) and by checking entity classes, active effects and motion. Items add
 * their own traits plus those of the block they place, so an item entity or a held item carries
 * block traits too. blockTraits and itemTraits append in test order without removing repeats,
 * while entityTraits removes duplicates before returning. The remaining methods read per-trait
 * settings with defaults and decide whether a trait may apply to a given entity or mutable block.
 */
package com.selvonex.selvonex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Classifies block states and entities into the semantic properties players can copy. */
public final class TheftCatalogue {
    public static String blockId(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
    }

    /**
     * Prefers the dropped item's ID, then a non-empty main-hand item, and otherwise falls back to
     * the entity type ID.
     */
    public static String material(Entity entity) {
        if (entity instanceof ItemEntity item)
            return BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).getPath();
        if (entity instanceof LivingEntity living && !living.getMainHandItem().isEmpty())
            return BuiltInRegistries.ITEM.getKey(living.getMainHandItem().getItem()).getPath();
        return type(entity);
    }

    /**
     * Picks the first hand item, main hand before off hand, whose own traits include the requested
     * one; otherwise falls back to the general material.
     */
    public static String material(Entity entity, TheftTrait trait) {
        if (entity instanceof LivingEntity living) {
            for (ItemStack stack : List.of(living.getMainHandItem(), living.getOffhandItem())) {
                ArrayList<TheftTrait> traits = new ArrayList<>();
                itemTraits(stack, traits);
                if (traits.contains(trait))
                    return BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
            }
        }
        return material(entity);
    }

    public static String type(Entity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
    }

    private static void add(List<TheftTrait> out, TheftTrait... traits) { Collections.addAll(out, traits); }

    /**
     * Tests run in a fixed order and each match appends, so one block can gain several traits and
     * the same trait from different tests.
     */
    public static List<TheftTrait> blockTraits(BlockState state) {
        var out = new ArrayList<TheftTrait>();
        String id = blockId(state);
        // Because && binds tighter than ||, the redstone and glowstone exclusions apply only to
        // the "stone" test; "redstone_ore" still gets GRIP through the "_ore" suffix.
        if (id.contains("stone") && !id.contains("redstone") && !id.equals("glowstone")
                || id.endsWith("_ore") || id.contains("cobblestone") || id.contains("deepslate")) add(out, TheftTrait.GRIP);
        if (id.equals("sand") || id.equals("red_sand") || id.equals("gravel") || id.endsWith("concrete_powder"))
            add(out, TheftTrait.GRAVITY);
        if (id.contains("obsidian") || id.contains("netherite") || id.equals("anvil"))
            add(out, TheftTrait.HARDNESS);
        if (id.endsWith("wool") || id.endsWith("carpet"))
            add(out, TheftTrait.SOFTNESS, TheftTrait.INSULATION, TheftTrait.SOUND_ABSORB, TheftTrait.COLOR);
        if (id.contains("cactus") || id.contains("berry_bush")) add(out, TheftTrait.THORNS);
        if (id.contains("vine") || id.contains("roots")) add(out, TheftTrait.FLEXIBLE, TheftTrait.CLIMB);
        if (id.equals("iron_bars") || id.contains("copper_bars")) add(out, TheftTrait.RIGID);
        if (id.equals("scaffolding")) add(out, TheftTrait.SUPPORT);
        if (id.contains("sponge")) add(out, TheftTrait.POROUS);
        // Matches wet_sponge or any ID ending in "cauldron" other than plain "cauldron", such as
        // "water_cauldron".
        if (id.equals("wet_sponge") || id.endsWith("cauldron") && !id.equals("cauldron")) add(out, TheftTrait.LIQUID);
        if (id.startsWith("waxed_")) add(out, TheftTrait.WATERPROOF);
        if (id.contains("planks") || id.contains("log") || id.endsWith("wool") || id.endsWith("leaves")) add(out, TheftTrait.FLAMMABLE);
        if (id.contains("copper")) add(out, TheftTrait.THERMAL, TheftTrait.ELECTRIC);
        // The parentheses limit the "lit=true" check, a text match on the state's string form, to
        // campfires, furnaces and smokers; fire, lava and magma blocks always count.
        if (id.equals("fire") || id.equals("soul_fire") || id.equals("lava") || id.equals("magma_block") ||
                (id.endsWith("campfire") || id.equals("furnace") || id.equals("blast_furnace") || id.equals("smoker")) && state.toString().contains("lit=true")) add(out, TheftTrait.HEAT);
        // LIGHT depends only on the state's light emission, not on the ID.
        if (state.getLightEmission() > 0) add(out, TheftTrait.LIGHT);
        if (id.contains("glass") || id.equals("ice")) add(out, TheftTrait.TRANSPARENT);
        if (id.contains("iron_block") || id.contains("gold_block") || id.contains("polished")) add(out, TheftTrait.REFLECTIVE);
        if (id.endsWith("terracotta") || id.endsWith("concrete")) add(out, TheftTrait.COLOR);
        if (id.contains("glazed") || id.contains("chiseled") || id.contains("bookshelf")) add(out, TheftTrait.PATTERN);
        if (id.contains("amethyst") || id.equals("bell") || id.equals("note_block")) add(out, TheftTrait.RESONANCE);
        if (id.contains("sculk_sensor") || id.contains("sculk_shrieker")) add(out, TheftTrait.VIBRATION);
        if (id.contains("redstone") || id.equals("lever") || id.endsWith("button") ||
                id.contains("pressure_plate") || id.contains("daylight_detector")) add(out, TheftTrait.SIGNAL);
        if (id.contains("repeater")) add(out, TheftTrait.DELAY);
        if (id.endsWith("trapdoor") || id.endsWith("door")) add(out, TheftTrait.ONE_WAY);
        if (id.contains("piston")) { add(out, TheftTrait.PUSH); if (id.contains("sticky")) add(out, TheftTrait.PULL); }
        if (id.equals("hopper")) add(out, TheftTrait.MAGNET);
        return out;
    }

    /**
     * Empty stacks add nothing; for items without a block form, Block.byItem gives AIR and no
     * block traits are added.
     */
    private static void itemTraits(ItemStack item, List<TheftTrait> out) {
        if (item.isEmpty()) return;
        String id = BuiltInRegistries.ITEM.getKey(item.getItem()).getPath();
        if (id.equals("feather") || id.equals("elytra")) add(out, TheftTrait.AIR_DRAG);
        if (id.contains("boat") || id.equals("shield")) add(out, TheftTrait.WATER_DRAG);
        // Suffix matching also catches IDs such as "diamond_pickaxe", which ends in "axe".
        if (id.endsWith("sword") || id.endsWith("axe") || id.equals("trident")) add(out, TheftTrait.SHARP);
        if (id.equals("lead")) add(out, TheftTrait.ELASTIC);
        if (id.equals("honeycomb")) add(out, TheftTrait.WATERPROOF);
        if (id.equals("flint_and_steel") || id.equals("fire_charge")) add(out, TheftTrait.IGNITION);
        if (id.equals("water_bucket") || id.equals("lava_bucket") || id.equals("potion")) add(out, TheftTrait.LIQUID);
        if (id.contains("cooked_") || id.endsWith("seeds") || id.equals("wheat") || id.equals("carrot")) add(out, TheftTrait.SCENT);
        Block block = Block.byItem(item.getItem());
        if (block != Blocks.AIR) out.addAll(blockTraits(block.defaultBlockState()));
    }

    /**
     * A living entity's held items add their item and block traits through itemTraits, so a player
     * holding cobblestone collects GRIP twice; the final distinct() keeps the first occurrence of
     * each trait in order.
     */
    public static List<TheftTrait> entityTraits(Entity entity) {
        var out = new ArrayList<TheftTrait>();
        String id = type(entity);
        if (TheftCreatureAbilities.flightSource(entity)) add(out, TheftTrait.FLIGHT);
        if (TheftCreatureAbilities.teleportSource(entity)) add(out, TheftTrait.TELEPORT);
        if (id.contains("boat")) add(out, TheftTrait.BUOYANCY, TheftTrait.WATER_DRAG);
        if (entity instanceof FallingBlockEntity) add(out, TheftTrait.GRAVITY);
        if (entity instanceof ItemEntity item) itemTraits(item.getItem(), out);
        if (entity instanceof Player) add(out, TheftTrait.WEIGHT, TheftTrait.GRAVITY, TheftTrait.JUMP, TheftTrait.SPEED, TheftTrait.GRIP);
        if (entity instanceof LivingEntity living) {
            if (TheftPlatform.hasEffect(living, "resistance")) add(out, TheftTrait.HARDNESS);
            itemTraits(living.getMainHandItem(), out); itemTraits(living.getOffhandItem(), out);
            // HEAT_RESIST comes from fire immunity, the fire_resistance effect, or a server player
            // owning "frostfire.jet" with both the passives and fire-immunity settings on.
            if (entity.fireImmune() || TheftPlatform.hasEffect(living, "fire_resistance") ||
                    entity instanceof ServerPlayer player && PowerActivity.owns(player, "frostfire.jet")
                            && PowerSettings.b("frostfire.general.passives_enabled")
                            && PowerSettings.b("frostfire.general.fire_immunity")) add(out, TheftTrait.HEAT_RESIST);
            if (id.contains("stray") || id.contains("polar_bear") || id.contains("snow_golem") ||
                    id.contains("breeze") || entity instanceof ServerPlayer player && PowerActivity.owns(player, "frostfire.jet")
                    && PowerSettings.b("frostfire.general.passives_enabled")
                    && PowerSettings.b("frostfire.general.freeze_immunity")) add(out, TheftTrait.COLD_RESIST);
            if (id.contains("fish") || id.contains("salmon") || id.contains("cod") || id.contains("squid") ||
                    id.contains("guardian") || id.contains("axolotl") ||
                    TheftPlatform.hasEffect(living, "water_breathing")) add(out, TheftTrait.GILLS);
            if (id.contains("spider")) add(out, TheftTrait.CLIMB);
            if (id.contains("cave_spider") || id.contains("bee") || id.contains("pufferfish")) add(out, TheftTrait.VENOM);
            if (TheftPlatform.hasEffect(living, "regeneration")) add(out, TheftTrait.REGEN);
            if (TheftPlatform.hasEffect(living, "night_vision")) add(out, TheftTrait.NIGHT_VISION);
            if (TheftPlatform.hasEffect(living, "levitation")) add(out, TheftTrait.LEVITATE);
            if (id.contains("golem") || id.contains("ravager") || id.contains("warden")) add(out, TheftTrait.KNOCKBACK);
            if (id.contains("rabbit") || id.contains("horse") || id.contains("goat") || id.contains("frog") ||
                    TheftPlatform.hasEffect(living, "jump_boost")) add(out, TheftTrait.JUMP);
            if (id.contains("horse") || id.contains("rabbit") || id.contains("ocelot") || id.contains("fox") ||
                    TheftPlatform.hasEffect(living, "speed")) add(out, TheftTrait.SPEED);
            if (id.contains("golem") || id.contains("enderman") || id.contains("ravager")) add(out, TheftTrait.REACH);
            if (entity instanceof Mob) add(out, TheftTrait.SCENT);
            // Only entities with more than 20 air supply count as having BREATH.
            if (living.getAirSupply() > 20) add(out, TheftTrait.BREATH);
        }
        if (entity.isInvisible()) add(out, TheftTrait.INVISIBLE);
        if (entity.isCurrentlyGlowing()) add(out, TheftTrait.GLOW);
        if (entity.getRemainingFireTicks() > 0) add(out, TheftTrait.HEAT);
        if (id.equals("tnt")) add(out, TheftTrait.FUSE, TheftTrait.EXPLOSIVE);
        if (id.equals("creeper")) add(out, TheftTrait.EXPLOSIVE);
        // Projectiles count only while their squared speed exceeds 0.002.
        if (entity instanceof Projectile && entity.getDeltaMovement().lengthSqr() > 0.002)
            add(out, TheftTrait.DESTINATION);
        if (TheftPlatform.leashHolder(entity) != null) add(out, TheftTrait.TETHER);
        // Yaw change since the previous tick is wrapped into -180..180 first, so turning from 359
        // to 1 degrees measures 2 and does not count.
        if (Math.abs(Mth.wrapDegrees(entity.getYRot() - entity.yRotO)) > 2.0F) add(out, TheftTrait.SPIN);
        if (entity.fallDistance > 2.0 || TheftProperties.recentImpact(entity) > 0) add(out, TheftTrait.IMPACT);
        if (entity.getDeltaMovement().horizontalDistanceSqr() > 0.001) add(out, TheftTrait.FOOTSTEP);
        if (TheftProperties.recentSound(entity) != null) add(out, TheftTrait.LAST_SOUND);
        if (!TheftPlatform.voice(entity).isEmpty()) add(out, TheftTrait.VOICE);
        // Every visible entity is given SHADOW.
        if (!entity.isInvisible()) add(out, TheftTrait.SHADOW);
        if (TheftProperties.isHunted(entity)) add(out, TheftTrait.AGGRO);
        return out.stream().distinct().toList();
    }

    /**
     * Builds "theft.<lowercase trait name>.enabled"; a trait with no defined setting counts as
     * enabled.
     */
    public static boolean enabled(TheftTrait trait) {
        String key = "theft." + trait.name().toLowerCase() + ".enabled";
        return !PowerSettings.DEFINITIONS.containsKey(key) || PowerSettings.b(key);
    }

    /**
     * Strength defaults to 1 when no setting is defined for the trait.
     */
    public static double strength(TheftTrait trait) {
        String key = "theft." + trait.name().toLowerCase() + ".strength";
        return PowerSettings.DEFINITIONS.containsKey(key) ? PowerSettings.d(key) : 1;
    }

    /**
     * Entity-only traits need a matching entity class; SIGNAL, DELAY, ONE_WAY and SUPPORT ignore
     * the entity and depend only on mutableBlock. Other traits need a non-null entity or a mutable
     * block, so a null entity with mutableBlock false is rejected for every trait.
     */
    public static boolean compatible(TheftTrait trait, Entity entity, boolean mutableBlock) {
        return switch (trait) {
            case FLIGHT, TELEPORT -> entity instanceof ServerPlayer;
            case DESTINATION -> entity instanceof Projectile;
            case GILLS, CLIMB, REGEN, NIGHT_VISION, JUMP, SPEED, REACH, KNOCKBACK, BREATH,
                    INVISIBLE, GLOW, LEVITATE -> entity instanceof LivingEntity;
            case MOMENTUM -> entity != null;
            case AGGRO, TETHER -> entity instanceof LivingEntity;
            case SIGNAL, DELAY, ONE_WAY, SUPPORT -> mutableBlock;
            default -> entity != null || mutableBlock;
        };
    }

    private TheftCatalogue() {}
}
