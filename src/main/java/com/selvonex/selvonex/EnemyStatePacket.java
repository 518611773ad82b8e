/*
 * Carries one enemy's displayed state (health, exhaustion, recent ability, status flags and
 * whether it is active) to a client, with a codec that caps power at 16 characters and ability at
 * 64, and a range check on the received values.
 */
package com.selvonex.selvonex;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record EnemyStatePacket(UUID id,int entityId,String power,float health,float maxHealth,float exhaustion,float maximum,String ability,int flags,boolean active) implements CustomPacketPayload {
    public static final Type<EnemyStatePacket> TYPE=new Type<>(Identifier.fromNamespaceAndPath("selvonex","enemy_state"));
    public static final StreamCodec<FriendlyByteBuf,EnemyStatePacket> CODEC=StreamCodec.of((b,p)->{b.writeUUID(p.id);b.writeVarInt(p.entityId);b.writeUtf(p.power,16);b.writeFloat(p.health);b.writeFloat(p.maxHealth);b.writeFloat(p.exhaustion);b.writeFloat(p.maximum);b.writeUtf(p.ability,64);b.writeVarInt(p.flags);b.writeBoolean(p.active);},b->new EnemyStatePacket(b.readUUID(),b.readVarInt(),b.readUtf(16),b.readFloat(),b.readFloat(),b.readFloat(),b.readFloat(),b.readUtf(64),b.readVarInt(),b.readBoolean()));
    /**
     * Accepts only a known power, a non-negative entity id, finite numbers, health of at least 0,
     * positive maxima and flags from 0 to 63, which matches the six bits that EnemyManager's
     * snapshot sets.
     */
    public boolean valid(){return PowerTransfer.POWERS.contains(power)&&entityId>=0&&Float.isFinite(health)&&Float.isFinite(maxHealth)&&Float.isFinite(exhaustion)&&Float.isFinite(maximum)&&health>=0&&maxHealth>0&&exhaustion>=0&&maximum>0&&flags>=0&&flags<64;}
    @Override public Type<? extends CustomPacketPayload> type(){return TYPE;}
}
