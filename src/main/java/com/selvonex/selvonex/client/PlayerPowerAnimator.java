/*
 * Poses the player model for power casts on every render. animate first snapshots the vanilla pose
 * and lets AnimationDirector pick the active style. It then calls targets, which overwrites arm,
 * body and leg rotations for whichever power owns the player at that moment. targets tests the
 * powers in a fixed order, and the first one that owns the player and has a valid age wins. Most
 * branches move parts toward set targets with lerpRadians, weighted by a gesture curve from the
 * power's Shape class. AnimationPoseMixer then blends the result with the saved vanilla pose,
 * later passes add their own layers, and syncClothingLayers resets the overlay parts.
 */
package com.selvonex.selvonex.client;

import com.selvonex.selvonex.AfflictionShape;
import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.CleanseShape;
import com.selvonex.selvonex.ClientFireJetState;
import com.selvonex.selvonex.ClientFrostfireState;
import com.selvonex.selvonex.ClientPunchState;
import com.selvonex.selvonex.ClientSpiderState;
import com.selvonex.selvonex.CloneArrivalShape;
import com.selvonex.selvonex.CosmicInvocationShape;
import com.selvonex.selvonex.EarthSlamShape;
import com.selvonex.selvonex.EmberShape;
import com.selvonex.selvonex.EntropyShape;
import com.selvonex.selvonex.GroundShockwaveShape;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.IceCometShape;
import com.selvonex.selvonex.IcicleBarrageShape;
import com.selvonex.selvonex.ImpactWebShape;
import com.selvonex.selvonex.LevitationShape;
import com.selvonex.selvonex.LithicShape;
import com.selvonex.selvonex.MeteorShape;
import com.selvonex.selvonex.PowerBoostShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.RealitySwapShape;
import com.selvonex.selvonex.SenseShape;
import com.selvonex.selvonex.SingularityShape;
import com.selvonex.selvonex.SpatialMantleShape;
import com.selvonex.selvonex.StatusBuffShape;
import com.selvonex.selvonex.StrataShape;
import com.selvonex.selvonex.TimeFreezeShape;
import com.selvonex.selvonex.TimeSpeedShape;
import com.selvonex.selvonex.TimelineAnchorShape;
import com.selvonex.selvonex.VectorWeaveShape;
import com.selvonex.selvonex.VolleyShape;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.phys.Vec3;

/**
 * Has no fields of its own; the per-player state it reads sits in the visuals and client-state
 * classes, much of it looked up by player UUID.
 */
