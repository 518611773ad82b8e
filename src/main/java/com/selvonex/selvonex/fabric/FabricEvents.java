/*
 * Dispatches event objects to static listener methods found by reflection, in priority order, and
 * honours cancellation. Each class is registered only once; post calls every matching listener on
 * the calling thread and returns the same event.
 */
package com.selvonex.selvonex.fabric;

import com.selvonex.selvonex.fabric.compat.bus.api.SubscribeEvent;
import com.selvonex.selvonex.fabric.compat.neoforge.event.Event;
import com.selvonex.selvonex.fabric.compat.neoforge.network.PacketDistributor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

/** Synchronous Fabric-models listener registry preserving Neo event semantics. */
public final class FabricEvents {
    private static final java.util.List<Method> LISTENERS = new java.util.ArrayList<>();
    private static final java.util.Set<Class<?>> REGISTERED = new java.util.HashSet<>();
    public static Thread clientThread;

    public static boolean isClientThread() {
        // True only in a client environment when either no server is known or the current thread
        // is not that server's thread.
        MinecraftServer server = PacketDistributor.PowersServer.server;
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT
                && (server == null || !server.isSameThread());
    }

    public static void register(Class<?> type) {
        // Registering a class again is ignored, so its listeners are never added twice.
        if (!REGISTERED.add(type)) return;
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())) {
                method.setAccessible(true);
                LISTENERS.add(method);
            }
        }
        // The whole list is re-sorted after each class; List.sort is stable, so listeners with
        // equal priority keep their registration order.
        LISTENERS.sort(java.util.Comparator.comparing(m -> m.getAnnotation(SubscribeEvent.class).priority()));
    }

    public static <T> T post(T event) {
        for (Method method : LISTENERS) {
            // A listener matches when its first parameter type accepts the event, so events that
            // are subclasses also reach listeners for their supertypes.
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            // Cancellation is checked before each listener, so once one cancels, later listeners
            // run only if they set receiveCanceled.
            if (event instanceof Event cancel && cancel.isCanceled() && !method.getAnnotation(SubscribeEvent.class).receiveCanceled()) continue;
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                // An exception thrown inside a listener is unwrapped and rethrown naming the
                // method, which stops any further dispatch.
                throw new IllegalStateException("Power event " + method, e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }
}
