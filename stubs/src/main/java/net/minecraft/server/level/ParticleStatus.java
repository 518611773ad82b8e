// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server.level;

/** How many particles the client asks to see. */
public enum ParticleStatus {
    ALL(0, "options.particles.all"),
    DECREASED(1, "options.particles.decreased"),
    MINIMAL(2, "options.particles.minimal");

    private final int id;
    private final String key;

    ParticleStatus(int id, String key) { this.id = id; this.key = key; }

    public int getId() { return id; }
    public String getKey() { return key; }

    public static ParticleStatus byId(int id) {
        for (ParticleStatus status : values()) if (status.id == id) return status;
        return ALL;
    }
}
