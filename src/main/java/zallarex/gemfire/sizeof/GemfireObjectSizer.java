/*
 * GemFire object sizer that can be declared in cache configuration; every call delegates to the
 * library's reflection sizer, and init ignores its properties.
 */
package zallarex.gemfire.sizeof;

import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.util.ObjectSizer;

import java.util.Properties;

public class GemfireObjectSizer implements ObjectSizer, Declarable {
    @Override
    public int sizeof(Object o) {
        return ObjectSizer.REFLECTION_SIZE.sizeof(o);
    }

    @Override
    public void init(Properties properties) {
    }

}
