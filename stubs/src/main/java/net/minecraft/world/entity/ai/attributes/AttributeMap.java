// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

/**
 * The attributes of one entity: those its type's supplier names, each with its base value.
 * An attribute the entity does not have has no instance (getInstance gives null and its value
 * reads as the attribute's default).
 */
public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Set<AttributeInstance> dirty = new LinkedHashSet<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance existing = attributes.get(attribute);
        if (existing != null) return existing;
        if (supplier == null || !supplier.hasAttribute(attribute)) return null;
        AttributeInstance instance = new AttributeInstance(attribute, dirty::add);
        instance.setBaseValue(supplier.getBaseValue(attribute));
        dirty.remove(instance);
        attributes.put(attribute, instance);
        return instance;
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.containsKey(attribute) || supplier != null && supplier.hasAttribute(attribute);
    }

    public boolean hasModifier(Holder<Attribute> attribute, net.minecraft.resources.Identifier id) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null && instance.hasModifier(id);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        return instance != null ? instance.getValue() : attribute.value().getDefaultValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        return instance != null ? instance.getBaseValue() : attribute.value().getDefaultValue();
    }

    public Collection<AttributeInstance> getAttributesToSync() { return dirty; }

    public Collection<AttributeInstance> getInstances() { return attributes.values(); }

    public void assignAllValues(AttributeMap other) {
        for (AttributeInstance instance : other.attributes.values()) {
            AttributeInstance mine = getInstance(instance.getAttribute());
            if (mine != null) mine.replaceFrom(instance);
        }
    }
}
