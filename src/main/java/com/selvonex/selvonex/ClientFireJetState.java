/*
 * Holds the client's Hellfire Jet state: one beam per caster received from sync packets, short
 * afterglows that fade out after a beam ends, and the local player's channeling flag and tick
 * count. updateRemoteBeam checks each packet and then stores or ends a beam, and endBeam moves a
 * stopped beam into AFTERGLOWS and stops its audio. tickClient runs each client tick to expire
 * stale beams and afterglows, drop everything on a level change, refresh local channeling and
 * spawn particles through emitEmbers. All state is static and shared by these methods.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.client.AnimationDirector;
import com.selvonex.selvonex.client.FireJetAudio;
import com.selvonex.selvonex.client.RenderedHands;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Owns all Hellfire Jet state seen by the local client, including fade-only afterglow beams. */
public final class ClientFireJetState {
    /**
     * receivedGameTime is the client game time when the packet arrived; it drives both age
     * extrapolation and the stale-beam timeout. The six-argument constructor fills profile with 0.
     */
    public record BeamData(
            int channelTicks, Vec3 start, Vec3 end, boolean hitSurface,
            Vec3 impactNormal, long receivedGameTime, int profile
    ) {
        public BeamData(int channelTicks, Vec3 start, Vec3 end, boolean hitSurface, Vec3 impactNormal,
                long receivedGameTime) {
            this(channelTicks, start, end, hitSurface, impactNormal, receivedGameTime, 0);
        }

        public Vec3 direction() {
            return end.subtract(start).normalize();
        }
    }
    public record Afterglow(BeamData beam, long stoppedAt) {}

    private ClientFireJetState() {}

    private static boolean channeling;
    private static int channelTicks;
    private static net.minecraft.client.multiplayer.ClientLevel lastLevel;
    private static final java.util.Map<java.util.UUID, BeamData> REMOTE_BEAMS = new java.util.HashMap<>();
    private static final java.util.Map<java.util.UUID, Afterglow> AFTERGLOWS = new java.util.HashMap<>();
    /**
     * Game ticks an afterglow survives after its beam stops before tickClient removes it.
     */
    public static final int FADE_TICKS = 6;

    public static boolean isChanneling() {
        return channeling;
    }

    public static int getChannelTicks() {
        return channelTicks;
    }

    /**
     * Stops the caster's audio, then turns its current beam, if any, into an afterglow stamped
     * with the current game time. With no stored beam or no level nothing fades, so a repeated
     * call only stops audio again.
     */
    private static void endBeam(java.util.UUID caster) {
        FireJetAudio.stop(caster);
        BeamData old = REMOTE_BEAMS.remove(caster);
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (old != null && level != null) AFTERGLOWS.put(caster, new Afterglow(old, level.getGameTime()));
    }

