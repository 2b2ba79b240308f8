/*
 * Renders a surface trace in memory as a JPEG line chart that plots the filtered roughness
 * together with the mean-centred raw trace. Grey bands cover the discarded length at both ends,
 * and black vertical lines mark the traceLines positions. Sample indices become millimetres on x
 * and heights become micrometres on y. The JPEG bytes, at the given width and height, are returned
 * as a stream.
 */
package com.taltevik.sdf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLabelLocation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleInsets;

public class chart2d{

	/**
	 * This factor is applied after zScale so that heights plot in micrometres, matching the range
	 * axis label.
	 */
	static int tenE6 = 1000000;

	public static ByteArrayInputStream fromTrace(sample data, int w, int h, Boolean print){

	    XYSeries roughnessSet = new XYSeries("Filtered");
	    for(int i = 0; i < data.traceRoughness.length; i++){
	    	// x is i times tracePixelWidth times 1000, so with a pixel width of 0.0001 sample 50
	    	// sits at 5 mm.
	    	roughnessSet.add(i * data.tracePixelWidth * 1000, data.traceRoughness[i] * data.zScale * tenE6);
	    }

	    XYSeries interpolatedSet = new XYSeries("Raw");
	    for(int i = 0; i < data.traceData.length; i++){
	    	int mean = data.getMean(data.traceData); //mean height is zero, not middle of possible range
	    	interpolatedSet.add(i * data.tracePixelWidth * 1000, (data.traceData[i] - mean) * data.zScale * tenE6);
	    }
	    
	    XYSeriesCollection dataset = new XYSeriesCollection();

		// The bounds across both series set the fixed y range further down.
		double min = Math.min(roughnessSet.getMinY(), interpolatedSet.getMinY());
		double max = Math.max(roughnessSet.getMaxY(), interpolatedSet.getMaxY());

		dataset.addSeries( roughnessSet );
		dataset.addSeries( interpolatedSet );
       
        JFreeChart xylineChart = ChartFactory.createXYLineChart("", "", "", dataset, PlotOrientation.VERTICAL, true, true, false);
       
        //margins
        xylineChart.getXYPlot().getDomainAxis().setUpperMargin(0);
       
        //axis
        ValueAxis domainAxis = xylineChart.getXYPlot().getDomainAxis();
        domainAxis.setLabel("mm");
        domainAxis.setLabelLocation(AxisLabelLocation.HIGH_END);
        domainAxis.setLabelFont(domainAxis.getTickLabelFont());
        domainAxis.setLabelInsets(new RectangleInsets(0,0,0,0));
       
        ValueAxis rangeAxis = xylineChart.getXYPlot().getRangeAxis();
        rangeAxis.setLabel("\u00B5m");
        rangeAxis.setLabelAngle(Math.PI/2);
        rangeAxis.setLabelLocation(AxisLabelLocation.HIGH_END);
        rangeAxis.setLabelFont(domainAxis.getTickLabelFont());
        rangeAxis.setLabelInsets(new RectangleInsets(0,0,0,0));
        rangeAxis.setAutoRange(true);

		//make every plot look good
		double percentMargin = .20;
		double extraForFlatLineCase = .1;
		// Pads the combined range by 20% each way; with min -2 and max 3, the span is 5 and the
		// range runs from -3 to 4. A flat trace has max equal to min, so both ends coincide and
		// the top is raised by 0.1 to keep the range non-empty.
		double mouseFrom = max + (max-min)*percentMargin;
		double mouseTo = min - (max-min)*percentMargin;
		if(mouseFrom==mouseTo){
			mouseFrom = mouseTo+extraForFlatLineCase;
		}
		// Setting an explicit range switches off the auto range requested above, so the padded
		// bounds are the ones used.
		rangeAxis.setRange(mouseTo,mouseFrom);
		if(print) xylineChart.getXYPlot().setBackgroundPaint(Color.WHITE);

		
       
        //add greys
		float discard = ( data.discard * data.longCutoff ) / 1000f;
		System.out.println("discard:" + discard );

		IntervalMarker im;
        im = new IntervalMarker(0,discard);
        im.setPaint(Color.LIGHT_GRAY);
        im.setOutlinePaint(null);
        xylineChart.getXYPlot().addDomainMarker(im);
       
        // end is the trace length, on the same millimetre scale as the x values.
        float end = (float) (data.traceData.length * data.tracePixelWidth * 1000);
		System.out.println("end:" + end );
        im = new IntervalMarker(end - discard,end);
        im.setPaint(Color.LIGHT_GRAY);
        im.setOutlinePaint(null);
        xylineChart.getXYPlot().addDomainMarker(im);

        //corrected trace
		if(data.traceLines != null) for( int i : data.traceLines){
	        Marker m =  new ValueMarker(i * data.tracePixelWidth * 1000, Color.BLACK, new BasicStroke(1f));          
	        xylineChart.getXYPlot().addDomainMarker(m);
	
		}
       
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // On IOException the stack trace is printed and the returned stream holds only the
            // bytes already written, possibly none.
            ChartUtilities.writeChartAsJPEG(baos, xylineChart,w,h);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ByteArrayInputStream( baos.toByteArray() ) ;
    }
}
