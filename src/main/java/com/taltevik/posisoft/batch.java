/*
 * Holds one batch's metadata in public fields and, on demand, builds the measurement column
 * descriptors that decide how each stored reading value is labelled, displayed, charted, counted
 * in stats and reported. init() runs once per instance. It parses batch_defn, asks probe for a
 * report type and database for set statistics, then creates vpr value columns plus a trailing
 * timestamp column. It then applies, in order, per-report-type setup, label overrides, pref-type
 * tweaks, enabled-value lists and hi/lo or ISO 19840 image columns, and finally parses cal_adj
 * into calAdjs. Later steps overwrite earlier settings, so their order matters.
 */
package com.taltevik.posisoft;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * Represents a 'batch', i.e. a group of readings, taken with the same probe.
 */
public class batch {
	/**
	 * Set true only as the last step of init, so a second init call does nothing; if init throws
	 * part way, it stays false and the next call rebuilds measurements from scratch.
	 */
	public boolean inited;
	
	// Quick means to determine whether the batch has sets
	public boolean hasSets; 
	/**
	 * Taken from the "max_set" entry of the database set statistics during init.
	 */
	public int maxSet;
	
	public boolean ataNotes; //does it have the notes column
	/**
	 * Set true only for the otl report type, where the timestamp column shows elapsed time rather
	 * than the stored timestamp.
	 */
	public boolean customTimestamps;
	
	public String batch_uid;
	public String batch_name;
	public String timestamp;
	public String coating;
	public String substrate;
	public String cal_name;
	public String gage_type;
	public String probe_type;
	public String note_text;
	/**
	 * Read in two ways: through batchDefnParser, and by raw substring searches for tags such as
	 * "<labels>" or "HL_data". It must be non-null before init.
	 */
	public String batch_defn;
	public String picture;
	public String reportType;
	public String customChartPref;
	public String customChartTitle;
	/**
	 * Overwritten by parseCalAdjustments when cal_adj contains a units node; cal_vel_units is
	 * handled the same way for vel_units.
	 */
	public String cal_units;
	public String cal_adj;
	public String cal_vel_units;
	public String insertedDate;

	public Integer gagesn;
	public Integer probe_sn;
	/**
	 * Number of stored values per reading; init builds vpr + 1 columns, so a null here fails on
	 * unboxing.
	 */
	public Integer vpr;
	public Integer reading_count;
	public Integer sync;
	public Integer pic_sync;
	/**
	 * Largest reportLine of any column, computed near the end of init; 2 when a column such as the
	 * ata timestamp is moved to a second line, otherwise 1.
	 */
	public Integer reportLines;
	public HashMap<Integer,String> pictures = new HashMap<Integer,String>();
	
	/**
	 * Replaced with a new array by addNewMeasurement and removeLastMeasurement, so a reference
	 * held to an earlier array does not see later inserts or removals.
	 */
	public measurement[] measurements;
	
	/**
	 * One of the customChart* constants below.
	 */
	public int customChart;	
	
	public xmlParser batchDefnParser;
	public batchJobLink jobLink;
	/**
	 * Seconds between otl readings, captured by the otl timestamp formatter.
	 */
	private int otlReadingDelta;
	
	/**
	 * Rebuilt by every parseCalAdjustments call; empty when cal_adj is null or empty.
	 */
	public ArrayList<calAdj> calAdjs;

 	/**
 	 * Leaves measurements null until init runs.
 	 */
 	batch(){
 		this.inited = false;
 		customChart = customChartNone;
 		ataNotes = false;
 		customTimestamps = false;
 		customChartPref = "Charts";
 	}

 	/**
 	 * init picks Stacked for multi-layer "200" and for "duplex", MultiLineALLRequired for dpm/dpma
 	 * without labels, OTL for "otl", and MultiLineWithNullSupport for "gls".
 	 */
 	static final int customChartNone = 0;
 	static final int customChartStacked = 1;
 	static final int customChartMultiLineALLRequired = 2;
 	static final int customChartOTL = 3;
 	static final int customChartMultiLineWithNullSupport = 4;
 	
