// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.food;

import com.mojang.serialization.Codec;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Hunger: food level 0..20, saturation, exhaustion. Exhaustion above 4 uses saturation, then
 * food; a full bar heals, an empty one hurts.
 */
public class FoodData {
    public static final int MAX_FOOD = 20;
    private int foodLevel = MAX_FOOD;
    private float saturationLevel = 5.0f;
    private float exhaustionLevel;
    private int tickTimer;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int level) { this.foodLevel = level; }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float saturation) { this.saturationLevel = saturation; }
    public boolean needsFood() { return foodLevel < MAX_FOOD; }
    public boolean hasEnoughFood() { return foodLevel > 6; }

    public void addExhaustion(float amount) { exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0f); }

    public void eat(int food, float saturationModifier) {
        foodLevel = Math.clamp(food + foodLevel, 0, MAX_FOOD);
        saturationLevel = Math.clamp(food * saturationModifier * 2.0f + saturationLevel, 0.0f, foodLevel);
    }

    public void tick(ServerLevel level, Player player) {
        if (exhaustionLevel > 4.0f) {
            exhaustionLevel -= 4.0f;
            if (saturationLevel > 0.0f) saturationLevel = Math.max(saturationLevel - 1.0f, 0.0f);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        // The game also heals every 10 ticks while food is full and saturation remains; this stub
        // keeps only the slow 80-tick heal.
        if (foodLevel >= 18 && player.getHealth() < player.getMaxHealth()) {
            if (++tickTimer >= 80) {
                player.heal(1.0f);
                addExhaustion(6.0f);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                // The game starves down to 1 health on Normal and to death on Hard; this stub
                // stops at 10 health on every difficulty.
                if (player.getHealth() > 10.0f) player.hurtServer(level, player.damageSources().starve(), 1.0f);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }

    public void addAdditionalSaveData(ValueOutput output) {
        output.store("foodLevel", Codec.INT, foodLevel);
        output.store("foodTickTimer", Codec.INT, tickTimer);
        output.store("foodSaturationLevel", Codec.FLOAT, saturationLevel);
        output.store("foodExhaustionLevel", Codec.FLOAT, exhaustionLevel);
    }

    public void readAdditionalSaveData(ValueInput input) {
        input.read("foodLevel", Codec.INT).ifPresent(v -> foodLevel = v);
        input.read("foodTickTimer", Codec.INT).ifPresent(v -> tickTimer = v);
        input.read("foodSaturationLevel", Codec.FLOAT).ifPresent(v -> saturationLevel = v);
        input.read("foodExhaustionLevel", Codec.FLOAT).ifPresent(v -> exhaustionLevel = v);
    }
}
