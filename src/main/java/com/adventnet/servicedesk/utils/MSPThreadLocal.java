/*
 * Holds one map per thread: get returns whatever the calling thread last set, or null if it set
 * nothing.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The MSP scope (account and site details) of the running thread.
 */
public class MSPThreadLocal {

    private static final ThreadLocal<HashMap> SCOPE = new ThreadLocal<>();

    public static HashMap get() {
        return SCOPE.get();
    }

    public static void set(HashMap scope) {
        SCOPE.set(scope);
    }
}
