// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.network.syncher;

import java.util.List;

/** The owner of a SynchedEntityData, told when a value changes. */
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);

    default void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {}
}
