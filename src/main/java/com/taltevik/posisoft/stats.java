/*
 * Keeps a running count, sum, sum of squares, minimum and maximum of readings. It formats each
 * with a digit count taken from that reading's significant value. Ignored or blank readings, and
 * values at or below -99999.4, are skipped. Mean and standard deviation are printed with one more
 * decimal than the minimum's precision.
 */
package com.taltevik.posisoft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class stats {
	List<Float> items = new ArrayList<Float>();
	Float minValue;
	int minPrecision;
	Boolean minSet = false;
	Float maxValue;
	int maxPrecision;
	Boolean maxSet = false;
	int count = 0;
	double sum = 0;
	double sumSQ = 0;
	
	public void addReading(reading r){
		// Boolean.valueOf is true only for "true" in any case; "---" from valueNoLocale marks a
		// missing reading.
		if(!Boolean.valueOf(r.ignored) && !r.value.equals("") && !r.valueNoLocale().equals("---")){
			addReading(Double.valueOf(r.valueNoLocale()),r.significant);
		}
	}
	public void addReading(double d, int significant){
		if(d <= -99999.4){return;}//values at or below -99999.4 mark a missing reading
		items.add((float) d);
		count++;
		sum += d;
		sumSQ += d*d;
		if(!minSet || d < minValue){
			minSet = true;
			minValue = (float) d;
			minPrecision = significant;
		}
		if(!maxSet || d > maxValue){
			maxSet = true;
			maxValue = (float) d;
			maxPrecision = significant;
		}
	}
	
	private String float2string(float value, int precision) {
		return String.format("%." + precision + "f",value);
	}
	private String double2string(double value, int precision) {
		// Rounds first to precision+1 decimals in US locale, so the parse back to a float never
		// meets a decimal comma. It then formats to precision in the default locale.
		value = Float.valueOf(String.format(Locale.US, "%." + (precision+1) + "f",value));
		return String.format("%." + precision + "f",value);
	}
	public String getMin() {
		if(minSet){
			return float2string(minValue,minPrecision);
		}else{
			return "0.0";
		}
	}
	public String getMax() {
		if(maxSet){
			return float2string(maxValue,maxPrecision);
		}else{
			return "0.0";
		}
	}
	public String getStdev() {
		if(count > 1){
			double stdev = getStdevVal();
			if(Double.isNaN(stdev)){
				return "0.0";
			}else{
				return double2string(stdev,minPrecision+1);
			}
		}else{
			return "0.0";
		}
	}
	public String getMean() {
		if(count > 0){
			return double2string(sum/count,minPrecision+1);	
		}else{
			return "0.0";
		}
	}
	public String getCount() {
		return "" + count;
	}
	public Float getMinVal(){
		if(minSet){
			return minValue;
		}else{
			return 0F;
		}
	}
	public Float getMaxVal(){
		if(maxSet){
			return maxValue;
		}else{
			return 0F;
		}
	}
	public Double getStdevVal(){
			if(count > 1){
				// Sample deviation from the running sums: sqrt((sumSQ - sum²/n)/(n-1)). For 1,2,3:
				// sum 6, sumSQ 14, 14-12=2, 2/2=1, so the result is 1. The abs keeps float noise
				// from going negative.
				double stdev = Math.sqrt(Math.abs(sumSQ - (sum * sum / count)) / (count -1D));
				return stdev;
			}else{
				return 0D;
			}
	}
	public Float getMeanVal(){
		if(count > 0){
			// The default locale may format with a decimal comma, which Float.valueOf cannot
			// parse, so it is swapped for a point.
			return Float.valueOf(String.format("%." + (minPrecision+1) + "f",sum/count).replace(",", "."));
		}else{
			return 0f;
		}
	}
	public int getMeanSig(){
		if(count > 0){
			return minPrecision+1;
		}else{
			return 0;
		}
	}
	public Integer getCountVal() {
		return count;
	}
	

}
