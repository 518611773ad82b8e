/*
 * Hooks the server's per-player packet listener so JudgeRuntime can reject teleports, movement,
 * drops, offhand swaps, hotbar changes and container clicks. Packet hooks inject right after
 * ensureRunningOnSameThread, so checks run on the server thread. A rejected packet is cancelled
 * and the client resynchronised: movement by teleporting the player back to the server position,
 * inventory actions by resending the open menu or the selected slot.
 */
package com.selvonex.selvonex.mixin;

import com.selvonex.selvonex.JudgeRuntime;

import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Apply Judge at serverbound connection and inventory entry points. */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class JudgeInventoryMixin {
    @Shadow public ServerPlayer player;

    @Inject(method = "teleport(DDDFF)V", at = @At("HEAD"), cancellable = true)
    private void judge$teleport(double x, double y, double z, float yaw, float pitch, CallbackInfo callback) {
        Vec3 to = new Vec3(x, y, z);
        // Moves of 0.01 blocks or less (squared 1.0E-4) skip the check. This includes the teleport
        // back to the current position that judge$boundary issues on rejection.
        if (to.distanceToSqr(player.position()) > 1.0E-4 && !JudgeRuntime.canTeleport(player, player.level(), to, false)) {
            callback.cancel();
        }
    }

    @Inject(method = "handleMovePlayer", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread",
            shift = At.Shift.AFTER), cancellable = true)
    private void judge$boundary(ServerboundMovePlayerPacket packet, CallbackInfo callback) {
        // Each getter falls back to the player's current coordinate, so a rotation-only packet
        // yields the current position.
        Vec3 at = new Vec3(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()));
        // Reported before any rejection, so refused attempts are observed too.
        JudgeRuntime.observedMove(player, at);
        // A jump is recognised when the server has the player on the ground, the packet says
        // airborne, and the rise exceeds 0.2 outside water. A move from y 64.0 to 64.42 is caught;
        // a 0.1 step is not.
        if (!JudgeRuntime.canMoveTo(player, at)
                || (!JudgeRuntime.canJump(player) && player.onGround() && !packet.isOnGround()
                        && at.y - player.getY() > 0.2 && !player.isInWater())) {
            player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
            callback.cancel();
        }
    }

    @Inject(method = "handlePlayerAction", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread",
            shift = At.Shift.AFTER), cancellable = true)
    private void judge$actions(ServerboundPlayerActionPacket packet, CallbackInfo callback) {
        switch (packet.getAction()) {
            case DROP_ITEM, DROP_ALL_ITEMS -> {
                if (JudgeRuntime.has(player, 71)
                        || JudgeRuntime.has(player, 77)) {
                    // Resending the whole menu rolls back the client's predicted drop.
                    player.containerMenu.sendAllDataToRemote();
                    callback.cancel();
                }
            }
            case SWAP_ITEM_WITH_OFFHAND -> {
                if (JudgeRuntime.has(player, 77)) {
                    player.containerMenu.sendAllDataToRemote();
                    callback.cancel();
                }
            }
            default -> {}
        }
    }

    @Inject(method = "handleSetCarriedItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread",
            shift = At.Shift.AFTER), cancellable = true)
    private void judge$held(ServerboundSetCarriedItemPacket packet, CallbackInfo callback) {
        if (JudgeRuntime.has(player, 77)) {
            // Tells the client to return to the slot the server still has selected.
            player.connection.send(new ClientboundSetHeldSlotPacket(player.getInventory().getSelectedSlot()));
            callback.cancel();
        }
    }

    @Inject(method = "handleContainerClick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread",
            shift = At.Shift.AFTER), cancellable = true)
    private void judge$click(ServerboundContainerClickPacket packet, CallbackInfo callback) {
        boolean blocked = JudgeRuntime.has(player, 77);
        int slot = packet.slotNum();
        // The index is range-checked before getSlot, so negative slot numbers, such as clicks
        // outside the window, never reach the lookup. A click on a crafting-style ResultSlot is
        // added to any block from code 77.
        if (JudgeRuntime.has(player, 80)
                && slot >= 0 && slot < player.containerMenu.slots.size()) {
            Slot nativeSlot = player.containerMenu.getSlot(slot);
            blocked |= nativeSlot instanceof ResultSlot;
        }
        if (blocked) {
            player.containerMenu.sendAllDataToRemote();
            callback.cancel();
        }
    }
}