	/*
	 * Init() is not called in the constructor because it uses the database to get information needed to set up measurements and this can be too costly to do for all batches if all you need is batch information, such as the name
	 */
 	void init(){
 		if(!inited){
	 		batchDefnParser = new xmlParser(batch_defn);
	 		
	 		reportType = probe.reportType(this);
	 		
	 		// Unboxing get() requires both "set_count" and "max_set" keys; hasSets is true only
	 		// for two or more sets.
	 		HashMap<String, Integer> setStats = database.getBatchSetStats(batch_uid, true);
	 		
	 		hasSets = setStats.get("set_count") > 1;
	 		maxSet = setStats.get("max_set");
	 		
	 		// if we have 3 vprs, we get 3 measurements, which will be given generic names right
	 		// here, so that every batch knows how many measurements it has immediately.
	 		// we add 1 because the last element will be a special timestamp measurement used to pass
	 		// along the timestamp information
	 		measurements = new measurement[vpr + 1];
	 		for(int i = 0; i < vpr; i++){
	 			measurements[i] = new measurement(i);
	 			measurements[i].setText("vpr" + i);
	 		}
 			
	 		// add a measurement for the datetime.  its value is always going to be a string, so we can use a special readingToString interface for this.
	 		measurements[vpr] = new measurement(0);
	 		measurements[vpr].setText("Reading_Date/Time");
	 		measurements[vpr].setDisplayText("Time");
	 		measurements[vpr].setNotPrimaryColumn();
	 		// displayColumns looks this key up in the report prefs to decide whether the time
	 		// column counts.
	 		measurements[vpr].reportPref = probe.prefType(this) + "Time";
	 		// setNotPrimaryColumn has just set reportOnlyColumn to true; this clears it again for
	 		// the time column.
	 		measurements[vpr].reportOnlyColumn = false;	 		
	 		measurements[vpr].rts = new readingToString() {
				@Override
				public String toString(batch b, reading r, boolean localLocale) {
					return r.timestamp;
				}
				
				@Override
				public String toStringReport(batch b, reading r, boolean localLocale) {
					return r.time();// This trims off the date from the datetime.
				}
				
				@Override
				public boolean isStringField() {
					return true;
				}
			};
	 		
	 		// resolve labels and display settings by report type
			switch(reportType){
			case "spg":{
				measurements[0].setText("Surface Profile");
				measurements[0].customFieldsIdentifier = "P";
				measurements[0].hiloSupported = true;
				measurements[0].alternateLabel = "Roughness";
				break;
			}
			case "utg":{
				measurements[0].setText("Thickness");
				measurements[0].customFieldsIdentifier = "UT";
				measurements[0].hiloSupported = true;
				break;
			}	
			case "200":{
				setMeasurementNames(new String[]{"Layer 1", "Layer 2", "Layer 3"});
				setMeasurementCustomFieldsIdentifiers(new String[]{"L1", "L2", "L3"});
				setMeasurementVerboseNames(new String[]{"Layer 1 Coating Thickness", "Layer 2 Coating Thickness", "Layer 3 Coating Thickness"}); 
										
				// The length checks count the timestamp column too: with vpr = 2 the length is 3,
				// so only Layer1Name and Layer2Name can apply.
				if(measurements.length > 1 && !batchDefnParser.getString("Layer1Name").equals("")){
					measurements[0].setDisplayText(batchDefnParser.getString("Layer1Name"));
				}
				if(measurements.length > 2 && !batchDefnParser.getString("Layer2Name").equals("")){
					measurements[1].setDisplayText(batchDefnParser.getString("Layer2Name"));
				}
				if(measurements.length > 3 && !batchDefnParser.getString("Layer3Name").equals("")){
					measurements[2].setDisplayText(batchDefnParser.getString("Layer3Name"));
				}
				
				// if multiple VPRs, hide the measurement columns from the charts and use them for a stacked custom chart
				if(vpr > 1){
					customChart = customChartStacked; 
					customChartTitle = main.lang.getProperty("Thickness");
					for(int i = 0; i < measurements.length-1; i++){ // not including the last one, which is the date-time fake measurement
						measurements[i].chart = false;
						measurements[i].inCustomChart = true;
					}
					
				}else{
					// setText resets customFieldsIdentifier to "Thickness", so it is set back to
					// "L1" afterwards.
					if(batchDefnParser.getString("values").trim().equals("Thickness")){
						measurements[0].setText("Thickness");
						measurements[0].setVerboseDisplayText("Coating Thickness");
						measurements[0].customFieldsIdentifier = "L1";
					}
				}
				break;
			}
			case "rtr3d":{
				setMeasurementNames(new String[]{"H", "Spd", "Sa", "Sq", "Sz", "Sp", "Sv", "Ra", "Rq", "Rz", "Rp", "Rv", "Rt", "Rpc"});
				// The first column's display label comes from the database's linearize mode for
				// this batch.
				measurements[0].setDisplayText(database.getRTRFirstReadingLinearizeMode(batch_uid, true));

				String params = batchDefnParser.getString("param");

				if(!params.contains("2d")){
					for(measurement m: measurements){
						// The primaryColumn test keeps the "Reading_Date/Time" timestamp column
						// from matching the "R" prefix. Columns marked not recorded are later
						// forced disabled.
						if(m.primaryColumn && m.label.startsWith("R")){
							m.recorded = false;
						}
					}
				}
				if(!params.contains("3d")){
					for(measurement m: measurements){
						// No non-primary label starts with "S" at this point, so no primaryColumn
						// test is needed here.
						if(m.label.startsWith("S")){
							m.recorded = false;
						}
					}
				}
				break;
			}
			case "shd":{
				// HA / HD
				if(probe_type.equals("SHD-A")){
					measurements[0].setText("HA");

				}else{
					measurements[0].setText("HD");
				}
				measurements[0].hiloSupported = true;
				// Duration
				measurements[1].setText("Duration");
				measurements[1].chart = false;
				break;
			}
			// old SST 
			case "sst":{
				setMeasurementNames(new String[]{"Conductivity","Temperature"});
				setMeasurementDisplayNames(new String[]{"γ","T"});
				// Temperature is kept out of stats and charts; only conductivity is summarised.
				measurements[1].includedInStats=false;
				measurements[1].chart=false;
				break;
			}

			// new SST-8 
			case "sst8":{
				setMeasurementNames(new String[]{"Conductivity1", "Conductivity2", "C2-C1", "Surface Density", "Duration", "Temperature1", "Temperature2", "Volume"});
				setMeasurementDisplayNames(new String[]{"γ₁", "γ₂", "Δγ", "ρA", "Duration", "T₁", "T₂", "Volume"});
				
				measurements[0].reportUnits = false;
				measurements[0].customFieldsIdentifier = "y1";
				
				// index maps each column to its stored value number. The eight stored values are
				// γ₁, T₁, γ₂, T₂, duration, Δγ, ρA and volume, while the columns are ordered γ₁,
				// γ₂, Δγ, ρA, duration, T₁, T₂, volume.
				measurements[1].index = 2;
				measurements[1].customFieldsIdentifier = "y2";
				
				measurements[2].setVerboseDisplayText("Conductivity Δγ");
				measurements[2].index = 5;
				measurements[2].reportUnits = false;
				measurements[2].customFieldsIdentifier = "dy";
				
				measurements[3].setVerboseDisplayText("Surface Density ρA");
				measurements[3].index = 6;
				measurements[3].customFieldsIdentifier = "pA";
				
				measurements[4].setValidUnits(false);
				measurements[4].customFieldsIdentifier = "dT";
				measurements[4].rts = new readingToString() {
					@Override
					public String toString(batch b, reading r, boolean localLocale) {
						// Formats whole seconds as m:ss, padding the seconds to two digits: 125
						// gives "2:05" and 600 gives "10:00". The value must parse as an integer.
						int seconds = Integer.valueOf(r.value);
						
						if(((seconds % 60) + "").length() == 1){
							return (seconds/60) + ":0" + (seconds % 60);
						}else{
							return (seconds/60) + ":" + (seconds % 60);
						}
					}
				};
				
				measurements[5].index = 1;
				measurements[5].customFieldsIdentifier = "T1";
				measurements[6].index = 3;
				measurements[6].customFieldsIdentifier = "T2";
				measurements[7].customFieldsIdentifier = "V";
				
				// This leaves only Δγ and ρA in stats, and only Δγ in the standard charts.
				removeMeasurementsFromStats(new int[]{0,1,4,5,6,7});
				removeMeasurementsFromCharts(new int[]{0,1,3,4,5,6,7});
				break;
			}
			case "pc":{
				// Drops the trailing timestamp column before the shared thickness setup, so pc
				// batches have only value columns.
				removeLastMeasurement();
			}
			// fall through to the thickness setup
			case "6000":{
				measurements[0].setText("Thickness");
				measurements[0].setVerboseDisplayText("Coating Thickness");
				// Clears the identifier "Thickness" that setText derived.
				measurements[0].customFieldsIdentifier = "";
				measurements[0].hiloSupported = true;
				break;
			}
			
			case "6000stat":{
				setMeasurementNames(new String[]{"Mean","StdDev","Min","Max","Count"});
				setMeasurementDisplayNames(new String[]{"x\u0305","\u03c3","\u2193\u0332","\u2191\u0305","n"});
				measurements[0].setVerboseDisplayText("Coating Thickness");
				measurements[0].customFieldsIdentifier = "";
				// Only the mean column stays in stats and charts.
				removeMeasurementsFromStats(new int[]{1,2,3,4});
				removeMeasurementsFromCharts(new int[]{1,2,3,4});
				
				measurements[0].hiloSupported = true;

				break;
			}
			
			case "oldAT":{
				measurements[0].setText("Pressure");
				
				// replace the last measurement with a string column holding the attr field
				removeLastMeasurement();
				// Inserting at measurements.length appends at the end, with value number 0.
				measurement attrMeasurement = addNewMeasurement(measurements.length, 0);
				attrMeasurement.setNotPrimaryColumn();
				attrMeasurement.setText(" ");
				attrMeasurement.reportOnlyColumn = false;	 		
				attrMeasurement.rts = new readingToString() {
					@Override
					public String toString(batch b, reading r, boolean localLocale) {
						return r.attr;
					}
					
					@Override
					public boolean isStringField() {
						return true;
					}
				};				
				break;
			}
			
			case "dpm":
			case "dpma":{
				// When labels are present, this setup is skipped and the labels block below names
				// the columns instead.
				if(!batch_defn.contains("<labels>")){
					setMeasurementNames(new String[]{"RH","Ta","Ts","Td","Ts-Td","Tw","v"});
					// Stored order is Ta, Ts, RH, so RH reads value 2, Ta value 0 and Ts value 1.
					measurements[0].index = 2;
					measurements[0].customFieldsIdentifier = "Rh";
					measurements[1].index = 0;
					measurements[2].index = 1;
					

					customChart = customChartMultiLineALLRequired;// report module uses this value as well, so use constants
					customChartTitle = main.lang.getProperty("Temperature");
					measurements[1].inCustomChart = true;
					measurements[2].inCustomChart = true;
					measurements[3].inCustomChart = true;
				}
				
				break; 
			}
			case "rtr":{
				// rtr is excluded from the labels override below, so these names stay in force.
				String linearizeMode = database.getRTRFirstReadingLinearizeMode(batch_uid, true);
				measurements[0].setText("H");
				measurements[0].setDisplayText(linearizeMode);
				
				if(batch_defn.contains("<x2>")){
					// Appends a mean symbol to the linearize-mode label when the definition has an
					// <x2> tag.
					measurements[0].setDisplayText(measurements[0].displayLabel + " " + "x\u0305");
				}

				measurements[0].alternateLabel = "HL";
				// A length above 2 means at least two value columns besides the timestamp.
				if(measurements.length > 2){
					measurements[1].setText("Pd");
				}

				if(database.getRTRHasTapeType(batch_uid, true)){
					// string column for the tape grade, taken from the attr field
					measurement attrMeasurement = addNewMeasurement(measurements.length - 1, 0);
					attrMeasurement.setText("Tape Grade");
					attrMeasurement.setNotPrimaryColumn();
					attrMeasurement.reportOnlyColumn = false;	 		
					attrMeasurement.rts = new readingToString() {
						@Override
						public String toString(batch b, reading r, boolean localLocale) {
							if(r.attr.contains("/")){
								// Maps only the part before the first "/": "XC/5" gives "X-Coarse"
								// and "C/5" gives "Coarse". Any other prefix is returned as is,
								// and an attr without "/" is returned whole.
								String[] parts = r.attr.split("/", -1); 
								if(parts[0].equals("XC")){
									return "X-Coarse";
								}else if(parts[0].equals("C")){
									return "Coarse";
								}else{
									return parts[0];
								}
							}else{
								return r.attr;
							}
						}
						
						@Override
						public boolean isStringField() {
							return true;
						}
					};
				}
				
				break;
			}
			case "otl":{
				otlReadingDelta = database.getOTLReadingDeltaTime(batch_uid, true);
				customChart = customChartOTL;
				// Nothing has been added yet, so the last column is the timestamp; with a 30 s
				// delta, seq_no 3 formats 60 seconds.
				measurements[measurements.length - 1].rts = new readingToString() {
					@Override
					public String toString(batch b, reading r, boolean localLocale) {
						return util.formatSeconds(otlReadingDelta * (r.seq_no-1));
					}
				};
				for(measurement m: measurements){
					m.chart = false;
				}
				customTimestamps = true;
				break;
			}
			case "ata":{
				measurements[0].setText("Pressure");
				measurements[0].index = 0;

				measurements[1].setText("Limit");
				// Column order differs from stored order: the limit is stored as value 4, the
				// result as value 3, and so on.
				measurements[1].index = 4;
				measurements[1].reportLine = 2;

				measurements[2].setText("Duration");
				measurements[2].index = 1;
				
				measurements[3].setText("In Hold");
				measurements[3].setDisplayText("Hold Time");
				measurements[3].index = 2;
				measurements[3].reportLine = 2;
				final int holdPressureValueNo = 5;
				measurements[3].rts = new readingToString() {
					@Override
					public String toString(batch b, reading r, boolean localLocale) {
						// Reads element 5 of what database.getReading returns for this seq_no, so
						// every render makes a database call. The matching "Hold" column, stored
						// as value 5, is disabled, so the value appears only here, as
						// "value/hold".
						reading holdLimitReading = database.getReading(batch_uid, r.seq_no).get(holdPressureValueNo);
						if(localLocale){
							return r.value() + "/" + holdLimitReading.value();
						}else{
							return r.valueNoLocale() + "/" + holdLimitReading.valueNoLocale();
						}
					}
				};
				
				measurements[4].setText("Hold");
				measurements[4].index = 5;
				measurements[4].userEnabled = false;
				
				measurements[5].setText("Dolly");
				measurements[5].index = 6;
				measurements[5].customFieldsIdentifier = "Size";
				
				measurements[6].setText("Rate");
				measurements[6].index = 7;
				
				measurements[7].setText("Result");
				measurements[7].index = 3;
				measurements[7].setValidUnits(false);
				measurements[7].rts = new readingToString() {
					@Override
					public String toString(batch b, reading r, boolean localLocale) {
						// "0" and any unrecognised code both show as "No pull".
						switch(r.value){
						case "1":
							return main.lang.getProperty("Pulled");
						case "2":
							return main.lang.getProperty("Cancel");
						case "0":
						default:
							return main.lang.getProperty("No pull");
						}
					}
				};
				
				measurements[8].setText("Pass/Fail");
				measurements[8].reportPref = "ataPassFail";
				measurements[8].index = 8;
				measurements[8].setValidUnits(false);
				measurements[8].rts = new readingToString() {
					@Override
					public String toString(batch b, reading r, boolean localLocale) {
						// Invalid readings show their raw text. A value of exactly zero is Fail
						// and any other value is Pass; no report image is given for invalid
						// readings.
						if(!r.validReading()) return r.value();
						if(Float.valueOf(r.valueNoLocale()) == 0f){
							return main.lang.getProperty("Fail");
						}else{
							return main.lang.getProperty("Pass");
						}
					}
					
					@Override
					public String reportImage(batch b, reading r){
						if(!r.validReading()) return null;
						if(Float.valueOf(r.valueNoLocale()) == 0f){
							return "pa2_fail";
						}else{
							return "pa2_pass";
						}
					}
				};
				
				ataNotes = true;
				// Moves the timestamp column to the second report line, which makes reportLines 2.
				measurements[measurements.length - 1].reportLine = 2;
				
				break;
			}
			
			case "duplex":{
				setMeasurementNames(new String[]{"N", "Zn"});
				
				customChart = customChartStacked;
				customChartTitle = main.lang.getProperty("Thickness");
				
				for(int i = 0; i < measurements.length-1; i++){ // not including the last one, which is the date-time fake measurement
					measurements[i].chart = false;
					measurements[i].inCustomChart = true;
				}
				
				break;
			}
			
			case "6000_19840":{
				setMeasurementNames(new String[]{"Thickness", "Repeats"});
				setMeasurementCustomFieldsIdentifiers(new String[]{"", "Repeats"});
				removeMeasurementsFromStats(new int[]{1});
				
				measurements[0].setVerboseDisplayText("Coating Thickness");
				measurements[0].hiloSupported = true;
				
				measurements[1].chart = false;
				measurements[1].rts = new readingToString() {
					@Override
					public String toString(batch b, reading r, boolean localLocale) {
						// A value of "1" marks a repeat with a check mark and the "repeat" image;
						// any other value shows nothing.
						if(r.value().equals("1")){
							return "✓";
						}
						return "";
					}
					
					@Override
					public String reportImage(batch b, reading r){
						if(r.value().equals("1")){
							return "repeat";
						}
						return null;
					}
				};
				
				break;
			}
			}
			
			
			// labels given in the batch definition override the defaults
			if(batch_defn.contains("<labels>") && !reportType.equals("rtr")){
				int i = 0;
				String values = batch_defn.substring(batch_defn.indexOf("<labels>") + 8);
				values = values.substring(0, values.indexOf("<"));
				
				for(String s: values.trim().split("\\|")){
					measurements[i++].setText(s);
				}
				for(measurement m: measurements){
					// SNis columns are not measured values: keep them out of stats and charts
					if(m.label.equals("SNis")){
						m.chart = false;
						m.includedInStats = false;
						m.inCustomChart = false;
						m.setValidUnits(false);
					}
				}
				
				if(probe_type.equals("CMM")){
					// Drops whatever column is last at this point.
					removeLastMeasurement();
				}
			}
			
			switch(reportType){
			// "diff_" columns become "Δ name" and leave stats and charts. Other primary columns,
			// except H, move into one custom chart whose title joins their display labels, each
			// followed by a space.
			case "gls":{
				customChart = customChartMultiLineWithNullSupport;
				customChartTitle = "";

				for(measurement m: measurements){
					if(m.label.startsWith("diff_")){
						m.setDisplayText("Δ " + m.label.replace("diff_", ""));
						m.includedInStats = false;
						m.chart = false;
					}else{
						if(m.primaryColumn){
							// Hi/lo is offered on gls columns only when the definition has no
							// DIFF_data.
							if(!batch_defn.contains("DIFF_data")){
								m.hiloSupported = true;
							}
							if(!m.label.equals("H")){
								m.customFieldsIdentifier = "degree" + m.customFieldsIdentifier;
								
								m.chart = false;
								m.inCustomChart = true;
								customChartTitle += m.displayLabel + " ";
							}
						}
					}
				}
				break;
			}
			}
			
			// Set up pref types
			switch(probe.prefType(this)){	
			case "ata":{
				for(measurement m: measurements){
					m.includedInStats = false;
					// For the ata pref type no column is in stats, and only Pressure stays
					// charted.
					if(!m.label.equals("Pressure")){
						m.chart = false;
					}
				}
				break;
			}
			case "dpm":{
				customChartPref = "TaTsTdChart";
				for(measurement m: measurements){
					// Derives a pref key from the label: "Ts-Td" gives "TsTdChart", "SNis" gives
					// "SNChart", and a bare "T" gives "TChart", which is renamed "TaChart".
					m.chartPref = m.label.replace("-","").replace(",","").replace("is", "") + "Chart";
					if(m.chartPref.equals("TChart")){
						m.chartPref = "TaChart";
					}
				}
				break;
			}
			}
		
			// label-specific adjustments
			for(measurement m: measurements){
				if(m.label.equals("Dolly")){
					m.rts = new readingToString() {
						@Override
						public String toString(batch b, reading r, boolean localLocale) {
							// The stored code "5050" displays as "50 x 50"; other values are shown
							// as stored.
							if(r.value.equals("5050")){
								return "50 x 50";
							}else{
								return r.value;
							}
						}
					};
				
				}else if(m.label.equals("Duration")){
					m.chart = false;
					m.includedInStats = false;
				}
			}
				
				
	
			// Sometimes selected values are specified by the batch.
			
			if(!reportType.equals("ata") && !reportType.equals("shd") && batchDefnParser.getString("values").length() > 0 ){
				for(int i = 0; i < measurements.length; i++){
					if(measurements[i].primaryColumn) measurements[i].userEnabled = false;
				}
				
				String[] valuesOn = batchDefnParser.getString("values").trim().split("\\|");
				ArrayList<String> valuesOnArray = new ArrayList<String>();
				for(String value: valuesOn){
					valuesOnArray.add(value);
				}
				for(int i = 0; i < measurements.length; i++){
					if(valuesOnArray.contains(measurements[i].label)){
						measurements[i].userEnabled = true;
					}else if(measurements[i].alternateLabel != null && valuesOnArray.contains(measurements[i].alternateLabel)){
						measurements[i].userEnabled = true;
					}
				}
			}
			
			if(batchDefnParser.getString("values_enabled").length() > 0){
				for(measurement m: measurements){
					// One character per value number, read at each column's index, and applied to
					// every column, helper columns included. "101" enables value numbers 0 and 2
					// and disables 1. The string must be longer than the largest index, and it
					// overrides the values list above.
					m.userEnabled = batchDefnParser.getString("values_enabled").charAt(m.index) == '1';
				}
			}
			
			if(batch_defn.contains("HL_data")){
				// Splitting with -1 keeps empty trailing entries, so positions stay aligned with
				// value numbers: "|5.0|" gives three entries and only value 1 gets a limit. Each
				// position needs a primary column with that value number, and maxs must be at
				// least as long as mins.
				String[] mins = batchDefnParser.getString("HL_MIN").split("\\|", -1);
				String[] maxs = batchDefnParser.getString("HL_MAX").split("\\|", -1);
				
				//Enable hi/lo support for measurement columns where limits were present
				for(int i = 0; i < mins.length; i++){
					measurement m = getMeasurementByValueNo(i);
					if(mins[i].length() > 0){
						m.loLimit = mins[i].trim();
						if(m.loLimit.trim().length() > 0 ) m.hiloEnabled = true;
					}
					if(maxs[i].length() > 0){
						m.hiLimit = maxs[i].trim();
						if(m.hiLimit.trim().length() > 0 ) m.hiloEnabled = true;
					}
				}
				
				for(int i = 0; i < this.measurements.length; i++){
					measurement m = this.measurements[i];
					if(m.hiloEnabled){
						// Each hi/lo-enabled column gets a blank image column with the same value
						// number, placed right after it, or at the end when exactly one column
						// supports hi/lo. New columns have hiloEnabled false, so the loop skips
						// them.
						measurement nm = addNewMeasurement(hiloSupportedCount() == 1? this.measurements.length: i + 1, m.index);
						nm.setText("");
						nm.setNotPrimaryColumn();
						nm.rts = new readingToString() {
							@Override
							public String toString(batch b, reading r, boolean localLocale) {
								return "";
							}
							
							@Override
							public String reportImage(batch b, reading r){
								// Finds the source column by the reading's value number and parses
								// its limits on each call. With lo "2" and hi "5", a value of 6
								// gives "hilo_high" and 1 gives "hilo_low". Ignored or invalid
								// readings get no image.
								measurement m = b.getMeasurementByValueNo(r.value_no);
								if(!(Boolean.valueOf(r.ignored)) && r.validReading()){
									float v = Float.valueOf(r.valueNoLocale());
									if(m.loLimit.length() > 0 && v < Float.valueOf(m.loLimit)){
										return "hilo_low";
									}else if(m.hiLimit.length() > 0 && v > Float.valueOf(m.hiLimit)){
										return "hilo_high";
									}else{
										return "pa2_pass";
									}
								}else{
									return null;
								}
							}
						};
					}
				}
			}else if(batch_defn.contains("ISO19840")){
				// Always add an additional column, include only the report images
				measurement passFailMeasurement = addNewMeasurement(measurements.length, 0);
				passFailMeasurement.setNotPrimaryColumn();
				passFailMeasurement.setText(" ");
				passFailMeasurement.reportOnlyColumn = true;
				passFailMeasurement.rts = new readingToString() {
					@Override
					public String toString(batch b, reading r, boolean localLocale) {
						return "";
					}
					
					@Override
					public String reportImage(batch b, reading r){
						boolean useMaxNDFT = b.batchDefnParser.getString("USE_MAX_NDFT").equals("1");
						// Passes when the reading is at least 80% of NDFT and, when USE_MAX_NDFT
						// is "1", no more than MAX_NDFT. Decimal comparison means NDFT 100 passes
						// 80 exactly and fails 79.9.
						BigDecimal min = new BigDecimal(b.batchDefnParser.getString("NDFT")).multiply(new BigDecimal(".8"));
						BigDecimal max = useMaxNDFT ? new BigDecimal(b.batchDefnParser.getString("MAX_NDFT")) : null;
						BigDecimal readingValue = new BigDecimal(r.valueNoLocale());
						
						if(readingValue.compareTo(min) >= 0 && (!useMaxNDFT || readingValue.compareTo(max) <= 0)){
							return "pa2_pass";
						}else{
							return "pa2_fail";
						}
					}
				};
			}

			// Runs after the hi/lo columns were inserted, so it turns off hiloSupported without
			// removing those columns.
			if(this.batch_defn.contains("SETPOINT") || this.batch_defn.contains("PA2MIN") || this.batch_defn.contains("PA9MIN") || this.batch_defn.contains("READ_PER_SPT")){
				for(measurement m: measurements){
					m.hiloSupported = false;
				}
			}
			
			// values that were not recorded cannot be enabled
			for(int i = 0; i < measurements.length; i++){
				// Runs after every enabling step, so it overrides both values and values_enabled.
				if(!measurements[i].recorded) measurements[i].userEnabled = false;
			}
			
			reportLines = 0;
			for(measurement m: measurements){
				reportLines = Math.max(reportLines, m.reportLine);
			}
			
			System.out.println("\n** BATCH INIT **\n" + "\tbatch_defn[" + batch_defn + "]");
	 		
			// parseCalAdjustments swallows its own errors, so inited is still set when the
			// calibration XML is malformed.
			parseCalAdjustments();
			

			this.inited = true;
			
 			System.out.println("***Measurements");
 			for(measurement m: measurements){
 				System.out.println(m.toString());
 			}
 			System.out.println("***Measurements");
 		}//endinit
 	}
	
