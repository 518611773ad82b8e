/*
 * Runs a server player that has no client behind it. The constructor builds a fixed client
 * profile, gives it a regular game packet listener over a connection that drops all output, sets
 * survival mode and marks it loaded. Its public fields are left for other code to read and write.
 * closeWire releases the embedded channel that carries the connection.
 */
package com.selvonex.selvonex;

import com.mojang.authlib.GameProfile;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.level.GameType;

// A server player with no client. It gets a regular game packet listener backed by a connection
// that discards every outgoing packet.
public final class PoweredEnemy extends ServerPlayer {
    /**
     * This channel holds the SilentConnection, and closeWire is what releases it.
     */
    private final EmbeddedChannel wireChannel;
    public String refuge = "";
    public final String power;
    public final String awakenedName;
    public EnemyBrain brain;
    /**
     * Set to the level's game time at construction.
     */
    public long born;
    public String lastAbility = "";
    public long lastCast;

    /**
     * Takes its display name from AwakenedNames.forId for the same id.
     */
    public PoweredEnemy(MinecraftServer server, ServerLevel level, UUID id, String power) {
        this(server, level, id, power, AwakenedNames.forId(id));
    }

    public PoweredEnemy(MinecraftServer server, ServerLevel level, UUID id, String power, String name) {
        // Fixed client settings: en_us, view distance 2, chat hidden and minimal particles.
        super(server, level, new GameProfile(id, AwakenedNames.profile(id, name)), new ClientInformation("en_us", 2, ChatVisiblity.HIDDEN, true, 127, HumanoidArm.RIGHT, false, false, ParticleStatus.MINIMAL));
        this.power = power;
        // Stores the same name that was given to the game profile.
        this.awakenedName = AwakenedNames.profile(id, name);
        SilentConnection connection = new SilentConnection();
        // The embedded channel gives the connection a pipeline without a real socket.
        wireChannel = new EmbeddedChannel(connection);
        // The listener must exist before handleAcceptPlayerLoad below, which is called on it.
        this.connection = new ServerGamePacketListenerImpl(server, connection, this,
                CommonListenerCookie.createInitial(getGameProfile(), false));
        setGameMode(GameType.SURVIVAL);
        // Accepts the loaded packet here, on the server's own side, standing in for a client
        // sending it.
        this.connection.handleAcceptPlayerLoad(new ServerboundPlayerLoadedPacket());
        // Start vulnerable, like a normal survival player.
        setInvulnerableTime(0);
        setPermanentlyInvulnerable(false);
        getAbilities().invulnerable = false;
        getAbilities().instabuild = false;
        // Recorded as the spawn time on the level's game clock.
        born = level.getGameTime();
    }

    /** No client is in control of this player. */
    @Override public boolean isClientAuthoritative() { return false; }

    /** Closes the embedded virtual socket. */
    public void closeWire() { wireChannel.finishAndReleaseAll(); }

    /**
     * Every send overload is a no-op, so packets meant for this player are discarded.
     */
    private static final class SilentConnection extends Connection {
        SilentConnection() { super(PacketFlow.SERVERBOUND); }
        @Override public void send(Packet<?> packet) {}
        @Override public void send(Packet<?> packet, ChannelFutureListener listener) {}
        @Override public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {}
        /**
         * Reports a loopback address with port 0.
         */
        @Override public SocketAddress getRemoteAddress() { return new InetSocketAddress("127.0.0.1", 0); }
        /**
         * Always reports connected, so checks on the connection see it as live.
         */
        @Override public boolean isConnected() { return true; }
    }
}
