/*
 * Record whose single component, named getDispatcher, also serves as its accessor.
 */
package com.selvonex.selvonex.fabric.compat.neoforge.event;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

public record RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> getDispatcher) {
}
