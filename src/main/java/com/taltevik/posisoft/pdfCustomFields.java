package com.taltevik.posisoft;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Deserialization skips this class's constructor and field initializers, so readObject must set
 * every field itself, including the color range.
 */
public class pdfCustomFields implements Serializable {    
    private static final long serialVersionUID = 101L;
    String backgroundName = "";
    byte[] backgroundPDF = null;
    boolean wholePage = false;
    List<pdfCell> cells = new ArrayList<pdfCell>();
    int height = 0; //max height encountered when laying out cells 
    int minY = 0; //min y encountered when laying out cells 
    String uid;
    Integer nextKey = 0;
    
    String colorRangeLow;
    String colorRangeHigh;
    
    pdfCustomFields() {
        // create a new object with a uid derived from the creation time
        uid = "CF" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Calendar.getInstance().getTime());
        colorRangeLow = "";
        colorRangeHigh = "";
    }

    /**
     * Highest page number among the cells, or 0 when there are none.
     */
    public int lastPage() {
        int ret = 0;
        for (pdfCell cell : cells) ret = Math.max(ret, cell.page);
        return ret;
    }
    
    public String colorRangeMid() {
        // Average of the bounds to three decimals with trailing zeros removed: 1 and 2.5 give
        // 1.75, and 10 and 10 give 10 rather than 1E+1, because of toPlainString. Both bounds must
        // parse as decimals, and the empty defaults throw NumberFormatException.
        return (new BigDecimal(colorRangeLow).add(new BigDecimal(colorRangeHigh))).divide(new BigDecimal(2), 3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
    
    //---------------------------------------------------------------------------------------------------------
    
    // version number of this code and serialization function
    // increment when variables change, new keys are added to write/read needs to be forward compatible (no deleted vars) 
    // and old objects must be converted on read
    
    private static final int VERSION = 3;
    
    // write pdfCustomFields to stream using map approach to easily add fields
    // VERSION always included, current value increments when fields added or replaced
    // see readObject for details on version migration
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        Map<String, Object> map = new HashMap<>();
        map.put("backgroundName", backgroundName);
        map.put("backgroundPDF", backgroundPDF);
        map.put("wholePage", wholePage);
        map.put("cells", cells);
        map.put("height", height);
        map.put("minY", minY);
        map.put("uid", uid);
        map.put("nextKey", nextKey);
        
        map.put("colorRangeLow", colorRangeLow);       
        map.put("colorRangeHigh", colorRangeHigh);
        
        map.put("VERSION", VERSION);            
        out.writeObject(map);
    }
    
    
    // read the map written by writeObject
    // versions 2 and 3 are read directly, version 1 is migrated,
    // data from a newer version is reported and left unread
    
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        Map<String, Object> map = (Map<String, Object>) in.readObject();
        // Versions 1 and 2 store no color range, so both are set before the version checks.
        colorRangeLow = "";
        colorRangeHigh = "";
        int version = (Integer) map.get("VERSION");
        if (version == 2 || version == 3) {
            backgroundName = (String) map.get("backgroundName");
            backgroundPDF = (byte[]) map.get("backgroundPDF");
            wholePage = (boolean) map.get("wholePage");
            cells = (List<pdfCell>) map.get("cells");
            height = (int) map.get("height");
            minY = (int) map.get("minY");
            nextKey = (int)map.get("nextKey");
            uid = (String) map.get("uid");
            if (version == 3) {
                colorRangeLow = (String) map.get("colorRangeLow");
                colorRangeHigh = (String) map.get("colorRangeHigh");
            }
            System.out.println("version matches");
        } else if (version > VERSION) {
            // db is higher than code, cannot be supported
            System.out.println("Cannot deserialize data from version " + version + " of this code, which is newer than current version " + VERSION);
        } else if (version == 1) {
            backgroundName = (String) map.get("backgroundName");
            backgroundPDF = (byte[]) map.get("backgroundPDF");
            wholePage = (boolean) map.get("wholePage");
            cells = (List<pdfCell>) map.get("cells");
            height = (int) map.get("height");
            minY = (int) map.get("minY");
            nextKey = 0;
            // For example, keys "0", "3" and "" give nextKey 4. A non-numeric key throws
            // NumberFormatException.
            for (pdfCell c : cells) {
                // version 1 stores no nextKey; derive it from the non-blank cell keys
                if (!c.key.equals("")) nextKey = Math.max(nextKey, Integer.valueOf(c.key) + 1); 
            }
            uid = (String) map.get("uid");
            System.out.println("old version migrated (" + nextKey +")");     
        } 
    }

}
