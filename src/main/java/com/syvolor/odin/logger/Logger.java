package com.syvolor.odin.logger;

/**
 * Every message goes through log, which subclasses may hook, and then to print, the output.
 */
public abstract class Logger {

    /**
     * The level type that subclasses see under the name Level; its values are the constants of
     * the top-level {@link com.syvolor.odin.logger.Level}. A higher toInt() is more severe.
     */
    public interface Level {
        int toInt();
    }

    public Logger(String name) {
        m_Name = name;
    }

    public void verbose(String message) {
        log(com.syvolor.odin.logger.Level.VERBOSE, message, null);
    }

    public void debug(String message) {
        log(com.syvolor.odin.logger.Level.DEBUG, message, null);
    }

    public void debug(String message, Throwable exception) {
        log(com.syvolor.odin.logger.Level.DEBUG, message, exception);
    }

    public void info(String message) {
        log(com.syvolor.odin.logger.Level.INFO, message, null);
    }

    protected void log(Level level, Object message, Throwable exception) {
        print(level, message, exception);
    }

    public abstract void print(Logger.Level level, Object message, Throwable exception);

    /**
     * Attaches a key and value to crash reports.
     */
    public abstract void logProperty(String key, String value);

    protected String m_Name;
}
