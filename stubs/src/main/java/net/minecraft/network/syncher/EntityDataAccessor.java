// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.syncher;

/** Names one synced value of an entity class: its index and how it is written. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
    public int getId() { return id; }
    public EntityDataSerializer<T> getSerializer() { return serializer; }
}
