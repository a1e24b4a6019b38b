package zallarex.gemfire.security.principal;

import java.security.Principal;

/**
 * Callers get the same principal instance back for repeated calls with one user name.
 */
public interface PrincipalGenerator {
  /**
   * generate a cached principal for userName.
   */
  public Principal generatePrincipals(String userName);
}
