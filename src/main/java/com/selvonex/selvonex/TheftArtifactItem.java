/*
 * Artifact item for the Theft power; on unlock it shows the player the Theft controls and syncs
 * their theft state.
 */
package com.selvonex.selvonex;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/** Theft power artifact; unlocking shows the controls and syncs theft state. */
public final class TheftArtifactItem extends PowerArtifactItem {
	/**
	 * Passes theft as the power name to PowerArtifactItem.
	 */
	public TheftArtifactItem(Item.Properties properties) { super(properties, "theft"); }

	@Override
	protected void onUnlocked(ServerPlayer p) {
		p.sendSystemMessage(ControlHints.component("Theft: hold Z and scroll to inspect; release to borrow. X gives, Shift+X gives to yourself, C selects, V recalls, Shift+C returns. Shift+V: Everything Must Be Returned."));
		PropertyTheft.sync(p);
	}
}
