// Stand-in for the maker's authentication framework (com.adventnet.authentication.callback): asks the callback handler for the service being logged in to.
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;

public class ServiceCallback implements Callback {

    private String serviceName;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
}
