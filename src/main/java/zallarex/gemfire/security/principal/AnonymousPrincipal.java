/*
 * Immutable principal named by a user name, shown with an "(anonymous)" suffix in its text form.
 * The constructor rejects null, so equals and hashCode can use the name directly, and two
 * instances are equal exactly when their names are equal.
 */
package zallarex.gemfire.security.principal;

import java.io.Serializable;
import java.security.Principal;

/**
 * Principal for an anonymous user.
 */
public class AnonymousPrincipal implements Principal, Serializable {
    private static final long serialVersionUID = 3861873054522953188L;
    private final String userName;

    public AnonymousPrincipal(String userName) {
        this.userName = userName;
        if (userName == null) {
            throw new NullPointerException("user name is null");
        }
    }

    @Override
    public String getName() {
        return userName;
    }

    @Override
    public String toString() {
        return userName + "(anonymous)";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AnonymousPrincipal) {
            return (this.userName.equals(((AnonymousPrincipal) obj).userName));
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

}
