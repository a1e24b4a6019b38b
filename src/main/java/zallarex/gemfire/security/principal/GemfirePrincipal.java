/*
 * A serializable Principal built on a non-null user name, which is also its string form. Equality
 * and hash code use only that name.
 */
package zallarex.gemfire.security.principal;

import java.io.Serializable;
import java.security.Principal;

/**
 * Principal for an authenticated gemfire user, equal by name.
 */
public class GemfirePrincipal implements Principal, Serializable {
    private static final long serialVersionUID = -2460512410307465836L;
    private final String userName;

    public GemfirePrincipal(String userName) {
        // Rejecting null here lets equals and hashCode use userName without checks.
        if (userName == null) {
            throw new NullPointerException("user name is null");
        }
        this.userName = userName;
    }

    @Override
    public String getName() {
        return userName;
    }

    @Override
    public String toString() {
        return userName;
    }

    @Override
    public boolean equals(Object obj) {
        // A subclass instance passes instanceof too, so it equals a parent instance with the same
        // name.
        if (obj instanceof GemfirePrincipal) {
            return (this.userName.equals(((GemfirePrincipal) obj).userName));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

}
