/*
 * Message contract in which each payload reports a Type pairing its identifier with its message
 * class.
 */
package com.selvonex.selvonex.port;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id, Class<T> messageClass) {}
}
