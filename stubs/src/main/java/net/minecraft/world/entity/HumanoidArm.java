// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.world.entity;

/** Which arm is the main one. */
public enum HumanoidArm {
    LEFT(0, "left"), RIGHT(1, "right");

    private final int id;
    private final String name;

    HumanoidArm(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public HumanoidArm getOpposite() { return this == LEFT ? RIGHT : LEFT; }
    public int getId() { return id; }
    public String getSerializedName() { return name; }
}
