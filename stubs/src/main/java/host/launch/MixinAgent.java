// Stand-in for the host (the Fabric loader's class transformation), as a Java agent; not the real loader.
package host.launch;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Applies the mod's mixins at class-load time, as the loader does: the configs named in
 * fabric.mod.json are added, and every class outside the JDK, Mixin, ASM and this package passes
 * through the Mixin transformer. A failure halts the JVM, so a broken mixin cannot pass silently.
 */
public final class MixinAgent {
    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        System.setProperty("mixin.service", HostMixinService.class.getName());
        MixinBootstrap.init();
        try (InputStream in = MixinAgent.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement config : mod.getAsJsonArray("mixins")) {
                HostMixinService.CONFIGS.add(config.getAsString());
                Mixins.addConfiguration(config.getAsString());
            }
        }
        IMixinTransformer transformer = ((HostMixinService) MixinService.getService()).transformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (name == null || loader == null || skipped(name)) return null;
                try {
                    String dotted = name.replace('/', '.');
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable e) {
                    System.err.println("Mixin failed on " + name);
                    e.printStackTrace();
                    Runtime.getRuntime().halt(70);
                    return null;
                }
            }
        });
    }

    private static boolean skipped(String name) {
        return name.startsWith("java/") || name.startsWith("jdk/") || name.startsWith("sun/")
                || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/asm/")
                || name.startsWith("host/launch/");
    }
}
