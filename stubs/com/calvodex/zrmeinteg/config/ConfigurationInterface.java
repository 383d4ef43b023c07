// Stand-in for the maker's analytics integration (com.calvodex.zrmeinteg.config): the integration is not configured here.
package com.calvodex.zrmeinteg.config;

public class ConfigurationInterface {

    private static ConfigurationInterface instance = null;

    public static ConfigurationInterface getInstance() {
        if (instance == null) {
            instance = new ConfigurationInterface();
        }
        return instance;
    }

    /** No analytics integration is set up. */
    public boolean getZRIntegrationStatus() {
        return false;
    }

    /** No on-premise analytics server is set up either. */
    public boolean isZROP() {
        return false;
    }
}
