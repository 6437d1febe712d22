package com.jalvolio.NPT.common;

public class NPTGoogleAnalytics {

    /**
     * Do not instantiate this class directly, instead, call
     * {@link #getInstance()}.
     */
    private NPTGoogleAnalytics() {

    }

    private static NPTGoogleAnalytics singleton;

    /**
     * Creates the instance on the first call, then returns that same one on every later call.
     */
    public static NPTGoogleAnalytics getInstance() {
        
        if (singleton == null) {
            singleton = new NPTGoogleAnalytics();
        }
        
        return singleton;
    }

}
