// Stand-in for the maker's security framework (com.adventnet.iam.security): a response header the rules file sets on every response.
package com.adventnet.iam.security;

public class ResponseHeaderRule {

    private final String headerName;
    private final String headerValue;

    public ResponseHeaderRule(String headerName, String headerValue) {
        this.headerName = headerName;
        this.headerValue = headerValue;
    }

    public String getHeaderName() {
        return headerName;
    }

    /** The value; "${csp_nonce}" in it stands for the request's CSP nonce. */
    public String getHeaderValue() {
        return headerValue;
    }
}
