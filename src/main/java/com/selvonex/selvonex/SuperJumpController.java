/*
 * Tracks a per-player launch charge on the server and applies the launch when a SuperJumpPacket
 * arrives. tick builds the charge while a player with punch or spider power crouches on the
 * ground, and resets it shortly after they stop. jump checks that charge, caps the client's value
 * by it and sets the player's velocity. Both methods share CHARGES, which is keyed by player UUID.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.event.tick.EntityTickEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Server-side charged launches for the punch and spider powers. */
@EventBusSubscriber(modid = "selvonex")
public final class SuperJumpController {
	/**
	 * value is the charge in 0..1, groundedAt is the last tick spent crouching on the ground, and
	 * used blocks a second launch until the charge resets.
	 */
	private static final class Charge { float value; int groundedAt; boolean used; }
	private static final Map<UUID, Charge> CHARGES = new HashMap<>();

	@SubscribeEvent
	public static void tick(EntityTickEvent.Pre event) {
		if (event.getEntity() instanceof ServerPlayer p) {
			if (!ModAttachments.get(p, ModAttachments.HAS_PUNCH_POWER.get()) && !ModAttachments.get(p, ModAttachments.HAS_SPIDER_POWER.get())) { CHARGES.remove(p.getUUID()); return; }
			Charge charge = CHARGES.computeIfAbsent(p.getUUID(), id -> new Charge());
			// Leaving the crouch opens a 5-tick window for jump; once more than 5 ticks have
			// passed, value and used reset.
			if (p.onGround() && p.isShiftKeyDown()) {
				// After a launch, staying crouched does not recharge.
				if (charge.used) return;
				charge.groundedAt = p.tickCount;
				charge.value = Math.min(1f, charge.value + PowerSettings.f("punch.general.tick_client_min"));
			} else if (p.tickCount - charge.groundedAt > 5) { charge.value = 0f; charge.used = false; }
		}
	}

	public static void jump(ServerPlayer p, SuperJumpPacket request) {
		if (!Float.isFinite(request.charge()) || TimeAbilityHandler.isPlayerFrozen(p) || p.isSpectator()) return;
		Charge charge = CHARGES.get(p.getUUID());
		if (charge == null || charge.used || charge.value <= 0 || p.tickCount - charge.groundedAt > 5) return;
		// Spider settings win when a player has both powers.
		boolean spider = ModAttachments.get(p, ModAttachments.HAS_SPIDER_POWER.get());
		if (!spider && !ModAttachments.get(p, ModAttachments.HAS_PUNCH_POWER.get())) return;
		String key = spider ? "spider.jump" : "punch.jump";
		// Exhaustion is checked before the charge is spent, so a refused start keeps the charge.
		if (!Exhaustion.start(p, key)) return;
		// The client's charge is capped slightly above the charge tracked on the server.
		float strength = Math.clamp(Math.min(request.charge(), charge.value + 0.05f), 0f, 1f);
		charge.used = true; charge.value = 0f;
		// E.g. a server value of 0.4 and a client value of 0.9 give strength 0.45; each speed is
		// its base setting plus strength times its charge setting.
		double vertical = PowerSettings.d(key + ".vertical_base") + strength * PowerSettings.d(key + ".vertical_charge");
		double horizontal = PowerSettings.d(key + ".horizontal_base") + strength * PowerSettings.d(key + ".horizontal_charge");
		Vec3 look = p.getLookAngle();
		// Horizontal speed scales the look vector's x and z, so looking steeply up or down
		// shortens the horizontal push.
		p.setDeltaMovement(look.x * horizontal, vertical, look.z * horizontal);
		p.syncVelocity = true; p.resetFallDistance();
		if (spider) SpiderAbilityHandler.handleSuperJumpPacket(p, strength); else PunchAbilityHandler.handleSuperJumpPacket(p, strength);
	}

	static void forget(UUID player) { CHARGES.remove(player); }
	static void clear() { CHARGES.clear(); }
}
