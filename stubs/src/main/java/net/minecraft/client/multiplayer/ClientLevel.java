// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The client's copy of a level: the entities the server tracks for the player. Particles added
 * here also become client particles when this is the client's current level.
 */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.connection = connection;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** The players in this level, all client players. */
    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity entity : getAllEntities()) if (entity instanceof AbstractClientPlayer player) out.add(player);
        return out;
    }

    /** Adds a tracked entity (or the local player) to the client level. */
    public void addEntity(Entity entity) {
        addFreshEntity(entity);
    }

    /** Drops the tracked entity with this network id. */
    public void removeEntity(int id) {
        Entity entity = getEntity(id);
        if (entity != null) removeEntityFromWorld(entity);
    }

    public int getEntityCount() {
        int count = 0;
        for (Entity ignored : getAllEntities()) count++;
        return count;
    }

    @Override
    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        super.addParticle(options, x, y, z, dx, dy, dz);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level == this) minecraft.particleEngine.createParticle(options, x, y, z, dx, dy, dz);
    }
}
