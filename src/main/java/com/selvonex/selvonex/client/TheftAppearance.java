/*
 * Keeps per-block appearance overrides built from a JSON trait snapshot, and after particles draws
 * tinted translucent boxes over those blocks plus dark two-box silhouettes for shadow decoys.
 * refresh rebuilds the map from the "world" array, publishes it as an immutable copy through a
 * volatile field, and marks render sections dirty around every position whose skin changed. block
 * and hide read that map only while TheftClient.valid() holds. render wraps all drawing in begin
 * and end, and the finally block restores blend, depth and cull state even if drawing throws.
 */
package com.selvonex.selvonex.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.fabric.client.BufferUploader;
import com.selvonex.selvonex.fabric.client.GlStateManager;
import com.selvonex.selvonex.fabric.client.LegacyRenderSystem;
import com.selvonex.selvonex.fabric.client.Tesselator;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderLevelStageEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;

/** Client presentation for copied theft traits: decides how affected blocks and shadow decoys look. */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class TheftAppearance {
	/**
	 * color is an ARGB int, with -1 meaning opaque white; refresh sets hide to true for every
	 * entry it creates.
	 */
	public record Skin(int color, String pattern, float alpha, boolean hide) {
	}

	/**
	 * Replaced wholesale and never mutated, so the render thread sees either the old map or the
	 * new one, never a partly built one.
	 */
	private static volatile Map<Long, Skin> blocks = Map.of();

	public static void refresh(JsonObject previous, JsonObject next) {
		HashMap<Long, Skin> result = new HashMap<>();
		if (next.has("world")) for (var entry : next.getAsJsonArray("world")) {
			JsonObject j = entry.getAsJsonObject(); String type = j.get("trait").getAsString();
			// Only these five trait types change block skins; any other trait is ignored here.
			if (!Set.of("COLOR","PATTERN","TRANSPARENT","REFLECTIVE","LIQUID").contains(type)) continue;

			// Each trait is applied to its source block first, then to its recipient; a later
			// trait on the same position builds on the skin already stored there.
			for (boolean source : new boolean[]{true,false}) {
				if (source && j.has("sourceRetired") && j.get("sourceRetired").getAsBoolean()) continue;
				// LIQUID restyles only its source block.
				if (type.equals("LIQUID") && !source) continue;
				JsonElement v = j.get(source ? "sourceBlock" : "recipientBlock");
				// An entry with a missing or non-numeric position is skipped for that side only.
				if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) continue;
				long pos = v.getAsLong();
				Skin old = result.getOrDefault(pos, new Skin(-1, "", 1f, false));
				// COLOR turns the source grey and gives the recipient the trait's color; other
				// types keep the stored color, so COLOR followed by TRANSPARENT on one recipient
				// yields that color at alpha .23.
				int color = type.equals("COLOR") ? (source ? 0xFFB5B5B5 : j.get("color").getAsInt()) : old.color();
				// LIQUID shows the sponge texture only for wet_sponge; PATTERN blanks the source
				// and gives the recipient the pattern, and other types keep the stored pattern.
				String pattern = type.equals("LIQUID") ? (j.get("pattern").getAsString().equals("wet_sponge") ? "sponge" : "") : type.equals("PATTERN") ? (source ? "" : j.get("pattern").getAsString()) : old.pattern();
				// REFLECTIVE changes no field but still creates an entry with the default look.
				float alpha = type.equals("TRANSPARENT") && !source ? .23f : old.alpha();
				result.put(pos, new Skin(color, pattern, alpha, true));
			}
		}
		// Dirty positions are the union of old and new keys minus those whose Skin records are
		// equal: old {A,B}, new {B,C} with B unchanged gives {A,C}.
		HashSet<Long> dirty = new HashSet<>(blocks.keySet());
		dirty.addAll(result.keySet());
		dirty.removeIf(key -> Objects.equals(blocks.get(key), result.get(key)));
		blocks = Map.copyOf(result);
		Minecraft mc = Minecraft.getInstance();
		// The arithmetic shift by 4 turns block coordinates into section coordinates, so x=-1 maps
		// to section -1 and x=16 to section 1.
		if (mc.level != null) for (long key : dirty) { BlockPos p = BlockPos.of(key); mc.levelExtractor.setSectionDirtyWithNeighbors(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4); }
	}

	/**
	 * Returns null when theft visuals are invalid or the position has no skin.
	 */
	public static Skin block(BlockPos p) { return TheftClient.valid() ? blocks.get(p.asLong()) : null; }
	public static boolean hide(BlockPos p) { Skin s = block(p); return s != null && s.hide(); }

	public static Identifier texture(String pattern) {
		// Empty names, names outside lowercase letters, digits and underscores, and banner names
		// fall back to the blank effect texture.
		if (pattern.isEmpty() || !pattern.matches("[a-z0-9_]+") || pattern.contains("banner")) return Identifier.fromNamespaceAndPath("selvonex", "textures/effect/theft_blank.png");
		return Identifier.fromNamespaceAndPath("minecraft", "textures/block/" + (pattern.equals("chiseled_bookshelf") ? "chiseled_bookshelf_empty" : pattern) + ".png");
	}

	@SubscribeEvent public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || !TheftClient.valid()) return;
		Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return;
		Vec3 camera = event.getCamera().position(); Matrix4f m = event.getPoseStack().last().pose();
		begin();
		try {
			for (var entry : blocks.entrySet()) {
				BlockPos pos = BlockPos.of(entry.getKey());
				// Blocks more than 96 blocks from the camera (squared distance above 9216) are
				// skipped.
				if (pos.distToCenterSqr(camera.x, camera.y, camera.z) > 96 * 96) continue;
				Skin skin = entry.getValue();
				// Only near-opaque skins write depth, so translucent overlays do not hide what
				// lies behind them.
				LegacyRenderSystem.depthMask(skin.alpha() >= .99f);
				LegacyRenderSystem.setShaderTexture(0, texture(skin.pattern()));
				BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
				BlockState state = mc.level.getBlockState(pos);
				VoxelShape shape = state.getShape(mc.level, pos);
				// Each collision box is moved to world space and then made camera-relative to
				// match the pose matrix.
				for (AABB box : shape.toAabbs()) box(b, m, box.move(pos).move(camera.scale(-1)), skin.color(), skin.alpha());
				draw(b);
			}
			// Depth writes go back on before the decoys are drawn.
			LegacyRenderSystem.depthMask(true);
			for (JsonObject j : TheftClient.worldTraits()) {
				if (!j.get("trait").getAsString().equals("SHADOW") || !j.has("decoyId")) continue;
				Entity e = mc.level.getEntity(j.get("decoyId").getAsInt());
				if (e == null || e.distanceToSqr(camera) > 96 * 96) continue;
				LegacyRenderSystem.setShaderTexture(0, Identifier.fromNamespaceAndPath("selvonex", "textures/effect/theft_blank.png")); BufferBuilder b = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR); Vec3 at = e.position().subtract(camera);
				// Body box is 0.46 wide, 0.3 deep and 1.3 tall; the head box above it is 0.44
				// square, running from 1.3 to 1.74, both near-black at alpha .85.
				box(b,m,new AABB(at.add(-.23,0,-.15),at.add(.23,1.3,.15)),0xFF090A13,.85f);
				box(b,m,new AABB(at.add(-.22,1.3,-.22),at.add(.22,1.74,.22)),0xFF090A13,.85f);
				draw(b);
			}
		} finally { end(); }
	}

	private static void box(BufferBuilder b, Matrix4f m, AABB aabb, int color, float alpha) {
		// Growing each side by .001 keeps the overlay just outside the block faces so the two do
		// not flicker against each other.
		double x=aabb.minX-.001,y=aabb.minY-.001,z=aabb.minZ-.001,X=aabb.maxX+.001,Y=aabb.maxY+.001,Z=aabb.maxZ+.001;
		double[][][] f={{{x,y,z},{X,y,z},{X,Y,z},{x,Y,z}},{{X,y,Z},{x,y,Z},{x,Y,Z},{X,Y,Z}},{{x,y,Z},{x,y,z},{x,Y,z},{x,Y,Z}},{{X,y,z},{X,y,Z},{X,Y,Z},{X,Y,z}},{{x,Y,z},{X,Y,z},{X,Y,Z},{x,Y,Z}},{{x,y,Z},{X,y,Z},{X,y,z},{x,y,z}}};
		// Faces are shaded by index: top 1, bottom .55, the two z faces .8 and the x faces .68;
		// corners 1 and 2 get u=1 and corners 0 and 1 get v=1, and the alpha argument is used in
		// place of the color's alpha byte.
		for (int i=0;i<6;i++) for (int k=0;k<4;k++) { double[] p=f[i][k]; float light=i == 4 ? 1 : (i == 5 ? .55f : (i < 2 ? .8f : .68f)); vertex(b,m,new Vec3(p[0],p[1],p[2]),k==1||k==2?1:0,k<2?1:0,((color>>16)&255)/255f*light,((color>>8)&255)/255f*light,(color&255)/255f*light,alpha); }
	}

	private static void vertex(BufferBuilder b, Matrix4f m, Vec3 p, float u, float v, float r, float g, float blue, float alpha) { b.addVertex(m,(float)p.x,(float)p.y,(float)p.z).setUv(u,v).setColor(r,g,blue,Math.clamp(alpha,0,1)); }

	/**
	 * build can return null when nothing was added, and then nothing is drawn.
	 */
	private static void draw(BufferBuilder b) { MeshData mesh = b.build(); if (mesh != null) BufferUploader.drawWithShader(mesh); }

	/**
	 * Blending is on, depth writes off and culling off so both sides of each face show; end undoes
	 * these settings.
	 */
	private static void begin() { LegacyRenderSystem.enableBlend(); LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA); LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(false); LegacyRenderSystem.disableCull(); LegacyRenderSystem.setShader(() -> "position_tex_color"); LegacyRenderSystem.setShaderTexture(0, Identifier.fromNamespaceAndPath("selvonex", "textures/effect/theft_blank.png")); LegacyRenderSystem.setShaderColor(1,1,1,1); }

	private static void end() { LegacyRenderSystem.setShaderColor(1,1,1,1); LegacyRenderSystem.enableDepthTest(); LegacyRenderSystem.depthMask(true); LegacyRenderSystem.enableCull(); LegacyRenderSystem.defaultBlendFunc(); LegacyRenderSystem.disableBlend(); }
}
