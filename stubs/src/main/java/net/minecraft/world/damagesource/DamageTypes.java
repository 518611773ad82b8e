// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.damagesource;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * The damage types. Loading this class registers the vanilla ones; other types (the mod's data
 * files under data/&lt;namespace&gt;/damage_type/) are read from the classpath when first asked for.
 */
public final class DamageTypes {
    /**
     * In the game, damage types are data-pack entries of the world's registry and also carry
     * scaling, sound effects and a death message type; this stub puts each one into the built-in
     * registry when the class loads, with only a message id and exhaustion.
     */
    public static final ResourceKey<DamageType> IN_FIRE = register("in_fire", "inFire", 0.1f);
    public static final ResourceKey<DamageType> CAMPFIRE = register("campfire", "inFire", 0.1f);
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = register("lightning_bolt", "lightningBolt", 0.1f);
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire", 0.0f);
    public static final ResourceKey<DamageType> LAVA = register("lava", "lava", 0.1f);
    public static final ResourceKey<DamageType> HOT_FLOOR = register("hot_floor", "hotFloor", 0.1f);
    public static final ResourceKey<DamageType> IN_WALL = register("in_wall", "inWall", 0.0f);
    public static final ResourceKey<DamageType> CRAMMING = register("cramming", "cramming", 0.0f);
    public static final ResourceKey<DamageType> DROWN = register("drown", "drown", 0.0f);
    public static final ResourceKey<DamageType> STARVE = register("starve", "starve", 0.0f);
    public static final ResourceKey<DamageType> CACTUS = register("cactus", "cactus", 0.1f);
    public static final ResourceKey<DamageType> FALL = register("fall", "fall", 0.0f);
    public static final ResourceKey<DamageType> FLY_INTO_WALL = register("fly_into_wall", "flyIntoWall", 0.0f);
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = register("out_of_world", "outOfWorld", 0.0f);
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic", 0.0f);
    public static final ResourceKey<DamageType> MAGIC = register("magic", "magic", 0.0f);
    public static final ResourceKey<DamageType> WITHER = register("wither", "wither", 0.0f);
    public static final ResourceKey<DamageType> DRAGON_BREATH = register("dragon_breath", "dragonBreath", 0.0f);
    public static final ResourceKey<DamageType> DRY_OUT = register("dry_out", "dryout", 0.1f);
    public static final ResourceKey<DamageType> SWEET_BERRY_BUSH = register("sweet_berry_bush", "sweetBerryBush", 0.1f);
    public static final ResourceKey<DamageType> FREEZE = register("freeze", "freeze", 0.0f);
    public static final ResourceKey<DamageType> STALAGMITE = register("stalagmite", "stalagmite", 0.0f);
    public static final ResourceKey<DamageType> FALLING_BLOCK = register("falling_block", "fallingBlock", 0.1f);
    public static final ResourceKey<DamageType> FALLING_ANVIL = register("falling_anvil", "anvil", 0.1f);
    public static final ResourceKey<DamageType> FALLING_STALACTITE = register("falling_stalactite", "fallingStalactite", 0.1f);
    public static final ResourceKey<DamageType> STING = register("sting", "sting", 0.1f);
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob", 0.1f);
    public static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = register("mob_attack_no_aggro", "mob", 0.1f);
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player", 0.1f);
    public static final ResourceKey<DamageType> ARROW = register("arrow", "arrow", 0.1f);
    public static final ResourceKey<DamageType> TRIDENT = register("trident", "trident", 0.1f);
    public static final ResourceKey<DamageType> MOB_PROJECTILE = register("mob_projectile", "mob", 0.1f);
    public static final ResourceKey<DamageType> FIREWORKS = register("fireworks", "fireworks", 0.1f);
    public static final ResourceKey<DamageType> FIREBALL = register("fireball", "fireball", 0.1f);
    public static final ResourceKey<DamageType> UNATTRIBUTED_FIREBALL = register("unattributed_fireball", "onFire", 0.1f);
    public static final ResourceKey<DamageType> WITHER_SKULL = register("wither_skull", "witherSkull", 0.1f);
    public static final ResourceKey<DamageType> THROWN = register("thrown", "thrown", 0.1f);
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic", "indirectMagic", 0.0f);
    public static final ResourceKey<DamageType> THORNS = register("thorns", "thorns", 0.1f);
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion", "explosion", 0.1f);
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion", "explosion.player", 0.1f);
    public static final ResourceKey<DamageType> SONIC_BOOM = register("sonic_boom", "sonic_boom", 0.0f);
    public static final ResourceKey<DamageType> BAD_RESPAWN_POINT = register("bad_respawn_point", "badRespawnPoint", 0.1f);
    public static final ResourceKey<DamageType> OUTSIDE_BORDER = register("outside_border", "outsideBorder", 0.0f);
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", "genericKill", 0.0f);
    public static final ResourceKey<DamageType> WIND_CHARGE = register("wind_charge", "mob", 0.1f);
    public static final ResourceKey<DamageType> MACE_SMASH = register("mace_smash", "mace_smash", 0.1f);

    private DamageTypes() {}

    private static Registry<DamageType> registry() { return BuiltInRegistries.lookup(Registries.DAMAGE_TYPE); }

    private static ResourceKey<DamageType> register(String path, String msgId, float exhaustion) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(path));
        Registry.register(registry(), key, new DamageType(msgId, exhaustion));
        return key;
    }

    /**
     * The registered holder of a damage type. An unknown one is read from
     * data/&lt;namespace&gt;/damage_type/&lt;path&gt;.json on the classpath (message_id, exhaustion)
     * and registered; without such a file its message id is its path.
     */
    public static synchronized Holder<DamageType> holder(Registry<DamageType> registry, ResourceKey<DamageType> key) {
        // Creating a type on first request happens only in this stub; the game never adds an
        // unknown damage type at lookup. Here a file without message_id or exhaustion still loads
        // on defaults and its other fields are ignored, while the game's codec requires those
        // fields.
        var existing = registry.get(key);
        if (existing.isPresent()) return existing.get();
        Identifier id = key.identifier();
        String msgId = id.getPath();
        float exhaustion = 0.1f;
        String resource = "data/" + id.getNamespace() + "/damage_type/" + id.getPath() + ".json";
        try (InputStream in = DamageTypes.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                if (json.has("message_id")) msgId = json.get("message_id").getAsString();
                if (json.has("exhaustion")) exhaustion = json.get("exhaustion").getAsFloat();
            }
        } catch (Exception e) {
            // A broken file leaves the defaults.
        }
        return Registry.registerForHolder(registry, key, new DamageType(msgId, exhaustion));
    }
}
