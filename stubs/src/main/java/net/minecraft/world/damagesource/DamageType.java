// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.damagesource;

/** A kind of damage: its message id (for death messages) and the hunger it costs. */
public record DamageType(String msgId, float exhaustion) {
    public DamageType(String msgId) { this(msgId, 0.1f); }
}
