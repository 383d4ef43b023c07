// Stand-in for the maker's authentication framework (com.adventnet.authentication): who is logged in, kept in the session and handed to each request's thread.
package com.adventnet.authentication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Credential implements Serializable {

    protected Long userId = -1L;
    protected Long loginId;
    protected Long accountId;
    protected String loginName;
    protected String domainName;
    protected String serviceName;
    protected String hostName;
    protected List roles = new ArrayList();

    protected Credential() {
    }

    /** A copy of the given credential, roles included. */
    public Credential(Credential source) {
        userId = source.userId;
        loginId = source.loginId;
        accountId = source.accountId;
        loginName = source.loginName;
        domainName = source.domainName;
        serviceName = source.serviceName;
        hostName = source.hostName;
        roles = new ArrayList(source.roles);
    }

    /** The user's id, -1 when the account was not found. */
    public Long getUserId() {
        return userId;
    }

    public Long getLoginId() {
        return loginId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getDomainName() {
        return domainName;
    }

    /** The names of the roles the user holds. */
    public List getRoles() {
        return roles;
    }

    public String toString() {
        return "Credential[" + loginName + ", user " + userId + ", account " + accountId + "]"; // No I18N
    }
}
