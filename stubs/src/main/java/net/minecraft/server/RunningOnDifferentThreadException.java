// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package net.minecraft.server;

/** Stops a packet's handling off the server thread; the packet was queued for that thread. */
public final class RunningOnDifferentThreadException extends RuntimeException {
    public static final RunningOnDifferentThreadException RUNNING_ON_DIFFERENT_THREAD = new RunningOnDifferentThreadException();

    private RunningOnDifferentThreadException() {
        super(null, null, false, false);
    }
}
