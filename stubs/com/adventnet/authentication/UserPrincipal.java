// Stand-in for the maker's authentication framework (com.adventnet.authentication): the principal a login module puts in the Subject.
package com.adventnet.authentication;

import java.io.Serializable;
import java.security.Principal;

public class UserPrincipal implements Principal, Serializable {

    private final String name;

    public UserPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean equals(Object o) {
        return o instanceof UserPrincipal && String.valueOf(name).equals(String.valueOf(((UserPrincipal) o).name));
    }

    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    public String toString() {
        return "UserPrincipal[" + name + "]"; // No I18N
    }
}
