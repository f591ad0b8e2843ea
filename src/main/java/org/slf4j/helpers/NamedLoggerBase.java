/*
 * Serves as the base for SLF4J loggers that carry a name, leaving every level method of
 * org.slf4j.Logger abstract for subclasses to implement. Its only concrete behavior is about the
 * name and Java serialization. When an instance is deserialized, readResolve replaces it with the
 * logger that LoggerFactory returns for the same name. Code that reads a logger from a stream
 * therefore ends up with the logger the factory holds for that name, not with a separate restored
 * copy.
 */
package org.slf4j.helpers;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.slf4j.Marker;

abstract class NamedLoggerBase implements org.slf4j.Logger, Serializable {

    /**
     * A fixed value lets streams written earlier still match this class on read; changing it makes
     * old serialized loggers fail to load.
     */
    private static final long serialVersionUID = 7535258609338176893L;

    /**
     * Subclasses assign this field; getName returns it and readResolve passes it to the factory.
     */
    protected String name;

    @Override
    public String getName() {
        return name;
    }

    /**
     * Java serialization calls this after reading an instance, and the returned object takes the
     * place of the one that was read.
     */
    protected Object readResolve() throws ObjectStreamException {
        return org.slf4j.LoggerFactory.getLogger(getName());
    }

    /**
     * Each of the five levels declares the same set of methods: an enabled check, then message,
     * one-argument, two-argument, varargs and message-plus-Throwable forms.
     */
    public abstract boolean isTraceEnabled();

    @Override
    public abstract void trace(String msg);

    @Override
    public abstract void trace(String format, Object arg);

    @Override
    public abstract void trace(String format, Object arg1, Object arg2);

    @Override
    public abstract void trace(String format, Object... argArray);

    /**
     * The Throwable form is its own overload, so an exception passed here is never treated as a
     * format argument by this signature.
     */
    public abstract void trace(String msg, Throwable t);

    /**
     * The Marker overloads match the unmarked ones one to one, with the marker first.
     */
    public abstract boolean isTraceEnabled(Marker marker);

    public abstract void trace(Marker marker, String msg);

    public abstract void trace(Marker marker, String format, Object arg);

    public abstract void trace(Marker marker, String format, Object arg1, Object arg2);

    public abstract void trace(Marker marker, String format, Object... argArray);

    public abstract void trace(Marker marker, String msg, Throwable t);

    public abstract boolean isDebugEnabled();

    public abstract void debug(String msg);

    public abstract void debug(String format, Object arg);

    public abstract void debug(String format, Object arg1, Object arg2);

    public abstract void debug(String format, Object... argArray);

    public abstract void debug(String msg, Throwable t);

    public abstract boolean isDebugEnabled(Marker marker);

    public abstract void debug(Marker marker, String msg);

    public abstract void debug(Marker marker, String format, Object arg);

    public abstract void debug(Marker marker, String format, Object arg1, Object arg2);

    public abstract void debug(Marker marker, String format, Object... argArray);

    public abstract void debug(Marker marker, String msg, Throwable t);

    public abstract boolean isInfoEnabled();

    public abstract void info(String msg);

    public abstract void info(String format, Object arg1);

    public abstract void info(String format, Object arg1, Object arg2);

    @Override
    public abstract void info(String format, Object... argArray);

    public abstract void info(String msg, Throwable t);

    public abstract boolean isInfoEnabled(Marker marker);

    public abstract void info(Marker marker, String msg);

    public abstract void info(Marker marker, String format, Object arg);

    public abstract void info(Marker marker, String format, Object arg1, Object arg2);

    public abstract void info(Marker marker, String format, Object... argArray);

    public abstract void info(Marker marker, String msg, Throwable t);

    public abstract boolean isWarnEnabled();

    public abstract void warn(String msg);

    public abstract void warn(String format, Object arg1);

    /**
     * This level lists the varargs form before the two-argument one; the set is still the same as
     * for the other levels.
     */
    public abstract void warn(String format, Object... argArray);

    public abstract void warn(String format, Object arg1, Object arg2);

    @Override
    public abstract void warn(String msg, Throwable t);

    public abstract boolean isWarnEnabled(Marker marker);

    public abstract void warn(Marker marker, String msg);

    public abstract void warn(Marker marker, String format, Object arg);

    public abstract void warn(Marker marker, String format, Object arg1, Object arg2);

    public abstract void warn(Marker marker, String format, Object... argArray);

    public abstract void warn(Marker marker, String msg, Throwable t);

    public abstract boolean isErrorEnabled();

    public abstract void error(String msg);

    public abstract void error(String format, Object arg);

    public abstract void error(String format, Object arg1, Object arg2);

    public abstract void error(String format, Object... argArray);

    @Override
    public abstract void error(String msg, Throwable t);

    public abstract boolean isErrorEnabled(Marker marker);

    public abstract void error(Marker marker, String msg);

    public abstract void error(Marker marker, String format, Object arg);

    public abstract void error(Marker marker, String format, Object arg1, Object arg2);

    public abstract void error(Marker marker, String format, Object... argArray);

    /**
     * The error level ends the list; each level has twelve abstract methods, counting the two
     * enabled checks.
     */
    public abstract void error(Marker marker, String msg, Throwable t);

}
