/*
 * Evaluates report cell definitions against a flat list of measurement readings. getReadings
 * builds that list from the database for a job or a single batch, and cellString picks the text
 * for each cell by its type. "calc" cells go through StringComp, which first lets preparser
 * replace function calls with formatted numbers and then lets StringCompRecursive evaluate
 * arithmetic and B...R... reading references. readingIndex and readingFilter resolve one reading
 * or a range by counting batches and readings in list order, so each batch's readings must sit
 * together in the list. cellColor maps one resolved reading onto a hue between a configured low
 * and high.
 */
package com.taltevik.posisoft;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class customFields {
	
	/**
	 * Functions whose argument list is comma separated; the closing bracket is found by nesting
	 * depth.
	 */
	static String[] multiArgumentFunctions = {"COUNTBETWEEN"};
	/**
	 * Functions that take one reading range, resolved through readingFilter; only the first ")"
	 * after the name closes the call, so their argument cannot hold brackets.
	 */
	static String[] readingFunctions = {"AVG", "MIN", "MAX", "STDDEV"};
	/**
	 * Functions whose argument is a full expression, evaluated through StringComp before the
	 * function is applied.
	 */
	static String[] mathFunctions = {"SQRT", "DOUBLE"};
	


	/**
	 * Repeats passes until a pass finds no function name followed by "(". Each pass replaces the
	 * first occurrence of each listed function with its formatted result, in the order
	 * multi-argument, aggregate, math, so nested or repeated calls are handled by later passes. A
	 * failed lookup makes the whole expression "---".
	 */
	public static String preparser(String input, job j, batch b, List<jobReading> r) {
		
		boolean functionFound=true;
		while(functionFound) {
			functionFound=false;
			
			//multi-argument functions
			for(int k=0;k<multiArgumentFunctions.length;k++) {
				if(input.contains(multiArgumentFunctions[k] + "(")) {
					functionFound = true;
					
					int paramStart = input.indexOf(multiArgumentFunctions[k] + "(");
					int paramEnd=0;
					// Depth starts at 1 for the opening bracket just after the name; the scan
					// stops where depth returns to 0. If no bracket closes the call, paramEnd
					// stays 0 and the substring below throws, which StringComp turns into "---".
					int endParenthesisNeeded=1;
					//find end parenthese
					for(int i=paramStart+multiArgumentFunctions[k].length()+1;i<input.length();i++) {
						System.out.println(i + ":" + input.charAt(i)+":"+endParenthesisNeeded);
						if(input.charAt(i)=='(') {
							endParenthesisNeeded++;
						}
						if(input.charAt(i)==')') {
							endParenthesisNeeded--;
						}
						if(endParenthesisNeeded==0) {
							paramEnd=i;
							break;
						}
					}
					System.out.println(input+","+paramEnd);
					String parameter = input.substring(paramStart + multiArgumentFunctions[k].length() + 1, paramEnd);
					System.out.println("multi-input parameter:"+parameter);
					List<jobReading> localR;
					// The parameters are split on every comma, so the third one must be a range
					// with no commas, e.g. "1,2,B1R1T:B2R3T".
					String[] parameters = parameter.split(",");
					
					switch(multiArgumentFunctions[k]) {
						case "COUNTBETWEEN":
							// Exactly min, max and range are required; any other count makes the
							// whole expression "---".
							if(parameters.length!=3) return "---";
							
							int tmp=0;
							localR = readingFilter(b==null?"":b.batch_uid, r, parameters[2]);
							if(localR==null) return "---";
							Double min = Double.valueOf(parameters[0]);
							Double max = Double.valueOf(parameters[1]);
							
							for(jobReading jr:localR) {
								// Both bounds are inclusive: with min 1 and max 2, readings 1, 1.5
								// and 2 are counted, 2.01 is not.
								if(Double.valueOf(jr.value)>=min && Double.valueOf(jr.value)<=max) tmp++;
							}
							
							// The whole call, from the name through its closing bracket, is
							// replaced by the integer count.
							input = input.substring(0, paramStart) + tmp + input.substring(paramEnd + 1);
					}
				}
			}

			//aggregate functions
			for(int k=0;k<readingFunctions.length;k++) {
				if(input.contains(readingFunctions[k] + "(")) {
					functionFound=true;
					
					int paramStart = input.indexOf(readingFunctions[k] + "(");
					int paramEnd = input.indexOf(")", paramStart);
					
					
					String parameter = input.substring(paramStart + readingFunctions[k].length() + 1, paramEnd);
					List<jobReading> localR = readingFilter(b==null?"":b.batch_uid, r, parameter);
					
					
					// An unresolvable range or one with no readings makes the whole expression
					// "---".
					if(localR==null || localR.size()<1) return "---";


					double tmp = 0;
					int decimals = 0;
					
					switch(readingFunctions[k]) {
						case "AVG":
							int count = 0;
							for(jobReading jr:localR) {
								decimals = Math.max(decimals, jr.decimals);
								tmp += Double.valueOf(jr.value);
								count++;
							}
							tmp = tmp / count;
							// The mean is shown with one more decimal than the most precise
							// reading used.
							decimals++;
							break;
						case "STDDEV":
							double sumSQ = 0;
							count = 0;
							for(jobReading jr:localR) {
								decimals = Math.max(decimals, jr.decimals);
								tmp += Double.valueOf(jr.value);
								sumSQ += Double.valueOf(jr.value) * Double.valueOf(jr.value);
								count++;
							}
							// Sample deviation from running sums: for readings 1, 2, 3 the sums
							// are 6 and 14, so sqrt(|14 - 36/3| / 2) = 1. It is then rounded to
							// float precision and, like AVG, given one extra decimal.
							tmp = (float)Math.sqrt(Math.abs(sumSQ - tmp * tmp / (float) count) / (float) (count - 1));
							decimals++;
							break;
						case "MIN":
							// The starting values are the float limits, so any reading replaces
							// them; MIN and MAX keep the readings' own largest decimal count.
							tmp = Float.MAX_VALUE;
							for(jobReading jr:localR) {
								decimals = Math.max(decimals, jr.decimals);
								tmp = Math.min(tmp, Double.valueOf(jr.value));
							}
							break;
						case "MAX":
							tmp = -Float.MAX_VALUE;
							decimals = 0;
							for(jobReading jr:localR) {
								decimals = Math.max(decimals, jr.decimals);
								tmp = Math.max(tmp, Double.valueOf(jr.value));
							}
							break;
					}
					
					// Locale.ROOT keeps a "." decimal separator, which the Float.valueOf and
					// Double.valueOf parsing later in evaluation needs.
					input = input.substring(0, paramStart) + String.format(Locale.ROOT, "%." + decimals + "f", tmp) + input.substring(paramEnd + 1);
				}
			}
			//math functions
			for(int k=0;k<mathFunctions.length;k++) {
				if(input.contains(mathFunctions[k] + "(")) {
					functionFound = true;
					
					int paramStart = input.indexOf(mathFunctions[k] + "(");
					int paramEnd=0;
					int endParenthesisNeeded=1;
					//find end parenthese
					for(int i=paramStart+mathFunctions[k].length()+1;i<input.length();i++) {
						System.out.println(i + ":" + input.charAt(i)+":"+endParenthesisNeeded);
						if(input.charAt(i)=='(') {
							endParenthesisNeeded++;
						}
						if(input.charAt(i)==')') {
							endParenthesisNeeded--;
						}
						if(endParenthesisNeeded==0) {
							paramEnd=i;
							break;
						}
					}
					System.out.println(input+","+paramEnd);
					String parameter = input.substring(paramStart + mathFunctions[k].length() + 1, paramEnd);
					
					// The argument is evaluated as a complete expression, so it may contain
					// arithmetic, references and further functions. A "---" or "?" result from it
					// makes Float.valueOf throw, and the outer StringComp then returns "?".
					parameter = StringComp(parameter,j,b,r);
					float tmp = 0;
					int decimals = 0;
					
					switch(mathFunctions[k]) {
						case "SQRT":
							// The result keeps the decimal count that util.countSignificant gives
							// for the evaluated argument.
							decimals = util.countSignificant(parameter);
							tmp = (float) Math.sqrt(Float.valueOf(parameter));
							break;
						case "DOUBLE":
							decimals = util.countSignificant(parameter);
							tmp = Float.valueOf(parameter);
							tmp = 2f*tmp;
							break;
					}
					
					input = input.substring(0, paramStart) + String.format(Locale.ROOT, "%." + decimals + "f", tmp) + input.substring(paramEnd + 1);
				}
			}
		}
		return input;
	}
	
	/**
	 * Operator characters, filled on the first call of StringCompRecursive; lastBinaryMinus reads
	 * them to tell a sign from a subtraction.
	 */
	static List<Character> operators=new ArrayList<>();

	/**
	 * Scans from the end down to index 1 for a "-" not preceded by an operator, so a sign such as
	 * in "3--3" is skipped and index 1 is returned. Index 0 is never returned, and -1 means no
	 * binary minus exists.
	 */
	private static int lastBinaryMinus(String input) {
		for(int i=input.length()-1;i>0;i--) {
			if(input.charAt(i)=='-' && !operators.contains(input.charAt(i-1))) return i;
		}
		return -1;
	}

	/**
	 * Evaluates an expression without function calls by splitting at the lowest-precedence
	 * operator present, recursing on both sides and formatting with the larger decimal count from
	 * util.countSignificant. A "---" from either side propagates.
	 */
	public static String StringCompRecursive(String input, job j, batch b, List<jobReading> r) {
		if (operators.isEmpty()) {
			operators.add('*');
			operators.add('/');
			operators.add('-');
			operators.add('+');
			operators.add('^');
		}
		
		// Takes the last "(" and the first ")" after it, which is always an innermost group. Every
		// identical group is replaced by its value before the whole string is evaluated again.
		if (input.contains("(")) {
			String oldString = input.substring(input.lastIndexOf("(") + 1, input.indexOf(")", input.lastIndexOf("(")));
			String newString = StringCompRecursive(oldString,j,b,r);
			return StringCompRecursive(input.replace("(" + oldString + ")", newString),j,b,r);
		}

		// "+" is tried first, so it binds loosest; splitting at the first "+" gives "1-2+3" as
		// (1-2)+3 = 2.
		if (input.contains("+")) {
			String v1 = (StringCompRecursive(input.substring(0, input.indexOf("+")),j,b,r));
			String v2 = (StringCompRecursive(input.substring(input.indexOf("+") + 1),j,b,r));
			int d1 = util.countSignificant(v1);
			int d2 = util.countSignificant(v2);

			if (!v1.equals("---") && !v2.equals("---")) {
				return String.format(Locale.ROOT, "%." + Math.max(d1, d2) + "f",(Float.valueOf(v1) + Float.valueOf(v2)));
			}
			return "---";

		} else if (input.contains("-") && input.charAt(0)!='-' && lastBinaryMinus(input) > 0) {
			
			
			// Splitting at the last binary minus keeps subtraction left-associative: "8-3-2"
			// becomes (8-3)-2 = 3. For "3--3" the split is at index 1, giving 3 - (-3) = 6.
			String v1 = (StringCompRecursive(input.substring(0, lastBinaryMinus(input)),j,b,r));
			String v2 = (StringCompRecursive(input.substring(lastBinaryMinus(input) + 1),j,b,r));
			int d1 = util.countSignificant(v1);
			int d2 = util.countSignificant(v2);
			
			if (!v1.equals("---") && !v2.equals("---")) {
				return String.format(Locale.ROOT, "%." + Math.max(d1, d2) + "f",(Float.valueOf(v1) - Float.valueOf(v2)));
			}
			return "---";

		} else if (input.contains("*")) {
			// "*" is tested before "/", so "8/2*2" splits into "8/2" and "2", giving 8.
			String v1 = (StringCompRecursive(input.substring(0, input.indexOf("*")),j,b,r));
			String v2 = (StringCompRecursive(input.substring(input.indexOf("*") + 1),j,b,r));
			int d1 = util.countSignificant(v1);
			int d2 = util.countSignificant(v2);
			
			if (!v1.equals("---") && !v2.equals("---")) {
				return String.format(Locale.ROOT, "%." + Math.max(d1, d2) + "f",(Float.valueOf(v1) * Float.valueOf(v2)));
			}
			return "---";

		} else if (input.contains("/")) {
			// Division splits at the last "/", so "8/4/2" is (8/4)/2 = 1.
			String v1 = (StringCompRecursive(input.substring(0, input.lastIndexOf("/")),j,b,r));
			String v2 = (StringCompRecursive(input.substring(input.lastIndexOf("/") + 1),j,b,r));
			int d1 = util.countSignificant(v1);
			int d2 = util.countSignificant(v2);
			
			if (!v1.equals("---") && !v2.equals("---")) {
				return String.format(Locale.ROOT, "%." + Math.max(d1, d2) + "f",(Float.valueOf(v1) / Float.valueOf(v2)));
			}
			return "---";
			
		} else if (input.contains("^")) {
			// "^" is tested last, so it binds tightest: "2*3^2" is 2*9 = 18.
			String v1 = (StringCompRecursive(input.substring(0, input.indexOf("^")),j,b,r));
			String v2 = (StringCompRecursive(input.substring(input.indexOf("^") + 1),j,b,r));
			int d1 = util.countSignificant(v1);
			int d2 = util.countSignificant(v2);
			
			if (!v1.equals("---") && !v2.equals("---")) {
				return String.format(Locale.ROOT, "%." + Math.max(d1, d2) + "f",(Math.pow(Float.valueOf(v1), Float.valueOf(v2))));
			}
			return "---";
		}
		
		// no operators; a token starting with B refers to a reading
		else if (input.charAt(0)=='B') {
			
			// The reading's stored value string is returned without reformatting; a reference that
			// matches nothing gives "---".
			jobReading temp=readingIndex(b==null?"":b.batch_uid,r,input);
			if(temp==null) return "---";
			return temp.value;
		
		}
		
		
		
		//no math nor reading, so must be text
		return input;
	}
	
	/**
	 * Resolves a reference of the form B[batch][S set]R[reading] followed by a value name, such as
	 * "B2R3T" for the third T reading of the second batch that has T readings. An empty batch
	 * means the current batch, which must exist; "LAST" for batch or reading picks the last match.
	 * Returns null when nothing matches.
	 */
	private static jobReading readingIndex(String batch_uid, List<jobReading> r, String input) {
		jobReading ret = null;
		String vprValue = "";
		
		// Names are tried longest first, so the longest name that ends the reference wins; with no
		// match the name stays "", which matches readings whose name is empty.
		for (String value:valueNames(r)) {
			if (input.endsWith(value)) {
				vprValue = value;
				break;
			}
		}
		
		int currentBatchIndex = 0;
		int currentReadingIndex = 0;
		int currentSetIndex = 0;
		int setIndex = 0;
		String currentBUID = "";
		
		// The limit -1 keeps empty pieces, so "BRLAST" splits into batch "" and reading "LAST".
		String[] parameter = input.substring(1,input.length()-vprValue.length()).split("R",-1);
		
		String batch = parameter[0];
		// "S2" alone selects the second set of the current batch; "3S2" selects batch 3, set 2.
		if(batch.contains("S")) {
			if(batch.startsWith("S")) {
				setIndex = Integer.valueOf(batch.substring(1));
				batch = "";
			}
			else {
				String[] setParams = batch.split("S",-1);
				batch = setParams[0];
				setIndex = Integer.valueOf(setParams[1]);
			}
		}
		
		boolean batchCalculation=false;
		
		if(batch.equals("")) {
			batchCalculation=true;
			if(batch_uid.equals("")) return null;
		}
		
		// Integer.MAX_VALUE marks "LAST" or "any" for both indexes.
		int readingIndex = Integer.MAX_VALUE;
		if(!parameter[1].equals("LAST")) readingIndex = Integer.valueOf(parameter[1]);
		
		int batchIndex = Integer.MAX_VALUE;
		if(!batchCalculation) if(!batch.equals("LAST")) batchIndex = Integer.valueOf(batch);
		
		int currentSet=0;
		 
		//loop through readings
		for(int i=0;i<r.size();i++) {
			jobReading jr = r.get(i);
			
			//filter by measurement name
			if(jr.name.equals(vprValue)) {
				
				//next batch
				if(!jr.batch_uid.equals(currentBUID)) {
					// Batch numbers count changes of batch_uid among readings of this name, so a
					// batch with no such reading gets no number.
					currentBatchIndex++;
					currentBUID=jr.batch_uid;
					
					//reset
					currentReadingIndex=0;
					currentSetIndex=0;
					currentSet=0;
				}
				currentReadingIndex++;
				// With a set filter, the reading index restarts at 1 on each set change and the
				// set number counts the changes. For sets 1,1,2 the readings become set 1 reading
				// 1, set 1 reading 2, set 2 reading 1.
				if(setIndex != 0 && jr.set != currentSet) {
					currentSet=jr.set;
					currentSetIndex++;
					currentReadingIndex=1;
				}
				
				//if batch_uid!="" we are filtering on it
				//if set!=0 we are filtering on it
				if(batchCalculation) {
					
					//filter by sets if we are using them
					if((batch_uid.equals("") || jr.batch_uid.equals(batch_uid))
						&&
						(setIndex==0 || currentSetIndex==setIndex)
						){
						
						// For "LAST", ret keeps the latest match; a numbered reading returns on
						// its first match.
						if(readingIndex==Integer.MAX_VALUE) ret = jr;
						if(readingIndex==currentReadingIndex) {
							return jr;
						}
					}
				}
				else {
				
					//filter by batch and reading index and possibly set index
					if(((batchIndex==Integer.MAX_VALUE || currentBatchIndex==batchIndex) && (readingIndex==Integer.MAX_VALUE || currentReadingIndex==readingIndex))
						&&
						(setIndex==0 || currentSetIndex==setIndex)){
						
						// Later matches overwrite earlier ones, so batch "LAST" with reading 1
						// yields reading 1 of the last batch that has one.
						ret = jr;
					}
				}
			}
		}
		
		return ret;
	}
	

	/**
	 * Combines the names from viewAdvancedEditor.valueSyntaxes().get(1) with the reading names,
	 * without duplicates. They are sorted by length and reversed so suffix matching tries longer
	 * names first; equal lengths end up in reverse insertion order.
	 */
	private static List<String> valueNames(List<jobReading> jrs){
		List<String> values = new ArrayList<String>();
		for(String s:viewAdvancedEditor.valueSyntaxes().get(1)) {
			values.add(s);
		}
		for(jobReading jr:jrs) {
			if(!values.contains(jr.name)) values.add(jr.name);
		}
		values.sort(Comparator.comparingInt(String::length));
		
		Collections.reverse(values);
		return values;
	}
	
	// return subset of jobReading based on a range of the form BxRy:BxRy followed by the value name
	private static List<jobReading> readingFilter(String batch_uid, List<jobReading> r, String input){
		
		System.out.print("value:[" + input + "] ");
		
		List<jobReading> ret = new ArrayList<jobReading>();
		
		// Both ends of the range must carry the value name, e.g. "B1R2T:B3R4T", because the name's
		// length is cut from each end.
		String[] parameters = input.split(":");
		String vprValue="";
		for(String value:valueNames(r)) {
			if (input.endsWith(value)) {
				vprValue = value;
				break;
			}
		}
		if(vprValue.equals("")) {
			for(jobReading ri:r) {
				if(input.endsWith(ri.name)) {
					vprValue=ri.name;
					break;
				}
			}
		}
		
		System.out.println("vprvalue:[" + vprValue + "]");
		
		int currentBatchIndex = 0;
		int currentReadingIndex = 0;
		String currentBUID = "";
		
		// A range with no ":" fails on the second part with an index error, which StringComp
		// reports as "---".
		String[] parameterOne = parameters[0].substring(1,parameters[0].length()-vprValue.length()).split("R",-1);
		String[] parameterTwo = parameters[1].substring(1,parameters[1].length()-vprValue.length()).split("R",-1);
		String startBatch = parameterOne[0];
		int startReadingIndex = Integer.valueOf(parameterOne[1]);
		String endBatch = parameterTwo[0];
		String endReading = parameterTwo[1];
		
		boolean batchCalculation=false;
		
		// Numbered batches are accepted only when there is no current batch; with one, only
		// "BR..:BR.." ranges resolve.
		if(!batch_uid.equals("") && startBatch.length()>0) return null;
		
		int startBatchIndex = 1;
		if(startBatch.equals("")) {
			batchCalculation=true;
			if(batch_uid.equals("")) return null;
		}
		else {
			startBatchIndex = Integer.valueOf(startBatch);
		}
		int endBatchIndex = Integer.MAX_VALUE;
		// In current-batch mode the batch range stays 1 to unbounded and is not used to narrow
		// anything.
		if(!batchCalculation) if(!endBatch.equals("LAST")) endBatchIndex = Integer.valueOf(endBatch);
		
		int endReadingIndex = Integer.MAX_VALUE;
		if(!endReading.equals("LAST")) endReadingIndex = Integer.valueOf(endReading);
		 
		//loop through readings
		for(int i=0;i<r.size();i++) {
			jobReading jr = r.get(i);
			
			//filter by measurement name
			if(jr.name.equals(vprValue)) {
				
				//next batch
				if(!jr.batch_uid.equals(currentBUID)) {
					currentBatchIndex++;
					currentBUID=jr.batch_uid;
					currentReadingIndex=0;
					System.out.println("This batch is #" + currentBatchIndex + ":" + currentBUID + " " + startBatchIndex + ":" + endBatchIndex);
				}
				
				//skip batches outside the range
				if(currentBatchIndex < startBatchIndex || currentBatchIndex > endBatchIndex) continue;
				// The reading index counts only readings inside the selected batches and restarts
				// at each new batch.
				currentReadingIndex++;
				
				// In current-batch mode every reading of this name in the current batch is
				// collected.
				if(batchCalculation) {
					if(batch_uid.equals("") || jr.batch_uid.equals(batch_uid)) {
						ret.add(jr);
						continue;
					}
				}
				else {
					// Reading bounds apply within each batch: "B1R2T:B3R4T" collects readings 2 to
					// 4 of each of batches 1 to 3.
					if(currentReadingIndex < startReadingIndex || currentReadingIndex > endReadingIndex) continue;
				
					ret.add(jr);
				}
				
			}
		}
		
		return ret;
	}
	
	/**
	 * Entry point for a calc expression: preparser, then StringCompRecursive. Index errors from
	 * malformed text become "---"; any other failure, such as parsing text as a number, becomes
	 * "?".
	 */
	public static String StringComp(String input,job j, batch b, List<jobReading> r) {
		try {
			
			input=preparser(input,j,b,r);
			return StringCompRecursive(input,j,b,r);
		}
		catch(IndexOutOfBoundsException e) {
			e.printStackTrace();
			return "---";
		}
		catch(Exception e) {
			e.printStackTrace();
			System.out.println("Calculation Error [" + input + "]");
			return "?";
		}
	}
	
	
	/**
	 * Returns the text for one cell by its type. Dictionary lookups use the key
	 * "customFieldsUid:cellKey", and unknown types print the cell text as-is; a null result
	 * becomes "".
	 */
	public static String cellString(HashMap<String,String> jobDict, HashMap<String,String> batchDict, job j, batch b, List<jobReading> r, pdfCustomFields cf, pdfCell cell) {
		
		String text="";
		switch(cell.type) {
			
		case "jobcombo":
		case "jobtext":
			text = jobDict.get(cf.uid + ":" + cell.key);
			break;
		case "job":
			switch(cell.text) {
				case "NAME":
					text=j.job_name;
					break;
				case "NOTE":
					text=j.note_text;
					break;
			}
			break;
		case "combo":
		case "text":
			text = batchDict.get(cf.uid + ":" + cell.key);
			break;
		case "calc":
			text = StringComp(cell.text,j,b,r);
			break;
		case "reading":  //DATE(...) or TIME(...) of a single reading
			// The cell text is "FUNC(arg)": the split gives the function name, and the last
			// character of the rest is dropped as the closing bracket.
			String[] arguments = cell.text.split("\\(", -1);
			String reading = arguments[1].substring(0,arguments[1].length()-1);
			jobReading jr = readingIndex(b==null?"":b.batch_uid,r,reading);
			if(jr==null) {
				text="---";
				break;
			}
			switch(arguments[0]) {
				case "DATE":
					text = jr.date;
					break;
				case "TIME":
					text = jr.time;
					break;
			}
			break;
		case "batch":
			arguments = cell.text.split("\\(", -1);
			String batch = arguments[1].substring(0,arguments[1].length()-1);
			
			//a numbered batch reference only works on a job report without a current batch; look up the nth batch
			if(!batch.equals("B")) {
				// Numbered batches are looked up only for a real job with no current batch; "B"
				// alone always uses the current batch.
				if(j.job_id.equals("") || j.job_id.equals("REPORT") || b!=null) {
					return "---";
				} else {
					String vprValue="";
					try {
						for(String value:valueNames(r)) {

							if (batch.endsWith(value)) {
								vprValue = value;
								break;
							}
						}

						String batchNumber=batch.substring(1,batch.length()-vprValue.length());
						
						System.out.println("batch number:" + batchNumber);
						
						int batchNumberInt = Integer.valueOf(batchNumber);
						
						String currentBUID = "";
						int currentBatchIndex = 0;
						
						for(int i=0;i<r.size();i++) {
							jr = r.get(i);

							//filter by measurement name
							if(!jr.name.equals(vprValue)) continue;
							
							// Only the first reading of each batch advances the count, so the nth
							// distinct batch with a reading of this name is loaded.
							if(!jr.batch_uid.equals(currentBUID)) {
								currentBatchIndex++;
								currentBUID=jr.batch_uid;
							} else {
								continue;
							}
							
							if(currentBatchIndex != batchNumberInt) continue;
							
							b = database.getBatch(jr.batch_uid);
							break;
						}
					} catch(Exception e) {
						return "---";
					}
				}
				
			}
			
			// A missing current batch, or a numbered batch that was not found, gives "---".
			if(b==null) {
				text = "---";
				break;
			}
			switch(arguments[0]) {
				case "NAME":
					text = b.batch_name;
					break;
				case "TIMESTAMP":
					text = b.timestamp;
					break;
				case "PROBE_TYPE":
					text = b.probe_type;
					break;
				case "PROBE_SN":
					text = b.probe_sn+"";
					break;
				case "GAGE_SN":
					text = b.gagesn+"";
					break;
				case "READING_COUNT":
					text = b.reading_count+"";
					break;
				case "NOTE":
					text = b.note_text;
					break;
			}
			break;
		default:
			text=cell.text;
			break;
		}
		if(text==null) text="";
		
		return text;
	}
	
	/**
	 * One reading flattened for lookup, in the order getReadings adds it.
	 */
	static class jobReading {
		/**
		 * Locale-independent number text, parsed with Double.valueOf or Float.valueOf when
		 * computing.
		 */
		String value;
		/**
		 * Digits after the point; aggregates format with the largest of these.
		 */
		int decimals;
		/**
		 * Value name used as the suffix of references.
		 */
		String name;
		String batch_uid;
		String date;
		String time;
		/**
		 * Increments on each value_no 0 entry and restarts per batch.
		 */
		int index;
		/**
		 * Set number shifted to start at 1.
		 */
		int set;
	}
	
	/**
	 * Builds the reading list from all batches of the job, or from b alone when there is no job;
	 * with neither it is empty. Readings are appended batch by batch, which the batch counting in
	 * readingIndex and readingFilter depends on.
	 */
	public static List<jobReading> getReadings(job j, batch b) {
		List<jobReading> r = new ArrayList<jobReading>();
		if(j==null && b==null) return r;
		
		List<batch> jobBatches;
		if(j!=null) {
			jobBatches = database.getBatchUIDsAndProbeType(j.job_id);
		} else {

			jobBatches = new ArrayList<batch>();
			jobBatches.add(b);
		}
		
		
		for(batch jb:jobBatches) {
				
			int index = 0;
			
			for(reading jbr:database.getReadingsCustomFields(jb.batch_uid)) {
				// Readings flagged as ignored never enter the list, so they shift no indexes.
				if(Boolean.valueOf(jbr.ignored)) continue;
				
				jobReading n = new jobReading();
				
				// A timestamp is split at its first space into date and time; an empty timestamp
				// gives "" for both.
				if(!jbr.timestamp.equals("")) {
					String[] timestampPieces = jbr.timestamp.split(" ");
					n.date = timestampPieces[0];
					n.time = timestampPieces[1];
				} else {
					n.date = "";
					n.time = "";
				}
				
				n.value = jbr.valueNoLocale();
				n.decimals = jbr.significant;
				n.batch_uid = jb.batch_uid;
				if(jbr.value_no == 0) index++;
				n.index = index;
				n.set = jbr.set_no+1;//to make it 1-indexed instead of 0-indexed
				n.name=jb.getMeasurementByValueNo(jbr.value_no).customFieldsIdentifier;
				r.add(n);
			}
		}
		
		return r;
	}

	
	
	/**
	 * Colors a calc cell that is a bare reference to a reading with an empty name, using the
	 * custom field's low and high range. The result is null when that does not apply or anything
	 * fails.
	 */
	public static Color cellColor(HashMap<String,String> jobDict, HashMap<String,String> batchDict, job j, batch b, List<jobReading> r, pdfCustomFields cf, pdfCell cell) {
		
		try {
			if(!cell.type.equals("calc")) return null;
			if(cf.colorRangeHigh.length()<=0 || cf.colorRangeLow.length()<=0) {
				return null;
			}
			float rangeMin = Float.valueOf(cf.colorRangeLow);
			float rangeMax = Float.valueOf(cf.colorRangeHigh);
			
			
			String input = cell.text;
			
			System.out.println("input[" + input + "]");
			
			// A text starting with another character, or one that fails to parse as a reference,
			// gets no color.
			if(input.charAt(0)!='B') return null;
			jobReading temp=readingIndex(b==null?"":b.batch_uid,r,input);
			if(temp==null) return null;
			
			if(!temp.name.equals("")) return null;
			
			Float value = Float.valueOf(temp.value);
			
			float delta = rangeMax - rangeMin;
			float valueD = value - rangeMin;
			// Position in the range scaled to 0..255 and clamped: with low 0, high 10 and value 5
			// the index is 127.
			int colorIndex = (int) (255 * valueD / delta);
			if(colorIndex<0) colorIndex=0;
			if(colorIndex>255) colorIndex=255;
			
			System.out.println("rangeMin[" + rangeMin + "] rangeMax[" + rangeMax + "] value[" + value + "] delta[" +delta + "] valueD[" + valueD + "] colorIndex[" +colorIndex + "]");
			
			// Saturation rises from 0.3 and reaches 1 from an index of 23 onward.
			float saturation = (float) Math.min(1.0,0.3+((float)colorIndex / 32f));
			
			// Hue runs from (0-48)/280 to (255-48)/280 at a fixed brightness of 0.7. getHSBColor
			// uses only the fractional part, so negative hues near the low end wrap around; index
			// 127 gives about 0.28.
			return Color.getHSBColor(((float)colorIndex-48f)/280f,saturation,0.7f);
		}
		catch(Exception e) {
			return null; 
		}
	}
}