	/**
	 * Entries at or after the given position shift up by one, and a position equal to the length
	 * appends. For example, inserting at 2 into four columns moves old 2 and 3 to 3 and 4. The new
	 * column starts with primary defaults until the caller changes them.
	 */
	private measurement addNewMeasurement(int indexForNewMeasurement, int valueNo){
		measurement[] newMeasurements = new measurement[measurements.length+1];
		for(int j = 0; j < measurements.length; j++){
			if(j >= indexForNewMeasurement){
				newMeasurements[j+1] = measurements[j];
			}else{
				newMeasurements[j] = measurements[j];
			}
		}
		measurements = newMeasurements;
		measurements[indexForNewMeasurement] = new measurement(valueNo);
		
		return measurements[indexForNewMeasurement];
	}
	
	/**
	 * Drops the final element of a new, shorter array; an empty array cannot be shortened.
	 */
	private void removeLastMeasurement(){
		measurement[] newMeasurements = new measurement[measurements.length-1];
		for(int j = 0; j < newMeasurements.length; j++){
			newMeasurements[j] = measurements[j];
		}
		measurements = newMeasurements;
	}
	
	/** Use the label of the measurement, not the valueNo.
	 */
	public boolean valueOn(String label){
		for(measurement m: measurements){
			if(m.label.equals(label)) return m.userEnabled;
		}
		return false;
	}
	
