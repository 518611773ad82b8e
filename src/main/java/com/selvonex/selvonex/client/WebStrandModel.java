/*
 * Defines and renders the web strand's geometry in three separately drawable parts: an anchor pad,
 * a rope core and a wrist collar. The layer is built once by createBodyLayer, and the constructor
 * looks each part up by the same child names. The callers draw each piece with its own pose
 * through the three render methods, while renderToBuffer draws the whole root at once.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selvonex.selvonex.WebStrandEntity;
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

public class WebStrandModel extends EntityModel<WebStrandEntity> {
	/**
	 * Registered layer whose baked root is passed to the constructor.
	 */
	public static final ModelLayerLocation LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("selvonex", "web_strand"), "main");
	private final ModelPart root;
	private final ModelPart anchorPad;
	private final ModelPart ropeCore;
	private final ModelPart wristCollar;

	/**
	 * Fails if the baked root lacks any of the three child names used in createBodyLayer.
	 */
	public WebStrandModel(ModelPart root) {
		this.root = root;
		this.anchorPad = root.getChild("anchor_pad");
		this.ropeCore = root.getChild("rope_core");
		this.wristCollar = root.getChild("wrist_collar");
	}

	public static LayerDefinition createBodyLayer() {
		MeshDefinition meshdefinition = new MeshDefinition();
		PartDefinition partdefinition = meshdefinition.getRoot();

		// A flat star: a 7×7 plate centred on the origin with four 14-unit arms running up, down,
		// right and left from its edges, so it spans 35 units across.
		PartDefinition anchorPad = partdefinition.addOrReplaceChild("anchor_pad", CubeListBuilder.create()
		.texOffs(0, 0).addBox(-3.5F, -3.5F, -0.6F, 7.0F, 7.0F, 1.2F, new CubeDeformation(0.0F))
		.texOffs(0, 0).addBox(-1.2F, 3.5F, -0.4F, 2.4F, 14.0F, 0.8F, new CubeDeformation(0.0F))
		.texOffs(0, 0).addBox(-1.2F, -17.5F, -0.4F, 2.4F, 14.0F, 0.8F, new CubeDeformation(0.0F))
		.texOffs(0, 0).addBox(3.5F, -1.2F, -0.4F, 14.0F, 2.4F, 0.8F, new CubeDeformation(0.0F))
		.texOffs(0, 0).addBox(-17.5F, -1.2F, -0.4F, 14.0F, 2.4F, 0.8F, new CubeDeformation(0.0F)),
		PartPose.ZERO);

		// A child tilted 45° about Z, adding two 28-unit crossed bars and four short bars between
		// the straight arms, which gives eight spokes.
		anchorPad.addOrReplaceChild("anchor_diagonals", CubeListBuilder.create()
			.texOffs(0, 0).addBox(-1.0F, -14.0F, -0.3F, 2.0F, 28.0F, 0.6F, new CubeDeformation(0.0F))
			.texOffs(0, 0).addBox(-14.0F, -1.0F, -0.3F, 28.0F, 2.0F, 0.6F, new CubeDeformation(0.0F))
			.texOffs(0, 0).addBox(-10.0F, 6.0F, -0.3F, 9.0F, 1.4F, 0.5F, new CubeDeformation(0.0F))
			.texOffs(0, 0).addBox(2.0F, 6.0F, -0.3F, 9.0F, 1.4F, 0.5F, new CubeDeformation(0.0F))
			.texOffs(0, 0).addBox(-10.0F, -7.4F, -0.3F, 9.0F, 1.4F, 0.5F, new CubeDeformation(0.0F))
			.texOffs(0, 0).addBox(2.0F, -7.4F, -0.3F, 9.0F, 1.4F, 0.5F, new CubeDeformation(0.0F)),
		PartPose.rotation(0.0F, 0.0F, (float)Math.toRadians(45.0)));

		// Five parallel strands, a 2×2 centre and four 1.2-wide strands around it, each running 16
		// units along +Z from the origin, so scaling Z scales rope length.
		PartDefinition ropeCore = partdefinition.addOrReplaceChild("rope_core", CubeListBuilder.create()
		.texOffs(0, 0).addBox(-1.0F, -1.0F, 0.0F, 2.0F, 2.0F, 16.0F, new CubeDeformation(0.0F))
		.texOffs(0, 0).addBox(-1.6F, -0.6F, 0.0F, 1.2F, 1.2F, 16.0F, new CubeDeformation(0.0F))
		.texOffs(0, 0).addBox(0.4F, -0.6F, 0.0F, 1.2F, 1.2F, 16.0F, new CubeDeformation(0.0F))
		.texOffs(0, 0).addBox(-0.6F, -1.6F, 0.0F, 1.2F, 1.2F, 16.0F, new CubeDeformation(0.0F))
		.texOffs(0, 0).addBox(-0.6F, 0.4F, 0.0F, 1.2F, 1.2F, 16.0F, new CubeDeformation(0.0F)),
		PartPose.ZERO);

		// A thinner centre strand rotated 45° so its corners sit between the outer strands.
		ropeCore.addOrReplaceChild("twisted_braid", CubeListBuilder.create()
			.texOffs(0, 0).addBox(-0.8F, -0.8F, 0.0F, 1.6F, 1.6F, 16.0F, new CubeDeformation(0.0F)),
		PartPose.rotation(0.0F, 0.0F, (float)Math.toRadians(45.0)));

		// A 5×5×3 cuff with a smaller 3×3 block sticking out 2 units on its −Z side.
		partdefinition.addOrReplaceChild("wrist_collar", CubeListBuilder.create()
			.texOffs(0, 0).addBox(-2.5F, -2.5F, -1.5F, 5.0F, 5.0F, 3.0F, new CubeDeformation(0.0F))
			.texOffs(0, 0).addBox(-1.5F, -1.5F, -3.5F, 3.0F, 3.0F, 2.0F, new CubeDeformation(0.0F)),
		PartPose.ZERO);

		// Every box samples from texture offset 0,0 of this 16×16 texture.
		return LayerDefinition.create(meshdefinition, 16, 16);
	}

	public void renderAnchorPad(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {
		this.anchorPad.render(poseStack, buffer, packedLight, packedOverlay);
	}

	/**
	 * The rope is 16 model units long, which is one block, so length is in blocks; for example,
	 * length 3 stretches it to three blocks.
	 */
	public void renderRopeSegment(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float length, boolean isZip) {
		
		// The outer push keeps the single-strand scale from leaking back to the caller.
		poseStack.pushPose(); 

		// A zip draws two thinner ropes 0.2 apart on X instead of one thicker rope.
		if (isZip) {
			poseStack.pushPose();
			poseStack.translate(-0.1, 0.0, 0.0);
			poseStack.scale(0.85f, 0.85f, length);
			this.ropeCore.render(poseStack, buffer, packedLight, packedOverlay);
			poseStack.popPose();

			poseStack.pushPose();
			poseStack.translate(0.1, 0.0, 0.0);
			poseStack.scale(0.85f, 0.85f, length);
			this.ropeCore.render(poseStack, buffer, packedLight, packedOverlay);
			poseStack.popPose();
		} else {
			// A plain strand is drawn 1.25 times wider but with the same length scaling.
			poseStack.scale(1.25f, 1.25f, length);
			this.ropeCore.render(poseStack, buffer, packedLight, packedOverlay);
		}
		
		poseStack.popPose(); 
	}

	public void renderWristCollar(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay) {
		this.wristCollar.render(poseStack, buffer, packedLight, packedOverlay);
	}

	/**
	 * Left empty so every part keeps the pose set in createBodyLayer.
	 */
	@Override
	public void setupAnim(WebStrandEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
	}

	/**
	 * Draws the pad, rope and collar together at the origin with the given colour; the rope is not
	 * length-scaled here.
	 */
	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
		root.render(poseStack, buffer, packedLight, packedOverlay, color);
	}
}
