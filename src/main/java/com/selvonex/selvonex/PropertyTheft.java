/*
 * Runs the server side of a borrowing power. A player inspects what they aim at (an entity, a
 * block, the sun or moon, or themselves) and gets a list of offers, takes one into one of two loan
 * slots, then hands it to a recipient, recalls it or returns it. Per-player `State` lives in a
 * static map keyed by UUID, and `LOANS` is a flat immutable snapshot of every filled slot that
 * most queries read. `request` is the entry point for client actions, and `tick` expires loans,
 * finishes pending borrows and pushes JSON snapshots to clients. When a different
 * `MinecraftServer` is seen, all state is reset.
 */
package com.selvonex.selvonex;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.selvonex.selvonex.client.TheftClient;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PropertyTheft {
    /**
     * Action codes carried by `TheftRequest.action()`. `request` drops anything outside 0..12, and
     * `ACTIVATE_SLOT` reuses the request's selection as a slot index (0 or 1).
     */
    public static final int INSPECT = 0, STEAL = 1, GIVE = 2, SELF = 3, SWAP = 4, RECALL = 5, RETURN = 6, SNAP = 7,
            USE_HELD = 8, RELEASE = 9, ACTIVATE_SLOT = 10, INSPECT_SELF = 11, STEAL_SELF = 12;

    /**
     * Per-player theft state. `selected` is only ever 0 or 1 and flips by `1 - selected`. `offers`
     * is the last inspected list, and steal requests index into it.
     */
    public static final class State {
        public final TheftLoan[] slots = new TheftLoan[2];
        public int selected;
        /**
         * Starts far in the past so the first throttled request passes the two-tick gap check,
         * since now - (-100) is at least 2.
         */
        long lastRequest = -100;
        /**
         * Stamped from the global `serial` only when the offer signature changes. The client
         * echoes it back so a steal aimed at a stale list can be refused.
         */
        long revision;
        boolean inspectSelf;
        List<Offer> offers = List.of();
        /**
         * Offer identities joined with ';', compared on each inspection to decide whether
         * `revision` must advance.
         */
        String signature = "";
        /**
         * A delayed steal. `tick` completes it once its finish tick arrives, provided the same
         * offer is still on offer.
         */
        Pending pending;

        /**
         * The loan in the selected slot, or null when that slot is empty.
         */
        public TheftLoan current() { return slots[selected]; }
    }

    /**
     * One stealable candidate. `source` holds the entity UUID for entity offers, `block` holds the
     * position for block offers, and both are null for the sun and moon.
     */
    public record Offer(TheftTrait trait, String dimension, UUID source, BlockPos block, String state, String ability, String title) {
        public Offer {
            // Flattens line breaks and caps the title at 96 characters, so a 120-character name
            // keeps only its first 96.
            title = title.replace('\n', ' ').replace('\r', ' ');
            if (title.length() > 96) title = title.substring(0, 96);
        }

        /**
         * Leaves out `state` and `title`, so a block whose properties change keeps the same
         * identity. This string is also what a pending borrow is matched against in `tick`.
         */
        public String identity() { return trait + "/" + dimension + "/" + source + "/" + block + "/" + ability; }
    }

    /**
     * An offer being borrowed and the game tick at which `tick` should call `take` for it.
     */
    private record Pending(Offer offer, long finish) {}

    /**
     * Insertion-ordered, so `refreshLoans` and `discardSpent` walk players in the order their
     * state was first created.
     */
    private static final Map<UUID, State> STATES = new LinkedHashMap<>();
    /**
     * The server last seen by `request`, `take` or `tick`. A change triggers escrow start-up, and
     * in `tick` a full reset.
     */
    private static MinecraftServer server;
    /**
     * Global counter shared by all players, so every new revision is larger than any issued
     * before.
     */
    private static long serial;
    /**
     * Holds the ability id only while `invoke` runs, which lets `casting` tell a borrowed cast
     * from the owner's own use.
     */
    private static final ThreadLocal<String> INVOCATION = new ThreadLocal<>();

    private PropertyTheft() {}

    /**
     * Creates an empty state on first use. The read-only queries below use `STATES.get` instead,
     * so they never create entries.
     */
    public static State state(ServerPlayer player) { return STATES.computeIfAbsent(player.getUUID(), id -> new State()); }

    /**
     * Readers get this snapshot, not the live slots. It only changes when `refreshLoans` rebuilds
     * it or a reset empties it.
     */
    private static volatile List<TheftLoan> LOANS = List.of();
    /**
     * Re-entrancy guard for `discardSpent`, which can be reached again through `returnSlot` and
     * `give`.
     */
    private static boolean discardingSpent;

    public static List<TheftLoan> loans() { return LOANS; }

    /**
     * Collects every non-null slot of every player in map order, then publishes an immutable copy
     * in one volatile write.
     */
    public static void refreshLoans() {
        ArrayList<TheftLoan> all = new ArrayList<>();
        for (State state : STATES.values()) for (TheftLoan loan : state.slots) if (loan != null) all.add(loan);
        LOANS = List.copyOf(all);
    }

    /**
     * Linear search of the server's levels by dimension string. Returns null before any server is
     * known or when nothing matches.
     */
    public static ServerLevel level(String dimension) {
        if (server == null) return null;
        for (ServerLevel level : server.getAllLevels()) if (TheftPlatform.dimension(level).equals(dimension)) return level;
        return null;
    }

    public static Entity entity(String dimension, UUID id) {
        if (id == null) return null;
        ServerLevel level = level(dimension);
        return level == null ? null : level.getEntity(id);
    }

    /**
     * Online players are checked first, then `EnemyActors` is asked for a borrower that is not in
     * the player list.
     */
    public static Entity borrower(TheftLoan loan) {
        if (server == null) return null;
        ServerPlayer player = server.getPlayerList().getPlayer(loan.borrower);
        return player != null ? player : EnemyActors.find(loan.borrower);
    }

    public static boolean liveItem(UUID id) { return loans().stream().anyMatch(loan -> loan.id.equals(id)); }

    /**
     * The client delegates to `TheftClient`. The server returns the bound copy for the first ITEM
     * loan whose recipient is this entity, building and marking it with "<id>:bound" on first use
     * unless the loan is spent. Returns null when the entity holds no borrowed item.
     */
    public static ItemStack virtualItem(LivingEntity entity) {
        if (entity.level().isClientSide()) return TheftClient.virtualItem(entity);
        for (TheftLoan loan : loans()) {
            if (loan.trait == TheftTrait.ITEM && entity.getUUID().equals(loan.recipient)) {
                if (loan.bound.isEmpty() && !loan.spent) loan.bound = TheftPlatform.mark(TheftPlatform.boundCopy(loan.item), loan.id + ":bound");
                return loan.bound;
            }
        }
        return null;
    }

    /**
     * Checks whether the player is the source of an ABILITY loan for this ability, so the owner
     * cannot use what was taken. It also tells them why with an overlay message.
     */
    public static boolean blocked(ServerPlayer player, String ability) {
        boolean locked = loans().stream().anyMatch(loan -> loan.trait == TheftTrait.ABILITY && player.getUUID().equals(loan.source) && loan.ability.equals(ability));
        if (locked) player.sendOverlayMessage(Component.literal("This ability is currently borrowed. It returns when the loan ends."));
        return locked;
    }

    /**
     * Only looks at this player's own slots, and ignores whether the loan currently has a
     * recipient.
     */
    public static boolean borrowed(ServerPlayer player, String ability) {
        State state = STATES.get(player.getUUID());
        if (state == null) return false;
        for (TheftLoan loan : state.slots) if (loan != null && loan.trait == TheftTrait.ABILITY && loan.ability.equals(ability)) return true;
        return false;
    }

    /**
     * Like `borrowed`, but the loan must also be assigned back to this player, which `invoke` and
     * `special` do by setting the recipient.
     */
    public static boolean borrowedActive(ServerPlayer player, String ability) {
        State state = STATES.get(player.getUUID());
        if (state == null) return false;
        for (TheftLoan loan : state.slots) if (loan != null && loan.trait == TheftTrait.ABILITY && loan.ability.equals(ability)
                && player.getUUID().equals(loan.recipient)) return true;
        return false;
    }

    /**
     * True only during the `invoke` call for this same ability, because `INVOCATION` is cleared in
     * its finally block.
     */
    public static boolean casting(ServerPlayer player, String ability) { return ability.equals(INVOCATION.get()) && borrowed(player, ability); }
    /**
     * A slot counts as holding the jet while its `jetUntil` tick is not yet past. `renewJet`
     * pushes that 10 ticks ahead, so the jet lapses about half a second after renewals stop.
     */
    public static boolean jetHeld(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        if (state == null) return false;
        for (TheftLoan loan : state.slots) if (loan != null && loan.ability.equals("frostfire.jet")
                && loan.jetUntil >= player.level().getGameTime()) return true;
        return false;
    }
    public static void renewJet(ServerPlayer player) { TheftLoan loan = state(player).current(); if (loan != null) loan.jetUntil = player.level().getGameTime() + 10; }
    /**
     * Pushes the borrower's cooldown onto the original owner for each slot holding this ability,
     * so long as that owner is found as a `ServerPlayer` in the loan's dimension.
     */
    public static void committed(ServerPlayer player, String ability, long finish) {
        State state = STATES.get(player.getUUID());
        if (state == null) return;
        for (TheftLoan loan : state.slots) if (loan != null && loan.trait == TheftTrait.ABILITY && loan.ability.equals(ability)) {
            Entity entity = entity(loan.dimension, loan.source);
            if (entity instanceof ServerPlayer source) TheftPlatform.cooldown(source, ability, finish);
        }
    }

    /**
     * "maintain" is true while any slot is filled. "sun" and "moon" are true when the snapshot has
     * a loan of that trait borrowed by this player. Any other key is false.
     */
    public static boolean activity(ServerPlayer player, String key) {
        if (key.equals("creature_flight")) return TheftCreatureAbilities.flying(player);
        return key.equals("maintain") ? STATES.containsKey(player.getUUID()) && Arrays.stream(state(player).slots).anyMatch(Objects::nonNull)
                : (key.equals("sun") || key.equals("moon")) && loans().stream().anyMatch(loan -> loan.borrower.equals(player.getUUID())
                && loan.trait == (key.equals("sun") ? TheftTrait.SUN : TheftTrait.MOON));
    }
    /**
     * On the server the sun counts as missing while any SUN loan exists for this dimension.
     * `moonMissing` does the same for MOON.
     */
    public static boolean sunMissing(Level level) { if (level.isClientSide()) return TheftClient.sunMissing(level); String dimension = TheftPlatform.dimension(level); return loans().stream().anyMatch(loan -> loan.trait == TheftTrait.SUN && loan.dimension.equals(dimension)); }
    public static boolean moonMissing(Level level) { if (level.isClientSide()) return TheftClient.moonMissing(level); String dimension = TheftPlatform.dimension(level); return loans().stream().anyMatch(loan -> loan.trait == TheftTrait.MOON && loan.dimension.equals(dimension)); }
    /**
     * These traits can only be stolen when the advanced-stealing setting is on, which `stealable`
     * checks.
     */
    public static boolean advanced(TheftTrait trait) { return Set.of(TheftTrait.SOUND_ABSORB, TheftTrait.RESONANCE, TheftTrait.VOICE,
            TheftTrait.FOOTSTEP, TheftTrait.LAST_SOUND, TheftTrait.SHADOW, TheftTrait.BREATH, TheftTrait.SCENT, TheftTrait.SPIN).contains(trait); }
    private static boolean stealable(TheftTrait trait) { return enabled(trait) && (!advanced(trait) || PowerSettings.b("theft.general.advanced_stealing")); }

    /**
     * Mirrors the keys of `activity`: it stops creature flight, returns every loan, or returns
     * only the sun or moon slots.
     */
    public static void stop(ServerPlayer player, String key) {
        if (key.equals("creature_flight")) { TheftCreatureAbilities.stopFlight(player); return; }
        if (key.equals("maintain")) { releaseAll(player); return; }
        if (!(key.equals("sun") || key.equals("moon"))) return;
        State state = STATES.get(player.getUUID());
        if (state == null) return;
        for (int i = 0; i < 2; i++) if (state.slots[i] != null && state.slots[i].trait == (key.equals("sun") ? TheftTrait.SUN : TheftTrait.MOON)) returnSlot(player, state, i, false);
    }
    private static void hint(ServerPlayer player, String message) { player.sendSystemMessage(ControlHints.component(message), true); }
    private static void message(ServerPlayer player, String value) { player.sendSystemMessage(Component.literal(value), true); }

    /**
     * Rejects the thief itself, black holes, dead entities, and players in creative or spectator
     * mode, then defers to the per-power target settings.
     */
    public static boolean allowedTarget(ServerPlayer thief, Entity target) {
        return target != thief && !(target instanceof BlackHoleEntity) && target.isAlive()
                && (!(target instanceof Player player) || (!player.isCreative() && !player.isSpectator()))
                && PowerSettings.target("theft", target, thief.getUUID());
    }

    /**
     * Ray-casts blocks out to the configured range, then tests each entity near the swept look
     * path against a bounding box grown by 0.2. An entity wins only if its hit point is nearer
     * than the block hit. For example, with a wall at 10 blocks and a mob at 6, the mob is
     * returned.
     */
    public static HitResult aim(ServerPlayer player) {
        double range = PowerSettings.d("theft.steal.range");
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));
        BlockHitResult block = player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        // On a block miss the hit location is the end of the ray, so `best` starts at range
        // squared and any entity hit inside the range can win.
        double best = eye.distanceToSqr(block.getLocation());
        Entity result = null;
        Vec3 point = null;
        for (Entity entity : player.level().getEntities(player, player.getBoundingBox().expandTowards(player.getLookAngle()
                .scale(range)).inflate(1), candidate -> candidate.isAlive() && !candidate.isSpectator())) {
            Optional<Vec3> hit = entity.getBoundingBox().inflate(0.2).clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < best) {
                best = eye.distanceToSqr(hit.get());
                result = entity;
                point = hit.get();
            }
        }
        // The chosen entity is passed through `sourceEntity`, so the result may name a different
        // entity than the one whose box was hit.
        return result == null ? block : new EntityHitResult(TheftCreatureAbilities.sourceEntity(result), point);
    }

    /**
     * The same property counts as already out when a loan not yet retired matches trait, source
     * entity, source block, dimension and ability.
     */
    private static boolean sourceBusy(Offer offer) {
        return loans().stream().anyMatch(loan -> !loan.sourceRetired && loan.trait == offer.trait
                && Objects.equals(loan.source, offer.source) && Objects.equals(loan.sourceBlock, offer.block)
                && loan.dimension.equals(offer.dimension) && loan.ability.equals(offer.ability));
    }

    /**
     * Maps a trait to its settings key. A key with no definition counts as enabled, and the
     * catalogue must agree either way.
     */
    private static boolean enabled(TheftTrait trait) {
        String key = trait == TheftTrait.SUN ? "theft.sun.enabled" : trait == TheftTrait.MOON ? "theft.moon.enabled"
                : trait == TheftTrait.ITEM ? "theft.item.enabled" : trait == TheftTrait.ABILITY ? "theft.ability.enabled"
                : "theft.traits." + trait.name().toLowerCase() + "_enabled";
        return (!PowerSettings.DEFINITIONS.containsKey(key) || PowerSettings.b(key)) && TheftCatalogue.enabled(trait);
    }
    /**
     * A value of 0 means no limit. The global and trait-specific limits combine as the smaller
     * non-zero value, then `effectTicks` caps the result. Global 1200 and specific 600 give 600,
     * and with `effectTicks` 200 the answer becomes 200. All three at 0 gives 0, which means
     * unlimited.
     */
    public static int duration(TheftLoan loan) {
        int global = PowerSettings.i(loan.trait == TheftTrait.SUN ? "theft.sun.duration_ticks"
                : loan.trait == TheftTrait.MOON ? "theft.moon.duration_ticks" : "theft.maintain.duration_ticks");
        String extension = "theft." + loan.trait.name().toLowerCase() + ".duration_ticks";
        int specific = PowerSettings.DEFINITIONS.containsKey(extension) ? PowerSettings.i(extension) : 0;
        int result = specific == 0 ? global : global == 0 ? specific : Math.min(global, specific);
        return loan.effectTicks > 0 ? result == 0 ? loan.effectTicks : Math.min(result, loan.effectTicks) : result;
    }

    /**
     * Drops the property list after '[' and folds variants (waxed, wet sponge, filled cauldrons)
     * onto one material. A water cauldron at any level therefore compares equal to an empty
     * cauldron.
     */
    private static String materialIdentity(String state) {
        return state.split("\\[", 2)[0].replace(":waxed_", ":").replace(":wet_sponge", ":sponge")
                .replace(":water_cauldron", ":cauldron").replace(":lava_cauldron", ":cauldron")
                .replace(":powder_snow_cauldron", ":cauldron");
    }
    /**
     * Used to notice when a source or recipient block was replaced by another material, while
     * ignoring property changes such as fill level or facing.
     */
    private static boolean sameBlock(String left, String right) { return materialIdentity(left).equals(materialIdentity(right)); }

    public static List<Offer> offers(ServerPlayer player) { return offers(player, false); }
    /**
     * Builds offers from one of three cases: an entity target, a block target, or open sky. The
     * whole list is then filtered against the current loans.
     */
    public static List<Offer> offers(ServerPlayer player, boolean inspectSelf) {
        ArrayList<Offer> result = new ArrayList<>();
        String dimension = TheftPlatform.dimension(player.level());
        // Self-inspection uses the player as the hit and skips `allowedTarget`, which would
        // otherwise refuse the thief itself.
        HitResult hit = inspectSelf ? new EntityHitResult(player) : aim(player);
        if (hit instanceof EntityHitResult entityHit && (inspectSelf || allowedTarget(player, entityHit.getEntity()))) {
            Entity entity = entityHit.getEntity();
            String name = entity.getName().getString();
            if (entity instanceof ServerPlayer source) {
                // A player target offers each catalogued ability whose power prefix (the id text
                // before the first '.') the source owns and whose setting is enabled.
                for (TheftAbilities.Entry entry : TheftAbilities.ALL.values()) if (PowerTransfer.owned(source)
                        .contains(entry.id().substring(0, entry.id().indexOf('.'))) && PowerSettings.b(entry.id() + ".enabled"))
                    result.add(new Offer(TheftTrait.ABILITY, dimension, entity.getUUID(), null, "", entry.id(), entry.name() + " · " + name));
                // The main hand is offered only when it is not empty, not already backed by a
                // virtual item, serializable and not carrying a marker. The off hand skips the
                // virtual-item check.
                if (!TheftPlatform.rawHand(source).isEmpty() && virtualItem(source) == null && TheftPlatform.canSerialize(TheftPlatform.rawHand(source), TheftPlatform.level(player)) && TheftPlatform.marker(TheftPlatform.rawHand(source)).isEmpty())
                    result.add(new Offer(TheftTrait.ITEM, dimension, entity.getUUID(), null, "", "mainhand", TheftPlatform.rawHand(source).getHoverName().getString() + " · " + name));
                ItemStack offhand = TheftPlatform.rawHand(source, InteractionHand.OFF_HAND);
                if (!offhand.isEmpty() && TheftPlatform.marker(offhand).isEmpty() && TheftPlatform.canSerialize(offhand, TheftPlatform.level(player)))
                    result.add(new Offer(TheftTrait.ITEM, dimension, entity.getUUID(), null, "", "offhand", offhand.getHoverName().getString() + " · Offhand · " + name));
            }
            for (TheftTrait trait : TheftTrait.fromEntity(entity)) result.add(new Offer(trait, dimension, entity.getUUID(), null, "", "", trait.title + " · " + name));
        } else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            BlockState state = player.level().getBlockState(blockHit.getBlockPos());
            // A block that recently played a sound offers that sound as a separate trait, ahead of
            // the block's own traits.
            if (TheftProperties.recentSound(player.level(), blockHit.getBlockPos()) != null)
                result.add(new Offer(TheftTrait.LAST_SOUND, dimension, null, blockHit.getBlockPos().immutable(), state.toString(), "", "Last sound · " + state.getBlock().getName().getString()));
            for (TheftTrait trait : TheftTrait.fromBlock(state))
                result.add(new Offer(trait, dimension, null, blockHit.getBlockPos().immutable(), state.toString(), "", trait.title + " · " + state.getBlock().getName().getString()));
        } else if (!inspectSelf && player.level().dimension().equals(Level.OVERWORLD) && player.level().getLightEngine()
                .getLayerListener(LightLayer.SKY).getLightValue(BlockPos.containing(player.getEyePosition())) >= 15) {
            Vec3 sun = TheftPlatform.sun(player.level());
            for (TheftTrait trait : List.of(TheftTrait.SUN, TheftTrait.MOON)) {
                // The moon is treated as exactly opposite the sun. Each body must be above the
                // horizon (y > 0.02) and inside the aim cone: with an aim angle of 10 degrees, the
                // dot product must exceed about 0.985.
                Vec3 direction = trait == TheftTrait.SUN ? sun : sun.scale(-1);
                boolean missing = trait == TheftTrait.SUN ? sunMissing(player.level()) : moonMissing(player.level());
                String key = trait == TheftTrait.SUN ? "sun" : "moon";
                if (!missing && direction.y > 0.02 && direction.dot(player.getLookAngle()) > Math.cos(Math.toRadians(
                        PowerSettings.d("theft." + key + ".aim_angle"))))
                    result.add(new Offer(trait, dimension, null, null, "", "", trait.title + " · Overworld"));
            }
        }
        // SIGNAL offers need power from at least one side. Every offer must also be stealable and
        // not already out, and may not target a recipient that already holds the same trait in
        // this dimension. The list is capped at 64.
        return result.stream().filter(offer -> (offer.trait != TheftTrait.SIGNAL || Arrays.stream(Direction.values()).anyMatch(side -> player.level().getSignal(offer.block, side) > 0))
                && stealable(offer.trait) && !sourceBusy(offer) && loans().stream().noneMatch(loan -> loan.trait == offer.trait
                && loan.dimension.equals(offer.dimension)
                && ((offer.source != null && offer.source.equals(loan.recipient)) || (offer.block != null && offer.block.equals(loan.recipientBlock))))).limit(64).toList();
    }

    /**
     * The signature is built by folding identities with a leading ';', so two offers give ";a;b".
     * `revision` only advances when this string differs from the last one.
     */
    private static void inspect(ServerPlayer player, State state) {
        List<Offer> next = offers(player, state.inspectSelf);
        String signature = next.stream().map(Offer::identity).reduce("", (left, right) -> left + ";" + right);
        if (!signature.equals(state.signature)) { state.signature = signature; state.revision = ++serial; }
        state.offers = next;
    }

    public static void request(ServerPlayer player, TheftRequest request) {
        // Rejects unknown actions, dead players and players without the power before any state is
        // created.
        if (request.action() < INSPECT || request.action() > STEAL_SELF || !player.isAlive() || !TheftPlatform.hasPower(player)) return;
        // The first request after a server change also starts escrow for that server.
        if (server != player.level().getServer()) {
            server = player.level().getServer();
            TheftEscrow.start(server);
        }
        State state = state(player);
        long now = player.level().getGameTime();
        // Two-tick throttle for every action except inspect and release. With `lastRequest` 100, a
        // steal at tick 101 is dropped and one at 102 passes.
        if (request.action() != RELEASE && request.action() != INSPECT && request.action() != INSPECT_SELF && now - state.lastRequest < 2) return;
        // Inspections never refresh the throttle stamp, so aiming around between steals cannot
        // delay them.
        if (request.action() != INSPECT && request.action() != INSPECT_SELF) state.lastRequest = now;
        // RETURN, RECALL, RELEASE and SNAP are handled before the frozen or spectator check, so a
        // player can still drop loans while frozen.
        if (request.action() == RETURN) {
            state.pending = null;
            returnSlot(player, state, state.selected, false);
            sync(player);
            return;
        }
        if (request.action() == RECALL) {
            state.pending = null;
            // Sound and presentation play only when the slot held an assigned loan. `recall`
            // itself ignores an empty slot.
            boolean hadLoan = state.current() != null && state.current().assigned(); if (hadLoan) TheftPresentation.emit(player, state.current(), 2, TheftPresentation.recipient(player, state.current())); recall(player, state.current(), false); if (hadLoan) PowerAudio.sound("theft.recall", 0, TheftPlatform.level(player), player.getX(), player.getY() + 1, player.getZ(), 1.0f, 1.0f);
            sync(player);
            return;
        }
        if (request.action() == RELEASE) {
            // A negative selection cancels the held use. Any other value releases it, which fires
            // a charged jump.
            if (request.selection() < 0) {
                state.pending = null;
                cancelUse(player);
            } else {
                releaseUse(player);
            }
            return;
        }
        if (request.action() == SNAP) {
            state.pending = null;
            if (Arrays.stream(state.slots).anyMatch(Objects::nonNull)) {
                // Snapback recoil applies only when enabled and the player is neither frozen nor a
                // spectator. Both slots are returned either way.
                boolean snap = PowerSettings.b("theft.snapback.enabled") && !TimeAbilityHandler.isPlayerFrozen(player) && !player.isSpectator();
                for (int i = 0; i < 2; i++) returnSlot(player, state, i, snap);
                cue(player, player.position(), true);
                PowerAudio.sound("theft.snapback", 0, TheftPlatform.level(player), player.getX(), player.getY() + 1, player.getZ(), 0.75f, 1.0f);
                sync(player);
            }
            return;
        }
        if (TimeAbilityHandler.isPlayerFrozen(player) || player.isSpectator()) return;
        switch (request.action()) {
            case INSPECT, INSPECT_SELF -> { state.inspectSelf = request.action() == INSPECT_SELF; inspect(player, state); sync(player); }
            case STEAL, STEAL_SELF -> {
                // Switching between self and aimed inspection rebuilds the list. A client-supplied
                // revision then belongs to the other list, so the steal is refused.
                boolean self = request.action() == STEAL_SELF; if (state.inspectSelf != self) { state.inspectSelf = self; inspect(player, state); if (request.revision() != 0) { message(player, "The inspection source changed. Inspect again."); sync(player); return; } }
                // Re-inspects so the selection index applies to the current targets and `revision`
                // reflects them.
                inspect(player, state);
                if (state.current() != null) { hint(player, "Return this slot's loan with Shift+C first."); return; }
                if (state.offers.isEmpty()) { message(player, self ? "No available property on yourself." : "Aim at a property, held item, power user, sun or moon."); return; }
                // A revision of 0 skips the staleness check. Any other value must match the list
                // just built.
                if (request.revision() != 0 && request.revision() != state.revision) { message(player, "The target changed. Inspect again."); sync(player); return; }
                int index = request.selection();
                // An index outside the list is ignored without a message.
                if (index >= 0 && index < state.offers.size()) { take(player, state, state.offers.get(index)); sync(player); }
            }
            case GIVE, SELF -> { give(player, state.current(), request.action() == SELF); sync(player); }
            // Held use is cancelled before the swap so a charge or jet does not carry over to the
            // other slot.
            case SWAP -> { cancelUse(player); state.selected = 1 - state.selected; state.pending = null; TheftPresentation.emit(player, state.current(), 6, player.getEyePosition()); sync(player); }
            case USE_HELD -> {
                TheftLoan loan = state.current();
                if (loan != null && loan.trait == TheftTrait.ABILITY) {
                    // Only the jet and barrage fire while the key is held. Jump abilities only
                    // renew their 10-tick charge window.
                    if (loan.ability.equals("frostfire.jet") || loan.ability.equals("explosion.barrage")) invoke(player, loan);
                    else if (loan.ability.endsWith(".jump")) loan.jetUntil = now + 10;
                }
            }
            case ACTIVATE_SLOT -> {
                if (request.selection() >= 0 && request.selection() < 2) {
                    TheftLoan loan = state.slots[request.selection()];
                    // Only the swing ability can be fired from a slot that is not selected.
                    if (loan != null && loan.trait == TheftTrait.ABILITY && loan.ability.equals("spider.swing")) invoke(player, loan);
                }
            }
        }
    }

    /**
     * Returns true only when the loan was captured into the selected slot. Exhaustion is charged
     * only after every check and the capture have passed.
     */
    public static boolean take(ServerPlayer player, State state, Offer offer) {
        if (!TheftPlatform.hasPower(player) || state.current() != null || sourceBusy(offer) || !stealable(offer.trait)) return false;
        if (server != player.level().getServer()) {
            server = player.level().getServer();
            TheftEscrow.start(server);
        }
        // Chooses a cost key, plus an optional per-trait multiplier that defaults to 1 when no
        // such setting is defined.
        String costKey = offer.trait == TheftTrait.SUN ? "theft.sun" : offer.trait == TheftTrait.MOON ? "theft.moon"
                : offer.trait == TheftTrait.ITEM ? "theft.item"
                : offer.trait == TheftTrait.ABILITY ? "theft.ability" : "theft.steal";
        String costKnob = "theft." + offer.trait.name().toLowerCase() + ".cost_multiplier";
        double costMultiplier = PowerSettings.DEFINITIONS.containsKey(costKnob) ? PowerSettings.d(costKnob) : 1;
        if (!Exhaustion.canStartScaled(player, costKey, costMultiplier)) return false;
        TheftLoan loan = new TheftLoan(player.getUUID(), offer.trait, offer.dimension, offer.source, offer.block,
                offer.state, offer.ability, player.level().getGameTime());
        Entity source = entity(loan.dimension, loan.source);
        // Judge slot abilities are named "judge.slot<n>" with n counting from 1. Text after the
        // 10-character prefix is parsed, so "judge.slot2" copies loadout slot index 1.
        if (loan.ability.startsWith("judge.slot") && source instanceof ServerPlayer judge) {
            loan.judgeRule = JudgeRuntime.loadout(judge).slots[Integer.parseInt(loan.ability.substring(10)) - 1];
        }
        if ((loan.trait == TheftTrait.FLIGHT && !TheftCreatureAbilities.flightSource(source))
                || (loan.trait == TheftTrait.TELEPORT && !TheftCreatureAbilities.teleportSource(source))) return false;
        // An ITEM loan requires a player source, and escrow must accept the held stack.
        if (loan.trait == TheftTrait.ITEM && (!(source instanceof ServerPlayer held) || !TheftEscrow.take(held, loan))) return false;
        // Taking an ability stops the owner's use of it, clears their jump tracking and copies
        // their remaining cooldown to the thief.
        if (loan.trait == TheftTrait.ABILITY) {
            if (!(source instanceof ServerPlayer victim) || !PowerActivity.owns(victim, loan.ability)) return false;
            PowerActivity.stop(victim, loan.ability);
            SuperJumpController.forget(victim.getUUID());
            TheftPlatform.cooldown(player, loan.ability, TheftPlatform.cooldown(victim, loan.ability));
        }
        if (loan.trait == TheftTrait.ELASTIC && source instanceof LivingEntity living) living.stopUsingItem();
        // Tension can only be stolen mid-draw. 20 ticks of use is full charge, so 10 ticks stores
        // 0.5.
        if (loan.trait == TheftTrait.TENSION) {
            if (!(source instanceof LivingEntity living) || !living.isUsingItem()) return false;
            loan.tension = Math.min(1, living.getTicksUsingItem() / 20.0);
            living.stopUsingItem();
        }
        if (!TheftProperties.capture(player, loan, source)) return false;
        // Safe to overwrite because the selected slot was checked empty at the top.
        state.slots[state.selected] = loan;
        TheftPhysics.invalidate();
        // The upkeep cost starts once, with the first loan, and is not restarted while it is
        // already active.
        Exhaustion.startScaled(player, costKey, costMultiplier); if (!PowerActivity.active(player, "theft.maintain")) Exhaustion.start(player, "theft.maintain");
        // The cue is placed at the source entity, else the source block's centre, else 8 blocks
        // along the look for sky loans. Pitch follows the trait's material.
        cue(player, source != null ? source.position() : loan.sourceBlock != null ? Vec3.atCenterOf(loan.sourceBlock)
                : player.getEyePosition().add(player.getLookAngle().scale(8)), false); PowerAudio.sound(costKey, 0, TheftPlatform.level(player), player.getX(), player.getY() + 1, player.getZ(), 1.0f, TheftInsights.materialPitch(loan.trait)); TheftPresentation.emit(player, loan, player.getUUID().equals(loan.source) ? 5 : 0, TheftPresentation.source(player, loan));
        // Sun and moon loans change every client's sky, so all players are re-synced rather than
        // just the thief.
        if (loan.trait == TheftTrait.SUN || loan.trait == TheftTrait.MOON) broadcast();
        return true;
    }

    private static void invoke(ServerPlayer player, TheftLoan loan) {
        if (!borrowed(player, loan.ability)) return;
        // Setting the recipient marks the ability as in use by the borrower before it runs.
        loan.recipient = player.getUUID(); sync(player);
        // Set around the call so `casting` sees it. The finally block clears it even when the
        // ability throws.
        INVOCATION.set(loan.ability);
        try { TheftAbilities.invoke(player, loan.ability); }
        finally { INVOCATION.remove(); }
    }

    /**
     * Puts the selected loan to use. Abilities, flight and teleport act directly, and other traits
     * are assigned to an aimed recipient or to the player.
     */
    private static void give(ServerPlayer player, TheftLoan loan, boolean self) {
        if (loan == null) { message(player, "This slot is empty."); return; }
        // Every trait except abilities must be handed out in the dimension it was taken from.
        if (loan.trait != TheftTrait.ABILITY && !loan.dimension.equals(TheftPlatform.dimension(player.level()))) { hint(player, "Use this loan in its source dimension, or return it with Shift+C."); return; }
        if (loan.trait == TheftTrait.ABILITY) { invoke(player, loan); return; }
        if (loan.trait == TheftTrait.FLIGHT) { TheftCreatureAbilities.toggleFlight(player, loan); return; }
        if (loan.trait == TheftTrait.TELEPORT) { TheftCreatureAbilities.teleport(player); return; }
        if (loan.assigned()) { hint(player, "Recall it with V before choosing a new recipient."); return; }
        // A spent loan cannot be given again, so it is returned to its source instead.
        if (loan.spent) { discardSpent(); return; }
        Entity target = self ? player : null; BlockPos block = null;
        if (!self) {
            HitResult hit = aim(player);
            if (hit instanceof EntityHitResult entityHit && allowedTarget(player, entityHit.getEntity())) target = entityHit.getEntity();
            else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) block = blockHit.getBlockPos().immutable();
        }
        if (target == null && block == null) { hint(player, "Aim at a recipient, or use Shift+X to give to yourself."); return; }
        // The catalogue decides which traits fit an entity or a block recipient.
        if (!TheftCatalogue.compatible(loan.trait, target, block != null)) { message(player, "Choose a compatible recipient for " + loan.title() + "."); return; }
        if (loan.trait == TheftTrait.ITEM && (!(target instanceof LivingEntity living) || virtualItem(living) != null)) { message(player, "Choose yourself or a living recipient with no borrowed equipment."); return; }
        if (loan.trait == TheftTrait.MOMENTUM && target == null) { message(player, "Momentum needs a moving recipient, not a fixed block."); return; }
        Entity finalTarget = target; BlockPos finalBlock = block;
        // One loan per trait per recipient in a dimension, matched by entity UUID or block
        // position.
        if (loans().stream().anyMatch(other -> other != loan && other.trait == loan.trait
                && other.dimension.equals(loan.dimension)
                && ((finalTarget != null && finalTarget.getUUID().equals(other.recipient))
                || (finalBlock != null && finalBlock.equals(other.recipientBlock))))) {
            message(player, "This recipient already has " + loan.title() + ". Choose another recipient or recall its existing loan.");
            return;
        }
        if (!Exhaustion.start(player, "theft.give")) return;
        TheftPhysics.invalidate();
        // The anchor is the recipient's position at assignment, or the centre of the recipient
        // block. The block's state string is saved so `tick` can notice it being replaced.
        loan.recipient = target == null ? null : target.getUUID(); loan.recipientBlock = block; loan.recipientState = block == null ? "" : player.level().getBlockState(block).toString(); loan.anchor = target == null ? Vec3.atCenterOf(block) : target.position();
        // Stored tension becomes a launch vector along the look. With tension 0.5 and a launch
        // setting of 2, that is the look vector scaled by 1.0.
        if (loan.trait == TheftTrait.TENSION) loan.energy = player.getLookAngle().scale(loan.tension * PowerSettings.d("theft.traits.tension_launch"));
        // An entity recipient is launched at once and the loan marked spent, so `discardSpent`
        // below returns it.
        if (loan.trait == TheftTrait.TENSION && target != null) { TheftPlatform.impulse(target, target.getDeltaMovement().add(player.getLookAngle().scale(loan.tension * PowerSettings.d("theft.traits.tension_launch")))); loan.spent = true; }
        TheftProperties.assigned(player, loan, target); PowerAudio.sound("theft.give", 0, TheftPlatform.level(player), player.getX(), player.getY() + 1, player.getZ(), 0.9f, TheftInsights.materialPitch(loan.trait)); TheftPresentation.emit(player, loan, 1, TheftPresentation.recipient(player, loan));
        discardSpent();
        cue(player, loan.anchor, false);
    }

    /**
     * Clamps a vector's length without changing its direction: (3,4,0) with a maximum of 2.5
     * becomes (1.5,2,0).
     */
    public static Vec3 limit(Vec3 vector, double maximum) { return vector.lengthSqr() > maximum * maximum ? vector.normalize().scale(maximum) : vector; }

    /**
     * Handles catalogue abilities with special behaviour for the selected loan, recording the
     * player as recipient once the ability is actually running.
     */
    public static void special(ServerPlayer player, TheftAbilities.Entry entry) {
        TheftLoan loan = state(player).current();
        if (loan == null) return;
        if (entry.id().equals("explosion.flight")) {
            ExplosionRuntime.toggleFlight(player);
            if (ExplosionRuntime.active(player, "flight")) loan.recipient = player.getUUID();
            return;
        }
        switch (entry.special()) {
            case "last_stand" -> loan.recipient = player.getUUID();
            case "flight" -> {
                if (player.getAbilities().flying) { PowerActivity.stop(player, entry.id()); player.getAbilities().flying = false; player.onUpdateAbilities(); }
                else if (entry.id().equals("frostfire.flight")) {
                    FrostfireAbilityHandler.flightInput(player, true, 0);
                    if (FrostfireAbilityHandler.activity(player, "flight")) { loan.recipient = player.getUUID(); player.getAbilities().flying = true; player.onUpdateAbilities(); }
                }
                else if (Exhaustion.start(player, entry.id())) { loan.recipient = player.getUUID(); player.getAbilities().mayfly = true; player.getAbilities().flying = true; player.onUpdateAbilities(); }
            }
            // A jump charge stores its start tick in `anchor.x` and opens a 10-tick window. `tick`
            // cancels the charge once that window passes without renewal.
            case "jump" -> { if (player.onGround() && Exhaustion.canStart(player, entry.id())) { loan.anchor = new Vec3(player.level().getGameTime(), 0, 0); loan.jetUntil = player.level().getGameTime() + 10; } }
            // Crawl toggles on the `spent` flag: on when clear, off when set, with the recipient
            // set or cleared to match.
            case "crawl" -> { if (loan.spent) { PowerActivity.stop(player, entry.id()); loan.spent = false; loan.recipient = null; } else if (Exhaustion.start(player, entry.id())) { loan.spent = true; loan.recipient = player.getUUID(); } }
        }
    }

    public static void cancelUse(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        if (state == null) return;
        TheftLoan loan = state.current();
        if (loan == null || loan.trait != TheftTrait.ABILITY) return;
        if (loan.ability.equals("explosion.barrage")) ExplosionRuntime.held(player, false);
        if (loan.ability.equals("frostfire.jet")) FrostfireAbilityHandler.handleFireJetChannel(player, false);
        // A zero anchor means no charge in progress, which `releaseUse` and `tick` both test
        // through `anchor.x`.
        if (loan.ability.endsWith(".jump")) loan.anchor = Vec3.ZERO;
        loan.jetUntil = 0;
    }

    /**
     * Held ticks times a per-tick setting, clamped to 0..1. At 0.05 per tick, 10 ticks give 0.5
     * and 30 ticks give 1.
     */
    public static double jumpCharge(long held) { return Math.min(1, Math.max(0, held) * PowerSettings.d("punch.general.tick_client_min")); }

    public static void releaseUse(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        if (state == null) return;
        TheftLoan loan = state.current();
        if (loan == null || loan.trait != TheftTrait.ABILITY) return;
        if (loan.ability.equals("explosion.barrage")) ExplosionRuntime.held(player, false);
        if (loan.ability.equals("frostfire.jet")) { loan.jetUntil = 0; FrostfireAbilityHandler.handleFireJetChannel(player, false); }
        // Only jump abilities with a charge in progress continue past this point.
        if (!loan.ability.endsWith(".jump") || loan.anchor.x <= 0) return;
        double strength = jumpCharge((long) (player.level().getGameTime() - loan.anchor.x));
        // The charge is cleared before the checks that follow, so a refused jump cannot fire later
        // from the same charge.
        loan.anchor = Vec3.ZERO;
        if (!player.onGround() || player.isSpectator() || TimeAbilityHandler.isPlayerFrozen(player)
                || !Exhaustion.start(player, loan.ability)) return;
        // Each component is a base plus charge times a bonus. A base of 0.5, a bonus of 1.0 and a
        // charge of 0.5 give 1.0.
        double vertical = PowerSettings.d(loan.ability + ".vertical_base") + strength * PowerSettings.d(loan.ability + ".vertical_charge");
        double horizontal = PowerSettings.d(loan.ability + ".horizontal_base") + strength * PowerSettings.d(loan.ability + ".horizontal_charge");
        Vec3 look = player.getLookAngle();
        TheftPlatform.impulse(player, new Vec3(look.x * horizontal, vertical, look.z * horizontal));
        player.resetFallDistance();
        if (loan.ability.startsWith("spider")) SpiderAbilityHandler.handleSuperJumpPacket(player, (float) strength);
        else PunchAbilityHandler.handleSuperJumpPacket(player, (float) strength);
    }

    /**
     * Takes the loan back from its recipient but leaves it in its slot. With `snap`, elastic
     * recipients recoil and brittle ones take damage or break.
     */
    private static void recall(ServerPlayer player, TheftLoan loan, boolean snap) {
        if (loan == null) return;
        TheftProperties.recalled(loan);
        if (loan.trait == TheftTrait.ABILITY) { PowerActivity.stop(player, loan.ability); loan.jetUntil = 0; }
        if (snap && loan.recipient != null) {
            Entity entity = entity(loan.dimension, loan.recipient);
            if (entity != null) {
                // Pulls the recipient toward the anchor it had when assigned, scaled by the recoil
                // setting and capped at the maximum impulse.
                if (loan.trait == TheftTrait.ELASTIC) TheftPlatform.impulse(entity, entity.getDeltaMovement().add(limit(loan.anchor.subtract(entity.position())
                        .scale(PowerSettings.d("theft.snapback.recoil")), PowerSettings.d("theft.traits.maximum_impulse"))));
                if (loan.trait == TheftTrait.BRITTLE && entity instanceof LivingEntity living)
                    JudgeRuntime.abilityHitServer("theft.ranged", living, player.level(), player.damageSources().playerAttack(player),
                            PowerSettings.f("theft.snapback.damage"));
            }
        }
        // Blocks with a negative destroy speed, which are unbreakable, are never destroyed by
        // snapback.
        if (snap && loan.trait == TheftTrait.BRITTLE && loan.recipientBlock != null && TheftPlatform.breakingAllowed()) {
            ServerLevel level = level(loan.dimension);
            if (level != null && level.getBlockState(loan.recipientBlock).getDestroySpeed(level, loan.recipientBlock) >= 0)
                PowerSettings.destroyBlock("theft.snapback.modify_blocks", level, loan.recipientBlock, true);
        }
        // Runs after the snap effects because those still need the recipient and anchor.
        loan.recall();
        if (loan.trait == TheftTrait.ELASTIC) { loan.compressed = false; loan.tension = 0; }
        if (loan.trait == TheftTrait.ABILITY) { loan.spent = false; SpaceAbilityHandler.syncGravityState(player); }
        TheftPhysics.invalidate();
    }

    /**
     * Recalls a slot, hands escrowed items back, empties the slot and plays the return cues.
     */
    private static void returnSlot(ServerPlayer player, State state, int index, boolean snap) {
        TheftLoan loan = state.slots[index];
        if (loan == null) return;
        // The source counts as lost when its entity can no longer be found, or when `tick` already
        // retired it.
        boolean sourceLost = loan.source != null && entity(loan.dimension, loan.source) == null || loan.sourceRetired;
        TheftPresentation.emit(player, loan, snap ? 4 : (sourceLost ? 7 : 3), sourceLost ? player.getEyePosition().add(player.getLookAngle()).add(0, 1, 0) : TheftPresentation.source(player, loan));
        recall(player, loan, snap);
        // Escrow is refreshed from the loan before the item goes back to its owner.
        if (loan.trait == TheftTrait.ITEM) { TheftEscrow.update(loan); TheftEscrow.giveBack(loan); }
        state.slots[index] = null;
        TheftPhysics.invalidate();
        TheftProperties.returned(loan);
        PowerAudio.sound("theft.return", 3, TheftPlatform.level(player), player.getX(), player.getY() + 1, player.getZ(), 0.8f, TheftInsights.materialPitch(loan.trait));
        TheftPhysics.invalidate();
        if (loan.trait == TheftTrait.SUN || loan.trait == TheftTrait.MOON) broadcast();
    }

    public static void discardSpent() {
        // Skips nested runs and does nothing until a server is known.
        if (discardingSpent || server == null) return;
        discardingSpent = true;
        try {
            // Walks a copy of the entries so changes to the map during the loop cannot break
            // iteration.
            for (Map.Entry<UUID, State> entry : List.copyOf(STATES.entrySet())) {
                State state = entry.getValue();
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player == null) player = EnemyActors.find(entry.getKey());
                if (player == null) continue;
                boolean changed = false;
                // ABILITY loans are skipped because for them `spent` marks an active crawl, not a
                // used-up loan.
                for (int i = 0; i < state.slots.length; i++) if (state.slots[i] != null && state.slots[i].spent && state.slots[i].trait != TheftTrait.ABILITY) { returnSlot(player, state, i, false); changed = true; }
                if (changed) sync(player);
            }
        } finally { discardingSpent = false; }
    }

    public static void releaseAll(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        if (state == null) return;
        state.pending = null;
        for (int i = 0; i < 2; i++) returnSlot(player, state, i, false);
        sync(player);
    }

    public static void sourceChanged(ServerPlayer player) { releaseAll(player); }

    public static void tick(MinecraftServer minecraftServer) {
        // A new server instance wipes every per-player and shared structure before anything from
        // the old world is used.
        if (server != minecraftServer) { server = minecraftServer; STATES.clear(); LOANS = List.of(); TheftPhysics.invalidate(); TheftProperties.clear(); TheftPresentation.clear(); TheftEscrow.start(minecraftServer); }
        // One clock for every dimension: overworld game time.
        long now = minecraftServer.overworld().getGameTime();
        for (ServerPlayer player : EnemyActors.all(minecraftServer)) {
            TheftPlatform.refreshResistance(player);
            // Every 20 ticks escrow is given a chance to process each actor.
            if (now % 20 == 0) TheftEscrow.login(player);
            State state = STATES.get(player.getUUID());
            // Players with the power but no state yet still get a snapshot every 5 ticks so their
            // interface shows up.
            if (state == null) { if (TheftPlatform.hasPower(player) && now % 5 == 0) sync(player); continue; }
            if (!player.isAlive() || !TheftPlatform.hasPower(player)) { releaseAll(player); continue; }
            // A pending borrow is cancelled when its offer is no longer available or the player is
            // frozen. Otherwise it completes at its finish tick and shows particles every 4 ticks
            // while waiting.
            if (state.pending != null) {
                Pending pending = state.pending;
                boolean valid = offers(player, state.inspectSelf).stream().anyMatch(offer -> offer.identity().equals(pending.offer.identity()));
                if (!valid || TimeAbilityHandler.isPlayerFrozen(player)) { state.pending = null; message(player, "Borrowing interrupted."); }
                else if (now >= pending.finish) { state.pending = null; take(player, state, pending.offer); }
                else if (now % 4 == 0 && PowerSettings.b("global.gameplay.animations_enabled")) {
                    FX.particles(TheftPlatform.level(player), ParticleTypes.ENCHANT, player.getX(), player.getY() + 1, player.getZ(), 3, 0.2, 0.3, 0.2, 0.03);
                }
            }
            for (int i = 0; i < 2; i++) {
                TheftLoan loan = state.slots[i];
                if (loan == null) continue;
                entity(loan.dimension, loan.source);
                ServerLevel level = level(loan.dimension);
                int maxLife = duration(loan);
                // `&&` binds tighter here, so a loan ends when its level is gone, its trait is
                // disabled, or a non-zero lifetime has elapsed. Born at 1000 with a 600-tick life,
                // it ends at tick 1600.
                boolean ended = level == null || !enabled(loan.trait) || maxLife > 0
                        && now - loan.born >= maxLife;
                // The source is retired when its loaded source block no longer matches the stored
                // material, or the altered block if one was recorded. If a displaced entity was
                // recorded and still exists, the source is not retired.
                if (level != null && !loan.sourceRetired && loan.sourceBlock != null
                        && level.hasChunkAt(loan.sourceBlock) && !sameBlock(level.getBlockState(loan.sourceBlock).toString(),
                        loan.alteredBlock == null ? loan.sourceState : loan.alteredBlock.toString())
                        && (loan.displacedSource == null || entity(loan.dimension, loan.displacedSource) == null)) {
                    loan.sourceRetired = true; TheftPhysics.invalidate();
                }
                if (ended) { returnSlot(player, state, i, false); continue; }
                TheftProperties.tick(player, loan, now);
                // Recalls the loan when an ability recipient has logged out, an entity recipient
                // is gone, or a loaded recipient block changed material. `level` cannot be null
                // here because such loans ended above.
                if (loan.recipient != null && (loan.trait == TheftTrait.ABILITY
                        ? minecraftServer.getPlayerList().getPlayer(loan.recipient) == null
                        : entity(loan.dimension, loan.recipient) == null)
                        || loan.recipientBlock != null && level.hasChunkAt(loan.recipientBlock)
                        && !sameBlock(level.getBlockState(loan.recipientBlock).toString(), loan.recipientState)) recall(player, loan, false);
                // A jump charge whose 10-tick window lapsed is cancelled as if the key had been
                // released early.
                if (loan.trait == TheftTrait.ABILITY && loan.ability.endsWith(".jump") && loan.anchor.x > 0
                        && now > loan.jetUntil) cancelUse(player);
            }
            if (now % 4 == 0 && PowerSettings.b("global.gameplay.animations_enabled")) {
                // Assigned sun loans show 8 flames, 45 degrees apart, rotating 0.06 radians per
                // tick on a 0.35-radius ring above the recipient.
                for (TheftLoan loan : state.slots) if (loan != null && loan.trait == TheftTrait.SUN && loan.assigned()) {
                    Entity target = entity(loan.dimension, loan.recipient);
                    Vec3 position = target != null ? target.position().add(0, target.getBbHeight() + 2, 0)
                            : Vec3.atCenterOf(loan.recipientBlock).add(0, 1, 0);
                    ServerLevel level = level(loan.dimension);
                    if (level != null) for (int petal = 0; petal < 8; petal++) {
                        double angle = petal * Math.PI / 4 + now * 0.06;
                        FX.particles(level, ParticleTypes.SMALL_FLAME, position.x + Math.cos(angle) * 0.35,
                                position.y + Math.sin(angle * 2) * 0.13, position.z + Math.sin(angle) * 0.35, 1,
                                0, 0, 0, 0);
                    }
                }
            }
            if (now % 5 == 0) {
                // Every 5 ticks, item escrow is refreshed from live loans before the owner is
                // synced.
                for (TheftLoan loan : state.slots) if (loan != null && loan.trait == TheftTrait.ITEM) TheftEscrow.update(loan);
                sync(player);
            }
        }
        TheftProperties.tickCommittedDamage();
        // Loans spent during this tick are returned once per tick, after all players have been
        // processed.
        discardSpent();
        if (now % 5 == 0) broadcast();
    }

    /**
     * All loans go back before the state is dropped, so nothing stays borrowed from or by an
     * absent player.
     */
    public static void logout(ServerPlayer player) { sourceChanged(player); STATES.remove(player.getUUID()); }
    public static void stopServer(MinecraftServer minecraftServer) {
        // Only the server this class is tracking is torn down.
        if (server != minecraftServer) return;
        for (ServerPlayer player : EnemyActors.all(minecraftServer)) sourceChanged(player);
        TheftEscrow.stop(minecraftServer);
        STATES.clear();
        LOANS = List.of();
        TheftPhysics.invalidate();
        TheftProperties.clear();
        TheftPresentation.clear();
        server = null;
    }

    /**
     * Builds the JSON each client receives: the slots, the offer choices, and the loans visible in
     * the player's dimension.
     */
    public static JsonObject snapshot(ServerPlayer player) {
        JsonObject root = new JsonObject(); root.addProperty("enabled", TheftPlatform.hasPower(player)); root.add("events", TheftPresentation.snapshot(player));
        State state = STATES.get(player.getUUID());
        // `pendingProgress` is one minus the ticks remaining: 0 while two or more ticks remain,
        // and 1 at the finish tick.
        root.addProperty("selected", state == null ? 0 : state.selected); root.addProperty("revision", state == null ? 0L : state.revision); root.addProperty("selfInspect", state != null && state.inspectSelf); root.addProperty("pending", state != null && state.pending != null); root.addProperty("pendingProgress", state != null && state.pending != null ? Math.max(0, 1 - (state.pending.finish - player.level().getGameTime()) / 1.0) : 0.0);
        JsonArray slots = new JsonArray();
        for (int i = 0; i < 2; i++) {
            TheftLoan loan = state == null ? null : state.slots[i];
            if (loan == null) { slots.add(JsonNull.INSTANCE); continue; }
            JsonObject value = visual(loan); value.addProperty("title", loan.title()); Entity target = entity(loan.dimension, loan.recipient); value.addProperty("recipientName", target != null ? target.getName().getString() : loan.recipientBlock != null ? "Block" : ""); value.addProperty("spent", loan.spent); int maxLife = duration(loan);
            // -1 signals an unlimited loan. Otherwise it is ticks left, never below 0.
            value.addProperty("remainingTicks", maxLife == 0 ? -1L : Math.max(0, maxLife - (player.level().getGameTime() - loan.born)));
            // The charge field shows jump charge while a jump is charging, stored tension for
            // tension loans, and 0 otherwise.
            value.addProperty("charge", loan.trait == TheftTrait.ABILITY && loan.ability.endsWith(".jump") && loan.anchor.x > 0
                    ? jumpCharge((long) (player.level().getGameTime() - loan.anchor.x))
                    : loan.trait == TheftTrait.TENSION ? loan.tension : 0.0);
            value.addProperty("ability", loan.ability);
            // Shows the original stack until a bound copy exists, after which the bound copy is
            // turned back into its unbound form.
            if (loan.trait == TheftTrait.ITEM) value.add("item", TheftPlatform.encode(loan.bound.isEmpty()
                    ? loan.item : TheftPlatform.unbind(loan.bound, loan.item), player.level()));
            slots.add(value);
        }
        root.add("slots", slots);
        // `choices` and `choiceDetails` run parallel to `state.offers`, so a client index maps
        // straight to a steal selection.
        JsonArray choices = new JsonArray(); JsonArray choiceDetails = new JsonArray(); if (state != null) for (Offer offer : state.offers) { choices.add(offer.title); choiceDetails.add(TheftInsights.offer(player, offer)); } root.add("choices", choices); root.add("choiceDetails", choiceDetails);
        JsonArray world = new JsonArray();
        // Loans that involve the viewer sort first, then sun loans, then the rest. The sort is
        // stable and the list is capped at 128.
        for (TheftLoan loan : loans().stream().filter(value -> value.dimension.equals(TheftPlatform.dimension(player.level())))
                .sorted(Comparator.comparingInt(value -> player.getUUID().equals(value.borrower) || player.getUUID().equals(value.source)
                    || player.getUUID().equals(value.recipient) ? 0 : value.trait == TheftTrait.SUN ? 1 : 2))
                .limit(128).toList()) {
            JsonObject value = visual(loan);
            // Other players' borrowed item data is withheld, and only the recipient sees it.
            if (loan.trait == TheftTrait.ITEM && !player.getUUID().equals(loan.recipient)) value.remove("item");
            world.add(value);
        }
        root.add("world", world); root.addProperty("sun", sunMissing(player.level())); root.addProperty("moon", moonMissing(player.level())); return root;
    }

    /**
     * Per-loan render data shared by the slot entries and the world list.
     */
    private static JsonObject visual(TheftLoan loan) {
        JsonObject value = new JsonObject(); value.addProperty("trait", loan.trait.name()); value.addProperty("potency", loan.potency); value.addProperty("retention", loan.retention);
        // Light loans report their captured level, moon loans a configured level, and everything
        // else 15.
        value.addProperty("lightLevel", loan.trait == TheftTrait.LIGHT ? TheftProperties.lightLevel(loan) : loan.trait == TheftTrait.MOON ? PowerSettings.i("theft.moon.light_level") : 15);
        value.addProperty("sourceRetired", loan.sourceRetired);
        // -1 marks a decoy that is absent or whose level is not loaded.
        value.addProperty("color", loan.color); value.addProperty("pattern", loan.pattern); value.addProperty("sound", loan.sound); value.addProperty("decoyId", loan.decoy != null && level(loan.dimension) != null ? level(loan.dimension).getEntity(loan.decoy) == null ? -1 : level(loan.dimension).getEntity(loan.decoy).getId() : -1); value.addProperty("bank", loan.bank); value.addProperty("resource", loan.resource); value.addProperty("fuseTicks", loan.fuseTicks); value.addProperty("draining", loan.source != null && !loan.source.equals(loan.recipient) && level(loan.dimension) != null && level(loan.dimension).getGameTime() < loan.drainUntil);
        value.addProperty("burstTicks", level(loan.dimension) == null ? 0L : Math.max(0, loan.burstUntil - level(loan.dimension).getGameTime())); value.addProperty("dx", loan.direction.x); value.addProperty("dy", loan.direction.y); value.addProperty("dz", loan.direction.z);
        // A displaced source entity takes the place of the original source for id and UUID
        // reporting.
        Entity sourceEntity = entity(loan.dimension, loan.displacedSource != null ? loan.displacedSource : loan.source); value.addProperty("sourceId", sourceEntity == null ? -1 : sourceEntity.getId());
        value.addProperty("dimension", loan.dimension); value.addProperty("ability", loan.ability); value.addProperty("source", loan.displacedSource != null ? loan.displacedSource.toString() : loan.source == null ? "" : loan.source.toString());
        value.addProperty("recipient", loan.recipient == null ? "" : loan.recipient.toString()); Entity target = entity(loan.dimension, loan.recipient); value.addProperty("recipientId", target == null ? -1 : target.getId());
        // Block positions are sent packed into a long, or as an empty string when absent.
        if (loan.sourceBlock == null) value.addProperty("sourceBlock", ""); else value.addProperty("sourceBlock", loan.sourceBlock.asLong());
        if (loan.recipientBlock == null) value.addProperty("recipientBlock", ""); else value.addProperty("recipientBlock", loan.recipientBlock.asLong());
        if (loan.trait == TheftTrait.ITEM && !loan.item.isEmpty() && level(loan.dimension) != null) value.add("item", TheftPlatform.encode(loan.bound.isEmpty()
                ? loan.item : TheftPlatform.unbind(loan.bound, loan.item), level(loan.dimension)));
        return value;
    }
    /**
     * Each sync serialises a full snapshot, not a delta.
     */
    public static void sync(ServerPlayer player) { PacketDistributor.sendToPlayer(player, new TheftState(snapshot(player).toString())); }
    public static void broadcast() { if (server != null) for (ServerPlayer player : server.getPlayerList().getPlayers()) sync(player); }
    /**
     * Records the entity now standing in for a weight or gravity source block, so that `tick` does
     * not retire the source while that entity exists.
     */
    public static void displaced(Level level, BlockPos origin, Entity entity) { for (TheftLoan loan : loans()) if ((loan.trait == TheftTrait.WEIGHT || loan.trait == TheftTrait.GRAVITY) && origin.equals(loan.sourceBlock) && loan.dimension.equals(TheftPlatform.dimension(level))) { loan.displacedSource = entity.getUUID(); TheftPhysics.invalidate(); } }
    /**
     * Drives a non-human thief: steal a random eligible offer when the slot is empty, otherwise
     * use or hand out the loan, or switch slots.
     */
    public static void ai(ServerPlayer thief, ServerPlayer victim) {
        State state = state(thief); TheftLoan loan = state.current();
        // Starts at a random offer and wraps around the list, skipping the sun, the moon and jump
        // abilities. The steal goes through `request` with the current revision, so the usual
        // throttle and checks apply.
        if (loan == null) { inspect(thief, state); int start = state.offers.isEmpty() ? 0 : thief.getRandom().nextInt(state.offers.size()); for (int offset = 0; offset < state.offers.size(); offset++) { int index = (start + offset) % state.offers.size(); Offer offer = state.offers.get(index); if (offer.trait != TheftTrait.SUN && offer.trait != TheftTrait.MOON && (offer.trait != TheftTrait.ABILITY || !offer.ability.endsWith(".jump"))) { request(thief, new TheftRequest(STEAL, index, state.revision)); return; } } return; }
        // If a borrowed ability other than the jet is already active, the AI moves to the other
        // slot when it is empty. Otherwise it casts the ability.
        if (loan.trait == TheftTrait.ABILITY) { if (PowerActivity.active(thief, loan.ability) && !loan.ability.equals("frostfire.jet")) { if (state.slots[1 - state.selected] == null) state.selected = 1 - state.selected; } else invoke(thief, loan); return; }
        // Item and bounce loans are given to the AI itself, and other traits to whatever it aims
        // at. Loans that are assigned or spent make it switch slots instead.
        if (!loan.assigned() && !loan.spent) give(thief, loan, loan.trait == TheftTrait.ITEM || loan.trait == TheftTrait.BOUNCE); else state.selected = 1 - state.selected;
    }
    private static void cue(ServerPlayer player, Vec3 target, boolean snap) { }
}
