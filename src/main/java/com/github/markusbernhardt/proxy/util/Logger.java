/*
 * Sends log calls through one static, swappable backend, and drops them while no backend is set.
 * Callers pass the class, a level, a message and arguments to the static log method, which hands
 * them to the current backend. The SLF4J backend keeps one SLF4J logger per class in a map and
 * sends each level to the matching SLF4J method, but only when that level is enabled. No messages
 * appear until setBackend has been called.
 */
package com.github.markusbernhardt.proxy.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.LoggerFactory;

public class Logger
{

    public enum LogLevel { ERROR, WARNING, INFO, TRACE, DEBUG };

    public interface LogBackEnd
    {
        void log(Class<?> clazz, LogLevel logLevel, String message, Object... arguments);
    }

    public static class Slf4jLogBackEnd implements LogBackEnd
    {
        /**
         * Shared cache keyed by the class that logs; the concurrent map allows lookups from many
         * threads.
         */
        protected Map<Class<?>, org.slf4j.Logger> loggers = new ConcurrentHashMap<Class<?>, org.slf4j.Logger>();

        @Override
        public void log(Class<?> clazz, LogLevel logLevel, String message, Object... arguments)
        {
            org.slf4j.Logger log = getLogger(clazz);
            // The switch has no default branch, and a null level throws a NullPointerException
            // from the switch itself.
            switch (logLevel)
            {
            case DEBUG:
                if (log.isDebugEnabled())
                {
                    log.debug(message, arguments);
                }
                break;
            case ERROR:
                if (log.isErrorEnabled())
                {
                    log.error(message, arguments);
                }
                break;
            case INFO:
                if (log.isInfoEnabled())
                {
                    log.info(message, arguments);
                }
                break;
            case TRACE:
                if (log.isTraceEnabled())
                {
                    log.trace(message, arguments);
                }
                break;
            // WARNING is the only level whose SLF4J method has a different name (warn).
            case WARNING:
                if (log.isWarnEnabled())
                {
                    log.warn(message, arguments);
                }
                break;
            }

        }

        protected org.slf4j.Logger getLogger(Class<?> clazz)
        {
            // The get and the put are separate steps, so two threads can both miss for one class;
            // the later put replaces the earlier logger, and both loggers come from the same
            // factory call.
            org.slf4j.Logger logger = loggers.get(clazz);
            if (logger == null)
            {
                logger = LoggerFactory.getLogger(clazz);
                loggers.put(clazz, logger);
            }
            return logger;
        }
    }

    /**
     * Static and shared by every caller, and null until setBackend runs; a null value turns log
     * into a no-op.
     */
    private static LogBackEnd backend;

    public static LogBackEnd getBackend()
    {
        return backend;
    }

    public static void setBackend(LogBackEnd backend)
    {
        Logger.backend = backend;
    }

    public static void log(Class<?> clazz, LogLevel logLevel, String message, Object... arguments)
    {
        if (backend != null)
        {
            Logger.backend.log(clazz, logLevel, message, arguments);
        }
    }
}
