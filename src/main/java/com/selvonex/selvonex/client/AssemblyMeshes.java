/*
 * Builds and draws textured, animated models for each AssemblyRuntime.Form, plus a cockpit dash, a
 * telescoping piston rail and twin muzzle flashes. The static block fills SHAPES once with
 * per-form part lists. Most parts are boxes baked into ModelParts, while the shield also uses flat
 * polygon plates emitted vertex by vertex. draw walks a form's parts in list order, and each
 * part's index drives its articulation under Motion, its build delay and whether it emits strands.
 * formPart then fades each part in or out by scaling it about its anchor, while small nanite and
 * filament cubes travel to or from it. Anchors are in blocks (pixels divided by 16), and
 * articulate and stage test them against fixed thresholds, so reordering or resizing a list
 * changes which parts move.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.selvonex.selvonex.AssemblyRuntime;
import com.selvonex.selvonex.fabric.client.MultiBufferSource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Static-only holder: the private constructor blocks instances, and all geometry is fixed in the
 * static initializer.
 */
final class AssemblyMeshes {
    /**
     * Count of leading entries in shield() that form the fixed mount: stage gives them stage 0 and
     * articulate leaves them unmoved, so it must match the eight boxes listed first in shield().
     */
    private static final int SHIELD_MOUNT_PARTS = 8;
    /**
     * Shield hinge positions in pixels, divided by 16 when articulate pivots: the fold axle on Z,
     * the wing hinge at ±3.25 on X and the tip hinge at ±6.55 on X.
     */
    private static final float SHIELD_AXLE_Z = -3.35F;
    private static final float SHIELD_WING_X = 3.25F;
    private static final float SHIELD_TIP_X = 6.55F;
    /**
     * Plates marked full height run from y −13.25 to 13.25 pixels.
     */
    private static final float SHIELD_HALF_HEIGHT = 13.25F;
    /**
     * Rotor hub centre in pixels, mirrored to ±15 on X; wings() places its ring and blades around
     * this point and articulate spins the blades about it.
     */
    private static final float ROTOR_X = 15.0F;
    private static final float ROTOR_Y = -2.5F;
    private static final float ROTOR_Z = 6.0F;
    /**
     * Nine blades 40 degrees apart fill a full circle; articulate finds them as the last
     * ROTOR_BLADES * 2 entries of the wings list.
     */
    private static final int ROTOR_BLADES = 9;

    /**
     * Surface kinds; each constant picks its own texture, and renderPlate gives LIGHT faces the
     * fixed light 15728880 instead of the world light.
     */
    private enum Material {
        FRAME,
        ARMOR,
        CIRCUIT,
        LIGHT,
        TIRE,
        JOINT;

        /**
         * The path is the constant's lower-case name, so TIRE resolves to
         * selvonex:textures/item/assembly_tire.png.
         */
        final Identifier texture = Identifier.fromNamespaceAndPath(
            "selvonex",
            "textures/item/assembly_" + name().toLowerCase(Locale.ROOT) + ".png"
        );
    }

    /**
     * One drawable piece. Boxes carry a baked mesh and a null plate; plates carry a null mesh. x,
     * y, z are the piece's anchor in blocks, which formPart scales and flies it about and
     * articulate tests against.
     */
    private record Part(ModelPart mesh, Material material, float x, float y, float z, Plate plate) {
        Part(ModelPart mesh, Material material, float x, float y, float z) {
            this(mesh, material, x, y, z, null);
        }
    }

    /**
     * A flat polygon extruded between two Z depths: outline holds x,y pairs in blocks, front and
     * back are the face depths in blocks, and reverse is the back face's material.
     */
    private record Plate(float[] outline, float front, float back, Material reverse) {
    }

    /**
     * Per-frame pose inputs read by articulate: fists, blades and cannons read only action,
     * shields read brace and action, wings rotorAngle, wheels steering and wheelRoll, legs
     * suspension.
     */
    record Motion(float action, float brace, float rotorAngle, float suspension, float wheelRoll, float steering) {
        /**
         * articulate compares against this exact instance, so only it skips the switch; an
         * all-zero Motion built elsewhere still runs it, and pivot then ignores its zero-degree
         * turns.
         */
        static final Motion STILL = new Motion(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
    }

    /**
     * A form's uniform draw scale and its ordered parts; order matters because indices select
     * stages, strands and articulation.
     */
    private record Shape(float scale, List<Part> parts) {
    }

    /**
     * Filled once below; draw, flash and articulate look shapes up here by form.
     */
    private static final EnumMap<AssemblyRuntime.Form, Shape> SHAPES = new EnumMap<>(AssemblyRuntime.Form.class);
    /**
     * Pieces drawn outside the per-form lists: pistons by strikeRail, cockpit lists by drawDash,
     * nanite and filament by formPart's strands, the muzzle flash by flash.
     */
    private static final Part OUTER_PISTON;
    private static final Part INNER_PISTON;
    private static final Part PISTON_COLLAR;
    private static final Part PISTON_STRIPE;
    private static final List<Part> COCKPIT_FRAME;
    private static final List<Part> COCKPIT_STEERING;
    private static final Part NANITE;
    private static final Part FILAMENT;
    private static final Part MUZZLE_FLASH;

