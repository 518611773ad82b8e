// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

/** A change to an attribute's value, named by id. */
public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /** How the amount applies: added to the base, times the base, or times the running total. */
    public enum Operation {
        ADD_VALUE("add_value", 0), ADD_MULTIPLIED_BASE("add_multiplied_base", 1), ADD_MULTIPLIED_TOTAL("add_multiplied_total", 2);

        private final String name;
        private final int id;

        Operation(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public int id() { return id; }
        public String getSerializedName() { return name; }
    }

    public boolean is(Identifier other) { return id.equals(other); }
}
