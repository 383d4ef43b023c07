// Stand-in for the maker's authentication framework (com.adventnet.authentication.internal): a credential still being filled, before AuthUtil.transform fixes it.
package com.adventnet.authentication.internal;

import com.adventnet.authentication.Credential;
import java.util.List;

public class WritableCredential extends Credential {

    public WritableCredential(Long userId, Long loginId, Long accountId, String loginName, String domainName, String serviceName) {
        this.userId = userId;
        this.loginId = loginId;
        this.accountId = accountId;
        this.loginName = loginName;
        this.domainName = domainName;
        this.serviceName = serviceName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setRoles(List roles) {
        this.roles = roles;
    }
}
