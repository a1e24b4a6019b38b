/*
 * Tests the shallow and deep size estimates of SizeOfAgent, first without a Java agent, where the
 * results follow the rules of SizeOfUtils and are checked against fixed numbers. The agent case
 * makes a jar whose manifest names SizeOfAgent as Premain-Class and starts a child JVM with it.
 * main, running in the child, compares the estimates with Instrumentation.getObjectSize and prints
 * one line, which the parent then checks.
 */
package zallarex.gemfire.sizeof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

public class SizeOfAgentTest {

    /**
     * An object header plus an int and a long, expected to size to 24 bytes.
     */
    static class Small {
        int a;
        long b;
    }

    /**
     * Mixes a string, an array and a map holding a nested array; first and second start out null
     * so that shared references can be added later.
     */
    static class Holder {
        String s = "a string of some length";
        int[] array = new int[16];
        HashMap<String, Object> map = new HashMap<String, Object>();
        Object first;
        Object second;

        Holder() {
            map.put("key", "value");
            map.put("other", new long[4]);
        }
    }

    @Test
    public void sizesWithoutAgent() {
        assertEquals(24, SizeOfAgent.sizeOf(new Small()));
        Holder holder = new Holder();
        long shallow = SizeOfAgent.sizeOf(holder);
        // The shallow size counts only the object itself with its reference slots, not the objects
        // they point to.
        assertEquals(32, shallow);
        long all = SizeOfAgent.sizeOfAll(holder);
        // The deep size covers at least the 16-int array on top of the shallow size.
        assertTrue(all > shallow + SizeOfUtils.calArraySize(16, 4));
        // Sizing the same graph twice gives the same number, so no state carries over between
        // calls.
        assertEquals(all, SizeOfAgent.sizeOfAll(holder));

        long[] shared = new long[1000];
        holder.first = shared;
        long once = SizeOfAgent.sizeOfAll(holder);
        // Adding a 1000-long array raises the total by exactly that array's size.
        assertEquals(all + SizeOfUtils.calArraySize(1000, 8), once);
        holder.second = shared;
        // A second reference to the same array adds nothing, because each object is counted once
        // per walk.
        assertEquals(once, SizeOfAgent.sizeOfAll(holder));
    }

    static LinkedList<Integer> longList() {
        LinkedList<Integer> list = new LinkedList<Integer>();
        for (int i = 0; i < 100000; i++) {
            list.add(i);
        }
        return list;
    }

    @Test
    public void sizesALongLinkedList() {
        // 100000 list nodes at over 24 bytes each, so the whole chain must be walked.
        assertTrue(SizeOfAgent.sizeOfAll(longList()) > 100000L * 24);
    }

    @Test
    public void sizeRules() {
        // An array header of 16 bytes, as the empty Object[] below shows, plus 10 × 4 bytes gives
        // 56, which is already a multiple of 8.
        assertEquals(56, SizeOfUtils.calArraySize(10, 4));
        assertEquals(16, SizeOfUtils.arraySizeOf(new Object[0]));
        assertEquals(16, SizeOfUtils.sizeOfPrimitiveWrapper(Integer.valueOf(5)));
        assertEquals(24, SizeOfUtils.sizeOfPrimitiveWrapper(Double.valueOf(5)));
        // alignSize rounds up to a multiple of 8: 9 becomes 16, and 16 stays 16.
        assertEquals(16, SizeOfUtils.alignSize(9));
        assertEquals(16, SizeOfUtils.alignSize(16));
        // Integer.valueOf caches small values such as 100, and enum constants are shared, so
        // neither counts; 100000 gets a fresh Integer and is counted, as is a string.
        assertTrue(SizeOfUtils.isSharedFlyweight(Integer.valueOf(100)));
        assertTrue(SizeOfUtils.isSharedFlyweight(Thread.State.NEW));
        assertFalse(SizeOfUtils.isSharedFlyweight(Integer.valueOf(100000)));
        assertFalse(SizeOfUtils.isSharedFlyweight("text"));
    }

    @Test
    public void sizesWithAgent() throws Exception {
        File dir = Files.createTempDirectory("sizeof").toFile();
        File jar = new File(dir, "agent.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Premain-Class", SizeOfAgent.class.getName());
        // The jar holds only a manifest, since the agent classes come from the class path given to
        // the child.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();

        // The --add-opens options open java.lang and java.util to unnamed modules, so reflective
        // access into those JDK classes works in the child.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-javaagent:" + jar, "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "--add-opens", "java.base/java.util=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), SizeOfAgentTest.class.getName())
                .redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child must exit with 0, and its output serves as the failure message.
        assertEquals(out, 0, process.waitFor());
        assertTrue(out, out.contains("JAVAGENT: InstrumentSizeOfAgent is enabled in premain"));
        assertTrue(out, out.contains("agent=InstrumentSizeOfAgent same=true deeper=true"));
    }

    /** Runs in the child JVM started with the agent. */
    public static void main(String[] args) throws Exception {
        // Reads the private static agent field and then its private inst field to get the
        // Instrumentation the agent was given.
        Field agentField = SizeOfAgent.class.getDeclaredField("agent");
        agentField.setAccessible(true);
        Object agent = agentField.get(null);
        Field instField = InstrumentSizeOfAgent.class.getDeclaredField("inst");
        instField.setAccessible(true);
        Instrumentation inst = (Instrumentation) instField.get(agent);
        Holder holder = new Holder();
        // "same" holds only if the estimate of SizeOfAgent matches Instrumentation exactly for
        // both test classes.
        boolean same = SizeOfAgent.sizeOf(holder) == inst.getObjectSize(holder)
                && SizeOfAgent.sizeOf(new Small()) == inst.getObjectSize(new Small());
        boolean deeper = SizeOfAgent.sizeOfAll(holder) > SizeOfAgent.sizeOf(holder)
                && SizeOfAgent.sizeOfAll(longList()) > 100000L * 24;
        System.out.println("agent=" + agent.getClass().getSimpleName() + " same=" + same + " deeper=" + deeper);
    }
}
