/*
 * Supplies per-power colour palettes and the tooltip and particle effects shown while attuning an
 * artifact. palette maps a power name to three RGB colours, and lore, gather and awaken each take
 * that Palette: lore builds tooltip lines, and gather and awaken spawn particles through FX. All
 * three read global.gameplay.animations_enabled; with it off, lore only drops its colour pulse,
 * while gather and awaken draw nothing.
 */
package com.selvonex.selvonex;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class ArtifactAttunement {
    /**
     * Colours are 24-bit RGB without alpha. vivid is used for the title and the main particles,
     * pale for the gift line and as the pulse target, and accent for the use hint and the
     * alternate sparks.
     */
    record Palette(int vivid, int pale, int accent) {}

    private ArtifactAttunement() {}

    static Palette palette(String power) {
        return switch (power) {
            case "time" -> new Palette(0xFFBE57, 0xFFE6B7, 0x9EDCFF);
            case "space" -> new Palette(0xAA98FF, 0xDED7FF, 0x8DCFFF);
            case "spider" -> new Palette(0xFF8DA2, 0xFFC6CF, 0xB7DCFF);
            case "punch" -> new Palette(0xFF9260, 0xFFCEB0, 0xFFD974);
            case "status" -> new Palette(0x8EE6A0, 0xC5FFC8, 0xF5E984);
            case "reality" -> new Palette(0xE591FF, 0xF2C3FF, 0x9EE6FF);
            case "frostfire" -> new Palette(0x8EE6FF, 0xCDEFFF, 0xFFAC78);
            case "earth" -> new Palette(0xDEB671, 0xF2D5A6, 0xAADE92);
            case "theft" -> new Palette(0x71EACE, 0xB9F5EA, 0xE4BAFF);
            case "judge" -> new Palette(0xF9CC70, 0xFFECC3, 0xC5D7FF);
            case "explosion" -> new Palette(0xFFA355, 0xFFD29C, 0xFF9FA7);
            case "assembly" -> new Palette(0x69E9E7, 0xB8F4FF, 0xFFD17F);
            // A name that is not listed throws instead of falling back to some palette.
            default -> throw new IllegalArgumentException("Unknown artifact power " + power);
        };
    }

    static void lore(String power, Palette palette, java.util.function.Consumer<Component> line) {
        String key = "tooltip.selvonex.artifact." + power;
        int color = palette.vivid();
        if (PowerSettings.b("global.gameplay.animations_enabled")) {
            // The pulse swings between 0 and 0.3 with a period of 2π × 0.45 s, about 2.83 seconds,
            // so the title moves at most 30 percent of the way toward the pale colour.
            float pulse = (float) (0.15 + 0.15 * Math.sin(System.nanoTime() / 450_000_000.0));
            // Each 8-bit channel is interpolated on its own and then repacked; interpolating the
            // packed int directly would let carries bleed between channels.
            int red = (int) Mth.lerp(pulse, color >> 16 & 255, palette.pale() >> 16 & 255);
            int green = (int) Mth.lerp(pulse, color >> 8 & 255, palette.pale() >> 8 & 255);
            int blue = (int) Mth.lerp(pulse, color & 255, palette.pale() & 255);
            color = red << 16 | green << 8 | blue;
        }
        // A final copy is needed because color is reassigned above, and the style lambda can only
        // capture effectively final locals.
        final int titleColor = color;
        line.accept(Component.translatable(key + ".oath").withStyle(
            style -> style.withColor(titleColor).withBold(true)));
        line.accept(Component.translatable(key + ".gift").withStyle(
            style -> style.withColor(palette.pale())));
        line.accept(Component.translatable("tooltip.selvonex.artifact_attune",
            Component.keybind("key.use")).withStyle(style -> style.withColor(palette.accent())));
    }

    static void gather(ServerPlayer player, Palette palette, int remaining) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        // remaining 32 gives progress 0, 16 gives 0.5, and 0 gives 1.
        float progress = 1 - remaining / 32.0F;
        // True when the item sits in the right hand: either the main hand with a right main arm,
        // or the offhand with a left main arm.
        boolean right = (player.getUsedItemHand() == net.minecraft.world.InteractionHand.MAIN_HAND)
            == (player.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT);
        // Pitch 0 yields a horizontal facing vector, so the spark centre follows the player's yaw
        // but not where they look up or down.
        Vec3 forward = Vec3.directionFromRotation(0, player.getYRot());
        // forward × up points to the player's right. As progress goes from 0 to 1, the sideways
        // offset shrinks from 0.4 to 0.22 and the height rises by 0.4, drawing the sparks inward
        // and upward toward the chest.
        Vec3 hand = player.position().add(forward.scale(0.52))
            .add(forward.cross(new Vec3(0, 1, 0)).scale((right ? 1 : -1) * (0.4 - 0.18 * progress)))
            .add(0, player.getEyeHeight() - 0.5 + 0.4 * progress, 0);
        // The orbit radius shrinks from 0.38 to 0.13 as progress reaches 1.
        double radius = 0.38 - 0.25 * progress;
        for (int i = 0; i < 4; i++) {
            // Four sparks sit a quarter turn apart, and the vertical term uses twice the angle, so
            // they weave up and down on a flattened path.
            double angle = progress * 13 + i * Math.PI / 2;
            Vec3 spark = hand.add(Math.cos(angle) * radius,
                Math.sin(angle * 2) * radius * 0.55, Math.sin(angle) * radius);
            // Even-indexed sparks use vivid and odd-indexed sparks use accent.
            FX.particles(player.level(), dust(i % 2 == 0 ? palette.vivid() : palette.accent(), 0.72F),
                spark.x, spark.y, spark.z, 1, 0, 0, 0, 0);
        }
    }

    static void awaken(ServerPlayer player, Palette palette) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        // The ring and burst are centred 0.35 below eye height, near the same chest level that the
        // gather sparks converge toward.
        double y = player.getY() + player.getEyeHeight() - 0.35;
        FX.ring(player.level(), dust(palette.vivid(), 1.1F), player.getX(), y, player.getZ(),
            0.64, 18, 0.095, 0.025);
        FX.particles(player.level(), ParticleTypes.END_ROD, player.getX(), y, player.getZ(),
            10, 0.20, 0.26, 0.20, 0.035);
    }

    private static DustParticleOptions dust(int rgb, float size) {
        return new DustParticleOptions(rgb, size);
    }
}
