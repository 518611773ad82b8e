// Stand-in for the host (the Fabric loader's Mixin service), written from the mod's needs; not the real loader.
package host.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/** Mixin service over the plain class path: class bytes come from the class loader's resources. */
public final class HostMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    private IConsumer<MixinEnvironment.Phase> phases;

    private static ClassLoader loader() {
        return HostMixinService.class.getClassLoader();
    }

    @Override public String getName() { return "SelvoNexHost"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    /** The side agent reports CLIENT: the integrated game runs both sides in one JVM. */
    @Override public Collection<String> getPlatformAgents() { return List.of(SideAgent.class.getName()); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    /** The mixin configs named in fabric.mod.json; their mixin lists are read through {@link #presentMixins}. */
    static final java.util.Set<String> CONFIGS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    @Override
    public InputStream getResourceAsStream(String name) {
        InputStream in = loader().getResourceAsStream(name);
        if (in == null || !CONFIGS.contains(name)) return in;
        try (InputStream config = in) {
            return presentMixins(name, config);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Cannot read mixin config " + name, e);
        }
    }

    /**
     * The config with its mixin lists cut to the mixin classes that were compiled: a part of the mod
     * still left out of the build is reported and skipped, while every mixin that is present applies
     * (and halts the run if it fails).
     */
    private static InputStream presentMixins(String name, InputStream config) throws IOException {
        com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(
                new java.io.InputStreamReader(config, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        String prefix = json.get("package").getAsString().replace('.', '/') + "/";
        for (String list : new String[] {"mixins", "client", "server"}) {
            if (!json.has(list)) continue;
            com.google.gson.JsonArray kept = new com.google.gson.JsonArray();
            for (com.google.gson.JsonElement mixin : json.getAsJsonArray(list)) {
                if (loader().getResource(prefix + mixin.getAsString().replace('.', '/') + ".class") != null) kept.add(mixin);
                else System.err.println("[launch] mixin " + mixin.getAsString() + " (" + name + ") is not compiled; skipped");
            }
            json.add(list, kept);
        }
        return new java.io.ByteArrayInputStream(json.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        phases = phaseConsumer;
    }

    /** Moves Mixin to the DEFAULT phase and builds the transformer the agent calls. */
    IMixinTransformer transformer() {
        phases.accept(MixinEnvironment.Phase.DEFAULT);
        return (IMixinTransformer) getInternal(IMixinTransformerFactory.class).createTransformer();
    }

    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader()); }
    @Override public Class<?> findClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader()); }
    @Override public Class<?> findAgentClass(String name, boolean init) throws ClassNotFoundException { return Class.forName(name, init, loader()); }

    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int flags) throws ClassNotFoundException, IOException {
        try (InputStream in = loader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, flags);
            return node;
        }
    }

    /** Warnings and errors to stderr; Mixin's console logger would write INFO to stdout. */
    @Override
    protected ILogger createLogger(String name) {
        return new LoggerAdapterAbstract(name) {
            @Override public String getType() { return "stderr"; }
            @Override public void catching(Level level, Throwable t) { log(level, "Caught", t); }
            @Override public <T extends Throwable> T throwing(T t) { log(Level.WARN, "Throwing", t); return t; }
            @Override public void log(Level level, String message, Object... params) {
                if (level.ordinal() <= Level.WARN.ordinal()) System.err.println("[mixin/" + level + "] " + new FormattedMessage(message, params));
            }
            @Override public void log(Level level, String message, Throwable t) {
                if (level.ordinal() <= Level.WARN.ordinal()) { System.err.println("[mixin/" + level + "] " + message); t.printStackTrace(); }
            }
        };
    }
}