    /**
     * Affects only the local player; remote casters keep their beams.
     */
    public static void stopChanneling() {
        channeling = false;
        channelTicks = 0;
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null) endBeam(player.getUUID());
    }

    /** Clears all beam, afterglow and audio state. */
    public static void reset() {
        FireJetAudio.reset();
        channeling = false;
        channelTicks = 0;
        REMOTE_BEAMS.clear();
        AFTERGLOWS.clear();
        lastLevel = null;
    }

    public static void updateRemoteBeam(FireJetSyncPacket packet) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        boolean local = mc.player != null && packet.caster().equals(mc.player.getUUID());
        // An inactive packet ends the beam before any validation, so stop messages always apply.
        if (!packet.active()) {
            endBeam(packet.caster());
            if (local) { channeling = false; channelTicks = 0; }
            return;
        }
        // Active packets are dropped silently unless the profile is 0 or 1, channel ticks lie
        // within 0 to 72000, all vectors are finite, the beam is at most 1000 blocks long, and a
        // surface hit has a normal whose squared length is within 0.01 of 1.
        if (mc.level == null || packet.profile() < 0 || packet.profile() > 1
                || packet.channelTicks() < 0 || packet.channelTicks() > 72000
                || !finite(packet.start()) || !finite(packet.end()) || !finite(packet.impactNormal())
                || packet.start().distanceToSqr(packet.end()) > 1_000_000
                || (packet.hitSurface() && Math.abs(packet.impactNormal().lengthSqr() - 1.0) > 0.01)) return;
        // A restarted beam cancels any afterglow still fading for the same caster, so the two are
        // never drawn together.
        AFTERGLOWS.remove(packet.caster());
        REMOTE_BEAMS.put(packet.caster(), new BeamData(
                packet.channelTicks(), packet.start(), packet.end(), packet.hitSurface(),
                packet.impactNormal(), mc.level.getGameTime(), packet.profile()));
        // The local flag is set only with Frostfire power; without it the beam is still stored and
        // drawn, but the player does not count as channeling.
        if (local && ClientFrostfireState.hasFrostfirePower()) {
            channeling = true;
            channelTicks = packet.channelTicks();
        }
    }

    private static boolean finite(net.minecraft.world.phys.Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Returns the beam's channel age, extrapolated by at most four ticks since the last
     * packet, or -1 when there is no beam for the caster.
     */
    public static float getVisualTicks(java.util.UUID caster, float partialTick) {
        BeamData beam = REMOTE_BEAMS.get(caster);
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        if (beam == null || level == null) return -1.0F;
        // Example: a packet arrives at game time 100 with channelTicks 30. At time 102 with
        // partialTick 0.5 the age is 2.5, giving 32.5. At time 110 the age clamps to 4, giving 34.
        float age = net.minecraft.util.Mth.clamp(
                level.getGameTime() - beam.receivedGameTime() + partialTick, 0.0F, 4.0F);
        return Math.min(72_000.0F, beam.channelTicks() + age);
    }

    public static java.util.Map<java.util.UUID, BeamData> getRemoteBeams() {
        // Read-only view of the live map: callers see later changes but cannot modify it.
        return java.util.Collections.unmodifiableMap(REMOTE_BEAMS);
    }

    public static java.util.Map<java.util.UUID, Afterglow> getAfterglows() {
        return java.util.Collections.unmodifiableMap(AFTERGLOWS);
    }

    /** Expires missed stop/death packets, clears dimension-local effects, and emits embers. */
    public static void tickClient(net.minecraft.client.Minecraft mc) {
        // With no player or level everything is reset and lastLevel becomes null, so the next
        // level is only recorded, not treated as a switch.
        if (mc.player == null || mc.level == null) {
            reset();
            return;
        }
        if (lastLevel != mc.level) {
            if (lastLevel != null) {
                REMOTE_BEAMS.clear();
                AFTERGLOWS.clear();
                // The maps are cleared first, so endBeam finds no local beam and nothing from the
                // old level fades in the new one.
                stopChanneling();
            }
            lastLevel = mc.level;
        }
        // Nothing advances while the game is paused.
        if (mc.isPaused()) return;
        long now = mc.level.getGameTime();
        // Keys are copied because endBeam removes entries. A beam not refreshed for over 15 ticks
        // counts as stopped; one received at 100 ends at 116.
        for (java.util.UUID id : java.util.List.copyOf(REMOTE_BEAMS.keySet()))
            if (now - REMOTE_BEAMS.get(id).receivedGameTime() > 15) endBeam(id);
        // An afterglow stopped at 200 is removed at 206.
        AFTERGLOWS.entrySet().removeIf(entry -> now - entry.getValue().stoppedAt() >= FADE_TICKS);
        if (!mc.player.isAlive() || ClientTimeState.isFrozen()) stopChanneling();
        BeamData localBeam = REMOTE_BEAMS.get(mc.player.getUUID());
        // Channeling mirrors the stored local beam; channelTicks takes the extrapolated age at
        // partial tick 0, truncated to an int.
        if (localBeam == null) { channeling = false; channelTicks = 0; }
        else if (ClientFrostfireState.hasFrostfirePower()) {
            channeling = true; channelTicks = (int) getVisualTicks(mc.player.getUUID(), 0.0F);
        }

        FireJetAudio.tick();
        // At most 12 casters within 80 blocks get particles each tick. The counter only rises for
        // casters that pass the distance check, because the earlier conditions short-circuit
        // before the increment.
        int renderedRemotes = 0;
        for (java.util.Map.Entry<java.util.UUID, BeamData> entry : REMOTE_BEAMS.entrySet()) {
            Player caster = mc.level.getPlayerByUUID(entry.getKey());
            if (caster == null || caster.distanceToSqr(mc.player) > 6400.0
                    || renderedRemotes++ >= 12) continue;
            // Body drawing, particle origins, and hit points must agree on one horizontal look.
            caster.yBodyRot = caster.getYRot();
            caster.yBodyRotO = caster.yBodyRot;
            emitEmbers(mc, caster, entry.getValue(), getVisualTicks(entry.getKey(), 0.0F), now);
        }
    }

    private static void emitEmbers(net.minecraft.client.Minecraft mc, Player caster, BeamData beam,
            float age, long now) {
        // Particles spawn only on even game ticks and when the animations setting is enabled.
        if (!PowerSettings.b("global.gameplay.animations_enabled")
                || now % 2 != 0) return;
        net.minecraft.util.RandomSource random = mc.level.getRandom();
        // The local player in first person skips hand flames and the stream nearest the camera.
        boolean local = caster == mc.player && mc.options.getCameraType().isFirstPerson();
        // Hand flames need hands that RenderedHands can place and the JET style owning the
        // caster's animation. After 20 ticks each hand also shoots a flame toward the other,
        // moving a tenth of the gap per tick.
        if (!local && RenderedHands.supports(caster, 0.0F)
                && AnimationDirector.owns(AnimationDirector.Style.JET, caster.getUUID(), 0.0F)) {
            for (int side : new int[] { -1, 1 }) {
                net.minecraft.world.phys.Vec3 origin = RenderedHands.world(caster, side, 1.0F);
                mc.level.addParticle(ParticleTypes.SMALL_FLAME,
                        origin.x, origin.y + 0.12, origin.z, 0.0, 0.035, 0.0);
                if (age > 20.0F) {
                    net.minecraft.world.phys.Vec3 center = RenderedHands.world(caster, -side, 1.0F);
                    net.minecraft.world.phys.Vec3 inward = center.subtract(origin).scale(0.10);
                    mc.level.addParticle(ParticleTypes.FLAME, origin.x, origin.y + 0.16, origin.z,
                            inward.x, 0.02, inward.z);
                }
            }
        }
        // Stream and impact effects begin only after 40 ticks.
        if (age <= 40) return;
        net.minecraft.world.phys.Vec3 direction = beam.direction();
        double length = beam.start().distanceTo(beam.end());
        for (int i = 0; i < 8; i++) {
            // Eight random points along the beam, each offset within a cube whose side is 0.7 of
            // the stream radius there; the flames drift forward at 0.3 of the direction, slightly
            // upward.
            double distance = random.nextDouble() * length;
            // In first person, keep the part of the stream nearest the camera free of embers.
            if (local && distance < 3.0) continue;
            double spread = HellfireShape.streamRadius(distance) * 0.7;
            net.minecraft.world.phys.Vec3 point = beam.start().add(direction.scale(distance))
                    .add((random.nextDouble() - 0.5) * spread, (random.nextDouble() - 0.5) * spread,
                            (random.nextDouble() - 0.5) * spread);
            net.minecraft.client.particle.Particle ember = mc.particleEngine.createParticle(
                    ParticleTypes.FLAME, point.x, point.y, point.z,
                    direction.x * 0.3, direction.y * 0.3 + 0.02, direction.z * 0.3);
            // The lifetime is set only when a particle was actually created.
            if (ember != null) ember.setLifetime(7);
        }
        if (!beam.hitSurface()) return;
        net.minecraft.world.phys.Vec3 normal = beam.impactNormal();
        // The reference axis is kept from being nearly parallel to the normal so the cross product
        // does not collapse; t1 and t2 then span the impact plane.
        net.minecraft.world.phys.Vec3 reference = Math.abs(normal.y) > 0.9
                ? new net.minecraft.world.phys.Vec3(1, 0, 0) : new net.minecraft.world.phys.Vec3(0, 1, 0);
        net.minecraft.world.phys.Vec3 t1 = normal.cross(reference).normalize(), t2 = t1.cross(normal);
        for (int i = 0; i < 6; i++) {
            double turn = random.nextDouble() * Math.PI * 2.0;
            // The square root spreads the six flames evenly over a disc of radius 4.5, lifted 0.1
            // off the surface.
            double distance = Math.sqrt(random.nextDouble()) * 4.5;
            net.minecraft.world.phys.Vec3 point = beam.end().add(normal.scale(0.1))
                    .add(t1.scale(Math.cos(turn) * distance)).add(t2.scale(Math.sin(turn) * distance));
            mc.level.addParticle(ParticleTypes.FLAME, point.x, point.y, point.z,
                    normal.x * 0.08, normal.y * 0.08 + 0.06, normal.z * 0.08);
        }
        // Since this method only runs on even ticks, smoke appears on ticks divisible by 6, every
        // third pass.
        if (now % 6 == 0) {
            mc.level.addParticle(ParticleTypes.SMOKE, beam.end().x, beam.end().y + 0.5, beam.end().z,
                    0.0, 0.06, 0.0);
        }
    }

}
