/*
 * Defines and animates a seven-part icicle projectile model on a 64x64 texture. createBodyLayer
 * builds the named parts, and the constructor looks up the same names from the baked root.
 * setupAnim then sets each part's pose from ageInTicks: a shared spin for the shaft, barbs and
 * flutes, plus four shards orbiting a quarter turn apart. renderToBuffer draws the root with
 * whatever poses the last setupAnim left.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selvonex.selvonex.IcicleEntity;
import com.selvonex.selvonex.fabric.client.EntityModel;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.Identifier;

public class IcicleModel extends EntityModel<IcicleEntity> {
    /**
     * Layer key under the selvonex namespace with layer name "main".
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("selvonex", "icicle"), "main");

    private final ModelPart root;
    private final ModelPart lanceCore;       // central shaft
    private final ModelPart barbedCrossguards; // barbs around the upper shaft — spin with the core
    private final ModelPart crystalFlutes;   // crossed crystal plates — spin with the core, offset 45°
    private final ModelPart shard1;
    private final ModelPart shard2;
    private final ModelPart shard3;
    private final ModelPart shard4;

    /**
     * Child names must match those registered in createBodyLayer exactly; a misspelt name fails
     * here at construction rather than during rendering.
     */
    public IcicleModel(ModelPart root) {
        this.root = root;
        this.lanceCore = root.getChild("lance_core");
        this.barbedCrossguards = root.getChild("barbed_crossguards");
        this.crystalFlutes = root.getChild("crystal_flutes");
        this.shard1 = root.getChild("shard_1");
        this.shard2 = root.getChild("shard_2");
        this.shard3 = root.getChild("shard_3");
        this.shard4 = root.getChild("shard_4");
    }

    /**
     * Model y grows downward, so the shaft runs from y -28 to 20 and narrows from 8 to 1 unit wide
     * toward the positive-y tip. The barbs sit 4 to 8 units out on the four axes. Each shard is
     * built around its own origin so setupAnim can place it by setting x, y and z. Shard 1 has
     * tips at both ends, shards 2 and 3 only at +y, and shard 4 only at -y.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Part 1 — lance_core: the layered crystal shaft, tapering to a point.
        root.addOrReplaceChild("lance_core", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4, -28, -4, 8, 6, 8)
                .texOffs(0, 14).addBox(-5, -26, -2.5f, 10, 4, 5)
                .texOffs(0, 14).addBox(-2.5f, -26, -5, 5, 4, 10)
                .texOffs(32, 0).addBox(-3.5f, -22, -3.5f, 7, 10, 7)
                .texOffs(32, 18).addBox(-2.5f, -12, -2.5f, 5, 12, 5)
                .texOffs(0, 32).addBox(-1.5f, 0, -1.5f, 3, 10, 3)
                .texOffs(16, 32).addBox(-1, 10, -1, 2, 6, 2)
                .texOffs(24, 32).addBox(-0.5f, 16, -0.5f, 1, 4, 1),
                PartPose.ZERO);

        // Part 2 — barbed_crossguards: four barbs around the upper shaft.
        root.addOrReplaceChild("barbed_crossguards", CubeListBuilder.create()
                .texOffs(0, 48).addBox(-1.5f, -24, 4, 3, 8, 3)
                .texOffs(0, 48).addBox(-1, -28, 6, 2, 6, 2)
                .texOffs(0, 48).addBox(-1.5f, -24, -7, 3, 8, 3)
                .texOffs(0, 48).addBox(-1, -28, -8, 2, 6, 2)
                .texOffs(12, 48).addBox(4, -24, -1.5f, 3, 8, 3)
                .texOffs(12, 48).addBox(6, -28, -1, 2, 6, 2)
                .texOffs(12, 48).addBox(-7, -24, -1.5f, 3, 8, 3)
                .texOffs(12, 48).addBox(-8, -28, -1, 2, 6, 2),
                PartPose.ZERO);

        // Part 3 — crystal_flutes: crossed crystal plates, turned 45° against the shaft.
        root.addOrReplaceChild("crystal_flutes", CubeListBuilder.create()
                .texOffs(24, 48).addBox(-4, -16, -1, 8, 8, 2)
                .texOffs(24, 48).addBox(-1, -16, -4, 2, 8, 8)
                .texOffs(46, 36).addBox(-2.5f, -4, -1, 5, 6, 2)
                .texOffs(46, 36).addBox(-1, -4, -2.5f, 2, 6, 5),
                PartPose.rotation(0, (float)Math.toRadians(45), 0));

        // Part 4 — shard_1: small orbiting crystal with tips on both ends
        root.addOrReplaceChild("shard_1", CubeListBuilder.create()
                .texOffs(52, 18).addBox(-1.5f, -2, -1.5f, 3, 4, 3)
                .texOffs(52, 26).addBox(-0.5f, 2, -0.5f, 1, 2, 1)
                .texOffs(52, 26).addBox(-0.5f, -4, -0.5f, 1, 2, 1),
                PartPose.ZERO);

        // Part 5 — shard_2
        root.addOrReplaceChild("shard_2", CubeListBuilder.create()
                .texOffs(52, 18).addBox(-1.5f, -2, -1.5f, 3, 4, 3)
                .texOffs(52, 26).addBox(-0.5f, 2, -0.5f, 1, 2, 1),
                PartPose.ZERO);

        // Part 6 — shard_3
        root.addOrReplaceChild("shard_3", CubeListBuilder.create()
                .texOffs(52, 18).addBox(-1.5f, -2, -1.5f, 3, 4, 3)
                .texOffs(52, 26).addBox(-0.5f, 2, -0.5f, 1, 2, 1),
                PartPose.ZERO);

        // Part 7 — shard_4
        root.addOrReplaceChild("shard_4", CubeListBuilder.create()
                .texOffs(52, 18).addBox(-1.5f, -2, -1.5f, 3, 4, 3)
                .texOffs(52, 26).addBox(-0.5f, -4, -0.5f, 1, 2, 1),
                PartPose.ZERO);

        // Every texOffs used above falls inside this 64 by 64 texture.
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(IcicleEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Lance core: slow primary spin
        float coreRot = ageInTicks * 0.16f;
        // At 0.16 rad per tick, a full turn takes about 39.3 ticks; at ageInTicks 20 the core is
        // at 3.2 rad.
        lanceCore.yRot = coreRot;
        barbedCrossguards.yRot = coreRot; // barbs spin with core
        
        // Crystal flutes: same spin as the core, kept 45° offset
        crystalFlutes.yRot = (float)Math.toRadians(45) + ageInTicks * 0.16f;

        // Four shards orbit the shaft a quarter turn apart, each bobbing in radius and height
        float baseAngle = ageInTicks * 0.14f;
        // Each radius swings 1.5 either side of this value, from 5.3 to 8.3.
        float baseRadius = 6.8f;

        // Shard 1
        float r1 = baseRadius + (float)Math.sin(ageInTicks * 0.22f) * 1.5f;
        // At 0.14 rad per tick an orbit takes about 44.9 ticks. At ageInTicks 0, r1 is 6.8, so
        // shard 1 sits at x 6.8, z 0, y -10.
        shard1.x = (float)Math.cos(baseAngle) * r1;
        shard1.z = (float)Math.sin(baseAngle) * r1;
        // Height bobs between -13.5 and -6.5.
        shard1.y = -10.0f + (float)Math.sin(ageInTicks * 0.18f) * 3.5f;
        shard1.xRot = ageInTicks * 0.15f;
        shard1.yRot = ageInTicks * 0.20f;

        // Shard 2: tumbles the other way around x
        float r2 = baseRadius + (float)Math.cos(ageInTicks * 0.22f) * 1.5f;
        // The π/2 offset puts shard 2 a quarter orbit ahead of shard 1. Its radius uses cos rather
        // than sin, so it bobs out of phase with shard 1.
        shard2.x = (float)Math.cos(baseAngle + Math.PI / 2.0) * r2;
        shard2.z = (float)Math.sin(baseAngle + Math.PI / 2.0) * r2;
        // Height ranges from -5.5 to 1.5.
        shard2.y = -2.0f + (float)Math.cos(ageInTicks * 0.18f + 1.0f) * 3.5f;
        shard2.xRot = -ageInTicks * 0.18f;
        shard2.yRot = ageInTicks * 0.12f;

        // Shard 3: highest of the four
        float r3 = baseRadius + (float)Math.sin(ageInTicks * 0.22f + 2.0f) * 1.5f;
        shard3.x = (float)Math.cos(baseAngle + Math.PI) * r3;
        shard3.z = (float)Math.sin(baseAngle + Math.PI) * r3;
        // The range is -17.5 to -10.5; the most negative y puts this shard highest on screen.
        shard3.y = -14.0f + (float)Math.sin(ageInTicks * 0.18f + 2.0f) * 3.5f;
        shard3.xRot = ageInTicks * 0.22f;
        // setupAnim never writes shard3.yRot, so it keeps its layer value of zero.
        shard3.zRot = ageInTicks * 0.16f;

        // Shard 4: lowest of the four
        float r4 = baseRadius + (float)Math.cos(ageInTicks * 0.22f + 3.0f) * 1.5f;
        shard4.x = (float)Math.cos(baseAngle + 3.0 * Math.PI / 2.0) * r4;
        shard4.z = (float)Math.sin(baseAngle + 3.0 * Math.PI / 2.0) * r4;
        // The range is 0.5 to 7.5, below the other three shards. shard4.xRot is not set, so it
        // keeps its layer value.
        shard4.y = 4.0f + (float)Math.cos(ageInTicks * 0.18f + 3.0f) * 3.5f;
        shard4.yRot = -ageInTicks * 0.16f;
        shard4.zRot = ageInTicks * 0.20f;
    }

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        // Rendering the root draws every child with its current fields, so values from the most
        // recent setupAnim call are the ones drawn.
        root.render(poseStack, buffer, packedLight, packedOverlay, color);
    }
}
