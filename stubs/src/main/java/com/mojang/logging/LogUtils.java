// Stand-in for the host (Minecraft), written from the mod's calls; not the real game.
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands out slf4j loggers named after the calling class. */
public final class LogUtils {
    private LogUtils() {
    }

    public static Logger getLogger() {
        String caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.skip(1).findFirst().map(f -> f.getDeclaringClass().getName()).orElse("minecraft"));
        return LoggerFactory.getLogger(caller);
    }
}
