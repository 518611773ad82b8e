/*
 * Gives write access to ClientInput's moveVector field, so other code can set the player's
 * movement input directly.
 */
package com.selvonex.selvonex.mixin;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientInput.class)
public interface ClientInputAccessor {
    @Accessor("moveVector")
    void powers$move(Vec2 vector);
}
