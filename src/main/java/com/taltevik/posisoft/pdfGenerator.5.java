package com.taltevik.posisoft;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/*
 * Public class for generating PDF's based on input batch.
 */
public class pdfGenerator {
	Properties lang;
	int x;
	int y;
	int fontSizeSections;
	int fontSize;
	int padding;
	
	/**
	 * The map goes from column names to the widths passed to the print helpers. A name missing
	 * from the map gives null, and unboxing it throws.
	 */
	HashMap<String, Integer> columnDict;

	/**
	 * Batch Statistics
	 * 
	 * Print the batch definition parameters and the summary table
	 * (# / mean / std. dev. / min / max) for each measurement or set.
	 * 
	 * @param b The batch
	 */
	public void batchStatistics(batch b) {
		/* If the Summary preference is enabled for this probe type:
		 *    First, gather up all the data into a stat array (one entry per set or per value)
		 *    Second, print the parameter table and the summary table
		 */

		if (getBooleanConfig(probe.prefType(b) + "Summary")) {
			List<reading> readings = database.getReadings(b.batch_uid);
			
			// A batch with no readings prints nothing at all.
			if (readings.size() < 1){ return;}
			
			boolean measurementProcessingEnabled = false;
			// The summary is skipped when no measurement is included in the statistics.
			for (batch.measurement m : b.measurements) if (m.includedInStats()) measurementProcessingEnabled = true;
			if (!measurementProcessingEnabled) return;
			
			// In a single-set batch there is one stats entry per value of a reading.
			stats[] stat = new stats[b.vpr.intValue()];

			if (database.getBatchSetCount(b.batch_uid) > 1) {
				int max_set = database.getBatchMaxSet(b.batch_uid);
				// Sets are indexed directly by set_no, so the array needs max_set + 1 entries. The
				// loops below start at 1, so entry 0 never appears as a set row.
				stat = new stats[max_set + 1];
			}
			for (int z = 0; z < stat.length; z++) {
				stat[z] = new stats();
			}
			int count = readings.size();

			if (database.getBatchSetCount(b.batch_uid) > 1) {
				for (int z = 0; z < count; z++) {
					if (readings.get(z).value_no == 0) {
						// In a multi-set batch, only the first value of each reading (value_no 0)
						// feeds the per-set statistics, indexed by set_no.
						stat[readings.get(z).set_no].addReading(readings.get(z));
					}
				}
			} else {
				for (int z = 0; z < count; z++) {
					// Readings are taken in order as whole groups of vpr values, so the position
					// modulo vpr picks the value slot. For example, with vpr 3, readings 0, 1 and
					// 2 go to slots 0, 1 and 2, and reading 3 goes back to slot 0.
					int set = z % b.vpr.intValue();
					stat[set].addReading(readings.get(z));
				}
			}

			// Print out the batch definition parameter table, if any
			newPageCheck(getBooleanConfig("pageBreakBefore4"));
			// PA9 takes precedence over PA2 whenever PA9MIN is set. paX is also used by the
			// summary table, so it is chosen even when there is no batch definition.
			String paX = "PA2";
			if (!b.batchDefnParser.getString("PA9MIN").equals("")) {
				paX = "PA9";
			}
			if (!b.batch_defn.equals("")) {
			  if (!b.batchDefnParser.getString(paX + "MIN").equals("")) {
				spaceNeeded(fontSizeSections + (fontSize * 6));
				printStringSectionTitle(batchName(b.batch_name + " ") + "SSPC-" + paX);
				printStringWidthRightAlign(lang.getProperty( paX + " Min") + ":",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString( paX + "MIN"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign(lang.getProperty( paX + " Max") + ":",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString( paX + "MAX"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign(lang.getProperty("Readings/Spot") + ":",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString( paX + "READ"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign(lang.getProperty("# Spots") + ":",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString( paX + "SPOTS"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign(lang.getProperty(paX + " % Min") + ":",columnDict.get("infoColumn1"));
				// Parsing as a float and printing with no decimals turns "80.0" into "80".
				// Non-numeric text makes Float.valueOf throw NumberFormatException.
				printStringWidthRightAlign(String.format("%.0f", Float.valueOf(b.batchDefnParser.getString( paX + "PMIN"))), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign(lang.getProperty(paX + " % Max") + ":",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(String.format("%.0f", Float.valueOf(b.batchDefnParser.getString( paX + "PMAX"))), columnDict.get("statsColumn2"));
				resetStringWidth();
				y += padding;
			  }
			  else if (!b.batchDefnParser.getString("SETPOINT").equals("")) {
			  	int upperCount = 0;
			  	int totalCount = 0;
				float NDFT = b.batchDefnParser.getFloat("SETPOINT");
			  	for (int set_no=0; set_no< readings.size(); set_no++) {
			  		if (Boolean.valueOf(readings.get(set_no).ignored) == false) {
					  	float value = Float.valueOf(readings.get(set_no).valueNoLocale());
					  	totalCount++;
					  	// Both branches add to upperCount, so it counts values at or above NDFT.
					  	// Ignored readings are left out of both counts.
					  	if (value == NDFT) {
					  		upperCount++;
					  	} else if (value > NDFT) {
							upperCount++;
						}
			  		}
			  	}
				// Print the IMO PSPC 90/10 parameters
				spaceNeeded(fontSizeSections + (fontSize * 4));
				printStringSectionTitle(batchName(b.batch_name + " ") + "IMO PSPC 90/10");
				printStringWidthRightAlign("NDFT: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("SETPOINT"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("% >= NDFT: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("PCTUPPER"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("Min. (% NDFT): ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("PCTNLOWER"), columnDict.get("statsColumn2"));
				resetStringWidth();
				y += padding;
				
				// Print out the results of the tests
				spaceNeeded(fontSize * 2);
				printStringWidthRightAlign("Test 1 (% >= NDFT):", columnDict.get("infoColumn1"));
				// This gives the share of counted values at or above NDFT in percent. For example,
				// 9 of 10 gives 90.0.
				float testVal = (((float)upperCount / (float)totalCount) * 100);
				printStringWidthRightAlign(String.format("%.1f", Float.valueOf(testVal)), columnDict.get("statsColumn2"));
				if (testVal >= b.batchDefnParser.getFloat("PCTUPPER")) {
					printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
				} else {
					printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
				}
				resetStringWidth();
				// The SETPOINT share is truncated to an int. For example, 125 * 90 / 100 = 112.5,
				// which prints as 112.
				Integer minVal = (int) ((b.batchDefnParser.getFloat("SETPOINT") / 100) * b.batchDefnParser.getFloat("PCTNLOWER"));
				printStringWidthRightAlign("Test 2 (Min >= " + minVal + "): ", columnDict.get("infoColumn1"));
				printStringWidthRightAlign(stat[0].getMin(), columnDict.get("statsColumn2"));
				if (stat[0].getMinVal() >= minVal) {
					printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
				} else {
					printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
				}
				resetStringWidth();
				y += padding;
			  } else if (!b.batchDefnParser.getString("READ_PER_SPT").equals("")) {
			    // print out the Smart Batch parameters in a table
				spaceNeeded(fontSizeSections + (fontSize * 8));
				printStringSectionTitle(batchName(b.batch_name + " ") + "Smart Batch Parameters");
				printStringWidthRightAlign("#/Spot: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("READ_PER_SPT"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("Low Ignore: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("SPT_LO_IGNORE"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("High Ignore: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("SPT_HI_IGNORE"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("Spot Min: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("SPT_MIN"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("Spot Max: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("SPT_MAX"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("Spot / Batch: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("SPT_PER_BCH"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("Batch Min: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("B_MIN"), columnDict.get("statsColumn2"));
				resetStringWidth();
				printStringWidthRightAlign("Batch Max: ",columnDict.get("infoColumn1"));
				printStringWidthRightAlign(b.batchDefnParser.getString("B_MAX"), columnDict.get("statsColumn2"));
				resetStringWidth();
				y += padding;
				
			  } else if (b.hiloEnabledCount() > 0){
				  /******** Print out a HiLo Summary table */
				  boolean printHeader = b.vpr > 1;
				  spaceNeeded(fontSizeSections + (fontSize * (printHeader ? 3 : 2)) + padding);
				  printStringSectionTitle(batchName(b.batch_name + " ") + "HiLo");
				  if (printHeader) {
					  x+=columnDict.get("infoColumn1");
					  for (batch.measurement m : b.measurements)
						  if (m.hiloEnabled) printStringWidthRightAlign(m.displayLabel, columnDict.get("statsColumn2"));
					  resetStringWidth();
					  y+=padding;
				  }
				  printStringWidthRightAlign("Lo Limit: ",columnDict.get("infoColumn1"));
				  for (batch.measurement m : b.measurements)
						  if (m.hiloEnabled) printStringWidthRightAlign(m.loLimit,columnDict.get("statsColumn2"));
				  resetStringWidth();
				  printStringWidthRightAlign("Hi Limit: ",columnDict.get("infoColumn1"));
				  for (batch.measurement m : b.measurements)
						  if (m.hiloEnabled) printStringWidthRightAlign(m.hiLimit,columnDict.get("statsColumn2"));
				  resetStringWidth();
			      y += padding;
			      
			      // count num cells in each area
			      int[] countHigh = new int[b.vpr];
			      int[] countLow = new int[b.vpr];
			      int[] countGood = new int[b.vpr];
			      
			      for (int i = 0; i < readings.size(); i++) {
			    	  reading r = readings.get(i);
			    	  if (!Boolean.valueOf(r.ignored) && r.validReading()) {
			    		  batch.measurement m = b.getMeasurementByValueNo(r.value_no);
					      if (m.hiloEnabled) {
					          float value = Float.valueOf(r.valueNoLocale());
					          // A value equal to either limit counts as good; only values strictly
					          // outside the limits count as low or high.
					          if (value < Float.valueOf(m.loLimit)) countLow[r.value_no]++;
					          else if (value > Float.valueOf(m.hiLimit)) countHigh[r.value_no]++;
					          else countGood[r.value_no]++;
					      }
			    	  }
			      }
			      
			      // print out how many in low area
			      spaceNeeded(fontSize * 3);
			      printImageWidth(main.basePath + "res/img/hilo_low.png", (columnDict.get("infoColumn1")));
			      for (batch.measurement m : b.measurements) {
					      if (m.hiloEnabled) printStringWidthRightAlign(countLow[m.index] + "", columnDict.get("statsColumn2"));
			      }
			      resetStringWidth();
			      printImageWidth(main.basePath + "res/img/pa2_pass.png", (columnDict.get("infoColumn1")));
			      for (batch.measurement m : b.measurements) {
					      if (m.hiloEnabled) printStringWidthRightAlign(countGood[m.index] + "", columnDict.get("statsColumn2"));
			      }
			      resetStringWidth();
			      printImageWidth(main.basePath + "res/img/hilo_high.png", (columnDict.get("infoColumn1")));
			      for (batch.measurement m : b.measurements) {
					      if (m.hiloEnabled) printStringWidthRightAlign(countHigh[m.index] + "", columnDict.get("statsColumn2"));
			      }
			      resetStringWidth();
			      y += padding;
			      
			  } else if (b.batch_defn.contains("ISO19840")) {
				  boolean test9b = true;
				  boolean test9c = true;
				  boolean test9d = true;
				  boolean useMaxNDFT = (b.batchDefnParser.getString("USE_MAX_NDFT").equals("1"));
				  int repeatCount = 0;
				  int between80and100Count = 0;
				  
				  // BigDecimal keeps the threshold exact in decimal. For example, NDFT 100 gives
				  // 80.0.
				  BigDecimal ndft80per = new BigDecimal(b.batchDefnParser.getString("NDFT")).multiply(new BigDecimal(".8"));
				  stats stat1 = new stats();
				  for (reading r : readings) {
					  if (!Boolean.valueOf(r.ignored)) {
						  // A value_no 1 entry equal to "1" counts as a repeat. Only value_no 0
						  // entries take part in the thickness tests.
						  if (r.value_no == 1 && r.value().equals("1")) {
							  repeatCount++;
						  } else if (r.value_no == 0) {
							  stat1.addReading(r);
							  // The checks form one chain. Values below 80% of NDFT fail 9b and
							  // are not counted in the 80-100% band. Values above NDFT are checked
							  // against MAX_NDFT only when that option is on.
							  if (new BigDecimal(r.valueNoLocale()).compareTo(ndft80per) < 0) {
								  test9b = false;
							  } else if (new BigDecimal(r.valueNoLocale()).compareTo(new BigDecimal(b.batchDefnParser.getString("NDFT"))) <= 0) {
								  between80and100Count++;
							  } else if (useMaxNDFT && new BigDecimal(r.valueNoLocale()).compareTo(new BigDecimal(b.batchDefnParser.getString("MAX_NDFT"))) > 0){
								  test9d = false;
							  }
						  }
					  }
				  }
				  // The result is floored to a whole percent. For example, 3 of 16 gives 18.75,
				  // which becomes 18 and passes. With no counted readings the division gives NaN,
				  // and the int cast turns that into 0.
				  int percentBetween80and100 = (int) Math.floor((100*(double)between80and100Count)/((double)stat1.count));
				  if (percentBetween80and100 < 20) test9c = true;
				  else test9c = false;
				  
				  
				  spaceNeeded(fontSizeSections + (fontSize * 4));
				  printStringSectionTitle(batchName(b.batch_name + " ") + "ISO 19840");
				  printStringWidthRightAlign("NDFT: ",columnDict.get("infoColumn1"));
				  printStringWidthRightAlign(b.batchDefnParser.getString("NDFT"), columnDict.get("statsColumn2"));
				  resetStringWidth();
				  printStringWidthRightAlign("Min. #: ",columnDict.get("infoColumn1"));
				  printStringWidthRightAlign(b.batchDefnParser.getString("MIN_N"), columnDict.get("statsColumn2"));
				  resetStringWidth();
				  if (useMaxNDFT) {
					  printStringWidthRightAlign("Max NDFT: ",columnDict.get("infoColumn1"));
					  printStringWidthRightAlign(b.batchDefnParser.getString("MAX_NDFT"), columnDict.get("statsColumn2"));
					  resetStringWidth();
				  }
				  y += padding;
				  
				  // Print out the results of the tests
				  spaceNeeded(fontSize * 6);
				  printStringWidthRightAlign("# Repeats:", columnDict.get("infoColumn1"));
				  // The repeat count is always shown against a fixed denominator of 2.
				  printStringWidthRightAlign(String.valueOf(repeatCount) + " / 2", columnDict.get("statsColumn2"));
				  resetStringWidth();
				  printStringWidthRightAlign("Test (# >= " + b.batchDefnParser.getString("MIN_N") + "):", columnDict.get("infoColumn1"));
				  printStringWidthRightAlign(stat1.getCount(), columnDict.get("statsColumn2"));
				  // MIN_N is read as a float, so the integer count is compared numerically against
				  // it.
				  if (stat1.count >= b.batchDefnParser.getFloat("MIN_N")) {
					  printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
				  } else {
					  printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
				  }
				  resetStringWidth();
				  printStringWidthRightAlign("Test 9a (Mean >= NDFT):", columnDict.get("infoColumn1"));
				  printStringWidthRightAlign(stat1.getMean() + "", columnDict.get("statsColumn2"));
				  if (stat1.getMeanVal() >= b.batchDefnParser.getFloat("NDFT")) {
					  printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
				  } else {
					  printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
				  }
				  resetStringWidth();
				  printStringWidthRightAlign("Test 9b (All >= 80% NDFT):", columnDict.get("infoColumn1"));
				  printStringWidthRightAlign("", columnDict.get("statsColumn2"));
				  if (test9b) {
					  printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
				  } else {
					  printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
				  }
				  resetStringWidth();
				  printStringWidthRightAlign("Test 9c (#[80%,100%]):", columnDict.get("infoColumn1"));
				  printStringWidthRightAlign(percentBetween80and100 + "%", columnDict.get("statsColumn2"));
				  if (test9c) {
					  printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
				  } else {
					  printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
				  }
				  resetStringWidth();
				  if (useMaxNDFT) {
					  printStringWidthRightAlign("Test 9d (All <= Max NDFT):", columnDict.get("infoColumn1"));
					  printStringWidthRightAlign("", columnDict.get("statsColumn2"));
					  if (test9d) {
						  printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
					  } else {
						  printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
					  }
					  resetStringWidth();					  
				  }
				  y += padding;
			  } else if(b.batch_defn.contains("DIFF_data")) {
	                // print the differential targets in a table
	                spaceNeeded(fontSizeSections + (fontSize * 2) + padding);
	                printStringSectionTitle(batchName(b.batch_name + " ") + main.lang.getProperty( "Differential"));
	                printStringWidthRightAlign("",columnDict.get("infoColumn1"));
	                for(batch.measurement m : b.measurements) {
	                	String label = m.label;
	                	// Only measurements labelled with the diff_ prefix are shown. The heading
	                	// drops the prefix, but the targets row uses the full label as the batch
	                	// definition key.
	                	if (label.startsWith("diff_")) {
		                    label = label.replace("diff_", "");
	                		printStringWidthRightAlign(label, columnDict.get("statsColumn2"));
	                	}
	                }
	                resetStringWidth();
	                y += padding;
	                printStringWidthRightAlign(main.lang.getProperty( "Targets")+":",columnDict.get("infoColumn1"));
	                for(batch.measurement m : b.measurements) {
	                	String label = m.label;
	                	if (label.startsWith("diff_")) {
	    	                printStringWidthRightAlign(b.batchDefnParser.getString(label), columnDict.get("statsColumn2"));
	                	}
	                }
	                resetStringWidth();
	                y += padding;
			  }
			}

			// Print out the statistics summary table
			boolean pa_sb = ((!b.batchDefnParser.getString(paX + "MIN").equals("")) || (!b.batchDefnParser.getString("READ_PER_SPT").equals("")));
			// This reserves one line per value plus one for every set, along with the title and
			// padding, so the table starts on a page with room for it.
			spaceNeeded(fontSizeSections + (padding * 2) + (fontSize * (b.vpr + 1) * database.getBatchMaxSet(b.batch_uid)));
			printStringSectionTitle(batchName(b.batch_name + " ") + lang.getProperty( "Summary"));
			printStringWidthRightAlign("", columnDict.get("statsColumn1") + (pa_sb ? 0 : columnDict.get("statsColumn7"))); 
			printStringWidthRightAlign("# ", columnDict.get("statsColumn2"));
			// The headers are glyphs: x-bar for the mean, sigma for the standard deviation, and
			// underlined and overlined arrows for the minimum and maximum.
			printStringWidthRightAlign("x\u0305 ", columnDict.get("statsColumn3"));
			printStringWidthRightAlign("\u03C3 ", columnDict.get("statsColumn4"));
			printStringWidthRightAlign("\u2193\u0332 ", columnDict.get("statsColumn5"));
			printStringWidthRightAlign("\u2191\u0305 ", columnDict.get("statsColumn6"));
			if (!b.batchDefnParser.getString(paX + "MIN").equals("")) {
				printStringWidthRightAlign(paX + " ", columnDict.get("statsColumn7"));
			} else if (!b.batchDefnParser.getString("READ_PER_SPT").equals("")) {
				printStringWidthRightAlign("SB ", columnDict.get("statsColumn7"));
			}
			resetStringWidth();
			y += padding;

			if (database.getBatchSetCount(b.batch_uid) > 1) {
				int length = stat.length;
				stats topStat = new stats();
				// The batch row is built from set means. Each set with readings adds one value, so
				// the count is the number of non-empty sets. For example, means of 100 and 110
				// give a batch mean of 105.
				for (int h = 1; h < length; h++) {
					if (stat[h].count > 0) {
						topStat.addReading(stat[h].getMeanVal(), stat[h].getMeanSig());
					}
				}
				printStringWidthLeftAlign(batchName(b.batch_name), columnDict.get("statsColumn1") + (pa_sb ? 0 : columnDict.get("statsColumn7")));				
				printStringWidthRightAlign(topStat.getCount() + "",columnDict.get("statsColumn2"));
				printStringWidthRightAlign(topStat.getMean(),columnDict.get("statsColumn3"));
				printStringWidthRightAlign(topStat.getStdev(),columnDict.get("statsColumn4"));
				printStringWidthRightAlign(topStat.getMin() + "", columnDict.get("statsColumn5"));
				printStringWidthRightAlign(topStat.getMax() + "", columnDict.get("statsColumn6"));

				if (!b.batchDefnParser.getString(paX + "MIN").equals("")) {
					Boolean pass = true;
					// A MAX of 0 means no upper limit. The batch also fails when it has fewer sets
					// than the SPOTS setting.
					if (topStat.getMeanVal() < b.batchDefnParser.getFloat(paX + "MIN")) {
						pass = false;
					} else if ((b.batchDefnParser.getFloat(paX + "MAX")) != 0 && (topStat.getMeanVal() > b.batchDefnParser.getFloat(paX + "MAX"))) {
						pass = false;
					} else if ((database.getBatchSetCount(b.batch_uid)) < (b.batchDefnParser.getFloat(paX + "SPOTS"))) {
						pass = false;
					}
					// The per-set limits are checked only while the batch-level checks still pass;
					// the first set failure is final.
					if (pass) { // Calculate any lower level stat's failures
						for (int h = 1; h < (database.getBatchMaxSet(b.batch_uid) + 1); h++) {
							if (stat[h].count > 0) {
								if (stat[h].getCountVal() < (b.batchDefnParser.getFloat(paX + "READ"))) {
									pass = false;
								} else if ((stat[h].getMeanVal()) < (b.batchDefnParser.getFloat(paX + "MIN")) * (b.batchDefnParser.getFloat(paX + "PMIN")) / 100) {
									pass = false;
								} else if (((b.batchDefnParser.getFloat(paX + "MAX")) != 0) && ((stat[h].getMeanVal()) > (b.batchDefnParser.getFloat(paX + "MAX")) * (b.batchDefnParser.getFloat(paX + "PMAX")) / 100)) {
									pass = false;
								}
							}
						}
					}
					if (pass) {
						printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
					} else {
						printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
					}
				} else if (!b.batchDefnParser.getString("READ_PER_SPT").equals("")) {
					Boolean pass = true;
					if (topStat.getCountVal() < (b.batchDefnParser.getFloat("SPT_PER_BCH"))) {
						pass = false;
					} else if (topStat.getMeanVal() < (b.batchDefnParser.getFloat("B_MIN"))) {
						pass = false;
					} else if (((b.batchDefnParser.getFloat("B_MAX"))) != 0 && (topStat.getMeanVal() > (b.batchDefnParser.getFloat("B_MAX")))) {
						pass = false;
					}
					if (pass) { // Calculate any lower level stat's failures
						for (int h = 1; h < (database.getBatchMaxSet(b.batch_uid) + 1); h++) {
							if (stat[h].count > 0) {
								// The readings required per spot exclude the ignored high and low
								// readings. For example, 5 - 1 - 1 requires 3.
								if (stat[h].getCountVal() < (b.batchDefnParser.getFloat("READ_PER_SPT")) - (b.batchDefnParser.getFloat("SPT_LO_IGNORE")) - (b.batchDefnParser.getFloat("SPT_HI_IGNORE"))) {
									pass = false;
									break;
								} else if ((stat[h].getMeanVal()) < (b.batchDefnParser.getFloat("SPT_MIN"))) {
									pass = false;
									break;
								} else if (((b.batchDefnParser.getFloat("SPT_MAX"))) != 0 && ((stat[h].getMeanVal()) > (b.batchDefnParser.getFloat("SPT_MAX")))) {
									pass = false;
									break;
								}
							}
						}
					}
					if (pass) {
						printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
					} else {
						printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
					}
				}
				resetStringWidth();
				y += padding;

				// Alternate set rows are shaded, starting with the second one.
				Boolean lightToggle = false;
				for (int h = 1; h < (database.getBatchMaxSet(b.batch_uid) + 1); h++) {
					if (stat[h].count > 0) {
						spaceNeeded(fontSize + 2);
						if (lightToggle) {
							readingGreyBox(fontSize + 2);
						}
						lightToggle = !lightToggle;
						// This adds one unit of spacing between rows, matching the fontSize + 2
						// row height reserved above.
						y++;
						printStringWidthLeftAlign("s" + h, columnDict.get("statsColumn1") + (pa_sb ? 0 : columnDict.get("statsColumn7")));
						printStringWidthRightAlign(stat[h].getCount() + "",columnDict.get("statsColumn2"));
						printStringWidthRightAlign(stat[h].getMean(),columnDict.get("statsColumn3"));
						printStringWidthRightAlign(stat[h].getStdev(),columnDict.get("statsColumn4"));
						printStringWidthRightAlign(stat[h].getMin() + "", columnDict.get("statsColumn5"));
						printStringWidthRightAlign(stat[h].getMax() + "", columnDict.get("statsColumn6"));
						if (!b.batchDefnParser.getString(paX + "MIN").equals("")) {
							Boolean pass = true;
							if (stat[h].getCountVal() < b.batchDefnParser.getFloat(paX + "READ")) {
								pass = false;
							} else if ((stat[h].getMeanVal()) < (b.batchDefnParser.getFloat(paX + "MIN")) * (b.batchDefnParser.getFloat(paX + "PMIN")) / 100) {
								pass = false;
							} else if (((b.batchDefnParser.getFloat(paX + "MAX")) != 0) && ((stat[h].getMeanVal()) > (b.batchDefnParser.getFloat(paX + "MAX")) * (b.batchDefnParser.getFloat(paX + "PMAX")) / 100)) {
								pass = false;
							}
							if (pass) {
								printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
							} else {
								printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
							}
						} else if (!b.batchDefnParser.getString("READ_PER_SPT").equals("")) {
							Boolean pass = true;
							if (stat[h].getCountVal() < (b.batchDefnParser.getFloat("READ_PER_SPT")) - (b.batchDefnParser.getFloat("SPT_LO_IGNORE")) - (b.batchDefnParser.getFloat("SPT_HI_IGNORE"))) {
								pass = false;
							} else if ((stat[h].getMeanVal()) < (b.batchDefnParser.getFloat("SPT_MIN"))) {
								pass = false;
							} else if (((b.batchDefnParser.getFloat("SPT_MAX"))) != 0 && ((stat[h].getMeanVal()) > (b.batchDefnParser.getFloat("SPT_MAX")))) {
								pass = false;
							}
							if (pass) {
								printImageWidth(main.basePath + "res/img/pa2_pass.png", columnDict.get("statsColumn7"));
							} else {
								printImageWidth(main.basePath + "res/img/pa2_fail.png", columnDict.get("statsColumn7"));
							}
						}
						resetStringWidth();
					}
				}
			} else {
				Boolean lightToggle = false;
				for (batch.measurement m : b.measurements) {
					if (m.includedInStats()) {
						if (lightToggle) {
							readingGreyBox(fontSize + 2);
						}
						lightToggle = !lightToggle;
						y++;
						int i = m.index;
						String units;
						// The units come from the reading at the measurement's index. In a
						// single-set batch that is the matching value of the first reading.
						if (readings.get(i).units().length() > 0) {
							units = " (" + readings.get(i).units() + ")";
						} else {
							units = "";
						}
						String tmp = m.verboseDisplayLabel + units;
						// Labels too wide for the column get a line of their own
						if (getStringWidth(tmp + " " + stat[i].getCount(), fontSize) > (columnDict.get("statsColumn1") + (pa_sb ? 0 : columnDict.get("statsColumn7") + columnDict.get("statsColumn2")))) {
							// The toggle has already been flipped, so false here means this row is
							// one of the shaded ones; the box is doubled to cover both the label
							// line and the stats line below it.
							if (!lightToggle) {
								readingGreyBox((fontSize+2)*2);
							}
							printStringWidthLeftAlign(tmp, columnDict.get("statsColumn1") + (pa_sb ? 0 : columnDict.get("statsColumn7")));
							resetStringWidth();
							// x is moved past the label column so the statistics line up under
							// their headers on the new line.
							x += columnDict.get("statsColumn1") + (pa_sb ? 0 : columnDict.get("statsColumn7"));
						} else {
							printStringWidthLeftAlign(tmp, columnDict.get("statsColumn1") + (pa_sb ? 0 : columnDict.get("statsColumn7")));
						}
						printStringWidthRightAlign(stat[i].getCount() + "",columnDict.get("statsColumn2"));
						printStringWidthRightAlign(stat[i].getMean(),columnDict.get("statsColumn3"));
						printStringWidthRightAlign(stat[i].getStdev(),columnDict.get("statsColumn4"));
						printStringWidthRightAlign(stat[i].getMin(), columnDict.get("statsColumn5"));
						printStringWidthRightAlign(stat[i].getMax(), columnDict.get("statsColumn6"));
						resetStringWidth();
					}
				}
			}
			// The oven recorder thresholds follow the summary only for OTL probes.
			if (b.probe_type.equals("OTL")) {
				// Print out the oven recorder threshold sections
				ovenRecorderBatchThresholds(b, readings);
			}
		}
	}
}