    static {
        // Fists: a core block, four knuckle plates tilted −12 degrees about X with joint caps and
        // light strips, and side guards. Knuckles have anchors in front of z −0.32 blocks, which
        // articulate pushes forward; the side guards sit beyond |x| 0.31.
        SHAPES.put(AssemblyRuntime.Form.FISTS, new Shape(0.90F, List.of(
            box(Material.FRAME, -4.0F, -4.0F, -5.0F, 8.0F, 8.0F, 16.0F),
            box(Material.JOINT, -4.4F, -4.4F, 7.0F, 8.8F, 8.8F, 2.0F),
            box(Material.ARMOR, -6.0F, -4.0F, -6.0F, 12.0F, 4.0F, 9.0F),
            box(Material.ARMOR, -5.0F, 0.0F, -5.0F, 10.0F, 4.0F, 8.0F),
            box(Material.ARMOR, -6.0F, -4.0F, -9.0F, 2.7F, 6.0F, 4.0F, Axis.XP, -12.0F),
            box(Material.JOINT, -5.85F, -4.4F, -10.0F, 2.3F, 1.2F, 4.0F),
            box(Material.LIGHT, -5.2F, -4.7F, -9.0F, 0.9F, 0.3F, 2.6F),
            box(Material.ARMOR, -3.0F, -4.0F, -10.0F, 2.7F, 6.0F, 5.0F, Axis.XP, -12.0F),
            box(Material.JOINT, -2.85F, -4.4F, -11.0F, 2.3F, 1.2F, 4.0F),
            box(Material.LIGHT, -2.2F, -4.7F, -10.0F, 0.9F, 0.3F, 2.6F),
            box(Material.ARMOR, 0.0F, -4.0F, -10.0F, 2.7F, 6.0F, 5.0F, Axis.XP, -12.0F),
            box(Material.JOINT, 0.15F, -4.4F, -11.0F, 2.3F, 1.2F, 4.0F),
            box(Material.LIGHT, 0.8F, -4.7F, -10.0F, 0.9F, 0.3F, 2.6F),
            box(Material.ARMOR, 3.0F, -4.0F, -9.0F, 2.7F, 6.0F, 4.0F, Axis.XP, -12.0F),
            box(Material.JOINT, 3.15F, -4.4F, -10.0F, 2.3F, 1.2F, 4.0F),
            box(Material.LIGHT, 3.8F, -4.7F, -9.0F, 0.9F, 0.3F, 2.6F),
            box(Material.FRAME, -6.4F, -3.2F, -3.0F, 2.0F, 6.4F, 8.0F),
            box(Material.JOINT, -6.8F, -2.0F, 0.0F, 1.0F, 3.7F, 5.8F),
            box(Material.CIRCUIT, -6.9F, -0.4F, 0.5F, 1.2F, 0.55F, 4.7F),
            box(Material.FRAME, 4.4F, -3.2F, -3.0F, 2.0F, 6.4F, 8.0F),
            box(Material.JOINT, 5.8F, -2.0F, 0.0F, 1.0F, 3.7F, 5.8F),
            box(Material.CIRCUIT, 5.7F, -0.4F, 0.5F, 1.2F, 0.55F, 4.7F),
            box(Material.JOINT, -5.0F, -4.7F, -4.6F, 10.0F, 0.80F, 1.25F),
            box(Material.LIGHT, -2.8F, -4.85F, -3.1F, 1.65F, 0.45F, 3.7F),
            box(Material.LIGHT, 1.15F, -4.85F, -3.1F, 1.65F, 0.45F, 3.7F),
            box(Material.ARMOR, 4.8F, -0.6F, -8.1F, 3.0F, 3.7F, 5.3F, Axis.YP, 26.0F)
        )));

        // Blade sections are generated in blades().
        SHAPES.put(AssemblyRuntime.Form.BLADES, new Shape(0.86F, blades()));

        // Cannons: two barrels, each an armor sleeve with a tire ring, light disc and square joint
        // frame at z −14.4. articulate slides every part anchored in front of z −0.43 blocks and
        // tilts circuit strips anchored between −0.43 and −0.18.
        SHAPES.put(AssemblyRuntime.Form.CANNONS, new Shape(0.86F, List.of(
            box(Material.FRAME, -5.0F, -4.0F, -5.0F, 10.0F, 8.0F, 16.0F),
            box(Material.ARMOR, -5.0F, -4.9F, -4.0F, 10.0F, 2.6F, 10.0F),
            box(Material.JOINT, -4.2F, -5.15F, 1.0F, 8.4F, 0.7F, 4.0F),
            box(Material.ARMOR, -5.95F, -3.0F, -10.8F, 5.3F, 5.5F, 7.8F),
            box(Material.TIRE, -5.5F, -2.5F, -11.35F, 4.4F, 4.4F, 0.7F),
            box(Material.LIGHT, -4.1F, -1.6F, -11.52F, 1.6F, 2.2F, 0.28F),
            box(Material.JOINT, -6.1F, -3.0F, -14.4F, 5.6F, 1.0F, 1.6F),
            box(Material.JOINT, -6.1F, 1.7F, -14.4F, 5.6F, 1.0F, 1.6F),
            box(Material.JOINT, -6.1F, -2.0F, -14.4F, 1.0F, 3.7F, 1.6F),
            box(Material.JOINT, -1.5F, -2.0F, -14.4F, 1.0F, 3.7F, 1.6F),
            box(Material.CIRCUIT, -5.3F, -3.4F, -9.0F, 4.0F, 0.45F, 1.0F),
            box(Material.CIRCUIT, -5.3F, -3.4F, -6.8F, 4.0F, 0.45F, 1.0F),
            box(Material.CIRCUIT, -5.3F, -3.4F, -4.6F, 4.0F, 0.45F, 1.0F),
            box(Material.ARMOR, 0.65F, -3.0F, -10.8F, 5.3F, 5.5F, 7.8F),
            box(Material.TIRE, 1.1F, -2.5F, -11.35F, 4.4F, 4.4F, 0.7F),
            box(Material.LIGHT, 2.5F, -1.6F, -11.52F, 1.6F, 2.2F, 0.28F),
            box(Material.JOINT, 0.5F, -3.0F, -14.4F, 5.6F, 1.0F, 1.6F),
            box(Material.JOINT, 0.5F, 1.7F, -14.4F, 5.6F, 1.0F, 1.6F),
            box(Material.JOINT, 0.5F, -2.0F, -14.4F, 1.0F, 3.7F, 1.6F),
            box(Material.JOINT, 5.1F, -2.0F, -14.4F, 1.0F, 3.7F, 1.6F),
            box(Material.CIRCUIT, 1.3F, -3.4F, -9.0F, 4.0F, 0.45F, 1.0F),
            box(Material.CIRCUIT, 1.3F, -3.4F, -6.8F, 4.0F, 0.45F, 1.0F),
            box(Material.CIRCUIT, 1.3F, -3.4F, -4.6F, 4.0F, 0.45F, 1.0F),
            box(Material.FRAME, -1.1F, -5.4F, -10.5F, 2.2F, 1.6F, 7.5F),
            box(Material.LIGHT, -0.45F, -5.55F, -9.2F, 0.9F, 0.55F, 4.0F),
            box(Material.JOINT, -6.25F, -1.6F, -6.5F, 1.1F, 3.2F, 5.7F),
            box(Material.JOINT, 5.15F, -1.6F, -6.5F, 1.1F, 3.2F, 5.7F)
        )));

        SHAPES.put(AssemblyRuntime.Form.SHIELDS, new Shape(0.91F, shield()));
        SHAPES.put(AssemblyRuntime.Form.WINGS, new Shape(0.95F, wings()));

        // Legs, by index: 0 and 3 to 5 are the mount in stage, 7 to 9 the strut that tilts with
        // suspension, and 10 onward the foot that takes the full vertical travel in articulate.
        SHAPES.put(AssemblyRuntime.Form.LEGS, new Shape(0.87F, List.of(
            box(Material.FRAME, -3.0F, -7.0F, -3.7F, 6.0F, 12.8F, 7.25F),
            box(Material.ARMOR, -3.9F, -6.8F, -4.6F, 7.8F, 4.0F, 2.1F, Axis.XP, 13.0F),
            box(Material.ARMOR, -2.55F, -2.7F, -5.0F, 5.1F, 7.0F, 2.1F, Axis.XP, -10.0F),
            box(Material.JOINT, -2.65F, -5.4F, 2.55F, 5.3F, 7.7F, 2.75F),
            box(Material.FRAME, -2.55F, -3.7F, 4.8F, 1.8F, 6.6F, 1.65F),
            box(Material.FRAME, 0.75F, -3.7F, 4.8F, 1.8F, 6.6F, 1.65F),
            box(Material.CIRCUIT, -0.55F, -4.55F, 5.26F, 1.1F, 5.7F, 0.55F),
            box(Material.JOINT, -2.4F, 0.55F, 4.9F, 1.25F, 7.75F, 1.3F),
            box(Material.JOINT, 1.15F, 0.55F, 4.9F, 1.25F, 7.75F, 1.3F),
            box(Material.LIGHT, -0.49F, 2.0F, 5.04F, 0.98F, 4.75F, 0.65F),
            box(Material.JOINT, -3.25F, 6.15F, 2.7F, 6.5F, 2.4F, 4.25F),
            box(Material.ARMOR, -3.85F, 5.7F, -8.6F, 7.7F, 3.45F, 13.2F, Axis.XP, -6.0F),
            box(Material.TIRE, -3.85F, 8.35F, -8.7F, 7.7F, 1.1F, 15.7F),
            box(Material.LIGHT, -2.55F, 6.4F, -8.72F, 5.1F, 0.95F, 0.45F)
        )));

        // Wheels, by index: 0 to 5 body, 6 to 10 steering fork, 11 to 27 front wheel (twelve
        // treads 30 degrees apart, three spokes, hub, light), 28 to 44 rear wheel, 45 on fixed
        // trim. Treads sit 5 px from hubs at y 3.7 and z −15 or 16, matching articulate's roll
        // pivots.
        SHAPES.put(AssemblyRuntime.Form.WHEELS, new Shape(0.99F, List.of(
            box(Material.FRAME, -3.5F, -2.0F, -16.0F, 7.0F, 3.7F, 34.0F),
            box(Material.ARMOR, -5.0F, -3.1F, -6.0F, 10.0F, 3.0F, 15.0F),
            box(Material.TIRE, -4.0F, -4.5F, 1.0F, 8.0F, 1.8F, 11.0F),
            box(Material.ARMOR, -4.0F, -8.0F, -12.0F, 8.0F, 6.0F, 7.0F, Axis.XP, -21.0F),
            box(Material.CIRCUIT, -2.0F, -8.0F, -12.0F, 4.0F, 1.5F, 1.1F, Axis.XP, -21.0F),
            box(Material.LIGHT, -2.0F, -5.0F, -13.0F, 4.0F, 1.15F, 0.6F),
            box(Material.FRAME, -9.0F, -7.0F, -4.0F, 18.0F, 1.5F, 1.5F),
            box(Material.JOINT, -8.5F, -7.2F, -4.2F, 3.0F, 1.8F, 2.0F),
            box(Material.JOINT, -3.65F, -7.094F, -13.35F, 1.70F, 12.29F, 1.70F, Axis.XP, -34.72F),
            box(Material.JOINT, 5.5F, -7.2F, -4.2F, 3.0F, 1.8F, 2.0F),
            box(Material.JOINT, 1.95F, -7.094F, -13.35F, 1.70F, 12.29F, 1.70F, Axis.XP, -34.72F),
            box(Material.TIRE, -2.8F, 7.93F, -16.53F, 5.6F, 1.54F, 3.06F, Axis.XP, 0.0F),
            box(Material.TIRE, -2.8F, 7.26F, -14.03F, 5.6F, 1.54F, 3.06F, Axis.XP, 30.0F),
            box(Material.TIRE, -2.8F, 5.43F, -12.2F, 5.6F, 1.54F, 3.06F, Axis.XP, 60.0F),
            box(Material.TIRE, -2.8F, 2.93F, -11.53F, 5.6F, 1.54F, 3.06F, Axis.XP, 90.0F),
            box(Material.TIRE, -2.8F, 0.43F, -12.2F, 5.6F, 1.54F, 3.06F, Axis.XP, 120.0F),
            box(Material.TIRE, -2.8F, -1.4F, -14.03F, 5.6F, 1.54F, 3.06F, Axis.XP, 150.0F),
            box(Material.TIRE, -2.8F, -2.07F, -16.53F, 5.6F, 1.54F, 3.06F, Axis.XP, 180.0F),
            box(Material.TIRE, -2.8F, -1.4F, -19.03F, 5.6F, 1.54F, 3.06F, Axis.XP, 210.0F),
            box(Material.TIRE, -2.8F, 0.43F, -20.86F, 5.6F, 1.54F, 3.06F, Axis.XP, 240.0F),
            box(Material.TIRE, -2.8F, 2.93F, -21.53F, 5.6F, 1.54F, 3.06F, Axis.XP, 270.0F),
            box(Material.TIRE, -2.8F, 5.43F, -20.86F, 5.6F, 1.54F, 3.06F, Axis.XP, 300.0F),
            box(Material.TIRE, -2.8F, 7.26F, -19.03F, 5.6F, 1.54F, 3.06F, Axis.XP, 330.0F),
            box(Material.ARMOR, -2.15F, 3.15F, -19.4F, 4.3F, 1.1F, 8.8F, Axis.XP, 0.0F),
            box(Material.ARMOR, -2.15F, 3.15F, -19.4F, 4.3F, 1.1F, 8.8F, Axis.XP, 60.0F),
            box(Material.ARMOR, -2.15F, 3.15F, -19.4F, 4.3F, 1.1F, 8.8F, Axis.XP, 120.0F),
            box(Material.JOINT, -3.15F, 2.3F, -16.5F, 6.3F, 2.8F, 3.0F),
            box(Material.LIGHT, -3.3F, 3.1F, -15.65F, 6.6F, 1.2F, 1.3F),
            box(Material.TIRE, -2.8F, 7.93F, 14.47F, 5.6F, 1.54F, 3.06F, Axis.XP, 0.0F),
            box(Material.TIRE, -2.8F, 7.26F, 16.97F, 5.6F, 1.54F, 3.06F, Axis.XP, 30.0F),
            box(Material.TIRE, -2.8F, 5.43F, 18.8F, 5.6F, 1.54F, 3.06F, Axis.XP, 60.0F),
            box(Material.TIRE, -2.8F, 2.93F, 19.47F, 5.6F, 1.54F, 3.06F, Axis.XP, 90.0F),
            box(Material.TIRE, -2.8F, 0.43F, 18.8F, 5.6F, 1.54F, 3.06F, Axis.XP, 120.0F),
            box(Material.TIRE, -2.8F, -1.4F, 16.97F, 5.6F, 1.54F, 3.06F, Axis.XP, 150.0F),
            box(Material.TIRE, -2.8F, -2.07F, 14.47F, 5.6F, 1.54F, 3.06F, Axis.XP, 180.0F),
            box(Material.TIRE, -2.8F, -1.4F, 11.97F, 5.6F, 1.54F, 3.06F, Axis.XP, 210.0F),
            box(Material.TIRE, -2.8F, 0.43F, 10.14F, 5.6F, 1.54F, 3.06F, Axis.XP, 240.0F),
            box(Material.TIRE, -2.8F, 2.93F, 9.47F, 5.6F, 1.54F, 3.06F, Axis.XP, 270.0F),
            box(Material.TIRE, -2.8F, 5.43F, 10.14F, 5.6F, 1.54F, 3.06F, Axis.XP, 300.0F),
            box(Material.TIRE, -2.8F, 7.26F, 11.97F, 5.6F, 1.54F, 3.06F, Axis.XP, 330.0F),
            box(Material.ARMOR, -2.15F, 3.15F, 11.6F, 4.3F, 1.1F, 8.8F, Axis.XP, 0.0F),
            box(Material.ARMOR, -2.15F, 3.15F, 11.6F, 4.3F, 1.1F, 8.8F, Axis.XP, 60.0F),
            box(Material.ARMOR, -2.15F, 3.15F, 11.6F, 4.3F, 1.1F, 8.8F, Axis.XP, 120.0F),
            box(Material.JOINT, -3.15F, 2.3F, 14.5F, 6.3F, 2.8F, 3.0F),
            box(Material.LIGHT, -3.3F, 3.1F, 15.35F, 6.6F, 1.2F, 1.3F),
            box(Material.FRAME, -3.2F, -9.4F, -8.5F, 6.4F, 2.0F, 3.8F, Axis.XP, -18.0F),
            box(Material.LIGHT, -2.1F, -9.25F, -8.6F, 4.2F, 0.7F, 1.1F, Axis.XP, -18.0F),
            box(Material.ARMOR, -3.25F, -3.5F, 10.5F, 6.5F, 1.3F, 7.0F, Axis.XP, 12.0F),
            box(Material.JOINT, -1.6F, -2.8F, 17.0F, 3.2F, 0.85F, 1.65F)
        )));

        // Piston pieces span z −16 to 0 pixels, one block long, so strikeRail can stretch them
        // along Z to any length from their rear end; the collar is centred on z 0.
        OUTER_PISTON = box(Material.FRAME, -1.95F, -1.72F, -16.0F, 3.9F, 3.44F, 16.0F);
        INNER_PISTON = box(Material.JOINT, -1.17F, -1.12F, -16.0F, 2.34F, 2.24F, 16.0F);
        PISTON_COLLAR = box(Material.ARMOR, -2.30F, -2.02F, -1.10F, 4.60F, 4.04F, 2.20F);
        // The stripe starts at y 1.12, the inner piston's half height, so it lies on that face.
        PISTON_STRIPE = box(Material.LIGHT, -0.36F, 1.12F, -16.0F, 0.72F, 0.17F, 16.0F);

        // Fixed dash parts; drawDash staggers them by index: 0 first, 1 and 2 next, the rest last.
        COCKPIT_FRAME = List.of(
            box(Material.FRAME, -6.4F, -2.2F, -12.8F, 12.8F, 3.2F, 13.7F),
            box(Material.ARMOR, -4.7F, 0.45F, -14.0F, 9.4F, 3.3F, 12.8F, Axis.XP, -14.0F),
            box(Material.FRAME, -3.9F, 2.35F, -6.85F, 7.8F, 5.55F, 4.9F, Axis.XP, -12.0F),
            box(Material.JOINT, -3.55F, 7.24F, -6.55F, 7.1F, 1.2F, 4.35F, Axis.XP, -17.0F),
            box(Material.CIRCUIT, -2.9F, 8.5F, -6.18F, 5.8F, 0.35F, 3.65F, Axis.XP, -17.0F),
            box(Material.LIGHT, -1.9F, 8.95F, -4.8F, 3.8F, 0.23F, 0.6F),
            box(Material.FRAME, -2.55F, 5.15F, -2.45F, 5.1F, 2.35F, 0.65F, Axis.XP, 16.0F),
            box(Material.CIRCUIT, -2.05F, 5.49F, -1.89F, 4.1F, 1.63F, 0.24F, Axis.XP, 16.0F),
            box(Material.LIGHT, -1.45F, 5.8F, -1.62F, 2.9F, 0.39F, 0.12F, Axis.XP, 16.0F)
        );
        // Steering pieces that drawDash turns together about Y before drawing them.
        COCKPIT_STEERING = List.of(
            box(Material.JOINT, -1.17F, 0.20F, -9.63F, 2.34F, 8.15F, 2.15F, Axis.XP, -11.0F),
            box(Material.FRAME, -0.82F, 5.80F, -8.45F, 1.64F, 2.25F, 4.80F, Axis.XP, 10.0F),
            box(Material.ARMOR, -9.5F, 7.4F, -5.4F, 19.0F, 1.3F, 1.75F),
            box(Material.TIRE, -11.7F, 6.7F, -6.1F, 4.7F, 2.6F, 3.3F),
            box(Material.TIRE, 7.0F, 6.7F, -6.1F, 4.7F, 2.6F, 3.3F),
            box(Material.JOINT, -2.85F, -4.1F, -12.5F, 1.3F, 7.4F, 1.6F, Axis.XP, -19.0F),
            box(Material.JOINT, 1.55F, -4.1F, -12.5F, 1.3F, 7.4F, 1.6F, Axis.XP, -19.0F)
        );
        // Cubes centred on the origin, so strand translation, roll and scale all act about their
        // centres.
        NANITE = box(Material.LIGHT, -0.48F, -0.48F, -0.48F, 0.96F, 0.96F, 0.96F);
        FILAMENT = box(Material.CIRCUIT, -0.31F, -0.31F, -0.31F, 0.62F, 0.62F, 0.62F);
        MUZZLE_FLASH = box(Material.LIGHT, -1.1F, -1.1F, -1.2F, 2.2F, 2.2F, 1.5F);
    }

