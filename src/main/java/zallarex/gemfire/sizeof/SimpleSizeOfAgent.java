package zallarex.gemfire.sizeof;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * <p>
 * Object size computation algorithm running in JVM.
 * </p>
 */
@Deprecated
public class SimpleSizeOfAgent extends SizeOfAgent {
    /**
     * Writers copy the map and then publish the copy through the volatile field, so readers never
     * see a map that is half updated.
     */
    private volatile Map<Class<?>, Long> reflectSimpleSizeCache = new WeakHashMap<Class<?>, Long>();

    public long deepSizeOf(Object obj) {
        Map<Object, Object> doneObj = new IdentityHashMap<Object, Object>();
        // Objects reached from obj are queued on pending and sized by this loop, not by recursion,
        // so a long chain such as a big linked list cannot overflow the stack.
        List<Object> pending = new ArrayList<Object>();
        pending.add(obj);
        long size = 0;
        while (!pending.isEmpty()) {
            size += deepSizeOf(pending.remove(pending.size() - 1), doneObj, pending);
        }
        return size;
    }

    /**
     * Calculates the size of an object and queues the objects it references on
     * pending. ObjectSizeable objects, strings, arrays and primitive wrappers are
     * handled directly; other objects are walked through reflection over their
     * fields.
     * 
     */
    protected long deepSizeOf(Object obj, Map<Object, Object> doneObj, List<Object> pending) {
        if (obj == null) {
            return 0;
        }

        // A null doneObj disables duplicate tracking, so shared objects are counted every time
        // they are reached.
        if (doneObj != null) {
            if (doneObj.containsKey(obj)) {
                return 0;
            }
            doneObj.put(obj, null);
        }

        // An ObjectSizeable reports its own size, and its fields are not walked by reflection.
        if (obj instanceof ObjectSizeable) {
            ObjectSizeable sizeable = (ObjectSizeable) obj;
            long size = sizeable.sizeOfCurrent(true);
            size += sizeable.sizeOfChilds();
            return size;
        }

        Class<?> clz = obj.getClass();
        if (clz == String.class) {
            return sizeOfString((String) obj);
        }

        if (clz.isArray()) {
            if (clz.getComponentType().isPrimitive()) {
                // Primitive arrays have no references to follow, so their size depends only on
                // length and element width.
                return SizeOfUtils.calArraySize(Array.getLength(obj), SizeOfUtils.getPrimitiveSize(clz.getComponentType()));
            } else {
                Object[] array = (Object[]) obj;
                long size = SizeOfUtils.arraySizeOf(array);
                for (Object element : array) {
                    pending.add(element);
                }
                return size;
            }
        }

        if (SizeOfUtils.isPrimitiveWrapper(clz)) {
            return SizeOfUtils.sizeOfPrimitiveWrapper(obj);
        }

        return reflectDeepSizeOf(obj, doneObj, pending);
    }

