/*
 * Measures object sizes with the JVM's Instrumentation, which premain supplies. simpleSizeOf
 * returns one object's shallow size. deepSizeOf walks the object graph with an explicit stack and
 * an identity set, and sums the shallow size of each reachable object once. Two optional switches
 * drop final fields and shared flyweights from the count.
 */
package zallarex.gemfire.sizeof;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class InstrumentSizeOfAgent extends SizeOfAgent {

    private Instrumentation inst;
    private boolean skipFinalField = false;
    private boolean skipFlyweightField = false;

    public InstrumentSizeOfAgent(String options, Instrumentation inst) {
        this.inst = inst;
        if (inst == null) {
            throw new IllegalArgumentException("Instrumentation is null");
        }
        // Printed on standard output when the agent is built in premain.
        System.out.println("JAVAGENT: InstrumentSizeOfAgent is enabled in premain");
    }

    public long simpleSizeOf(Object object) {
        // With the flyweight switch on, an object that SizeOfUtils reports as shared counts as
        // zero.
        if (skipFlyweightField && SizeOfUtils.isSharedFlyweight(object)) {
            return 0;
        }
        return inst.getObjectSize(object);
    }

    public long deepSizeOf(Object objectToSize) {
        Map<Object, Object> doneObj = new IdentityHashMap<Object, Object>();
        // Objects reached are queued on pending and sized by this loop, not by recursion, so a long
        // chain such as a big linked list cannot overflow the stack.
        List<Object> pending = new ArrayList<Object>();
        pending.add(objectToSize);
        long size = 0;
        while (!pending.isEmpty()) {
            // Taking from the end makes pending a stack, so the walk is depth-first.
            size += deepSizeOf(pending.remove(pending.size() - 1), doneObj, pending);
        }
        return size;
    }

    /**
     * doneObj holds objects by identity, so each object is counted once even when it is reachable
     * twice, and cycles end instead of being walked forever.
     */
    private long deepSizeOf(Object obj, Map<Object, Object> doneObj, List<Object> pending) {
        if (obj == null) {
            return 0;
        }
        if (doneObj.containsKey(obj)) {
            return 0;
        }
        // Marking the object before queuing its fields makes a self-reference return 0 when it is
        // reached again.
        doneObj.put(obj, null);
        long size = simpleSizeOf(obj);

        // A primitive array is not an Object[]; it has no declared fields, and its superclass is
        // Object, so the loop below queues nothing for it.
        if (obj instanceof Object[]) {
            Object[] arrayObj = (Object[]) obj;
            for (Object o : arrayObj) {
                pending.add(o);
            }
        } else {
            // Walks the class and each superclass up to Object, so inherited reference fields are
            // queued as well.
            for (Class<?> clz = obj.getClass(); clz != Object.class; clz = clz.getSuperclass()) {
                Field[] fields = SizeOfUtils.getDeclaredFields(clz);
                for (Field field : fields) {
                    if (isComputable(field)) {
                        Object o;
                        try {
                            o = field.get(obj);
                        } catch (IllegalArgumentException e) {
                            // Access failures are rethrown unchecked, which aborts the whole
                            // deepSizeOf call.
                            throw new RuntimeException(e);
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }
                        pending.add(o);
                    }
                }
            }
        }
        return size;
    }

    private boolean isComputable(Field field) {
        int modifier = field.getModifiers();
        // Primitive values live inside the object, so simpleSizeOf already counts them and there
        // is nothing to follow.
        if (SizeOfUtils.isPrimitiveType(field.getType())) {
            return false;
        }

        if (skipStaticField && Modifier.isStatic(modifier)) {
            return false;
        }

        if (skipFinalField && Modifier.isFinal(modifier)) {
            return false;
        }

        return true;
    }

    public void skipFinalField(boolean skip) {
        this.skipFinalField = skip;
    }

    public void skipFlyweightObject(boolean skip) {
        this.skipFlyweightField = skip;
    }

}
