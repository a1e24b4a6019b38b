/*
 * Reads the JVM's Unsafe instance by reflection on its private static field, turning any failure
 * into an IllegalStateException.
 */
package zallarex.gemfire.sizeof;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Resolves the JVM's sun.misc.Unsafe instance.
 */
public class UnsafeResolver {

    public static Unsafe getUnsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            // The field is private, so access must be opened before reading.
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (Exception e) {
            throw new IllegalStateException("sun.misc.Unsafe is not available", e);
        }
    }

}