	/**
	 * Returns the first column with that label, or null.
	 */
	public measurement getMeasurementByName(String label){
		for(measurement m: measurements){
			if(m.label.equals(label)) return m;
		}
		return null;
	}
	
	/**
	 * Only primary columns match, so the hi/lo, tape-grade and timestamp helpers that reuse a
	 * value number are never returned. Returns null when none matches.
	 */
	public measurement getMeasurementByValueNo(int valueNo){
		for(measurement m: measurements){
			if(m.primaryColumn && m.index == valueNo) return m;
		}
		return null;
	}
	
	/**
	 * A null array means every column; removeMeasurementsFromCharts uses the same rule.
	 */
	private void removeMeasurementsFromStats(int[] measurementIndices){
		if(measurementIndices == null){
			measurementIndices = new int[this.measurements.length];
			for(int i = 0; i < measurementIndices.length; i++) measurementIndices[i] = i;
		}
		for(int m: measurementIndices){
			this.measurements[m].includedInStats = false;
		}
	}
	
	private void removeMeasurementsFromCharts(int[] measurementIndices){
		if(measurementIndices == null){
			measurementIndices = new int[this.measurements.length];
			for(int i = 0; i < measurementIndices.length; i++) measurementIndices[i] = i;
		}
		for(int m: measurementIndices){
			this.measurements[m].chart = false;
		}
	}
	
