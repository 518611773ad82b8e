// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.item;

/** A held-use weapon that shoots projectiles. */
public abstract class ProjectileWeaponItem extends Item {
    protected ProjectileWeaponItem(Properties properties) { super(properties); }

    /** How far (in blocks) mobs try to use this weapon from. */
    public abstract int getDefaultProjectileRange();
}
