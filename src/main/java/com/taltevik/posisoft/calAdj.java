/*
 * Holds one calibration adjustment record as string fields plus factory and user flags, with a
 * field-by-field toString for logging. Equality and hashing look only at factory, datetime, zero,
 * pt1Target and pt2Target. Two records that differ only in substrate, material, velocity, range or
 * the other fields therefore compare equal and hash alike, which matters when records are kept in
 * sets or used as map keys.
 */
package com.taltevik.posisoft;

public class calAdj {
	boolean factory;
	boolean user;
	String name;
	String datetime;
	String zero;
	String pt1Target;
	String pt2Target;
	String substrate;
	String thickness;
	String material;
	String velocity;
	String adjustment;
	String calibrate;
	String tape_type;
	String range;
	/**
	 * Boxed so it can stay null when never set; toString then prints "null".
	 */
	Boolean linearize = null;
	
	@Override
	public String toString() {
		return new StringBuilder().
				append("calAdj").
				append(" factory[").append(factory).append("]").
				append(" user[").append(user).append("]").
				append(" linearize[").append(linearize).append("]").
				append(" name[").append(name).append("]").
				append(" datetime[").append(datetime).append("]").
				append(" zero[").append(zero).append("]").
				append(" pt1Target[").append(pt1Target).append("]").
				append(" pt2Target[").append(pt2Target).append("]").
				append(" substrate[").append(substrate).append("]").
				append(" thickness[").append(thickness).append("]").
				append(" material[").append(material).append("]").
				append(" velocity[").append(velocity).append("]").
				append(" adjustment[").append(adjustment).append("]").
				append(" tape_type[").append(tape_type).append("]").
				append(" range[").append(range).append("]").
				toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null || obj.getClass() != calAdj.class) return false;
		calAdj check = (calAdj) obj;
		// Datetime is compared only when at least one side has one; two records that both lack a
		// datetime go straight to the remaining fields.
		if(check.datetime != null || this.datetime != null){
			System.out.println("date check");
			if(!strEqual(check.datetime, this.datetime)){
				return false;
			}
		}
		System.out.println("final check");
		if (	check.factory == this.factory && 
				strEqual(check.zero,this.zero) &&
				strEqual(check.pt1Target,this.pt1Target) &&
				strEqual(check.pt2Target,this.pt2Target) ){ 
			return true;
		}else{
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals and counts null as 0, so records that equals treats as
		// equal also share a hash code.
		int result = factory ? 1 : 0;
		result = 31 * result + (datetime == null ? 0 : datetime.hashCode());
		result = 31 * result + (zero == null ? 0 : zero.hashCode());
		result = 31 * result + (pt1Target == null ? 0 : pt1Target.hashCode());
		result = 31 * result + (pt2Target == null ? 0 : pt2Target.hashCode());
		return result;
	}

	calAdj(){
		
	}
	
	/**
	 * Null-aware comparison: two nulls are equal, a single null is unequal, and otherwise
	 * String.equals decides.
	 */
	boolean strEqual(String str1, String str2){
		if(str1 == null){
			if(str2 == null){
				return true;
			}else{
				return false;
			}
		}else if(str2 == null){
			return false;
		}else{
			return str1.equals(str2);
		}
	}

}
