// Stands in for the outside chart library the oven logger chart was drawn with; the drawing is
// handed on to JFreeChart.
package taltevikChartOTL;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

// Temperature lines of an oven run against time, with threshold lines. Dragging with the mouse
// zooms the time axis to the part dragged over.
public class chart {
	// seconds between readings
	public int interval = 1;
	// the dataset under the mouse, drawn thicker; -1 for none
	public int closestDataset = -1;
	public List<dataset> datasets = new ArrayList<dataset>();
	public List<ValueMarker> thresholds = new ArrayList<ValueMarker>();
	String xLabel, yLabel;
	// the seconds shown, null for all
	Range zoom;
	Double downAt;
	// the last draw, to turn mouse positions into values
	XYPlot plot;
	Rectangle2D area;

	// the title is not drawn: the window and the report name the batch
	public chart(String title, String xLabel, String yLabel) {
		this.xLabel = xLabel;
		this.yLabel = yLabel;
	}

	public void add(dataset d) {
		datasets.add(d);
	}

	public void addThreshold(double value, String label) {
		ValueMarker m = new ValueMarker(value, Color.DARK_GRAY, new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 6f, 4f }, 0f));
		m.setLabel(label);
		m.setLabelPaint(Color.DARK_GRAY);
		m.setLabelAnchor(RectangleAnchor.TOP_LEFT);
		m.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
		thresholds.add(m);
	}

	// seconds as [-]hh:mm:ss
	static NumberFormat hms = new NumberFormat() {
		public StringBuffer format(double number, StringBuffer b, FieldPosition pos) {
			long s = Math.round(Math.abs(number));
			return b.append(String.format("%s%02d:%02d:%02d", number < -0.5 ? "-" : "", s / 3600, s / 60 % 60, s % 60));
		}
		public StringBuffer format(long number, StringBuffer b, FieldPosition pos) {
			return format((double) number, b, pos);
		}
		public Number parse(String source, ParsePosition pos) {
			return null;
		}
	};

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

	public BufferedImage drawChart(int w, int h, int fontSize) {
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, fontSize);
		float width = Math.max(1f, fontSize / 8f);
		XYSeriesCollection col = new XYSeriesCollection();
		XYLineAndShapeRenderer ren = new XYLineAndShapeRenderer(true, false);
		// one path per line, so the dashes of a reference run on across readings
		ren.setDrawSeriesLineAsPath(true);
		for (int i = 0; i < datasets.size(); i++) {
			dataset d = datasets.get(i);
			XYSeries s = new XYSeries(new key(d.name, i), false, true);
			for (int j = 0; j < d.xs.size(); j++)
				s.add((double) d.xs.get(j) * interval, d.ys.get(j));
			col.addSeries(s);
			float sw = i == closestDataset ? width * 3 : width;
			ren.setSeriesPaint(i, d.color);
			ren.setSeriesStroke(i, d.reference ? new BasicStroke(sw, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, new float[] { sw * 4, sw * 3 }, 0f) : new BasicStroke(sw));
		}
		NumberAxis x = new NumberAxis(xLabel);
		x.setAutoRangeIncludesZero(false);
		TickUnits units = new TickUnits();
		for (int s : new int[] { 1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600, 7200, 10800, 21600, 43200, 86400 })
			units.add(new NumberTickUnit(s, hms));
		x.setStandardTickUnits(units);
		NumberAxis y = new NumberAxis(yLabel);
		y.setAutoRangeIncludesZero(false);
		XYPlot p = new XYPlot(col, x, y, ren);
		p.setBackgroundPaint(Color.WHITE);
		p.setDomainGridlinePaint(Color.LIGHT_GRAY);
		p.setRangeGridlinePaint(Color.LIGHT_GRAY);
		if (zoom != null) {
			x.setRange(zoom);
			// the temperatures are scaled to the part shown
			p.configureRangeAxes();
		}
		// thresholds are marked, and the temperature axis widened to show them
		Range data = y.getRange(), all = data;
		for (ValueMarker m : thresholds) {
			m.setLabelFont(font);
			p.addRangeMarker(m);
			all = Range.expandToInclude(all, m.getValue());
		}
		if (!all.equals(data))
			y.setRange(Range.expand(all, 0.05, 0.05));
		for (NumberAxis a : new NumberAxis[] { x, y }) {
			a.setLabelFont(font);
			a.setTickLabelFont(font);
		}
		JFreeChart c = new JFreeChart(null, font, p, true);
		c.setBackgroundPaint(Color.WHITE);
		c.getLegend().setItemFont(font);
		ChartRenderingInfo info = new ChartRenderingInfo();
		BufferedImage img = c.createBufferedImage(w, h, BufferedImage.TYPE_INT_RGB, info);
		plot = p;
		area = info.getPlotInfo().getDataArea();
		return img;
	}

	// the seconds at an x position of the last draw
	Double seconds(int px) {
		if (plot == null) return null;
		return plot.getDomainAxis().java2DToValue(px, area, plot.getDomainAxisEdge());
	}

	public void mouseDown(int x, int y) {
		downAt = seconds(x);
	}

	// a drag of more than a few pixels zooms to the seconds between press and release
	public void mouseUp(int x, int y) {
		Double upAt = seconds(x);
		if (downAt != null && upAt != null) {
			double a = Math.min(downAt, upAt), b = Math.max(downAt, upAt);
			if (plot.getDomainAxis().lengthToJava2D(b - a, area, plot.getDomainAxisEdge()) > 3)
				zoom = new Range(a, b);
		}
		downAt = null;
	}

	public void resetZoom() {
		zoom = null;
	}

	/**
	 * Finds the dataset whose line passes within 8 pixels of the mouse in the last draw. Returns
	 * true when that changed closestDataset.
	 */
	public boolean mouseOver(int x, int y) {
		int closest = -1;
		if (plot != null && area.contains(x, y)) {
			double best = 8;
			for (int i = 0; i < datasets.size(); i++) {
				dataset d = datasets.get(i);
				double lx = 0, ly = 0;
				for (int j = 0; j < d.xs.size(); j++) {
					double px = plot.getDomainAxis().valueToJava2D((double) d.xs.get(j) * interval, area, plot.getDomainAxisEdge());
					double py = plot.getRangeAxis().valueToJava2D(d.ys.get(j), area, plot.getRangeAxisEdge());
					double dist = j == 0 ? Math.hypot(px - x, py - y) : Line2D.ptSegDist(lx, ly, px, py, x, y);
					if (dist <= best) {
						best = dist;
						closest = i;
					}
					lx = px;
					ly = py;
				}
			}
		}
		boolean changed = closest != closestDataset;
		closestDataset = closest;
		return changed;
	}
}
