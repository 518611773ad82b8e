/*
 * Extends Minecraft's FriendlyByteBuf with Vec3 support, writing the three coordinates as
 * consecutive doubles, 24 bytes per vector.
 */
package com.selvonex.selvonex.port;

import io.netty.buffer.ByteBuf;

import net.minecraft.world.phys.Vec3;

public final class FriendlyByteBuf extends net.minecraft.network.FriendlyByteBuf {
    public FriendlyByteBuf(ByteBuf delegate) {
        super(delegate);
    }

    public Vec3 readVec3() {
        // Java evaluates constructor arguments left to right, so the three reads match the order
        // writeVec3 uses.
        return new Vec3(readDouble(), readDouble(), readDouble());
    }

    public void writeVec3(Vec3 value) {
        writeDouble(value.f_82479_);
        writeDouble(value.f_82480_);
        writeDouble(value.f_82481_);
    }
}