    /**
     * Eight mount boxes come first (counted by SHIELD_MOUNT_PARTS), then plates: a central spine
     * with a boss, and on each side a wing strip and a tip strip whose anchors fall beyond the
     * hinge thresholds in articulate.
     */
    private static List<Part> shield() {
        List<Part> parts = new ArrayList<>(List.of(
            box(Material.FRAME, -2.5F, -1.75F, -2.8F, 5.0F, 3.5F, 8.4F),
            box(Material.ARMOR, -2.65F, -2.1F, 2.8F, 5.3F, 4.2F, 1.95F),
            box(Material.ARMOR, -2.65F, -2.1F, -0.3F, 5.3F, 4.2F, 1.65F),
            box(Material.JOINT, -2.9F, -0.7F, -3.9F, 5.8F, 1.4F, 2.4F),
            box(Material.JOINT, -3.05F, -1.05F, -3.85F, 1.45F, 2.1F, 1.25F),
            box(Material.JOINT, 1.6F, -1.05F, -3.85F, 1.45F, 2.1F, 1.25F),
            box(Material.CIRCUIT, -0.65F, -2.21F, 3.2F, 1.3F, 0.2F, 1.45F),
            box(Material.LIGHT, -0.4F, -2.25F, 0.12F, 0.8F, 0.18F, 0.9F)
        ));

        // Shared edges for full-height strips; inset variants below shrink toward the centre.
        float top = -SHIELD_HALF_HEIGHT;
        float bottom = SHIELD_HALF_HEIGHT;

        float notchTop = top + 0.85F;
        float notchBottom = bottom - 0.85F;
        // Central spine: side 1 with inner −3.50 and outer 3.50 gives a strip from x −3.5 to 3.5.
        parts.add(shieldStrip(1, Material.ARMOR, Material.FRAME, -4.44F, -3.62F, -3.50F, 3.50F, top, bottom));
        parts.add(shieldStrip(1, Material.FRAME, Material.FRAME, -4.83F, -4.37F, -2.85F, 2.85F, notchTop, notchBottom));
        // Hexagonal boss in front of the spine, front at −5.38 and back at −4.76 px; its six
        // points sum to 0 on both axes, so its anchor sits on the centre line.
        parts.add(plate(Material.ARMOR, Material.ARMOR,
            -5.38F, -4.76F,
            0.0F, -4.65F,
            2.25F, -1.80F,
            2.25F, 1.80F,
            0.0F, 4.65F,
            -2.25F, 1.80F,
            -2.25F, -1.80F));
        // Small diamond further forward; with LIGHT on both faces renderPlate also gives its rim
        // LIGHT and the fixed light value.
        parts.add(plate(Material.LIGHT, Material.LIGHT,
            -5.57F, -5.35F,
            0.0F, -1.8F,
            1.0F, -0.18F,
            0.0F, 1.58F,
            -1.0F, -0.18F));
        parts.add(shieldStrip(1, Material.ARMOR, Material.ARMOR,
            -3.64F, -3.23F, -1.20F, 1.20F, top + 1.0F, bottom - 1.0F));
        // Two light bars on the spine, one from y −11.2 to −3.5 and its mirror from 3.5 to 11.2,
        // leaving the middle clear for the boss.
        parts.add(box(Material.LIGHT, -0.31F, top + 2.05F, -3.22F, 0.62F, 7.70F, 0.18F));
        parts.add(box(Material.LIGHT, -0.31F, 3.50F, -3.22F, 0.62F, 7.70F, 0.18F));

        // side −1 then 1 mirrors every strip, adding left before right.
        for (int side : new int[] {-1, 1}) {
            // Wing strip, x 3.22 to 6.75: its anchor at ±4.985 px (0.31 blocks) passes the 0.218
            // test in articulate, so it folds at the wing hinge but not at the tip.
            parts.add(shieldStrip(side, Material.ARMOR, Material.FRAME, -4.22F, -3.45F, 3.22F, 6.75F, top, bottom));
            parts.add(shieldStrip(side, Material.JOINT, Material.JOINT, -4.39F, -4.20F, 3.74F, 6.25F, top + 0.66F, top + 1.20F));
            parts.add(shieldStrip(side, Material.JOINT, Material.JOINT, -4.39F, -4.20F, 3.74F, 6.25F, bottom - 1.20F, bottom - 0.66F));
            parts.add(shieldStrip(side, Material.JOINT, Material.ARMOR, -3.45F, -3.00F, 3.70F, 4.80F, top + 1.35F, bottom - 1.35F));
            parts.add(shieldStrip(side, Material.LIGHT, Material.LIGHT, -3.00F, -2.84F, 4.08F, 4.46F, top + 2.45F, bottom - 2.45F));

            // Tip strips, from x 6.55 outward: anchors such as ±7.885 px (0.49 blocks) pass both
            // thresholds, so they turn at the wing hinge and again at the tip hinge.
            parts.add(shieldStrip(side, Material.ARMOR, Material.ARMOR, -4.03F, -3.29F, 6.55F, 9.22F, top, bottom));
            parts.add(shieldStrip(side, Material.JOINT, Material.JOINT, -4.15F, -3.18F, 8.65F, 9.22F, top, bottom));
            parts.add(shieldStrip(side, Material.LIGHT, Material.LIGHT, -3.29F, -3.14F, 7.36F, 7.69F, top + 1.85F, bottom - 1.85F));

            // Hinge block centred at x ±SHIELD_WING_X; its anchor of 0.203 blocks stays under
            // 0.218, so it does not fold with the wing.
            parts.add(box(Material.FRAME, side * SHIELD_WING_X - 0.41F, -1.53F, -3.74F, 0.82F, 3.10F, 1.18F));
        }
        // Immutable copy, so the shape list cannot change after load.
        return List.copyOf(parts);
    }

