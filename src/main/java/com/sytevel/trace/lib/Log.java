package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements all work with logs
 *
 * Provides static functions to write the log from plat-specific code
 */
public abstract class Log {
    /**
     * Levels rise in severity from debug (1) to critical (5). These are the values to pass to
     * setLogLevel.
     */
    public static final int LEVEL_DEBUG = 0x1;
    public static final int LEVEL_INFO = 0x2;
    public static final int LEVEL_WARN = 0x3;
    public static final int LEVEL_ERROR = 0x4;
    public static final int LEVEL_CRITICAL = 0x5;

    /**
     * All logging is static, so no Log instance is needed to write a line.
     */
    public static void debug(String message) {
        LogWriter.write(LEVEL_DEBUG, message);
    }

    public static void info(String message) {
        LogWriter.write(LEVEL_INFO, message);
    }

    public static void warn(String message) {
        LogWriter.write(LEVEL_WARN, message);
    }

    public static void error(String message) {
        LogWriter.write(LEVEL_ERROR, message);
    }

    public static void critical(String message) {
        LogWriter.write(LEVEL_CRITICAL, message);
    }

    public static void setLogLevel(int logLevel) {
        LogWriter.setLevel(logLevel);
    }

    /**
     * Takes a banner line and the path prefix of the log files (the caller's order, despite the
     * parameter names).
     */
    public static void initLog(String logPath, String fileNamePrefix) {
        LogWriter.init(logPath, fileNamePrefix);
    }

    public static void shutdownLog() {
        LogWriter.shutdown();
    }

    /**
     * The proxy forwards nothing, because Log's whole API is static. It only owns the release of a
     * native reference.
     */
    private final static class CppProxy extends Log
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Zero is rejected, so a proxy never holds a null native pointer.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // Release happens at most once, even if destroy and finalize both run.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }
    }
}