public class PlayerPowerAnimator {
    /**
     * Called with a player model's render arguments; when the animations setting is off it returns
     * at once and the vanilla pose is left as is. The vanilla pose is captured before targets
     * writes anything, and the layers after apply act on the blended pose, so reordering these
     * steps changes what each one reads.
     */
    public static void animate(Player player, PlayerModel model,
            float limbSwing, float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw, float headPitch) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        // Fraction of the current tick already rendered: ageInTicks 120.4 with tickCount 120 gives
        // 0.4. The clamp keeps stale or early values inside 0..1.
        float partialTick = Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F);
        // Copies the vanilla pose into an array before any part is changed; the same array goes to
        // rememberBase and later to apply.
        float[] vanilla = AnimationPoseMixer.capture(model);
        AnimationPoseMixer.rememberBase(model, vanilla);
        // style is null when no power claims the player; that null decides whether casting motion
        // is added and feeds the flag given to apply.
        AnimationDirector.Style style = AnimationDirector.select(player.getUUID(), partialTick);
        targets(player, model, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // CATACLYSM gets only the shoulder pass, while its full pose comes from CataclysmVisuals
        // in targets; every other non-null style gets body motion timed by that style's own age.
        if (style == AnimationDirector.Style.CATACLYSM) CastingMotion.shoulders(model); else if (style != null) CastingMotion.body(player, model, style, AnimationDirector.age(style, player.getUUID(), partialTick));
        Minecraft client = Minecraft.getInstance();
        // The spider, frostfire and punch flags below describe this client's own player, so they
        // count only when the rendered player is that player; other players in view never set
        // locomotion.
        boolean local = client.player != null && client.player.getUUID().equals(player.getUUID());
        boolean locomotion = local && (ClientSpiderState.isSwinging() || ClientFrostfireState.isFlying() || ClientPunchState.isCharging());
        // The flag is true while a cast style is active or the local player is web-swinging, in
        // frostfire flight or charging, the cases in which targets may have posed the model.
        AnimationPoseMixer.apply(player, model, vanilla, style != null || locomotion, partialTick);
        // These layers run after the blend, so each works on the mixed pose; their order sets
        // which layer's writes land last.
        CataclysmChoreography.settleSoles(player, model, partialTick);
        AssemblyClient.poseMovement(player, model, partialTick);
        AssemblyClient.poseStrike(player, model, partialTick);
        ArtifactAttunementPose.thirdPerson(player, model, partialTick);
        // Clothing overlays are reset again because the mixer and the layers above moved the limbs
        // after targets last reset them.
        syncClothingLayers(model);
        // RenderedHands sees the pose after every other step, including the clothing reset.
        RenderedHands.capture(player, model, partialTick);
    }

    /**
     * Writes the power-specific target pose. Each branch reads the power's age for this player,
     * checks AnimationDirector.owns for its style and usually an age range, writes the pose and
     * returns. The order of the branches is therefore their priority when several powers are live.
     * If none matches, the model keeps the pose it came in with.
     */
    private static void targets(Player player, PlayerModel model,
            float limbSwing, float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw, float headPitch) {
        Minecraft minecraft = Minecraft.getInstance();
        // Compares UUIDs rather than references; the jet, web swing and jump branches below use
        // this flag to limit local-only client state to this player.
        boolean isLocalPlayer = minecraft.player != null
                && player.getUUID().equals(minecraft.player.getUUID());

        // THEFT is checked first and hands the whole pose to TheftVisuals. Each branch recomputes
        // the partial tick with the same clamp as choreographyPartialTick.
        if (AnimationDirector.owns(AnimationDirector.Style.THEFT, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))) {
            TheftVisuals.applyPose(player, model,
                    Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
            // This branch returns without resetting the clothing layers; animate resets them at
            // its end.
            return;
        }
        float choreographyPartialTick = Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F);
        // Checked after THEFT, so a theft pose outranks a cataclysm pose.
        if (AnimationDirector.owns(AnimationDirector.Style.CATACLYSM, player.getUUID(),
                choreographyPartialTick)) {
            CataclysmVisuals.applyPose(player, model, choreographyPartialTick);
            syncClothingLayers(model);
            return;
        }
        float physicalAge = PhysicalCastVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        // PHYSICAL needs a non-negative age as well as ownership. Unlike most later branches it
        // has no upper age cap here; the pose weight comes from an envelope over the kind's
        // lifetime.
        if (physicalAge >= 0.0F && AnimationDirector.owns(AnimationDirector.Style.PHYSICAL,
                player.getUUID(), Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))) {
            int kind = PhysicalCastVisuals.kind(player.getUUID());
            // pose weights the whole gesture against the incoming rotation. jointWeight passes
            // physicalAge / 10 to ease, so age 5 passes 0.5 and age 10 passes 1, and it moves some
            // kinds' arm pitch during the gesture.
            float pose = (float) AnimationKinematics.envelope(physicalAge,
                    PhysicalCastVisuals.lifetime(kind));
            float jointWeight = (float) AnimationKinematics.ease(physicalAge / 10.0);
            // Right-arm pitch by kind: 5 gives -1.80, 6 gives -1.65, 8 gives 0.75, and 7 or
            // anything above 8 gives -1.35. Kind 0, 1 or any negative kind starts at -1.65 and
            // rises by 0.35 times jointWeight. Kind 3 starts at -0.55 and drops 1.10, reaching
            // -1.65 at weight 1. Kinds 2 and 4 go from -1.4 to -0.7.
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot,
                    kind >= 5
                            ? (kind == 6 ? -1.65F : kind == 5 ? -1.80F : kind == 8 ? 0.75F : -1.35F)
                            : kind < 2 ? -1.65F + jointWeight * 0.35F
                            : kind == 3 ? -0.55F - jointWeight * 1.10F : -1.4F + jointWeight * 0.7F);
            // Left arm: kind 6 gives -0.45, kind 8 gives 0.75, and other kinds from 5 up give
            // -1.25. Below 2 it holds -0.65. Kinds 2, 3 and 4 use exactly the right arm's formula.
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot,
                    kind >= 5 ? (kind == 6 ? -0.45F : kind == 8 ? 0.75F : -1.25F)
                    : kind < 2 ? -0.65F
                    : kind == 3 ? -0.55F - jointWeight * 1.10F : -1.4F + jointWeight * 0.7F);
            // These yaw and body changes are added to the current values rather than lerped, so
            // they scale directly with pose and stack on whatever the model held.
            model.rightArm.yRot -= pose * 0.18F;
            model.leftArm.yRot += pose * 0.22F;
            // Body pitch gains 0.20 times pose for kind 2, -0.12 for kind 3 and 0.05 for every
            // other kind.
            model.body.xRot += pose * (kind == 2 ? 0.20F : kind == 3 ? -0.12F : 0.05F);
            syncClothingLayers(model);
            return;
        }

        float mantleAge = SpatialMantleVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        // From here on most branches share one shape. The power's gesture curve weights lerps
        // toward arm targets that mirror left and right, with opposite yaw and roll signs.
        if (AnimationDirector.owns(AnimationDirector.Style.MANTLE, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F)) && mantleAge >= 0.0F) {
            int kind = SpatialMantleVisuals.kind(player.getUUID());
            float pose = SpatialMantleShape.gesture(mantleAge);
            float open = SpatialMantleShape.opening(mantleAge);
            // Yaw spread grows with opening: kind 0 reaches 0.61 at full opening and other kinds
            // reach 0.46. The right arm takes -spread and the left +spread, so the arms part
            // evenly.
            float spread = 0.18F + open * (kind == 0 ? 0.43F : 0.28F);
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, -1.5F - open * 0.18F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, -1.5F - open * 0.18F);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -spread);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, spread);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.18F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.18F);
            syncClothingLayers(model);
            return;
        }

        float volleyAge = VolleyVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.VOLLEY, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F)) && volleyAge >= 0.0F) {
            int kind = VolleyVisuals.kind(player.getUUID());
            float pose = VolleyShape.gesture(volleyAge);
            float open = VolleyShape.opening(volleyAge);
            // Kind 0 poses the arms unevenly: right pitch goes from -1.7 to -1.95 at full opening
            // while the left holds -1.1. Other kinds hold both arms at -1.65 and open each by 0.35
            // of yaw.
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot,
                    kind == 0 ? -1.7F - open * 0.25F : -1.65F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot,
                    kind == 0 ? -1.1F : -1.65F);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot,
                    -0.20F - open * (kind == 0 ? 0.04F : 0.35F));
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot,
                    0.20F + open * (kind == 0 ? 0.12F : 0.35F));
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.18F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.18F);
            syncClothingLayers(model);
            return;
        }

        float strataAge = StrataVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.STRATA, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F)) && strataAge >= 0.0F) {
            int kind = StrataVisuals.kind(player.getUUID());
            float pose = StrataShape.gesture(strataAge);
            float open = StrataShape.opening(strataAge);
            // Kind 0 raises the arms as it opens, from -1.5 to -1.82, and other kinds lower them
            // from -1.48 to -1.30. At full opening the spread is 0.38 for kind 0 and 0.63
            // otherwise.
            float pitch = kind == 0 ? -1.5F - open * 0.32F : -1.48F + open * 0.18F;
            float spread = 0.20F + open * (kind == 0 ? 0.18F : 0.43F);
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, pitch);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, pitch);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -spread);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, spread);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.18F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.18F);
            syncClothingLayers(model);
            return;
        }

        float entropyAge = EntropyVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.ENTROPY, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F)) && entropyAge >= 0.0F) {
            int kind = EntropyVisuals.kind(player.getUUID());
            float pose = EntropyShape.gesture(entropyAge);
            float open = EntropyShape.opening(entropyAge);
            // At full opening the spread is 0.48 for kind 0 and 0.63 otherwise; pitch stays fixed
            // per kind.
            float spread = 0.18F + open * (kind == 0 ? 0.30F : 0.45F);
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot,
                    kind == 0 ? -1.45F : -1.55F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot,
                    kind == 0 ? -1.45F : -1.55F);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -spread);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, spread);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.20F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.20F);
            syncClothingLayers(model);
            return;
        }

        float lithicAge = LithicVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.LITHIC, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F)) && lithicAge >= 0.0F) {
            int kind = LithicVisuals.kind(player.getUUID());
            // Unlike the shapes above, gesture and release take the kind, so timing can differ per
            // kind. At full release kind 0 pitches to -1.70 with a fixed 0.22 spread, and other
            // kinds pitch to -1.62 with a spread of 0.63.
            float pose = LithicShape.gesture(lithicAge, kind);
            float release = LithicShape.release(lithicAge, kind);
            float pitch = kind == 0 ? -1.32F - release * 0.38F : -1.40F - release * 0.22F;
            float spread = kind == 0 ? 0.22F : 0.48F + release * 0.15F;
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, pitch);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, pitch);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -spread);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, spread);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.14F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.14F);
            syncClothingLayers(model);
            return;
        }

        float emberAge = EmberVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.EMBER, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F)) && emberAge >= 0.0F) {
            int kind = EmberVisuals.kind(player.getUUID());
            float pose = EmberShape.gesture(emberAge, kind);
            // open is computed from the age here: the argument is 0 at age 6 and 1 at age 16, so
            // age 11 passes 0.5. Only kinds other than 0 use it, widening yaw to 0.60 on each
            // side; kind 0 holds fixed, uneven arms.
            float open = HellfireShape.smooth((emberAge - 6.0F) / 10.0F);
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot,
                    kind == 0 ? -1.72F : -1.45F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot,
                    kind == 0 ? -1.35F : -1.45F);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot,
                    kind == 0 ? -0.12F : -0.20F - open * 0.40F);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot,
                    kind == 0 ? 0.30F : 0.20F + open * 0.40F);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.20F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.20F);
            syncClothingLayers(model);
            return;
        }

        float afflictionAge = AfflictionVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        // Ownership alone is not enough: the age must also lie in 0..32. The bounded branches
        // below follow the same rule with their own caps.
        if (AnimationDirector.owns(AnimationDirector.Style.AFFLICTION, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && afflictionAge >= 0.0F && afflictionAge < 32.0F) {
            float pose = AfflictionShape.gesture(afflictionAge);
            float open = AfflictionShape.opening(afflictionAge);
            boolean heavy = AfflictionVisuals.kind(player.getUUID()) == 1;
            // Kind 1 lifts pitch from -1.45 to -1.23 as it opens and rolls only 0.15. Kind 3 goes
            // from -1.70 to -1.58. Other kinds hold -1.60. Yaw opens from 0.20 to 0.55 on each
            // side.
            float pitch = heavy ? -1.45F + open * 0.22F
                    : AfflictionVisuals.kind(player.getUUID()) == 3 ? -1.70F + open * 0.12F
                    : -1.60F;
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, pitch);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, pitch);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -0.20F - open * 0.35F);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, 0.20F + open * 0.35F);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, heavy ? 0.15F : 0.30F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, heavy ? -0.15F : -0.30F);
            syncClothingLayers(model);
            return;
        }

        float weaveAge = VectorWeaveVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.WEAVE, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && weaveAge >= 0.0F && weaveAge < 32.0F) {
            float pose = VectorWeaveShape.gesture(weaveAge);
            float open = VectorWeaveShape.opening(weaveAge);
            // Kind 1 takes the higher -1.65 pitch and a narrow 0.10 roll; other kinds take -1.42
            // and 0.30. Yaw opens to 0.60 on each side in both cases.
            boolean shield = VectorWeaveVisuals.kind(player.getUUID()) == 1;
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot,
                    shield ? -1.65F : -1.42F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot,
                    shield ? -1.65F : -1.42F);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -0.20F - open * 0.40F);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, 0.20F + open * 0.40F);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, shield ? 0.10F : 0.30F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, shield ? -0.10F : -0.30F);
            syncClothingLayers(model);
            return;
        }

        float cosmicAge = CosmicInvocationVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.COSMIC, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && cosmicAge >= 0.0F && cosmicAge < 34.0F) {
            float pose = CosmicInvocationShape.gesture(cosmicAge);
            float open = CosmicInvocationShape.release(cosmicAge);
            // Kind 0 starts nearly closed at 0.16 spread and opens to 0.61; other kinds go from
            // 0.30 to 0.65 with a steeper -1.65 pitch. Its age cap is 34 rather than 32.
            boolean time = CosmicInvocationVisuals.kind(player.getUUID()) == 0;
            float spread = time ? 0.16F + 0.45F * open : 0.30F + 0.35F * open;
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, time ? -1.42F : -1.65F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, time ? -1.42F : -1.65F);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -spread);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, spread);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.22F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.22F);
            syncClothingLayers(model);
            return;
        }

        float buffAge = StatusBuffVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.BUFF, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && buffAge >= 0.0F && buffAge < 32.0F) {
            float pose = StatusBuffShape.gesture(buffAge);
            float open = StatusBuffShape.release(buffAge);
            boolean forge = StatusBuffVisuals.kind(player.getUUID()) == 0;
            // Kind 0 pitches from -1.65 to -1.77, with spread 0.25 to 0.43 and a narrow 0.08 roll.
            // Other kinds pitch from -1.36 to -1.24, with spread 0.20 to 0.58 and roll 0.30.
            float pitch = forge ? -1.65F - open * 0.12F : -1.36F + open * 0.12F;
            float spread = forge ? 0.25F + 0.18F * open : 0.20F + 0.38F * open;
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, pitch);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, pitch);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -spread);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, spread);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, forge ? 0.08F : 0.30F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, forge ? -0.08F : -0.30F);
            syncClothingLayers(model);
            return;
        }

        float barrageAge = IcicleBarrageVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.ICICLES, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && barrageAge >= 0.0F && barrageAge < 28.0F) {
            float pose = IcicleBarrageShape.gesture(barrageAge);
            // The targets are all fixed, so only the gesture weight moves the arms, up to -2.10 of
            // pitch.
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, -2.10F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, -2.10F);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -0.45F);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, 0.45F);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.22F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.22F);
            syncClothingLayers(model);
            return;
        }

        float swapAge = RealitySwapVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.SWAP, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && swapAge >= 0.0F && swapAge < 28.0F) {
            float pose = RealitySwapShape.gesture(swapAge);
            float open = RealitySwapShape.opening(swapAge);
            // Both arms hold pitch -1.55; only yaw follows opening, from 0.20 to 0.55 on each
            // side.
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, -1.55F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, -1.55F);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -0.20F - open * 0.35F);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, 0.20F + open * 0.35F);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.16F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.16F);
            syncClothingLayers(model);
            return;
        }

        float shockAge = GroundShockwaveVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.SHOCKWAVE, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && shockAge >= 0.0F && shockAge < 28.0F) {
            float pose = GroundShockwaveShape.gesture(shockAge);
            // strike drives the right arm from -1.90 down to -0.35 while the left arm holds a
            // braced -1.05. The body pitch target of 0.16 times strike is lerped here, not added
            // as in the physical branch.
            float strike = GroundShockwaveShape.strike(shockAge);
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, -1.90F + strike * 1.55F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, -1.05F);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -0.22F);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, 0.50F);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.12F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.35F);
            model.body.xRot = lerpRadians(pose, model.body.xRot, 0.16F * strike);
            syncClothingLayers(model);
            return;
        }

        // Fixed targets weighted only by the gesture curve, with the arms spread 0.45 in yaw.
        float speedAge = TimeSpeedVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.SPEED, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && speedAge >= 0.0F && speedAge < 28.0F) {
            float pose = TimeSpeedShape.gesture(speedAge);
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, -1.55F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, -1.55F);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -0.45F);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, 0.45F);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.20F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.20F);
            syncClothingLayers(model);
            return;
        }

        // Same fixed-target form as the speed branch, slightly higher at -1.65 and wider at 0.50.
        float senseAge = SenseVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.SENSE, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && senseAge >= 0.0F && senseAge < 28.0F) {
            float pose = SenseShape.gesture(senseAge);
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, -1.65F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, -1.65F);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -0.50F);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, 0.50F);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.20F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.20F);
            syncClothingLayers(model);
            return;
        }

        float cleanseAge = CleanseVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.CLEANSE, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && cleanseAge >= 0.0F && cleanseAge < 28.0F) {
            float pose = CleanseShape.gesture(cleanseAge);
            float open = CleanseShape.opening(cleanseAge);
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, -1.50F + open * 0.20F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, -1.50F + open * 0.20F);
            // As opening reaches 1 each arm's yaw target changes sign: the right goes from -0.25
            // to 0.35 and the left from 0.25 to -0.35, while roll grows to 0.34 on each side.
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -0.25F + open * 0.60F);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, 0.25F - open * 0.60F);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.12F + open * 0.22F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.12F - open * 0.22F);
            syncClothingLayers(model);
            return;
        }

        float anchorAge = TimelineAnchorVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.ANCHOR, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && anchorAge >= 0.0F && anchorAge < 28.0F) {
            float pose = TimelineAnchorShape.gesture(anchorAge);
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, -1.25F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, -1.25F);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -0.38F);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, 0.38F);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.12F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.12F);
            syncClothingLayers(model);
            return;
        }

        float cloneAge = CloneArrivalVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.CLONE, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && cloneAge >= 0.0F && cloneAge < 26.0F) {
            float pose = CloneArrivalShape.gesture(cloneAge);
            // open uses the same smooth curve as ember, with argument 0 at age 3 and 1 at age 13.
            // Yaw again changes sign, the right arm going from -0.35 to 0.25.
            float open = HellfireShape.smooth((cloneAge - 3.0F) / 10.0F);
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, -1.50F + open * 0.20F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, -1.50F + open * 0.20F);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -0.35F + open * 0.60F);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, 0.35F - open * 0.60F);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.10F + open * 0.24F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.10F - open * 0.24F);
            syncClothingLayers(model);
            return;
        }

        float boostAge = PowerBoostVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.BOOST, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && boostAge >= 0.0F && boostAge < 26.0F) {
            float pose = PowerBoostShape.gesture(boostAge);
            // tight multiplies a rising curve, whose argument goes from 0 at age 4 to 1 at age 11,
            // by one minus a curve whose argument goes from 0 at age 11 to 1 at age 17. Yaw
            // magnitude therefore grows from 0.30 toward 0.58 in the middle of the cast and comes
            // back after.
            float tight = HellfireShape.smooth((boostAge - 4.0F) / 7.0F)
                    * (1.0F - HellfireShape.smooth((boostAge - 11.0F) / 6.0F));
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, -1.65F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, -1.65F);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -0.30F - tight * 0.28F);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, 0.30F + tight * 0.28F);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.18F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.18F);
            model.body.xRot = lerpRadians(pose, model.body.xRot, 0.07F);
            syncClothingLayers(model);
            return;
        }

        float iceAge = IceCometVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.ICE, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && iceAge >= 0.0F && iceAge < 20.0F) {
            float pose = IceCometShape.gesture(iceAge);
            // Player pitch in degrees is turned into radians and added to the arm pitch, so the
            // cast follows where the player looks. Looking 30 degrees down adds about 0.52, taking
            // the right arm from -1.58 to -1.06.
            float aim = player.getXRot() * Mth.DEG_TO_RAD;
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, -1.58F + aim);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, -1.35F + aim);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -0.12F);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, 0.28F);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.10F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.20F);
            syncClothingLayers(model);
            return;
        }

        float trapAge = MousetrapVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.MOUSETRAP, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && trapAge >= 0.0F && trapAge < 28.0F) {
            // No Shape class here; pose is built from two smooth curves. The rising one reaches
            // argument 1 at age 4. The falling one has argument 0 at age 23 and 1 at age 28, the
            // age at which the branch stops.
            float pose = HellfireShape.smooth(trapAge / 4.0F)
                    * (1.0F - HellfireShape.smooth((trapAge - 23.0F) / 5.0F));
            // close has argument 0 at age 10 and 1 at age 20. It moves yaw from 0.05 to 0.60 on
            // each side and lifts pitch from -1.40 to -1.15.
            float close = HellfireShape.smooth((trapAge - 10.0F) / 10.0F);
            model.rightArm.xRot = lerpRadians(pose, model.rightArm.xRot, -1.40F + close * 0.25F);
            model.leftArm.xRot = lerpRadians(pose, model.leftArm.xRot, -1.40F + close * 0.25F);
            model.rightArm.yRot = lerpRadians(pose, model.rightArm.yRot, -0.05F - close * 0.55F);
            model.leftArm.yRot = lerpRadians(pose, model.leftArm.yRot, 0.05F + close * 0.55F);
            model.rightArm.zRot = lerpRadians(pose, model.rightArm.zRot, 0.20F);
            model.leftArm.zRot = lerpRadians(pose, model.leftArm.zRot, -0.20F);
            syncClothingLayers(model);
            return;
        }

        float levitationAge = LevitationVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.LEVITATION, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && levitationAge >= 0.0F && levitationAge < 26.0F) {
            float lift = LevitationShape.gesture(levitationAge);
            model.rightArm.xRot = lerpRadians(lift, model.rightArm.xRot, -1.60F);
            model.leftArm.xRot = lerpRadians(lift, model.leftArm.xRot, -1.46F);
            model.rightArm.yRot = lerpRadians(lift, model.rightArm.yRot, -0.18F);
            model.leftArm.yRot = lerpRadians(lift, model.leftArm.yRot, 0.18F);
            model.rightArm.zRot = lerpRadians(lift, model.rightArm.zRot, 0.28F);
            model.leftArm.zRot = lerpRadians(lift, model.leftArm.zRot, -0.28F);
            // Body pitch is reduced by up to 0.10 times lift, added to the current value rather
            // than lerped.
            model.body.xRot -= lift * 0.10F;
            syncClothingLayers(model);
            return;
        }

        float meteorAge = MeteorVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.METEOR, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && meteorAge >= 0.0F && meteorAge < 30.0F) {
            float summon = MeteorShape.gesture(meteorAge);
            // sweep has argument 0 at age 3 and 1 at age 12. The right arm starts overhead at
            // -2.40 and swings down to -1.10.
            float sweep = HellfireShape.smooth((meteorAge - 3.0F) / 9.0F);
            model.rightArm.xRot = lerpRadians(summon, model.rightArm.xRot, -2.40F + sweep * 1.30F);
            model.rightArm.yRot = lerpRadians(summon, model.rightArm.yRot, -0.15F);
            model.rightArm.zRot = lerpRadians(summon, model.rightArm.zRot, 0.15F);
            model.leftArm.xRot = lerpRadians(summon, model.leftArm.xRot, -0.88F);
            // Unlike the mirrored casts, the left arm takes negative yaw, and the body twists by
            // 0.12 times summon.
            model.leftArm.yRot = lerpRadians(summon, model.leftArm.yRot, -0.30F);
            model.leftArm.zRot = lerpRadians(summon, model.leftArm.zRot, -0.28F);
            model.body.yRot -= summon * 0.12F;
            syncClothingLayers(model);
            return;
        }

        float webAge = ImpactWebVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.WEB, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && webAge >= 0.0F && webAge < 22.0F) {
            float flick = ImpactWebShape.gesture(webAge);
            // Only the right arm follows look pitch; the left braces at -0.90 with negative yaw.
            // The freeze, singularity and punch branches below use the same pattern with other
            // numbers.
            model.rightArm.xRot = lerpRadians(flick, model.rightArm.xRot,
                    -1.53F + player.getXRot() * Mth.DEG_TO_RAD);
            model.rightArm.yRot = lerpRadians(flick, model.rightArm.yRot, -0.10F);
            model.rightArm.zRot = lerpRadians(flick, model.rightArm.zRot, 0.12F);
            model.leftArm.xRot = lerpRadians(flick, model.leftArm.xRot, -0.90F);
            model.leftArm.yRot = lerpRadians(flick, model.leftArm.yRot, -0.32F);
            model.leftArm.zRot = lerpRadians(flick, model.leftArm.zRot, -0.25F);
            model.body.yRot -= flick * 0.12F;
            syncClothingLayers(model);
            return;
        }

        float timeAge = TimeFreezeVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.FREEZE, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && timeAge >= 0.0F && timeAge < 32.0F) {
            float seize = TimeFreezeShape.gesture(timeAge);
            model.rightArm.xRot = lerpRadians(seize, model.rightArm.xRot,
                    -1.65F + player.getXRot() * Mth.DEG_TO_RAD);
            model.rightArm.yRot = lerpRadians(seize, model.rightArm.yRot, -0.12F);
            model.rightArm.zRot = lerpRadians(seize, model.rightArm.zRot, 0.16F);
            model.leftArm.xRot = lerpRadians(seize, model.leftArm.xRot, -0.90F);
            model.leftArm.yRot = lerpRadians(seize, model.leftArm.yRot, -0.28F);
            model.leftArm.zRot = lerpRadians(seize, model.leftArm.zRot, -0.30F);
            model.body.yRot -= seize * 0.10F;
            syncClothingLayers(model);
            return;
        }

        float earthAge = EarthSlamVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.SLAM, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && earthAge >= 0.0F && earthAge < 20.0F) {
            // Weight comes from EarthSlamShape.pose rather than a gesture method; at full weight
            // the body pitches forward by an added 0.55.
            float slam = EarthSlamShape.pose(earthAge);
            model.rightArm.xRot = lerpRadians(slam, model.rightArm.xRot, -0.45F);
            model.leftArm.xRot = lerpRadians(slam, model.leftArm.xRot, -0.45F);
            model.rightArm.zRot = lerpRadians(slam, model.rightArm.zRot, 0.12F);
            model.leftArm.zRot = lerpRadians(slam, model.leftArm.zRot, -0.12F);
            model.body.xRot += slam * 0.55F;
            // Arm y is a position, so Mth.lerp is used. lerpRadians would wrap a gap of more than
            // π: going from y 2 to 5.2 would turn a 3.2 step into about -3.08.
            model.rightArm.y = Mth.lerp(slam, model.rightArm.y, 5.2F);
            model.leftArm.y = Mth.lerp(slam, model.leftArm.y, 5.2F);
            // The legs split by added amounts, the right by -0.48 and the left by 0.26 at full
            // slam.
            model.rightLeg.xRot -= slam * 0.48F;
            model.leftLeg.xRot += slam * 0.26F;
            syncClothingLayers(model);
            return;
        }

        // The singularity's timer is read through castAge, and the pose is drawn only for ages
        // under 24.
        float singularityAge = SingularityVisuals.castAge(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.SINGULARITY, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && singularityAge >= 0.0F
                && singularityAge < 24.0F) {
            float reach = SingularityShape.gesture(singularityAge);
            model.rightArm.xRot = lerpRadians(reach, model.rightArm.xRot,
                    -1.35F + player.getXRot() * Mth.DEG_TO_RAD);
            model.rightArm.yRot = lerpRadians(reach, model.rightArm.yRot, -0.18F);
            model.rightArm.zRot = lerpRadians(reach, model.rightArm.zRot, 0.10F);
            model.leftArm.xRot = lerpRadians(reach, model.leftArm.xRot, -0.85F);
            model.leftArm.yRot = lerpRadians(reach, model.leftArm.yRot, -0.30F);
            model.leftArm.zRot = lerpRadians(reach, model.leftArm.zRot, -0.25F);
            model.body.yRot -= reach * 0.12F;
            // Leg splits are added on top of the incoming pose, -0.18 and 0.15 at full reach.
            model.rightLeg.xRot -= reach * 0.18F;
            model.leftLeg.xRot += reach * 0.15F;
            syncClothingLayers(model);
            return;
        }

        float punchAge = SeriousPunchVisuals.age(player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F));
        if (AnimationDirector.owns(AnimationDirector.Style.PUNCH, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))
                && punchAge >= 0.0F
                && punchAge < 18.0F) {
            // extension comes from SeriousPunchVisuals itself rather than a Shape class. At full
            // thrust the right arm points along look pitch from -1.57, the body leans 0.18 and
            // twists 0.14, and the legs split by 0.35 and 0.25.
            float thrust = SeriousPunchVisuals.extension(punchAge);
            model.rightArm.xRot = lerpRadians(thrust, model.rightArm.xRot,
                    -1.57F + player.getXRot() * Mth.DEG_TO_RAD);
            model.rightArm.yRot = lerpRadians(thrust, model.rightArm.yRot, -0.12F);
            model.rightArm.zRot = lerpRadians(thrust, model.rightArm.zRot, 0.06F);
            model.leftArm.xRot = lerpRadians(thrust, model.leftArm.xRot, -1.12F);
            model.leftArm.yRot = lerpRadians(thrust, model.leftArm.yRot, -0.40F);
            model.leftArm.zRot = lerpRadians(thrust, model.leftArm.zRot, -0.30F);
            model.body.xRot += thrust * 0.18F;
            model.body.yRot -= thrust * 0.14F;
            model.rightLeg.xRot -= thrust * 0.35F;
            model.leftLeg.xRot += thrust * 0.25F;
            syncClothingLayers(model);
            return;
        }

        // -1 means no jet ticks; any value from 0 up means the jet is being drawn.
        float jetTicks = -1;
        // The local player's channeling flag is checked first. Otherwise, and for every other
        // player, a beam entry under this UUID in the remote map is what enables jet ticks. The
        // partial tick is passed here unclamped.
        if (isLocalPlayer && ClientFireJetState.isChanneling()) {
            jetTicks = ClientFireJetState.getVisualTicks(player.getUUID(), ageInTicks - player.tickCount);
        } else {
            ClientFireJetState.BeamData remote = ClientFireJetState.getRemoteBeams().get(player.getUUID());
            if (remote != null) {
                jetTicks = ClientFireJetState.getVisualTicks(player.getUUID(), ageInTicks - player.tickCount);
            }
        }
        // An afterglow entry keeps the pose after the beam ends; with jetTicks still -1 the branch
        // animates from the afterglow's stored channel ticks and eases back to rest.
        var afterglow = ClientFireJetState.getAfterglows().get(player.getUUID());
        if ((jetTicks >= 0 || afterglow != null) && AnimationDirector.owns(
                AnimationDirector.Style.JET, player.getUUID(),
                Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F))) {
            // Snapshot of the five moving parts before the flame pose is written; it is the rest
            // pose for the afterglow release.
            ModelPart[] motionParts = {model.rightArm, model.leftArm, model.body,
                    model.rightLeg, model.leftLeg};
            List<PartPose> rest = Arrays.stream(motionParts)
                    .map(ModelPart::storePose)
                    .toList();
            float fractionalTicks = Math.clamp(ageInTicks - player.tickCount, 0.0F, 1.0F);
            // afterglow is non-null whenever jetTicks is negative here, because the branch
            // condition requires one or the other.
            applyFireJetFlameAnimation(player, model, jetTicks >= 0 ? jetTicks
                    : afterglow.beam().channelTicks(), ageInTicks);
            // With no level loaded no release is applied, and the flame pose stays in full.
            if (jetTicks < 0 && minecraft.level != null) {
                // release follows the game ticks since stoppedAt plus the partial tick, with
                // argument 1 six ticks after the stop; three ticks in, it passes 0.5.
                float release = HellfireShape.smooth((minecraft.level.getGameTime()
                        - afterglow.stoppedAt() + fractionalTicks) / 6.0F);
                // Each part moves from the flame pose back toward its snapshot by release;
                // positions use Mth.lerp and angles use the wrapping lerpRadians.
                for (int i = 0; i < motionParts.length; i++) {
                    ModelPart part = motionParts[i];
                    PartPose pose = rest.get(i);
                    part.x = Mth.lerp(release, part.x, pose.x());
                    part.y = Mth.lerp(release, part.y, pose.y());
                    part.z = Mth.lerp(release, part.z, pose.z());
                    part.xRot = lerpRadians(release, part.xRot, pose.xRot());
                    part.yRot = lerpRadians(release, part.yRot, pose.yRot());
                    part.zRot = lerpRadians(release, part.zRot, pose.zRot());
                }
            }
            syncClothingLayers(model);
            return;
        }

        // Web swing, frostfire flight and jump charge are reached only when no cast branch above
        // matched.
        if (isLocalPlayer && ClientSpiderState.isSwinging()) {
            applyWebSwingAnimation(player, model, ageInTicks);
            syncClothingLayers(model);
            return;
        }

        // visualFlight takes the player, so unlike the swing and jump branches this one can pose
        // other players too.
        if (ClientFrostfireState.visualFlight(player)) {
            applyFrostfireFlightAnimation(player, model, ageInTicks);
            syncClothingLayers(model);
            return;
        }

        // Needs the local player, either punch or spider power, and an active charge. A charge of
        // 0.05 or less falls through and leaves the incoming pose unchanged.
        if (isLocalPlayer && (ClientPunchState.hasPunchPower() || ClientSpiderState.hasSpiderPower())
                && ClientPunchState.isCharging()) {
            float charge = ClientPunchState.getJumpCharge();
            if (charge > 0.05F) {
                applySuperJumpChargeAnimation(model, charge, ageInTicks);
                syncClothingLayers(model);
                return;
            }
        }
    }

    /**
     * Moves from toward to along the shorter way round the circle. atan2(sin d, cos d) wraps the
     * gap d into -π..π. For example, from 3.0 toward -3.0 the raw gap of -6.0 becomes about 0.28,
     * so progress 0.5 gives about 3.14 rather than 0.0. At progress 1 the result, about 3.28,
     * equals to only modulo 2π.
     */
    private static float lerpRadians(float progress, float from, float to) {
        return from + progress * (float) Math.atan2(Math.sin(to - from), Math.cos(to - from));
    }

    /**
     * Sets the arms through FireJetCastingPose, then writes the body and legs outright, apart from
     * a small added sway, scaled by how far the jet has reached its firing value.
     */
    private static void applyFireJetFlameAnimation(Player player, PlayerModel model, float ticks, float ageInTicks) {
        // slim is true only for a client player whose skin model is SLIM; any other Player is
        // treated as wide.
        boolean slim = player instanceof AbstractClientPlayer client
                && client.getSkin().model() == PlayerModelType.SLIM;
        FireJetCastingPose.arms(model, ticks, player.getXRot(), player.isCrouching(), slim);

        float firing = HellfireShape.release(ticks);
        // Body lean goes from 0.08 when nothing is firing to 0.20 at firing 1. Each leg value is
        // firing times a constant, so the legs are straight at firing 0.
        model.body.xRot = 0.08F + firing * 0.12F;
        // Sway amplitude is 0.008 times firing, with a period of about 37 ticks.
        model.body.xRot += (float) Math.sin(ageInTicks * 0.17F) * 0.008F * firing;
        model.rightLeg.xRot = -0.32F * firing;
        model.leftLeg.xRot = 0.25F * firing;
        model.rightLeg.yRot = -0.08F * firing;
        model.leftLeg.yRot = 0.08F * firing;
    }

    /**
     * Poses the local player hanging from the web. The gripping arm follows the rope, the body
     * leans with horizontal speed and banks with sideways velocity, and every part is written
     * outright except the head.
     */
    private static void applyWebSwingAnimation(Player player, PlayerModel model, float ageInTicks) {
        Vec3 anchor = ClientSpiderState.getSwingAnchor();
        // The rope runs from the eyes to the anchor; below, only its direction and its sideways
        // share are used.
        Vec3 rope = anchor.subtract(player.getEyePosition());
        // The look direction crossed with straight up has no vertical part, giving a horizontal
        // axis sideways to the view. Both bank and arm yaw use dot products with it.
        Vec3 across = player.getLookAngle().cross(new Vec3(0, 1, 0)).normalize();
        // WebGrip picks the holding hand; the free arm and the leading and trailing legs are
        // assigned from that choice, so the whole pose mirrors for a left grip.
        boolean rightGrip = WebGrip.right(player, anchor);
        ModelPart holding = rightGrip ? model.rightArm : model.leftArm;
        ModelPart free = rightGrip ? model.leftArm : model.rightArm;
        ModelPart leading = rightGrip ? model.leftLeg : model.rightLeg;
        ModelPart trailing = rightGrip ? model.rightLeg : model.leftLeg;
        Vec3 velocity = player.getDeltaMovement();
        float speed = (float) velocity.horizontalDistance();
        // load is 0.22 per block per tick of horizontal speed, capped at 0.55, which is reached at
        // 2.5. bank is 0.12 of sideways velocity, capped at ±0.28.
        float load = (float) Math.clamp(speed * 0.22, 0.0, 0.55);
        float bank = (float) Math.clamp(velocity.dot(across) * 0.12, -0.28, 0.28);

        // Point the gripping arm straight along the rope.
        holding.xRot = (float) (-Math.PI / 2 - Math.atan2(
                rope.y,
                Math.max(0.001, rope.horizontalDistance())));
        // A rope level with the eyes gives -π/2 and a rope straight up approaches -π. A rope
        // rising 4 over 4 horizontal gives atan2 π/4 and xRot about -2.36. The 0.001 floor keeps
        // atan2's second argument positive. Yaw is 0.65 times the rope's sideways share, capped at
        // ±0.65.
        holding.yRot = (float) Math.clamp(rope.normalize().dot(across) * 0.65, -0.65, 0.65);
        holding.zRot = rightGrip ? 0.12F : -0.12F;
        free.xRot = 0.12F + load * 0.25F;
        free.yRot = rightGrip ? -0.20F : 0.20F;
        // The free arm's roll sign follows the grip side, going from 0.45 at rest to about 0.64 at
        // full load.
        free.zRot = (rightGrip ? -1 : 1) * (0.45F + load * 0.35F);
        // The leading leg lifts with load and with falling speed: a downward velocity of 1 adds
        // 0.15, capped at 0.20, while rising velocity takes off up to 0.15.
        leading.xRot = -0.32F - load * 0.70F - (float) Math.clamp(-velocity.y * 0.15, -0.15, 0.20);
        trailing.xRot = 0.22F + load * 0.60F;
        leading.zRot = rightGrip ? -0.08F : 0.08F;
        trailing.zRot = -leading.zRot;
        model.body.xRot = 0.12F + load * 0.55F;
        model.body.zRot = bank;
        // Head pitch drops by a quarter of the body lean, partly offsetting the tilt.
        model.head.xRot -= model.body.xRot * 0.25F;
    }

    /**
     * Pose for frostfire flight, usable for any player. Velocity comes from ClientFrostfireState,
     * and speed blends a slow pose into a fast one.
     */
    private static void applyFrostfireFlightAnimation(Player player, PlayerModel model,
            float ageInTicks) {
        Vec3 velocity = ClientFrostfireState.getFlightVelocity(player);
        // The ease argument is 0 at 0.20 blocks per tick, 0.5 at 0.70 and 1 at 1.20.
        float speed = (float) AnimationKinematics.ease((velocity.length() - 0.20) / 1.00);
        Vec3 right = player.getLookAngle().cross(new Vec3(0, 1, 0)).normalize();
        float bank = (float) Math.clamp(velocity.dot(right) * 0.12, -0.22, 0.22);

        // As speed grows, arm pitch goes from 0.28 to 0.12 and roll from 0.48 to 0.10; legs, body
        // lean and head dip come from the same speed.
        model.rightArm.xRot = model.leftArm.xRot = Mth.lerp(speed, 0.28F, 0.12F);
        model.leftArm.yRot = model.rightArm.yRot = 0.0F;
        model.rightArm.zRot = Mth.lerp(speed, 0.48F, 0.10F);
        model.leftArm.zRot = -model.rightArm.zRot;
        model.rightLeg.xRot = Mth.lerp(speed, 0.20F, 0.05F);
        model.leftLeg.xRot = Mth.lerp(speed, -0.12F, 0.05F);
        model.rightLeg.zRot = 0.04F;
        model.leftLeg.zRot = -0.04F;
        model.body.xRot = Mth.lerp(speed, 0.02F, 0.16F);
        model.body.zRot = bank;
        // A body bob of ±0.12 with a period of about 52 ticks fades out as speed reaches 1.
        model.body.y += (float) Math.sin(ageInTicks * 0.12F) * 0.12F * (1.0F - speed);
        model.head.xRot -= speed * 0.22F;
    }

    /**
     * Charge is eased before use. crouch moves the body, head, arms and both legs by the same
     * amount, up to 2.4 units at full charge, so they stay joined. The lean grows from 0.38 to
     * 0.62, and the arms are set outright to a fixed swept-back pose.
     */
    private static void applySuperJumpChargeAnimation(PlayerModel model, float charge, float ageInTicks) {
        charge = (float) AnimationKinematics.ease(charge);
        float crouch = charge * 2.4F;
        model.body.y += crouch;
        model.head.y += crouch;
        model.rightArm.y += crouch;
        model.leftArm.y += crouch;
        float forwardLean = 0.38F + charge * 0.24F;
        model.body.xRot = forwardLean;
        // The head tilts against the body lean by up to 0.18.
        model.head.xRot -= charge * 0.18F;

        // Bend both legs more aggressively as charge builds
        model.rightLeg.xRot -= charge * 0.55F;
        model.rightLeg.y += crouch;
        // Not mirrored: the right leg bends by up to 0.55 one way and the left by 0.4 the other.
        model.leftLeg.xRot += charge * 0.4F;
        model.leftLeg.y += crouch;

        // Thrust arms back
        model.rightArm.xRot = 0.32F;
        model.rightArm.zRot = 0.28F;

        model.leftArm.xRot = 0.32F;
        model.leftArm.zRot = -0.28F;

        // Slight vibration that grows with charge
        float vibrate = (float)(Math.sin(ageInTicks * 0.52F) * charge * charge * 0.008F);
        // At full charge the vibration is at most 0.008; because it scales with charge squared,
        // half charge gives 0.002.
        model.body.xRot += vibrate;
        model.head.xRot += vibrate;
    }

    /**
     * Returns the sleeves, pants and jacket overlays to their initial poses, so they hold no pose
     * of their own after the limbs have been rewritten. Called at the end of most branches of
     * targets and again at the end of animate.
     */
    private static void syncClothingLayers(PlayerModel model) {
        model.rightSleeve.resetPose();
        model.leftSleeve.resetPose();
        model.rightPants.resetPose();
        model.leftPants.resetPose();
        model.jacket.resetPose();
    }
}
