/*
 * Builds and animates a three-part black hole model: a central shell made of overlapping boxes, a
 * flat tilted disk of two stacked slabs, and a wider, thinner ring on a different tilt. The
 * constructor looks up the three parts by the names that createBodyLayer gives them, so those
 * names must match. setupAnim sets the rotations from the entity's age. Callers either draw all
 * parts through renderToBuffer, or draw the shell and the disks separately so that each can get
 * its own buffer, light or color.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class BlackHoleModel<T extends Entity> extends EntityModel<T> {
    /**
     * Layer key for this geometry; the ModelPart handed to the constructor must come from
     * createBodyLayer, or the three child lookups below fail.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("selvonex", "black_hole"), "main");

    private final ModelPart root;
    private final ModelPart sphere;
    private final ModelPart disk;
    private final ModelPart tiltedRing;

    public BlackHoleModel(ModelPart root) {
        this.root = root;
        // These names must match the addOrReplaceChild names in createBodyLayer exactly.
        this.sphere = root.getChild("sphere");
        this.disk = root.getChild("disk");
        this.tiltedRing = root.getChild("tilted_ring");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // 1. Photon Sphere (Main shell)
        PartDefinition sphere = root.addOrReplaceChild("sphere", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-8.0F, -8.0F, -8.0F, 16.0F, 16.0F, 16.0F)
                .texOffs(0, 0).addBox(-6.0F, -9.5F, -6.0F, 12.0F, 19.0F, 12.0F)
                .texOffs(0, 0).addBox(-9.5F, -6.0F, -6.0F, 19.0F, 12.0F, 12.0F)
                .texOffs(0, 0).addBox(-6.0F, -6.0F, -9.5F, 12.0F, 12.0F, 19.0F)
                .texOffs(0, 0).addBox(-4.0F, -10.5F, -4.0F, 8.0F, 21.0F, 8.0F)
                .texOffs(0, 0).addBox(-10.5F, -4.0F, -4.0F, 21.0F, 8.0F, 8.0F)
                .texOffs(0, 0).addBox(-4.0F, -4.0F, -10.5F, 8.0F, 8.0F, 21.0F),
                PartPose.ZERO);

        // Inner diagonal core boxes
        sphere.addOrReplaceChild("diag_y", CubeListBuilder.create().texOffs(0, 0).addBox(-7.5F, -7.0F, -7.5F, 15.0F, 14.0F, 15.0F), PartPose.rotation(0, (float)Math.toRadians(45), 0));
        // The diagonal boxes are children of the sphere, so they inherit its spin and wobble from
        // setupAnim without needing their own update.
        sphere.addOrReplaceChild("diag_x", CubeListBuilder.create().texOffs(0, 0).addBox(-7.0F, -7.5F, -7.5F, 14.0F, 15.0F, 15.0F), PartPose.rotation((float)Math.toRadians(45), 0, 0));
        sphere.addOrReplaceChild("diag_z", CubeListBuilder.create().texOffs(0, 0).addBox(-7.5F, -7.5F, -7.0F, 15.0F, 15.0F, 14.0F), PartPose.rotation(0, 0, (float)Math.toRadians(45)));

        // 2. Inner/Outer Primary Disk
        root.addOrReplaceChild("disk", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-24.0F, -0.4F, -24.0F, 48.0F, 0.8F, 48.0F)
                .texOffs(0, 0).addBox(-20.0F, -0.6F, -20.0F, 40.0F, 1.2F, 40.0F),
                PartPose.rotation((float)Math.toRadians(18), 0, (float)Math.toRadians(-12)));

        // 3. Secondary Tilted Ring structure
        root.addOrReplaceChild("tilted_ring", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-26.0F, -0.3F, -26.0F, 52.0F, 0.6F, 52.0F),
                PartPose.rotation((float)Math.toRadians(-22), (float)Math.toRadians(35), (float)Math.toRadians(8)));

        // Every box samples texture offset 0,0 on a texture declared as 16 by 16.
        return LayerDefinition.create(mesh, 16, 16);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Spin rotations
        float spin = ageInTicks * 0.04f;
        // Spin grows linearly with age: at 100 ticks spin is 4, so the sphere's yRot is 2 rad, the
        // disk's is 10 rad and the ring's is -7.2 rad, turning the other way.
        this.sphere.yRot = spin * 0.5f;
        // Small wobble of at most 0.05 rad; one full cycle takes about 524 ticks (2π / 0.012).
        this.sphere.xRot = (float) Math.sin(spin * 0.3f) * 0.05f;

        // Only yRot is assigned, so the x and z tilts from the part poses stay; the ring's
        // 35-degree yaw from its pose is replaced by this value.
        this.disk.yRot = spin * 2.5f;
        this.tiltedRing.yRot = -spin * 1.8f;
    }

    public void renderSphere(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        this.sphere.render(poseStack, buffer, packedLight, packedOverlay, color);
    }

    public void renderDisks(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        this.disk.render(poseStack, buffer, packedLight, packedOverlay, color);
        this.tiltedRing.render(poseStack, buffer, packedLight, packedOverlay, color);
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        // Draws in the same order as calling renderSphere and then renderDisks.
        this.sphere.render(poseStack, buffer, packedLight, packedOverlay, color);
        this.disk.render(poseStack, buffer, packedLight, packedOverlay, color);
        this.tiltedRing.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
