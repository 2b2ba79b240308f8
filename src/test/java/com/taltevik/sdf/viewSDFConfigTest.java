/*
 * Builds one seeded surface of N by N heights and writes it as either a binary or a text SDF file.
 * The import test writes the binary form, imports it as a batch, and renders its report PDF. It
 * then checks that each parameter computed by filter on the same bytes appears in the report text.
 * The header test checks which text headers verifySDF accepts.
 */
package com.taltevik.sdf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import com.taltevik.posisoft.database;
import com.taltevik.posisoft.main;
import com.taltevik.posisoft.sdfImport;
import com.taltevik.posisoft.testBase;

public class viewSDFConfigTest {

	static final int N = 128;

	// ripples of 2 µm along x on noise, heights in nm; 8 µm pixels, so 1024 µm across
	static short[] surface() {
		// The fixed seed gives the same surface on every call, so the written file and any later
		// recomputation agree.
		Random r = new Random(7);
		short[] z = new short[N * N];
		for (int i = 0; i < z.length; i++)
			z[i] = (short) (2000 * Math.sin(i % N / 3.0) + r.nextInt(800));
		return z;
	}

	static String textSDF(String first) {
		StringBuilder sb = new StringBuilder(first + "\nNumPoints = " + N + "\nNumProfiles = " + N
				+ "\nXscale = 8.0E-6\nYscale = 8.0E-6\nZscale = 1.0E-9\nDataType = 5\n*\n");
		for (short v : surface())
			sb.append(v).append(' ');
		return sb.append("\n*\n").toString();
	}

	@Test
	public void importedSurfaceReportsItsParameters() throws Exception {
		File f = new File(testBase.freshDatabase(), "deck.sdf");
		// The header written below is 81 bytes: 8 bytes of text, then bytes 8 to 41 left zero,
		// then 4 bytes of counts, 32 of scales and 3 single bytes. N·N little-endian shorts of two
		// bytes each follow.
		ByteBuffer bb = ByteBuffer.allocate(81 + 2 * N * N).order(ByteOrder.LITTLE_ENDIAN);
		bb.put("bBCR-1.0".getBytes()).position(42);
		bb.putShort((short) N).putShort((short) N).putDouble(8e-6).putDouble(8e-6).putDouble(1e-9).putDouble(0);
		bb.put((byte) 0).put((byte) 5).put((byte) 0);
		for (short v : surface())
			bb.putShort(v);
		Files.write(f.toPath(), bb.array());

		String uid = sdfImport.SDF(f);
		new viewSDFConfig().run(main.display, uid, true);
		// The report is kept in the batch's note_text as Base64 of the PDF bytes.
		PDDocument pdf = PDDocument.load(Base64.decodeBase64(database.getBatch(uid).note_text));
		String text = new PDFTextStripper().getText(pdf);
		pdf.close();

		// filter runs on the same file bytes, giving the values the report should show.
		sample s = new viewSDFConfig().filter(Files.readAllBytes(f.toPath()));
		assertTrue(s.Ra > 0.5 && s.Sa > 0.5 && s.Rz > s.Ra);
		for (double v : new double[] {s.Ra, s.Rq, s.Rz, s.Rp, s.Rv, s.Rt, s.Sa, s.Sq, s.Sz, s.Sp, s.Sv})
			assertTrue(text.contains(String.format("%.1f µm", v)), v + " in " + text);
		assertTrue(text.contains(String.format("%.1f /cm", s.Rpc)));
	}

	@Test
	public void verifyRefusesOtherHeaders() throws Exception {
		File f = File.createTempFile("surface", ".sdf");
		Files.write(f.toPath(), textSDF("aBCR-1.0").getBytes());
		// The text form whose first line is aBCR-1.0 is accepted. Renaming the Zscale key, or
		// changing the first line to SDF-2.0, makes verifySDF refuse the file.
		assertTrue(viewSDFConfig.verifySDF(f));
		Files.write(f.toPath(), textSDF("aBCR-1.0").replace("Zscale", "Zunit").getBytes());
		assertFalse(viewSDFConfig.verifySDF(f));
		Files.write(f.toPath(), textSDF("SDF-2.0").getBytes());
		assertFalse(viewSDFConfig.verifySDF(f));
		f.delete();
	}
}
