/*
 * Holds the whole mutable state of one borrowed trait. The final fields fix who borrowed, which
 * trait, the dimension, the source entity or block, its state and ability, and the creation tick;
 * everything else is public and changed in place by the theft logic as the loan is assigned, used
 * and recalled. A loan counts as assigned while it has either a recipient entity or a recipient
 * block, and recall() clears both. title() picks a display name from the ability, the held item or
 * the trait.
 */
package com.selvonex.selvonex;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** One borrowed trait, with the descriptors of its source and recipient. */
public final class TheftLoan {
    /**
     * Generated per instance, so two loans with identical descriptors still stay distinct.
     */
    public final UUID id = UUID.randomUUID();
    public final UUID borrower;
    public final TheftTrait trait;
    public final String dimension;
    public final UUID source;
    public final BlockPos sourceBlock;
    public final String sourceState;
    public final String ability;
    /**
     * Either this or recipientBlock may be set; assigned() treats either one as assigned.
     */
    public UUID recipient;
    public UUID displacedSource;
    public boolean compressed;
    public boolean sourceRetired;
    public final Map<UUID, Long> impacts = new HashMap<>();
    public BlockPos recipientBlock;
    public BlockPos litAt;
    public String recipientState = "";
    public Vec3 anchor = Vec3.ZERO;
    public Vec3 energy = Vec3.ZERO;
    /**
     * Retention starts at 1 while tension, potency, bank and resource start at zero.
     */
    public double tension, potency, bank, resource, retention = 1;
    public boolean spent;
    public ItemStack item = ItemStack.EMPTY, bound = ItemStack.EMPTY;
    public final long born;
    public long jetUntil, drainUntil, burstUntil, lastAction;
    public long assignedAt, wetUntil;
    public int fuseTicks;
    public int color = 0xFFE2CC95;
    public int effectTicks, effectAmp, signal = 15, delay = 4;
    public boolean flightWasFlying;
    public JudgeRule judgeRule;
    public String effectSourcePower = "";
    public String sound = "", effect = "", sourceType = "", pattern = "";
    public UUID link, decoy, recipientLink;
    public Vec3 direction = new Vec3(0, 0, 1), destination = Vec3.ZERO;
    /**
     * Linked maps keep insertion order for anyone iterating absorbed blocks or hunters.
     */
    public final Map<BlockPos, BlockState> absorbed = new LinkedHashMap<>();
    public final Map<UUID, UUID> hunters = new LinkedHashMap<>();
    /**
     * Per-direction queues of double arrays, empty until something is queued; enum keys keep
     * iteration in Direction order.
     */
    public final Map<Direction, ArrayDeque<double[]>> delayedSignals = new java.util.EnumMap<>(Direction.class);
    public final Map<Direction, Integer> outputs = new java.util.EnumMap<>(Direction.class);
    public final Map<Direction, ArrayDeque<double[]>> directDelayedSignals = new java.util.EnumMap<>(Direction.class);
    public final Map<Direction, Integer> directOutputs = new java.util.EnumMap<>(Direction.class);
    public int lightLevel = 15;
    public long effectAppliedUntil;
    public int recipientEffectTicks, recipientEffectAmp;
    public int originalFuse = -1;
    public BlockState originalBlock, alteredBlock;
    public int sourceAir = 300;

    /**
     * Sets only the final descriptors; the offer preview passes the current game time as born.
     */
    public TheftLoan(UUID borrower, TheftTrait trait, String dim, UUID source, BlockPos block, String state,
                     String ability, long born) {
        this.borrower = borrower; this.trait = trait; this.dimension = dim; this.source = source;
        this.sourceBlock = block; this.sourceState = state; this.ability = ability; this.born = born;
    }
    public boolean assigned() { return recipient != null || recipientBlock != null; }
    /**
     * Clears every recipient descriptor and the anchor but keeps the source, item and timing
     * state, so the loan can be assigned again.
     */
    public void recall() { recipient = null; recipientBlock = null; recipientState = ""; anchor = Vec3.ZERO; }
    /**
     * An ability id missing from TheftAbilities.ALL falls back to the trait title; ITEM shows the
     * stored item's hover name, which is the empty stack's name until item is set.
     */
    public String title() {
        return trait == TheftTrait.ABILITY && TheftAbilities.ALL.containsKey(ability)
                ? TheftAbilities.ALL.get(ability).name() : trait == TheftTrait.ITEM ? item.getHoverName().getString() : trait.title;
    }
}
