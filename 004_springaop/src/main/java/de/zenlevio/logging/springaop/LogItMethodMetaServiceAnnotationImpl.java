/*
 * Implements the LogIt annotation interface as a plain object, so a LogIt value can be built in
 * code. The no-argument constructor uses an empty prefix, DEBUG level and limit 1000.
 */
package de.zenlevio.logging.springaop;

import de.zenlevio.logging.LogLevel;

import java.lang.annotation.Annotation;
import java.util.Objects;

public final class LogItMethodMetaServiceAnnotationImpl implements LogIt {

    private final String prefix;
    private final LogLevel level;
    private final int limit;

    public LogItMethodMetaServiceAnnotationImpl() {
        this("", LogLevel.DEBUG, 1000);
    }

    public LogItMethodMetaServiceAnnotationImpl(String prefix, LogLevel level, int limit) {
        this.prefix = prefix;
        this.level = level;
        this.limit = limit;
    }

    @Override
    public String prefix() {
        return prefix;
    }

    @Override
    public LogLevel level() {
        return level;
    }

    @Override
    public int limit() {
        return limit;
    }

    @Override
    public boolean equals(Object other) {
        // Accepts any LogIt, including annotation instances found at runtime, and compares prefix,
        // level and limit.
        if (!(other instanceof LogIt)) {
            return false;
        }
        LogIt it = (LogIt) other;
        if (!Objects.equals(this.prefix(), it.prefix())) {
            return false;
        }
        if (this.level() != it.level()) {
            return false;
        }
        if (this.limit() != it.limit()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Sums (127 × member-name hash) XOR value hash over each member, following the hashCode
        // rule of java.lang.annotation.Annotation.
        int result = "prefix".hashCode() * 127 ^ prefix.hashCode();
        result += "level".hashCode() * 127 ^ level.hashCode();
        result += "limit".hashCode() * 127 ^ Integer.hashCode(limit);
        return result;
    }

    @Override
    public String toString() {
        return "@" + LogIt.class.getName() + "(prefix=" + prefix + ", level=" + level + ", limit=" + limit + ")";
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        // Reporting LogIt here lets code that checks annotationType treat this object as a LogIt.
        return LogIt.class;
    }
}
