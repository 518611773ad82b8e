/*
 * Reaches vanilla state through its serialized forms. It encodes mob effects with their codec over
 * the built-in registries and sets the overworld clock. It reads and writes the food exhaustion
 * value through the save and load methods of FoodData.
 */
package com.selvonex.selvonex.fabric;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public final class FabricSerialization {
    private static final RegistryOps<Tag> EFFECT_OPS =
            RegistryOps.create(NbtOps.INSTANCE,
                    RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));

    public static CompoundTag saveEffect(MobEffectInstance effect) {
        // getOrThrow throws when encoding fails, and the cast expects the effect codec to produce
        // a compound.
        return (CompoundTag) MobEffectInstance.CODEC.encodeStart(EFFECT_OPS, effect).getOrThrow();
    }

    public static MobEffectInstance loadEffect(CompoundTag tag) {
        // A parse failure yields null rather than an exception.
        return MobEffectInstance.CODEC.parse(EFFECT_OPS, tag).result().orElse(null);
    }

    public static void setDayTime(ServerLevel level, long value) {
        // Sets the total ticks of the overworld clock, looked up from the level's registries.
        level.clockManager().setTotalTicks(level.registryAccess()
                .getOrThrow(WorldClocks.OVERWORLD), value);
    }

    public static float foodExhaustion(FoodData data) {
        TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        data.addAdditionalSaveData(output);
        // Reads exhaustion by saving the whole FoodData and taking the foodExhaustionLevel key, or
        // 0 if it is absent.
        return output.buildResult().getFloatOr("foodExhaustionLevel", 0.0F);
    }

    public static void foodExhaustion(FoodData data, float value) {
        // Writes through a full round trip: the current state is saved, only the exhaustion key is
        // replaced, and the tag is read back, so the other food fields are reloaded with the
        // values they already had.
        TagValueOutput output = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
        data.addAdditionalSaveData(output);
        var tag = output.buildResult();
        tag.putFloat("foodExhaustionLevel", value);
        data.readAdditionalSaveData(TagValueInput.create(ProblemReporter.DISCARDING,
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY), tag));
    }
}
