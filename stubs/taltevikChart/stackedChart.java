// Stands in for the outside chart library the report charts were drawn with; the drawing is
// handed on to JFreeChart.
package taltevikChart;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StackedXYAreaRenderer2;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYSeries;

// Layers stacked on each other, the first dataset added at the bottom. Colours are read when
// drawing.
public class stackedChart extends chart {

	public stackedChart(String title, String xLabel, String yLabel, boolean time) {
		super(title, xLabel, yLabel, time);
	}

	XYPlot plot(int fontSize) {
		DefaultTableXYDataset table = new DefaultTableXYDataset();
		StackedXYAreaRenderer2 ren = new StackedXYAreaRenderer2();
		for (int i = 0; i < datasets.size(); i++) {
			dataset d = datasets.get(i);
			XYSeries s = new XYSeries(new key(d.name, i), true, false);
			for (int j = 0; j < d.xs.size(); j++) {
				Double v = value(d.rs.get(j));
				if (v != null)
					s.addOrUpdate((double) d.xs.get(j), v.doubleValue());
			}
			table.addSeries(s);
			ren.setSeriesPaint(i, d.color);
		}
		return new XYPlot(table, xAxis(), new NumberAxis(yTitle()), ren);
	}

	// a layer's top: the layers below of the same sign at that x, plus its own value
	double drawnY(int i, long x, double y) {
		for (int k = 0; k < i; k++) {
			dataset d = datasets.get(k);
			int j = d.xs.lastIndexOf(x);
			Double v = j < 0 ? null : value(d.rs.get(j));
			if (v != null && (v >= 0) == (y >= 0))
				y += v;
		}
		return y;
	}
}
