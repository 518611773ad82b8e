// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/** The attributes an entity type starts with and their base values. */
public class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> baseValues;

    AttributeSupplier(Map<Holder<Attribute>, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    public static Builder builder() { return new Builder(); }

    public boolean hasAttribute(Holder<Attribute> attribute) { return baseValues.containsKey(attribute); }

    public double getBaseValue(Holder<Attribute> attribute) {
        Double value = baseValues.get(attribute);
        if (value == null) throw new IllegalArgumentException("Can't find attribute " + attribute.value());
        return value;
    }

    /**
     * Gives the stored base value and applies no modifiers, unlike the game's supplier, whose
     * getValue returns its attribute instance's modified value; both throw for a missing
     * attribute.
     */
    public double getValue(Holder<Attribute> attribute) { return getBaseValue(attribute); }

    public Map<Holder<Attribute>, Double> baseValues() { return baseValues; }

    /** Collects attributes and base values. */
    public static class Builder {
        private final Map<Holder<Attribute>, Double> values = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            values.put(attribute, attribute.value().getDefaultValue());
            return this;
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            values.put(attribute, value);
            return this;
        }

        public Builder combine(Builder other) {
            values.putAll(other.values);
            return this;
        }

        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}
