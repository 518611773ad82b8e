/*
 * Maps blocks and entities to lists of named traits, and each constant carries a display title and
 * a packed color. fromBlock tests a few vanilla blocks by class or identity, then appends whatever
 * TheftCatalogue.blockTraits supplies. fromEntity tests mob classes, current motion and a held bow
 * or crossbow, and reuses fromBlock for dropped items before appending
 * TheftCatalogue.entityTraits. Both methods drop duplicates while keeping the order in which
 * traits were first added. finite() marks a fixed subset of eight constants.
 */
package com.selvonex.selvonex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;

public enum TheftTrait {
    /**
     * The leading 0xFF byte is full alpha in ARGB packing. The 72 constants from BOUNCE to ITEM
     * cycle through the same eight colors in declaration order, so moving a constant within that
     * run changes its color. SUN, MOON, FLIGHT and TELEPORT have colors of their own.
     */
    BOUNCE("Bounce", 0xFF8CE7A7),
    SLIP("Slipperiness", 0xFF9CDDF5),
    GRIP("Grip", 0xFFF2BC61),
    STICK("Stickiness", 0xFFCB99EF),
    ELASTIC("Elasticity", 0xFF9FAAC3),
    WEIGHT("Weight", 0xFFCCEAF4),
    BUOYANCY("Buoyancy", 0xFFFF9979),
    GRAVITY("Gravity response", 0xFFE9D587),
    AIR_DRAG("Air resistance", 0xFF8CE7A7),
    WATER_DRAG("Water resistance", 0xFF9CDDF5),
    HARDNESS("Hardness", 0xFFF2BC61),
    BRITTLE("Brittleness", 0xFFCB99EF),
    SOFTNESS("Softness", 0xFF9FAAC3),
    SHARP("Sharpness", 0xFFCCEAF4),
    THORNS("Thorns", 0xFFFF9979),
    FLEXIBLE("Flexibility", 0xFFE9D587),
    RIGID("Rigidity", 0xFF8CE7A7),
    SUPPORT("Fragile support", 0xFF9CDDF5),
    POROUS("Porosity", 0xFFF2BC61),
    WATERPROOF("Waterproofing", 0xFFCB99EF),
    FLAMMABLE("Flammability", 0xFF9FAAC3),
    HEAT_RESIST("Heat resistance", 0xFFCCEAF4),
    COLD_RESIST("Cold resistance", 0xFFFF9979),
    INSULATION("Insulation", 0xFFE9D587),
    THERMAL("Thermal conductivity", 0xFF8CE7A7),
    ELECTRIC("Electrical conductivity", 0xFF9CDDF5),
    IGNITION("Ignition ability", 0xFFF2BC61),
    FUSE("Fuse", 0xFFCB99EF),
    LIGHT("Light emission", 0xFF9FAAC3),
    TRANSPARENT("Transparency", 0xFFCCEAF4),
    REFLECTIVE("Reflectivity", 0xFFFF9979),
    COLOR("Color", 0xFFE9D587),
    PATTERN("Pattern", 0xFF8CE7A7),
    INVISIBLE("Invisibility", 0xFF9CDDF5),
    GLOW("Glowing outline", 0xFFF2BC61),
    SOUND_ABSORB("Sound absorption", 0xFFCB99EF),
    RESONANCE("Resonance", 0xFF9FAAC3),
    VOICE("Voice", 0xFFCCEAF4),
    GILLS("Underwater breathing", 0xFFFF9979),
    CLIMB("Climbing", 0xFFE9D587),
    VENOM("Venom", 0xFF8CE7A7),
    REGEN("Regeneration", 0xFF9CDDF5),
    NIGHT_VISION("Night vision", 0xFFF2BC61),
    KNOCKBACK("Knockback resistance", 0xFFCB99EF),
    JUMP("Jumping strength", 0xFF9FAAC3),
    SPEED("Movement speed", 0xFFCCEAF4),
    REACH("Reach", 0xFFFF9979),
    SCENT("Scent", 0xFFE9D587),
    VIBRATION("Vibration sensitivity", 0xFF8CE7A7),
    SIGNAL("Signal strength", 0xFF9CDDF5),
    DELAY("Signal delay", 0xFFF2BC61),
    ONE_WAY("One-way behavior", 0xFFCB99EF),
    PUSH("Pushing force", 0xFF9FAAC3),
    PULL("Pulling attachment", 0xFFCCEAF4),
    MAGNET("Item attraction", 0xFFFF9979),
    LEVITATE("Levitation", 0xFFE9D587),
    MOMENTUM("Momentum", 0xFF8CE7A7),
    SPIN("Spin", 0xFF9CDDF5),
    IMPACT("Impact energy", 0xFFF2BC61),
    TENSION("Stored tension", 0xFFCB99EF),
    HEAT("Heat", 0xFF9FAAC3),
    LIQUID("Liquid", 0xFFCCEAF4),
    BREATH("Breath", 0xFFFF9979),
    EXPLOSIVE("Explosive energy", 0xFFE9D587),
    AGGRO("Aggro", 0xFF8CE7A7),
    DESTINATION("Destination", 0xFF9CDDF5),
    TETHER("Tether connection", 0xFFF2BC61),
    FOOTSTEP("Footstep signature", 0xFFCB99EF),
    LAST_SOUND("Last sound", 0xFF9FAAC3),
    SHADOW("Shadow", 0xFFCCEAF4),
    ABILITY("Ability", 0xFFFF9979),
    ITEM("Item", 0xFFE9D587),
    SUN("Sun", 0xFFFFCC70),
    MOON("Moon", 0xFFC5E6FF),
    FLIGHT("Creature flight", 0xFFB7E7FF),
    TELEPORT("Creature teleportation", 0xFFD1AAFF);

