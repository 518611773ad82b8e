package com.selvonex.selvonex;

import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Flight and teleportation borrowed from creatures. The borrower uses them through the activity
 * keys "theft.creature_flight" and "theft.creature_teleport"; the source goes without them while
 * the loan lasts.
 */
public final class TheftCreatureAbilities {
    private static final String FLIGHT = "theft.creature_flight", TELEPORT = "theft.creature_teleport";
    /**
     * Matched against the entity type path, like the catalogue's rules. Players never count, even
     * while they fly.
     */
    private static final Set<String> FLYERS = Set.of("bat", "bee", "parrot", "allay", "phantom", "ghast", "happy_ghast",
            "blaze", "vex", "wither", "ender_dragon");
    private static final Set<String> TELEPORTERS = Set.of("enderman", "shulker");

    private TheftCreatureAbilities() {}

    /** A dragon's hit box stands for the dragon itself; every other entity stands for itself. */
    public static Entity sourceEntity(Entity entity) { return entity instanceof EnderDragonPart part ? part.parentMob : entity; }

    public static boolean flightSource(Entity entity) {
        return entity != null && !(entity instanceof Player) && FLYERS.contains(TheftCatalogue.type(entity));
    }

    public static boolean teleportSource(Entity entity) {
        return entity != null && !(entity instanceof Player) && TELEPORTERS.contains(TheftCatalogue.type(entity));
    }

    /** True while a loan of this trait, whose source block or entity is not retired, names the entity as source. */
    public static boolean stolen(Entity entity, TheftTrait trait) {
        String dimension = TheftPlatform.dimension(entity.level());
        return PropertyTheft.loans().stream().anyMatch(loan -> loan.trait == trait && !loan.sourceRetired
                && entity.getUUID().equals(loan.source) && loan.dimension.equals(dimension));
    }

    /** Borrowed flight is on while the borrower is the FLIGHT loan's recipient. */
    public static boolean flying(ServerPlayer player) {
        return PropertyTheft.loans().stream().anyMatch(loan -> loan.trait == TheftTrait.FLIGHT
                && player.getUUID().equals(loan.borrower) && player.getUUID().equals(loan.recipient));
    }

    /** X: turns borrowed flight on, or lands when it is already on. */
    public static void toggleFlight(ServerPlayer player, TheftLoan loan) {
        if (player.getUUID().equals(loan.recipient)) { stopFlight(player, loan); return; }
        if (!JudgeRuntime.canFly(player)) { player.sendSystemMessage(Component.literal("Flight is forbidden here."), true); return; }
        if (!JudgeRuntime.canAbility(player, FLIGHT)) return;
        // Remembered so landing leaves a flight that was already running before the loan alone.
        loan.flightWasFlying = player.getAbilities().flying;
        loan.recipient = player.getUUID();
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        JudgeRuntime.committed(player, FLIGHT);
        SpaceAbilityHandler.syncGravityState(player);
        PowerAudio.sound("theft.give", 0, TheftPlatform.level(player), player.getX(), player.getY() + 1, player.getZ(), 0.9f, 1.2f);
    }

    /** Ends borrowed flight from any FLIGHT loan this player holds. */
    public static void stopFlight(ServerPlayer player) {
        for (TheftLoan loan : PropertyTheft.loans())
            if (loan.trait == TheftTrait.FLIGHT && player.getUUID().equals(loan.borrower)) stopFlight(player, loan);
    }

    /**
     * Clears the recipient; mayfly is then settled by the gravity sync, which keeps it only for
     * creative players and other flight sources.
     */
    public static void stopFlight(ServerPlayer player, TheftLoan loan) {
        if (!player.getUUID().equals(loan.recipient)) return;
        loan.recipient = null;
        if (!loan.flightWasFlying && !player.isCreative() && !player.isSpectator()) player.getAbilities().flying = false;
        loan.flightWasFlying = false;
        player.onUpdateAbilities();
        SpaceAbilityHandler.syncGravityState(player);
    }

    /**
     * X: moves the borrower toward the aim, up to the steal range. A floor that is hit is stood on;
     * otherwise the eyes land half a block short of the hit on the aim line.
     */
    public static void teleport(ServerPlayer player) {
        if (!JudgeRuntime.canAbility(player, TELEPORT)) return;
        ServerLevel level = TheftPlatform.level(player);
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(look.scale(PowerSettings.d("theft.steal.range"))),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 to = hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP ? hit.getLocation()
                : hit.getLocation().subtract(look.scale(0.5)).subtract(0, player.getEyeHeight(), 0);
        if (!level.noCollision(player, player.getBoundingBox().move(to.subtract(player.position())))) {
            player.sendSystemMessage(Component.literal("No room to teleport there."), true);
            return;
        }
        if (!JudgeRuntime.canTeleport(player, level, to, false)) { player.sendSystemMessage(Component.literal("Teleportation is forbidden here."), true); return; }
        Vec3 from = player.position();
        player.connection.teleport(to.x, to.y, to.z, player.getYRot(), player.getXRot());
        player.resetFallDistance();
        JudgeRuntime.committed(player, TELEPORT);
        PowerAudio.sound("theft.give", 0, level, to.x, to.y + 1, to.z, 0.9f, 1.4f);
        if (PowerSettings.b("global.gameplay.animations_enabled")) for (Vec3 point : new Vec3[]{from, to})
            FX.particles(level, ParticleTypes.PORTAL, point.x, point.y + 1, point.z, 24, 0.3, 0.6, 0.3, 0.2);
    }

    /**
     * Runs for every loan each tick. A FLIGHT source sinks instead of flying, and borrowed flight
     * ends once Judge forbids it; while it lasts, mayfly taken away elsewhere is given back.
     */
    public static void tick(ServerPlayer owner, TheftLoan loan) {
        if (loan.trait != TheftTrait.FLIGHT) return;
        Entity source = PropertyTheft.entity(loan.dimension, loan.source);
        if (source != null && !loan.sourceRetired && !source.onGround()) {
            Vec3 motion = source.getDeltaMovement();
            source.setDeltaMovement(motion.x, Math.min(motion.y, 0) - 0.04, motion.z);
        }
        if (!owner.getUUID().equals(loan.recipient)) return;
        if (!owner.isAlive() || !JudgeRuntime.canFly(owner)) { stopFlight(owner, loan); return; }
        if (!owner.getAbilities().mayfly) { owner.getAbilities().mayfly = true; owner.onUpdateAbilities(); }
    }
}
