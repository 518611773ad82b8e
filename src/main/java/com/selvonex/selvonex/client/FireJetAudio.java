/*
 * Keeps a looping flamethrower sound attached to each other player whose remote fire beam has
 * channelled past a configured tick threshold. tick first drops finished fades. It then stops
 * loops whose caster quit firing, vanished or left audible range, which moves them from LOOPS to
 * RELEASING for a short fade, and finally starts or retries loops for qualifying beams. Each
 * JetLoop re-checks the same conditions in its own tick, follows its caster and derives its volume
 * and pitch. reset silences everything at once when the world, the player or the sound settings
 * are gone.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.ClientFireJetState;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.PowerSoundscape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

// Owns one looping jet sound per firing remote beam, up to 16 at once.
public final class FireJetAudio {
    private static final SoundEvent FLAME = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("selvonex", "frostfire_flamethrower"));

    private FireJetAudio() {}

    /**
     * A beam counts as firing only once its channel ticks exceed the configured threshold, so
     * short bursts start no loop.
     */
    private static boolean firing(UUID caster) {
        ClientFireJetState.BeamData beam = ClientFireJetState.getRemoteBeams().get(caster);
        return beam != null && beam.channelTicks() > PowerSettings.i("frostfire.jet.tick_fire_breaths_tick_fire_breaths_ticks");
    }
    /**
     * LOOPS holds the live loop for each caster. RELEASING holds loops fading out after stop,
     * until each reports stopped.
     */
    private static final Map<UUID, JetLoop> LOOPS = new HashMap<>();
    private static final List<JetLoop> RELEASING = new ArrayList<>();

    /**
     * Marks the loop as ending instead of halting it, so its own tick fades the volume out over
     * six ticks.
     */
    public static void stop(UUID caster) { JetLoop sound = LOOPS.remove(caster); if (sound != null) { sound.ending = true; RELEASING.add(sound); } }
    public static void reset() { for (JetLoop sound : LOOPS.values()) { sound.finish(); Minecraft.getInstance().getSoundManager().stop(sound); } for (JetLoop sound : RELEASING) { sound.finish(); Minecraft.getInstance().getSoundManager().stop(sound); } LOOPS.clear(); RELEASING.clear(); }

    public static void tick() {
        RELEASING.removeIf(sound -> { if (sound.isStopped()) { Minecraft.getInstance().getSoundManager().stop(sound); return true; } return false; });
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || !PowerSettings.b("frostfire.jet.sound_enabled") || !PowerSoundscape.enabled("frostfire.jet")) { reset(); return; }
        // Iterates a copy because stop removes entries from LOOPS.
        for (UUID id : List.copyOf(LOOPS.keySet())) {
            if (!firing(id) || LOOPS.get(id).isStopped()
                    || mc.level.getPlayerByUUID(id) == null
                    || mc.level.getPlayerByUUID(id).distanceToSqr(mc.player) > Math.pow(PowerSettings.d("global.audio.audible_range"), 2)) stop(id);
        }
        // count rises only for beams that pass the earlier checks, since || stops at the first
        // true condition. The seventeenth and later qualifying beams, in map order, are skipped
        // this tick.
        int count = 0;
        for (Map.Entry<UUID, ClientFireJetState.BeamData> entry : ClientFireJetState.getRemoteBeams().entrySet()) {
            if (!firing(entry.getKey())) continue;
            Player player = mc.level.getPlayerByUUID(entry.getKey());
            if (player == null || !player.isAlive() || player.distanceToSqr(mc.player) > Math.pow(PowerSettings.d("global.audio.audible_range"), 2) || count++ >= 16) continue;
            // An existing loop is retried every 20 ticks. If the sound manager no longer reports
            // it active, it is ticked once to refresh its state and replayed unless that tick
            // stopped it.
            if (!LOOPS.containsKey(entry.getKey())) { JetLoop loop = new JetLoop(entry.getKey()); LOOPS.put(entry.getKey(), loop); mc.getSoundManager().play(loop); }
            else { JetLoop loop = LOOPS.get(entry.getKey()); if (++loop.retryTicks >= 20) { loop.retryTicks = 0; if (!mc.getSoundManager().isActive(loop)) { loop.tick(); if (!loop.isStopped()) mc.getSoundManager().play(loop); } } }
        }
    }

    private static final class JetLoop extends AbstractTickableSoundInstance {
        private final UUID caster;
        /**
         * The level at creation; the loop stops as soon as the client's level differs.
         */
        private final Object world = Minecraft.getInstance().level;
        int retryTicks, releaseTicks, samples;
        boolean ending, blocked;
        float throughWall = 1.0F, releaseVolume = -1.0F;
        /**
         * Picks the varied or the fixed sound event from the variations setting. Attenuation is
         * off, so distance falloff comes only from distanceGain in tick. The volume starts at
         * zero, and the immediate tick sets position and volume before play.
         */
        JetLoop(UUID caster) { super(PowerSettings.b("global.audio.variations_enabled") ? FLAME : SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("selvonex", "frostfire_flamethrower_fixed")), SoundSource.PLAYERS, RandomSource.create()); this.caster = caster; this.attenuation = SoundInstance.Attenuation.NONE; this.looping = true; this.delay = 0; this.volume = 0.0F; tick(); }
        void finish() { this.stop(); }

        @Override
        public void tick() {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != world) { stop(); return; }
            // The volume at the first ending tick is remembered and scaled by 1 −
            // smooth(releaseTicks / 6); at tick 3 the argument is 0.5. The loop stops at tick 6,
            // or earlier once the volume falls under 0.005.
            if (ending) { if (releaseVolume < 0.0F) releaseVolume = volume; volume = releaseVolume * (1.0F - HellfireShape.smooth(Math.min(1.0F, ++releaseTicks / 6.0F))); if (releaseTicks >= 6 || volume < 0.005F) stop(); return; }
            ClientFireJetState.BeamData beam = ClientFireJetState.getRemoteBeams().get(caster);
            Player player = mc.level == null ? null : mc.level.getPlayerByUUID(caster);
            if (player == null || !player.isAlive() || !firing(caster) || !PowerSettings.b("frostfire.jet.sound_enabled") || !PowerSoundscape.enabled("frostfire.jet") || mc.player == null || player.distanceToSqr(mc.player) > Math.pow(PowerSettings.d("global.audio.audible_range"), 2)) { stop(); return; }
            x = player.getX(); y = player.getY() + 1.0; z = player.getZ();
            // Obstruction is re-tested every fifth tick, and the last result is reused in between
            // while occlusionGain moves throughWall toward it.
            if (++samples % 5 == 0) blocked = PowerAudioClient.obstructed(player.position().add(0.0, 1.0, 0.0));
            throughWall = PowerSoundscape.occlusionGain(throughWall, blocked);
            // release is smooth of the visual ticks past the threshold divided by four. As it goes
            // from 0 to 1, the volume factor goes from 0.5 to 1 and the pitch from 0.9 to 1.0.
            float release = HellfireShape.smooth((ClientFireJetState.getVisualTicks(caster, 0.0F) - PowerSettings.i("frostfire.jet.tick_fire_breaths_tick_fire_breaths_ticks")) / 4.0F);
            // The target multiplies occlusion, a crowd factor from the number of live loops, the
            // global and user volumes, release, and a distance factor measured from the listener's
            // eyes to one block above the caster's feet.
            volume = PowerSoundscape.voiceGain(volume, throughWall * PowerSoundscape.crowdGain(LOOPS.size()) * PowerSoundscape.gain("frostfire.jet", 4) * PowerSettings.f("frostfire.jet.sound_volume") * (0.5F + 0.5F * release) * PowerSoundscape.distanceGain(mc.player.getEyePosition().distanceTo(player.position().add(0.0, 1.0, 0.0)), PowerSettings.d("global.audio.audible_range")), false);
            pitch = 0.9F + 0.1F * release;
        }
    }
}
