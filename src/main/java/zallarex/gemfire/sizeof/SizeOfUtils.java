package zallarex.gemfire.sizeof;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Size rules of the JVM's object layout: an object is a header and its fields, an array a header,
 * its length and its elements, each aligned to 8 bytes.
 */
public class SizeOfUtils {

    private static final Unsafe unsafe = UnsafeResolver.getUnsafe();

    /**
     * The slot size of one Object[] element. It is used as the size of every reference field.
     */
    public static final int SIZE_OF_REFERENCE = unsafe.arrayIndexScale(Object[].class);

    /**
     * The offset of element 0 of an Object[], which covers the header and the length together.
     */
    private static final int ARRAY_HEADER = unsafe.arrayBaseOffset(Object[].class);

    private static final long OBJECT_HEADER;

    static {
        try {
            // Header's only field sits right after the object header, so the field's offset is the
            // header size.
            OBJECT_HEADER = unsafe.objectFieldOffset(Header.class.getDeclaredField("field"));
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first field of an object lies right after the object header. */
    private static class Header {
        byte field;
    }

    public static Field[] getDeclaredFields(Class<?> clz) {
        Field[] fields = clz.getDeclaredFields();
        AccessibleObject.setAccessible(fields, true);
        return fields;
    }

    public static boolean isPrimitiveType(Class<?> clz) {
        return clz.isPrimitive();
    }

    public static int getPrimitiveSize(Class<?> clz) {
        // Boolean is counted as one byte.
        if (clz == boolean.class || clz == byte.class) {
            return 1;
        }
        if (clz == char.class || clz == short.class) {
            return 2;
        }
        if (clz == int.class || clz == float.class) {
            return 4;
        }
        if (clz == long.class || clz == double.class) {
            return 8;
        }
        throw new IllegalArgumentException("Not a primitive type: " + clz);
    }

    public static long calArraySize(int length, int elementSize) {
        // Widening to long before multiplying avoids int overflow on large arrays. With a 16-byte
        // header, 3 one-byte elements give 19, aligned to 24.
        return alignSize(ARRAY_HEADER + (long) length * elementSize);
    }

    public static long arraySizeOf(Object[] array) {
        // Only the reference slots are counted, not the objects they point to.
        return calArraySize(array.length, SIZE_OF_REFERENCE);
    }

    public static boolean isPrimitiveWrapper(Class<?> clz) {
        return clz == Boolean.class || clz == Byte.class || clz == Character.class || clz == Short.class
                || clz == Integer.class || clz == Long.class || clz == Float.class || clz == Double.class;
    }

    public static long sizeOfPrimitiveWrapper(Object obj) {
        try {
            // Each wrapper's static TYPE field is its primitive class: Integer.TYPE is int, so an
            // Integer is 4 bytes of fields plus the header.
            return asInstance(getPrimitiveSize((Class<?>) obj.getClass().getField("TYPE").get(null)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a primitive wrapper: " + obj, e);
        }
    }

    /** The size of an object whose fields take fieldsSize bytes. */
    public static long asInstance(long fieldsSize) {
        return alignSize(OBJECT_HEADER + fieldsSize);
    }

    public static long alignSize(long size) {
        // Rounds up to a multiple of 8: 19 becomes 24, and 24 stays 24.
        return (size + 7) & ~7L;
    }

    /**
     * Whether the object is shared by the whole JVM: an enum constant, or a boxed value from the
     * caches of Boolean, Byte, Character, Short, Integer and Long.
     */
    public static boolean isSharedFlyweight(Object obj) {
        // Enum constants are single instances for the whole JVM.
        if (obj instanceof Enum) {
            return true;
        }
        if (obj instanceof Boolean) {
            return obj == Boolean.valueOf((Boolean) obj);
        }
        if (obj instanceof Byte) {
            return obj == Byte.valueOf((Byte) obj);
        }
        if (obj instanceof Character) {
            return obj == Character.valueOf((Character) obj);
        }
        if (obj instanceof Short) {
            return obj == Short.valueOf((Short) obj);
        }
        if (obj instanceof Integer) {
            // valueOf returns the cached box when the value is in its cache, for Integer -128 to
            // 127. So only the cached instance is identical to it. Float and Double have no cache
            // and fall to false.
            return obj == Integer.valueOf((Integer) obj);
        }
        if (obj instanceof Long) {
            return obj == Long.valueOf((Long) obj);
        }
        return false;
    }

}
