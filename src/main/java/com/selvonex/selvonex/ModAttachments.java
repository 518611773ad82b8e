/*
 * Registers every entity attachment type eagerly while the class initializes, one register call
 * per field, and hands each out through a Supplier that returns that already built instance. Each
 * type is persistent with its codec, starts from a fixed initial value, and is copied to the
 * respawned entity only when built with keepOnDeath. Game code reads and writes through get and
 * set, which treat any Entity as a Fabric AttachmentTarget. Calling initialize from mod setup
 * forces the class to load, and with it every registration.
 */
package com.selvonex.selvonex;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * The data the mod keeps on entities, as Fabric attachments. Every attachment has a default, so
 * get never returns null. The power flags and the Judge loadout are saved with the player and
 * copied onto the respawned player.
 */
public final class ModAttachments {
    /**
     * power gives each flag the same shape: a Boolean that is false until set, saved with the BOOL
     * codec and kept through death.
     */
    public static final Supplier<AttachmentType<Boolean>> HAS_TIME_POWER = power("has_time_power");
    public static final Supplier<AttachmentType<Boolean>> HAS_SPACE_POWER = power("has_space_power");
    public static final Supplier<AttachmentType<Boolean>> HAS_SPIDER_POWER = power("has_spider_power");
    public static final Supplier<AttachmentType<Boolean>> HAS_PUNCH_POWER = power("has_punch_power");
    public static final Supplier<AttachmentType<Boolean>> HAS_STATUS_POWER = power("has_status_power");
    public static final Supplier<AttachmentType<Boolean>> HAS_REALITY_POWER = power("has_reality_power");
    public static final Supplier<AttachmentType<Boolean>> HAS_FROSTFIRE_POWER = power("has_frostfire_power");
    public static final Supplier<AttachmentType<Boolean>> HAS_EARTH_POWER = power("has_earth_power");
    public static final Supplier<AttachmentType<Boolean>> HAS_THEFT_POWER = power("has_theft_power");
    public static final Supplier<AttachmentType<Boolean>> HAS_JUDGE_POWER = power("has_judge_power");
    public static final Supplier<AttachmentType<Boolean>> HAS_EXPLOSION_POWER = power("has_explosion_power");
    public static final Supplier<AttachmentType<Boolean>> HAS_ASSEMBLY_POWER = power("has_assembly_power");
    /**
     * EXHAUSTION and JUDGE_DEBT are saved but built without copyOnDeath, so a respawned player
     * starts again at 0.0.
     */
    public static final Supplier<AttachmentType<Double>> EXHAUSTION = register("exhaustion", 0.0, Codec.DOUBLE, false);
    /** Set on players saved before powers were removed from them; Exhaustion reads and clears it. */
    public static final Supplier<AttachmentType<Boolean>> REMOVED_POWER_DATA = register("removed_power_data", false, Codec.BOOL, false);
    public static final Supplier<AttachmentType<String>> JUDGE_LOADOUT = register("judge_loadout", "", Codec.STRING, true);
    public static final Supplier<AttachmentType<Double>> JUDGE_DEBT = register("judge_debt", 0.0, Codec.DOUBLE, false);
    /** 0.05 is the flight speed a player starts with. */
    public static final Supplier<AttachmentType<Double>> EXPLOSION_FLIGHT_SPEED = register("explosion_flight_speed", 0.05, Codec.DOUBLE, true);

    private ModAttachments() {
    }

    /** Loading the class registers every attachment above. */
    public static void initialize() {
    }

    public static <T> T get(Entity entity, AttachmentType<T> type) {
        // getAttachedOrCreate runs the initializer and attaches its value when nothing is attached
        // yet, so a first read also stores the default on the entity.
        return ((AttachmentTarget) entity).getAttachedOrCreate(type);
    }

    public static <T> void set(Entity entity, AttachmentType<T> type, T value) {
        ((AttachmentTarget) entity).setAttached(type, value);
    }

    private static Supplier<AttachmentType<Boolean>> power(String name) {
        return register(name, false, Codec.BOOL, true);
    }

    private static <T> Supplier<AttachmentType<T>> register(String name, T initial, Codec<T> codec, boolean keepOnDeath) {
        AttachmentRegistry.Builder<T> builder = AttachmentRegistry.<T>builder()
                .initializer(() -> initial)
                .persistent(codec);
        // copyOnDeath carries the value from the dead player to the respawned one; without it the
        // respawned entity gets the initializer's value again.
        if (keepOnDeath) builder = builder.copyOnDeath();
        AttachmentType<T> value = builder.buildAndRegister(Identifier.fromNamespaceAndPath("selvonex", name));
        // The type is built and registered before this lambda exists, so calling get on the
        // Supplier never registers anything.
        return () -> value;
    }
}
