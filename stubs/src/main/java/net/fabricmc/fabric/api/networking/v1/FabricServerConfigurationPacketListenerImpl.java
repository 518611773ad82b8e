// Stand-in for the host (Fabric API), written from the mod's calls; not the real library.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.ConfigurationTasks;
import net.minecraft.server.network.ConfigurationTask;

/**
 * What the server's configuration-phase connection offers mods: queue a configuration task, and
 * mark a running one complete. The host's configuration listener implements this interface; the
 * default bodies keep the task queue in {@link ConfigurationTasks}.
 */
public interface FabricServerConfigurationPacketListenerImpl {
    /** Queues a task; tasks run one at a time in the order added. */
    default void addTask(ConfigurationTask task) {
        ConfigurationTasks.addTask(this, task);
    }

    /** Completes the running task of that type, which lets the next one start. */
    default void completeTask(ConfigurationTask.Type type) {
        ConfigurationTasks.completeTask(this, type);
    }
}
