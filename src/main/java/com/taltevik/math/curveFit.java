/*
 * Fits one rate parameter a so that time falls as maxTime / a^(temp - minTemp), where minTemp is
 * the smallest key and maxTime the largest value of the user's temperature-to-time map. The
 * constructor first scans the map to set those two fields, which the inner Function reads, so they
 * must be set before fitting. It then adds each user point with weight 1000 and one derived point
 * with weight 1 from calcPredictedTempForOneMinute, solves FunctionFitter's least-squares problem
 * and stores the fitted a in ret.
 */
package com.taltevik.math;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.math3.analysis.ParametricUnivariateFunction;
import org.apache.commons.math3.fitting.AbstractCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresBuilder;
import org.apache.commons.math3.fitting.leastsquares.LeastSquaresProblem;
import org.apache.commons.math3.linear.DiagonalMatrix;

public class curveFit {
	  
	/**
	 * These start at the opposite extreme so the first key or value replaces them; with an empty
	 * map they keep these values.
	 */
	double minTemp=Integer.MAX_VALUE;
    double maxTime=Integer.MIN_VALUE;
    
    public double ret;
    
    //raises the temperature in 1 degree steps until the predicted time drops to 1.1 or below; returns {time, temp}
    double[] calcPredictedTempForOneMinute(double onePointCoeff,double temp,double time) {
    	double[] ret=new double[2];
    	ret[0]=2;
    	ret[1]=temp;
    	
    	// ret[0] starts at 2, so the body runs at least once even when time is already 1.1 or
    	// less; the float cast rounds the factor 1/onePointCoeff^dT to single precision.
    	while(ret[0]>1.1) {
    		double dT=ret[1]-temp;
    		// Each degree divides the time by onePointCoeff. For 1.024 and time 3, the loop stops
    		// after 43 steps, since 1.024^43 is about 2.77 and 3/2.77 is about 1.08.
    		ret[0]=(float)(1/Math.pow(onePointCoeff,dT))*time;
    		if (ret[0]>1.1) {
    			ret[1]+=1;
    		}
    	}
    	
    	return ret;
    }
	
	public curveFit(HashMap<Double,Double> userPoints,double onePointCoeff) {
		FunctionFitter fitter=new FunctionFitter() ;
		ArrayList<WeightedObservedPoint> points=new ArrayList<WeightedObservedPoint>();
		
		for(final Double key : userPoints.keySet()) {
			System.out.println("values:"+key+"="+userPoints.get(key));
			if (key<minTemp) minTemp=key;
			if (userPoints.get(key)>maxTime) maxTime=userPoints.get(key);
		}
		
		System.out.println("minTemp:"+minTemp+" maxTime:"+maxTime);
		for(final Double key : userPoints.keySet()) {
			// Measured points get weight 1000 and derived points weight 1, so the fit mostly
			// follows the user's data.
			points.add(new WeightedObservedPoint(1000,key,userPoints.get(key)));
			double[] oneMinute=calcPredictedTempForOneMinute(onePointCoeff,key,userPoints.get(key));
			points.add(new WeightedObservedPoint(1,oneMinute[1],oneMinute[0]));
		}
		
		double[] coeffs=fitter.fit(points);
		
		ret=coeffs[0];
	}
	
	  class Function implements ParametricUnivariateFunction {
	        public double value(double t, double... parameters) {
	            // This equals maxTime at t = minTemp; with a = 1.024 and t = minTemp + 10 it gives
	            // maxTime / 1.268.
	            return (1.0 / Math.pow(parameters[0], t - minTemp)) * (maxTime);
	        }

	        public double[] gradient(double t, double... parameters) {
	            double a = parameters[0];
	            // This is the derivative of maxTime * a^(minTemp - t) with respect to a, which is
	            // the single Jacobian column.
	            return new double[]{(maxTime) * (minTemp - t) * Math.pow(a, -t + minTemp - 1)};
	        }
	  }

	public class FunctionFitter extends AbstractCurveFitter {
		 
		 protected LeastSquaresProblem getProblem(Collection<WeightedObservedPoint> points) {
		     final int len = points.size();
		     final double[] target = new double[len];
		     final double[] weights = new double[len];
		 
		     // At a = 1 the model is flat at maxTime, but the gradient maxTime * (minTemp - t) is
		     // nonzero away from minTemp, so the search can move.
		     final double[] initialGuess = { 1.0 };
		 
		     int i = 0;
		     for(WeightedObservedPoint point : points) {
		         // Targets and weights follow the collection's iteration order, the same order
		         // TheoreticalValuesFunction uses over points.
		         target[i] = point.getY();
		         weights[i] = point.getWeight();
		         i += 1;
		     }
		 
		     final AbstractCurveFitter.TheoreticalValuesFunction model = new AbstractCurveFitter.TheoreticalValuesFunction(new Function(), points);
		 
		     return new LeastSquaresBuilder().
		         maxEvaluations(Integer.MAX_VALUE).
		         maxIterations(Integer.MAX_VALUE).
		         start(initialGuess).
		         target(target).
		         weight(new DiagonalMatrix(weights)).
		         model(model.getModelFunction(), model.getModelFunctionJacobian()).
		         build();
		 }
		}
	}
