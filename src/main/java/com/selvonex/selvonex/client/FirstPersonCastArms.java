/*
 * Poses and draws one of the player's own arms so that its hand ends at a given view-space palm
 * position. shoulder places the arm's pivot one arm length back from the palm, along the line from
 * a fixed nominal shoulder. draw then rotates the renderer's player model arm from that pivot
 * toward the palm and renders the arm and sleeve. Afterwards it restores every field it changed,
 * so the model is unchanged for other rendering.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selvonex.selvonex.fabric.client.LightTexture;
import com.selvonex.selvonex.fabric.client.ModelParts;
import com.selvonex.selvonex.fabric.client.MultiBufferSource;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderHandEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FirstPersonCastArms {
    public static final float SCALE = 0.9F;

    private FirstPersonCastArms() {
    }

    /**
     * Arm length is the length of the model vector (w, 10.5) from pivot to hand, in pixels,
     * divided by 16 and scaled by SCALE, where w is 1 for classic arms and 0.5 for slim; classic
     * gives sqrt(111.25)/16*0.9, about 0.593. Stepping back that far along the nominal-to-palm
     * direction puts the hand exactly on the palm.
     */
    public static Vec3 shoulder(Vec3 palm, int side, boolean slim) {
        Vec3 nominal = new Vec3(-side * 0.48, -0.6, -0.3);
        Vec3 direction = palm.subtract(nominal).normalize();
        double length = Math.sqrt(110.25 + (slim ? 0.5 : 1.0) * (slim ? 0.5 : 1.0)) / 16.0 * SCALE;
        return palm.subtract(direction.scale(length));
    }

    public static void draw(RenderHandEvent event, ModelPart arm, ModelPart sleeve, Vec3 palm, int side, boolean slim,
            PlayerModelPart sleevePart, AnimationDirector.Style style, float age) {
        draw(event.getPoseStack(), event.getMultiBufferSource(), arm, sleeve, palm, side, slim, sleevePart, style, age, false);
    }

    public static void draw(PoseStack pose, MultiBufferSource buffers, ModelPart arm, ModelPart sleeve, Vec3 palm,
            int side, boolean slim, PlayerModelPart sleevePart, AnimationDirector.Style style, float age, boolean ghost) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // Arm and sleeve belong to the renderer's player model, so pose, scale and visibility are
        // saved here and put back in the finally block even if rendering throws.
        PartPose rest = arm.storePose();
        PartPose clothing = sleeve.storePose();
        boolean visible = arm.visible;
        boolean sleeveVisible = sleeve.visible;
        float ax = arm.xScale;
        float ay = arm.yScale;
        float az = arm.zScale;
        float sx = sleeve.xScale;
        float sy = sleeve.yScale;
        float sz = sleeve.zScale;
        Vec3 joint = shoulder(palm, side, slim);
        Vec3 delta = palm.subtract(joint);
        // This is the same pivot-to-hand vector whose length shoulder uses; rotating it onto delta
        // gives the Euler angles that aim the hand at the palm.
        Vector3f local = new Vector3f(side * (slim ? 0.5F : 1.0F), 10.5F, 0.0F);
        Vector3f angles = new Quaternionf()
                .rotationTo(local.normalize(), new Vector3f((float) delta.x, (float) delta.y, (float) delta.z).normalize())
                .getEulerAnglesZYX(new Vector3f());
        pose.pushPose();
        try {
            pose.translate(joint.x, joint.y, joint.z);
            pose.scale(SCALE, SCALE, SCALE);
            // The pose stack already sits at the joint with SCALE applied, so the part is reset to
            // unit scale with its pivot at the origin.
            arm.xScale = arm.yScale = arm.zScale = 1.0F;
            arm.setPos(0.0F, 0.0F, 0.0F);
            arm.setRotation(angles.x, angles.y, angles.z);
            arm.visible = true;
            ModelParts.copy(sleeve, arm);
            sleeve.visible = mc.player.isModelPartShown(sleevePart);
            int ambient = LightCoordsUtil.getLightCoords(mc.level, mc.player.blockPosition());
            // Block light is raised to at least 11 for the fire styles and to at least 6
            // otherwise, with sky light kept; in a block-light 2 spot a JET arm renders at block
            // light 11.
            int fill = style == AnimationDirector.Style.JET || style == AnimationDirector.Style.EMBER
                    || style == AnimationDirector.Style.METEOR
                    ? 0xB
                    : 6;
            int light = LightTexture.pack(Math.max(LightTexture.block(ambient), fill), LightTexture.sky(ambient));
            int tint = style == AnimationDirector.Style.JET ? 0xFFFFF1DF : 0xFFFFFFFF;
            // Ghost arms use a translucent blue tint and the translucent render type in place of
            // the solid one.
            if (ghost) tint = 0xAA93CFFF;
            Identifier skin = mc.player.getSkin().body().texturePath();
            // Hiding the sleeve during the arm pass keeps it out of the solid buffer; it is drawn
            // separately below with a translucent type and the player's sleeve setting.
            sleeve.visible = false;
            arm.render(pose, buffers.getBuffer(ghost ? RenderTypes.entityTranslucent(skin) : RenderTypes.entitySolid(skin)),
                    light, OverlayTexture.NO_OVERLAY, tint);
            sleeve.visible = mc.player.isModelPartShown(sleevePart);
            sleeve.render(pose, buffers.getBuffer(RenderTypes.entityTranslucent(skin)), light, OverlayTexture.NO_OVERLAY, tint);
        } finally {
            pose.popPose();
            arm.loadPose(rest);
            sleeve.loadPose(clothing);
            arm.xScale = ax;
            arm.yScale = ay;
            arm.zScale = az;
            sleeve.xScale = sx;
            sleeve.yScale = sy;
            sleeve.zScale = sz;
            arm.visible = visible;
            sleeve.visible = sleeveVisible;
        }
    }
}
