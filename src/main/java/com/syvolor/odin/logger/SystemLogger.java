/*
 * Writes each log message, then any exception's toString, to standard output on separate lines;
 * the level is ignored and properties are discarded.
 */
package com.syvolor.odin.logger;

public class SystemLogger extends Logger {

    public SystemLogger(String name) {
        super(name);
    }

    @Override
    public void print(Logger.Level level, Object message, Throwable exception) {
        System.out.println(message.toString());
        if(exception != null) {
            System.out.println(exception.toString());
        }
    }

    @Override
    public void logProperty(String key, String value) {
    }
}
