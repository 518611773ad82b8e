/*
 * Draws a web strand entity as a rope from a fixed anchor point to its owner's hand, with a pad at
 * the anchor and a collar at the hand. render finds the owner player and works out the
 * interpolated hand and anchor positions. It then draws the pad, sixteen sagging and vibrating
 * segments, and the collar through WebStrandModel. Each part is placed by translating relative to
 * the entity's interpolated position, then turning by yaw and pitch angles. Nothing is drawn
 * without a loaded owner, or when the hand is within 0.25 blocks of the anchor.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.selvonex.selvonex.WebStrandEntity;
import com.selvonex.selvonex.fabric.client.EntityRenderer;
import com.selvonex.selvonex.fabric.client.LightTexture;
import com.selvonex.selvonex.fabric.client.MultiBufferSource;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class WebStrandRenderer extends EntityRenderer<WebStrandEntity> {
    /**
     * Single texture used by every part of the strand and also returned from getTextureLocation.
     */
    private static final Identifier TEXTURE = Identifier
            .withDefaultNamespace("textures/block/white_concrete.png");

    private final WebStrandModel model;

    public WebStrandRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The model layer is baked once per renderer, and every strand drawn by this renderer
        // shares it.
        this.model = new WebStrandModel(context.bakeLayer(WebStrandModel.LAYER));
        this.shadowRadius = 0F;
    }

    @Override
    public boolean shouldRender(WebStrandEntity entity, Frustum camera,
                                double camX, double camY, double camZ) {
        // The strand spans from the owner's hand to the anchor — any part of it
        // may be in view even when the entity's own origin is not, so render
        // unconditionally.
        return true;
    }

    @Override
    public void render(WebStrandEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // A strand without an owner UUID has no hand end, so nothing is drawn.
        if (entity.getOwnerUUID().isEmpty()) return;

        Player owner = null;
        Minecraft mc = Minecraft.getInstance();
        // The local player is checked first so its own strand resolves without a level lookup;
        // other owners come from the client level, and an owner not loaded on this client leaves
        // owner null and skips drawing.
        if (mc.player != null && entity.getOwnerUUID().isPresent()
                && mc.player.getUUID().equals(entity.getOwnerUUID().get())) {
            owner = mc.player;
        } else if (mc.level != null && entity.getOwnerUUID().isPresent()) {
            owner = mc.level.getPlayerByUUID(entity.getOwnerUUID().get());
        }
        if (owner == null) return;

        // The pose stack starts at the entity's interpolated position, so every world point below
        // is drawn as its offset from entX, entY and entZ.
        double entX = Mth.lerp(partialTicks, entity.xo, entity.getX());
        double entY = Mth.lerp(partialTicks, entity.yo, entity.getY());
        double entZ = Mth.lerp(partialTicks, entity.zo, entity.getZ());

        Vec3 anchorPos = entity.getAnchorPos();
        double px = Mth.lerp(partialTicks, owner.xo, owner.getX());
        double py = Mth.lerp(partialTicks, owner.yo, owner.getY());
        double pz = Mth.lerp(partialTicks, owner.zo, owner.getZ());
        Vec3 look = owner.getViewVector(partialTicks);
        // Horizontal unit vector perpendicular to the look direction, from look crossed with world
        // up; side scales it to push the hand sideways.
        Vec3 right = look.cross(new Vec3(0, 1, 0)).normalize();
        var toAnchor = anchorPos.subtract(new Vec3(px, py + owner.getEyeHeight(), pz));
        boolean anchorRight = toAnchor.cross(new Vec3(0, 1, 0)).dot(look) < 0;
        boolean activeRight = WebGrip.right(owner, anchorPos);
        // The active hand side decides whether the first-person hand point moves 0.35 blocks along
        // right or against it.
        double side = activeRight ? 0.35 : -0.35;
        // First person counts only when the camera is on the owner, so watching another player's
        // strand takes the third-person path.
        boolean firstPerson = mc.options.getCameraType() == CameraType.FIRST_PERSON
                && mc.getCameraEntity() == owner;
        double y = firstPerson ? (py + owner.getEyeHeight() - 0.2)
                : (py + owner.getEyeHeight() + 0.32);
        // In first person the hand point sits 0.2 below eye height, 0.28 blocks along the look and
        // 0.35 to the side; in other views it is replaced by the point RenderedHands.world
        // returns.
        Vec3 handPos = new Vec3(px, y, pz).add(look.scale(0.28)).add(right.scale(side));
        if (!firstPerson) handPos = RenderedHands.world(owner, activeRight ? -1 : 1, partialTicks);

        Vec3 totalDir = handPos.subtract(anchorPos);
        double totalDist = totalDir.length();
        // When the hand is less than 0.25 blocks from the anchor, the whole strand is skipped.
        if (totalDist < 0.25) return;

        VertexConsumer buffer = bufferSource.getBuffer(RenderTypes.entityCutout(TEXTURE));
        // Block light is raised to at least 6 and sky light is kept, so the strand never renders
        // darker than block light 6; for example block 2 with sky 15 becomes block 6 with sky 15.
        int wornLight = LightTexture.pack(Math.max(6, LightTexture.block(packedLight)), LightTexture.sky(packedLight));

        // ── 1. Anchor pad ──
        float yawT = (float) (Mth.atan2(totalDir.x, totalDir.z) * (180.0 / Math.PI));
        // Pitch is the negated angle of the vertical part over the horizontal length, in degrees;
        // with yawT it turns both the anchor pad and the wrist collar by the same angles of the
        // whole hand-minus-anchor direction.
        float pitchT = (float) (-Mth.atan2(totalDir.y, 
                Math.sqrt(totalDir.x * totalDir.x + totalDir.z * totalDir.z)) * (180.0 / Math.PI));

        poseStack.pushPose();
        // Translating before rotating makes the pad turn about the anchor point itself.
        poseStack.translate(anchorPos.x - entX, anchorPos.y - entY, anchorPos.z - entZ);
        poseStack.rotate(Axis.YP.rotationDegrees(yawT));
        poseStack.rotate(Axis.XP.rotationDegrees(pitchT));
        model.renderAnchorPad(poseStack, buffer, wornLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();

        // ── 2. Rope segments with sag and a decaying vibration ──
        int segments = 16;
        // Age in ticks including the partial tick keeps the vibration phase and its decay smooth
        // between ticks.
        float age = entity.tickCount + partialTicks;
        // Zip lines stay taut; swinging strands sag more with length and less with speed
        double sagAmount = entity.isZip() ? 0.025
                : Math.clamp(totalDist * 0.008, 0.025, 0.4) / (1.0 + owner.getDeltaMovement().length() * 0.5);
        // Vibration starts at 0.045 blocks for swinging strands and 0.025 for zip lines and decays
        // by e^(-0.1·age); at age 10 a swinging strand's amplitude is about 0.045 × 0.37 ≈ 0.017.
        double vibeAmount = (entity.isZip() ? 0.025 : 0.045) * Math.exp(-age * 0.1);
        Vec3 prevPt = anchorPos;
        for (int i = 1; i <= segments; i++) {
            // Points run from t = 1/16 to t = 1; at t = 1 both t(1−t) and sin(πt) are zero up to
            // rounding, so the last point lands on the hand.
            double t = (double) i / segments;
            Vec3 currPt = anchorPos.add(totalDir.scale(t));
            // Parabolic droop that peaks at the midpoint: for a non-zip strand 20 blocks long with
            // a still owner, sagAmount is clamp(0.16, 0.025, 0.4) = 0.16, so at t = 0.5 the point
            // drops 4 × 0.16 × 0.25 = 0.16 blocks; owner speed 1 divides that by 1.5 to about
            // 0.107.
            double sag = -4.0 * sagAmount * t * (1.0 - t);
            // Travelling wave that is zero at both ends of the rope, scaled by the decaying
            // amplitude.
            double vibe = Math.sin(Math.PI * t) * Math.sin(age * 0.7 - t * 5.0) * vibeAmount;
            currPt = currPt.add(0.0, sag + vibe, 0.0);

            Vec3 segDir = currPt.subtract(prevPt);
            double segLen = segDir.length();
            // Near-zero segments are not drawn, but prevPt still advances below so the next
            // segment starts from the displaced point.
            if (segLen > 0.0001) {
                float segYaw = (float) (Mth.atan2(segDir.x, segDir.z) * (180.0 / Math.PI));
                float segPitch = (float) (-Mth.atan2(segDir.y, 
                        Math.sqrt(segDir.x * segDir.x + segDir.z * segDir.z)) * (180.0 / Math.PI));

                poseStack.pushPose();
                poseStack.translate(prevPt.x - entX, prevPt.y - entY, prevPt.z - entZ);
                poseStack.rotate(Axis.YP.rotationDegrees(segYaw));
                poseStack.rotate(Axis.XP.rotationDegrees(segPitch));
                // Only the cross-section is thinned to 0.38; Z stays unscaled so the segLen handed
                // to the model keeps its length in blocks.
                poseStack.scale(0.38F, 0.38F, 1.0F);

                model.renderRopeSegment(poseStack, buffer, wornLight, OverlayTexture.NO_OVERLAY, (float) segLen, entity.isZip());
                poseStack.popPose();
            }
            // Each segment starts where the previous one ended, so the rope stays continuous
            // across the sag and vibration offsets.
            prevPt = currPt;
        }
        // ── 3. Wrist collar at the hand ──
        poseStack.pushPose();
        // The collar reuses the anchor pad's yawT and pitchT, not the last segment's angle.
        poseStack.translate(handPos.x - entX, handPos.y - entY, handPos.z - entZ);
        poseStack.rotate(Axis.YP.rotationDegrees(yawT));
        poseStack.rotate(Axis.XP.rotationDegrees(pitchT));
        poseStack.scale(0.7F, 0.7F, 0.7F); // slightly smaller wrist bracer
        model.renderWristCollar(poseStack, buffer, wornLight, OverlayTexture.NO_OVERLAY);
        poseStack.popPose();
        // super.render runs only after every pushed pose has been popped, so the stack is back at
        // the entity origin.
        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    @Override
    public Identifier getTextureLocation(WebStrandEntity entity) {
        return TEXTURE;
    }
}
