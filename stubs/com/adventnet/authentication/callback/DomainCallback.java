// Stand-in for the maker's authentication framework (com.adventnet.authentication.callback): asks the callback handler for the login's domain.
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;

public class DomainCallback implements Callback {

    private String domainName;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
