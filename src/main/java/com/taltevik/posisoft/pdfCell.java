package com.taltevik.posisoft;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Fields are not written directly. writeObject stores them in a map under their names plus
 * VERSION, and readObject requires that key.
 */
public class pdfCell implements Serializable {    
    private static final long serialVersionUID = 1L;
    int x,y,w,h;
    String alignment;
    String type;
    String text;
    String key;
    int page;
        
    public pdfCell (int x, int y, int w, int h, String alignment, String type, String text, String key, int page) {
        this.x = x; this.y = y; this.w = w; this.h = h; this.alignment = alignment; this.type = type; this.text = text;
        this.key = key;
        this.page = page;
    }
    
    // version number of this code and serialization function
    // increment when variables change, new keys are added to write/read needs to be forward compatible (no deleted vars) 
    // and old objects must be converted on read
    
    private static final int VERSION = 1;    
        
    // write pdfCell to stream using map approach to easily add fields
    // VERSION always included, current value increments when fields added or replaced
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        Map<String, Object> map = new HashMap<>();
        map.put("x", x);
        map.put("y", y);
        map.put("w", w);
        map.put("h", h);
        map.put("alignment", alignment);
        map.put("type", type);
        map.put("text", text);
        map.put("key", key);
        map.put("page", page);
        map.put("VERSION", VERSION);            
        out.writeObject(map);
    }
    
    // read the map written by writeObject; data from a newer version is reported and left unread
    
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // A missing VERSION fails on unboxing. Field values must come back as the Integer and
        // String types written.
        Map<String, Object> map = (Map<String, Object>) in.readObject();
        int version = (Integer) map.get("VERSION");
        // For any other version the fields stay at their Java defaults, 0 and null.
        if (version == 1) {
            x = (int) map.get("x");
            y = (int) map.get("y");
            w = (int) map.get("w");
            h = (int) map.get("h");
            alignment = (String) map.get("alignment");
            type = (String) map.get("type");
            text = (String) map.get("text");
            key = (String) map.get("key");
            page = (int)map.get("page");
            System.out.println("version matches");
        } else if (version > VERSION) {
            // db is higher than code, cannot be supported
            System.out.println("Cannot deserialize data from version " + version + " of this code, which is newer than current version " + VERSION);
        }
    }        
    
    // split the comma-separated text into trimmed combo box items
    String[] comboItems() {
        // "a, b ,c" gives [a, b, c]; empty text gives one empty item.
        String[] ret = text.split(",");
        for (int i = 0; i < ret.length; i ++) ret[i] = ret[i].trim();
        return ret;        
    }
}
