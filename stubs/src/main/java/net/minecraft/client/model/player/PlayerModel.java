// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.model.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * The player model: a humanoid with outer layers (jacket, sleeves, trouser legs) as children of
 * the parts they cover. Slim models have 3-pixel-wide arms.
 */
public class PlayerModel extends HumanoidModel<AvatarRenderState> {
    public final ModelPart jacket;
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        this.jacket = body.getChild("jacket");
        this.leftSleeve = leftArm.getChild("left_sleeve");
        this.rightSleeve = rightArm.getChild("right_sleeve");
        this.leftPants = leftLeg.getChild("left_pants");
        this.rightPants = rightLeg.getChild("right_pants");
    }

    public boolean isSlim() {
        return slim;
    }

    public static MeshDefinition createMesh(CubeDeformation grow, boolean slim) {
        MeshDefinition mesh = HumanoidModel.createMesh(grow, 0.0F);
        PartDefinition root = mesh.getRoot();
        CubeDeformation outer = grow.extend(0.25F);
        float armWidth = slim ? 3.0F : 4.0F;
        float armY = slim ? 2.5F : 2.0F;
        PartDefinition rightArm = root.addOrReplaceChild("right_arm",
            CubeListBuilder.create().texOffs(40, 16).addBox(-armWidth + 1.0F, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, grow),
            PartPose.offset(-5.0F, armY, 0.0F));
        rightArm.addOrReplaceChild("right_sleeve",
            CubeListBuilder.create().texOffs(40, 32).addBox(-armWidth + 1.0F, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, outer),
            PartPose.ZERO);
        PartDefinition leftArm = root.addOrReplaceChild("left_arm",
            CubeListBuilder.create().texOffs(32, 48).addBox(-1.0F, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, grow),
            PartPose.offset(5.0F, armY, 0.0F));
        leftArm.addOrReplaceChild("left_sleeve",
            CubeListBuilder.create().texOffs(48, 48).addBox(-1.0F, -2.0F, -2.0F, armWidth, 12.0F, 4.0F, outer),
            PartPose.ZERO);
        root.getChild("body").addOrReplaceChild("jacket",
            CubeListBuilder.create().texOffs(16, 32).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, outer),
            PartPose.ZERO);
        PartDefinition leftLeg = root.addOrReplaceChild("left_leg",
            CubeListBuilder.create().texOffs(16, 48).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, grow),
            PartPose.offset(1.9F, 12.0F, 0.0F));
        leftLeg.addOrReplaceChild("left_pants",
            CubeListBuilder.create().texOffs(0, 48).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, outer),
            PartPose.ZERO);
        root.getChild("right_leg").addOrReplaceChild("right_pants",
            CubeListBuilder.create().texOffs(0, 32).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, outer),
            PartPose.ZERO);
        return mesh;
    }

    @Override
    public void setupAnim(AvatarRenderState state) {
        // This method leaves body, arm and leg visibility alone, whereas the game hides them for a
        // spectator so only the head shows.
        super.setupAnim(state);
        hat.visible = state.showHat;
        jacket.visible = state.showJacket;
        leftSleeve.visible = state.showLeftSleeve;
        rightSleeve.visible = state.showRightSleeve;
        leftPants.visible = state.showLeftPants;
        rightPants.visible = state.showRightPants;
    }
}
