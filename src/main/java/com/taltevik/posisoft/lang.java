package com.taltevik.posisoft;

/**
 * Lookups return their key, so a null key is the only null result.
 */
public class lang {

    // returns the key unchanged; no translation is performed
    
    static String getProperty(String name) {
        return name;
    }
    
    
    
}