	/**
	 * Names are applied by position and skipped for non-primary or missing positions. With vpr =
	 * 1, sst's "Temperature" lands on the timestamp column and is skipped. The display, verbose
	 * and identifier setters below follow the same rule.
	 */
	private void setMeasurementNames(String[] measurementNames){
		for(int i = 0; i < measurementNames.length ; i++){
			if(this.measurements.length > i && this.measurements[i].primaryColumn){
				this.measurements[i].setText(measurementNames[i]);
			}
		}
	}
	
	private void setMeasurementDisplayNames(String[] displayNames){
		for(int i = 0; i < displayNames.length ; i++){
			if(this.measurements.length > i && this.measurements[i].primaryColumn){
				this.measurements[i].setDisplayText(displayNames[i]);
			}
		}
	}
	
	private void setMeasurementVerboseNames(String[] verboseNames){
		for(int i = 0; i < verboseNames.length ; i++){
			if(this.measurements.length > i && this.measurements[i].primaryColumn){
				this.measurements[i].setVerboseDisplayText(verboseNames[i]);
			}
		}
	}
	
	private void setMeasurementCustomFieldsIdentifiers(String[] cfis){
		for(int i = 0; i < cfis.length ; i++){
			if(this.measurements.length > i && this.measurements[i].primaryColumn){
				this.measurements[i].customFieldsIdentifier = cfis[i];
			}
		}
	}
	