    protected long reflectDeepSizeOf(Object obj, Map<Object, Object> doneObj, List<Object> pending) {
        long size = simpleSizeOf(obj);
        if (obj instanceof Object[]) {
            Object[] arrayObj = (Object[]) obj;
            for (Object o : arrayObj) {
                pending.add(o);
            }
        } else {
            for (Class<?> clz = obj.getClass(); clz != Object.class; clz = clz.getSuperclass()) {
                Field[] fields = SizeOfUtils.getDeclaredFields(clz);
                for (Field field : fields) {
                    // Static fields are skipped only when skipStaticField is set; when it is
                    // clear, values reached through them are counted for every instance.
                    if (skipStaticField && Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }

                    if (SizeOfUtils.isPrimitiveType(field.getType())) {
                        continue;
                    }
                    Object o;
                    try {
                        o = field.get(obj);
                    } catch (IllegalArgumentException e) {
                        throw new RuntimeException(e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                    pending.add(o);
                }
            }
        }
        return size;
    }

    /**
     * Simply gets the size of an object.
     */
    public long simpleSizeOf(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof ObjectSizeable) {
            return ((ObjectSizeable) obj).sizeOfCurrent(true);
        }

        Class<?> clz = obj.getClass();

        if (clz == String.class) {
            // This returns only the String object itself, without the character data; sizeOfString
            // includes the characters.
            return stringTypeSize();
        }
        if (clz.isArray()) {
            if (clz.getComponentType().isPrimitive()) {
                return SizeOfUtils.calArraySize(Array.getLength(obj), SizeOfUtils.getPrimitiveSize(clz.getComponentType()));
            } else {
                return SizeOfUtils.arraySizeOf((Object[]) obj);
            }
        }
        if (SizeOfUtils.isPrimitiveWrapper(clz)) {
            return SizeOfUtils.sizeOfPrimitiveWrapper(obj);
        }

        return reflectSimpleSizeOf(clz);
    }

    /**
     * Caches the reflective size computation per class.
     */
    protected long reflectSimpleSizeOf(Class<?> clz) {
        Long cacheSize = reflectSimpleSizeCache.get(clz);
        if (cacheSize != null) {
            return cacheSize;
        } else {
            // Two threads that miss at the same moment both compute the size, and the last copy
            // written wins; the result for a class is the same either way.
            cacheSize = calSimpleSizeOf(clz);
            WeakHashMap<Class<?>, Long> newCache = new WeakHashMap<Class<?>, Long>(reflectSimpleSizeCache);
            newCache.put(clz, cacheSize);
            reflectSimpleSizeCache = newCache;
            return cacheSize;
        }
    }

    protected long calSimpleSizeOf(Class<?> clz) {

        long size = 0;

        while (clz != null && clz != Object.class) {
            Field[] fields = SizeOfUtils.getDeclaredFields(clz);
            for (Field field : fields) {
                int modifier = field.getModifiers();
                if (Modifier.isStatic(modifier)) {
                    continue;
                }
                Class<?> fieldType = field.getType();
                size += SizeOfUtils.isPrimitiveType(fieldType) ? SizeOfUtils.getPrimitiveSize(fieldType) : SizeOfUtils.SIZE_OF_REFERENCE;
            }
            clz = clz.getSuperclass();
        }

        // Sums field sizes with no regard to field layout, unlike OffsetSizeOfAgent, which reads
        // actual field offsets.
        return SizeOfUtils.asInstance(size);
    }

    /**
     * Gets the size of String and its child attributes.
     */
    public long sizeOfString(String string) {
        if (string == null) {
            return 0;
        }
        int size = 0;
        size += SizeOfUtils.SIZE_OF_REFERENCE;

        // reflectSize of String:
        // count int //4
        // hash int //4
        // offset int //4

        size += 12;

        // Each char takes 2 bytes, so a 10-char string adds the array size for 10 elements of 2
        // bytes.
        size += SizeOfUtils.calArraySize(string.length(), 2); // char array size

        return SizeOfUtils.asInstance(size);
    }

    private long stringTypeSize() {
        int size = 0;
        size += SizeOfUtils.SIZE_OF_REFERENCE;

        // reflectSize of String:
        // count int //4
        // hash int //4
        // offset int //4

        size += 12;

        return SizeOfUtils.asInstance(size);
    }

    public long sizeOfMap(Map<?, ?> map, Map<Object, Object> doneObj) {
        if (map == null) {
            return 0;
        }
        // Any map class nested in java.util.Collections is treated as a synchronized wrapper.
        if (map.getClass().getEnclosingClass() == Collections.class) {
            return sizeOfSyncMap(map);
        }

        if (map.getClass() == HashMap.class) {
            return sizeOfHashMap(map);
        }

        // Map types not handled above are counted as 0.
        return 0;
    }

    /**
     * Get the size of Sync map.
     * <p>
     * Sync map includes SyncMap, SyncRandomAccessMap, UnmodifiableMap. There are
     * other factors are ignore here,for example, this size of HashMap's table is
     * ignored since it is floating up and down all the time.
     * </p>
     */
    public long sizeOfSyncMap(Map<?, ?> map) {
        if (map == null) {
            return 0;
        }
        long size = 0;
        // The wrapped map is estimated as an empty HashMap shell; its entries are not counted.
        size += SizeOfUtils.SIZE_OF_REFERENCE + sizeOfHashMap(map);
        // the size of mutex reference in Collections$SynchronizedMap.
        size += SizeOfUtils.SIZE_OF_REFERENCE;

        // KeySet.
        // SynchronizedSet
        // AbstractSet : reflectSize of AbstractCollection//4
        // reflectSize of //8
        size += SizeOfUtils.SIZE_OF_REFERENCE + 8 + SizeOfUtils.SIZE_OF_REFERENCE;
        // SynchronizeCollection m; // backing store //4
        // Object mutext; // Object on which to synchronize //4
        size += SizeOfUtils.SIZE_OF_REFERENCE + 8 + SizeOfUtils.SIZE_OF_REFERENCE;

        // Values.
        // SynchronizedCollection
        size += SizeOfUtils.SIZE_OF_REFERENCE + 8 + SizeOfUtils.SIZE_OF_REFERENCE;

        // EntrySet
        size += SizeOfUtils.SIZE_OF_REFERENCE + 8 + SizeOfUtils.SIZE_OF_REFERENCE;

        return SizeOfUtils.asInstance(size);
    }

    /**
     * Gets the size of a HashMap in sun implementation. This won't change the
     * size of the Map.
     */
    public long sizeOfHashMap(Map<?, ?> map) {
        if (map == null) {
            return 0;
        }
        // This is a fixed estimate that does not depend on the number of entries or the table
        // length.
        long size = 0;

        // reflectSize of AbstractMap//4
        // reflectSize of //8
        size += SizeOfUtils.SIZE_OF_REFERENCE + 8 + SizeOfUtils.SIZE_OF_REFERENCE;

        // reflectSize of HashMap//4
        // threshold //4
        // loadFactor //4
        size += SizeOfUtils.SIZE_OF_REFERENCE + 8 + SizeOfUtils.SIZE_OF_REFERENCE;

        // modCount //4
        size += 4;

        // size //4
        size += 4;

        // modCount //4
        size += 4;
        // Set<...> entrySet //4
        size += SizeOfUtils.SIZE_OF_REFERENCE;
        size += 4;

        // EntrySet in AbstractMap.
        // reflectSize of //8
        size += SizeOfUtils.SIZE_OF_REFERENCE + 8 + SizeOfUtils.SIZE_OF_REFERENCE;
        return SizeOfUtils.asInstance(size);
    }

    public long sizeOf(ObjectSizeable sizeable) {
        if (sizeable == null) {
            return 0;
        }
        return sizeable.sizeOfCurrent(true) + sizeable.sizeOfChilds();
    }

    /**
     * Estimates the size of an ArrayList from its backing array capacity.
     */
    public long sizeOfArrayList(ArrayList<?> list) {
        if (list == null) {
            return 0;
        }
        // reflectSize of ArrayList//4
        // Object[] elementData // 4
        // size 4 // 4
        int initCapacity = 2;
        int capacity = calArrayListCapacity(initCapacity, list.size());
        long size = 0;
        size += SizeOfUtils.calArraySize(capacity, SizeOfUtils.SIZE_OF_REFERENCE);
        size += 4;
        return SizeOfUtils.asInstance(size);
    }

    /**
     * Computes the capacity of ArrayList using java.util.ArrayList algorithm.
     * 
     * @param initCapacity
     *          default capacity
     * @param size
     *          ArrayList's size.
     */
    private int calArrayListCapacity(int initCapacity, int size) {
        int c = initCapacity;
        // The condition <= means capacity always ends up strictly larger than size.
        while (c <= size) {
            c = c * 3 / 2 + 1;
        }
        return c;
    }

    /**
     * Gets the size of synced ArrayList. Not implemented, always 0.
     */
    public long sizeOfSyncArrayList(List<?> list) {

        return 0;
    }

    /**
     * Gets the size of a list. Not implemented, always 0; lists from
     * java.util.Collections are printed to standard output.
     */
    public long sizeOfList(List<?> list, Map<Object, Object> doneObj) {
        if (list == null) {
            return 0;
        }

        if (list.getClass().getEnclosingClass() == Collections.class) {
            System.out.println(list);
        }

        return 0;

    }
}
