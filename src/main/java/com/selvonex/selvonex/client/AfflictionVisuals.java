/*
 * Keeps a client-side cache of affliction auras and recent casts, fed by AfflictionVisualPacket
 * through receive, and draws them each frame as additive line art and quartz-textured faces.
 * receive accepts or rejects each packet, then treats its target list as the full current set for
 * one kind: listed targets are inserted or refreshed and missing ones are marked released. tick
 * ages the caches, marks stale auras released and drops them 12 ticks later. render, firstPerson
 * and the public queries read that shared state. Every draw runs twice, a textured pass and a glow
 * pass, and each shape helper only emits the geometry for the pass it is given.
 */
package com.selvonex.selvonex.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.selvonex.selvonex.AfflictionShape;
import com.selvonex.selvonex.AfflictionVisualPacket;
import com.selvonex.selvonex.HellfireShape;
import com.selvonex.selvonex.PowerSettings;
import com.selvonex.selvonex.fabric.client.BufferUploader;
import com.selvonex.selvonex.fabric.client.GlStateManager;
import com.selvonex.selvonex.fabric.client.LegacyRenderSystem;
import com.selvonex.selvonex.fabric.client.Tesselator;
import com.selvonex.selvonex.fabric.compat.api.distmarker.Dist;
import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.fml.common.EventBusSubscriber;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.ClientTickEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.client.event.RenderLevelStageEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Client-side rendering of affliction auras on targets and of the casters' gestures. */
@EventBusSubscriber(modid = "selvonex", value = Dist.CLIENT)
public final class AfflictionVisuals {
	/**
	 * Additive glow texture bound by begin(boolean) for every untextured pass.
	 */
	private static final Identifier GLOW =
			Identifier.fromNamespaceAndPath("selvonex", "textures/effect/hellfire_glow.png");
	/**
	 * Fixed world axes for shapes that are not oriented to a body; Y also serves as the up vector
	 * when building side axes with cross products.
	 */
	private static final Vec3 X = new Vec3(1.0, 0.0, 0.0);
	private static final Vec3 Y = new Vec3(0.0, 1.0, 0.0);
	private static final Vec3 Z = new Vec3(0.0, 0.0, 1.0);

	/**
	 * Cache key: one aura per entity UUID and kind, so the same entity can carry several kinds at
	 * once.
	 */
	private record Key(UUID uuid, int kind) {}
	/**
	 * expires is the absolute game tick at which the server-reported time runs out; released is -1
	 * while active, otherwise the tick it was released; observed is the tick the current tier was
	 * first seen, which drives the fresh-highlight fade.
	 */
	private record Aura(AfflictionVisualPacket.Target target, long expires, long released, long observed) {}
	/**
	 * started is the packet's sample tick; tier is the strongest target tier in the announcing
	 * packet, or 0 if it listed no valid target.
	 */
	private record Cast(UUID id, UUID caster, Vec3 origin, long started, int kind, int tier) {}

	/**
	 * Insertion-ordered, so the size cap in receive evicts the key that was inserted earliest;
	 * re-putting an existing key keeps its place.
	 */
	private static final Map<Key, Aura> AURAS = new LinkedHashMap<>();
	/**
	 * Keyed by cast id so repeated announcements of one cast are ignored; insertion order again
	 * decides eviction once 16 are held.
	 */
	private static final Map<UUID, Cast> CASTS = new LinkedHashMap<>();
	/**
	 * Newest accepted sample tick per kind, used to drop out-of-order packets; indexed by kind, so
	 * kinds must be 0..3.
	 */
	private static final long[] LAST_SAMPLE = {Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE};
	/**
	 * Client tick at which each kind last got an accepted packet; tick releases all auras of a
	 * kind after 30 ticks without one.
	 */
	private static final long[] LAST_RECEIVED = {0L, 0L, 0L, 0L};
	/**
	 * The level the caches belong to; any mismatch with the current level triggers reset so entity
	 * ids from another world are never looked up.
	 */
	private static ClientLevel level;
	/** Point in the palm's space that the hand side is measured from. */
	private static Vec3 palmOrigin = Vec3.ZERO;

	private AfflictionVisuals() {}

	/**
	 * Clears both caches and the per-kind timing, then binds to the current level, which may be
	 * null.
	 */
	public static void reset() {
		AURAS.clear();
		CASTS.clear();
		Arrays.fill(LAST_SAMPLE, Long.MIN_VALUE);
		Arrays.fill(LAST_RECEIVED, 0L);
		level = Minecraft.getInstance().level;
	}

	/**
	 * Counts only active entries; released auras still fading out are excluded, unlike
	 * cachedCount.
	 */
	public static int targetCount(int kind) {
		return (int) AURAS.entrySet().stream()
				.filter(entry -> entry.getKey().kind() == kind && entry.getValue().released() < 0L).count();
	}

	public static int cachedCount() {
		return AURAS.size();
	}

	public static int castCount() {
		return CASTS.size();
	}

	/** Wake length for the entity cached under {@code target}, from its horizontal movement. */
	public static float wakeLength(UUID target) {
		// Only kind 3 entries give a wake; an absent or released entry, a missing level or an
		// entity whose UUID no longer matches the cached id all give 0.
		Minecraft mc = Minecraft.getInstance();
		Aura authorized = AURAS.get(new Key(target, 3));
		if (mc.level == null || authorized == null || authorized.released() >= 0L)
			return 0.0F;
		Entity entity = mc.level.getEntity(authorized.target().entityId());
		if (entity == null || !entity.getUUID().equals(target))
			return 0.0F;
		// Uses horizontal distance moved since the previous tick, so the speed is in blocks per
		// tick.
		return AfflictionShape.wakeLength(Math.hypot(entity.getX() - entity.xo, entity.getZ() - entity.zo));
	}

	public static boolean hasTarget(UUID target, int kind) {
		Aura authorized = AURAS.get(new Key(target, kind));
		return authorized != null && authorized.released() < 0L;
	}

	/**
	 * Returns the cached tier even for a released aura that is still fading, and -1 only when no
	 * entry exists.
	 */
	public static int tier(UUID target, int kind) {
		Aura authorized = AURAS.get(new Key(target, kind));
		return authorized == null ? -1 : authorized.target().tier();
	}

	/**
	 * Picks the cast with the greatest start tick; with >= a later map entry wins a tie.
	 */
	private static Cast latest(UUID caster) {
		Cast latest = null;
		for (Cast cast : CASTS.values())
			if (cast.caster().equals(caster) && (latest == null || cast.started() >= latest.started()))
				latest = cast;
		return latest;
	}

	/**
	 * Returns 0 both when the caster has no cast and when the cast is kind 0.
	 */
	public static int kind(UUID caster) {
		Cast cast = latest(caster);
		return cast == null ? 0 : cast.kind();
	}

	/**
	 * Ticks since the newest cast started, plus the partial tick; for example start 100, game time
	 * 110 and partial 0.5 give 10.5. Outside the 0..32 gesture window the result is -1.
	 */
	public static float age(UUID caster, float partial) {
		Minecraft mc = Minecraft.getInstance();
		Cast cast = latest(caster);
		if (mc.level == null || cast == null)
			return -1.0F;
		float age = mc.level.getGameTime() - cast.started() + partial;
		return age >= 0.0F && age < 32.0F ? age : -1.0F;
	}

