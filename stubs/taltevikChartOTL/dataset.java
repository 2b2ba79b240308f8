// Stands in for the outside chart library the oven logger chart was drawn with.
package taltevikChartOTL;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class dataset {
	String name;
	Color color;
	// a reference batch, drawn dashed
	boolean reference;
	List<Integer> xs = new ArrayList<Integer>();
	List<Float> ys = new ArrayList<Float>();

	public dataset(String name, Color color, boolean reference) {
		this.name = name;
		this.color = color;
		this.reference = reference;
	}
	// x counts readings; the chart shows it as x * interval seconds
	public void add(int x, Float y) {
		xs.add(x);
		ys.add(y);
	}
}
