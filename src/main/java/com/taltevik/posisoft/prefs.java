package com.taltevik.posisoft;

public class prefs {

    // static report properties required to size fields when generating custom pdf fields
    public static class pref {        
        String text;
        float min;
        float max;
        /**
         * @param text string name of pref
         * @param min lower limit of pref when user modifies preference
         * @param max upper limit of pref when user modifies preference
         */
        public pref(String text, float min, float max) {
            this.text = text; this.min = min; this.max = max;
        }
    }
    
    /**
     * Returns a new pref on each call; an unknown name is printed and gives null.
     */
    static final pref getPref(String input) {
        
        // configure min and max size ranges allowed for various image-based report fields
        
        switch (input) {        
        
        case "batchPictureSize" :
            return new pref(input, 0.5f, 4);
        case "readingPictureSize" :
            return new pref(input, 0.5f, 4);
        case "chartSize" :
            return new pref(input, 2f, 6);
        default :
            System.out.println("Unknown preference [" + input + "]");
            return null;
        }
    }     
    
    static float limitCheckValue(String prefName, float input) {
        // check a new value against bounds
        // return value or bounds as necessary
        
        pref p = getPref(prefName);
        // prefName must be known to getPref, or p is null. For example, chartSize 7 becomes 6 and
        // batchPictureSize 0.2 becomes 0.5.
        return Math.min(Math.max(input, p.min),p.max);
    }
    
    
}
