/*
 * Registers the mod's ability and settings keys and turns their state each client tick into
 * packets for the server. onClientTick resets everything when there is no player or level. It
 * releases and drains keys while the player is dead, a screen is open, the window is inactive, or
 * time is frozen for a non-owner. Otherwise it yields to theft input, then handles the X lease,
 * the Z frostfire channel or plain Z presses, and then X, C and V presses. Static fields carry
 * held-key and heartbeat state across ticks, and the release helpers send the stop packets that
 * pair with earlier start packets.
 */
package com.selvonex.selvonex;

import com.mojang.blaze3d.platform.InputConstants;
import com.selvonex.selvonex.client.AssemblySelection;
import com.selvonex.selvonex.client.JudgeClient;
import com.selvonex.selvonex.client.TheftClient;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RegisterKeyMappingsEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public class KeyMappings {

	public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("selvonex", "abilities"));

	/**
	 * Key codes 90, 88, 67, 86 and 79 are the keyboard codes for Z, X, C, V and O.
	 */
	public static final KeyMapping KEY_Z = new KeyMapping("key.examplemod.ability_z", InputConstants.Type.KEYBOARD, 90, CATEGORY);
	public static final KeyMapping KEY_X = new KeyMapping("key.examplemod.ability_x", InputConstants.Type.KEYBOARD, 88, CATEGORY);
	public static final KeyMapping KEY_C = new KeyMapping("key.examplemod.ability_c", InputConstants.Type.KEYBOARD, 67, CATEGORY);
	public static final KeyMapping KEY_V = new KeyMapping("key.examplemod.ability_v", InputConstants.Type.KEYBOARD, 86, CATEGORY);

	public static final KeyMapping KEY_SETTINGS = new KeyMapping("key.selvonex.settings", InputConstants.Type.KEYBOARD, 79, CATEGORY);

	@SubscribeEvent
	public static void registerKeys(RegisterKeyMappingsEvent event) {
		event.register(KEY_SETTINGS);
		event.register(KEY_Z);
		event.register(KEY_X);
		event.register(KEY_C);
		event.register(KEY_V);
	}

	private static boolean lastZDown = false;
	/**
	 * Whether X was held on the previous tick, so the stop packet is sent only on the down-to-up
	 * edge.
	 */
	private static boolean explosionXDown = false;
	private static int explosionXHeartbeat = 0;
	// Ticks between frostfire channel heartbeats while Z is held.
	private static final int FROSTFIRE_HEARTBEAT_TICKS = 10;
	private static int heartbeatTicks = 0;
	private static boolean frostfireChannel = false;
	/**
	 * Becomes true once ClientFireJetState reports channeling after Z went down.
	 */
	private static boolean channelAcknowledged = false;

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		// Without a player or level, state is cleared locally and no stop packets are sent.
		if (mc.player == null || mc.level == null) {
			AssemblySelection.cancel();
			explosionXDown = false;
			explosionXHeartbeat = 0;
			channelAcknowledged = false;
			frostfireChannel = false;
			lastZDown = false;
			heartbeatTicks = 0;
			return;
		}

		// Ask the server for the power settings.
		while (KEY_SETTINGS.consumeClick()) {
			PacketDistributor.sendToServer(new PowerSettingsNetwork.Request(0, 0, "{}"));
		}

		// In every blocked case, held channels and the X lease are released and queued clicks are
		// discarded, so they do not fire once input resumes.
		if (!mc.player.isAlive() || mc.gui.screen() != null || !mc.isWindowActive() || ClientTimeState.isFrozen() && !JudgeClient.owns()) {
			TheftClient.cancelKeys();
			releaseChannel();
			releaseExplosionX();
			AssemblySelection.cancel();
			drainKeys();
			return;
		}

		// Theft input takes the power keys for this tick.
		if (TheftClient.keys()) {
			releaseExplosionX();
			return;
		}

		// While X is held, explosion renews its server lease with one
		// packet every five ticks.
		boolean explosionXActive = KEY_X.isDown();
		if (explosionXActive) {
			// Holding X sends opcode 6 on the fifth tick of the hold and every fifth tick after,
			// and letting go sends opcode 7 through releaseExplosionX.
			explosionXHeartbeat++;
			if (explosionXHeartbeat >= 5) {
				PacketDistributor.sendToServer(new AbilityPacket(6, false));
				explosionXHeartbeat = 0;
			}
		} else if (explosionXDown) releaseExplosionX();
		explosionXDown = explosionXActive;

		boolean sneaking = mc.options.keyShift.isDown();
		// Runs for frostfire holders while sneaking, or while a channel is already open, so that
		// letting go of shift still reaches the release below.
		if (ClientFrostfireState.hasFrostfirePower() && (sneaking || frostfireChannel)) {
			boolean frostfire = ClientFrostfireState.hasFrostfirePower();
			// With frostfire, Z counts as down only while sneaking, so releasing shift ends the
			// channel.
			boolean down = KEY_Z.isDown() && (!frostfire || sneaking);
			// On the rising edge, the channel opens with an immediate start packet and the
			// heartbeat counter restarts.
			if (down && !lastZDown) {
				frostfireChannel = frostfire;
				channelAcknowledged = false;
				sendChannel(true);
				heartbeatTicks = 0;
			} else if (!down && lastZDown) releaseChannel();
			else if (down) {
				channelAcknowledged |= ClientFireJetState.isChanneling();
				if (++heartbeatTicks >= FROSTFIRE_HEARTBEAT_TICKS) {
					// Keep renewing until the channel has been seen; after that,
					// renew only while it is still active.
					if (!channelAcknowledged || ClientFireJetState.isChanneling()) sendChannel(true);
					heartbeatTicks = 0;
				}
			}
			lastZDown = down;
			// Clicks queued during the channel are discarded so they do not also cast opcode 1.
			while (KEY_Z.consumeClick()) {}
		} else {
			releaseChannel();
			// Outside the channel, each queued Z press sends opcode 1 with the sneak flag.
			while (KEY_Z.consumeClick()) {
				PacketDistributor.sendToServer(new AbilityPacket(1, sneaking));
			}
		}

		// While the assembly selection is open, pending clicks are dropped
		// so they do not cast abilities.
		if (AssemblySelection.owns()) {
			drainKeys();
			return;
		}

		while (KEY_X.consumeClick()) {
			PacketDistributor.sendToServer(new AbilityPacket(2, sneaking));
		}
		while (KEY_C.consumeClick()) {
			PacketDistributor.sendToServer(new AbilityPacket(3, sneaking));
		}
		while (KEY_V.consumeClick()) {
			PacketDistributor.sendToServer(new AbilityPacket(4, sneaking));
		}
	}

	private static void releaseExplosionX() {
		// The stop packet goes out only if X was held, so it pairs with earlier heartbeats.
		if (explosionXDown) PacketDistributor.sendToServer(new AbilityPacket(7, false));
		explosionXDown = false;
		explosionXHeartbeat = 0;
	}

	private static void sendChannel(boolean active) {
		// Sends nothing unless a frostfire channel is open.
		if (frostfireChannel) PacketDistributor.sendToServer(new FrostfireJetPacket(active));
	}

	private static void releaseChannel() {
		// This must run before frostfireChannel is cleared below, or sendChannel would skip the
		// stop packet.
		if (lastZDown) sendChannel(false);
		lastZDown = false;
		heartbeatTicks = 0;
		ClientFireJetState.stopChanneling();
		channelAcknowledged = false;
		frostfireChannel = false;
	}

	private static void drainKeys() {
		while (KEY_Z.consumeClick()) {}
		while (KEY_X.consumeClick()) {}
		while (KEY_C.consumeClick()) {}
		while (KEY_V.consumeClick()) {}
	}
}
