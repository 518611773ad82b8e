/*
 * An item that grants a power after a hold-to-use attunement lasting ATTUNEMENT_TICKS. use asks
 * PowerTransfer.prepare on the server and fails at once if no transfer is possible; onUseTick
 * cancels the hold when the player dies or is frozen and calls ArtifactAttunement.gather on every
 * fourth remaining tick; finishUsingItem prepares again, consumes one item, completes the transfer
 * and returns the stack PowerTransfer hands back. Sounds are played at the start and at the end of
 * the hold.
 */
package com.selvonex.selvonex;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Artifact that grants its power once the player finishes attuning to it. */
public class PowerArtifactItem extends Item {
    /**
     * Length of the hold before finishUsingItem runs.
     */
    public static final int ATTUNEMENT_TICKS = 32;

    private final String power;
    private final ArtifactAttunement.Palette palette;

    public PowerArtifactItem(Properties properties, String power) {
        super(properties);
        this.power = power;
        this.palette = ArtifactAttunement.palette(power);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client does not run this check and starts the use anyway; the server's FAIL settles
        // the outcome.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
            && PowerTransfer.prepare(serverPlayer, power, stack) == null) {
            return InteractionResult.FAIL;
        }
        player.startUsingItem(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            PowerAudio.sound(power + ".cue", 1, serverPlayer.level(), serverPlayer.getX(), serverPlayer.getY() + 1.2D, serverPlayer.getZ(), 0.75F, 1.0F);
        }
        return InteractionResult.CONSUME;
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return ATTUNEMENT_TICKS; }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (!(entity instanceof ServerPlayer player)) return;
        if (!player.isAlive() || TimeAbilityHandler.isPlayerFrozen(player)) {
            player.stopUsingItem();
            return;
        }
        // Fires when remaining is a multiple of 4, so about eight times over a 32-tick hold.
        if (remaining % 4 == 0) ArtifactAttunement.gather(player, palette, remaining);
    }

    @Override
    public net.minecraft.world.item.ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) return stack;
        // Prepared again because the player's state may have changed during the hold; on failure
        // the inventory is re-sent so the client's view of the stack matches the server.
        PowerTransfer.Plan plan = PowerTransfer.prepare(player, power, stack);
        if (plan == null) {
            player.inventoryMenu.sendAllDataToRemote();
            return stack;
        }
        // One item is consumed before completion, and the stack from complete becomes the one left
        // in hand.
        stack.shrink(1);
        ItemStack replaced = PowerTransfer.complete(player, plan);
        player.awardStat(Stats.ITEM_USED.get(this));
        onUnlocked(player);
        ArtifactAttunement.awaken(player, palette);
        PowerAudio.sound(power + ".cue", 2, player.level(), player.getX(), player.getY() + 1.2D, player.getZ(), 0.95F, 1.0F);
        return replaced;
    }

    /** Hook for subclasses, called right after the power has been transferred. */
    protected void onUnlocked(ServerPlayer player) {
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, lines, flag);
        ArtifactAttunement.lore(power, palette, lines);
    }
}
