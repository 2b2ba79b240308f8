// Stands in for the outside chart library the report charts were drawn with.
package taltevikChart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.plot.ValueMarker;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

// a labelled dashed line across the chart at a value
public class hr {
	String label;
	double value;
	Color color;
	int dash, gap;

	public hr(String label, double value, Color color, int dash, int gap) {
		this.label = label;
		this.value = value;
		this.color = color;
		this.dash = dash;
		this.gap = gap;
	}

	ValueMarker marker(int fontSize) {
		// dashes grow with the font, so a chart drawn at twice the size keeps its look
		float s = Math.max(1f, fontSize / 10f);
		ValueMarker m = new ValueMarker(value, color, new BasicStroke(s, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { dash * s, gap * s }, 0f));
		m.setLabel(label);
		m.setLabelFont(new Font(Font.SANS_SERIF, Font.PLAIN, fontSize));
		m.setLabelPaint(color);
		m.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
		m.setLabelTextAnchor(TextAnchor.BOTTOM_RIGHT);
		return m;
	}
}
