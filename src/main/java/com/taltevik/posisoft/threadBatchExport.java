/*
 * Writes the readings of each listed batch to one CSV file on a background thread. For each batch
 * it decides whether the units are shared, builds a header, and writes one row per group of vpr
 * readings. Each column is taken from the reading at the measurement's index within that group. A
 * header identical to the previous batch's is dropped, so consecutive batches with the same layout
 * share one header. After each batch its text is written to the file and progress is posted.
 */
package com.taltevik.posisoft;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.List;

import org.eclipse.swt.widgets.Display;

public class threadBatchExport extends Thread {

	private Display display;
	private List<String> input;
	private String fileName;
	private int batchesDone;
	
	public threadBatchExport(Display display, List<String> input, String fileName) {
	    this.display = display;
	    this.input = input;
	    this.fileName = fileName;
	}
	private void csvAddString(StringBuilder sb, String s){
		sb.append("\"");
		// String.valueOf turns null into "null"; embedded quotes are doubled, and the trailing
		// comma means every row ends with a comma.
		sb.append(String.valueOf(s).replace("\"", "\"\""));
		sb.append("\",");
	}
	private void csvAddNumber(StringBuilder sb, String s){
		// Numbers are written unquoted.
		sb.append("");
		sb.append(s);
		sb.append(",");
	}
	@Override
	public void run() {
		try (PrintWriter out =  new PrintWriter(fileName)) {
			batchesDone = 0;
			StringBuilder sb = new StringBuilder();
			
			String headerString = "";
			for (String batch_uid : input) {
				batch b = database.getBatch(batch_uid);
				List<reading> readings = database.getReadings(b.batch_uid);
				if(readings.size() > 0){
					Boolean multiUnitBatch = false;
					String units = null;
					// Only the first group of vpr readings is checked. Blank, "%" and "s" units,
					// and disabled or invalid measurements, are ignored. If two remaining units
					// differ, such as "mm" and "mil", each measurement gets its own _Units column
					// instead of one Units column.
					for(int i = 0; i < b.vpr && i < readings.size(); ++i){
						if(b.getMeasurementByValueNo(i).validUnits && b.getMeasurementByValueNo(i).userEnabled 
								&& !readings.get(i).units.trim().equals("") && !readings.get(i).units.equals("%") && !readings.get(i).units.equals("s") ){
							if(units == null){
								units = readings.get(i).units;
							}else{
								if(!readings.get(i).units.equals(units)){
									multiUnitBatch = true;
									System.out.println("UNITS:"+readings.get(i).units+"["+i+"]"+"!="+units);
								}
							}
						}
					}
					csvAddString(sb, "Reading_No");
					csvAddString(sb, "Batch_Name");
					csvAddString(sb,"Probe_Type");
					csvAddString(sb,"Batch_Notes");
					csvAddString(sb,"Batch_Date/Time");
					if(b.hasSets){
						csvAddString(sb,"Spot_No");
					}
					for(batch.measurement m : b.measurements){//primary
						if(m.primaryColumn && m.userEnabled && !m.label.equals("")){
							csvAddString(sb,m.label);
							if(multiUnitBatch && m.validUnits){
								csvAddString(sb,m.label+"_Units");
							}
						}
					}
					if(!multiUnitBatch){
						csvAddString(sb,"Units");
					}
					for(batch.measurement m : b.measurements){//secondary
						if(!m.primaryColumn && m.userEnabled && !m.label.equals("")){
							csvAddString(sb,m.label);
							if(multiUnitBatch && m.validUnits){
								csvAddString(sb,m.label+"_Units");
							}
						}
					}
					csvAddString(sb,"Reading_Ignore");
					csvAddString(sb,"Reading_Notes");
					csvAddString(sb,"Gage_SN");
					csvAddString(sb,"Probe_SN");
					sb.append("\n");
		
					// sb holds only this batch's header here because it is reset after each batch.
					if(headerString.equals(sb.toString())){
						sb.setLength(0);
					}else{
						headerString = sb.toString();
					}
					
					// The bound keeps only full groups: 10 readings with vpr 3 gives ri 0, 3 and
					// 6, skips the incomplete tail at 9, and numbers the rows 1, 2 and 3.
					for(int ri = 0; ri < readings.size()-(b.vpr-1); ri += b.vpr){
						reading r = readings.get(ri);
						csvAddNumber(sb,""+((ri / b.vpr)+1));
						csvAddString(sb,b.batch_name);
						csvAddString(sb,b.probe_type);
						csvAddString(sb,b.note_text.replace("\n", " ").replace("\r", " "));
						csvAddString(sb,b.timestamp);
						if(b.hasSets){
							csvAddNumber(sb,r.set_no+"");
						}
						for(batch.measurement m : b.measurements){
							if(m.primaryColumn && m.userEnabled && !m.label.equals("")){
								// Passing false asks for the non-local form, so the default
								// conversion writes decimal points.
								csvAddString(sb,m.rts.toString(b,readings.get(ri+m.index),false));
								if(multiUnitBatch && m.validUnits){
									csvAddString(sb,readings.get(ri+m.index).units);
								}
							}
						}
						if(!multiUnitBatch){
							csvAddString(sb,units == null ? "" : units);
						}
						for(batch.measurement m : b.measurements){
							if(!m.primaryColumn && m.userEnabled && !m.label.equals("")){
								csvAddString(sb,m.rts.toString(b,readings.get(ri+m.index),false));
								if(multiUnitBatch && m.validUnits){
									csvAddString(sb,readings.get(ri+m.index).units);
								}
							}
						}
						csvAddNumber(sb,r.ignoredOneZero());
						csvAddString(sb,r.note_text.replace("\n", " ").replace("\r", " "));
						csvAddNumber(sb,b.gagesn+"");
						csvAddNumber(sb,b.probe_sn+"");
						sb.append("\n");
					}
				}
				batchesDone++;
				// Progress counts batches, not readings, and is shown when the UI thread runs the
				// runnable.
				this.display.asyncExec(new Runnable() {
			        @Override
			        public void run() {
							if(dialogProgressCSV.progress.isDisposed()){
								return;
					        }
					      	dialogProgressCSV.setProgress(batchesDone);
			        }
			      });
				
				// A batch with no readings writes nothing but still counts as done.
				out.print(sb.toString());
				sb.setLength(0);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

}
