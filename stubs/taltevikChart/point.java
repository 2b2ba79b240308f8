// Stands in for the outside chart library the report charts were drawn with.
package taltevikChart;

import com.taltevik.posisoft.reading;

public class point {
	public reading r;

	point(reading r) {
		this.r = r;
	}
}
