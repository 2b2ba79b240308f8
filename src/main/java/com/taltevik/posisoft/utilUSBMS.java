/*
 * Reads batches from gages mounted as USB mass-storage volumes and stores them through database.
 * scanForGages finds volumes whose names start with PosiTector, PosiTest or Testex and builds a
 * device from each one's Gage_info.txt. importFromGage walks a gage's Batchlist.txt and calls
 * importBatch per row. importBatch parses header.txt into a key/value map, adds notes, name and
 * picture, sets sync and bad flags, and inserts the batch. It then parses readings.txt against its
 * header row, adding annotations, images and derived timestamps, before inserting all readings and
 * updating the count; convertReading rewrites values for the atm and otl protocols.
 */
package com.taltevik.posisoft;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileSystemView;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

public class utilUSBMS {

	/**
	 * The first field of each Batchlist.txt row is both the batch UID and its subdirectory name,
	 * and a row starting "BUID" is the header and is skipped. Protocol and units are passed as
	 * null, so importBatch takes its "" protocol branch. The tree and table refresh even when
	 * reading the list failed.
	 */
	public static void importFromGage(String gage, String job_id) {
		// imports every batch listed in the gage's Batchlist.txt
		if (!System.getProperty("os.name").startsWith("Windows")) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(gage + "/Batchlist.txt"));
				String line;
				while ((line = reader.readLine()) != null) {
					System.out.println(line);
					List<String> items = Arrays.asList(line.split(","));
					if (!items.get(0).equals("BUID")) {
						importBatch(items.get(0), gage + "/" + items.get(0), null, null, job_id);
					}
				}
				reader.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(gage + "\\Batchlist.txt"));
				String line;
				while ((line = reader.readLine()) != null) {
					System.out.println(line);
					List<String> items = Arrays.asList(line.split(","));
					if (!items.get(0).equals("BUID")) {
						importBatch(items.get(0), gage + "\\" + items.get(0), null, null, job_id);
					}
				}
				reader.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		main.viewMain.updateJobBatchTree();
		main.viewMain.updateReadingTable();
	}

	public static ArrayList<connectedDevices.connectedDevice> scanForGages() { // scans for usbms gages, returns an ArrayList of found gages
		ArrayList<connectedDevices.connectedDevice> ret = new ArrayList<connectedDevices.connectedDevice>();
		if (!System.getProperty("os.name").startsWith("Windows")) {
			FileSystemView fsv = FileSystemView.getFileSystemView();
			// On non-Windows systems the gage volumes are looked up under the Volumes folder of
			// the first file-system root.
			File dev = fsv.getChild(fsv.getRoots()[0], "Volumes");
			for (String listed : dev.list()) {
				if (listed.startsWith("PosiTector") || listed.startsWith("PosiTest") || listed.startsWith("Testex")) {
					try {
						listed = listed.replaceAll(" ", "\\ ");
						BufferedReader reader = new BufferedReader(
								new FileReader("/Volumes/" + listed + "/Gage_info.txt"));
						try {

						String line;
						String device = "";
						String sn = "";
						String protocol = "";
						while ((line = reader.readLine()) != null) {
							// Gage_info.txt lines are key:value pairs, and only protocol and
							// gage_sn are read. The device is the first word of the volume name,
							// so "PosiTector 6000" gives "PosiTector". A device is added even if
							// gage_sn is absent, with empty device and serial.
							switch (line.split(":")[0]) {
								case "protocol":
									protocol = line.split(":")[1];
									break;
								case "gage_sn":
									device = listed.split(" ")[0];
									sn = line.split(":")[1];
									break;
							}
						}
						ret.add(connectedDevices.createUSBMSDevice(device, sn, protocol, "/Volumes/" + listed));
						} finally {
							reader.close();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} else {
			List<File> files = Arrays.asList(File.listRoots());

			for (File f : files) {
				String listed = FileSystemView.getFileSystemView().getSystemDisplayName(f);
				// Non-ASCII characters are stripped from the display name before the prefix test.
				listed = listed.replaceAll("[^\\x00-\\x7F]", "");
				if (listed.startsWith("PosiTector") || listed.startsWith("PosiTest") || listed.startsWith("Testex")) {
					// The drive letter comes from a trailing "(X:)": for "PosiTector (E:)" the
					// three-from-end to one-from-end substring is "E:".
					String letter = listed.substring(listed.length() - 3, listed.length() - 1);
					try {
						BufferedReader reader = new BufferedReader(new FileReader(letter + "\\Gage_info.txt"));
						try {
						String line;
						String device = "";
						String sn = "";
						String protocol = "";
						while ((line = reader.readLine()) != null) {

							switch (line.split(":")[0]) {
								case "protocol":
									protocol = line.split(":")[1];
									break;
								case "gage_sn":
									device = listed.split(" ")[0];
									sn = line.split(":")[1];
									break;
							}
						}
						ret.add(connectedDevices.createUSBMSDevice(device, sn, protocol, letter));
						} finally {
							reader.close();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Batch_DIR must hold header.txt and readings.txt. A null protocol means a plain import; units
	 * is the target unit and is needed for the atm and otl protocols, since it is passed to
	 * String.replace.
	 */
	public static void importBatch(String Batch_UID, String Batch_DIR, String protocol, String units, String job_id) { // import a batch from a usbms gage; Batch_DIR is the batch directory


		if (protocol == null) {
			protocol = "";
		}
		System.out.println("---IMPORTING [" + Batch_UID + "][" + Batch_DIR + "]---");
		try {
			BufferedReader reader = new BufferedReader(new FileReader(Batch_DIR + "/header.txt"));
			HashMap<String, String> batchDict = new HashMap<String, String>();
			batchDict.put("batch_uid",Batch_UID);
			String line;
			while ((line = reader.readLine()) != null) {
				// "key: value" becomes "key:value" and the map gets the text on either side of the
				// first colon; a repeated key keeps its last value. A line with no colon makes
				// substring throw, which ends the import in the outer catch.
				line = line.replace(": ", ":");
				batchDict.put(line.substring(0, line.indexOf(":")), line.substring(line.indexOf(":") + 1, line.length()));
			}

			// UIDs without an underscore are made unique, e.g. "B3" from gage 123456 becomes
			// "B3_123456_" plus the current epoch milliseconds.
			if (!Batch_UID.contains("_")) {
				Batch_UID = Batch_UID + "_" + batchDict.get("gageSN") + "_" + System.currentTimeMillis();
				batchDict.put("batch_uid", Batch_UID);
			}

			// A minimal batch carrying only probe type and one value per reading is enough for
			// probe.prefType; "unknown" routes to the update dialog at the end.
			batch b = new batch();
			b.probe_type = batchDict.get("probeType");
			b.vpr = 1;
			b.batch_defn = "";

			if (!probe.prefType(b).equals("unknown")) {

				File batchNoteFile = new File(Batch_DIR + "/note.txt");
				if (batchNoteFile.exists()) {
					batchDict.put("note_text", util.readFile(Batch_DIR + "/note.txt"));
				}
				batchNoteFile = new File(Batch_DIR + "/note_text.txt");
				if (batchNoteFile.exists()) {
					// When both note files exist, note_text.txt wins.
					batchDict.put("note_text", util.readFile(Batch_DIR + "/note_text.txt"));
				}
				File batchNameFile = new File(Batch_DIR + "/batch_name.txt");
				if (batchNameFile.exists()) {
					batchDict.put("batch_name", util.readFile(Batch_DIR + "/batch_name.txt"));
				}
				File batchPictureFile = new File(Batch_DIR + "/picture");
				if (batchPictureFile.exists()) {
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The picture is scaled to fit within 480x480 at quality 0.9 and stored as
						// Base64; a failure only drops the picture.
						Thumbnails.of(new File[] {new File(Batch_DIR + "/picture")}).size(480, 480).outputFormat(util.getImageFormatFromFileName(Batch_DIR + "/picture")).outputQuality(.9).toOutputStream(baos);;
						String image = Base64.encodeBase64String(baos.toByteArray());
						batchDict.put("picture", image);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// For probe types containing "200", an empty definition gets a default. The two
				// replaces fold LayerNames into the LayerColours block: the default becomes one
				// LayerColours element holding both Layer1Colour and Layer1Name.
				if (batchDict.get("probeType").contains("200")) {
					String batchDefn = batchDict.get("batch_defn");
					if (batchDefn.equals("")) {
						batchDefn = "<LayerColours>" + "<Layer1Colour>red</Layer1Colour>" + "</LayerColours>" + "<LayerNames>" + "<Layer1Name>Thickness</Layer1Name>" + "</LayerNames>";
					}
					batchDefn = batchDefn.replace("</LayerColours><LayerNames>", "");
					batchDefn = batchDefn.replace("</LayerNames>", "</LayerColours>");
					batchDict.put("batch_defn", batchDefn);
				}

				reader.close();
				boolean error = false;
				// Sync is always 2. Header versions above 5 give bad flag 0; older versions give
				// 1, and such a batch is refused if its UID is already stored with bad flag 0.
				if (Integer.valueOf(batchDict.get("version")) > 5) {
					batchDict.put("sync", "2");
					batchDict.put("bad", "0");
				} else {
					batchDict.put("sync", "2");
					batchDict.put("bad", "1");
					if (database.batchExists(batchDict.get("batch_uid"),false)) {
						if (database.getBatchBadFlag(batchDict.get("batch_uid")) == 0) {
							error = true;
						}
					}
				}

				// The current time is the base for the batch timestamp when the header has none,
				// and for readings that lack their own.
				long timestamp = System.currentTimeMillis();
				if (!batchDict.containsKey("timestamp")) {
					batchDict.put("timestamp", util.unixToDateNoTimeZone(timestamp));
				}

				// The protocol prefix overrides the header's gageType.
				if (protocol.startsWith("otl")) {
					batchDict.put("gageType", "OTL");
				} else if (protocol.startsWith("cmm")) {
					batchDict.put("gageType", "CMM");
				} else if (protocol.startsWith("rtm")) {
					batchDict.put("gageType", "RTM");
				}
				if (!error) {
					// insert batch
					switch (protocol) {
						case "":
							database.insertBatch(batchDict, job_id);
							break;
						case "atm rev 1": {//pa units
							String unitsString = batchDict.get("units");//straight from the header
							batchDict.put("rawunits", unitsString);//keep original
							batchDict.put("units", unitsString.replace("psi",units));//replace raw units
							database.insertBatch(batchDict, job_id);
							break;
						}
						case "cmm rev 1":
							protocol = "";
							database.insertBatch(batchDict, job_id);
							break;
						case "otl rev 1": {//temp units
							String unitsString = batchDict.get("units");//straight from the header
							batchDict.put("rawunits", unitsString);//keep original
							batchDict.put("units", unitsString.replace("C",units));//replace raw units
							database.insertBatch(batchDict, job_id);
							break;
						}
						case "rtm rev 1":
							protocol = "";
							database.insertBatch(batchDict, job_id);
							break;
						default:
							System.out.println(protocol);
							return;
					}

					// The first line names the columns. Splitting with limit -1 keeps trailing
					// empty fields, so "1,3,," yields four values, each mapped to the header name
					// at the same position.
					reader = new BufferedReader(new FileReader(Batch_DIR + "/readings.txt"));
					try {

					line = "";
					List<String> header = new ArrayList<String>();
					List<HashMap<String, String>> readingDict = new ArrayList<HashMap<String, String>>();
					int count = 0;
					int seq_no = 0;
					while ((line = reader.readLine()) != null) { // insert readings
						if (count != 0) {

							List<String> data = Arrays.asList(line.split(",", -1));
							HashMap<String, String> reading = new HashMap<String, String>();

							for (int i = 0; i < data.size(); i++) {
								reading.put(header.get(i), data.get(i));
								System.out.println("\t" + header.get(i) + "\t:" + data.get(i));
							}
							// Only atm and otl still reach here with a non-empty protocol.
							if (protocol != null) {
								if (!protocol.equals("")) {
									convertReading(batchDict, reading, protocol, units);
								}
							}
							// A reading without a set_no column counts as set 1.
							if (!reading.containsKey("set_no")) {
								reading.put("set_no", "1");
							}

							// seq_no counts only readings with a non-zero set number and picks
							// annotation.N.xml, so the third such reading uses annotation.3.xml.
							if (Integer.valueOf(reading.get("set_no")) != 0) {
								seq_no++;
								File readingNoteFile = new File(Batch_DIR + "/annotation." + seq_no + ".xml");
								if (readingNoteFile.exists()) {
									xmlParser xmlP = new xmlParser(util.readFile(Batch_DIR + "/annotation." + seq_no + ".xml"));
									System.out.println(xmlP.getString("note"));
									reading.put("ignored", String.valueOf(xmlP.getBoolean("ignore")));
									if (!xmlP.getString("note").equals("")) {
										reading.put("note_text", xmlP.getString("note"));
									}
									if (!xmlP.getString("attr").equals("")) {
										reading.put("attr", xmlP.getString("attr"));
									}
								}
								// With interval_units "seconds", each counted reading lacking a
								// timestamp advances the clock by the interval; an interval of 5
								// adds 5000 ms, so the first reading is stamped 5 s after the
								// base. Any other unit shows the dialog and returns after the
								// batch row was already inserted, so no readings are stored.
								if (!reading.containsKey("timestamp")) {
									if (batchDict.containsKey("interval_units")) {
										switch (batchDict.get("interval_units")) {
										case "seconds":
											timestamp += (long) (1000 * Integer.valueOf(batchDict.get("interval")));
											break;
										default:
											main.display.asyncExec(new Runnable() {
												public void run() {
													MessageBox dialog2 = new MessageBox(main.shell, SWT.ICON_INFORMATION | SWT.OK);
													dialog2.setMessage(main.lang.getProperty("Please update PosiSoft, a batch you are trying to import is not supported by this version."));
													dialog2.open();
												}
											});
											reader.close();
											return;
										}
									}
								}
							}

							// RTR-P and RTR-3D readings pick up per-reading images named by their
							// index column: index_3d.png becomes rpic2 and index_2d.jpg becomes
							// rpic1, re-encoded and stored as Base64.
							if (batchDict.containsKey("probeType")) {
								if ((batchDict.get("probeType").equals("RTR-P"))
									|| (batchDict.get("probeType").equals("RTR-3D"))) {
									System.out.println(Batch_DIR + "/" + reading.get("index") + "_3d.png");
									File img3D = new File(Batch_DIR + "/" + reading.get("index") + "_3d.png");
									if (img3D.exists()) {
										System.out.println(Batch_DIR + "/" + reading.get("index") + "_3d.png EXISTS!");
										BufferedImage img = ImageIO.read(img3D);
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										ImageIO.write(img, "PNG", baos);
										reading.put("rpic2", Base64.encodeBase64String(baos.toByteArray()));
									}

									File img2D = new File(Batch_DIR + "/" + reading.get("index") + "_2d.jpg");
									if (img2D.exists()) {
										System.out.println(Batch_DIR + "/" + reading.get("index") + "_2d.jpg EXISTS!");
										BufferedImage img = ImageIO.read(img2D);
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										ImageIO.write(img, "JPG", baos);
										reading.put("rpic1", Base64.encodeBase64String(baos.toByteArray()));
									}
								}
								if (batchDict.get("probeType").equals("ATA")) {

									String input = reading.get("attr");
									List<Integer> ret = new ArrayList<Integer>();
									String[] valueBlocks = input.split("\\|");
									// The attr field is pipe-separated; the layer count is (blocks
									// - 4) / 2, followed by every value after an "=".
									// "a|b|c|d|x=10|y=20" has six blocks, giving [1, 10, 20] for
									// util.ataLayerConvert.
									int layerCount = (valueBlocks.length - 4) / 2;
									ret.add(layerCount);

									for (int i = 0; i < valueBlocks.length; i++) {
										if (valueBlocks[i].contains("=")) {
											ret.add(Integer.valueOf(valueBlocks[i].split("=")[1]));
										}
									}
									reading.put("attr", util.ataLayerConvert(ret.toString()));

									File img3D = new File(Batch_DIR + "/" + reading.get("index") + "_p_vs_t.png");
									if (img3D.exists()) {
										System.out.println(Batch_DIR + "/" + reading.get("index") + "_p_vs_t.png EXISTS!");
										BufferedImage img = ImageIO.read(img3D);
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										ImageIO.write(img, "PNG", baos);
										reading.put("rpic2", Base64.encodeBase64String(baos.toByteArray()));
									}
								}
							}

							reading.put("sync", batchDict.get("sync"));

							// pic_sync is 1 when the reading has no picture; otherwise it follows
							// the batch's sync value.
							reading.put("pic_sync", (!reading.containsKey("rpic1") && !reading.containsKey("rpic2")) ? "1" : batchDict.get("sync"));

							if (!reading.containsKey("timestamp")) {
								reading.put("timestamp", util.unixToDateNoTimeZone(timestamp));
							}

							readingDict.add(reading);
						} else {
							header = Arrays.asList(line.split(","));
						}
						count++;
					}
					// Readings are inserted in one call only after the whole file is parsed, so a
					// failing row stores none of them; the count update follows.
					database.insertReadings(readingDict, batchDict);
					reader.close();
					} finally {
						reader.close();
					}
					database.updateBatchReadingCount(batchDict.get("batch_uid"));
				} else {
					System.out.println("Can't import batch: " + batchDict.get("batch_uid") + " it is from .net");
				}
			} else {
				reader.close();

				// The dialog is queued on the SWT display thread because this import can run off
				// it.
				main.display.asyncExec(new Runnable() {
					public void run() {
						MessageBox dialog2 = new MessageBox(main.shell, SWT.ICON_INFORMATION | SWT.OK);
						dialog2.setMessage(main.lang.getProperty("Please update PosiSoft, a batch you are trying to import is not supported by this version."));
						dialog2.open();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * rawunits and label are parallel comma lists: a reading key matching label i is converted
	 * from unit i. Keys that match no label, such as set_no, are left alone.
	 */
	private static void convertReading(HashMap<String, String> batchDict, HashMap<String, String> reading, String protocol, String desiredUnits) {

		List<String> units = Arrays.asList(batchDict.get("rawunits").split(",", -1));

		String[] labelArray = batchDict.get("label").split(",", -1);
		System.out.println("START UNITS CONVERT----");
		System.out.println("Batch Dict----");
		for (String key : batchDict.keySet()) {
			System.out.println("\t" + key + ":" + batchDict.get(key));
		}

		System.out.println("Reading Dict----");
		for (String key : reading.keySet()) {
			System.out.println("\t" + key + ":" + reading.get(key));

			for (int i = 0; i < labelArray.length; i++) { // make sure its a reading we don't want atr, set_no.
				if (labelArray[i].equals(key)) {
					// have to do the heavy lifting of determining sig digs.

					if (reading.get(key).equals("-")) {
						// A "-" reading is replaced by -99999.9999 rather than converted.
						reading.put(key, "-99999.9999");
					} else {

						System.out.println("\t\tunits:" + units.get(i));

						switch (units.get(i)) {
							case "C":
								switch (desiredUnits) {
									case "F":
										// The output keeps the decimal count util.countSignificant
										// reports for the original text; with 1 for "20.5", 9 *
										// 20.5 / 5 + 32 gives "68.9".
										int decimals = util.countSignificant(reading.get(key).trim());
										reading.put(key, String.format("%." + (decimals) + "f", (9.0 * (Double.valueOf(reading.get(key))) / 5.0) + 32));
										break;
								}
							break;
							case "psi/s":
							case "psi":
								switch (desiredUnits) {
									case "MPa":
										double PSI_TO_MPA = 6.894759833812714E-3;
										// MPa values are about 145 times smaller, so two extra
										// decimals are kept: 1000 psi with 0 decimals gives
										// 6.8947... and formats as "6.89".
										int decimals = 2 + util.countSignificant(reading.get(key).trim());
										reading.put(key, String.format("%." + (decimals) + "f", (Double.valueOf(reading.get(key)) * PSI_TO_MPA)));
										break;
								}
								break;
						}
					}
				}
			}
		}
		System.out.println("FINISH UNITS CONVERT----");
	}

}
