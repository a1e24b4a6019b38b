/*
 * Base for size agents, plus static entry points that delegate to one shared agent. That agent is
 * an OffsetSizeOfAgent until the JVM calls premain for a java agent, which swaps in an
 * InstrumentSizeOfAgent.
 */
package zallarex.gemfire.sizeof;

import java.lang.instrument.Instrumentation;

public abstract class SizeOfAgent {

    private static SizeOfAgent agent = new OffsetSizeOfAgent();

    /**
     * Whether static fields are skipped when computing sizes; skipped by
     * default.
     */
    protected boolean skipStaticField = true;

    public abstract long simpleSizeOf(Object objectToSize);

    public abstract long deepSizeOf(Object objectToSize);
    
    /**
     * The JVM calls this before main when the class is loaded with -javaagent.
     */
    public static void premain(String options, Instrumentation inst) {
        agent = new InstrumentSizeOfAgent(options, inst);
    }

    public static long sizeOfAll(Object obj) {
        return agent.deepSizeOf(obj);
    }
    
    public static long sizeOf(Object obj) {
        return agent.simpleSizeOf(obj);
    }

    public void setSkipStaticField(boolean skipStaticField) {
        this.skipStaticField = skipStaticField;
    }

    public boolean isSkipStaticField() {
        return skipStaticField;
    }

}
