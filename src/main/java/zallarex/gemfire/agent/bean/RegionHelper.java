/*
 * Removes all data from a Gemfire region, choosing the method by region type. Partitioned regions
 * and local data sets are emptied by destroying each key, and once the key count reaches ten
 * thousand the work is split across fifteen worker threads. Any other region is cleared with
 * Region.clear. Destroy failures are logged per key and do not stop the remaining keys.
 */
package zallarex.gemfire.agent.bean;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.internal.cache.LocalDataSet;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class RegionHelper {
	/**
	 * Number of worker threads; the last one also takes the keys left over from the integer
	 * division.
	 */
	private static int CLEAR_PARTITION_REGION_THREAD_NUM = 15;
    /**
     * Key counts below this are destroyed on the calling thread; at or above it the work is split.
     */
    private static int CLEAR_PARTITION_REGION_MULTITHREAD_THRESHOLD = 10000;
	private static Logger _log = Logger.getLogger(RegionHelper.class);	

	@SuppressWarnings("unchecked")
	public static void clearRegionData(final Region region) {
        if (region instanceof PartitionedRegion || region instanceof LocalDataSet ) {
            // partitioned data is removed key by key; large key sets are split across worker threads
            Set<?> keySet = region.keySet();
            if (keySet.size() < CLEAR_PARTITION_REGION_MULTITHREAD_THRESHOLD) {
                for (Object key : keySet) {
                    try {
                        region.destroy(key);
                    } catch (Exception e) {
                        _log.error("Destroy key from partitioned region failed.", e);
                    }
                }
            } else {
                // Slice length per thread, found by integer division. For 25000 keys it is 1666,
                // so threads 0 to 13 take 1666 keys each and the last takes 25000 - 14*1666 =
                // 1676. Because the count is at least 10000, the slice length is at least 666 and
                // no slice is empty.
                final int count = keySet.size() / CLEAR_PARTITION_REGION_THREAD_NUM;
                // Copied into a list so it can be cut by index; keys added while the clear runs
                // are not in the copy and are not destroyed.
                final List<Object> keyList = new ArrayList(keySet);
                List<Thread> threads = new ArrayList<Thread>();
                for (int i = 0; i < CLEAR_PARTITION_REGION_THREAD_NUM; i++) {

                    int start = i*count;
                    int end = 0;
                    if(i < CLEAR_PARTITION_REGION_THREAD_NUM-1){
                        end = (i+1)*count;
                    }else{
                        end  = keyList.size();
                    }

                    // The subList views share keyList, which is only read from here on, so the
                    // threads can iterate their slices concurrently.
                    final List<?> subKeyList = keyList.subList(start, end);
                    // The threads are joined below, so the method returns once the clear has
                    // finished.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            for (Object key : subKeyList) {
                                try {
                                    region.destroy(key);
                                } catch (Exception e) {
                                    _log.error("Destroy key from partitioned region failed.", e);
                                }
                            }
                        }
                    });
                    thread.start();
                    threads.add(thread);
                }
                for (Thread thread : threads) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops waiting; workers not yet joined
                        // keep destroying, so the method may return before the clear finishes.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        } else {
            // Any other region type is cleared in one call.
            region.clear();
        }
	}
}
