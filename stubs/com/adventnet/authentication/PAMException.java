// Stand-in for the maker's authentication framework (com.adventnet.authentication): a failure inside a login module.
package com.adventnet.authentication;

import javax.security.auth.login.LoginException;

public class PAMException extends LoginException {

    public PAMException(String message) {
        super(message);
    }
}
