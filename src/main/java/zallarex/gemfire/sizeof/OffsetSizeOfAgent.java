package zallarex.gemfire.sizeof;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import sun.misc.Unsafe;

/**
 * Computes the shallow size of a class from field offsets: Unsafe is used to
 * find the instance field with the largest offset, the size of that field is
 * added to its offset and the result is aligned. Classes without instance
 * fields are counted as 8 bytes before alignment.
 */
public class OffsetSizeOfAgent extends SimpleSizeOfAgent {

    private static final Unsafe unsafe = UnsafeResolver.getUnsafe();

    /**
     * Example: if the largest offset is 16 and that field is an int of 4 bytes, the size is 20
     * before alignment.
     */
    protected long calSimpleSizeOf(Class<?> clz) {
        long maxOffset = 0;
        Field lastField = null;
        while (clz != null && clz != Object.class) {
            Field[] fields = SizeOfUtils.getDeclaredFields(clz);
            for (Field field : fields) {
                int modifier = field.getModifiers();
                if (Modifier.isStatic(modifier)) {
                    continue;
                }
                long offset = unsafe.objectFieldOffset(field);
                // Using <= lets a later field at the same offset replace the earlier one.
                if (maxOffset <= offset) {
                    maxOffset = offset;
                    lastField = field;
                }
            }
            clz = clz.getSuperclass();
        }
        // Used only when no instance field is found.
        long size = 8;
        if (lastField != null) {
            size = maxOffset;
            Class<?> fieldType = lastField.getType();
            size += SizeOfUtils.isPrimitiveType(fieldType) ? SizeOfUtils.getPrimitiveSize(fieldType) : SizeOfUtils.SIZE_OF_REFERENCE;
        }
        return SizeOfUtils.alignSize(size);
    }

}
