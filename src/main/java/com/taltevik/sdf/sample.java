/*
 * Computes surface-texture parameters from a grid of integer heights. rtr_filter_image drives the
 * run. It copies data into waviness and optionally smooths it with a short-cutoff Gaussian. It
 * then approximates a long-cutoff Gaussian with three box blurs, takes roughness as the
 * difference, and derives the areal S parameters. It then extracts one line chosen by traceMode,
 * filters it the same way and computes the profile R parameters and Rpc. The filter routines share
 * the 2D arrays and the trace arrays as fields, and a traceCalc flag selects which set they work
 * on. The constructor sizes the arrays, and the cutoffs, discard and trace mode must be set before
 * rtr_filter_image is called.
 */
package com.taltevik.sdf;

import java.util.ArrayList;
import java.util.Arrays;

public class sample {
	
	/**
	 * Size of the label tables in rtr_label and rtr_peak_detect_16; label 0 is background and
	 * labelling gives up with -1 once the next label reaches MAX_LABELS-1.
	 */
	static final int MAX_LABELS = 4096;
	/**
	 * When true, the filter and parameter routines print intermediate values to standard output.
	 */
	boolean debug = true;
	
	/**
	 * Raw heights, allocated dataWidth by dataHeight in the constructor; setData replaces the
	 * outer array.
	 */
	public int[][] data;
	public int dataWidth;
	public int dataHeight;
	/**
	 * Treated as metres: times 1000 gives millimetres for Spd, and times tenE6 gives the units the
	 * cutoffs are expressed in.
	 */
	public double dataPixelWidth;
	
	/**
	 * Low-pass result of the filters; roughness is the short-filtered surface minus this.
	 */
	public int[][] waviness;
	public int[][] roughness;
	/**
	 * Roughness shifted up so its minimum is zero, or a copy of waviness when there is no long
	 * cutoff; null until rtr_filter_image runs.
	 */
	public int[][] display;
	
	/**
	 * Profile parameters from the filtered trace; every height-based value is the integer height
	 * times 0.01.
	 */
	double Ra;
	double Rq;
	double Rz;
	double Rp;
	double Rv;
	double Rt;
	double Rpc;
	/**
	 * Areal parameters over the roughness map inside the discard border, set by
	 * rtr_calc_3d_parameters.
	 */
	double Sa;
	double Sq;
	double Sz;
	double Sp;
	double Sv;
	double Spd;
	double Sdq;
	
	/**
	 * Sample spacing along the trace; generateTrace sets it to dataPixelWidth, or to sqrt(2) times
	 * that for the diagonal modes, because neighbouring diagonal samples are that far apart.
	 */
	public double tracePixelWidth;

	/**
	 * Raw heights along the trace line; traceWaviness and traceRoughness hold the filtered and
	 * residual profiles of the same length.
	 */
	public int[] traceData;
	public int[] traceWaviness;
	public int[] traceRoughness; 

	/**
	 * Passed as the traceCalc flag, so true makes a filter work on traceWaviness and false on the
	 * 2D waviness.
	 */
	public boolean trace = true;
	public boolean surface = false;

	
	
	// trace line used by generateTrace; 0 - no trace
	private int traceMode = 0;
	
	public double zScale;
	
	// marks pixels on the trace line and in the discarded border
	public boolean[][] traceMap;
	/**
	 * rtr_filter_image reallocates both maps on every run, so marks from an earlier mode or offset
	 * do not remain.
	 */
	public boolean[][] discardMap;
	
	/**
	 * Fraction of one long cutoff trimmed from each edge: with longCutoff 800 and 800 pixels per
	 * cutoff, discard 0.1 gives 80 pixels.
	 */
	public float discard;
	
	/**
	 * Cutoff lengths in the same units as pixel width times tenE6; zero skips that filter stage.
	 */
	public int shortCutoff;
	public int longCutoff;
	
	/**
	 * Both set by rtr_calc_2d_parameters: usable points times spacing, and the number of whole
	 * cutoff lengths that fit in it.
	 */
	public float evaluation_len;
	public int num_samples;
	
	/**
	 * Start index of the first sampling length followed by the end index of each, so num_samples +
	 * 1 entries.
	 */
	public ArrayList<Integer> traceLines;
	/**
	 * Shifts the trace line away from the centre in modes 1 and 2.
	 */
	public int traceOffset;
	
	/**
	 * Half-height of the Rpc counting band in output units; it is multiplied by 100 to reach raw
	 * heights, so 0.5 gives ±50.
	 */
	public float c1 = 0.5f;
	
	/**
	 * Turns pixel width into cutoff units before the two are divided.
	 */
	static int tenE6 = 1000000;
	
