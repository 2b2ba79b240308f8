package com.taltevik.sdf;

import com.taltevik.posisoft.batch;
import com.taltevik.posisoft.database;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.swt.widgets.Display;

/**
 * An SDF batch's report. run builds it at once from the batch's stored .sdf file and stores it
 * as the batch's note_text.
 */
public class viewSDFConfig
{
	// report settings as sdf.pdfGenerator reads them; cut-offs in µm, c1 in µm
	HashMap<String, String> configDict = new HashMap<String, String>();

	static final String[] checks = {"surfaceCheck", "traceCheck", "raCheck", "rqCheck", "rzCheck", "rpCheck", "rvCheck", "rtCheck", "rpcCheck", "spdCheck", "saCheck", "sqCheck", "szCheck", "spCheck", "svCheck"};
	// metres per height count: the parameters read counts as 0.01 µm
	static final double count = 1e-8;

	public viewSDFConfig()
	{
		for (String c : checks)
			configDict.put(c, "true");
		// no short filter; the 800 µm cut-off of sample's examples; sample's own discard and c1
		configDict.put("shortCutoff", "0");
		configDict.put("cutoff", "800");
		configDict.put("discard", "0");
		configDict.put("c1", "0.5");
	}

	// the report thread asks with print set; the report is built from the stored file at once
	public void run(final Display display, final String batch_uid, boolean print)
	{
		build(batch_uid);
	}

	// builds the report of the batch's surface and stores it as its note_text
	void build(String batch_uid)
	{
		try
		{
			batch b = database.getBatch(batch_uid);
			sample s = filter(Base64.decodeBase64(b.picture));
			BufferedImage twoD = ImageIO.read(chart2d.fromTrace(s, 800, 300, true));
			b.note_text = pdfGenerator.generatePDF(configDict, twoD, surfaceImage(s), b, s);
			database.updateBatch(b, false, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// the surface of an .sdf file with the settings' filters, trace and parameters worked out
	sample filter(byte[] f) throws Exception
	{
		sample s = read(f);
		s.setShortCutoff(Integer.valueOf(configDict.get("shortCutoff")));
		s.setLongCutoff(Integer.valueOf(configDict.get("cutoff")));
		s.discard = Float.valueOf(configDict.get("discard"));
		s.setc1(configDict.get("c1"));
		// horizontal centre, along a profile
		s.setTrace(1);
		s.rtr_filter_image();
		return s;
	}

	/**
	 * Reads an ISO 25178-71 surface data file: an aBCR-1.0 text header of "Key = value" lines or a
	 * bBCR-1.0 binary one, then NumProfiles profiles of NumPoints heights. The sample is fixed at
	 * 1024x1024, so the surface is stretched to it and heights become the 0.01 µm counts the
	 * parameters assume. Returns null for any other header.
	 */
	static sample read(byte[] f) throws Exception
	{
		String version = new String(f, 0, Math.min(8, f.length), "ISO-8859-1");
		int w, h;
		double xScale, zScale;
		double[] z;
		if (version.equals("bBCR-1.0"))
		{
			// little-endian; the numbers follow version, ManufacID, CreateDate and ModDate
			ByteBuffer bb = ByteBuffer.wrap(f).order(ByteOrder.LITTLE_ENDIAN);
			bb.position(8 + 10 + 12 + 12);
			w = bb.getShort() & 0xffff;
			h = bb.getShort() & 0xffff;
			xScale = bb.getDouble();
			bb.getDouble();
			zScale = bb.getDouble();
			bb.getDouble();
			bb.get();
			int type = bb.get();
			bb.get();
			z = new double[w * h];
			for (int i = 0; i < z.length; i++)
			{
				switch (type)
				{
				case 0: z[i] = bb.get() & 0xff; break;
				case 1: z[i] = bb.getShort() & 0xffff; break;
				case 2: z[i] = bb.getInt() & 0xffffffffL; break;
				case 3: z[i] = bb.getFloat(); break;
				case 4: z[i] = bb.get(); break;
				case 5: z[i] = bb.getShort(); break;
				case 6: z[i] = bb.getInt(); break;
				case 7: z[i] = bb.getDouble(); break;
				default: return null;
				}
			}
		}
		else if (version.equals("aBCR-1.0"))
		{
			// header, data and trailer are each closed by a *
			String[] parts = new String(f, "ISO-8859-1").split("\\*");
			Properties header = new Properties();
			header.load(new StringReader(parts[0]));
			w = Integer.valueOf(header.getProperty("NumPoints").trim());
			h = Integer.valueOf(header.getProperty("NumProfiles").trim());
			xScale = Double.valueOf(header.getProperty("Xscale").trim());
			// Yscale and DataType must be there, though the values are not used
			Double.valueOf(header.getProperty("Yscale").trim());
			zScale = Double.valueOf(header.getProperty("Zscale").trim());
			Integer.valueOf(header.getProperty("DataType").trim());
			String[] values = parts[1].trim().split("\\s+");
			if (values.length != w * h)
				return null;
			z = new double[w * h];
			for (int i = 0; i < z.length; i++)
				z[i] = Double.valueOf(values[i]);
		}
		else
			return null;

		sample s = new sample(1024, 1024, xScale * w / 1024, count);
		int[][] d = new int[1024][1024];
		for (int y = 0; y < 1024; y++)
		{
			for (int x = 0; x < 1024; x++)
				d[y][x] = (int) Math.round(z[(y * h / 1024) * w + x * w / 1024] * zScale / count);
		}
		s.setData(d);
		return s;
	}

	public static boolean verifySDF(File f)
	{
		try
		{
			return read(Files.readAllBytes(f.toPath())) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The filtered surface from blue (low) to red (high), the trace band in black and the
	 * discarded border in grey. display is indexed [y][x], the maps [x][y].
	 */
	static BufferedImage surfaceImage(sample s)
	{
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		for (int[] row : s.display)
		{
			for (int v : row)
			{
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		BufferedImage image = new BufferedImage(s.dataWidth, s.dataHeight, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < s.dataHeight; y++)
		{
			for (int x = 0; x < s.dataWidth; x++)
			{
				int rgb = Color.HSBtoRGB(0.66f * (max - s.display[y][x]) / Math.max(1, max - min), 1f, 1f);
				if (s.discardMap[x][y])
					rgb = Color.LIGHT_GRAY.getRGB();
				if (s.traceMap[x][y])
					rgb = Color.BLACK.getRGB();
				image.setRGB(x, y, rgb);
			}
		}
		return image;
	}
}