	public static void receive(AfflictionVisualPacket packet) {
		Minecraft mc = Minecraft.getInstance();
		// A level change clears state first, so a packet for a new world is judged against fresh
		// timing.
		if (mc.level != level)
			reset();
		if (mc.level == null || !AfflictionShape.validKind(packet.kind()) || !Double.isFinite(packet.origin().lengthSqr()))
			return;
		long now = mc.level.getGameTime();
		int kind = packet.kind();
		// Drops packets older than the last accepted one for this kind, more than 30 ticks old, or
		// more than 2 ticks ahead. With now = 1000, a sample at 965 or at 1003 is rejected, while
		// 970 through 1002 pass if not older than LAST_SAMPLE.
		if (packet.sampled() < LAST_SAMPLE[kind] || packet.sampled() < now - 30L || packet.sampled() > now + 2L)
			return;
		LAST_SAMPLE[kind] = packet.sampled();
		LAST_RECEIVED[kind] = now;

		Set<UUID> present = new HashSet<>();
		int strongest = 0;
		for (var target : packet.targets()) {
			// Skips entries with a negative entity id, a remaining time outside 1..lifetime, a
			// tier outside 0..maximum, a time that has already run out (sampled 990 plus remaining
			// 10 is not after now 1000), or a UUID already seen in this packet.
			if (target.entityId() < 0 || target.remaining() < 1 || target.remaining() > AfflictionShape.lifetime(kind)
					|| target.tier() < 0 || target.tier() > AfflictionShape.maximumTier(kind)
					|| packet.sampled() + target.remaining() <= now || !present.add(target.uuid()))
				continue;
			Key key = new Key(target.uuid(), kind);
			Aura previous = AURAS.get(key);
			// Keeps the first-seen tick only when the previous aura is still active at the same
			// tier; a new target or a tier change restarts the fresh highlight at now.
			long observed = previous != null && previous.released() < 0L && previous.target().tier() == target.tier()
					? previous.observed() : now;
			AURAS.put(key, new Aura(target, packet.sampled() + target.remaining(), -1L, observed));
			strongest = Math.max(strongest, target.tier());
		}
		// The packet is the whole current set for its kind, so any active aura of this kind not
		// listed is marked released now and left to fade; iterating a copy lets entries be
		// replaced during the walk.
		for (var entry : new ArrayList<>(AURAS.entrySet())) {
			if (entry.getKey().kind() == kind && !present.contains(entry.getKey().uuid()) && entry.getValue().released() < 0L) {
				Aura aura = entry.getValue();
				AURAS.put(entry.getKey(), new Aura(aura.target(), aura.expires(), now, aura.observed()));
			}
		}
		// Caps the cache at 256 by evicting in insertion order, which can remove an active aura
		// before a released one.
		while (AURAS.size() > 256)
			AURAS.remove(AURAS.keySet().iterator().next());
		// Registers a cast only once per cast id, and only while its sample lies within 2 ticks
		// ahead and 31 ticks behind; at 16 casts the earliest inserted is evicted first.
		if (packet.announce() && now - packet.sampled() >= -2L
				&& now - packet.sampled() < 32L && !CASTS.containsKey(packet.cast())) {
			if (CASTS.size() >= 16)
				CASTS.remove(CASTS.keySet().iterator().next());
			CASTS.put(packet.cast(), new Cast(packet.cast(), packet.caster(), packet.origin(), packet.sampled(), kind, strongest));
		}
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post e) {
		Minecraft mc = Minecraft.getInstance();
		// A changed level or no local player wipes everything, so nothing outlives a world switch
		// or disconnect.
		if (mc.level != level || mc.player == null) {
			reset();
			return;
		}
		// Paused ticks neither age casts nor release auras.
		if (mc.isPaused())
			return;
		long now = mc.level.getGameTime();
		// Casts are dropped 48 ticks after their start; gestures only draw up to 32, which leaves
		// a margin for the cast body fade.
		CASTS.values().removeIf(cast -> now - cast.started() >= 48L);
		for (var entry : new ArrayList<>(AURAS.entrySet())) {
			Aura aura = entry.getValue();
			Entity entity = mc.level.getEntity(aura.target().entityId());
			// An aura counts as stale once its time runs out, once its kind has had no packet for
			// over 30 ticks, or when the entity id no longer resolves to a living, alive entity
			// with the same UUID.
			boolean stale = now >= aura.expires() || now - LAST_RECEIVED[entry.getKey().kind()] > 30L
					|| !(entity instanceof LivingEntity) || !entity.isAlive()
					|| !entity.getUUID().equals(aura.target().uuid());
			if (aura.released() < 0L && stale)
				AURAS.put(entry.getKey(), new Aura(aura.target(), aura.expires(), now, aura.observed()));
		}
		// Released auras are kept 12 ticks so render can fade them out, then removed.
		AURAS.values().removeIf(aura -> aura.released() >= 0L
				&& now - aura.released() >= 12L);
	}

	/**
	 * Passes the authored arm pose through CastingMotion for the affliction style.
	 */
	public static Vec3 hand(float age, int side) {
		return CastingMotion.hand(AnimationDirector.Style.AFFLICTION, age, side,
				authoredHand(age, side));
	}

	private static Vec3 authoredHand(float age, int side) {
		Minecraft mc = Minecraft.getInstance();
		// Both flags read the local player's newest cast, so this pose is meant for the local
		// first-person hands.
		boolean heavy = mc.player != null && kind(mc.player.getUUID()) == 1;
		boolean wind = mc.player != null && kind(mc.player.getUUID()) == 3;
		// draw rises over 6 ticks for kind 1 and over 4 otherwise; release runs from age 24 to 32.
		float draw = HellfireShape.smooth(age / (heavy ? 6 : 4));
		float open = AfflictionShape.opening(age);
		float release = HellfireShape.smooth((age - 24.0F) / 8.0F);
		// side 1 lands on negative x; at zero opening, x is -0.29 for side 1 and 0.29 for side -1,
		// and opening widens both by up to 0.12.
		return new Vec3(-side * (0.29 + 0.12 * open),
				-0.60 + 0.28 * draw - (heavy ? 0.09 : 0.0) * open - 0.22 * release,
				-0.42 - 0.22 * draw - (heavy ? 0.05 : wind ? 0.10 : 0.0) * open + 0.15 * release);
	}

