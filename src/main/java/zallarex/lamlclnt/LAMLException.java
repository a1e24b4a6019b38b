package zallarex.lamlclnt;

/**
 * Failure of a call to the directory service (connection, stream or reply parsing).
 */
public class LAMLException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * Carries only a message; no cause is kept.
   */
  public LAMLException(String message) {
    super(message);
  }
}
