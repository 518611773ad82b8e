// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * A kind of status effect: its category and colour, the attribute modifiers it applies while
 * active (scaled by amplifier + 1), and an optional action run every so many ticks.
 */
public class MobEffect {
    /** Action of an effect on its entity, run on ticks where shouldApply says so. */
    @FunctionalInterface
    public interface Tick {
        boolean apply(ServerLevel level, LivingEntity entity, int amplifier);
    }

    /** Which ticks run the action, given remaining duration and amplifier. */
    @FunctionalInterface
    public interface Interval {
        boolean shouldApply(int duration, int amplifier);
    }

    private record Modifier(Identifier id, double amount, AttributeModifier.Operation operation) {}

    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, Modifier> attributeModifiers = new LinkedHashMap<>();
    private Tick tick;
    private Interval interval = (duration, amplifier) -> false;
    private String descriptionId = "effect.unknown";

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }
    public boolean isInstantenous() { return false; }
    public String getDescriptionId() { return descriptionId; }

    MobEffect withDescriptionId(String id) {
        this.descriptionId = id;
        return this;
    }

    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.translatable(descriptionId);
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new Modifier(id, amount, operation));
        return this;
    }

    MobEffect withTick(Interval interval, Tick tick) {
        this.interval = interval;
        this.tick = tick;
        return this;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return tick != null && interval.shouldApply(duration, amplifier); }

    /** Runs the action; false removes the effect. */
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return tick == null || tick.apply(level, entity, amplifier);
    }

    public void addAttributeModifiers(AttributeMap attributes, int amplifier) {
        attributeModifiers.forEach((attribute, m) -> {
            AttributeInstance instance = attributes.getInstance(attribute);
            if (instance == null) return;
            instance.removeModifier(m.id());
            instance.addPermanentModifier(new AttributeModifier(m.id(), m.amount() * (amplifier + 1), m.operation()));
        });
    }

    public void removeAttributeModifiers(AttributeMap attributes) {
        attributeModifiers.forEach((attribute, m) -> {
            AttributeInstance instance = attributes.getInstance(attribute);
            if (instance != null) instance.removeModifier(m.id());
        });
    }

    @Override
    public String toString() { return descriptionId; }
}