    /**
     * Makes a rectangular plate on one side: positive side spans [inner, outer] on X, negative
     * mirrors to [−outer, −inner], so both keep min below max and the same corner order. Example:
     * side −1, inner 3.22, outer 6.75 gives x −6.75 to −3.22.
     */
    private static Part shieldStrip(int side, Material face, Material reverse, float frontZ, float backZ, float inner, float outer, float top, float bottom) {
        float minimum = side > 0 ? inner : -outer;
        float maximum = side > 0 ? outer : -inner;
        return plate(face, reverse, frontZ, backZ, minimum, top, maximum, top, maximum, bottom, minimum, bottom);
    }

    // Outline points come in pixels; they are scaled to blocks in place and their centroid becomes the part's anchor.
    private static Part plate(Material face, Material reverse, float frontZ, float backZ, float... points) {
        // The loop both sums the raw pixel values and converts them, so the caller's varargs array
        // itself becomes the plate outline.
        float sumX = 0.0F;
        float sumY = 0.0F;
        for (int i = 0; i < points.length; i += 2) {
            sumX += points[i];
            sumY += points[i + 1];
            points[i] /= 16.0F;
            points[i + 1] /= 16.0F;
        }
        // points.length is twice the vertex count, so sum / (8 × length) is the mean in pixels
        // divided by 16; four corners give length 8 and divide by 64. Z takes the midpoint of the
        // faces, (front + back) / 2 / 16.
        return new Part(
            null,
            face,
            sumX / (8.0F * points.length),
            sumY / (8.0F * points.length),
            (frontZ + backZ) / 32.0F,
            new Plate(points, frontZ / 16.0F, backZ / 16.0F, reverse)
        );
    }

