// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

import java.util.HashMap;
import java.util.Map;

/** Per-player item cooldowns, keyed by item id and counted in ticks. */
public class ItemCooldowns {
    private final Map<Identifier, CooldownInstance> cooldowns = new HashMap<>();
    private int tickCount;

    private record CooldownInstance(int startTime, int endTime) {
    }

    private static Identifier group(ItemStack stack) { return stack.getItem().id(); }

    public boolean isOnCooldown(ItemStack stack) { return getCooldownPercent(stack, 0.0F) > 0.0F; }

    /** The part of the cooldown still to run, from 1 (just started) to 0 (over). */
    public float getCooldownPercent(ItemStack stack, float partialTick) {
        CooldownInstance cd = cooldowns.get(group(stack));
        if (cd == null) return 0.0F;
        float total = cd.endTime - cd.startTime;
        float left = cd.endTime - (tickCount + partialTick);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(cd -> cd.endTime <= tickCount);
    }

    public void addCooldown(ItemStack stack, int ticks) { addCooldown(group(stack), ticks); }

    public void addCooldown(Identifier group, int ticks) {
        if (ticks <= 0) {
            cooldowns.remove(group);
            return;
        }
        cooldowns.put(group, new CooldownInstance(tickCount, tickCount + ticks));
        onCooldownStarted(group, ticks);
    }

    public void removeCooldown(Identifier group) {
        if (cooldowns.remove(group) != null) onCooldownEnded(group);
    }

    public Identifier getCooldownGroup(ItemStack stack) { return group(stack); }

    protected void onCooldownStarted(Identifier group, int ticks) {
    }

    protected void onCooldownEnded(Identifier group) {
    }
}