	public void setc1(String input){
		try{
			// A string that does not parse, or a null one, throws; the stack trace is printed and
			// c1 keeps its previous value.
			this.c1 = Float.valueOf(input);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// print the data dimensions
	public void print()
	{
		System.out.println("---DATA----");
		System.out.println("dataSize:" + dataWidth + "," + dataHeight);
		System.out.println("Pixel Width:" + dataPixelWidth);
		System.out.println("----");
		
	}
	
	// objects are fixed size
	public sample(int w, int h, double m, double z)
	{
		// Array sizes are fixed here and never change with later calls.
		dataWidth = w;
		dataHeight = h;
		dataPixelWidth = m;
		zScale = z;
		longCutoff = 0;
		shortCutoff = 0;
		
		data = new int[dataWidth][dataHeight];
		waviness = new int[dataWidth][dataHeight];
		roughness = new int[dataWidth][dataHeight];
		traceMap = new boolean[dataWidth][dataHeight];
		discardMap = new boolean[dataWidth][dataHeight];
		
		
		// for trace
		traceData = new int[dataWidth];
		traceWaviness = new int[dataWidth];
		traceRoughness = new int[dataWidth];
	}
	
	// get the surface min value
	public int getSurfaceMin()
	{
		// Seeded with the first element, so at least one pixel is needed; before rtr_filter_image
		// the roughness map is all zeros.
		int ret = roughness[0][0];
		for (int x = 0; x < dataWidth; x++)
		{
			for (int y = 0; y < dataHeight; y++)
			{
				ret = Math.min(roughness[x][y], ret);
			}
		}
		return ret;
	}
	
	// get the surface max value
	public int getSurfaceMax()
	{
		int ret = roughness[0][0];
		for (int x = 0; x < dataWidth; x++)
		{
			for (int y = 0; y < dataHeight; y++)
			{
				ret = Math.max(roughness[x][y], ret);
			}
		}
		return ret;
	}
	
	/**
	 * Returns the live array, so changes made by the caller alter the data that is filtered.
	 */
	public int[][] getData() { return data;}
	
	// --------------FILTERING RELATED ROUTINES--------------
	//3 pass and gaussian filtering
	
	void rtr_filter_gaussian_box(float sigma, int n, boolean traceCalc)
	{
		
		// Box passes of width w1 and wu are chosen so that n of them together match the variance
		// of a Gaussian with this sigma.
		float wIdeal; // ideal averaging filter width
		int m; // no. of times small filter will be applied. (information for large filter can be obtained from small filter's data
		int w1; // width of small filter
		int wu; // width of large filter. note that wu is always odd.

		// 1 - compute filter width
		wIdeal = (float) ((Math.sqrt((12.f * sigma * sigma / n) + 1.f)));
		// Example: sigma 10 and n 3 give sqrt(401) ≈ 20.02, so w1 is 20, made odd to 19, and wu is
		// 21.
		w1 = (int) (wIdeal);
		if (w1 % 2 == 0) // if w1 is not odd, subtract to make it odd. 
			w1 -= 1;
		wu = w1 + 2;

		// Number of passes at the smaller width that makes the summed variance closest to sigma²;
		// for the example this is (1200 − 1083 − 228 − 9) / −80 + 0.5 = 2.0, so two passes of 19
		// and one of 21.
		m = (int) (((12.f * sigma * sigma) - (n * w1 * w1) - (4 * n * w1) - (3 * n)) / (-4 * w1 - 4) + (0.5));

		if (debug)
			System.out.printf("size s: %d size l: %d number small: %d\n", w1, wu, m);

		// 2 - apply filters
		if (m != 0)
			rtr_filter_box_16(m, w1 / 2, traceCalc);

		// A stage with zero passes is skipped; the radius is half the odd width, so 19 gives 9 and
		// 21 gives 10.
		if (n - m != 0)
			rtr_filter_box_16(n - m, wu / 2, traceCalc);
	}

	void rtr_filter_box_16(int iterations, int radius, boolean traceCalc)
	{
		
		// Holds the transposed image, so the second set of row blurs runs along the other axis.
		int[][] temp = new int[dataWidth][dataHeight];
		// down this, then over that
		if (!traceCalc) {
			// Blurs each row the requested number of times, then copies it into temp transposed.
			for (int i = 0; i < dataHeight; i++) {
				for (int k = 0; k < iterations; k++)
					blur_scanline(waviness, i, dataWidth, radius);

				for (int j = 0; j < dataWidth; j++)
					temp[j][i] = waviness[i][j];
			}
			// Blurs the transposed rows and copies them back transposed, which restores the
			// original orientation.
			for (int i = 0; i < dataHeight; i++) {
				for (int k = 0; k < iterations; k++)
					blur_scanline(temp, i, dataWidth, radius);

				for (int j = 0; j < dataWidth; j++)
					waviness[j][i] = temp[i][j];
			}
		} else {

			// The trace is one-dimensional, so only repeated passes along its length are needed.
			for (int k = 0; k < iterations; k++)
				blur_scanline(traceWaviness, dataWidth, radius);

		}
	}

	
	//blur the scan line
	//assumes square arrays)
	void blur_scanline(int[][] src, int lineNumber, int length, int radius)
	{
		
		// Number of samples currently in sum; it grows at the left edge and shrinks at the right,
		// so edge outputs average only the samples that exist.
		int usable_pixel = 0;
		int j;
		int[] temp = new int[length];

		int sum = 0;

		// Primes the sum with the first radius samples; the line must hold at least 2·radius + 1
		// samples or the edge loops index past its end.
		for (j = 0; j < radius; j++) {
			usable_pixel++;
			sum += src[lineNumber][j];
		}

		// Left edge: each step adds one sample on the right; with radius 2, temp[0] averages
		// samples 0..2 and temp[2] averages 0..4.
		for (j = 0; j <= radius; j++) {
			sum += src[lineNumber][j + radius];
			usable_pixel++;
			temp[j] = sum / usable_pixel;
		}

		// Middle: the window slides with a fixed count of 2·radius + 1; integer division truncates
		// toward zero.
		for (j = radius + 1; j < (length - radius); j++) {
			sum += src[lineNumber][j + radius];
			sum -= src[lineNumber][j - (radius + 1)];
			temp[j] = sum / usable_pixel;
		}

		// Right edge: samples leave on the left and none enter, so the divisor drops by one per
		// step.
		for (j = (length - radius); j < length; j++) {
			sum -= src[lineNumber][j - (radius + 1)];
			usable_pixel--;
			temp[j] = sum / usable_pixel;
		}

		// Written back only after the whole line is done, so every output uses unblurred inputs.
		for (j = 0; j < length; j++)
			src[lineNumber][j] = temp[j];

	}

	// blur the scan line, used in filtering trace
	void blur_scanline(int[] src, int length, int radius)
	{
		// Same sliding-window average as the 2D version, applied to a single array.
		int usable_pixel = 0;
		int j;
		int[] temp = new int[length];

		int sum = 0;

		for (j = 0; j < radius; j++) {
			usable_pixel++;
			sum += src[j];
		}

		for (j = 0; j <= radius; j++) {
			sum += src[j + radius];
			usable_pixel++;
			temp[j] = sum / usable_pixel;
		}

		for (j = radius + 1; j < (length - radius); j++) {
			sum += src[j + radius];
			sum -= src[j - (radius + 1)];
			temp[j] = sum / usable_pixel;
		}

		for (j = (length - radius); j < length; j++) {
			sum -= src[j - (radius + 1)];
			usable_pixel--;
			temp[j] = sum / usable_pixel;
		}

		for (j = 0; j < length; j++)
			src[j] = temp[j];

	}
	
	//---------PUBLIC CALLS------------
	
	public void setData(int[][]d)
	{
		// Copies only the outer array; the rows stay shared with the caller, and their size must
		// match the constructor dimensions because every loop uses dataWidth and dataHeight.
		data = Arrays.copyOf(d, d.length);
	}
	
	public void setLongCutoff(int c)
	{	
		longCutoff = c;
		
	}
	public void setShortCutoff(int c)
	{
		shortCutoff = c;
	}
	
	void rtr_filter_image()
	{	
		// The long cutoff sets the discard border for the areal parameters.
		int cutoff = longCutoff;
		int startMean;

		float s_sigma;
		float l_sigma;

		// Prints the time since the previous call to time and restarts the clock.
		time("Start");

		long meanSum = 0;

		waviness = new int[dataWidth][dataHeight];

		//Waviness == Data
		for (int j = 0; j < dataHeight; j++) {
			for (int i = 0; i < dataWidth; i++) {
				waviness[j][i] = data[j][i];
				meanSum += data[j][i];
			}
		}

		// data mean, assuming a 1024x1024 image
		startMean = (int) (meanSum / (1024 * 1024));
		
		if (debug)
			System.out.println("startMean:" + startMean);
		
		//Convert from pixel cutoff to sigma (in pixels)
		s_sigma = (float) (Math.sqrt(2. * Math.log(2)) / (2. * Math.PI * ((dataPixelWidth * tenE6) / shortCutoff)));
		l_sigma = (float) (Math.sqrt(2. * Math.log(2)) / (2. * Math.PI * ((dataPixelWidth * tenE6) / longCutoff)));

		// Removes short wavelengths first, so roughness excludes them as well.
		if (shortCutoff != 0)
			rtr_filter_gaussian(s_sigma, surface);

		System.out.println("Small Sigma:" + s_sigma);
		System.out.println("Large Sigma:" + l_sigma);
		
		
		if (longCutoff > 0) {

			// Keeps the short-filtered surface, because the box filter overwrites waviness.
			int[][] temp = new int[dataWidth][dataHeight];

			// temp = wav
			for (int j = 0; j < dataHeight; j++) {
				for (int i = 0; i < dataWidth; i++)
					temp[j][i] = waviness[j][i];
			}
			
			// Three box passes stand in for the long Gaussian.
			rtr_filter_gaussian_box(l_sigma, 3, surface);

			// rough = temp - wav
			int min = roughness[0][0];
			// Roughness is what the long filter removed; its minimum is tracked for the display
			// offset.
			for (int j = 0; j < dataHeight; j++) {
				for (int i = 0; i < dataWidth; i++) {
					roughness[j][i] = temp[j][i] - waviness[j][i];

					min = Math.min(min, roughness[j][i]);
				}
			}

			// Shifts display so that its lowest value is zero, e.g. a minimum of −37 adds 37
			// everywhere; non-negative minima add nothing.
			min = ((min < 0) ? Math.abs(min) : 0);
			display = new int[dataWidth][dataHeight];

			for (int j = 0; j < dataHeight; j++) {
				for (int i = 0; i < dataWidth; i++) {
					display[j][i] = roughness[j][i] + min;

					if (display[j][i] < 0) {
						System.out.println("error below 0");
					}
				}
			}

		} else {

			// With no long cutoff, roughness and display are the surface after any short
			// filtering.
			display = new int[dataWidth][dataHeight];
			for (int j = 0; j < dataHeight; j++) {
				for (int i = 0; i < dataWidth; i++) {
					display[j][i] = waviness[j][i];
					roughness[j][i] = waviness[j][i];
				}
			}

		}

		time("Filter");
		
		// Needs roughness complete, and it also runs peak labelling.
		rtr_calc_3d_parameters(cutoff);

		time("Calculations");
		
		// -------filterTrace--------
		
		traceMap = new boolean[dataWidth][dataHeight];
		discardMap = new boolean[dataWidth][dataHeight];
		
		// Fills traceData and traceMap and sets tracePixelWidth, which rtr_filter_data and the
		// lines below read.
		generateTrace(traceMode);
		rtr_filter_data((float) (tracePixelWidth));
		
		// Border in trace samples, which can differ from the 2D border when tracePixelWidth is
		// stretched by sqrt(2).
		int discardPixels = (int) (((double) longCutoff / (tracePixelWidth * tenE6)) * discard);
		rtr_calc_2d_parameters(discardPixels, longCutoff, (float) tracePixelWidth * tenE6, dataWidth);
		// A negative return means no usable points and is clamped to zero below.
		Rpc = rtr_calc_rpc(discardPixels, longCutoff, (float) tracePixelWidth * tenE6, c1, dataWidth);
		
		if (Rpc < 0)
			Rpc = 0;
		
		if (debug)
			System.out.printf("2d\n Ra: %f\n Rq: %f\n Rz: %f\n Rp: %f\n Rv: %f\n Rt %f\n Rpc %f\n", Ra,
					Rq, Rz, Rp, Rv, Rt, Rpc);
		
		time("2d");
		
		// Recomputed with the grid spacing for the 2D discard map.
		discardPixels = (int) (((double) longCutoff / (dataPixelWidth * tenE6)) * discard);

		for (int x = 0; x < dataWidth; x++)
		{
			for (int y = 0; y < dataHeight; y++)
			{
				// With a width of 1024 and discardPixels 80, columns 0–79 and 945–1023 are marked;
				// with discardPixels 0 the comparisons are never true and nothing is marked.
				if (x < discardPixels || x > dataWidth - discardPixels || y < discardPixels || y > dataHeight - discardPixels)
				{
					discardMap[x][y] = true;
				}
			}
		}
		
		
		
	}

	void rtr_calc_3d_parameters(int cutoff) {
		long sum_a = 0;

		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;

		// Width of the border left out of every sum and extreme below.
		int discardPixels = (int) (((double) cutoff / (dataPixelWidth * tenE6)) * discard);

		for (int j = discardPixels; j < (dataWidth - discardPixels); j++) {
			for (int i = discardPixels; i < (dataHeight - discardPixels); i++) {

				sum_a += roughness[j][i];

				if (roughness[j][i] > max)
					max = roughness[j][i];
				if (roughness[j][i] < min)
					min = roughness[j][i];

			}
		}

		// Integer mean of the inner area, truncated toward zero.
		int mean = (int) (sum_a / ((dataWidth - (2 * discardPixels)) * (dataHeight - (2 * discardPixels))));

		sum_a = 0;
		long sum_q = 0;

		for (int j = discardPixels; j < (dataWidth - discardPixels); j++) {
			for (int i = discardPixels; i < (dataHeight - discardPixels); i++) {

				// temp * temp is int arithmetic, so deviations must stay below 46341 in magnitude
				// for the square to fit before it is added to the long.
				int temp = roughness[j][i] - mean;

				sum_a += Math.abs(temp);
				sum_q += temp * temp;
			}
		}

		// Mean absolute and root-mean-square deviation from the mean, scaled by 0.01.
		Sa = (double) sum_a / ((dataWidth - (2 * discardPixels)) * (dataHeight - (2 * discardPixels))) * 0.01;
		Sq = Math.sqrt((double) sum_q / ((dataWidth - (2 * discardPixels)) * (dataHeight - (2 * discardPixels)))) * 0.01;

		// Example: mean 200, maximum 500 and minimum −100 give Sp 3.0, Sv 3.0 and Sz 6.0.
		Sp = (float) (max - mean) * 0.01;
		Sv = (float) (min - mean) * -0.01;
		Sz = Sp + Sv;

		// Negative codes from label overflow are counted as zero peaks.
		int pc = rtr_peak_detect_16();
		if (pc < 0) {
			pc = 0;
		}

		// peaks per mm2
		Spd = pc
				/ (((dataWidth - (discardPixels * 2)) * (dataPixelWidth * 1000))
						* ((dataHeight - (discardPixels * 2)) * (dataPixelWidth * 1000)));

		Sdq = calcSdq(cutoff);

		if (debug)
			System.out.printf("3d\n Spd %f\n Sa: %f\n Sq: %f\n Sz: %f\n Sp: %f\n Sv: %f\n Sdq: %f\n", Spd, Sa, Sq, Sz,
					Sp, Sv, Sdq);
		if (debug)
			System.out.printf("peak count %d\n", pc);

	}

	private double calcSdq(int cutoff) {
		int discardPixels = (int) (((double) cutoff / (dataPixelWidth * tenE6)) * discard);
		// first find dzx and dzy per
		// ISO 25178-2

		double sum = 0.0;
		double dzx, dzy;
		
		// Sample spacing in cutoff units.
		double dxdz = dataPixelWidth * tenE6;
		// the surface derivative is assumed constant at its end points
		for (int j = discardPixels; j < (dataWidth - discardPixels - 1); j++) {
			for (int i = discardPixels; i < (dataHeight - discardPixels - 1); i++) {
				// Forward differences along each axis; the upper bound of each loop stops one
				// short, so the last row and column have no neighbour to read.
				dzy = (roughness[i + 1][j] - roughness[i][j]) / dxdz;
				dzx = (roughness[i][j + 1] - roughness[i][j]) / dxdz;
				// Multiplying by dxdz² undoes the divisions, so s is just the sum of the squared
				// raw height steps.
				double s = (Math.pow(dzy, 2) + Math.pow(dzx, 2)) * dxdz * dxdz;
				sum += s;
			}
		}
		// The area in squared spacing units, so sum / A is the mean squared step divided by
		// spacing², which is the squared slope.
		double Y = ( dataWidth - (discardPixels * 2)) * dxdz;
		double X = ( dataHeight - (discardPixels * 2)) * dxdz;
		
		double A = X * Y;
		
		
		double rms_slope = Math.sqrt(sum / A);
		// Dividing by 100 matches the 0.01 height scale used by the other parameters.
		rms_slope = rms_slope / 100.0;
		// Returns the RMS slope as an angle in degrees, e.g. 0.0175 gives about 1.0°.
		return Math.atan(rms_slope) * 360.0 / (2.0 * Math.PI);

	}

	
	/**
	 * Shared by every instance; the first call measures from zero, so its figure is large.
	 */
	static long timestamp = 0;
	private static void time(String Location)
	{
		System.out.println(String.format("TIME taken by %s was %.2f" , 
				Location, (float)(System.nanoTime() - timestamp)/1e9f ));
		timestamp = System.nanoTime();
	}
	
	int rtr_peak_detect_16() {
		// Minimum region size: only labels with more than six pixels count as peaks.
		int mass = 6;
		long sum = 0;
		int[] label_count = new int[MAX_LABELS];
		int count = 0;

		int[] image8 = new int[dataWidth * dataHeight];
		int[] labeled = new int[dataWidth * dataHeight];

		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;

		// Mean and range over the whole map, border included.
		for (int i = 0; i < dataWidth * dataHeight; i++) {
			sum += roughness[i / dataWidth][i % dataWidth];
			if (roughness[i / dataWidth][i % dataWidth] > max)
				max = roughness[i / dataWidth][i % dataWidth];
			if (roughness[i / dataWidth][i % dataWidth] < min)
				min = roughness[i / dataWidth][i % dataWidth];

		}

		int mean = (int) (sum / (dataWidth * dataHeight));

		// Threshold is the mean plus 10% of the range, e.g. mean 0, minimum −400 and maximum 600
		// give 100.
		int thresh = (int) (mean + (((max - min) * 0.1)));

		for (int i = 0; i < dataWidth * dataHeight; i++) {
			if (roughness[i % dataWidth][i / dataWidth] > thresh)
				image8[i] = 255;
			else
				image8[i] = 0;
		}

		// The binary image is labelled into connected regions; a label overflow returns -1.
		int ret = rtr_label(labeled, image8);
		if (ret < 0)
			return -1;

		// Counts pixels per label; a label outside the table returns -2.
		for (int i = 0; i < dataWidth * dataHeight; i++) {
			if (labeled[i] >= MAX_LABELS) {
				return -2;
			} else {
				label_count[labeled[i]]++;
			}
		}

		// Starts at 1 to skip the background.
		for (int i = 1; i < MAX_LABELS; i++) {
			if (label_count[i] > mass) {
				count++;
			}
		}

		return count;
	}

	
	
	// Label object in image; these will be bounded by zero
	int rtr_label(int[] Target, int[] Source) {
		int num = 0;
		int label = 1;
		// Parent table: each label points to itself or to a smaller label that it was found to be
		// connected to.
		int[] labeltable = new int[MAX_LABELS];

		// Target may be reused, so it is cleared before labelling.
		for (int i = 0; i < (dataWidth * dataHeight); i++)
			Target[i] = 0;

		int discardPixels = (int) (((double) longCutoff / (dataPixelWidth * tenE6)) * discard);

		// Skips the discard border and also the first row, the first column and the last column,
		// so the neighbour reads below stay inside the image.
		for (int i = 1 + discardPixels; i < dataHeight - discardPixels; i++) {
			for (int j = 1 + discardPixels; j < (dataWidth - 1 - discardPixels); j++) {
				if (Source[((i) * dataWidth) + j] != 0) {
					// A foreground pixel with none of the four already-visited neighbours (up,
					// left, up-left, up-right) labelled starts a new region.
					if ((Target[(((i) - 1) * dataWidth) + j] == 0) && (Target[((i) * dataWidth) + (j - 1)] == 0)
							&& (Target[(((i) - 1) * dataWidth) + (j + 1)] == 0)
							&& (Target[(((i) - 1) * dataWidth) + (j - 1)] == 0)) {
						Target[((i) * dataWidth) + j] = label;
						labeltable[label] = label;
						if (label >= MAX_LABELS-1) {
							return -1;
						} else {
							label++;
						}
					} else {
						// MAX_LABELS-1 sits above every label that can be issued, so num ends as
						// the smallest non-zero neighbour label.
						num = MAX_LABELS-1;
						if ((num > Target[(((i) - 1) * dataWidth) + j]) && (Target[(((i) - 1) * dataWidth) + j] != 0))
							num = Target[(((i) - 1) * dataWidth) + j];
						if ((num > Target[((i) * dataWidth) + (j - 1)]) && (Target[((i) * dataWidth) + (j - 1)] != 0))
							num = Target[((i) * dataWidth) + (j - 1)];
						if ((num > Target[(((i) - 1) * dataWidth) + (j + 1)])
								&& (Target[(((i) - 1) * dataWidth) + (j + 1)] != 0))
							num = Target[(((i) - 1) * dataWidth) + (j + 1)];
						if ((num > Target[(((i) - 1) * dataWidth) + (j - 1)])
								&& (Target[(((i) - 1) * dataWidth) + (j - 1)] != 0))
							num = Target[(((i) - 1) * dataWidth) + (j - 1)];

						Target[(((i) * dataWidth) + j)] = num;

						// Joins every neighbour's region with num, so a U shape whose arms got
						// labels 1 and 2 has 2 pointing to 1 once the pixel joining them is seen.
						linkLabels(labeltable, Target[(((i) * dataWidth) + (j - 1))], num);
						linkLabels(labeltable, Target[(((i) - 1) * dataWidth) + j], num);
						linkLabels(labeltable, Target[(((i) - 1) * dataWidth) + (j + 1)], num);
						linkLabels(labeltable, Target[(((i) - 1) * dataWidth) + (j - 1)], num);

					}
				}
			}
		}

		// Second pass: each label is replaced by the root of its chain, and the index guard stops
		// walks that leave the table.
		for (int i = label - 1; i > 0; i--) {
			if (labeltable[i] != 0) {
				int index = i;
				while (labeltable[index] != index) {
					index = labeltable[index];
					if (index >= MAX_LABELS-1 || index < 0)
						return -1;
				}
				labeltable[i] = index;
			}
		}

		// Rewrites every labelled pixel with its root, so each region has a single label.
		for (int i = 0; i < dataHeight * dataWidth; i++) {
			if (Target[i] != 0) {
				Target[i] = labeltable[Target[i]];
			}
		}

		return 0;
	}

	// Joins two labels at their roots, the larger root pointing to the smaller, so a merge made
	// earlier is kept. Label 0 is background and is never joined.
	private static void linkLabels(int[] labeltable, int a, int b) {
		while (labeltable[a] != a)
			a = labeltable[a];
		while (labeltable[b] != b)
			b = labeltable[b];
		if (a != 0 && b != 0)
			labeltable[Math.max(a, b)] = Math.min(a, b);
	}

	// ------
	void rtr_filter_gaussian(float sigma, boolean traceCalc) {
		int W;		// kernel size
		
		// calculate size here
		W = (int) (sigma * 6) - 1;
		
		if (W % 2 == 0)		//should not be even
			W += 1;
		
		if (debug)
			System.out.printf("kernelSize: %d\n", W);
		
		float[] k = new float[W];
		float sum = 0.0f;

		
		//generate the kernel
		float mean = W / 2;

		// Gaussian weights centred on index W/2; their sum is printed but they are not normalised
		// here.
		for (int x = 0; x < W; x++) {
			k[x] = (float) (1.0 / (Math.sqrt(2.0 * Math.PI) * sigma)
					* Math.exp(-0.5 * (x - mean) * (x - mean) / (sigma * sigma)));

			sum += k[x];
		}

		if (debug)
			System.out.printf("kernel sum %f\n", sum);
		
		//kernel generated
		sum = 0.0f;
		// Each output is divided by the weights that actually fell inside the data, so edges use a
		// partial kernel and no padding.
		float divisorSum = 0.0f;

		// W now holds the kernel radius, 7 for a width of 15.
		W /= 2;
		
		if (!traceCalc) {
			//Filter the data
			int[][] temp = new int[dataWidth][dataHeight];

			if (debug)
				System.out.printf("starting horizontal pass\n");

			//horizontal pass
			for (int j = 0; j < dataHeight; j++) {
				// Horizontal pass; results are stored transposed in temp.
				for (int i = 0; i < dataWidth; i++) {
					sum = 0.0f;
					divisorSum = 0.0f;
					for (int a = -W; a < (W + 1); a++) {
						if ((i + a) >= 0 && (i + a) < dataWidth) {
							sum += waviness[j][i + a] * k[a + W];
							divisorSum += k[a + W];
						}
					}

					// Adding 0.5 and truncating rounds non-negative values to nearest, while the
					// cast truncates toward zero for negative ones, so −2.3 becomes −1.
					temp[i][j] = (int) ((sum / divisorSum) + 0.5);
				}
			}

			//vertical pass
			for (int j = 0; j < dataHeight; j++) {
				// Running along i again reads the transposed temp, so this pass smooths the other
				// axis and writes back in the original orientation.
				for (int i = 0; i < dataWidth; i++) {
					sum = 0.0f;
					divisorSum = 0.0f;
					for (int a = -W; a < W + 1; a++) {
						if (i + a >= 0 && i + a < dataWidth) {
							sum += temp[j][i + a] * k[a + W];
							divisorSum += k[a + W];
						}
					}
					
					waviness[i][j] = (int)((sum / divisorSum) + 0.5);

				}
			}

		} else {
			//Take care of the trace
			int[] temp = new int[dataWidth];
			
			// One-dimensional pass over the trace, normalised at the ends the same way.
			for (int i = 0; i < dataWidth; i++) {
				sum = 0.0f;
				divisorSum = 0.0f;
				for (int a = -W; a < W + 1; a++) {
					if (i + a >= 0 && i + a < dataWidth) {						
						sum += traceWaviness[i + a] * k[a + W];
						divisorSum += k[a + W];
						
					}
				}
				
				temp[i] = (int) ((sum / divisorSum) + 0.5);
			}
			
			
			// Replaces the array instead of copying into it, so earlier references to
			// traceWaviness keep the unfiltered values.
			traceWaviness = temp;
		}
		
		
	}

	
	
	void rtr_filter_data(float pixel_size) {
		
		float s_sigma;
		float l_sigma;
		int j;

		// Same cutoff-to-sigma conversion as the 2D filter, but using the trace spacing.
		s_sigma = (float) (Math.sqrt(2. * Math.log(2)) / (2. * Math.PI * ((pixel_size * tenE6) / shortCutoff)));
		l_sigma = (float) (Math.sqrt(2. * Math.log(2)) / (2. * Math.PI * ((pixel_size * tenE6) / longCutoff)));

		if (debug)
			System.out.printf("s_sigma %f l_sigma %f\n", s_sigma, l_sigma);

		// Fresh copy, so filtering never alters traceData.
		traceWaviness = new int[dataWidth];

		// copy data from trace
		for (int i = 0; i < dataWidth; i++)
			traceWaviness[i] = traceData[i];

		if (debug)
			System.out.printf("copy done\n");

		if (shortCutoff > 0)
			rtr_filter_gaussian(s_sigma, trace);

		// The profile starts as the short-filtered trace; the long stage then subtracts waviness
		// from it.
		for (j = 0; j < dataWidth; j++)
			traceRoughness[j] = traceWaviness[j];

		if (longCutoff > 0) {
			rtr_filter_gaussian_box(l_sigma, 3, trace);

			for (j = 0; j < dataWidth; j++)
				traceRoughness[j] = traceRoughness[j] - traceWaviness[j];
		} else {
			// With no long cutoff only the integer mean is removed.
			int mean;
			int sum = 0;

			for (j = 0; j < traceRoughness.length; j++)
				sum += traceRoughness[j];
			mean = sum / traceRoughness.length;

			for (j = 0; j < traceRoughness.length; j++)
				traceRoughness[j] -= mean;
		}

	}
	
	int rtr_calc_2d_parameters(int discard, int cutoff, float samp_interval, int length) {

		if (debug)
			System.out.println("CUTOFF:" + cutoff + " discard:" + discard);
		
		// Samples left after trimming discard from both ends.
		int usable_points = length - (2 * discard);  // two sided
		long sum_a = 0;
		long sum_q = 0;

		int mean;
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		int j;

		// Returns -1 when the border consumes the whole trace, leaving the R values unchanged.
		if (usable_points < 1) {
			return -1;
		}

		for (j = discard; j < (length - discard); j++) {
			sum_a = sum_a + traceRoughness[j];
			if (traceRoughness[j] > max)
				max = traceRoughness[j];
			if (traceRoughness[j] < min)
				min = traceRoughness[j];
		}

		// Integer mean of the inner samples, truncated toward zero.
		mean = (int) (sum_a / (long) usable_points);

		sum_a = 0;

		for (j = discard; j < (length - discard); j++) {

			int temp = traceRoughness[j] - mean;

			sum_a = sum_a + Math.abs(temp);
			sum_q = sum_q + temp * temp;
		}

		if (debug)
			System.out.printf("2d mean %d\n", mean);
		
		// Rp is the height of the maximum above the mean, Rv the depth of the minimum below it as
		// a positive number, and Rt the full range.
		Ra = ((double) sum_a / usable_points) * 0.01;
		Rq = Math.sqrt((double) sum_q / usable_points) * 0.01;
		Rp = (max - mean) * 0.01;
		Rv = (min - mean) * -0.01;
		Rt = (max - min) * 0.01;

		evaluation_len = usable_points * samp_interval;	
		
		if (debug)
			System.out.println("eval length:" + evaluation_len + "=" + usable_points + "*" + samp_interval);
		
		int points_per_sample;

		// Without a cutoff the whole trace is one sampling length.
		if (cutoff == 0) {
			num_samples = 1;
			points_per_sample = length;
		} else {
			// Whole cutoff lengths that fit, e.g. 944 points at spacing 1.0 with cutoff 250 give 3
			// samples of 250 points.
			num_samples = (int) (evaluation_len / cutoff);
			points_per_sample = (int) (cutoff / samp_interval);
		}

		int peak = 0;
		int valley = 0;

		
		int Rz_sum = 0;
		int i;

		// An evaluation length shorter than one cutoff sets Rz to zero and returns -2.
		if (num_samples < 1) {
			Rz = 0.0f;
			return -2;
		}

		// define first point, needed for uneven fits
		i = (length - (num_samples * points_per_sample)) / 2;

		if (debug)
			System.out.printf("fist point in fist sample length %d\n", i);

		
		
		if (debug)
			System.out.printf("points per sample %d\nsamples: %d", points_per_sample, num_samples);
		
		// Records the centred first index, e.g. (1024 − 3×250)/2 = 137, followed by the end index
		// of each sample.
		traceLines = new ArrayList<Integer>();
		traceLines.add(i);
		
		int sample_ref = 0;
		// Peak-to-valley height of each sampling length, taken over consecutive points.
		for (sample_ref = 0; sample_ref < num_samples; sample_ref++) {
			
			peak = traceRoughness[i];
			valley = traceRoughness[i];

			for (j = 0; j < points_per_sample; j++) {

				if (peak < traceRoughness[i]) {
					peak = traceRoughness[i];
				}

				if (valley > traceRoughness[i]) {
					valley = traceRoughness[i];
				}
				
				i += 1;
			}
			
			traceLines.add(i);
			Rz_sum += (peak - valley);
			
		}

		// Rz_sum is divided as an integer before scaling, so 1001 over 3 samples gives 333 and
		// then 3.33.
		Rz = Rz_sum / num_samples * 0.01f;
		
		return 1;
	}

	
	float rtr_calc_rpc(int discard, int cutoff, float samp_interval, float c1, int length) {
		int sum = 0;
		int mean;
		int i, j;

		int usable_points = length - (2 * discard);
		// Hysteresis state: a peak counts only after the profile has gone down to lowBound since
		// the last peak.
		Boolean lookingForLow = true; // else looking for peak
		int peakCount = 0;

		if (usable_points < 1)
			return -1;

		// Calculate the mean
		for (i = discard; i < (length - discard); i++)
			sum += traceRoughness[i];

		// Integer mean, so the band is centred on a truncated mean.
		mean = sum / usable_points;
		
		// calc the two marks
		// scale to micrometers and offset
		int highBound = (int) (c1 * 100.f) + mean;
		int lowBound = (int) (-c1 * 100.f) + mean;

		if (debug)
			System.out.printf("high %d low %d\n", highBound, lowBound);
		// look for peaks
		
		for (j = discard; j < (length - discard); j++) {

			// Repeated rises above highBound with no valley between them count as one peak.
			if (lookingForLow) {

				if (traceRoughness[j] <= lowBound)
					lookingForLow = false; // found valley
			} else {

				if (traceRoughness[j] >= highBound) {

					peakCount++;
					lookingForLow = true;
				}
			}
		}

		if (debug)
			System.out.printf("peak count %d\n", peakCount);
		// Peaks per 10000 units of trace length, e.g. 5 peaks over 944 points at spacing 1.0 give
		// about 52.97.
		return (peakCount * (10000.0f)) / (usable_points * samp_interval);

	}
	
	public int getMean(int[] input)
	{
		int sum = 0;
		for (int d : input)
		{
			sum+=d;
		}
		// Integer mean truncated toward zero; an empty array throws ArithmeticException from the
		// division by zero.
		return sum /input.length;
	}
	
	
	// ----------
	// simulation for surface map
	
	public void setTrace(int mode)
	{
		// Takes effect on the next rtr_filter_image; values other than 1 to 4 leave an all-zero
		// trace.
		this.traceMode = mode;
	}
	
	private void generateTrace(int mode)
	{
		tracePixelWidth = dataPixelWidth;
		// Reallocated on every run, so mode 0 and unknown modes produce zero profiles.
		traceData = new int[dataWidth];
		traceWaviness = new int[dataWidth];
		traceRoughness = new int[dataWidth];
		
		
		switch(mode)
		{
		case 0: // no trace
			break;
		// The first index is fixed at dataWidth/2 − 1 + traceOffset while i runs; traceMap marks a
		// band of 11 pixels, five on each side of the line.
		case 1: // horizontal center
			for (int i = 0; i < dataHeight; i++)
			{
				
				traceData[i] = data[(dataWidth/2) - 1 + traceOffset][i];
				traceMap[i][(dataHeight/2) - 1 + traceOffset] = true;
				
				for (int offset = 1; offset < 6; offset++)
				{
					if ((dataHeight/2) - (1 - offset) + traceOffset < dataWidth)
						traceMap[i][(dataHeight/2) - (1 - offset) + traceOffset] = true;
					if ((dataHeight/2) - (1) - offset + traceOffset >= 0)
						traceMap[i][(dataHeight/2) - (1) - offset + traceOffset] = true;
				}
				
			}
			
			break;
		// The second index is fixed at dataHeight/2 − 1 + traceOffset; the marked band is also
		// limited by the bounds checks.
		case 2: // vertical center
			for (int i = 0; i < dataWidth; i++)
			{
				
				traceData[i] = data[i][(dataHeight/2) - 1 + traceOffset];
				traceMap[(dataWidth/2) - 1 + traceOffset][i] = true;
				
				if ((dataWidth/2) - 0 + traceOffset < dataHeight)
					traceMap[(dataWidth/2) - (0) + traceOffset][i] = true;
				if ((dataWidth/2) - 2 + traceOffset >= 0)
					traceMap[(dataWidth/2) - (2) + traceOffset][i] = true;
				
				for (int offset = 1; offset < 6; offset++)
				{
					if ((dataWidth/2) - (1 - offset) + traceOffset < dataHeight)
						traceMap[(dataWidth/2) - (1 - offset) + traceOffset][i] = true;
					if ((dataWidth/2) - (1) - offset + traceOffset >= 0)
						traceMap[(dataWidth/2) - (1) - offset + traceOffset][i] = true;
				}
				
			}
			
			break;
		case 3: // anti-diagonal, assumes a 1024 wide image
			for (int i = 0; i < dataWidth; i++)
			{
				// Samples are stored in reverse, so traceData[k] holds data[k][1023 − k].
				traceData[1023 - i] = data[1023 - i][i];
				traceMap[1023 - i][i] = true;
			
				for (int offset = 1; offset < 6; offset++)
				{
					traceMap[1023 - (Math.min(i + offset, 1023))][i] = true;
					traceMap[1023 - (Math.max(i - offset, 0))][i] = true;
				}	
			}
			// Diagonal neighbours are sqrt(2) pixel widths apart, which changes the trace sigma
			// and the discard counts.
			tracePixelWidth = dataPixelWidth*Math.sqrt(2);
			
			if (debug)
				System.out.println("tracePixelWidth*1024:" + tracePixelWidth*1024);
			
			
			break;
		case 4: // diagonal
			for (int i = 0; i < dataWidth; i++)
			{
				// Samples the main diagonal, with the marked band clamped to indices 0 to 1023.
				traceData[i] = data[i][i];
				traceMap[i][i] = true;
			
				for (int offset = 1; offset < 6; offset++)
				{
					traceMap[Math.min(i + offset, 1023)][i] = true;
					traceMap[Math.max(i - offset, 0)][i] = true;
				}	
			}
			tracePixelWidth = dataPixelWidth*Math.sqrt(2);
			
			if (debug)
				System.out.println("tracePixelWidth*1024:" + tracePixelWidth*1024);
			
			break;
		}
		
		
	}
	
	
	
	
}
