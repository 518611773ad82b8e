/*
 * Single-stack item that, when used on the server, sends the player a packet to open the book held
 * in that hand, and adds one grey translated tooltip line. giveFirstCopy hands out a copy once per
 * player UUID and records the gift in the PowerWorldData held on the overworld.
 */
package com.selvonex.selvonex;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class AwakenersHandbookItem extends Item {
	public AwakenersHandbookItem(Properties properties) {
		super(properties.stacksTo(1));
	}

	public static void giveFirstCopy(ServerPlayer player) {
		PowerWorldData data = PowerWorldData.get(player.level().getServer().overworld());
		// Spectators return without being marked, so a later call while not spectating still gives
		// them a copy.
		if (data.receivedHandbook(player.getUUID()) || player.isSpectator()) {
			return;
		}
		ItemStack handbook = new ItemStack(ExampleMod.AWAKENERS_HANDBOOK.get());
		Inventory inventory = player.getInventory();
		// && binds tighter than ||, so the player is marked if a copy is already held, or if a
		// free slot exists and the add succeeds. A full inventory marks nothing, so a later call
		// tries again.
		if (inventory.contains(handbook) || inventory.getFreeSlot() >= 0 && inventory.add(handbook)) {
			data.markHandbookReceived(player.getUUID());
		}
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (player instanceof ServerPlayer serverPlayer) {
			// Only the packet is sent; the client opens the book, while the result is SUCCESS on
			// both sides.
			serverPlayer.connection.send(new ClientboundOpenBookPacket(hand));
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
			Consumer<Component> qualifiers, TooltipFlag flag) {
		super.appendHoverText(stack, context, display, qualifiers, flag);
		qualifiers.accept(Component.translatable("tooltip.selvonex.awakeners_handbook")
				.withStyle(ChatFormatting.GRAY));
	}
}
