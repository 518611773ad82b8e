/*
 * Item the player holds down to extract their powers. use checks on the server that extraction is
 * possible, starts the use and plays a cue from the first owned power. onUseTick draws a
 * contracting swirl and cancels the use on death or freezing, and finishUsingItem performs the
 * extraction once the hold completes. The hold length comes from one setting, read both for the
 * use duration and for the tooltip.
 */
package com.selvonex.selvonex;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Held for the configured interval to extract the user's powers. */
public final class PowerExtractorItem extends Item {
    public PowerExtractorItem(Properties properties) { super(properties.stacksTo(1)); }

    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);
        // Only the server checks eligibility; the client starts the use regardless.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer
                && !PowerTransfer.canExtract(serverPlayer)) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            var owned = PowerTransfer.owned(serverPlayer);
            // The cue is taken from the first power in the owned list, played one block above the
            // player's feet.
            if (!owned.isEmpty()) PowerAudio.sound(owned.get(0) + ".cue", 1, serverPlayer.level(), serverPlayer.getX(), serverPlayer.getY() + 1.0D, serverPlayer.getZ(), 0.65F, 1.0F);
        }
        return InteractionResult.CONSUME;
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return PowerSettings.i("global.artifacts.extractor_use_ticks"); }
    @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.BOW; }

    @Override public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        // remaining counts down from the use duration, so this work runs on every fifth tick.
        if (!(entity instanceof ServerPlayer player) || remaining % 5 != 0) return;
        if (!player.isAlive() || TimeAbilityHandler.isPlayerFrozen(player)) { player.stopUsingItem(); return; }
        // Swirl contracts toward the user as use progresses.
        double progress = 1.0D - (double) remaining / Math.max(1, getUseDuration(stack, entity));
        // With a duration of 40 and 20 remaining, progress is 0.5 and the radius is 0.4, shrinking
        // to 0.2 at the end.
        double radius = 0.6D - 0.4D * progress;
        for (int i = 0; i < 4; i++) {
            // Four particles a quarter turn apart, rotating 0.3 radians per game tick.
            double angle = level.getGameTime() * 0.3D + i * Math.PI / 2.0D;
            FX.particles(player.level(), ParticleTypes.ENCHANT, player.getX() + Math.cos(angle) * radius,
                    player.getY() + 1.0D, player.getZ() + Math.sin(angle) * radius, 1, 0.0D, 0.05D, 0.0D, 0.0D);
        }
    }

    @Override public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // The stack shrinks only when extract reports success.
        if (!level.isClientSide() && entity instanceof ServerPlayer player && PowerTransfer.extract(player)) stack.shrink(1);
        return stack;
    }

    @Override public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, lines, flag);
        // Ticks over 20 give seconds with one decimal, so 60 shows 3.0.
        String seconds = String.format(java.util.Locale.ROOT, "%.1f", PowerSettings.i("global.artifacts.extractor_use_ticks") / 20.0D);
        lines.accept(Component.translatable("tooltip.selvonex.extractor_hold", seconds).withStyle(ChatFormatting.AQUA));
        lines.accept(Component.translatable("tooltip.selvonex.extractor_refund").withStyle(ChatFormatting.GRAY));
        lines.accept(Component.translatable("tooltip.selvonex.extractor_reusable").withStyle(ChatFormatting.DARK_GRAY));
    }
}