	public String[] labels(){
		String[] ret = new String[this.measurements.length];
		for(int i = 0; i < this.measurements.length; i++)ret[i] = this.measurements[i].label;
		return ret;
	}
	
	public int displayColumns(HashMap<String,String> prefs){
		int ret = 0;
		for(measurement sn: this.measurements){
			if(sn.userEnabled && sn.reportLine == 1){
				if(sn.reportPref == null){
					ret++;
				}else{
					if(prefs.containsKey(sn.reportPref)){
						if(Boolean.valueOf(prefs.get(sn.reportPref))) ret++;
					}else{
						ret++;
					}
				}
			}
		}
		return ret;
	}
	
	public String emissivityDPMIR(){
		// Takes the text after "<emissivity>" (12 characters) up to the next "<" and returns its
		// second "|" field trimmed. For example, " 1|0.95 " gives "0.95"; the tag and at least two
		// fields must be present.
		String emissivity = this.batch_defn.substring(this.batch_defn.indexOf("<emissivity>") + 12);
		emissivity = emissivity.substring(0, emissivity.indexOf("<")).trim();
		return emissivity.split("\\|", -1)[1].trim();
	}
	
	public int hiloEnabledCount(){
		int ret = 0;
		for(measurement m: this.measurements){
			if(m.hiloEnabled) ret++;
		}
		return ret;
	}
	
