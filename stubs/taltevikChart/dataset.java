// Stands in for the outside chart library the report charts were drawn with.
package taltevikChart;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import com.taltevik.posisoft.reading;

public class dataset {
	public Color color;
	String name;
	double[] values;
	List<Long> xs = new ArrayList<Long>();
	List<reading> rs = new ArrayList<reading>();

	public dataset(String name, Color color) {
		this.name = name;
		this.color = color;
	}
	// the values of a histogram
	public dataset(String name, Color color, double[] values) {
		this(name, color);
		this.values = values;
	}
	// a null reading leaves a gap in the line
	public void add(long x, reading r) {
		xs.add(x);
		rs.add(r);
	}
}
