/*
 * Estimates the memory used by registered regions. Regions are kept by full path. sizeOfRegion
 * deep-sizes a sample of up to 1000 values through SizeOfAgent.sizeOfAll and scales the per-value
 * average up to the region's entry count.
 */
package zallarex.gemfire.sizeof;

import com.gemstone.gemfire.cache.Region;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Sample based size estimation for registered regions.
 */
public class RegionSizeOfAgent {
    private static RegionSizeOfAgent sizeofManager = new RegionSizeOfAgent();
    private Map<String, RegionSizeOfUtil> sizeofRegions = new HashMap<String, RegionSizeOfUtil>();
    /**
     * No method here uses this field; sizing goes through the static
     * SizeOfAgent.sizeOfAll.
     */
    private static SizeOfAgent sizeOf = new OffsetSizeOfAgent();

    public static RegionSizeOfAgent getInstance() {
        return sizeofManager;
    }

    public long sizeOfObject(Object obj) {
        return SizeOfAgent.sizeOfAll(obj);
    }

    public void add(Region region) {
        sizeofRegions.put(region.getFullPath(), new RegionSizeOfUtil(region));
    }

    public long sizeOfRegion(String regionPath) {
        RegionSizeOfUtil util = sizeofRegions.get(regionPath);
        if (util == null) {
            // -1 means the path was never registered, which is distinct from 0 for an empty
            // region.
            return -1;
        } else {
            return util.sizeOf();
        }
    }

    public class RegionSizeOfUtil {
        private Region region;

        public RegionSizeOfUtil(Region region) {
            this.region = region;
        }

        public long sizeOf() {
            int size = region.size();
            if (size <= 0) {
                return 0;
            }
            int sampleSize = Math.min(size, 1000);

            long res = 0;

            Collection<?> values = region.values();
            Iterator<?> it = values.iterator();
            // start the sample at a random position
            int index = size > sampleSize ? new Random().nextInt(size - sampleSize) : 0;
            for (; index > 0; index--) {
                it.next();
            }
            int count = 0;
            while (it.hasNext() && count < sampleSize) {
                Object data = it.next();
                // A null value adds nothing but still counts toward the sample.
                res += data != null ? SizeOfAgent.sizeOfAll(data) : 0;
                count++;
            }

            // Integer division happens first: res 2500 over 1000 samples gives 2 per value, and
            // 5000 entries then give 10000.
            return res / sampleSize * size;
        }
    }
}
