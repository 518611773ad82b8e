// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * An active effect: which effect, for how many ticks (-1 = forever), at what amplifier, and
 * whether it is ambient, shows particles and shows an icon.
 */
public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    /**
     * Saved as a map: id, amplifier (one byte), duration, ambient, show_particles, show_icon.
     * Reading goes through loadSpecifiedEffect.
     */
    public static final Codec<MobEffectInstance> CODEC = Codec.of(new Codec.Encoder<MobEffectInstance>() {
        @Override
        public <T> DataResult<T> encode(DynamicOps<T> ops, MobEffectInstance value) {
            Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(value.effect.value());
            if (id == null) return DataResult.error("Unregistered mob effect " + value.effect.value());
            Map<String, T> map = new LinkedHashMap<>();
            map.put("id", ops.createString(id.toString()));
            map.put("amplifier", ops.createByte((byte) value.amplifier));
            map.put("duration", ops.createInt(value.duration));
            map.put("ambient", ops.createBoolean(value.ambient));
            map.put("show_particles", ops.createBoolean(value.visible));
            map.put("show_icon", ops.createBoolean(value.showIcon));
            return DataResult.success(ops.createMap(map));
        }
    }, new Codec.Decoder<MobEffectInstance>() {
        @Override
        public <T> DataResult<MobEffectInstance> decode(DynamicOps<T> ops, T input) {
            DataResult<Map<String, T>> map = ops.getMap(input);
            if (!map.isSuccess()) return DataResult.error("Not a map: " + input);
            Map<String, T> fields = map.getOrThrow();
            T idValue = fields.get("id");
            if (idValue == null) return DataResult.error("Missing effect id");
            DataResult<String> idString = ops.getStringValue(idValue);
            if (!idString.isSuccess()) return DataResult.error("Effect id is not a string");
            Identifier id = Identifier.tryParse(idString.getOrThrow());
            if (id == null || !BuiltInRegistries.MOB_EFFECT.containsKey(id)) return DataResult.error("Unknown mob effect " + idString.getOrThrow());
            Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.wrapAsHolder(BuiltInRegistries.MOB_EFFECT.getValue(id));
            return DataResult.success(loadSpecifiedEffect(effect, new Fields<>(ops, fields)));
        }
    });

    /** Reads typed values out of a decoded map. */
    private record Fields<T>(DynamicOps<T> ops, Map<String, T> map) {
        Number number(String key, Number fallback) {
            T value = map.get(key);
            if (value == null) return fallback;
            DataResult<Number> result = ops.getNumberValue(value);
            return result.isSuccess() ? result.getOrThrow() : fallback;
        }

        boolean bool(String key, boolean fallback) {
            T value = map.get(key);
            if (value == null) return fallback;
            DataResult<Boolean> result = ops.getBooleanValue(value);
            return result.isSuccess() ? result.getOrThrow() : fallback;
        }
    }

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.clamp(amplifier, 0, 255);
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    /**
     * Builds an instance from saved fields. The amplifier is stored as one byte and read back
     * into an int local here.
     */
    private static MobEffectInstance loadSpecifiedEffect(Holder<MobEffect> effect, Fields<?> fields) {
        // A saved amplifier from 128 to 255 reads back negative through byteValue, and the
        // constructor then clamps it to 0. For example, 200 is written as -56 and loads as 0. The
        // game's codec treats the amplifier as an unsigned byte, so such values survive a save
        // there.
        int amplifier = fields.number("amplifier", (byte) 0).byteValue();
        int duration = fields.number("duration", 0).intValue();
        boolean ambient = fields.bool("ambient", false);
        boolean visible = fields.bool("show_particles", true);
        boolean showIcon = fields.bool("show_icon", visible);
        return new MobEffectInstance(effect, duration, amplifier, ambient, visible, showIcon);
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean endsWithin(int ticks) { return !isInfiniteDuration() && duration <= ticks; }

    /**
     * Merges another instance of the same effect into this one: a higher amplifier replaces
     * this one's values; the same amplifier keeps the longer duration. True when anything changed.
     */
    public boolean update(MobEffectInstance other) {
        if (!effect.equals(other.effect)) return false;
        boolean changed = false;
        // A stronger incoming instance simply replaces amplifier and duration here. The game
        // instead keeps a longer-lasting weaker instance as a hidden effect, which returns when
        // the stronger one runs out.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && isShorterDurationThan(other)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient) {
            ambient = other.ambient;
            changed = true;
        }
        if (other.visible != visible) {
            visible = other.visible;
            changed = true;
        }
        if (other.showIcon != showIcon) {
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    private boolean isShorterDurationThan(MobEffectInstance other) {
        return !isInfiniteDuration() && (duration < other.duration || other.isInfiniteDuration());
    }

    /** One tick on the entity: runs the effect's action when due, counts down. False when it has ended. */
    public boolean tick(LivingEntity entity) {
        if (!hasRemainingDuration()) return false;
        if (entity.level() instanceof ServerLevel server && effect.value().shouldApplyEffectTickThisTick(duration, amplifier)) {
            if (!effect.value().applyEffectTick(server, entity, amplifier)) return false;
        }
        if (!isInfiniteDuration()) duration--;
        return hasRemainingDuration();
    }

    private boolean hasRemainingDuration() { return isInfiniteDuration() || duration > 0; }

    public String getDescriptionId() { return effect.value().getDescriptionId(); }

    @Override
    public int compareTo(MobEffectInstance other) {
        // Non-ambient sorts before ambient, then by raw duration, so an infinite instance (-1)
        // sorts before every timed one. The game ranks infinite durations after timed ones and
        // breaks ties by effect colour.
        if (ambient != other.ambient) return ambient ? 1 : -1;
        return Integer.compare(duration, other.duration);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MobEffectInstance other && duration == other.duration && amplifier == other.amplifier
                && ambient == other.ambient && visible == other.visible && showIcon == other.showIcon
                && effect.equals(other.effect);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(effect, duration, amplifier, ambient, visible, showIcon); }

    @Override
    public String toString() {
        return getDescriptionId() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: "
                + (isInfiniteDuration() ? "infinite" : duration);
    }
}
