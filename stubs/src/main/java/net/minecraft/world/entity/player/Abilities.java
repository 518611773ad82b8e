// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity.player;

/** What a player may do: fly, build instantly, take no damage, and at what speeds. */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05f;
    private float walkingSpeed = 0.1f;

    public float getFlyingSpeed() { return flyingSpeed; }
    public void setFlyingSpeed(float speed) { this.flyingSpeed = speed; }
    public float getWalkingSpeed() { return walkingSpeed; }
    public void setWalkingSpeed(float speed) { this.walkingSpeed = speed; }

    public void copyFrom(Abilities other) {
        invulnerable = other.invulnerable;
        flying = other.flying;
        mayfly = other.mayfly;
        instabuild = other.instabuild;
        mayBuild = other.mayBuild;
        flyingSpeed = other.flyingSpeed;
        walkingSpeed = other.walkingSpeed;
    }
}