    public final String title;
    public final int color;

    TheftTrait(String title, int color) {
        this.title = title;
        this.color = color;
    }

    /**
     * The immutable set is rebuilt on every call, and membership is by constant identity. For
     * example, HEAT.finite() is true and BOUNCE.finite() is false.
     */
    public boolean finite() {
        return Set.of(TENSION, IMPACT, HEAT, LIQUID, BREATH, EXPLOSIVE, FUSE, VENOM).contains(this);
    }

    /**
     * Each test below is independent, so one block can add several traits. If nothing matches and
     * the catalogue adds nothing, the result is an empty list. The list comes from Stream.toList
     * and is unmodifiable.
     */
    public static List<TheftTrait> fromBlock(BlockState state) {
        var result = new ArrayList<TheftTrait>();
        Block b = state.getBlock();
        if (b == Blocks.SLIME_BLOCK) {
            result.add(BOUNCE);
            result.add(ELASTIC);
        }
        // Ice is matched by class, while packed and blue ice are matched by identity against their
        // registered blocks.
        if (b instanceof IceBlock || b == Blocks.PACKED_ICE || b == Blocks.BLUE_ICE) {
            result.add(SLIP);
        }
        if (b == Blocks.HONEY_BLOCK) {
            result.add(STICK);
        }
        if (b instanceof AnvilBlock) {
            result.add(WEIGHT);
        }
        // Glass-like blocks, stained panes and the decorated pot all count as brittle, and plain
        // glass panes are matched by identity rather than by class.
        if (b instanceof TransparentBlock
                || b instanceof StainedGlassBlock
                || b == Blocks.TINTED_GLASS
                || b == Blocks.GLASS_PANE
                || b instanceof StainedGlassPaneBlock
                || b == Blocks.DECORATED_POT) {
            result.add(BRITTLE);
        }
        // Catalogue traits are appended last, so distinct() drops any that repeat a built-in
        // trait, and the built-in traits keep the earlier positions.
        result.addAll(TheftCatalogue.blockTraits(state));
        return result.stream().distinct().toList();
    }

    /**
     * Follows the same pattern of independent tests as fromBlock, and an entity with no match
     * yields an empty unmodifiable list.
     */
    public static List<TheftTrait> fromEntity(Entity entity) {
        var result = new ArrayList<TheftTrait>();
        if (entity instanceof Slime) {
            result.add(BOUNCE);
            result.add(ELASTIC);
        }
        if (entity instanceof IronGolem) {
            result.add(WEIGHT);
        }
        // Comparing the squared length avoids a square root, and the threshold 0.002 means a
        // motion length above about 0.0447. For example, (0.03, 0, 0.04) gives 0.0025 and counts,
        // while (0.03, 0, 0.03) gives 0.0018 and does not.
        if (TheftProperties.motion(entity).lengthSqr() > 0.002) {
            result.add(MOMENTUM);
        }
        if (entity instanceof LivingEntity living) {
            ItemStack held = living.getMainHandItem();
            // Only the main hand is checked. Holding a bow or crossbow always adds ELASTIC.
            // TENSION also needs the entity to have been using an item for more than 3 ticks, so
            // it first appears on the fourth tick of use.
            if (held.getItem() instanceof BowItem || held.getItem() instanceof CrossbowItem) {
                result.add(ELASTIC);
                if (living.isUsingItem() && living.getTicksUsingItem() > 3) {
                    result.add(TENSION);
                }
            }
        }
        if (entity instanceof ItemEntity item) {
            // A dropped item takes on the traits of the block it places. For an item that places
            // no block, Block.byItem gives air, so only what fromBlock finds for air applies.
            Block b = Block.byItem(item.getItem().getItem());
            result.addAll(fromBlock(b.defaultBlockState()));
        }
        result.addAll(TheftCatalogue.entityTraits(entity));
        // A trait can be added twice, once by an earlier check and once by the catalogue, and
        // distinct() keeps only its first occurrence.
        return result.stream().distinct().toList();
    }
}
