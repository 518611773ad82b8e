/*
 * Plays positional power sounds on the client. Packets and local calls enter through receive,
 * which does one of three things: it fires a one-shot voice, opens or refreshes a loop lease keyed
 * by caster and ability, or ends a loop with a fade and an optional closing shot. tick must run
 * every client tick. It prunes finished one-shots, keeps each lease's looping voice alive until
 * the lease expires, and eases the temporal and spatial mix levels that environmentGain and
 * environmentPitch apply to other sounds. All state is static and shared, and context clears it
 * whenever the client level changes.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.ClientTimeState;
import com.selvonex.selvonex.PowerAudioPacket;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.PowerSoundscape;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PowerAudioClient {
    /**
     * Loops are keyed by caster and ability, so a new packet for the same pair refreshes the
     * existing lease instead of starting another.
     */
    private record Key(UUID caster, String ability) {}

    /**
     * A lease lives 18 game ticks past its last refresh, so a sender must repeat loop packets
     * inside that window or tick fades the loop out.
     */
    private static final class Lease {
        PowerAudioPacket packet;
        long expires;
        Voice voice;

        Lease(PowerAudioPacket packet, long now) {
            this.packet = packet;
            this.expires = now + 18L;
        }
    }

    private PowerAudioClient() {}

    /**
     * Iteration order follows lease creation order, and receive caps the map at 16 entries.
     */
    private static final Map<Key, Lease> LOOPS = new LinkedHashMap<>();
    /**
     * Holds one-shot voices and also loop voices handed over by fade to finish fading out, capped
     * at 24 entries.
     */
    private static final List<Voice> SHOTS = new ArrayList<>();
    /**
     * Caches each SoundEvent by id so each id is created only once.
     */
    private static final Map<String, SoundEvent> EVENTS = new HashMap<>();
    /**
     * Compared by reference against the client level to detect a world change.
     */
    private static Object level;
    private static float temporal;
    private static float spatial;
    private static boolean mixing;

    private static SoundEvent event(String ability, int phase) {
        // With variations off, the "_fixed" suffix selects a separate event id for the same
        // ability and phase.
        String id = PowerSoundscape.eventId(ability, phase)
                + (PowerSettings.b("global.audio.variations_enabled") ? "" : "_fixed");
        return EVENTS.computeIfAbsent(id, k -> SoundEvent.createVariableRangeEvent(
                Identifier.fromNamespaceAndPath("selvonex", k)));
    }

    private static boolean context() {
        Minecraft mc = Minecraft.getInstance();
        // Any level change, including to null, drops every voice and lease belonging to the
        // previous world.
        if (level != mc.level) {
            reset();
            level = mc.level;
        }
        return mc.level != null && mc.player != null;
    }

    public static void playLocal(String ability, int phase, Vec3 origin, float volume, float pitch) {
        // Wraps a local sound in a packet with the all-zero UUID as caster and routes it through
        // receive, so it passes the same validity, enable, range and cap checks as network
        // packets.
        receive(new PowerAudioPacket(new UUID(0, 0), ability, origin, 0, phase, volume, pitch));
    }

    public static void receive(PowerAudioPacket packet) {
        if (!context() || !packet.valid()) return;
        Minecraft mc = Minecraft.getInstance();
        Key key = new Key(packet.caster(), packet.ability());
        // The stop branch runs before the enable and range checks, so a loop always ends. The
        // phase 3 closing shot plays from the old loop origin only when the listener is in range
        // and the ability is enabled, and never for "assembly.wheels".
        if (packet.mode() == 2) {
            Lease old = LOOPS.remove(key);
            if (old != null) {
                fade(old.voice);
                if (!packet.ability().equals("assembly.wheels")
                        && PowerSoundscape.enabled(packet.ability())
                        && mc.player.position().distanceToSqr(old.packet.origin()) <= rangeSquared()) {
                    shot(new PowerAudioPacket(packet.caster(), packet.ability(), old.packet.origin(),
                            0, 3, 0.48F, 1F));
                }
            }
            return;
        }
        if (!PowerSoundscape.enabled(packet.ability())
                || mc.player.position().distanceToSqr(packet.origin()) > rangeSquared()) return;
        // Mode 0 is a one-shot; any other mode opens or refreshes a loop lease.
        if (packet.mode() == 0) {
            shot(packet);
            return;
        }
        Lease lease = LOOPS.get(key);
        if (lease == null) {
            // At 16 leases the farthest existing lease is evicted only if the new origin is
            // strictly closer. For example, with the farthest at 40 blocks, a new loop at 30
            // evicts it, while one at 40 or 50 is ignored.
            if (LOOPS.size() >= 16) {
                Map.Entry<Key, Lease> weakest = LOOPS.entrySet().stream()
                        .max(Comparator.comparingDouble(e -> e.getValue().packet.origin()
                                .distanceToSqr(mc.player.position()))).orElseThrow();
                if (weakest.getValue().packet.origin().distanceToSqr(mc.player.position())
                        <= packet.origin().distanceToSqr(mc.player.position())) return;
                finish(weakest.getValue().voice);
                LOOPS.remove(weakest.getKey());
            }
            // A new lease has no voice yet; tick creates and plays it.
            lease = new Lease(packet, mc.level.getGameTime());
            LOOPS.put(key, lease);
        }
        // Every refresh swaps in the latest packet, so the loop voice follows the new origin,
        // volume and pitch, and its expiry is pushed forward.
        lease.packet = packet;
        lease.expires = mc.level.getGameTime() + 18L;
    }

    private static double rangeSquared() {
        double r = PowerSettings.d("global.audio.audible_range");
        return r * r;
    }

    private static void fade(Voice voice) {
        if (voice == null) return;
        while (SHOTS.size() >= 24) finish(SHOTS.remove(0));
        // An ending voice ramps its own volume to silence in its tick and then stops.
        voice.ending = true;
        SHOTS.add(voice);
    }

    private static void finish(Voice voice) {
        if (voice == null) return;
        voice.finish();
        Minecraft.getInstance().getSoundManager().stop(voice);
    }

    private static float priority(PowerAudioPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        // Priority is the packet volume scaled by PowerSoundscape.priority for the phase, the eye
        // distance and the audible range; it is 0 without a player.
        return mc.player == null ? 0F : packet.volume()
                * PowerSoundscape.priority(packet.phase(), mc.player.getEyePosition().distanceTo(packet.origin()),
                        PowerSettings.d("global.audio.audible_range"));
    }

    static boolean obstructed(Vec3 origin) {
        Minecraft mc = Minecraft.getInstance();
        if (!PowerSettings.b("global.audio.occlusion_enabled") || mc.level == null || mc.player == null) return false;
        // Sources within 1.5 blocks of the listener's eye are never occluded.
        Vec3 eye = mc.player.getEyePosition();
        if (eye.distanceToSqr(origin) < 2.25D) return false;
        // Casts a ray from the eye to the source against block collision shapes, ignoring fluids.
        BlockHitResult hit = mc.level.clip(new ClipContext(eye, origin,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        // 0.56 is about 0.75 blocks squared, so a hit that close to the source does not count. A
        // block the sound sits on or inside therefore does not muffle it.
        return hit.getType() != HitResult.Type.MISS
                && hit.getLocation().distanceToSqr(origin) > 0.56D;
    }

    private static void shot(PowerAudioPacket packet) {
        if (!PowerSoundscape.enabled(packet.ability())
                || PowerSoundscape.gain(packet.ability(), packet.phase()) <= 0F) return;
        // Merges near-duplicates into the existing voice, keeping the louder packet. A duplicate
        // matches a primary voice at most 2 ticks old with the same ability and phase, within 0.25
        // blocks (0.0625 squared) and within 0.05 pitch. Cannon launches skip this so every launch
        // sounds.
        if (!PowerSoundscape.isCannonLaunch(packet.ability(), packet.phase())) for (Voice existing : SHOTS) {
            if (!existing.ending && existing.layerGain == 1F && existing.age <= 2
                    && existing.packet.ability().equals(packet.ability())
                    && existing.packet.phase() == packet.phase()
                    && existing.packet.origin().distanceToSqr(packet.origin()) < 0.0625
                    && Math.abs(existing.packet.pitch() - packet.pitch()) < 0.05F) {
                if (packet.volume() > existing.packet.volume()) existing.packet = packet;
                return;
            }
        }
        // At the voice cap the lowest-priority voice gives way, unless the new
        // shot ranks lower still.
        if (SHOTS.size() >= 24) {
            Voice quiet = SHOTS.stream()
                    .min(Comparator.comparingDouble(v -> priority(v.packet) * v.layerGain)).orElseThrow();
            // On equal priority the new shot replaces the quiet voice.
            if (priority(packet) < priority(quiet.packet) * quiet.layerGain) return;
            SHOTS.remove(quiet);
            finish(quiet);
        }
        Voice voice = new Voice(packet, false, null);
        SHOTS.add(voice);
        Minecraft.getInstance().getSoundManager().play(voice);

        String material = PowerSoundscape.material(packet.ability(), packet.phase());
        // The material layer is added only if the cap still has room; it never evicts another
        // voice.
        if (!material.isEmpty() && SHOTS.size() < 24) {
            String id = "material_" + material;
            SoundEvent contact = EVENTS.computeIfAbsent(id, k -> SoundEvent.createVariableRangeEvent(
                    Identifier.fromNamespaceAndPath("selvonex", k)));
            // Quieter material contact layer played alongside the shot.
            Voice layer = new Voice(packet, false, null, contact,
                    packet.phase() == 2 ? 0.28F : 0.19F);
            SHOTS.add(layer);
            Minecraft.getInstance().getSoundManager().play(layer);
        }
    }

    public static void tick() {
        if (!context()) return;
        Minecraft mc = Minecraft.getInstance();
        // While paused nothing advances, and since leases use game time they do not expire during
        // a pause.
        if (mc.isPaused()) return;
        long now = mc.level.getGameTime();
        // Turning audio off stops and clears every voice and lease each tick until it is turned
        // back on.
        if (!PowerSettings.b("global.audio.enabled")) {
            reset();
            level = mc.level;
            return;
        }
        // Drops stopped voices and voices of disabled abilities. It also drops one-shots older
        // than 10 ticks that the sound manager no longer reports active; ending and sustained
        // voices are exempt from that last test.
        SHOTS.removeIf(v -> {
            if (v.isStopped() || !PowerSoundscape.enabled(v.packet.ability())
                    || (!v.ending && !v.sustained && !mc.getSoundManager().isActive(v) && v.age > 10)) {
                finish(v);
                return true;
            }
            return false;
        });
        Iterator<Map.Entry<Key, Lease>> it = LOOPS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Lease> entry = it.next();
            Lease lease = entry.getValue();
            Player player = mc.level.getPlayerByUUID(entry.getKey().caster());
            // A lease ends when it expires, its ability is disabled, it leaves range, or its
            // caster is loaded and dead; an unloaded caster (null) does not end it. Enabled loops
            // fade out, while disabled ones stop at once.
            if (now > lease.expires || !PowerSoundscape.enabled(lease.packet.ability())
                    || mc.player.position().distanceToSqr(lease.packet.origin()) > rangeSquared()
                    || player != null && !player.isAlive()) {
                if (PowerSoundscape.enabled(lease.packet.ability())) fade(lease.voice);
                else finish(lease.voice);
                it.remove();
            } else if (PowerSoundscape.gain(lease.packet.ability(), 4) <= 0F) {
                finish(lease.voice);
                lease.voice = null;
            } else if (lease.voice == null || lease.voice.isStopped()) {
                lease.voice = new Voice(lease.packet, true, lease);
                mc.getSoundManager().play(lease.voice);
            } else if (++lease.voice.retry >= 20) {
                lease.voice.retry = 0;
                if (!mc.getSoundManager().isActive(lease.voice)) mc.getSoundManager().play(lease.voice);
            }
        }
        // The time target is 1 when frozen, otherwise the strongest zone proximity. A zone gives
        // full strength inside its radius and falls to 0 over the next 3 blocks; for example r = 8
        // and d = 9.5 gives (8 + 3 − 9.5) / 3 = 0.5.
        float time = ClientTimeState.isFrozen() ? 1F : 0F;
        float space = 0F;
        for (BlockPos center : ClientTimeState.getActiveZones()) {
            double r = PowerSettings.d("time.freeze.zone_radius_zone_radius");
            double d = mc.player.position().distanceTo(Vec3.atCenterOf(center));
            time = Math.max(time, (float) Math.max(0D, Math.min(1D, (r + 3D - d) / 3D)));
        }
        // The space target is 1 while the local player's own "space.phase" loop lease exists.
        for (Map.Entry<Key, Lease> entry : LOOPS.entrySet())
            if (entry.getKey().ability().equals("space.phase")
                    && entry.getKey().caster().equals(mc.player.getUUID())) space = 1F;
        boolean effects = PowerSettings.b("global.audio.environment_enabled");
        // Both levels ease toward their targets; a target is forced to 0 when environment effects
        // or that power's audio setting is off.
        temporal = PowerSoundscape.approach(temporal, effects && PowerSettings.b("time.audio.enabled") ? time : 0F);
        spatial = PowerSoundscape.approach(spatial, effects && PowerSettings.b("space.audio.enabled") ? space : 0F);
        mixing = temporal + spatial > 0.001;
        // Once both have faded below the threshold they snap to exactly zero and mixing turns off.
        if (!mixing) spatial = temporal = 0F;
    }

    private static boolean environmental(SoundInstance sound) {
        // Only world sounds in these categories from other namespaces are reshaped; this mod's own
        // sounds and every other category keep gain and pitch 1.
        return switch (sound.getSource()) {
            case BLOCKS, AMBIENT, HOSTILE, NEUTRAL, WEATHER ->
                    !sound.getIdentifier().getNamespace().equals("selvonex");
            default -> false;
        };
    }

    public static float environmentGain(SoundInstance sound) {
        // The gain is the product of three factors: the JudgeClient.environment result divided by
        // 100, the temporal and spatial environment gain for environmental sounds only, and
        // TheftClient's acoustic gain at the sound's position.
        return (float) (JudgeClient.environment(68, 100.0) / 100.0) * (environmental(sound)
                ? PowerSoundscape.environmentGain(
                temporal, spatial, PowerSettings.f("global.audio.environment_strength")) : 1F)
                * TheftClient.acousticGain(sound.getIdentifier().toString(),
                    new Vec3(sound.getX(), sound.getY(), sound.getZ()));
    }

    public static float environmentPitch(SoundInstance sound) {
        return environmental(sound) ? PowerSoundscape.environmentPitch(
                temporal, spatial, PowerSettings.f("global.audio.environment_strength")) : 1F;
    }

    /**
     * Reports mixing while either this mix or TheftClient's acoustic effect is active.
     */
    public static boolean mixing() { return mixing || TheftClient.acousticActive(); }

    /**
     * Stops every voice before clearing so nothing keeps playing untracked; the stored level is
     * left unchanged.
     */
    public static void reset() {
        for (Lease lease : LOOPS.values()) finish(lease.voice);
        for (Voice voice : SHOTS) finish(voice);
        LOOPS.clear();
        SHOTS.clear();
        spatial = temporal = 0F;
        mixing = false;
    }

    /**
     * A sustained voice loops and reads its lease's latest packet each tick, while a one-shot
     * plays its own packet for at most 100 ticks.
     */
    private static final class Voice extends AbstractTickableSoundInstance {
        final boolean sustained;
        /**
         * 1 marks a primary voice and lower values mark material layers; duplicate merging in shot
         * only matches a value of 1.
         */
        final float layerGain;
        final Lease lease;
        /**
         * Captured so the voice stops itself once the client level changes.
         */
        final Object world;
        PowerAudioPacket packet;
        int age;
        int retry;
        int samples;
        boolean ending;
        boolean blocked;
        float throughWall = 1F;

        Voice(PowerAudioPacket packet, boolean sustained, Lease lease) {
            this(packet, sustained, lease, event(packet.ability(), packet.phase()), 1F);
        }

        Voice(PowerAudioPacket packet, boolean sustained, Lease lease, SoundEvent sound, float layerGain) {
            // Uses the PLAYERS source, so environmental never reshapes these voices.
            super(sound, SoundSource.PLAYERS, RandomSource.create());
            this.layerGain = layerGain;
            pitch = packet.pitch();
            this.packet = packet;
            this.sustained = sustained;
            this.lease = lease;
            world = Minecraft.getInstance().level;
            // Sustained voices start silent and fade in through voiceGain.
            volume = sustained ? 0F : 1F;
            // Sample occlusion at once; tick() re-samples it every fifth tick.
            blocked = obstructed(packet.origin());
            throughWall = blocked ? PowerSettings.f("global.audio.occluded_gain") : 1F;
            looping = sustained;
            // With no built-in attenuation, distance falloff comes only from distanceGain in tick.
            attenuation = Attenuation.NONE;
            delay = 0;
            x = packet.origin().x;
            y = packet.origin().y;
            z = packet.origin().z;
            // Running tick once sets volume and pitch before the sound manager first plays the
            // voice.
            tick();
        }

        void finish() {
            stop();
        }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != world || mc.player == null || !PowerSoundscape.enabled(packet.ability())
                    || !sustained && ++age > 100) {
                stop();
                return;
            }
            if (ending) {
                volume = PowerSoundscape.voiceGain(volume, 0F, true);
                if (volume < 0.005F) stop();
                return;
            }
            if (sustained) {
                // A sustained voice follows the lease's newest packet and stops itself once the
                // lease expires, even before the client tick prunes it.
                packet = lease.packet;
                if (mc.level.getGameTime() > lease.expires) {
                    stop();
                    return;
                }
            }
            Vec3 target = packet.origin();
            // Sustained voices glide 45% of the remaining distance per tick, so a target 10 blocks
            // away closes 4.5 blocks on the first tick and about 2.5 on the next. One-shots snap
            // to their target.
            double blend = sustained ? 0.45D : 1D;
            x += (target.x - x) * blend;
            y += (target.y - y) * blend;
            z += (target.z - z) * blend;
            // The raycast runs every fifth tick, while occlusionGain eases the through-wall factor
            // toward the latest result every tick.
            if (++samples % 5 == 0) blocked = obstructed(target);
            throughWall = PowerSoundscape.occlusionGain(throughWall, blocked);
            // crowdGain takes the total count of shot voices and loop leases, so every voice
            // quiets as more power sounds play.
            float gain = throughWall
                    * PowerSoundscape.crowdGain(SHOTS.size() + LOOPS.size())
                    * packet.volume() * PowerSoundscape.gain(packet.ability(), packet.phase())
                    * PowerSoundscape.distanceGain(mc.player.getEyePosition().distanceTo(new Vec3(x, y, z)),
                            PowerSettings.d("global.audio.audible_range"));
            volume = sustained ? PowerSoundscape.voiceGain(volume, gain * layerGain, false) : gain * layerGain;
            // Sustained pitch moves 18% of the way toward the packet pitch per tick; one-shots
            // jump straight to it.
            pitch = sustained ? pitch + (packet.pitch() - pitch) * 0.18F : packet.pitch();
        }
    }
}
