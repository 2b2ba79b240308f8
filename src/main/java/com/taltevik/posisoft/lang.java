package com.taltevik.posisoft;

import java.util.Properties;

/**
 * Lookups return their key, so a null key is the only null result.
 */
public class lang extends Properties {

    // returns the key unchanged; no translation is performed
    
    public String getProperty(String name) {
        return name;
    }
    
    
    
}