    /**
     * Three grip boxes (indices 0 to 2, which articulate keeps still) then 18 sections of three
     * layers each, 57 parts in all.
     */
    private static List<Part> blades() {
        List<Part> parts = new ArrayList<>(List.of(
            box(Material.FRAME, -3.15F, -2.8F, -3.0F, 6.3F, 5.6F, 10.0F),
            box(Material.JOINT, -4.25F, -3.5F, -6.0F, 8.5F, 2.4F, 2.1F),
            box(Material.ARMOR, -3.35F, -3.2F, -3.4F, 6.7F, 1.25F, 9.2F)
        ));
        for (int section = 0; section < 18; section++) {
            // t runs 0 to 1 along the blade; tip stays 0 until t passes 0.38, then rises to 1, so
            // width holds at 6.6 px and narrows to 0.3 px at the end. Example: section 17 gives t
            // 1, tip 1, width 0.3.
            float t = section / 17.0F;
            float tip = Math.max(0.0F, (t - 0.38F) / 0.62F);
            float width = 6.6F - 6.3F * tip;
            // Each section is 1.34 px deep and spans lowerZ − 1.34 to lowerZ, so neighbours abut;
            // section 0 begins at −6.5 and section 17 ends at −30.62. bladeX drifts the blade 0.5
            // px sideways by its end.
            float lowerZ = -6.5F - section * 1.34F;
            float bladeX = 0.5F * t;
            // Three centred layers per section: armor at full width, a raised joint spine at 64%
            // and a light strip at 32%.
            parts.add(box(Material.ARMOR, bladeX - width * 0.5F, -3.6F, lowerZ - 1.34F, width, 0.42F, 1.34F));
            parts.add(box(Material.JOINT, bladeX - width * 0.32F, -3.86F, lowerZ - 1.34F, width * 0.64F, 0.92F, 1.34F));
            parts.add(box(Material.LIGHT, bladeX - width * 0.16F, -3.91F, lowerZ - 1.34F, width * 0.32F, 0.14F, 1.34F));
        }
        return List.copyOf(parts);
    }

    /**
     * Five body boxes, then per side six mount pieces, a 16-segment ring and six hub pieces, and
     * finally both sides' rotor blades, which must stay last because articulate counts them from
     * the end.
     */
    private static List<Part> wings() {
        List<Part> parts = new ArrayList<>();
        parts.add(box(Material.FRAME, -4.3F, -5.5F, -1.0F, 8.6F, 12.0F, 4.0F));
        parts.add(box(Material.ARMOR, -3.5F, -5.0F, 1.5F, 7.0F, 9.5F, 2.8F));
        parts.add(box(Material.JOINT, -3.8F, 5.1F, 0.0F, 7.6F, 1.8F, 3.6F));
        parts.add(box(Material.CIRCUIT, -2.0F, -3.7F, 4.3F, 4.0F, 5.2F, 0.4F));
        parts.add(box(Material.LIGHT, -0.65F, -3.15F, 4.7F, 1.3F, 3.8F, 0.35F));

        for (int side : new int[] {-1, 1}) {
            float hubX = side * ROTOR_X;
            parts.add(box(Material.JOINT, side * 5.7F - 3.4F, -3.8F, 1.7F, 6.8F, 2.6F, 3.9F));
            parts.add(box(Material.ARMOR, side * 6.4F - 3.0F, -5.25F, 3.65F, 6.0F, 1.65F, 2.9F, Axis.YP, side * -21));
            parts.add(box(Material.LIGHT, side * 5.35F - 1.3F, -5.46F, 3.8F, 2.6F, 0.25F, 0.65F, Axis.YP, side * -21));
            parts.add(box(Material.FRAME, side * 6.5F - 3.7F, -1.6F, 2.3F, 7.4F, 2.65F, 2.6F, Axis.ZP, side * -24));
            parts.add(box(Material.JOINT, side * 7.2F - 3.75F, 1.2F, 4.35F, 7.5F, 1.85F, 2.4F, Axis.ZP, side * -32));
            parts.add(box(Material.ARMOR, side * 8.4F - 1.35F, -4.4F, 3.0F, 2.7F, 5.3F, 4.7F));

            // Ring of 16 segments 22.5 degrees apart around the hub at (hubX, z 6): a frame block
            // centred 8.15 px out and turned along the ring, capped by a thinner piece at 8.1 px;
            // every fourth cap is LIGHT, four per ring.
            for (int segment = 0; segment < 16; segment++) {
                float angle = segment * 22.5F;
                double radians = Math.toRadians(angle);
                float dirX = (float) Math.sin(radians);
                float dirZ = (float) Math.cos(radians);
                parts.add(box(Material.FRAME, hubX + dirX * 8.15F - 1.77F, -4.35F, 6.0F + dirZ * 8.15F - 0.85F, 3.54F, 3.7F, 1.7F, Axis.YP, angle));
                parts.add(box(segment % 4 == 0 ? Material.LIGHT : Material.ARMOR, hubX + dirX * 8.1F - 1.68F, -4.74F, 6.0F + dirZ * 8.1F - 0.71F, 3.36F, 0.42F, 1.42F, Axis.YP, angle));
            }
            // Two crossed joint bars through the hub at ±38 degrees, centred on z 6.
            parts.add(box(Material.JOINT, hubX - 6.3F, -1.5F, 5.4700003F, 12.6F, 0.85F, 1.06F, Axis.YP, 38.0F));
            parts.add(box(Material.JOINT, hubX - 6.3F, -1.5F, 5.4700003F, 12.6F, 0.85F, 1.06F, Axis.YP, -38.0F));
            parts.add(box(Material.JOINT, hubX - 1.6F, -3.5F, 4.4F, 3.2F, 2.15F, 3.2F));
            parts.add(box(Material.FRAME, hubX - 2.45F, -1.8F, 3.55F, 4.9F, 3.1F, 4.9F, Axis.YP, 45.0F));
            parts.add(box(Material.ARMOR, hubX - 1.75F, 0.099999905F, 4.25F, 3.5F, 1.75F, 3.5F));
            parts.add(box(Material.LIGHT, hubX - 0.76F, -3.8F, 5.24F, 1.52F, 0.35F, 1.52F));
        }

        // Blades are added after every other part, left rotor first, so articulate maps the first
        // nine of the final eighteen to side −1.
        for (int side : new int[] {-1, 1}) {
            float hubX = side * ROTOR_X;
            for (int blade = 0; blade < ROTOR_BLADES; blade++) {
                // Blades start ±12 degrees off by side and step 40 degrees; each box is centred
                // 4.25 px from the hub (offsets are half of width 2.02 and depth 4.84) and turned
                // a further 13 degrees, mirrored by side. Blade 0 is CIRCUIT, the rest ARMOR.
                float azimuth = blade * 40.0F + side * 12;
                double radians = Math.toRadians(azimuth);
                float sine = (float) Math.sin(radians);
                float cosine = (float) Math.cos(radians);
                parts.add(box(
                    blade == 0 ? Material.CIRCUIT : Material.ARMOR,
                    hubX + sine * 4.25F - 1.01F,
                    -3.00F,
                    ROTOR_Z + cosine * 4.25F - 2.42F,
                    2.02F,
                    0.70F,
                    4.84F,
                    Axis.YP,
                    azimuth + side * 13
                ));
            }
        }
        return List.copyOf(parts);
    }

