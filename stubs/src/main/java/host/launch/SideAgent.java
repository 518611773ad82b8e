// Stand-in for the host (the Fabric loader's side report to Mixin); not the real loader.
package host.launch;

import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformManager;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.util.IConsumer;

/** Tells Mixin the side is CLIENT, so the client lists of the mixin configs apply as well. */
public final class SideAgent implements IMixinPlatformServiceAgent {
    @Override public AcceptResult accept(MixinPlatformManager manager, IContainerHandle handle) { return AcceptResult.ACCEPTED; }
    @Override public String getPhaseProvider() { return null; }
    @Override public void prepare() { }
    @Override public void initPrimaryContainer() { }
    @Override public void inject() { }
    @Override public void init() { }
    @Override public String getSideName() { return "CLIENT"; }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    @Override public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) { }
    @Override public void unwire() { }
}
