/*
 * Builds and animates a blocky web entity model that has two forms: a spinning dart with three
 * two-segment ribbons while the entity is flying, and a still web of three crossed discs, corner
 * struts and a slab-and-bar cage otherwise. createBodyLayer defines the part tree and a 64x64
 * texture layout, and the constructor looks those parts up by the same string names, so every name
 * must match in both places. Each frame setupAnim picks a form by toggling visibility and drives
 * its rotations and scales from the entity's age. renderToBuffer then draws the whole tree in one
 * call and relies on the visible flags to hide the unused form.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selvonex.selvonex.SpiderWebEntity;
import com.selvonex.selvonex.fabric.client.EntityModel;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.Identifier;

public class SpiderWebModel extends EntityModel<SpiderWebEntity> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("selvonex", "spider_web"), "main");

    /**
     * Kept so that renderToBuffer can draw every part with one call; the other fields are kept
     * only so that setupAnim can toggle and pose them.
     */
    private final ModelPart root;
    private final ModelPart webDart;
    private final ModelPart ribbon1Seg1;
    private final ModelPart ribbon1Seg2;
    private final ModelPart ribbon2Seg1;
    private final ModelPart ribbon2Seg2;
    private final ModelPart ribbon3Seg1;
    private final ModelPart ribbon3Seg2;
    private final ModelPart webDisc1;
    private final ModelPart webDisc2;
    private final ModelPart webDisc3;
    private final ModelPart anchorStruts;
    private final ModelPart cocoonCage;

    /**
     * Each lookup depends on the child names that createBodyLayer gives. Second ribbon segments
     * are nested under their first segments, so they must be fetched from those parents and not
     * from root.
     */
    public SpiderWebModel(ModelPart root) {
        this.root = root;
        this.webDart = root.getChild("web_dart");
        // The ribbons are children of the dart, so they take on its spin and its visibility.
        this.ribbon1Seg1 = webDart.getChild("ribbon1_seg1");
        this.ribbon1Seg2 = ribbon1Seg1.getChild("ribbon1_seg2");
        this.ribbon2Seg1 = webDart.getChild("ribbon2_seg1");
        this.ribbon2Seg2 = ribbon2Seg1.getChild("ribbon2_seg2");
        this.ribbon3Seg1 = webDart.getChild("ribbon3_seg1");
        this.ribbon3Seg2 = ribbon3Seg1.getChild("ribbon3_seg2");
        this.webDisc1 = root.getChild("disc_1");
        this.webDisc2 = root.getChild("disc_2");
        this.webDisc3 = root.getChild("disc_3");
        this.anchorStruts = root.getChild("anchor_struts");
        this.cocoonCage = root.getChild("cocoon_cage");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition meshDefinition = new MeshDefinition();
        PartDefinition root = meshDefinition.getRoot();
        // The dart is a 4x4x7 body from z -3 to 4, narrowing to a 3x3 and then a 1x1 tail that
        // reaches z 9, with two crossed fins (one flat, one upright) that overlap the body.
        PartDefinition dart = root.addOrReplaceChild("web_dart", CubeListBuilder.create()
                .texOffs(0, 36).addBox(-2.0F, -2.0F, -3.0F, 4.0F, 4.0F, 7.0F, CubeDeformation.NONE)
                .texOffs(22, 36).addBox(-1.5F, -1.5F, 4.0F, 3.0F, 3.0F, 3.0F, CubeDeformation.NONE)
                .texOffs(34, 36).addBox(-0.5F, -0.5F, 7.0F, 1.0F, 1.0F, 2.0F, CubeDeformation.NONE)
                .texOffs(0, 48).addBox(-4.0F, -0.5F, -2.0F, 8.0F, 1.0F, 5.0F, CubeDeformation.NONE)
                .texOffs(26, 48).addBox(-0.5F, -4.0F, -2.0F, 1.0F, 8.0F, 5.0F, CubeDeformation.NONE),
                PartPose.ZERO);

        // Each ribbon segment extends 6 units toward -z from its pivot, and the pivot sits on the
        // dart's front face at z -3.
        PartDefinition ribbon1Seg1 = dart.addOrReplaceChild("ribbon1_seg1", CubeListBuilder.create()
                .texOffs(46, 36).addBox(-0.5F, 0.0F, -6.0F, 1.0F, 0.4F, 6.0F, CubeDeformation.NONE),
                PartPose.offset(0.0F, 1.2F, -3.0F));
        // The offset of -6 in z equals the first segment's length, so this segment hinges at the
        // far end of the first one and its rotation adds to its parent's.
        ribbon1Seg1.addOrReplaceChild("ribbon1_seg2", CubeListBuilder.create()
                .texOffs(46, 44).addBox(-0.5F, 0.0F, -6.0F, 1.0F, 0.3F, 6.0F, CubeDeformation.NONE),
                PartPose.offset(0.0F, 0.0F, -6.0F));

        // The second and third ribbons repeat the first one's boxes and texture areas; only their
        // pivots differ, so (0, 1.2), (-1, -1) and (1, -1) spread the three ribbons around the
        // front face.
        PartDefinition ribbon2Seg1 = dart.addOrReplaceChild("ribbon2_seg1", CubeListBuilder.create()
                .texOffs(46, 36).addBox(-0.5F, 0.0F, -6.0F, 1.0F, 0.4F, 6.0F, CubeDeformation.NONE),
                PartPose.offset(-1.0F, -1.0F, -3.0F));
        ribbon2Seg1.addOrReplaceChild("ribbon2_seg2", CubeListBuilder.create()
                .texOffs(46, 44).addBox(-0.5F, 0.0F, -6.0F, 1.0F, 0.3F, 6.0F, CubeDeformation.NONE),
                PartPose.offset(0.0F, 0.0F, -6.0F));

        PartDefinition ribbon3Seg1 = dart.addOrReplaceChild("ribbon3_seg1", CubeListBuilder.create()
                .texOffs(46, 36).addBox(-0.5F, 0.0F, -6.0F, 1.0F, 0.4F, 6.0F, CubeDeformation.NONE),
                PartPose.offset(1.0F, -1.0F, -3.0F));
        ribbon3Seg1.addOrReplaceChild("ribbon3_seg2", CubeListBuilder.create()
                .texOffs(46, 44).addBox(-0.5F, 0.0F, -6.0F, 1.0F, 0.3F, 6.0F, CubeDeformation.NONE),
                PartPose.offset(0.0F, 0.0F, -6.0F));

        // Disc one lies flat in the x-y plane, one unit thick around z 0. It has a 4x4 hub, two
        // 44-long spokes that cross at the origin, an inner square ring about 9 units out and an
        // outer ring about 19.5 units out.
        PartDefinition disc1 = root.addOrReplaceChild("disc_1", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.0F, -2.0F, -0.5F, 4.0F, 4.0F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 0).addBox(-1.0F, -22.0F, -0.5F, 2.0F, 44.0F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 0).addBox(-22.0F, -1.0F, -0.5F, 44.0F, 2.0F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 20).addBox(-9.0F, 8.0F, -0.5F, 18.0F, 1.5F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 20).addBox(-9.0F, -9.5F, -0.5F, 18.0F, 1.5F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 20).addBox(-9.5F, -9.0F, -0.5F, 1.5F, 18.0F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 20).addBox(8.0F, -9.0F, -0.5F, 1.5F, 18.0F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 26).addBox(-20.0F, 18.0F, -0.5F, 40.0F, 1.5F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 26).addBox(-20.0F, -19.5F, -0.5F, 40.0F, 1.5F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 26).addBox(-19.5F, -20.0F, -0.5F, 1.5F, 40.0F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 26).addBox(18.0F, -20.0F, -0.5F, 1.5F, 40.0F, 1.0F, CubeDeformation.NONE),
                PartPose.ZERO);
        // Turning this child 45 degrees about z adds diagonal spokes between the straight ones.
        // Because it is nested in disc one, it also follows that disc's sway in setupAnim.
        disc1.addOrReplaceChild("diagonal_spokes", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.0F, -22.0F, -0.5F, 2.0F, 44.0F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 0).addBox(-22.0F, -1.0F, -0.5F, 44.0F, 2.0F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 20).addBox(-12.0F, -12.0F, -0.5F, 24.0F, 1.5F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 20).addBox(-12.0F, 10.5F, -0.5F, 24.0F, 1.5F, 1.0F, CubeDeformation.NONE),
                PartPose.rotation(0.0F, 0.0F, (float) Math.toRadians(45.0D)));

        // Discs two and three are turned 60 and 120 degrees about y, so with disc one at 0 the
        // three upright planes are spaced evenly around the vertical axis.
        root.addOrReplaceChild("disc_2", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.0F, -20.0F, -0.5F, 2.0F, 40.0F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 0).addBox(-20.0F, -1.0F, -0.5F, 40.0F, 2.0F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 20).addBox(-15.0F, 13.0F, -0.5F, 30.0F, 1.5F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 20).addBox(-15.0F, -14.5F, -0.5F, 30.0F, 1.5F, 1.0F, CubeDeformation.NONE),
                PartPose.rotation(0.0F, (float) Math.toRadians(60.0D), 0.0F));

        root.addOrReplaceChild("disc_3", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.0F, -20.0F, -0.5F, 2.0F, 40.0F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 0).addBox(-20.0F, -1.0F, -0.5F, 40.0F, 2.0F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 20).addBox(-15.0F, 13.0F, -0.5F, 30.0F, 1.5F, 1.0F, CubeDeformation.NONE)
                .texOffs(0, 20).addBox(-15.0F, -14.5F, -0.5F, 30.0F, 1.5F, 1.0F, CubeDeformation.NONE),
                PartPose.rotation(0.0F, (float) Math.toRadians(120.0D), 0.0F));

        // Four upright posts, each 36 tall from y -18 to 18, stand near x plus or minus 17 and z
        // plus or minus 11 and frame the discs.
        root.addOrReplaceChild("anchor_struts", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-18.0F, -18.0F, -12.0F, 1.5F, 36.0F, 1.5F, CubeDeformation.NONE)
                .texOffs(0, 0).addBox(16.5F, -18.0F, -12.0F, 1.5F, 36.0F, 1.5F, CubeDeformation.NONE)
                .texOffs(0, 0).addBox(-18.0F, -18.0F, 10.5F, 1.5F, 36.0F, 1.5F, CubeDeformation.NONE)
                .texOffs(0, 0).addBox(16.5F, -18.0F, 10.5F, 1.5F, 36.0F, 1.5F, CubeDeformation.NONE),
                PartPose.ZERO);

        // The cage is made of three flat slabs at y -15, 0 and 15, where the middle one is wider
        // at 30x30, plus four 30-tall bars, one on each side.
        root.addOrReplaceChild("cocoon_cage", CubeListBuilder.create()
                .texOffs(32, 0).addBox(-13.0F, -15.0F, -13.0F, 26.0F, 1.5F, 26.0F, CubeDeformation.NONE)
                .texOffs(32, 0).addBox(-15.0F, 0.0F, -15.0F, 30.0F, 1.5F, 30.0F, CubeDeformation.NONE)
                .texOffs(32, 0).addBox(-13.0F, 15.0F, -13.0F, 26.0F, 1.5F, 26.0F, CubeDeformation.NONE)
                .texOffs(0, 0).addBox(-15.5F, -15.0F, 0.0F, 1.2F, 30.0F, 1.2F, CubeDeformation.NONE)
                .texOffs(0, 0).addBox(14.3F, -15.0F, 0.0F, 1.2F, 30.0F, 1.2F, CubeDeformation.NONE)
                .texOffs(0, 0).addBox(0.0F, -15.0F, -15.5F, 1.2F, 30.0F, 1.2F, CubeDeformation.NONE)
                .texOffs(0, 0).addBox(0.0F, -15.0F, 14.3F, 1.2F, 30.0F, 1.2F, CubeDeformation.NONE),
                PartPose.ZERO);

        // The texOffs coordinates above are read against this 64x64 texture size.
        return LayerDefinition.create(meshDefinition, 64, 64);
    }

    /**
     * Every visibility flag is set on every call. Rotations and scales are set only for the form
     * being shown, and they persist on the parts until the next call changes them.
     */
    @Override
    public void setupAnim(SpiderWebEntity entity, float limbAngle, float limbDistance, float age, float headYaw, float headPitch) {
        if (entity.isFlying()) {
            webDart.visible = true;
            webDisc1.visible = false;
            webDisc2.visible = false;
            webDisc3.visible = false;
            anchorStruts.visible = false;
            cocoonCage.visible = false;

            // The spin grows without bound at 0.85 radians per age tick, so at age 20 zRot is 17
            // radians, about 2.7 turns.
            webDart.zRot = age * 0.85F;
            // The three waves share one rate but are phase-shifted (sin, cos and sin plus 1.2
            // radians), so the ribbons never move in step. At age 0 they are 0, 1 and about 0.93.
            float ribbonWave1 = (float) Math.sin(age * 0.75F);
            float ribbonWave2 = (float) Math.cos(age * 0.75F);
            float ribbonWave3 = (float) Math.sin(age * 0.75F + 1.2F);

            // The first segments swing by at most 0.22 radians in pitch and 0.18 in yaw, while the
            // tip segments swing by at most 0.38. At age 0 ribbon1Seg2.xRot is about 0.93 times
            // 0.38, roughly 0.35.
            ribbon1Seg1.xRot = ribbonWave1 * 0.22F;
            ribbon1Seg1.yRot = ribbonWave2 * 0.18F;
            ribbon1Seg2.xRot = ribbonWave3 * 0.38F;
            // The second and third ribbons reuse the same waves with swapped or negated inputs, so
            // each ribbon follows its own path.
            ribbon2Seg1.xRot = ribbonWave2 * 0.22F;
            ribbon2Seg1.yRot = -ribbonWave1 * 0.18F;
            ribbon2Seg2.xRot = -ribbonWave3 * 0.38F;
            ribbon3Seg1.xRot = -ribbonWave1 * 0.22F;
            ribbon3Seg1.yRot = ribbonWave3 * 0.18F;
            ribbon3Seg2.xRot = ribbonWave2 * 0.38F;
        } else {
            webDart.visible = false;
            webDisc1.visible = true;
            webDisc2.visible = true;
            webDisc3.visible = true;
            anchorStruts.visible = true;
            cocoonCage.visible = true;

            if (entity.hasTrappedEntity()) {
                // Struggle is a fast 1.6-rate jitter of up to 0.06 radians and wobble a slow
                // 0.35-rate sway of up to 0.08. Together they tilt disc one by at most 0.14
                // radians (about 8 degrees), disc two in the opposite direction, and disc three by
                // half the struggle alone.
                float struggle = (float) Math.sin(age * 1.6F) * 0.06F;
                float wobble = (float) Math.sin(age * 0.35F) * 0.08F;
                webDisc1.zRot = struggle + wobble;
                webDisc2.zRot = -struggle - wobble;
                webDisc3.zRot = struggle * 0.5F;

                // The cage pulses between 0.96 and 1.04 in x and z only, at 2 radians per tick, so
                // the 30-wide middle slab ranges from 28.8 to 31.2 while its height stays fixed.
                float cage = 1.0F + (float) Math.sin(age * 2.0F) * 0.04F;
                cocoonCage.xScale = cage;
                cocoonCage.zScale = cage;
            } else {
                // These resets are needed because part values persist between calls; without them
                // a web would keep its last tilt and cage size after its trapped entity is gone.
                webDisc1.zRot = 0.0F;
                webDisc2.zRot = 0.0F;
                webDisc3.zRot = 0.0F;
                cocoonCage.xScale = 1.0F;
                cocoonCage.zScale = 1.0F;
            }
        }
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        // ModelPart.render skips any part whose visible flag is false, together with its children,
        // so only the form chosen in setupAnim is drawn.
        root.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