    /**
     * Draws the cockpit at the current pose with no form scale: frame parts fade in by index-based
     * delays, then the steering group is drawn in a pose turned steer × 26 degrees about Y through
     * z −0.534375 blocks. Every part passes its index as strand index, so each emits strands.
     */
    static void drawDash(
        PoseStack pose,
        MultiBufferSource buffer,
        int light,
        float build,
        float release,
        float steer
    ) {
        for (int index = 0; index < COCKPIT_FRAME.size(); index++) {
            Part part = COCKPIT_FRAME.get(index);
            // Delay 0 for the base, 2.4 for the next two, 5.8 for the rest; side 0 removes the
            // sideways strand start offset.
            formPart(part, pose, buffer, light, build, release,
                index == 0 ? 0.0F : index < 3 ? 2.4F : 5.8F, 0.0F, index);
        }
        pose.pushPose();
        pivot(pose, Axis.YP, steer * 26.0F, 0.0F, 0.0F, -0.534375F);
        for (int index = 0; index < COCKPIT_STEERING.size(); index++) {
            Part part = COCKPIT_STEERING.get(index);
            // Steering delays: 1.4 for the column, 4.0 for the bar and grips, 2.5 for the two
            // lower struts.
            formPart(part, pose, buffer, light, build, release,
                index < 2 ? 1.4F : index < 5 ? 4.0F : 2.5F, 0.0F, index);
        }
        pose.popPose();
    }

    /**
     * Draws a two-stage piston reaching toward −Z: the outer tube covers 53% of reach plus 0.08,
     * the collar marks the joint, and the inner rod and stripe continue from 0.05 behind the
     * collar. Example: reach 1 gives outer length 0.61, collar at −0.53, rod from −0.48 to −1.14.
     */
    static void strikeRail(
        PoseStack pose,
        MultiBufferSource buffer,
        int light,
        float reach,
        boolean firstPerson
    ) {
        // Reaches of 0.015 or less draw nothing.
        if (reach <= 0.015F) return;
        float join = reach * 0.53F;
        pose.pushPose();
        // First-person draws mirror Y, as draw does for forms.
        pose.scale(1.0F, firstPerson ? -1.0F : 1.0F, 1.0F);

        pose.pushPose();
        // Pieces are one block long along −Z, so the Z scale sets their length directly; the push
        // and pop keep this stretch off the collar.
        pose.scale(1.0F, 1.0F, join + 0.08F);
        render(OUTER_PISTON, pose, buffer, light);
        pose.popPose();

        pose.translate(0.0F, 0.0F, -join);
        render(PISTON_COLLAR, pose, buffer, light);
        // The step comes before the scale, so 0.05 is in unscaled blocks.
        pose.translate(0.0F, 0.0F, 0.05F);
        pose.scale(1.0F, 1.0F, reach - join + 0.19F);
        render(INNER_PISTON, pose, buffer, light);
        // The stripe shares the rod's stretch and uses fixed light 15728880, the value LIGHT
        // plates use.
        render(PISTON_STRIPE, pose, buffer, 15728880);
        pose.popPose();
    }

    private AssemblyMeshes() {
    }

    private static Part box(Material material, float x, float y, float z, float width, float height, float depth) {
        return box(material, x, y, z, width, height, depth, Axis.YP, 0.0F);
    }

    /**
     * Bakes one cuboid given as min corner and size in pixels, optionally turned about one axis
     * through its own centre.
     */
    private static Part box(Material material, float x, float y, float z, float width, float height, float depth, Axis axis, float degrees) {
        MeshDefinition mesh = new MeshDefinition();
        // The cube is built around the origin and offset to its centre, so the rotation turns it
        // about its centre rather than its corner.
        float centerX = x + width * 0.5F;
        float centerY = y + height * 0.5F;
        float centerZ = z + depth * 0.5F;
        // PartPose takes Euler angles, so the single-axis quaternion is converted to XYZ Euler
        // radians.
        Quaternionf angle = axis.rotationDegrees(degrees);
        Vector3f rot = angle.getEulerAnglesXYZ(new Vector3f());
        mesh.getRoot().addOrReplaceChild(
            "box",
            CubeListBuilder.create().texOffs(0, 0).addBox(-width * 0.5F, -height * 0.5F, -depth * 0.5F, width, height, depth),
            PartPose.offsetAndRotation(centerX, centerY, centerZ, rot.x, rot.y, rot.z)
        );
        // A 64×64 layer with every box at texture offset 0,0; the anchor is the centre in blocks,
        // so a centre of (0, 0, 3) px gives anchor z 0.1875.
        return new Part(LayerDefinition.create(mesh, 64, 64).bakeRoot(), material, centerX / 16.0F, centerY / 16.0F, centerZ / 16.0F);
    }

