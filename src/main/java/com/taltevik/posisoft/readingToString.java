/*
 * Default cell text for a reading: the local form keeps decimal commas and "---", the other swaps
 * commas for points; reports reuse it.
 */
package com.taltevik.posisoft;

public interface readingToString {
	public default String toString(batch b, reading r, boolean localLocale) {
		if(localLocale){
			return r.value();
		}else{
			return r.valueNoLocale();
		}
	}
	public default String toStringReport(batch b, reading r, boolean localLocale) {
		return this.toString(b, r, localLocale);
	}
	public default boolean isStringField() {
		return false;
	}
	public default String reportImage(batch b, reading r){
		return null;
	}
}
