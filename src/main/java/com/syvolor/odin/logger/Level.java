package com.syvolor.odin.logger;

/**
 * The log levels, from least to most severe.
 */
public enum Level implements Logger.Level {
    VERBOSE(0),
    DEBUG(1),
    INFO(2);

    private Level(int value) {
        m_Value = value;
    }

    @Override
    public int toInt() {
        return m_Value;
    }

    private final int m_Value;
}