	/**
	 * Stride 2 at minimal particles makes every loop stepping by stride emit about half its
	 * segments or sparks.
	 */
	private static int detail() {
		return Minecraft.getInstance().options.particles().get() == ParticleStatus.MINIMAL
				? 2 : 1;
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent e) {
		if (!PowerSettings.b("global.gameplay.animations_enabled"))
			return;
		// Only draws once per frame, at the after-particles stage, and skips all work when both
		// caches are empty.
		if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || (AURAS.isEmpty() && CASTS.isEmpty()))
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;
		float partial = e.getPartialTick().getGameTimeDeltaPartialTick(false);
		double time = mc.level.getGameTime() + (double) partial;
		Vec3 camera = e.getCamera().position();
		Matrix4f pose = e.getPoseStack().last().pose();
		int stride = detail();
		// Keeps auras whose entity resolves, is alive, still has the cached UUID and lies within
		// 128 blocks, then draws at most the 16 nearest; released auras stay in so they can fade.
		List<Map.Entry<Key, Aura>> targets = AURAS.entrySet().stream().filter(entry -> {
					Entity entity = mc.level.getEntity(entry.getValue().target().entityId());
					return entity != null && entity.isAlive() && entity.getUUID().equals(entry.getKey().uuid()) && entity.distanceToSqr(camera) < 128.0 * 128.0;
				}).sorted(Comparator.comparingDouble(entry -> mc.level.getEntity(entry.getValue().target().entityId()).distanceToSqr(camera)))
				.limit(16L).toList();
		// Reduces CASTS to the newest cast per caster, then keeps the 8 nearest whose recorded
		// origin is within 128 blocks.
		Map<UUID, Cast> latest = new LinkedHashMap<>();
		for (Cast cast : CASTS.values()) {
			Cast previous = latest.get(cast.caster());
			if (previous == null || cast.started() >= previous.started())
				latest.put(cast.caster(), cast);
		}
		List<Cast> casts = latest.values().stream().filter(cast -> cast.origin().distanceToSqr(camera) < 128.0 * 128.0)
				.sorted(Comparator.comparingDouble(cast -> cast.origin().distanceToSqr(camera)))
				.limit(8L).toList();

