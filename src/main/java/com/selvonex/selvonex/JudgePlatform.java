/*
 * Wraps entity data behind small accessors: the Judge power flag, the loadout string and a damage
 * debt are stored as ModAttachments values, while hold records live in a per-entity compound tag
 * under one key. It also provides server-side damage helpers.
 */
package com.selvonex.selvonex;

import com.selvonex.selvonex.fabric.FabricEntityData;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class JudgePlatform {
    private JudgePlatform() {}
    public static boolean owns(Player p) { return ModAttachments.get(p, ModAttachments.HAS_JUDGE_POWER.get()); }
    /**
     * Server players also get JudgeRuntime.refreshResistance immediately, so runtime state follows
     * the new flag; client-side players only get the flag set.
     */
    public static void grant(Player p, boolean b) { ModAttachments.set(p, ModAttachments.HAS_JUDGE_POWER.get(), b); if (p instanceof ServerPlayer sp) JudgeRuntime.refreshResistance(sp); }
    public static String loadout(ServerPlayer p) { return ModAttachments.get(p, ModAttachments.JUDGE_LOADOUT.get()); }
    public static void loadout(ServerPlayer p, String s) { ModAttachments.set(p, ModAttachments.JUDGE_LOADOUT.get(), s); }
    public static double debt(LivingEntity e) { return ModAttachments.get(e, ModAttachments.JUDGE_DEBT.get()); }
    /**
     * Negative values are clamped to 0.0, so debt written through this setter is never below zero.
     */
    public static void debt(LivingEntity e, double v) { ModAttachments.set(e, ModAttachments.JUDGE_DEBT.get(), Math.max(0.0, v)); }
    /**
     * The level is cast to ServerLevel, so this helper only works for entities on the server; on a
     * client level the cast throws ClassCastException.
     */
    public static boolean hit(LivingEntity e, DamageSource source, float amount) { return e.hurtServer((ServerLevel) e.level(), source, amount); }
    private static CompoundTag data(Entity e) { return FabricEntityData.get(e); }
    /**
     * The presence of the "selvonex:judge_hold" key alone marks a held entity. rememberHold will
     * not overwrite it, and releaseHold removes it.
     */
    public static boolean hasHold(Entity e) { return data(e).contains("selvonex:judge_hold"); }
    // Stores the velocity and gravity flag of a held entity; an existing hold is kept.
    public static void rememberHold(Entity e, Vec3 velocity, boolean gravity) { if (hasHold(e)) return; CompoundTag tag = new CompoundTag(); tag.putBoolean("gravity", gravity); tag.putDouble("x", velocity.x); tag.putDouble("y", velocity.y); tag.putDouble("z", velocity.z); data(e).put("selvonex:judge_hold", tag); }
    // Clears the hold, restores the stored no-gravity flag and returns the stored velocity.
    public static Vec3 releaseHold(Entity e) { CompoundTag tag = data(e).getCompoundOrEmpty("selvonex:judge_hold"); data(e).remove("selvonex:judge_hold"); e.setNoGravity(tag.getBooleanOr("gravity", false)); return new Vec3(tag.getDoubleOr("x", 0.0), tag.getDoubleOr("y", 0.0), tag.getDoubleOr("z", 0.0)); }
    /**
     * Damage source of the "selvonex:judge_debt" type, built from the entity's own damage
     * sources.
     */
    public static DamageSource debtSource(LivingEntity e) { return e.damageSources().source(ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("selvonex", "judge_debt"))); }
}