	/**
	 * Counts hiloSupported, which init uses to choose where hi/lo image columns go;
	 * hiloEnabledCount counts columns with actual limits.
	 */
	public int hiloSupportedCount(){
		int ret = 0;
		for(measurement m: this.measurements){
			if(m.hiloSupported) ret++;
		}
		return ret;
	}
	
	/**
	 * Describes one display column. index is the value number it reads from a reading, not its
	 * position in the batch's array.
	 */
	public static class measurement {
		int index;
		int reportLine; // 1 | 2
		String label; //"Dolly"
		String displayLabel; //"Dolly"
		String verboseDisplayLabel;

		String customFieldsIdentifier;

		String reportPref; //"typeChart"
		String chartPref;
		
		String hiLimit;
		String loLimit;
		String alternateLabel;
		
		boolean recorded;
		boolean userEnabled;
		boolean hiloEnabled;
		
		// false for additional columns such as the hi/lo columns
		boolean primaryColumn;
		boolean reportOnlyColumn;
		
		boolean validUnits; // whether units can be added to the value when it's being displayed
		
		boolean reportUnits;
		boolean chart;
		boolean inCustomChart;
		boolean hiloSupported; // Can be different from hiloEnabled
		
		/**
		 * Read through includedInStats(), which also requires userEnabled.
		 */
		private boolean includedInStats;
		
		readingToString rts;

		/**
		 * Resets the display and verbose labels and derives the identifier by stripping spaces,
		 * "-", "/" and "_": "Ts-Td" gives "TsTd". Display text is localised through main.lang when
		 * the key exists, so identifiers set before this call are lost.
		 */
		public void setText(String label){
			this.label = label;
			displayLabel = label;
			customFieldsIdentifier = label.replace(" ", "").replace("-", "").replace("/", "").replace("_", "");
			
			if(main.lang.containsKey(label)){
				displayLabel = main.lang.getProperty(label);		
			}
			
			verboseDisplayLabel = displayLabel;
		}
		
		public void setVerboseDisplayText(String label){
			verboseDisplayLabel = label;
			if(main.lang.containsKey(label)){
				verboseDisplayLabel = main.lang.getProperty(label);		
			}
		}
		
		/**
		 * Also overwrites the verbose label, so setVerboseDisplayText must come after it.
		 */
		public void setDisplayText(String label){
			displayLabel = label;
			if(main.lang.containsKey(label)){
				displayLabel = main.lang.getProperty(label);		
			}
			verboseDisplayLabel = displayLabel;
		}
		
		public boolean includedInStats(){
			if(this.includedInStats && this.userEnabled) return true;
			return false;
		}
		
		/**
		 * Takes the column out of stats, units, hi/lo and every chart, and marks it report-only.
		 */
		public void setNotPrimaryColumn(){
			this.includedInStats = false;
			this.validUnits = false;
			this.reportUnits = false;
			this.reportOnlyColumn = true;
			this.primaryColumn = false;
			this.hiloSupported = false;
			this.chart = false;
			this.inCustomChart = false;
		}
		
		/**
		 * Display units and report units are always switched together.
		 */
		public void setValidUnits(boolean validUOM){
			this.validUnits = validUOM;
			this.reportUnits = validUOM;
		}
		
