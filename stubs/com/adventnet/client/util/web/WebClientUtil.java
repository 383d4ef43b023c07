// Stand-in for the maker's web client framework (com.adventnet.client): creates configured classes by name.
package com.adventnet.client.util.web;

public class WebClientUtil {

    /** A new instance of the named class, made with its no-argument constructor. */
    public static Object createInstance(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