		// First pass draws quartz-textured faces with normal blending, second pass additive glow
		// lines; shape helpers pick their geometry from this flag. end runs in finally so render
		// state is restored even if drawing throws.
		for (boolean material : new boolean[] {true, false}) {
			begin(false, material);
			try {
				BufferBuilder buffer = Tesselator.getInstance().begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
				for (var entry : targets) {
					Aura aura = entry.getValue();
					Entity entity = mc.level.getEntity(aura.target().entityId());
					// Hides auras on invisible entities, on entities whose eyes are within 1.5
					// blocks of the camera, and on the entity viewed in first person.
					if (entity.isInvisible() || entity.getEyePosition(partial).distanceToSqr(camera) < 1.5 * 1.5
							|| mc.options.getCameraType().isFirstPerson() && e.getCamera().entity() == entity) continue;
					// remaining is -1 while active, otherwise ticks since release, which
					// AfflictionShape.release turns into the fade factor.
					float remaining = aura.released() < 0L ? -1.0F : (float) (time - aura.released());
					float release = AfflictionShape.release(remaining);
					// fresh falls from 1 to 0 over the 12 ticks after the tier was first seen,
					// adding up to 45 percent extra brightness on top of the 0.55 base.
					float fresh = 1.0F - HellfireShape.smooth((float) (time - aura.observed()) / 12.0F);
					int kind = entry.getKey().kind();
					// Kind 3 is drawn as a motion wake from the entity's per-tick displacement
					// instead of the shared target shapes.
					if (kind == 3) {
						speedAura(buffer, pose, entity.getPosition(partial).subtract(camera), new Vec3(
								entity.getX() - entity.xo, entity.getY() - entity.yo, entity.getZ() - entity.zo),
								aura.target().tier(), (float) time, release, material, stride);
						continue;
					}
					// Clamping keeps shapes readable on tiny mobs and bounded on huge ones.
					double width = Math.clamp(entity.getBbWidth(), 0.4, 3.0);
					double height = Math.clamp(entity.getBbHeight(), 0.5, 4.0);
					target(buffer, pose, entity.getPosition(partial).subtract(camera), width, height, kind, aura.target().tier(),
							(float) time, release * (0.55F + 0.45F * fresh),
							aura.released() < 0L ? 0.0F : 1.0F - release, material, stride);
				}
				for (Cast cast : casts) {
					Player caster = mc.level.getPlayerByUUID(cast.caster());
					// The caster must be loaded, have renderable hands, be driven by the
					// affliction animation, be visible, not be the first-person camera entity, and
					// be more than 1.5 blocks from the camera.
					if (caster == null || !RenderedHands.supports(caster, partial)
							|| !AnimationDirector.owns(AnimationDirector.Style.AFFLICTION, caster.getUUID(), partial)
							|| caster.isInvisible()
							|| (mc.options.getCameraType().isFirstPerson() && e.getCamera().entity() == caster)
							|| caster.getEyePosition(partial).distanceToSqr(camera) < 1.5 * 1.5)
						continue;
					float age = (float) (time - cast.started());
					float alpha = AfflictionShape.cast(age);
					if (alpha <= 0.0F)
						continue;
					Vec3 origin = caster.getPosition(partial).subtract(camera);
					double yaw = Math.toRadians(caster.yBodyRot);
					// Forward follows body yaw: yaw 0 gives +Z, and right, forward crossed with Y,
					// is then -X.
					Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
					Vec3 right = forward.cross(Y).normalize();
					castBody(buffer, pose, origin, right, forward, age, alpha, cast.kind(), material, stride);
					// Set before the palms so newPalm can tell which side of the body each palm is
					// on from its offset along right.
					palmOrigin = origin;
					// Palms only draw during the 32-tick gesture, while the body effect follows
					// the AfflictionShape.cast fade.
					if (age < 32.0F) {
						float gesture = AfflictionShape.gesture(age);
						for (int side : new int[] {-1, 1})
							palm(buffer, pose, RenderedHands.world(caster, side, partial).subtract(camera),
									right, Y, forward, age, gesture, cast.kind(), cast.tier(), material, stride);
					}
				}
				draw(buffer);
			} finally { end(); }
		}
	}

	/**
	 * Five-point crystal outline around center: tip above, a high left edge, a cut below, a right
	 * edge and an inner point; back sits half a width behind along forward.
	 */
	private static void shard(BufferBuilder buffer, Matrix4f pose, Vec3 center, Vec3 right, Vec3 up, Vec3 forward,
								double width, double height, float alpha, boolean textured) {
		Vec3 tip = center.add(up.scale(height));
		Vec3 edgeA = center.subtract(right.scale(width)).add(up.scale(height * 0.24));
		Vec3 cut = center.subtract(up.scale(height * 0.65));
		Vec3 edgeB = center.add(right.scale(width * 0.85));
		Vec3 point = center.add(up.scale(height * 0.68)).add(right.scale(width * 0.36));
		Vec3 back = center.subtract(forward.scale(width * 0.5));
		Vec3[] points = {tip, edgeA, cut, edgeB, point};
		for (int i = 0; i < points.length; ++i) {
			// Each outline edge plus the back point forms a triangle, passed as a quad whose
			// fourth vertex repeats the first.
			if (textured)
				face(buffer, pose, points[i], points[(i + 1) % points.length], back, points[i],
						0.20F + 0.10F * (i % 2), 0.014F, 0.025F, alpha * 0.85F);
			else
				edge(buffer, pose, points[i], points[(i + 1) % points.length], width * 0.07, alpha, 0);
		}
		if (!textured) {
			Vec3 previous = points[0];
			// Adds a four-segment crack from tip to cut that zig-zags by a quarter width each
			// step.
			for (int i = 1; i <= 4; ++i) {
				Vec3 next = points[0].lerp(points[2], i / 4.0).add(right.scale((i % 2 == 0 ? -1 : 1) * width * 0.25));
				edge(buffer, pose, previous, next, width * 0.032, alpha, 0);
				line(buffer, pose, previous, next, width * 0.026, 1.0F, 0.83F, 0.70F, alpha * 0.9F);
				previous = next;
			}
		}
	}

	/**
	 * Rectangle with half-extents width along right and height along up.
	 */
	private static void plate(BufferBuilder buffer, Matrix4f pose, Vec3 center, Vec3 right, Vec3 up,
								Vec3 forward, double width, double height, float alpha, boolean textured) {
		Vec3[] points = {
				center.subtract(right.scale(width)).subtract(up.scale(height)),
				center.add(right.scale(width)).subtract(up.scale(height)),
				center.add(right.scale(width)).add(up.scale(height)),
				center.subtract(right.scale(width)).add(up.scale(height))
		};
		// Textured faces fan from each rectangle side to a point set behind center along forward,
		// giving the plate some depth.
		Vec3 backing = center.subtract(forward.scale(width * 0.13));
		for (int i = 0; i < points.length; ++i) {
			if (textured)
				face(buffer, pose, points[i], points[(i + 1) % points.length], backing, points[i],
						0.11F + 0.045F * (i % 2), 0.10F, 0.085F, alpha * 0.87F);
			else {
				edge(buffer, pose, points[i], points[(i + 1) % points.length], width * 0.026, alpha, 1);
				// An inner outline inset 10 percent toward the center doubles the rim.
				edge(buffer, pose, points[i].lerp(center, 0.10), points[(i + 1) % points.length].lerp(center, 0.10),
						width * 0.009, alpha * 0.7F, 1);
			}
		}
		if (!textured) {
			// Corners 0 and 2, bottom-left and top-right, get short vertical bars.
			for (int index : new int[] {0, 2}) {
				Vec3 end = points[index];
				edge(buffer, pose, end.subtract(up.scale(height * 0.25)), end.add(up.scale(height * 0.25)),
						width * 0.055, alpha, 1);
			}
		}
	}

	/**
	 * Square of half-size radius in the right/up plane; only the glow pass draws anything here.
	 */
	private static void track(BufferBuilder buffer, Matrix4f pose, Vec3 center, Vec3 right, Vec3 up,
								double radius, float age, float alpha, int kind, boolean textured) {
		Vec3[] points = {
				center.add(right.scale(radius)).add(up.scale(radius)),
				center.subtract(right.scale(radius)).add(up.scale(radius)),
				center.subtract(right.scale(radius)).subtract(up.scale(radius)),
				center.add(right.scale(radius)).subtract(up.scale(radius))
		};
		if (!textured) {
			for (int i = 0; i < points.length; ++i)
				edge(buffer, pose, points[i].lerp(points[(i + 1) % points.length], 0.10),
						points[i].lerp(points[(i + 1) % points.length], 0.88), radius * 0.018, alpha, kind);
			for (int i = 0; i < points.length; ++i) {
				// One bead per side, offset by a quarter cycle, loops every 1/0.012, about 83
				// ticks, with smoothing easing it at the ends.
				double phase = (age * 0.012 + i * 0.25) % 1.0;
				phase = HellfireShape.smooth((float) phase);
				glow(buffer, pose, points[i].lerp(points[(i + 1) % points.length], phase), right, Y,
						radius * 0.04, 1.0F, 0.75F, 0.25F, alpha * 0.8F);
			}
		}
	}

	private static void palm(BufferBuilder buffer, Matrix4f pose, Vec3 center, Vec3 right, Vec3 up,
								Vec3 forward, float age, float alpha, int kind, int tier, boolean textured,
								int stride) {
		double form = HellfireShape.smooth(age / 5.0F);
		double fingers = AfflictionShape.opening(age);
		// Kinds 2 and 3 use the vane and vertigo hand shapes in newPalm.
		if (kind >= 2) {
			newPalm(buffer, pose, center, right, up, forward, age, alpha, kind, tier, textured, stride);
			return;
		}
		for (int finger = 0; finger < 3; ++finger) {
			if (kind == 0) {
				// finger - 1 is -1, 0 or 1, so the outer shards fan symmetrically and tilt further
				// as the hand opens; the middle one stays upright and is taller, 0.17 against
				// 0.125.
				double lean = (finger - 1) * (0.25 + fingers * 0.20);
				Vec3 direction = up.scale(Math.cos(lean)).add(right.scale(Math.sin(lean)));
				Vec3 fingerSide = right.scale(Math.cos(lean)).subtract(up.scale(Math.sin(lean)));
				Vec3 position = center.add(right.scale((finger - 1) * (0.07 + fingers * 0.025)))
						.add(up.scale(0.14)).add(forward.scale((finger % 2) * 0.025));
				shard(buffer, pose, position, fingerSide, direction, forward, 0.030 * form,
						(finger == 1 ? 0.17 : 0.125) * form, alpha, textured);
			} else {
				// Kind 1 stacks three plates upward, drawn slightly together as the hand opens.
				double spread = 1.0 - 0.20 * fingers;
				Vec3 position = center.add(up.scale((0.07 + finger * 0.085) * spread))
						.add(right.scale((finger % 2 == 0 ? -1 : 1) * 0.025)).add(forward.scale(finger * 0.025));
				plate(buffer, pose, position, right, up, forward, 0.10 * form, (finger == 1 ? 0.032 : 0.026) * form,
						alpha, textured);
			}
		}
		for (int ring = 0; ring < 2; ++ring) {
			track(buffer, pose, center.add(up.scale(-0.04)).add(forward.scale(ring * 0.045)), right,
					forward.scale(0.7).add(up.scale(0.714)), 0.09 + ring * 0.012, age, alpha * 0.65F, kind, textured);
		}
		if (!textured) {
			// Draws tier + 1 tick marks centred under the palm; tier 2 gives offsets -0.04, 0 and
			// 0.04.
			for (int seat = 0; seat <= tier; ++seat) {
				Vec3 base = center.add(right.scale((seat - tier * 0.5) * 0.04)).add(up.scale(-0.095));
				edge(buffer, pose, base, base.add(up.scale(0.025)), 0.004, alpha, kind);
			}
			for (int i = 0; i < 6; i += stride) {
				// Multiples of 0.618 spread the six embers' phases apart; each ember falls as its
				// phase grows and fades in and out with sin(phase·π).
				double phase = (age * 0.035 + i * 0.618) % 1.0;
				Vec3 position = center.add(right.scale(Math.sin(i * 2.4) * (0.1 + phase * 0.08)))
						.add(up.scale(0.2 - phase * 0.32));
				glow(buffer, pose, position, right, up, 0.012, 1.0F, kind == 0 ? 0.18F : 0.70F,
						kind == 0 ? 0.12F : 0.16F,
						alpha * (float) Math.sin(phase * Math.PI));
			}
		}
	}

	private static void target(BufferBuilder buffer, Matrix4f pose, Vec3 base, double width, double height,
								 int kind, int tier, float age, float alpha, float release, boolean textured,
								 int stride) {
		// Radius grows with width up to 2.1 and shrinks by up to 40 percent while releasing; width
		// 0.6 gives 0.57, and 0.342 when release is 1.
		double radius = Math.min(2.1, width * 0.65 + 0.18) * (1.0 - release * 0.4);
		// Kind 2 floats a vertigo emblem just below head height, then adds tier marks above it.
		if (kind == 2) {
			vertigo(buffer, pose, base.add(0.0, height * 0.92, 0.0), X, Y, Z, Math.min(0.48, width * 0.35), age, alpha, textured, stride);
			if (!textured)
				for (int seat = 0; seat <= tier; ++seat) {
					Vec3 point = base.add((seat - tier * 0.5) * 0.075, height * 1.10, 0.0);
					edge(buffer, pose, point, point.add(0.0, 0.045, 0.0), 0.008, alpha, 2);
				}
			return;
		}
		if (kind == 0) {
			for (int i = 0; i < 3; ++i) {
				// Three shards 120 degrees apart, turned 0.30 radians off the axes, at 63 percent
				// of body height, sinking up to 0.18 as the aura releases.
				double angle = i * Math.PI * 2.0 / 3.0 + 0.30;
				Vec3 forward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
				Vec3 side = forward.cross(Y).normalize();
				Vec3 center = base.add(forward.scale(radius)).add(0.0, height * 0.63 - release * 0.18, 0.0);
				shard(buffer, pose, center, side, Y, forward, width * 0.07, height * 0.15, alpha * 0.85F, textured);
				// At stride 2 only the first and last shards get a spark.
				if (!textured && i % stride == 0) {
					double phase = (age * 0.02 + i * 0.3) % 1.0;
					Vec3 spark = center.add(side.scale(Math.sin(i) * width * 0.20)).add(0.0, -phase * height * 0.30, 0.0);
					glow(buffer, pose, spark, side, Y, 0.022, 0.95F, 0.12F, 0.10F,
							alpha * (float) Math.sin(phase * Math.PI));
				}
			}
			if (!textured)
				for (int i = 0; i < 12; ++i) {
					// Twelve 30-degree arcs with every fourth skipped leave nine arcs broken by
					// three gaps.
					if (i % 4 == 3)
						continue;
					double angle = i * Math.PI / 6.0, next = (i + 1) * Math.PI / 6.0;
					edge(buffer, pose, base.add(Math.cos(angle) * radius, height * 0.72, Math.sin(angle) * radius),
							base.add(Math.cos(next) * radius, height * 0.72, Math.sin(next) * radius), 0.01,
							alpha * 0.65F, 0);
				}
		} else {
			// Four plates at the cardinal directions near the feet, narrowing by up to 70 percent
			// while releasing, plus two flat tracks in the ground plane.
			for (int i = 0; i < 4; ++i) {
				double angle = i * Math.PI / 2.0;
				Vec3 outward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle)), side = outward.cross(Y).normalize();
				Vec3 center = base.add(outward.scale(radius)).add(0.0, height * 0.22, 0.0);
				plate(buffer, pose, center, side, Y, outward, width * 0.27 * (1.0 - release * 0.7),
						Math.min(0.35, height * 0.10), alpha * 0.85F, textured);
			}
			for (int turn = 0; turn < 2; ++turn)
				track(buffer, pose, base.add(0.0, 0.07 + turn * 0.15, 0.0), X, Z, radius * 0.85, age, alpha * 0.65F,
						1, textured);
		}
		if (!textured) {
			for (int seat = 0; seat <= tier; ++seat) {
				// Tier marks sit at the front of the ring on +Z, high on the body for kind 0 and
				// near the ground for the other kinds.
				Vec3 point = base.add((seat - tier * 0.5) * 0.08, kind == 0 ? height * 0.85 : 0.12, radius);
				edge(buffer, pose, point, point.add(0.0, 0.06, 0.0), 0.008, alpha, kind);
			}
		}
	}

	private static void castBody(BufferBuilder buffer, Matrix4f pose, Vec3 origin, Vec3 right, Vec3 forward,
								   float age, float alpha, int kind, boolean textured, int stride) {
		double form = HellfireShape.smooth(age / 6.0F);
		double grasp = AfflictionShape.opening(age);
		// Kind 2 places a large vertigo emblem at head height and kind 3 draws wind columns; kinds
		// 0 and 1 build from shards and plates.
		if (kind == 2) {
			vertigo(buffer, pose, origin.add(0.0, 1.50, 0.0), right, Y, forward, 0.85 * form, age, alpha, textured, stride);
		} else if (kind == 3) {
			galeCast(buffer, pose, origin, right, forward, age, alpha, textured, stride);
		} else if (kind == 0) {
			for (int side : new int[] {-1, 1})
				for (int finger = 0; finger < 3; ++finger) {
					// Each side stacks three shards 0.32 apart, leaning outward and spreading
					// further as the grasp opens.
					Vec3 center = origin.add(right.scale(side * (0.60 + 0.28 * grasp)))
							.add(0.0, 0.85 + finger * 0.32, 0.0);
					Vec3 direction = Y.scale(0.55).add(right.scale(side * 0.83));
					shard(buffer, pose, center, forward, direction, right, 0.09 * form, 0.30 * form, alpha * 0.80F, textured);
				}
			if (!textured)
				for (int i = 0; i < 8; ++i) {
					// Eight 45-degree arcs of radius 0.55 in front of the chest, skipping indices
					// 3 and 7, leave six arcs in two halves.
					if (i % 4 == 3)
						continue;
					double angle = i * Math.PI / 4.0, next = (i + 1) * Math.PI / 4.0;
					edge(buffer, pose, origin.add(right.scale(Math.cos(angle) * 0.55))
							.add(0.0, 1.30 + Math.sin(angle) * 0.55, 0.0).add(forward.scale(0.32)),
							origin.add(right.scale(Math.cos(next) * 0.55))
									.add(0.0, 1.30 + Math.sin(next) * 0.55, 0.0).add(forward.scale(0.32)),
							0.018, alpha, 0);
				}
		} else {
			for (int i = 0; i < 4; ++i) {
				double angle = i * Math.PI / 2.0;
				Vec3 outward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle)), side = outward.cross(Y).normalize();
				// Four plates circle the feet, spreading from 0.75 to 1.15 as the grasp opens and
				// scaled by form as they grow in.
				plate(buffer, pose, origin.add(outward.scale((0.75 + 0.40 * grasp) * form)).add(0.0, 0.27, 0.0),
						side, Y, outward, 0.40 * form, 0.16 * form, alpha, textured);
			}
			track(buffer, pose, origin.add(0.0, 0.055, 0.0), X, Z, 1.10 * form, age, alpha, 1, textured);
		}
	}

	/**
	 * Double pyramid: a diamond rim in the u/normal plane with apexes 1.3 radii out along v in
	 * both directions.
	 */
	private static void seed(BufferBuilder buffer, Matrix4f pose, Vec3 center, Vec3 u, Vec3 v, Vec3 normal,
							 double radius, float alpha, boolean textured) {
		Vec3[] rim = {center.add(u.scale(radius)), center.add(normal.scale(radius)),
				center.subtract(u.scale(radius)), center.subtract(normal.scale(radius))};
		for (int side : new int[] {-1, 1}) {
			Vec3 apex = center.add(v.scale(side * radius * 1.3));
			for (int i = 0; i < rim.length; ++i) {
				if (textured)
					face(buffer, pose, apex, rim[i], rim[(i + 1) % rim.length], apex,
							0.34F, 0.12F, 0.65F, alpha * 0.7F);
				else {
					edge(buffer, pose, apex, rim[i], radius * 0.05, alpha, 2);
					edge(buffer, pose, rim[i], rim[(i + 1) % rim.length], radius * 0.035, alpha, 2);
				}
			}
		}
	}

	private static void vertigo(BufferBuilder buffer, Matrix4f pose, Vec3 center, Vec3 u, Vec3 v, Vec3 normal,
								  double span, float age, float alpha, boolean textured, int stride) {
		// Skips degenerate or invisible emblems before any per-ring work.
		if (span < 1.0e-3 || alpha <= 0.0F)
			return;
		for (int ring = 0; ring < 3; ++ring) {
			// Three triangles tilted -0.72, 0 and 0.72 radians about u; even and odd rings spin in
			// opposite directions at different rates.
			double tilt = (ring - 1) * 0.72;
			double angle = age * (ring % 2 == 0 ? 0.055 : -0.075) + ring * 1.3;
			Vec3 vertical = v.scale(Math.cos(tilt)).add(normal.scale(Math.sin(tilt)));
			Vec3 offAxis = normal.scale(Math.cos(tilt)).subtract(v.scale(Math.sin(tilt)));
			Vec3 along = u.scale(Math.cos(angle)).add(vertical.scale(Math.sin(angle)));
			Vec3 side = vertical.scale(Math.cos(angle)).subtract(u.scale(Math.sin(angle)));
			Vec3 axis = center.add(offAxis.scale((ring - 1) * span * 0.18));
			double size = span * (0.80 + ring * 0.13);
			Vec3[] points = new Vec3[3];
			for (int i = 0; i < points.length; ++i) {
				double theta = i * Math.PI * 2.0 / 3.0 + 0.35;
				points[i] = axis.add(along.scale(Math.cos(theta) * size)).add(side.scale(Math.sin(theta) * size));
			}
			for (int side2 = 0; side2 < 3; ++side2) {
				Vec3 a = points[side2], b = points[(side2 + 1) % 3];
				// Each side is split into eighths and only the first six are drawn, so 75 percent
				// of every side shows; at stride 2 the segments double in length and cover the
				// same span.
				for (int j = 0; j < 8; j += stride) {
					if (j >= 6)
						continue;
					double f0 = j / 8.0, f1 = (j + stride) / 8.0;
					Vec3 outer0 = a.lerp(b, f0), outer1 = a.lerp(b, f1);
					Vec3 inner0 = outer0.lerp(axis, 0.10), inner1 = outer1.lerp(axis, 0.10);
					if (textured) {
						face(buffer, pose, outer0, outer1, inner1, inner0, 0.22F, 0.065F, 0.48F, alpha * 0.72F);
					} else {
						edge(buffer, pose, outer0, outer1, size * 0.014, alpha, 2);
						edge(buffer, pose, inner0, inner1, size * 0.007, alpha * 0.8F, 2);
						// Lights an inner highlight on a travelling pair of segments; the absolute
						// value keeps the index non-negative when a mirrored palm passes a negated
						// age.
						if ((j + (int) Math.abs(age)) % 8 < 2)
							line(buffer, pose, inner0, inner1, size * 0.014, 0.25F, 1.0F, 0.75F, alpha * 0.8F);
					}
				}
				seed(buffer, pose, points[side2], along, side, offAxis, size * 0.065, alpha, textured);
			}
		}
		// A further seed orbits the centre on an ellipse, 0.28 by 0.22 of span.
		double stationAngle = age * 0.08;
		Vec3 station = center.add(u.scale(Math.cos(stationAngle) * span * 0.28)).add(v.scale(Math.sin(stationAngle) * span * 0.22));
		seed(buffer, pose, station, u, v, normal, span * 0.12, alpha, textured);
	}

	/**
	 * Blade running along vertical that curls out along normal with the square of progress; its
	 * width follows sin(f·π), so it is zero at both ends.
	 */
	private static void vane(BufferBuilder buffer, Matrix4f pose, Vec3 root, Vec3 u, Vec3 vertical, Vec3 normal,
									double size, double sweep, double thickness, float age, float alpha,
									boolean textured, int stride) {
		Vec3 prevA = null, prevB = null, prevSpine = null;
		// Samples 25 points, or 13 at stride 2, each joined to the previous one.
		for (int s = 0; s <= 24; s += stride) {
			double f = s / 24.0;
			double local = thickness * Math.sin(f * Math.PI);
			Vec3 spine = root.add(vertical.scale(size * f)).add(normal.scale(sweep * f * f))
					.add(u.scale(Math.sin(f * Math.PI) * sweep * 0.25));
			Vec3 a = spine.subtract(u.scale(local)), b = spine.add(u.scale(local));
			Vec3 spine2 = spine.subtract(normal.scale(local * 0.35));
			if (prevA != null) {
				if (textured) {
					// Two faces per step meet at a spine pulled slightly back along normal, giving
					// the blade a shallow ridge.
					face(buffer, pose, prevA, a, spine2, prevSpine, 0.23F, 0.68F, 0.51F, alpha * 0.40F);
					face(buffer, pose, prevSpine, spine2, b, prevB, 0.62F, 0.92F, 0.81F, alpha * 0.36F);
				} else {
					edge(buffer, pose, prevA, a, thickness * 0.065, alpha, 3);
					edge(buffer, pose, prevB, b, thickness * 0.065, alpha, 3);
					edge(buffer, pose, prevSpine, spine2, thickness * 0.025, alpha * 0.60F,
							3);
				}
			}
			prevA = a; prevB = b; prevSpine = spine2;
		}
	}

	/**
	 * Ribbon running length along run and rising by rise, bowing sideways up to 1.6 widths at its
	 * middle.
	 */
	private static void windPath(BufferBuilder buffer, Matrix4f pose, Vec3 root, Vec3 run, Vec3 side,
								   double length, double rise, double width, float age, float alpha,
								   boolean textured, int stride) {
		Vec3 prevA = null, prevB = null;
		for (int i = 0; i <= 32; i += stride) {
			double f = i / 32.0;
			// The cross-section twists between side and up along the ribbon and drifts with age,
			// so the ribbon appears to roll.
			double crest = f * 2.2 + age * 0.028;
			double section = width * Math.sin(f * Math.PI);
			Vec3 center = root.add(run.scale(length * f))
					.add(side.scale(Math.sin(f * Math.PI) * width * 1.6))
					.add(0.0, rise * f + 0.08 * Math.sin(f * Math.PI), 0.0);
			Vec3 normal = side.scale(Math.cos(crest)).add(Y.scale(Math.sin(crest)));
			Vec3 a = center.add(normal.scale(section)), b = center.subtract(normal.scale(section));
			if (prevA != null) {
				if (textured)
					face(buffer, pose, prevA, prevB, b, a, 0.42F, 0.86F, 0.69F, alpha * 0.28F);
				else {
					edge(buffer, pose, prevA, a, width * 0.045, alpha, 3);
					edge(buffer, pose, prevB, b, width * 0.045, alpha, 3);
				}
			}
			prevA = a; prevB = b;
		}
	}

	/**
	 * Kind 2 draws a small vertigo emblem, and any other kind three swept vanes with gust marks.
	 */
	private static void newPalm(BufferBuilder buffer, Matrix4f pose, Vec3 center, Vec3 right, Vec3 up,
									  Vec3 forward, float age, float alpha, int kind, int tier, boolean textured,
									  int stride) {
		double form = HellfireShape.smooth(age / 5.0F);
		double split = AfflictionShape.opening(age);
		if (kind == 2) {
			vertigo(buffer, pose, center.add(up.scale(0.15)), right, up, forward, 0.135 * form,
					age * (center.subtract(palmOrigin).dot(right) < 0.0 ? -1 : 1), alpha, textured, stride);
			return;
		}
		for (int finger = 0; finger < 3; ++finger) {
			Vec3 base = center.add(right.scale((finger - 1) * 0.065)).add(up.scale(0.025 + finger * 0.025));
			// Outer vanes splay 0.34 along right and their sweep fans out sideways as well as
			// forward.
			Vec3 vertical = up.scale(0.92).add(right.scale((finger - 1) * 0.34));
			Vec3 span = forward.scale(0.80).add(right.scale((finger - 1) * 0.40));
			vane(buffer, pose, base, right, vertical, span, (0.23 + finger * 0.035) * form,
					(0.08 + split * 0.08) * form, 0.020 * form, age, alpha, textured, stride);
		}
		if (!textured) {
			for (int seat = 0; seat <= tier; ++seat) {
				Vec3 point = center.add(right.scale((seat - tier * 0.5) * 0.045)).add(up.scale(-0.075));
				edge(buffer, pose, point, point.add(up.scale(0.030)), 0.004, alpha, 3);
			}
			for (int side : new int[] {-1, 1}) {
				Vec3 anchor = center.add(right.scale(side * 0.11)).add(up.scale(-0.02));
				Vec3 gust = anchor.add(forward.scale(0.14));
				edge(buffer, pose, anchor, gust, 0.005, alpha * 0.75F, 3);
				// Each side's bead travels along its gust line once per 1/0.06, about 17 ticks,
				// the two sides half a cycle apart.
				double phase = (age * 0.060 + (side + 1) * 0.25) % 1.0;
				glow(buffer, pose, anchor.lerp(gust, phase), right, up, 0.018, 0.76F, 1.0F, 0.91F, alpha);
			}
		}
	}

	private static void galeCast(BufferBuilder buffer, Matrix4f pose, Vec3 origin, Vec3 right, Vec3 forward,
								   float age, float alpha, boolean textured, int stride) {
		double form = HellfireShape.smooth(age / 5.0F);
		double hands = AfflictionShape.opening(age);
		for (int side : new int[] {-1, 1}) {
			// Each column starts beside the hips, widening with the opening, and climbs 2.05 while
			// drifting 0.65 backward.
			Vec3 start = origin.add(right.scale(side * (0.38 + 0.14 * hands))).add(0.0, 0.12, 0.0);
			windPath(buffer, pose, start, forward.scale(-1.0), right, 0.65 * form, 2.05 * form,
					0.11 * form, age, alpha, textured, stride);
			if (!textured)
				for (int mark = 0; mark < 4; mark += stride) {
					// Chevrons climb along the unscaled straight rise of the column, four per side
					// or two at stride 2, fading with sin(rise·π).
					double rise = (age * 0.035 + mark * 0.25) % 1.0;
					Vec3 crest = start.add(0.0, 2.05 * rise, 0.0).add(forward.scale(-0.65 * rise));
					Vec3 barb = crest.add(0.0, 0.09, 0.0);
					edge(buffer, pose, crest.add(right.scale(-0.045)), barb, 0.009,
							alpha * (float) Math.sin(rise * Math.PI), 3);
					edge(buffer, pose, barb, crest.add(right.scale(0.045)), 0.009,
							alpha * (float) Math.sin(rise * Math.PI), 3);
				}
		}
	}

	private static void speedAura(BufferBuilder buffer, Matrix4f pose, Vec3 origin, Vec3 velocity, int tier,
									 float age, float alpha, boolean textured, int stride) {
		// Wake length comes from horizontal speed in blocks per tick; the ribbons trail opposite
		// the motion.
		double speed = velocity.horizontalDistance();
		double length = AfflictionShape.wakeLength(speed);
		Vec3 trailing = new Vec3(-velocity.x, 0.0, -velocity.z).normalize();
		Vec3 side = trailing.cross(Y).normalize();
		// When the entity is not moving horizontally the trailing direction is zero and so is
		// side, so X is used instead.
		if (side.lengthSqr() < 0.01)
			side = X;
		if (length > 0.0) {
			for (int sideSign : new int[] {-1, 1})
				windPath(buffer, pose,
						origin.add(side.scale(sideSign * 0.20)).add(0.0, 0.82 + (sideSign > 0 ? 0.22 : 0.0), 0.0),
						trailing, side, length * (sideSign > 0 ? 0.85 : 1.0), -0.15, 0.07, age,
						alpha * 0.65F, textured, stride);
		}
		if (!textured)
			for (int sideSign : new int[] {-1, 1}) {
				// Draws tier + 1 filaments per side, stepped by stride, pointing back along the
				// wake while moving and dimly forward along +Z when still.
				for (int filament = 0; filament <= tier; filament += stride) {
					Vec3 anchor = origin.add(side.scale(sideSign * (0.24 + filament * 0.025)))
							.add(0.0, 0.12 + filament * 0.04, 0.0);
					Vec3 below = length > 0.0 ? trailing.scale(-0.08) : Z.scale(0.05);
					edge(buffer, pose, anchor, anchor.add(below), 0.007, alpha * (length > 0.0 ? 0.50F : 0.20F),
							3);
				}
			}
	}

	public static void firstPerson(PoseStack poseStack, float age) {
		Minecraft mc = Minecraft.getInstance();
		// Only draws during the 32-tick gesture window and only while the local player has a
		// cached cast.
		if (mc.player == null || age < 0.0F || age >= 32.0F)
			return;
		Cast cast = latest(mc.player.getUUID());
		if (cast == null)
			return;
		float alpha = AfflictionShape.gesture(age);
		int stride = detail();
		// Palms are placed in camera space here, so their sides are measured from the view origin.
		palmOrigin = Vec3.ZERO;
		for (boolean textured : new boolean[] {true, false}) {
			// First-person passes disable depth testing so the palms draw over the world.
			begin(true, textured);
			try {
				BufferBuilder buffer = Tesselator.getInstance().begin(
						PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
				for (int side : new int[] {-1, 1}) {
					// Palm centres sit 0.06 up and 0.08 forward of the authored hand position.
					Vec3 point = hand(age, side).add(0.0, 0.06, -0.08);
					palm(buffer, poseStack.last().pose(), point, X, Y, Z, age, alpha, cast.kind(), cast.tier(),
							textured, stride);
				}
				draw(buffer);
			} finally { end(); }
		}
	}

	private static void quad(BufferBuilder buffer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
							 TextureAtlasSprite sprite, float red, float green, float blue, float alpha) {
		// Maps a, b, c and d to the sprite's bottom-left, bottom-right, top-right and top-left
		// corners.
		vertex(buffer, pose, a, sprite.getU0(), sprite.getV1(), red, green, blue, alpha);
		vertex(buffer, pose, b, sprite.getU1(), sprite.getV1(), red, green, blue, alpha);
		vertex(buffer, pose, c, sprite.getU1(), sprite.getV0(), red, green, blue, alpha);
		vertex(buffer, pose, d, sprite.getU0(), sprite.getV0(), red, green, blue, alpha);
	}

	private static void edge(BufferBuilder buffer, Matrix4f pose, Vec3 from, Vec3 to, double width,
							 float alpha, int kind) {
		// Tint per kind: kind 0 red, kind 1 amber, kind 2 violet, kind 3 pale cyan; kind 0 gives
		// (1.0, 0.10, 0.075).
		float red = kind == 2 ? 0.68F : kind == 3 ? 0.58F : 1.0F;
		float green = kind == 0 ? 0.10F : kind == 1 ? 0.65F : kind == 2 ? 0.42F : 1.0F;
		float blue = kind == 0 ? 0.075F : kind == 1 ? 0.12F : 1.0F;
		// Three stacked strips: a dim halo 3.2 times as wide, the coloured core, and a near-white
		// centre line a fifth of the width.
		line(buffer, pose, from, to, width * 3.2, red * 0.60F, green * 0.60F, blue, alpha * 0.22F);
		line(buffer, pose, from, to, width, red, green, blue, alpha * 0.85F);
		line(buffer, pose, from, to, width * 0.20, 1.0F, kind == 0 ? 0.92F : 0.88F, 1.0F, alpha * 0.72F);
	}

	private static void spark(BufferBuilder buffer, Matrix4f pose, Vec3 center, Vec3 right, Vec3 up,
							  double size, float alpha, int kind) {
		glow(buffer, pose, center, right, up, size * 2.5, kind == 0 ? 1.0F : 0.40F,
				kind == 0 ? 0.35F : 0.95F, 0.12F, alpha * 0.20F);
		glow(buffer, pose, center, right, up, size, 1.0F, 0.97F, 0.72F, alpha);
	}

	private static void face(BufferBuilder buffer, Matrix4f pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
							 float red, float green, float blue, float alpha) {
		// Looks up the quartz block's particle sprite on the block atlas on each call; texture
		// binds that atlas for the textured pass.
		TextureAtlasSprite sprite = Minecraft.getInstance().getModelManager().getBlockStateModelSet()
				.getParticleMaterial(Blocks.QUARTZ_BLOCK.defaultBlockState()).sprite();
		quad(buffer, pose, a, b, c, d, sprite, red, green, blue, alpha);
	}

	private static void begin(boolean firstPerson, boolean textured) {
		if (textured)
			texture(firstPerson);
		else
			begin(firstPerson);
	}

	/**
	 * Textured pass: normal alpha blending on the block atlas, with no depth writes and no culling
	 * so both sides of the faces show.
	 */
	private static void texture(boolean firstPerson) {
		LegacyRenderSystem.enableBlend();
		LegacyRenderSystem.defaultBlendFunc();
		if (firstPerson)
			LegacyRenderSystem.disableDepthTest();
		else
			LegacyRenderSystem.enableDepthTest();
		LegacyRenderSystem.depthMask(false);
		LegacyRenderSystem.disableCull();
		LegacyRenderSystem.setShader(() -> "position_tex_color");
		LegacyRenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
		LegacyRenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
	}

	private static void line(BufferBuilder buffer, Matrix4f pose, Vec3 from, Vec3 to, double width,
							 float red, float green, float blue, float alpha) {
		// Skips zero-length or invisible lines before building a basis.
		Vec3 lengthAxis = to.subtract(from);
		if (lengthAxis.lengthSqr() < 1.0e-10 || alpha <= 0.0F)
			return;
		// Positions are camera-relative, so the midpoint is the view direction and the cross
		// product gives a width axis facing the camera; a line aimed at the camera falls back to
		// crossing with Y.
		Vec3 sideAxis = lengthAxis.cross(from.add(to).scale(0.5)).normalize();
		if (sideAxis.lengthSqr() < 0.01)
			sideAxis = lengthAxis.cross(Y).normalize();
		Vec3 side = sideAxis.scale(width);
		vertex(buffer, pose, from.subtract(side), 0.0F, 0.5F, red, green, blue, alpha);
		vertex(buffer, pose, from.add(side), 1.0F, 0.5F, red, green, blue, alpha);
		vertex(buffer, pose, to.add(side), 1.0F, 0.5F, red, green, blue, alpha);
		vertex(buffer, pose, to.subtract(side), 0.0F, 0.5F, red, green, blue, alpha);
	}

	private static void glow(BufferBuilder buffer, Matrix4f pose, Vec3 center, Vec3 right, Vec3 up,
							 double size, float red, float green, float blue, float alpha) {
		// Corners go bottom-left, bottom-right, top-right, top-left, with UVs covering the full
		// glow texture.
		for (int i = 0; i < 4; ++i) {
			boolean left = i == 0 || i == 3;
			boolean top = i >= 2;
			Vec3 point = center.add(right.scale((left ? -0.5 : 0.5) * size))
					.add(up.scale((top ? 0.5 : -0.5) * size));
			vertex(buffer, pose, point, left ? 0.0F : 1.0F, top ? 0.0F : 1.0F, red, green, blue, alpha);
		}
	}

	private static void vertex(BufferBuilder buffer, Matrix4f pose, Vec3 point, float u, float v,
							   float red, float green, float blue, float alpha) {
		// Alpha is clamped because callers pass products such as alpha·sin(phase·π) that can fall
		// outside 0..1.
		buffer.addVertex(pose, (float) point.x, (float) point.y, (float) point.z)
				.setUv(u, v).setColor(red, green, blue, Math.clamp(alpha, 0.0F, 1.0F));
	}

	private static void draw(BufferBuilder buffer) {
		// Uploads only when build returns a mesh, so a pass that added no vertices draws nothing.
		MeshData mesh = buffer.build();
		if (mesh != null)
			BufferUploader.drawWithShader(mesh);
	}

	/**
	 * Glow pass: additive SRC_ALPHA, ONE blending with the glow texture, so overlapping lines
	 * brighten.
	 */
	private static void begin(boolean firstPerson) {
		LegacyRenderSystem.enableBlend();
		LegacyRenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
				GlStateManager.DestFactor.ONE);
		if (firstPerson)
			LegacyRenderSystem.disableDepthTest();
		else
			LegacyRenderSystem.enableDepthTest();
		LegacyRenderSystem.depthMask(false);
		LegacyRenderSystem.disableCull();
		LegacyRenderSystem.setShader(() -> "position_tex_color");
		LegacyRenderSystem.setShaderTexture(0, GLOW);
		LegacyRenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
	}

	/**
	 * Restores the shader colour, depth test, depth writes, culling and default blending, then
	 * turns blending off, after both kinds of pass.
	 */
	private static void end() {
		LegacyRenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		LegacyRenderSystem.enableDepthTest();
		LegacyRenderSystem.depthMask(true);
		LegacyRenderSystem.enableCull();
		LegacyRenderSystem.defaultBlendFunc();
		LegacyRenderSystem.disableBlend();
	}
}
