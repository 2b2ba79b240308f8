// Stands in for the outside chart library the report charts were drawn with; the drawing is
// handed on to JFreeChart.
package taltevikChart;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.statistics.HistogramDataset;

// Bars of how many values fall in each band. The values run up the chart (labelled yLabel) and
// the counts across it (labelled xLabel), so the lines added lie across the bars.
public class histogram extends chart {

	public histogram(String title, String xLabel, String yLabel) {
		super(title, xLabel, yLabel, false);
	}

	XYPlot plot(int fontSize) {
		HistogramDataset hd = new HistogramDataset();
		XYBarRenderer ren = new XYBarRenderer();
		ren.setBarPainter(new StandardXYBarPainter());
		ren.setShadowVisible(false);
		ren.setDrawBarOutline(true);
		for (int i = 0; i < datasets.size(); i++) {
			dataset d = datasets.get(i);
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for (double v : d.values) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			// all values alike: one band around them
			if (min == max) {
				min -= 0.5;
				max += 0.5;
			}
			// Sturges' rule: 1 + log2(n) bands
			int bins = (int) Math.ceil(Math.log(d.values.length) / Math.log(2)) + 1;
			hd.addSeries(new key(d.name, i), d.values, bins, min, max);
			ren.setSeriesPaint(i, d.color);
		}
		NumberAxis values = new NumberAxis(yTitle());
		values.setAutoRangeIncludesZero(false);
		NumberAxis counts = new NumberAxis(xLabel);
		counts.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		XYPlot p = new XYPlot(hd, values, counts, ren);
		p.setOrientation(PlotOrientation.HORIZONTAL);
		return p;
	}

	boolean valuesOnDomain() {
		return true;
	}
}
