/*
 * Draws client-side fire-jet and flight effects as textured, camera-facing quads. Beam casters get
 * flame plumes, impact splashes, hand flames and fading afterglows; the local first-person view
 * gets its own palm and discharge layer; frostfire fliers get twin exhaust jets. Each render path
 * sets blend, depth and shader state, fills a Tesselator BufferBuilder through the shared flame,
 * glowQuad and glowRibbon helpers, uploads each built mesh once, and restores state in a finally
 * block. Beam data comes from ClientFireJetState keyed by caster UUID, and flight data from
 * ClientFrostfireState.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.AnimationKinematics;
import com.selvonex.selvonex.ClientFireJetState;
import com.selvonex.selvonex.ClientFrostfireState;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.fabric.client.BlockSprites;
import com.selvonex.selvonex.fabric.client.BufferUploader;
import com.selvonex.selvonex.fabric.client.GlStateManager;
import com.selvonex.selvonex.fabric.client.LegacyRenderSystem;
import com.selvonex.selvonex.fabric.client.Tesselator;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderLevelStageEvent;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class FireJetVisuals {
    /**
     * A standalone texture, not an atlas sprite, so the glow helpers address it with plain 0..1
     * UVs; it is used by the first-person glow pass and the flight jets.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
    private FireJetVisuals() {}

    /**
     * Runs once per frame. All world-space vertices are built relative to the camera position, so
     * they are small numbers near the origin before the pose matrix is applied.
     */
    @SubscribeEvent
    public static void renderBeams(RenderLevelStageEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Returning before any render state is touched means frames with no beams and no
        // afterglows change nothing in global render state.
        if (ClientFireJetState.getRemoteBeams().isEmpty() && ClientFireJetState.getAfterglows().isEmpty()) return;
        Vec3 camera = event.getCamera().position();
        Matrix4f matrix = event.getPoseStack().last().pose();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Game time plus the partial tick gives a smoothly increasing clock in ticks, which drives
        // every sine and turbulence phase below.
        double time = (double) mc.level.getGameTime() + partial;
        // The camera's right and up axes are the billboard axes, so each flame quad faces the
        // viewer.
        Vector3f right3 = new Vector3f(1f, 0f, 0f).rotate(event.getCamera().rotation());
        Vector3f up3 = new Vector3f(0f, 1f, 0f).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(right3.x, right3.y, right3.z);
        Vec3 up = new Vec3(up3.x, up3.y, up3.z);
        // flame() maps its quads onto this sprite's sub-rectangle, which is why texture unit 0 is
        // bound to the block atlas.
        TextureAtlasSprite sprite = BlockSprites.sprite(ModelBakery.FIRE_0);

        LegacyRenderSystem.enableBlend();
        LegacyRenderSystem.defaultBlendFunc();
        LegacyRenderSystem.enableDepthTest();
        // Depth is tested but not written, so the translucent quads are hidden by solid geometry
        // without cutting holes in each other.
        LegacyRenderSystem.depthMask(false);
        // Culling is off so a quad shows whichever way its vertex winding faces.
        LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color");
        LegacyRenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        LegacyRenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        try {
            // Every beam, hand flame and afterglow goes into this one builder and is drawn in a
            // single call.
            BufferBuilder builder = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Keep the 16 nearest beams within range, then draw them far to near.
            List<Map.Entry<UUID, ClientFireJetState.BeamData>> visible = ClientFireJetState.getRemoteBeams().entrySet()
                    .stream().filter(e -> e.getValue().start().distanceToSqr(camera) <= 96.0 * 96.0)
                    .sorted(Comparator.comparingDouble(e -> e.getValue().start().distanceToSqr(camera)))
                    .limit(16).sorted(Comparator.comparingDouble(e -> -e.getValue().start().distanceToSqr(camera))).toList();
            // Example: beams 10, 50 and 100 blocks away. The 100-block beam fails the 96-block
            // filter, and the other two are drawn 50 then 10, so nearer flames blend over farther
            // ones.
            for (var entry : visible) {
                ClientFireJetState.BeamData beam = entry.getValue();
                Player caster = mc.level.getPlayerByUUID(entry.getKey());
                // Casters that are not loaded or are dead are only skipped here; their entries
                // stay in ClientFireJetState.
                if (caster == null || !caster.isAlive()) continue;
                float life = ClientFireJetState.getVisualTicks(entry.getKey(), partial);
                boolean animator = RenderedHands.supports(caster, partial) && AnimationDirector.owns(AnimationDirector.Style.JET, caster.getUUID(), partial);
                // The plume appears only after 40 visual ticks. At life 41.5, smooth receives
                // (41.5-40)/3 = 0.5, so plume brightness ramps in over about 3 ticks.
                if (life > 40f) {
                    if (beam.hitSurface()) impact(builder, matrix, sprite, beam, camera, right, up, time, 1f);
                    Vec3 source = beam.start();
                    if (animator) {
                        // The source starts at the midpoint of both hand positions. The next check
                        // replaces it with RenderedHands.between for every view except the local
                        // player's own first-person view.
                        source = HellfireShape.handPosition(caster, life, partial, 1).add(HellfireShape.handPosition(caster, life, partial, -1)).scale(0.5);
                        if (caster != mc.player || !mc.options.getCameraType().isFirstPerson()) {
                            source = RenderedHands.between(caster, partial);
                        }
                    }
                    // A new BeamData that differs from the stored beam only in its start, so the
                    // hands-to-end geometry is drawn without writing to the stored beam.
                    ClientFireJetState.BeamData visualBeam = new ClientFireJetState.BeamData(
                            beam.channelTicks(), source, beam.end(), beam.hitSurface(),
                            beam.impactNormal(), beam.receivedGameTime(), beam.profile());
                    // The final flag is true only for the local player in first person, which
                    // makes plume() draw a sparser, fainter plume that starts 2 blocks out.
                    plume(builder, matrix, sprite, visualBeam, camera, right, up, time,
                            HellfireShape.smooth((life - 40f) / 3f),
                            caster == mc.player && mc.options.getCameraType().isFirstPerson());
                }
                // Hand flames are drawn whether or not the beam has started, so the charge-up
                // shows before tick 40.
                if (animator) hands(builder, matrix, sprite, caster, life, partial, camera, right, up, time, 1f);
            }
            // Afterglows are filtered only by distance and are not capped like beams.
            for (var entry : ClientFireJetState.getAfterglows().entrySet()) {
                ClientFireJetState.Afterglow beam = entry.getValue();
                if (beam.beam().start().distanceToSqr(camera) > 96.0 * 96.0) continue;
                // Linear fade over 6 ticks after the stop. Three ticks later fade is 0.5, giving a
                // flame 0.15 wide and 0.275 tall at alpha 0.325.
                float fade = 1f - (mc.level.getGameTime() - beam.stoppedAt() + partial) / 6f;
                if (fade <= 0f) continue;
                flame(builder, matrix, sprite, beam.beam().start().subtract(camera), right, up, .30 * fade, .55 * fade, 1f, 0.8f, 0.4f, fade * 0.65f);
            }
            // The null check skips the draw when build yields no mesh, for example when every beam
            // was skipped.
            var mesh = builder.build();
            if (mesh != null) BufferUploader.drawWithShader(mesh);
        } finally {
            // Runs even if drawing throws, so depth writes, culling and blending are always put
            // back. Depth testing is left enabled.
            LegacyRenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            LegacyRenderSystem.enableCull();
            LegacyRenderSystem.depthMask(true);
            LegacyRenderSystem.defaultBlendFunc();
            LegacyRenderSystem.disableBlend();
        }
    }

    /**
     * Draws third-person hand flames plus an orbiting convergence mass between the hands; layer
     * scales every alpha.
     */
    private static void hands(BufferBuilder builder, Matrix4f matrix,
                              TextureAtlasSprite sprite, Player caster, float ticks,
                              float partial, Vec3 camera, Vec3 right, Vec3 up,
                              double time, float layer) {
        var mc = Minecraft.getInstance();
        // Returns early for the local player in first person, where this view's hand flames are
        // skipped.
        if (caster == mc.player && mc.options.getCameraType().isFirstPerson()) return;
        Vec3 leftPos = RenderedHands.world(caster, 1, partial), rightPos = RenderedHands.world(caster, -1, partial);
        // intensity starts at 0.25 and rises toward 1 as smooth(ticks/12) grows; gather both
        // shrinks the hand flames and grows the central mass.
        float gather = HellfireShape.convergence(ticks), intensity = .25f + .75f * HellfireShape.smooth(ticks / 12f);
        // Keep a small bright flame head at each hand and concentrate most of the
        // palm heat into the convergence mass.
        for (Vec3 hand : new Vec3[]{leftPos, rightPos}) {
            // With intensity 1, size is 0.23 at gather 0 and 0.16 at gather 1.
            double size = intensity * (.23 - .07 * gather);
            for (int i = 0; i < 3; i++) {
                // Three stacked flames per hand, each 0.05 higher, swaying sideways by a quarter
                // of their size with phases 2.3 apart.
                double lick = Math.sin(time * .43 + i * 2.3) * size * .25;
                Vec3 center = hand.add(up.scale(.02 + i * .05)).add(right.scale(lick)).subtract(camera);
                flame(builder, matrix, sprite, center, right, up, size * 1.8, size * (2.6 + i * .3), 1f, .87f, .65f, layer * (.8f - gather * .25f));
            }
        }
        // The central mass is drawn only when convergence is positive.
        if (gather <= 0f) return;
        // The mass sits between the hands, pushed 0.1 along the caster's view direction and lifted
        // 0.12 along the camera up axis.
        Vec3 center = leftPos.add(rightPos).scale(.5).add(caster.getViewVector(partial).scale(.1)).add(up.scale(.12));
        for (int i = 0; i < 7; i++) {
            // Even and odd flames circle in opposite directions at slightly different speeds,
            // spread 2.4 radians apart.
            double angle = time * (i % 2 == 0 ? .19 : -.16) + i * 2.4;
            // The orbit radius grows from 0.06 to 0.21 as gather goes from 0 to 1, breathing by up
            // to ±20%.
            double orbit = (.06 + gather * .15) * (.8 + .2 * Math.sin(time * .6 + i));
            // Vertical motion is half the horizontal radius, which flattens the orbit.
            Vec3 position = center.add(Math.cos(angle) * orbit, Math.sin(angle * 1.3) * orbit * .5, Math.sin(angle) * orbit);
            double size = gather * (.25 + .045 * Math.sin(time * .8 + i));
            // Once the beam is out, the mass shrinks to a smaller core.
            if (ticks > 40f) size *= .65;
            flame(builder, matrix, sprite, position.subtract(camera), right, up, size * 2.0, size * 3.6, 1f, .92f, .7f, layer * gather * .85f);
        }
    }

    /**
     * Positions here are in the given pose's own space rather than camera-relative world space, so
     * fixed x and y axes serve as the billboard axes. ticks drives the same HellfireShape curves
     * as the third-person view.
     */
    public static void renderFirstPersonFlames(PoseStack pose, float ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        double time = (double) mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        TextureAtlasSprite sprite = BlockSprites.sprite(ModelBakery.FIRE_0);
        Vec3 right = new Vec3(1,0,0), up = new Vec3(0,1,0);
        Matrix4f m = pose.last().pose();
        float gather = HellfireShape.convergence(ticks), palm = .2f + .8f * HellfireShape.smooth(ticks / 12f);
        // The local player's beam is read from the same map as remote beams. Its drawn length is
        // capped at 6, and it is 0 when there is no beam.
        var localBeam = ClientFireJetState.getRemoteBeams().get(mc.player.getUUID());
        double beamLength = localBeam == null ? 0 : Math.min(6.0, localBeam.start().distanceTo(localBeam.end()));
        float discharge = HellfireShape.release(ticks);
        // Both hands are raised 0.10 and shifted 0.14 along z from FireJetFirstPerson.hand; the
        // core sits between them.
        Vec3 leftHand = FireJetFirstPerson.hand(ticks, 1).add(0, .10, .14), rightHand = FireJetFirstPerson.hand(ticks, -1).add(0, .10, .14);
        Vec3 core = leftHand.add(rightHand).scale(.5).add(0, .015, -.04);

        // Depth testing is off, so these flames draw over whatever is already on screen.
        LegacyRenderSystem.enableBlend(); LegacyRenderSystem.defaultBlendFunc(); LegacyRenderSystem.disableDepthTest(); LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color"); LegacyRenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS); LegacyRenderSystem.setShaderColor(1,1,1,1);
        try {
            BufferBuilder flames = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Small flames circling each palm, then the convergence mass between them.
            for (Vec3 hand : new Vec3[]{leftHand, rightHand}) for (int i = 0; i < 4; i++) {
                // Four flames per palm, a quarter turn (1.57 rad) apart, circling on a small
                // tilted ellipse.
                double phase = time * .38 + i * 1.57;
                Vec3 reticle = hand.add(Math.cos(phase) * .055, Math.sin(phase) * .04, Math.sin(phase * 1.3) * .02);
                // Palm flames shrink as discharge rises, the height faster than the width.
                flame(flames, m, sprite, reticle, right, up, palm * (.20 - discharge * .07), palm * (.36 - discharge * .20),
                        1f, .96f, .72f, .65f);
            }
            // gather is part of the loop condition, so the whole mass is skipped when convergence
            // is zero.
            for (int i = 0; i < 6 && gather > 0; i++) {
                double phase = time * .42 + i * 2.4; Vec3 p = core.add(Math.cos(phase) * .065, Math.sin(phase) * .04, Math.sin(phase) * .025);
                double s = gather * (.28 - discharge * .16); flame(flames, m, sprite, p, right, up, s, s * 1.25, 1f, .98f, .82f, .65f * gather);
            }
            // Once released, three spiralling tongues trail from the core along the beam.
            if (discharge > 0f) {
                // Walks from the far end back to the core in 0.12 steps. With beamLength 0 it runs
                // once, at along 0.
                for (double along = beamLength; along >= 0; along -= .12) {
                double cell = along * 7.0 - time * .9, radius = .10 + .14 * Math.min(1, along / 2.0);
                // The tongue axis heads away along -z and rises toward 0.25 above the core. At
                // along 1 the rise is 0.25*(1-e^-0.7) ≈ 0.126.
                Vec3 axis = core.add(0, .25 * (1 - Math.exp(-along * .7)), -along);
                // Fade is 0 at the far tip and reaches full strength within min(1.5, length) of
                // it. For length 6 and along 5.4 it is 0.6/1.5 = 0.4, times discharge.
                float fade = discharge * (float) Math.min(1, (beamLength - along) / Math.min(1.5, Math.max(.1, beamLength)));
                for (int tongue = 0; tongue < 3; tongue++) {
                    // Three tongues 120° apart spiral around the axis; tongue 0 gets the higher
                    // alpha.
                    double angle = cell + tongue * Math.PI * 2 / 3;
                    Vec3 p = axis.add(Math.cos(angle) * radius * .45, Math.sin(angle) * radius * .45, 0);
                    flame(flames, m, sprite, p, right, up, radius * 1.5, radius * (1.8 + .3 * Math.sin(cell)),
                            1f, .88f, .48f, fade * (tongue == 0 ? .48f : .30f));
                }
                }
            }
            var mesh = flames.build(); if (mesh != null) BufferUploader.drawWithShader(mesh);

            // The second pass switches to additive blending and the glow texture, so overlapping
            // glows brighten rather than cover one another.
            LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            LegacyRenderSystem.setShaderTexture(0, GLOW);
            BufferBuilder glow = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            // Additive glow around each palm, with orbiting embers.
            for (Vec3 hand : new Vec3[]{leftHand, rightHand}) {
                // Each palm gets a wide dim orange halo under a small bright core, both shrinking
                // with discharge.
                glowQuad(glow, m, hand, (.44 - discharge * .15) * palm, 1f, .30f, .025f, .75f);
                glowQuad(glow, m, hand, (.18 - discharge * .08) * palm, 1f, .93f, .62f, .9f);
                // Twelve embers evenly spaced around each palm; every third one is larger.
                for (int i = 0; i < 12; i++) {
                    double angle = time * .19 + i * Math.PI * 2 / 12;
                    Vec3 ember = hand.add(Math.cos(angle) * .12, Math.sin(angle) * .08, Math.cos(angle * 1.5) * .03);
                    glowQuad(glow, m, ember, i % 3 == 0 ? .045 : .025, 1f, .65f, .12f, palm * .9f);
                }
            }
            if (gather > 0f) {
                glowQuad(glow, m, core, gather * (.58 - discharge * .14), 1f, .38f, .04f, .85f);
                glowQuad(glow, m, core, gather * (.22 - discharge * .06), 1f, .98f, .78f, .95f);
                for (int i = 0; i < 18; i++) {
                    // t cycles through 0..1 over time, moving each ember from a hand into the
                    // core. Even embers leave the left hand and odd ones the right, arcing upward
                    // with a peak at t = 0.5.
                    double t = (i / 18.0 + time * .06) % 1.0;
                    Vec3 from = i % 2 == 0 ? leftHand : rightHand;
                    Vec3 ember = from.lerp(core, t).add(0, Math.sin(t * Math.PI) * (.07 + .025 * Math.sin(time * .3 + i)), 0);
                    glowQuad(glow, m, ember, .025, 1f, .80f, .30f, gather * AnimationKinematics.life(t));
                }
            }
            // Ribbon segments 0.10 long from the far end back to the core. next is clamped at 0 so
            // the last segment ends exactly at the core. The segments follow the same rising curve
            // as the tongues.
            if (discharge > 0f && beamLength > .1) for (double along = beamLength; along > 0; along -= .10) {
                double next = Math.max(0, along - .10);
                Vec3 a = core.add(0, .25 * (1 - Math.exp(-next * .7)), -next), b = core.add(0, .25 * (1 - Math.exp(-along * .7)), -along);
                // The beamLength > 0.1 guard keeps this divisor positive.
                float fade = discharge * (float) Math.min(1, (beamLength - along) / Math.min(1.5, beamLength));
                // A wide, dim outer ribbon that widens with distance, then a thin, bright inner
                // one.
                glowRibbon(glow, m, a, b, .14 + along * .015, 1f, .32f, .025f, fade * .32f);
                glowRibbon(glow, m, a, b, .045 + along * .007, 1f, .94f, .68f, fade * .48f);
            }
            mesh = glow.build(); if (mesh != null) BufferUploader.drawWithShader(mesh);
        } finally {
            // Also turns depth testing back on, which this path turned off.
            LegacyRenderSystem.setShaderColor(1,1,1,1); LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.enableCull(); LegacyRenderSystem.depthMask(true); LegacyRenderSystem.defaultBlendFunc(); LegacyRenderSystem.disableBlend();
        }
    }

    /**
     * Builds a ribbon quad from start to end, widened only along x, which suits the -z
     * first-person beam. V is sampled in the narrow 0.48–0.52 band, so only a middle strip of the
     * texture shows.
     */
    private static void glowRibbon(BufferBuilder b,Matrix4f m,Vec3 start,Vec3 end,double width,float r,float g,float bl,float al){for(int v=0;v<4;v++){boolean s=v==0||v==3;Vec3 p=(v<2?start:end).add(s?-width:width,0,0);b.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setUv(s?0:1,v<2?.48f:.52f).setColor(r,g,bl,al);}}
    /**
     * Builds a square of side s in the x/y plane at c.z, with full UVs and V = 0 at the top.
     */
    private static void glowQuad(BufferBuilder b, Matrix4f m, Vec3 c, double s, float r,float g,float bl,float a){for(int v=0;v<4;v++){boolean left=v==0||v==3, top=v>=2; b.addVertex(m,(float)(c.x+(left?-.5:.5)*s),(float)(c.y+(top?.5:-.5)*s),(float)c.z).setUv(left?0:1,top?0:1).setColor(r,g,bl,a);}}

    /**
     * Draws the beam as cross-sections of billboarded flames, from the end back toward the start.
     */
    private static void plume(BufferBuilder builder, Matrix4f matrix, TextureAtlasSprite sprite,
                              ClientFireJetState.BeamData beam, Vec3 camera, Vec3 right, Vec3 up,
                              double time, float intensity, boolean intimateCamera) {
        Vec3 dir = beam.direction(); double length = beam.start().distanceTo(beam.end());
        if (length < .03) return;
        // axis1 and axis2 span the plane perpendicular to the beam. The helper switches to x when
        // the beam is near vertical, so the cross product cannot collapse to zero.
        Vec3 axis1 = dir.cross(Math.abs(dir.y)>.95 ? new Vec3(1,0,0) : new Vec3(0,1,0)).normalize();
        Vec3 axis2 = axis1.cross(dir).normalize();
        // flameUp is the beam direction projected onto the screen, so flames stretch along the
        // beam as seen. When that projection is shorter than 0.2 (beam pointing at the camera),
        // camera up is used instead.
        Vec3 flameUp = right.scale(dir.dot(right)).add(up.scale(dir.dot(up)));
        flameUp = flameUp.lengthSqr() > .04 ? flameUp.normalize() : up;
        // With flameUp = a·right + b·up, flameRight = b·right − a·up, the perpendicular to flameUp
        // within the screen plane.
        Vec3 flameRight = right.scale(flameUp.dot(up)).subtract(up.scale(flameUp.dot(right)));
        // Normal view steps 0.44 from length down to 0; the intimate view steps 1.1 and stops at 2
        // blocks, leaving the space near the camera clear.
        for (double d = length; d >= (intimateCamera ? 2.0 : 0); d -= intimateCamera ? 1.1 : .44) {
            // A beam that hit a surface stays full strength. Otherwise it fades over its last 4
            // blocks: one block from the end, softEnd is 0.25.
            double softEnd = beam.hitSurface() ? 1 : Math.min(1, (length - d)/4);
            // Profile 1 widens linearly from 1 at the start to 6.5 at the end; other profiles use
            // streamRadius(d). Either result is scaled between 0.3 and 1 by softEnd.
            double radius = (beam.profile() == 1
                    ? 1.0 + d / Math.max(1.0, length) * 5.5
                    : HellfireShape.streamRadius(d)) * (.3 + .7*softEnd);
            double breath = .84 + .16 * AnimationKinematics.turbulence(time, d, 0);
            // Buoyancy lifts the middle of the plume; the sine keeps both ends on
            // the beam axis.
            Vec3 buoyancy = new Vec3(0,1,0).subtract(dir.scale(dir.y));
            // The sine is zero at both ends and peaks at mid-length.
            double rootWeight = Math.sin(Math.PI * d / Math.max(.01, length));
            // Lift is bounded both by 0.22 of the radius and by 0.025 per block from the start.
            double buoyancyLift = Math.min(radius * .22, d * .025) * rootWeight;
            Vec3 core = beam.start().add(dir.scale(d)).add(buoyancy.scale(buoyancyLift));
            // Three tongues, each offset by its own turbulence phase.
            for (int tongue = intimateCamera ? 1 : 0; tongue < 3; tongue++) {
                double phase = d * 1.7 - time * .42 + tongue * Math.PI * 2 / 3;
                // Each tongue jitters in the beam's cross-section plane using its own turbulence
                // offsets; the intimate view jitters more.
                Vec3 lateral = axis1.scale(AnimationKinematics.turbulence(time, d, tongue*2.3) * radius * (intimateCamera ? .8 : .3))
                        .add(axis2.scale(AnimationKinematics.turbulence(time, d, tongue*2.3+1.8) * radius * (intimateCamera ? .8 : .3)));
                double width = radius * breath * (intimateCamera ? .45 : (tongue == 0 ? .85 : 1.35));
                float layerAlpha = intimateCamera ? .16f : (tongue == 0 ? .82f : .52f);
                flame(builder, matrix, sprite, core.add(lateral).subtract(camera),
                        intimateCamera ? right : flameRight, intimateCamera ? up : flameUp,
                        width, radius * breath * (intimateCamera ? .75 : 2.20), 1f,
                        tongue == 0 ? 1f : .82f, tongue == 0 ? .88f : .48f, intensity * layerAlpha * (float) softEnd);
            }
        }
    }

    /**
     * Draws a splash of flames spread over the hit surface around the beam end.
     */
    private static void impact(BufferBuilder builder, Matrix4f matrix, TextureAtlasSprite sprite,
                               ClientFireJetState.BeamData beam, Vec3 camera, Vec3 right, Vec3 up,
                               double time, float intensity) {
        Vec3 n = beam.impactNormal();
        // tangent and bitangent span the surface plane; the helper axis switches to x for
        // near-vertical normals.
        Vec3 tangent = n.cross(Math.abs(n.y) > .9 ? new Vec3(1,0,0) : new Vec3(0,1,0)).normalize();
        Vec3 bitangent = tangent.cross(n).normalize();
        // Lifted 0.12 off the surface along the normal.
        Vec3 center = beam.end().add(n.scale(.12));
        // Flames spread outward on a golden-angle spiral and fade as they age.
        for (int i = 43; i >= 0; i--) {
            // birth cycles 0..1 with time, and the 0.618 step per flame staggers the births so
            // flames keep appearing at all radii.
            double angle = i * 2.399963, birth = (time * .041 + i * .6180339) % 1.0;
            // sqrt(birth) spreads flames evenly over the disc area, out to radius 4.5.
            double z = Math.sqrt(birth) * 4.5;
            double pulse = .84 + .16 * AnimationKinematics.turbulence(time, z, i*.37);
            Vec3 p = center.add(tangent.scale(Math.cos(angle)*z)).add(bitangent.scale(Math.sin(angle)*z));
            // Height shrinks outward, from 2.45 at the centre to 0.65 at the rim, before pulse and
            // intensity.
            double size = (.65 + (1 - z/4.5) * 1.8) * pulse;
            flame(builder, matrix, sprite, p.subtract(camera), right, up, (.65+.20*pulse)*intensity, size*intensity, 1f, .9f, .65f, intensity*.88f*AnimationKinematics.life(birth));
        }
    }

    /**
     * Vertices go bottom-left, bottom-right, top-right, top-left. 15% of the height lies below
     * center and 85% above, so flames rise from their anchor point.
     */
    private static void flame(BufferBuilder builder, Matrix4f matrix, TextureAtlasSprite sprite,
                              Vec3 center, Vec3 right, Vec3 up, double width, double height,
                              float red, float green, float blue, float alpha) {
        for (int v = 0; v < 4; v++) {
            boolean top = v >= 2, left = v == 0 || v == 3;
            Vec3 p = center.add(right.scale((left ? -.5 : .5) * width)).add(up.scale((top ? .85 : -.15) * height));
            builder.addVertex(matrix,(float)p.x,(float)p.y,(float)p.z)
                    .setUv(left ? sprite.getU0() : sprite.getU1(), top ? sprite.getV0() : sprite.getV1())
                    .setColor(red, green, blue, alpha);
        }
    }

    /** Draws twin exhaust jets behind players in frostfire flight. */
    @SubscribeEvent
    public static void renderFlight(RenderLevelStageEvent event) {
        if (!PowerSettings.b("global.gameplay.animations_enabled")) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // Fliers are limited by distance from the local player rather than the camera, and capped
        // at the first 16 in list order.
        List<AbstractClientPlayer> fliers = mc.level.players().stream()
                .filter(ClientFrostfireState::visualFlight)
                .filter(p -> p.distanceToSqr(mc.player) < 96 * 96).limit(16).toList();
        if (fliers.isEmpty()) return;
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().position(); Matrix4f m = event.getPoseStack().last().pose();
        Vector3f rr = new Vector3f(1,0,0).rotate(event.getCamera().rotation()), uu = new Vector3f(0,1,0).rotate(event.getCamera().rotation());
        Vec3 right = new Vec3(rr.x,rr.y,rr.z), up=new Vec3(uu.x,uu.y,uu.z);
        LegacyRenderSystem.enableBlend(); LegacyRenderSystem.defaultBlendFunc(); LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull();
        LegacyRenderSystem.setShader(() -> "position_tex_color"); LegacyRenderSystem.setShaderTexture(0, GLOW); LegacyRenderSystem.setShaderColor(1,1,1,1);
        try {
            BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            for (AbstractClientPlayer p : fliers) {
                Vec3 vel = ClientFrostfireState.getFlightVelocity(p);
                // The exhaust trails opposite the velocity. Below speed 0.15 it points straight
                // down, since dir defaults to up.
                double speed = vel.length(); Vec3 dir = speed > .15 ? vel.normalize() : new Vec3(0,1,0);
                // A horizontal axis perpendicular to the look. When looking straight up or down it
                // degenerates and falls back to x.
                Vec3 axis = new Vec3(-p.getLookAngle().z, 0, p.getLookAngle().x).normalize(); if(axis.lengthSqr()<.01) axis=new Vec3(1,0,0);
                Vec3 trim = axis.cross(p.getLookAngle()).normalize();
                double roll = Math.toRadians(ClientFrostfireState.modelRoll(p, partial));
                // Rotates the nozzle axis by the model roll within the plane of axis and trim.
                axis = axis.scale(Math.cos(roll)).subtract(trim.scale(Math.sin(roll)));
                // Nozzles sit 0.85 above the player's position, camera-relative.
                Vec3 center = p.getPosition(partial).add(0,.85,0).subtract(camera);
                // Jet length runs from 0.8 at rest to 2.8 at speed 2.5 or more.
                double length = .8 + Math.min(2.5, speed) * .8;
                for (int side : new int[]{-1,1}) {
                    Vec3 nozzle = center.add(axis.scale(side * .34));
                    // The -1 side is drawn icy blue and the +1 side orange.
                    float r = side < 0 ? .18f : 1f, g = side < 0 ? .72f : .38f, bl = side < 0 ? 1f : .08f;
                    // A wide coloured ribbon spread along camera right, then a thin white core at
                    // 70% length spread along camera up.
                    glowRibbon(b,m,nozzle,nozzle.subtract(dir.scale(length)),right,.18,r,g,bl,.72f);
                    glowRibbon(b,m,nozzle,nozzle.subtract(dir.scale(length*.7)),up,.065,1,1,1,.92f);
                    // Five puffs at t = 1/6 … 5/6 shrink from 0.125 to 0.045 and fade from alpha
                    // 0.625 to 0.125.
                    for(int s=1;s<=5;s++){double t=s/6.0; glowQuad(b,m,nozzle.subtract(dir.scale(length*t)),.12*(1-t)+.025,right,up,r,g,bl,(float)(.75*(1-t)));}
                }
            }
            var mesh = b.build(); if (mesh != null) BufferUploader.drawWithShader(mesh);
        } finally { LegacyRenderSystem.depthMask(true); LegacyRenderSystem.enableCull(); LegacyRenderSystem.disableBlend(); LegacyRenderSystem.setShaderColor(1,1,1,1); }
    }

    /**
     * Ribbon variant that widens along a given vector and uses the full texture height.
     */
    private static void glowRibbon(BufferBuilder b,Matrix4f m,Vec3 start,Vec3 end,Vec3 across,double width,float r,float g,float bl,float al){for(int v=0;v<4;v++){boolean s=v==0||v==3;Vec3 p=(v<2?start:end).add(across.scale(s?-width:width));b.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setUv(s?0:1,v<2?0:1).setColor(r,g,bl,al);}}
    /**
     * Square billboard variant that uses the given right and up axes instead of fixed x and y.
     */
    private static void glowQuad(BufferBuilder b,Matrix4f m,Vec3 center,double size,Vec3 right,Vec3 up,float r,float g,float bl,float al){for(int v=0;v<4;v++){boolean s=v==0||v==3,top=v>=2;Vec3 p=center.add(right.scale((s?-.5:.5)*size)).add(up.scale((top?.5:-.5)*size));b.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setUv(s?0:1,v<2?0:1).setColor(r,g,bl,al);}}
}
