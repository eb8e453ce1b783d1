// Stand-in for Mojang's com.mojang.logging.LogUtils (Mojang's logging library can't be had here).
package com.mojang.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands out slf4j loggers named after the calling class. */
public final class LogUtils {
    private LogUtils() {
    }

    public static Logger getLogger() {
        String caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(s -> s.skip(1).findFirst().map(f -> f.getDeclaringClass().getName()).orElse("minecraft"));
        return LoggerFactory.getLogger(caller);
    }
}
