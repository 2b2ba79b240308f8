/*
 * Holds one stored reading as public fields and turns them into display text. value() and
 * validReading() both treat an empty value, or a number at or below -99999.4, as no reading.
 * valueNoLocale, valueAndUnits and ataPassFailBoolean build on those two. Decimal commas are
 * swapped for points before parsing, so comma-formatted values still parse.
 */
package com.taltevik.posisoft;

import java.text.SimpleDateFormat;

public class reading {
	public String batch_uid;
	public Integer seq_no;
	public String value;
	public Integer significant;
	public String units;
	public String timestamp;
	public Integer value_no;
	public Integer set_no;
	public String location;
	public String picture;
	public String rpic1;
	public String rpic2;
	public String attr;
	public String note_text;
	public String ignored;
	public String cal_adjustment;
	public int sync;
	public int pic_sync;
	public int index;
	
	@Override
	public String toString(){
		return "reading [batch_uid=" + batch_uid + ", seq_no=" + seq_no + ", value=" + value + ", significant=" + significant
				+ ", units=" + units + ", timestamp=" + timestamp + ", value_no=" + value_no + ", set_no=" + set_no + ", location=" + location
				+ ", picture=" + picture + ", attr=" + attr + ", note_text=" + note_text + ", ignored=" + ignored + ", cal_adjustment="
				+ cal_adjustment + ", sync=" + sync + ", pic_sync=" + pic_sync + "]";
	}
	
	public String time(){
		// Splits on spaces and returns the second part, so a timestamp with no space throws
		// ArrayIndexOutOfBoundsException; date() takes the first part.
		return timestamp.split(" ")[1];
	}
	public String date(){
		return timestamp.split(" ")[0];
	}
	public String value(){
		if(value.length() == 0){return "---";}
		// Non-numeric text throws NumberFormatException here; only the empty string is caught
		// before the parse.
		if(Float.valueOf(value.replace(",",".")) <= -99999.4){//values at or below -99999.4 mark a missing reading
			return "---";
		}else{
			return value;
		}
	}
	public boolean validReading(){
		if(value.length() == 0){return false;}
		if(Float.valueOf(value.replace(",",".")) <= -99999.4){//values at or below -99999.4 mark a missing reading
			return false;
		}else{
			return true;
		}
	}
	public String valueNoLocale(){
		return value().replace(",",".");
	}
	public String valueAndUnits(){
		return value() + " " + units();
	}
	public String units(){
		switch(units){
			case "C":
			case "F":
				return "°"+units;
			case " ":
				return "";
			default:
				// For example "m^2" and "m&#x00b2;" both become "m²"; "C" and "F" above gain a
				// degree sign.
				return units.replace("^2", "\u00B2").replace("&#x00b2;", "\u00B2");
		}
	}
	public Boolean ataPassFailBoolean(){
		// validReading runs first and short-circuits, so the parse only sees numeric text; true
		// means a valid, nonzero value.
		if(!validReading() || Float.valueOf(valueNoLocale()) == 0){
			return false;
		}else{
			return true;
		}
	}
	public String ignored(){
		if(Boolean.valueOf(ignored)){return "\u2713";}//check mark
		return "";
	}
	public String ignoredOneZero(){
		if(Boolean.valueOf(ignored)){return "1";}
		return "0";
	}
	public long unixTimeStamp(){
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Parses in the JVM's default time zone and divides milliseconds by 1000 to get
			// seconds; any parse failure, including a null timestamp, prints the trace and returns
			// 0.
			return (int) (sdf.parse(timestamp).getTime() / 1000);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
