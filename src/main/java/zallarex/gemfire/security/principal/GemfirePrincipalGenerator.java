/*
 * Hands out one cached principal per user name from a process-wide singleton. A map lookup serves
 * hits without locking. On a miss, the fair lock is requested and the map is checked again before
 * inserting, so concurrent first calls for one name normally end with a single instance.
 */
package zallarex.gemfire.security.principal;

import java.security.Principal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class GemfirePrincipalGenerator implements PrincipalGenerator {
  private ReentrantLock lock = new ReentrantLock(true);
  private Map<String, Principal> principalCache = new ConcurrentHashMap<String, Principal>();
  private static GemfirePrincipalGenerator instance = new GemfirePrincipalGenerator();
  
  public static PrincipalGenerator getInstance() {
    return instance;
  }
  
  public Principal generatePrincipals(String userName) {
    if (principalCache.get(userName) == null) {
      try {
        // tryLock can return after five seconds without the lock, which is why the finally block
        // unlocks only when this thread holds it.
        lock.tryLock(5, TimeUnit.SECONDS);
        if (principalCache.get(userName) == null)
          principalCache.put(userName, new GemfirePrincipal(userName));
      } catch(InterruptedException e) {
        // Restores the interrupt flag; putIfAbsent still guarantees a principal for the final
        // lookup.
        Thread.currentThread().interrupt();
        principalCache.putIfAbsent(userName, new GemfirePrincipal(userName));
      } finally {
        if (lock.isHeldByCurrentThread()) {
          lock.unlock();
        }
      }
    }
    return principalCache.get(userName);
    
  }

}