		measurement(int index){
			this.index = index;
			this.hiloEnabled = false;
			this.userEnabled = true;
			this.recorded = true;
			this.includedInStats = true;
			this.chart = true;
			this.inCustomChart = false;
			this.chartPref = "Charts";
			this.validUnits = true;
			this.reportUnits = true;
			this.reportLine = 1;
			this.reportOnlyColumn = false;
			this.reportPref = null;
			this.primaryColumn = true;
			this.hiloSupported = false;
			this.loLimit = "";
			this.hiLimit = "";
			this.alternateLabel = null;
			this.rts = new readingToString(){}; // default
		}
		
		measurement(int index, String label){
			this(index);
			this.setText(label);
		}
		
		@Override
		public String toString(){			
			return "index[" + this.index + "]"
					+ " label[" + this.label + "]"
					+ " displayLabel[" + this.displayLabel + "]"
					+ " validUnits[" + this.validUnits + "]" 
					+ " reportUnits[" + this.reportUnits + "] " 
					+ " primaryColumn[" + this.primaryColumn + "]" 
					+ " reportOnlyColumn[" + this.reportOnlyColumn + "]" 
					+ " verboseDisplayLabel[" + this.verboseDisplayLabel + "]"
					+ " customFieldsIdentifier[" + this.customFieldsIdentifier + "]" 
					+ " chartPref[" + this.chartPref + "]" 
					+ " recorded[" + this.recorded + "]" 
					+ " userEnabled[" + this.userEnabled + "]" 
					+ " hiloEnabled[" + this.hiloEnabled + "]" 
					+ " includedInStats[" + this.includedInStats + "]" 
					+ " chart[" + this.chart + "]" 
					+ " inCustomChart[" + this.inCustomChart + "]" 
					+ " hiLimit[" + this.hiLimit + "]" 
					+ " loLimit[" + this.loLimit + "]";
		}
	}
	
	/**
	 * Expects a root element whose children are units, vel_units and adj. Each adj child becomes a
	 * calAdj, and other nodes, including whitespace text nodes, are logged as unknown. Any
	 * exception is swallowed, leaving the adjustments added before it.
	 */
	private void parseCalAdjustments(){
		calAdjs = new ArrayList<calAdj>();
		
		if(cal_adj == null || cal_adj.length() == 0)
			return;
		
		try
		{
			DocumentBuilderFactory doc_factory = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs
			doc_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			doc_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc_factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder doc_builder = doc_factory.newDocumentBuilder();
			// The XML text is parsed from its UTF-8 bytes.
			InputStream doc_stream = new ByteArrayInputStream(cal_adj.getBytes(StandardCharsets.UTF_8));
			Document doc = doc_builder.parse(doc_stream);
	
			NodeList rootNodes = doc.getFirstChild().getChildNodes();
			for(int i = 0; i < rootNodes.getLength(); i++){
				String nodeName = rootNodes.item(i).getNodeName();
				
				if(nodeName.equals("units")){
					cal_units = rootNodes.item(i).getTextContent();
				}else if(nodeName.equals("vel_units")){
					cal_vel_units = rootNodes.item(i).getTextContent();
				}else if(nodeName.equals("adj")){
					calAdj ca = new calAdj();
					
					NodeList adjNodes = rootNodes.item(i).getChildNodes();
					for(int k = 0; k < adjNodes.getLength(); k++){
						Node adjNodeMember = adjNodes.item(k);
						
						switch(adjNodeMember.getNodeName()){
						case "name":
							ca.name = adjNodeMember.getTextContent();
							break;
						case "material":
							ca.material = adjNodeMember.getTextContent();
							break;
						case "sub":
							ca.substrate = adjNodeMember.getTextContent();
							break;
						case "tape_type":
							ca.tape_type = adjNodeMember.getTextContent();
							break;
						case "zero":
							// A zero value of "1" marks a factory zero, and "USER" in any case
							// marks a user zero; the separate offset node fills the zero field.
							ca.factory = adjNodeMember.getTextContent().equals("1");
							ca.user = adjNodeMember.getTextContent().toUpperCase().equals("USER");
							break;
						case "offset":
							ca.zero = adjNodeMember.getTextContent();
							break;
						
						case "pt1":
							ca.pt1Target = adjNodeMember.getTextContent();
							break;
						case "pt2":
							ca.pt2Target = adjNodeMember.getTextContent();
							break;

						case "dt":
							ca.datetime = adjNodeMember.getTextContent();
							break; 

						case "calibrate":
							ca.calibrate = adjNodeMember.getTextContent();
							break; 
						case "adjust":
							ca.adjustment = adjNodeMember.getTextContent();
							break; 

						case "linearize":
							ca.linearize = adjNodeMember.getTextContent().equals("1");
							break; 
						case "range":
							ca.range = adjNodeMember.getTextContent();
							break;
						case "thickness":
							ca.thickness = adjNodeMember.getTextContent();
							break;
						case "velocity":
							ca.velocity = adjNodeMember.getTextContent();
							break;
						
						default:
							System.out.println("Unknown cal adj node:" + adjNodeMember.getNodeName());
							break;
						}
					}
					
					calAdjs.add(ca);
				}else{
					System.out.println("Unknown cal node:" + rootNodes.item(i).getNodeName());
				}
			}
		}
		catch(Exception e)
		{}
	}
	
	/**
	 * 
	 * @return A string representation of the batch that includes the batch uid and, if one is set, the job id the batch is linked to.
	 */
	String toStringWithLinkedJob(){
		// Gives "uid:jobId" when a job link is set, otherwise just the uid.
		if(this.jobLink == null){
			return this.batch_uid;
		}else{
			return this.batch_uid + ":" + this.jobLink.job_id;
		}
	}
	
	@Override
	public String toString() {
		return "batch [batch_name=" + batch_name + ", batch_uid=" + batch_uid + ", timestamp=" + timestamp + ", coating=" + coating + ", probe_type=" + probe_type + ", note_text=" + note_text + "]";
	}
}
