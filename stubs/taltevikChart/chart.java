// Stands in for the outside chart library the report charts were drawn with; the drawing is
// handed on to JFreeChart.
package taltevikChart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import com.taltevik.posisoft.reading;

// A line chart of readings. x is a 1-based index, or epoch milliseconds when time is set.
public class chart {
	public String ylegend;
	String title, xLabel, yLabel;
	boolean time;
	List<dataset> datasets = new ArrayList<dataset>();
	List<hr> lines = new ArrayList<hr>();
	// where each reading landed in the last draw, in pixels of that image
	List<double[]> drawnAt = new ArrayList<double[]>();
	List<reading> drawnReadings = new ArrayList<reading>();

	public chart(String title, String xLabel, String yLabel, boolean time) {
		this.title = title;
		this.xLabel = xLabel;
		this.yLabel = yLabel;
		this.time = time;
	}

	public void add(dataset d) {
		datasets.add(d);
	}

	public void add(hr h) {
		lines.add(h);
	}

	// reading numbers, or dates when the chart has a time axis
	ValueAxis xAxis() {
		if (time) {
			return new DateAxis(xLabel);
		}
		NumberAxis n = new NumberAxis(xLabel);
		n.setAutoRangeIncludesZero(false);
		n.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		return n;
	}

	String yTitle() {
		return ylegend != null ? ylegend : yLabel;
	}

	// a series key per dataset, so two datasets of the same name stay apart
	static class key implements Comparable<key> {
		String name;
		int n;
		key(String name, int n) {
			this.name = name;
			this.n = n;
		}
		public int compareTo(key o) {
			return Integer.compare(n, o.n);
		}
		public String toString() {
			return name == null ? "" : name;
		}
	}

	// the y value of a reading, null when it has no number
	static Double value(reading r) {
		if (r == null) return null;
		try {
			return Double.valueOf(r.valueNoLocale());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	XYPlot plot(int fontSize) {
		XYSeriesCollection col = new XYSeriesCollection();
		XYLineAndShapeRenderer ren = new XYLineAndShapeRenderer(true, true);
		for (int i = 0; i < datasets.size(); i++) {
			dataset d = datasets.get(i);
			// kept in the order added; a null y breaks the line
			XYSeries s = new XYSeries(new key(d.name, i), false, true);
			for (int j = 0; j < d.xs.size(); j++)
				s.add((double) d.xs.get(j), value(d.rs.get(j)));
			col.addSeries(s);
			ren.setSeriesPaint(i, d.color);
			ren.setSeriesStroke(i, new BasicStroke(Math.max(1f, fontSize / 10f)));
		}
		ValueAxis x = xAxis();
		NumberAxis y = new NumberAxis(yTitle());
		y.setAutoRangeIncludesZero(false);
		return new XYPlot(col, x, y, ren);
	}

	// true when the values (and so the lines) lie along the domain axis
	boolean valuesOnDomain() {
		return false;
	}

	// the y a reading is drawn at
	double drawnY(int i, long x, double y) {
		return y;
	}

	public BufferedImage drawChart(int w, int h, int fontSize) {
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, fontSize);
		XYPlot plot = plot(fontSize);
		plot.setBackgroundPaint(Color.WHITE);
		plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
		plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
		for (ValueAxis a : new ValueAxis[] { plot.getDomainAxis(), plot.getRangeAxis() }) {
			a.setLabelFont(font);
			a.setTickLabelFont(font);
		}
		// the lines are marked, and the value axis widened to show them with room for the top label
		ValueAxis va = valuesOnDomain() ? plot.getDomainAxis() : plot.getRangeAxis();
		Range all = va.getRange();
		for (hr l : lines) {
			if (valuesOnDomain())
				plot.addDomainMarker(l.marker(fontSize));
			else
				plot.addRangeMarker(l.marker(fontSize));
			all = Range.expandToInclude(all, l.value);
		}
		if (!lines.isEmpty())
			va.setRange(Range.expand(all, 0, 2.0 * fontSize / h));
		JFreeChart c = new JFreeChart(title, new Font(Font.SANS_SERIF, Font.BOLD, fontSize), plot, datasets.size() > 1);
		c.setBackgroundPaint(Color.WHITE);
		if (c.getLegend() != null)
			c.getLegend().setItemFont(font);
		ChartRenderingInfo info = new ChartRenderingInfo();
		BufferedImage img = c.createBufferedImage(w, h, BufferedImage.TYPE_INT_RGB, info);
		Rectangle2D area = info.getPlotInfo().getDataArea();
		drawnAt.clear();
		drawnReadings.clear();
		for (int i = 0; i < datasets.size(); i++) {
			dataset d = datasets.get(i);
			for (int j = 0; j < d.xs.size(); j++) {
				Double v = value(d.rs.get(j));
				if (v == null) continue;
				long x = d.xs.get(j);
				double px = plot.getDomainAxis().valueToJava2D(x, area, plot.getDomainAxisEdge());
				double py = plot.getRangeAxis().valueToJava2D(drawnY(i, x, v), area, plot.getRangeAxisEdge());
				drawnAt.add(new double[] { px, py });
				drawnReadings.add(d.rs.get(j));
			}
		}
		return img;
	}

	/**
	 * x and y are points from the top-left of the chart drawn at half the size of the last draw.
	 * Gives the reading drawn nearest, within 10 points, or null.
	 */
	public point getNearestRenderedPoint(int x, int y) {
		double best = 20 * 20;
		reading found = null;
		for (int i = 0; i < drawnAt.size(); i++) {
			double dx = drawnAt.get(i)[0] - x * 2, dy = drawnAt.get(i)[1] - y * 2;
			if (dx * dx + dy * dy <= best) {
				best = dx * dx + dy * dy;
				found = drawnReadings.get(i);
			}
		}
		return found == null ? null : new point(found);
	}
}