    /**
     * Draws one form: the shape scale wraps all parts (Y negated in first person), and each part
     * gets its own pushed pose for articulation, then formPart. Example delay: a stage-2 part at
     * index 7 gets 2 × 2.7 + 2 × 0.23 = 5.86.
     */
    static void draw(
        AssemblyRuntime.Form form,
        PoseStack pose,
        MultiBufferSource buffer,
        int light,
        float buildAge,
        float releaseAge,
        float side,
        Motion motion,
        boolean firstPerson
    ) {
        Shape shape = SHAPES.get(form);
        pose.pushPose();
        pose.scale(shape.scale, firstPerson ? -shape.scale : shape.scale, shape.scale);
        int index = 0;
        for (Part part : shape.parts) {
            pose.pushPose();
            AssemblyMeshes.articulate(form, part, index, pose, motion);
            float delay = (stage(form, part, index) * 2.7F) + ((index % 5) * 0.23F);
            // Only every fourth part of wings and blades, and every second of other forms, emits
            // strands, using its own index; the rest pass −1.
            int stream = index % (form == AssemblyRuntime.Form.WINGS || form == AssemblyRuntime.Form.BLADES ? 4 : 2) == 0
                ? index : -1;
            formPart(part, pose, buffer, light, buildAge, releaseAge, delay, side, stream);
            index++;
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Build stage per part: 0 for the mount, 2 for armor and light surfaces, 1 for everything
     * else, so the core arrives first and outer surfaces last.
     */
    private static int stage(AssemblyRuntime.Form form, Part part, int index) {
        boolean mount = switch (form) {
            // Wings count the five body boxes plus joints within 0.56 blocks of centre as mount,
            // which takes the side mount joints but not the hub joints at ±15 px.
            case WINGS -> index < 5 || part.material == Material.JOINT && Math.abs(part.x) < 0.56F;
            // Wheels count the body frame and the steering fork as mount.
            case WHEELS -> index == 0 || index >= 6 && index <= 10;
            case LEGS -> index == 0 || index >= 3 && index <= 5;
            case SHIELDS -> index < SHIELD_MOUNT_PARTS;
            default -> index < 2;
        };
        if (mount) {
            return 0;
        }
        boolean armor = part.material == Material.ARMOR || part.material == Material.LIGHT;
        return armor ? 2 : 1;
    }

    /**
     * Fades a part in with buildAge and out with releaseAge (negative while not releasing), and
     * trails strands toward or away from its anchor.
     */
    private static void formPart(
        Part part,
        PoseStack pose,
        MultiBufferSource buffer,
        int light,
        float buildAge,
        float releaseAge,
        float delay,
        float side,
        int strandIndex
    ) {
        // departure reverses order on release: delay 0 leaves at peel 5.8 and any delay of 5.8 or
        // more leaves at once, so last-built parts go first. Example: delay 5.86 gives departure
        // 0.
        float arriving = buildAge - delay;
        float departure = 5.8F - Math.min(delay, 5.8F);
        float peel = releaseAge - departure;
        // Build and release each span 6.5 age units through AssemblyChoreography.ease; solid
        // multiplies arrival by what is not yet gone and sets the part's size.
        float incoming = smooth(arriving / 6.5F);
        float outgoing = releaseAge < 0.0F ? 0.0F : smooth(peel / 6.5F);
        float solid = incoming * (1.0F - outgoing);
        // Near-invisible parts are not drawn, but the strand pass below still runs.
        if (solid > 0.005F) {
            pose.pushPose();
            float seat = AssemblyChoreography.pulse(arriving, 3.6F, 5.2F, 5.2F, 7.1F);
            // spread pushes the anchor away from the origin while arriving or leaving, minus 0.039
            // × the seat pulse as it settles; up lifts it and nudges it along +Z.
            float spread = (1.0F - incoming) * 0.18F + outgoing * 0.21F - 0.039F * seat;
            float up = (1.0F - incoming) * 0.13F + 0.18F * outgoing;
            // Move to the displaced anchor, roll about Z by the sign of x (left and right tilt
            // opposite ways, centred parts not at all), scale by solid, then undo the anchor, so
            // roll and scale act about the part's own anchor.
            pose.translate(
                part.x * (1.0F + spread),
                part.y * (1.0F + spread) - up,
                part.z * (1.0F + spread) + 0.22F * up
            );
            pose.rotate(Axis.ZP.rotationDegrees(
                Math.signum(part.x) * (13.0F * (1.0F - incoming) + 17.0F * outgoing)
            ));
            pose.scale(solid, solid, solid);
            pose.translate(-part.x, -part.y, -part.z);
            render(part, pose, buffer, light);
            pose.popPose();
        }
        // Parts not chosen by the caller emit no strands.
        if (strandIndex < 0) return;
        // When releasing, a part that never arrived sends nothing back.
        if (releaseAge >= 0.0F && incoming <= 0.01F) return;
        // While building, strands start 2.2 age units before the part's own arrival; while
        // releasing they follow peel.
        float strandAge = releaseAge < 0.0F ? (arriving + 2.2F) / 6.5F : peel / 6.5F;
        // Three strands trail along the same arc; the leading one is the bright nanite.
        for (int strand = 0; strand < 3; strand++) {
            // Each strand lags the one before by 0.125 and is drawn only while its age is strictly
            // between 0 and 1.
            float age = strandAge - strand * 0.125F;
            if (age <= 0.0F || age >= 1.0F) continue;
            // travel runs 0 to 1 on build and 1 to 0 on release, so the same path is walked in
            // reverse.
            float travel = releaseAge < 0.0F ? age : 1.0F - age;
            float inCenter = smooth(travel);
            // arc is 0 at both ends and 1 mid-path, swelling the cube and its wobble; reach = 1 −
            // inCenter weights the fixed start offset (side × 0.28, −0.31, 0.53) against the part
            // anchor.
            float arc = (float) Math.sin(travel * Math.PI);
            // spin offsets each strand's phase by its part index and turns with travel, driving
            // both the circular wobble and the cube's roll.
            float spin = strandIndex * 2.39996F + travel * 4.8F;
            float reach = 1.0F - inCenter;
            // Example: mid-path arc is 1, so the lead cube scales 0.97 and the third 0.97 × 0.58 ≈
            // 0.56; the lead is also stretched 1.3 on Z.
            float scale = (0.32F + 0.65F * arc) * (1.0F - strand * 0.21F);
            pose.pushPose();
            pose.translate(
                part.x * inCenter + side * 0.28F * reach + Math.cos(spin) * arc * 0.2F,
                part.y * inCenter - 0.31F * reach + Math.sin(spin) * arc * 0.29F,
                part.z * inCenter + 0.53F * reach
            );
            pose.rotate(Axis.ZP.rotation(spin));
            pose.scale(scale, scale, scale * (strand == 0 ? 1.3F : 1.0F));
            // Strand cubes use the fixed light value regardless of world light.
            render(strand == 0 ? NANITE : FILAMENT, pose, buffer, 15728880);
            pose.popPose();
        }
    }

    /**
     * Applies per-form pose changes before formPart; parts are chosen by anchor position or index,
     * so editing a shape list can change which parts move.
     */
    private static void articulate(
        AssemblyRuntime.Form form,
        Part part,
        int index,
        PoseStack pose,
        Motion motion
    ) {
        if (motion == Motion.STILL) {
            return;
        }
        switch (form) {
            case FISTS -> {
                // Fists: parts anchored in front of z −0.32 blocks slide forward 0.12 × action and
                // tip 9 × action degrees about a point just behind their anchor; side guards only
                // slide 0.065 × action.
                if (part.z < -0.32F) {
                    pose.translate(0.0F, 0.0F, -0.12F * motion.action);
                    pivot(pose, Axis.XP, 9.0F * motion.action, part.x, part.y, part.z + 0.09F);
                } else if (Math.abs(part.x) > 0.31F) {
                    pose.translate(0.0F, 0.0F, -0.065F * motion.action);
                }
            }
            case BLADES -> {
                if (index >= 3) {
                    pose.translate(0.0F, 0.0F, -0.09F * motion.action);
                }
            }
            case CANNONS -> {
                // Cannons: barrel parts slide back by 0.19 × action, the same recoil offset flash
                // uses; circuit strips further back tilt about X instead.
                if (part.z < -0.43F) {
                    pose.translate(0.0F, 0.0F, 0.19F * motion.action);
                } else if (part.material == Material.CIRCUIT && part.z < -0.18F) {
                    pivot(pose, Axis.XP, -26.0F * motion.action, part.x, part.y, part.z + 0.04F);
                }
            }
            case SHIELDS -> {
                // The eight mount boxes stay fixed.
                if (index < SHIELD_MOUNT_PARTS) {
                    break;
                }
                // brace 0 is fully closed: plates fold 67 degrees about the axle and shrink to 63%
                // height; brace 1 leaves only the action tilt.
                float closed = 1.0F - motion.brace;
                float axle = SHIELD_AXLE_Z / 16.0F;
                pivot(pose, Axis.XP, 67.0F * closed + 8.0F * motion.action, 0.0F, 0.0F, axle);
                pose.scale(1.0F, 1.0F - 0.37F * closed, 1.0F);
                // Anchors beyond 0.218 blocks (3.49 px) also swing about the wing hinge, and
                // beyond 0.44 (7.04 px) about the tip hinge too; the pivots stack because they act
                // on the same pose, and the sign of x mirrors them.
                if (Math.abs(part.x) > 0.218F) {
                    float wing = Math.signum(part.x);
                    pivot(pose, Axis.YP, wing * (70.0F * closed + 13.0F * motion.action), wing * SHIELD_WING_X / 16.0F, 0.0F, axle);
                    if (Math.abs(part.x) > 0.44F) {
                        pivot(pose, Axis.YP, wing * (44.0F * closed + 10.0F * motion.action), wing * SHIELD_TIP_X / 16.0F, 0.0F, axle);
                    }
                }
            }
            case WINGS -> {
                // Blades are the last ROTOR_BLADES * 2 parts, so blade counts from 0 at the first
                // of them; 0 to 8 belong to the left rotor.
                int blade = index - (SHAPES.get(AssemblyRuntime.Form.WINGS).parts.size() - ROTOR_BLADES * 2);
                if (blade >= 0) {
                    int side = blade < ROTOR_BLADES ? -1 : 1;
                    // Each rotor turns about its own hub; side mirrors the angle so the two spin
                    // opposite ways.
                    pivot(pose, Axis.YP, side * motion.rotorAngle, side * ROTOR_X / 16.0F, ROTOR_Y / 16.0F, ROTOR_Z / 16.0F);
                }
            }
            case WHEELS -> {
                // Indices 6 to 27 (fork and front wheel) steer about Y through z −0.46 blocks; 11
                // to 44 (both wheels) roll about X through their hub at y 3.7 px and z −15 px
                // front or 16 px rear.
                if (index >= 6 && index < 28) {
                    pivot(pose, Axis.YP, motion.steering * 26.0F, 0.0F, 0.0F, -7.36F / 16.0F);
                }
                if (index >= 11 && index < 45) {
                    boolean front = index < 28;
                    float hub = front ? -15.0F / 16.0F : 1.0F;
                    pivot(pose, Axis.XP, motion.wheelRoll, 0.0F, 3.7F / 16.0F, hub);
                }
            }
            case LEGS -> {
                // travel is the foot's vertical shift, −0.16 blocks at suspension 1; the strut (7
                // to 9) tilts and moves 8.8/16 = 0.55 of it, the foot (10 onward) all of it.
                float travel = -2.56F / 16.0F * motion.suspension;
                if (index >= 7 && index < 10) {
                    pivot(pose, Axis.XP, -7.0F * motion.suspension, 0.0F, 0.64F / 16.0F, 5.44F / 16.0F);
                    pose.translate(0.0F, 8.8F / 16.0F * travel, 0.0F);
                } else if (index >= 10) {
                    pose.translate(0.0F, travel, 0.0F);
                }
            }
        }
    }

    /**
     * Rotates about the point (x, y, z) by moving there, turning and moving back; zero degrees
     * leaves the pose untouched.
     */
    private static void pivot(PoseStack pose, Axis axis, float degrees, float x, float y, float z) {
        if (degrees == 0.0F) return;
        pose.translate(x, y, z);
        pose.rotate(axis.rotationDegrees(degrees));
        pose.translate(-x, -y, -z);
    }

    /**
     * Draws both flashes in the cannons' scale and flip, at ±3.28 px on X and 13.28 px forward,
     * pulled back by 0.19 × recoil as the barrels are; energy sizes each flash across X and Y. The
     * outer scale goes onto the caller's current pose without its own push.
     */
    static void flash(PoseStack pose, MultiBufferSource buffer, float energy, boolean firstPerson, float recoil) {
        float scale = SHAPES.get(AssemblyRuntime.Form.CANNONS).scale;
        pose.scale(scale, firstPerson ? -scale : scale, scale);
        for (int side : new int[] {-1, 1}) {
            pose.pushPose();
            pose.translate(side * 3.28F / 16.0F, -0.018F, -13.28F / 16.0F + 0.19F * recoil);
            pose.scale(energy, energy, 1.1F);
            render(MUZZLE_FLASH, pose, buffer, 15728880);
            pose.popPose();
        }
    }

    /**
     * Thin alias for AssemblyChoreography.ease.
     */
    private static float smooth(float x) {
        return AssemblyChoreography.ease(x);
    }

    /**
     * Boxes render their baked mesh; plates are emitted vertex by vertex.
     */
    private static void render(Part part, PoseStack pose, MultiBufferSource buffer, int light) {
        if (part.plate == null) {
            part.mesh.render(pose, materialBuffer(buffer, part.material), light, OverlayTexture.NO_OVERLAY);
        } else {
            renderPlate(part, pose, buffer, light);
        }
    }

    private static VertexConsumer materialBuffer(MultiBufferSource buffer, Material material) {
        // Each material has its own entity cutout render type, so each draws to a separate buffer.
        return buffer.getBuffer(RenderTypes.entityCutout(material.texture));
    }

    /**
     * Emits the front face at plate.front facing −Z, the back at plate.back facing +Z in the
     * reverse material, then one quad per outline edge joining the two.
     */
    private static void renderPlate(Part part, PoseStack pose, MultiBufferSource buffer, int light) {
        Plate plate = part.plate;
        float[] points = plate.outline;
        VertexConsumer front = materialBuffer(buffer, part.material);
        int faceLight = part.material == Material.LIGHT ? 15728880 : light;
        plateFace(front, pose, points, plate.front, -1, faceLight);
        VertexConsumer back = materialBuffer(buffer, plate.reverse);
        plateFace(back, pose, points, plate.back, 1,
            plate.reverse == Material.LIGHT ? 15728880 : light);
        VertexConsumer rim = materialBuffer(buffer,
            part.material == Material.LIGHT ? Material.LIGHT : Material.JOINT);
        for (int i = 0; i < points.length; i += 2) {
            // next wraps to 0, so the last edge closes the outline.
            int next = (i + 2) % points.length;
            float dx = points[next] - points[i];
            float dy = points[next + 1] - points[i + 1];
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // The normal is the edge direction turned a quarter and normalised; consecutive
            // outline points must differ, or length is 0.
            float nx = dy / length;
            float ny = -dx / length;
            plateVertex(rim, pose, points[i], points[i + 1], plate.front, nx, ny, 0.0F, faceLight);
            plateVertex(rim, pose, points[next], points[next + 1], plate.front, nx, ny, 0.0F, faceLight);
            plateVertex(rim, pose, points[next], points[next + 1], plate.back, nx, ny, 0.0F, faceLight);
            plateVertex(rim, pose, points[i], points[i + 1], plate.back, nx, ny, 0.0F, faceLight);
        }
    }

    /**
     * Fan from point 0: n points give n − 2 triangles, four for the hexagon boss, which covers
     * convex outlines such as all those built here. Each triangle goes out as a quad with its
     * third vertex repeated, and the middle pair swaps with normal so each face winds toward its
     * own normal.
     */
    private static void plateFace(VertexConsumer out, PoseStack pose, float[] points, float z, int normal, int light) {
        for (int i = 2; i < points.length - 2; i += 2) {
            int second = normal > 0 ? i : i + 2;
            int third = normal > 0 ? i + 2 : i;
            plateVertex(out, pose, points[0], points[1], z, 0.0F, 0.0F, normal, light);
            plateVertex(out, pose, points[second], points[second + 1], z, 0.0F, 0.0F, normal, light);
            plateVertex(out, pose, points[third], points[third + 1], z, 0.0F, 0.0F, normal, light);
            plateVertex(out, pose, points[third], points[third + 1], z, 0.0F, 0.0F, normal, light);
        }
    }

    /**
     * Writes one white vertex; UVs come from the position in blocks, 0.12 texture units per block
     * around (0.48, 0.55), so each plate samples a small patch near the texture's middle.
     */
    private static void plateVertex(VertexConsumer out, PoseStack pose, float x, float y, float z, float nx, float ny, float nz, int light) {
        out.addVertex(pose.last().pose(), x, y, z)
            .setColor(0xFFFFFFFF)
            .setUv(0.48F + x * 0.12F, 0.55F + y * 0.12F)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose.last(), nx, ny, nz);
    }
}
