package com.selvonex.selvonex;

import com.selvonex.selvonex.client.TheftClient;

import java.util.HashSet;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/** Light handling for a stolen sun or moon and the portable light its loan provides. */
public final class TheftLighting {

    private TheftLighting() {}

    /** Sky light is suppressed while the sun is missing, or while the moon is missing and the sun is below the horizon. */
    public static boolean skySuppressed(Level w) { return PropertyTheft.sunMissing(w) || PropertyTheft.moonMissing(w) && TheftPlatform.sun(w).y <= 0; }

    public static int localSun(Level w, BlockPos p) { return localCelestial(w, p, TheftTrait.SUN); }

    /** Client worlds defer to the client cache; on the server, light falls off linearly with distance from each matching loan's recipient. */
    public static int localCelestial(Level w, BlockPos p, TheftTrait trait) {
        // Client worlds never scan loans here.
        if (w.isClientSide()) return TheftClient.localCelestial(p, trait);
        int level = 0;
        double radius = PowerSettings.d(trait == TheftTrait.SUN ? "theft.sun.light_radius" : "theft.moon.light_radius");
        // The sun is fixed at the full level 15. The moon's level comes from settings.
        int maximum = trait == TheftTrait.SUN ? 15 : PowerSettings.i("theft.moon.light_level");
        for (TheftLoan l : PropertyTheft.loans()) {
            // Only loans of this trait in this world's dimension give light.
            if (l.trait != trait || !l.dimension.equals(TheftPlatform.dimension(w))) continue;
            Entity e = PropertyTheft.entity(l.dimension, l.recipient);
            // An entity recipient's position is preferred, then the centre of a recipient block. A
            // loan with neither gives no light.
            Vec3 source = e != null ? e.position() : l.recipientBlock != null ? Vec3.atCenterOf(l.recipientBlock) : null;
            // Light falls off linearly and is rounded up, and the brightest loan wins. For
            // example, maximum 15, radius 10 and distance 4 give ceil(15 × 0.6) = 9. At or beyond
            // the radius the light is 0.
            if (source != null) level = Math.max(level, (int)Math.ceil(maximum * Math.max(0, 1 - source.distanceTo(Vec3.atCenterOf(p)) / radius)));
        }
        return level;
    }

    /** Only a displaced celestial light changes the lookup; otherwise the ordinary value is kept. */
    public static int light(Level w, LightLayer layer, BlockPos p, int normal) {
        if (!PropertyTheft.sunMissing(w) && !PropertyTheft.moonMissing(w)) return normal;
        // Sky light is either zeroed or left alone. Block light can only be raised, never lowered.
        if (layer == LightLayer.SKY) return skySuppressed(w) ? 0 : normal;
        return Math.max(normal, Math.max(localSun(w, p), localCelestial(w, p, TheftTrait.MOON)));
    }

    /** Marks sections gaining virtual light as non-empty in the light engine, and restores the empty status of all-air sections that lost it. */
    public static void virtualSections(Level w, java.util.Map<BlockPos,Integer> before, java.util.Map<BlockPos,Integer> next) {
        java.util.HashSet<SectionPos> old = new java.util.HashSet<>(), now = new java.util.HashSet<>();
        before.forEach((p,n) -> { if (n > 0) old.add(SectionPos.of(p)); });
        next.forEach((p,n) -> { if (n > 0) now.add(SectionPos.of(p)); });
        // Newly lit sections are marked non-empty so the light engine keeps light values there.
        for (SectionPos s : now) if (!old.contains(s)) w.getLightEngine().updateSectionStatus(s, false);
        for (SectionPos s : old) {
            if (now.contains(s)) continue;
            BlockPos p = s.origin();
            // Sections in unloaded chunks or outside build height are left as they are.
            if (!w.hasChunkAt(p) || w.isOutsideBuildHeight(p)) continue;
            LevelChunk c = w.getChunkAt(p);
            // Only all-air sections go back to empty. Sections holding blocks stay non-empty.
            if (c.getSection(w.getSectionIndex(p.getY())).hasOnlyAir()) w.getLightEngine().updateSectionStatus(s, true);
        }
    }
}
