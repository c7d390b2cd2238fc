/*
 * Finds the operating-system process id of a Process, first through a public pid() method when the
 * runtime has one, then through a declared field named pid on its class chain. Both paths go
 * through checked, so callers get a positive int or an exception.
 */
package com.caltania.core;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ProcessIdentity {
    /**
     * Looked up once when the class loads; null means pid always goes to the field search.
     */
    private static final Method PUBLIC_PID = publicPid();

    private static Method publicPid() {
        try {
            return Process.class.getMethod("pid");
        } catch (NoSuchMethodException error) {
            return null;
        }
    }

    public static int pid(Process process) throws ReflectiveOperationException {
        if (PUBLIC_PID != null) {
            try {
                return checked((Number) PUBLIC_PID.invoke(process));
            } catch (InvocationTargetException error) {
                // Only UnsupportedOperationException falls through to the field search; any other
                // failure is rethrown.
                if (!(error.getCause() instanceof UnsupportedOperationException)) throw error;
            }
        }
        for (Class<?> type = process.getClass(); type != null; type = type.getSuperclass()) {
            Field field;
            try {
                field = type.getDeclaredField("pid");
            } catch (NoSuchFieldException ignored) {
                continue;
            }
            field.setAccessible(true);
            try {
                return checked((Number) field.get(process));
            } finally {
                // Restored in finally, so access is closed again even when checked throws.
                field.setAccessible(false);
            }
        }
        throw new NoSuchFieldException("Process identity unavailable");
    }

    private static int checked(Number value) throws ReflectiveOperationException {
        long raw = value == null ? -1L : value.longValue();
        // Null maps to -1; zero, negatives and anything past int range fail, so 4294967296 is
        // rejected rather than wrapped.
        if (raw <= 0 || raw > Integer.MAX_VALUE) throw new ReflectiveOperationException("Invalid process identity");
        return (int) raw;
    }
}
