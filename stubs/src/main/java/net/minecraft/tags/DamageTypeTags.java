// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.tags;

import java.util.Arrays;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

/** Damage type tags the mod checks, with the damage type ids that belong to them. */
public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_FALL = create("is_fall", "fall", "ender_pearl", "stalagmite");
    public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion", "explosion", "player_explosion", "fireworks", "bad_respawn_point");
    public static final TagKey<DamageType> IS_PROJECTILE = create("is_projectile", "arrow", "trident", "mob_projectile", "fireball", "unattributed_fireball", "wither_skull", "thrown", "wind_charge");
    public static final TagKey<DamageType> IS_FIRE = create("is_fire", "in_fire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball", "campfire");
    public static final TagKey<DamageType> IS_LIGHTNING = create("is_lightning", "lightning_bolt");
    public static final TagKey<DamageType> IS_FREEZING = create("is_freezing", "freeze");
    public static final TagKey<DamageType> IS_PLAYER_ATTACK = create("is_player_attack", "player_attack");
    public static final TagKey<DamageType> BYPASSES_SHIELD = create("bypasses_shield", "on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither", "dragon_breath", "starve", "fall", "ender_pearl", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world", "generic_kill", "sonic_boom", "outside_border", "lightning_bolt");
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability", "out_of_world", "generic_kill");

    private DamageTypeTags() {}

    /**
     * Members are fixed at class load from the lists written here, whereas the game reads damage
     * type tags from data packs, which can change them on reload.
     */
    private static TagKey<DamageType> create(String name, String... members) {
        TagKey<DamageType> tag = TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
        BuiltInRegistries.lookup(Registries.DAMAGE_TYPE).bindTag(tag, Arrays.stream(members).map(Identifier::withDefaultNamespace).toList());
        return tag;
    }
}
