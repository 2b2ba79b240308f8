/*
 * Checks for and installs PosiTest PC firmware updates. run, on a worker thread, downloads the
 * firmware list and waits until the device has reported its version. It then picks the row for the
 * device's hardware and sets updateAvailable or updateError on the connected-device entry.
 * downloadUpdate uses the URL that run leaves in the static urlFound, so it depends on run having
 * finished. It unpacks the package, checks each file against md5sums and sends the .bin image to
 * the device. The progress and dialog helpers can be called from any thread, because they hand
 * widget work to the display.
 */
package com.taltevik.posisoft;

import com.taltevik.pdm.pdm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class threadHIDCheckUpdate extends Thread {
	/**
	 * Version and package URL of the last matching list row; run writes them, and its UI task and
	 * downloadUpdate read them.
	 */
	static int major, minor, build;
	static String urlFound;
	public static ProgressBar progress;
	public static Shell dialog;

	public void run(){
		URL url = null;
		InputStream is = null;
		String lines = "";
		final AtomicBoolean versionFound = new AtomicBoolean(false);

		try {
			url = new URL(main.hostname+"/positector/package/positest_firmware_list.txt");

			is = url.openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;

			while ((line = br.readLine()) != null) {
				lines += line + "\n";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException ioe) {
			}
		}

		// An empty list, which includes a failed download, marks the device with an update error.
		if (lines.equals("")) {
			main.display.asyncExec(new Runnable() {
				public void run() {
					connectedDevices.connectedDevice cd = connectedDevices.getPC();
					cd.updateError = true;
					main.viewMain.updateConnectedDeviceSection();
				}
			});
		} else {
			// Polls every 100 ms, reading the device version on the UI thread, until actualMajor
			// is above -1; if the display is gone, the thread just ends.
			while (!versionFound.get()) {
				if (main.display != null && main.display.isDisposed() == false) {
					main.display.syncExec(new Runnable() {
						public void run() {
							if (pdm.pc.actualMajor > -1) versionFound.set(true);
						}
					});
					try {
						Thread.sleep(100);  // 0.1 seconds
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
			}

			// Rows are name,version,hardware, and the hardware is matched in lowercase against pc-
			// plus the device hardware; when several rows match, the last one wins. For example,
			// row fw,1.3.0,pc-x gives major 1, minor 3, build 0 and a URL ending
			// fw-pc-x.1.3.0.zip.
			for(String row : lines.split("\n")) {
				String cells[] = row.split(",");
				System.out.println(cells[1]+","+cells[2]+","+cells[0]);
				if (cells[2].toLowerCase().equals("pc-"+pdm.pc.actualHardware)) {
					String[] versions = cells[1].split("\\.");

					System.out.println("Major:"+Integer.valueOf(versions[0]));
					System.out.println("Minor:"+Integer.valueOf(versions[1]));
					System.out.println("Build:"+Integer.valueOf(versions[2]));
					major = Integer.valueOf(versions[0]);
					minor = Integer.valueOf(versions[1]);
					build = Integer.valueOf(versions[2]);
					urlFound = main.hostname+"/positector/package/"+cells[0]+"-"+cells[2]+"."+cells[1]+".zip";
				}
			}

			main.display.asyncExec(new Runnable() {
				public void run() {
					connectedDevices.connectedDevice cd = connectedDevices.getPC();
					cd.updateChecked = true;
					// Compares major, then minor, then build: a device at 1.2.5 against a list
					// entry of 1.3.0 is older on minor, so an update is offered.
					if ((pdm.pc.actualMajor < major) || (pdm.pc.actualMajor == major && pdm.pc.actualMinor < minor) || (pdm.pc.actualMajor == major && pdm.pc.actualMinor == minor && pdm.pc.actualBuild < build)) {
						cd.updateAvailable = true;
					} else {
						cd.updateAvailable = false;
					}

					// With no matching row, urlFound stays null, and this is reported as an error
					// rather than as up to date.
					if (urlFound == null) {
						cd.updateAvailable = false;
						cd.updateError = true;
					}
					main.viewMain.updateConnectedDeviceSection();
				} 
			});
		}
	}

	/**
	 * Creates SWT widgets, so it must run on the display's thread; it returns true only after
	 * every checksum matched and the image was passed to pdm.pcSendData.
	 */
	public static boolean downloadUpdate() {
		dialog = new Shell(main.display, SWT.APPLICATION_MODAL | SWT.ON_TOP | SWT.SHELL_TRIM | SWT.TOOL);
		RowLayout layout = new RowLayout(SWT.VERTICAL);
		dialog.setLayout(layout);
		((RowLayout)dialog.getLayout()).fill=true;
		Label txt = new Label(dialog,SWT.NONE);
		txt.setText(main.lang.getProperty("Updating PosiTest PC. Do not close PosiSoft, disconnect the PosiTest PC or power off the computer."));
		progress = new ProgressBar(dialog, SWT.SMOOTH);
		progress.setMaximum(1);
		dialog.pack();
		Rectangle bounds = main.display.getPrimaryMonitor().getBounds();
		Rectangle rect = dialog.getBounds();

		// Centres the dialog on the primary monitor: a 1920-wide monitor at x 0 and a 400-wide
		// dialog give x = 760.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		dialog.setLocation(x, y);
		dialog.open();

		byte[] buffer = new byte[1024*8];
		String outputFolder = System.getProperty("user.home")+File.separator+"PosiSoft";
		InputStream is = null;
		ZipInputStream zis = null;

		try{
			System.out.println(urlFound);
			URL url = new URL(urlFound);
			is = url.openStream();
			
			zis = new ZipInputStream(is);
			ZipEntry ze = zis.getNextEntry();

			while(ze != null){

				String fileName = ze.getName();
				File newFile = new File(outputFolder + File.separator + fileName);
				// Canonical paths resolve .. segments, so an entry such as ../x lands outside the
				// folder and makes the whole update return false.
				if (!isInsideFolder(outputFolder, newFile)) {
					throw new IOException("Entry is outside of the target folder: " + fileName);
				}

				System.out.println("file unzip : "+ newFile.getAbsoluteFile()+","+ze.isDirectory()+",");

				if (!ze.isDirectory()) {
					//create all non exists folders
					//else you will hit FileNotFoundException for compressed folder
					new File(newFile.getParent()).mkdirs();
					try (FileOutputStream fos = new FileOutputStream(newFile)) {
						int len;
						while ((len = zis.read(buffer)) > 0) {
							fos.write(buffer, 0, len);
						}
					}
				} else {
					newFile.mkdir();
					System.out.println("make directory:"+newFile.getAbsolutePath());
				}
				ze = zis.getNextEntry();
			}

			zis.closeEntry();
			zis.close();

			is.close();

			String filepath = outputFolder + File.separator;
			String binfile = "";
			FileReader fileReader = new FileReader(outputFolder+File.separator+"md5sums");
			BufferedReader bufferedReader = new BufferedReader(fileReader);

			String line = null;
			while((line = bufferedReader.readLine()) != null) {
				System.out.println(line);
				// Each md5sums line is a hex digest, two spaces, then a file name relative to the
				// output folder; lines without that separator are ignored.
				String[] cells = line.split("  ");
				if (cells.length > 1) {
					MessageDigest md = MessageDigest.getInstance("MD5");
					md.update(Files.readAllBytes(Paths.get(filepath+cells[1])));
					byte[] digest = md.digest();
					String myChecksum = util.printHexBinary(digest).toUpperCase();

					System.out.println(cells[0].toUpperCase()+":"+cells[1]+":"+myChecksum);

					// Both sides are uppercased, so the match ignores case; a single mismatch
					// rejects the package before anything is sent.
					if (!cells[0].toUpperCase().equals(myChecksum)) {
						bufferedReader.close();
						System.out.println("Checksum failed");
						return false;
					}
					if (cells[1].endsWith(".bin")) binfile = filepath+cells[1];
				}
			}   

			bufferedReader.close();


			// The .bin named in md5sums is read whole, and sending then waits in 10 ms steps until
			// the device has no operation in progress.
			Path path = Paths.get(binfile);
			byte[] data = Files.readAllBytes(path);

			pdm.log("Loading file:"+binfile);
			pdm.log("File Size:"+data.length);
			while (pdm.pc.currentOperation.get() != 0) Thread.sleep(10);
			pdm.pcSendData(data);


			return true;
		} catch(Exception ex){
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (zis != null) zis.close();
				if (is != null) is.close();
			} catch (IOException ioe) {
			}
		}
	}

	private static boolean isInsideFolder(String folder, File file) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = file.getCanonicalPath();
		// The added separator stops a sibling folder such as PosiSoftOld from passing as a prefix
		// match for PosiSoft.
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	public static void setProgressMax(final int value) {
		// Disposal is checked both here and inside the UI task, because the bar can be disposed
		// before the queued task runs.
		if (progress.isDisposed()) return;
		progress.getDisplay().asyncExec(new Runnable() { public void run() {
			if (progress.isDisposed()) return;
			progress.setMaximum(value);
		}});
	}

	public static void setProgress(final int value) {
		if (progress.isDisposed()) return;
		progress.getDisplay().asyncExec(new Runnable() { public void run() {
			if (progress.isDisposed()) return;
			progress.setSelection(value);
		}});
	}

	public static void infoDialog(final String text) {
		if (main.display.isDisposed()) return;
		main.display.asyncExec(new Runnable() { public void run() {
			if (!main.shell.isDisposed()) util.infoDialog(main.shell, "", text);
		}});
	}
}
