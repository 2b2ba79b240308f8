/*
 * Discovers devices on the local network and downloads their stored batches over HTTP. The
 * constructor registers a JmDNS listener for "_http._tcp.local." services. Resolved or removed
 * services whose name starts with an entry of searchHostnames are added to or removed from
 * connectedDevices, and the main view's updateWiFiGageList is called. importBatches clears
 * userFolder/usbms, checks that Gage_info.txt can be fetched, and scrapes the device's HTML
 * directory listing for batch folders. It then mirrors each folder's files locally while driving
 * the import progress window, and passes the folder to threadBatchImport30. close unregisters the
 * listener and shuts JmDNS down.
 */
package com.taltevik.posisoft;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.eclipse.swt.widgets.Shell;

public class importWifi	 
{
	JmDNS jmdns;
	
	/**
	 * Tracks a service only when its name begins with one of these prefixes.
	 */
	static final String[] searchHostnames = {"PosiTector", "PosiTest"};	
	
	private boolean isTalteVikEvent(ServiceEvent event)
	{
		for (String search : searchHostnames)
		{
			if (event.getName().startsWith(search))
				return true;
		}
		return false;
	}
	
	private class webServerListener implements ServiceListener
	{
		/**
		 * Does nothing on add, because devices are registered only once the service resolves and
		 * its URLs are known.
		 */
		public void serviceAdded(ServiceEvent event)
		{
		}
		
		public void serviceRemoved(ServiceEvent event)
		{
			if (isTalteVikEvent(event))
			{
				connectedDevices.removeWifiDevice(event.getName(), event.getInfo().getURLs());
				connectedDevices.print();

				main.viewMain.updateWiFiGageList();
			} else System.out.println("not taltevik");
		}
	
		public void serviceResolved(ServiceEvent event)
		{
			if (isTalteVikEvent(event))
			{
				// Services that resolve without a URL array are skipped, so addWifiDevice is never
				// given null URLs.
				if (event.getInfo().getURLs() == null)
					return;
				
				connectedDevices.addWifiDevice(event.getName(), event.getInfo().getURLs());
				connectedDevices.print();

				main.viewMain.updateWiFiGageList();
			
			}
		}
	}

	private webServerListener wsl;
	
	importWifi()	
	{
		try
		{
			wsl = new webServerListener();
			
			// Binds JmDNS to the local host address. Any failure is only printed, so the object is
			// still created but discovery is not running.
			jmdns = javax.jmdns.JmDNS.create(InetAddress.getLocalHost(), InetAddress.getByName( InetAddress.getLocalHost().getHostName()).toString());
			
			jmdns.addServiceListener("_http._tcp.local.", wsl);
		} catch (Exception e){System.out.println(e.getMessage());}
	}
	
	void close()
	{
		try {
        	jmdns.removeServiceListener("_http._tcp.local.", wsl);
			jmdns.close();
		} catch (Exception e) {e.printStackTrace(); }
	}
	
	
	boolean importBatches(connectedDevices.connectedDevice wd, Shell shell)
	{
		try
		{
			String userFolder = main.userFolder;
			
			new dialogProgressImport(main.display);


			// Removes the old mirror first, because Files.createDirectory below throws if the
			// folder already exists.
			deleteDirectory(new File(userFolder + "usbms"));

			Path path = Paths.get(userFolder + "usbms");
			Files.createDirectory(path);

			System.out.println("-import from " +wd);
			
			// A failed check closes the progress window and returns false before any listing is
			// read; the dialog text points the user to the gage's USB Drive setting.
			if (!downloadURLWith404Check(wd.wifiUrl + "/usbms/Gage_info.txt", userFolder + "usbms/Gage_info.txt"))
			{
				dialogProgressImport.shell.close();
				util.infoDialog(shell,"Error","Uncheck USB Drive on gage to import Batches");
				return false;
			}			
			
			ArrayList<String> as = webpageToStringArray(wd.wifiUrl + "/usbms");
		
			ArrayList<String> batches = new ArrayList<String>();
			for (String s : as)
			{
				String filename = directoryListLineToFilename(s,"/usbms");
				if (filename!= null)
				{
					System.out.println("\t:"+filename);
					
					// Listing entries become paths such as "/usbms/B0001/", and only folders
					// starting with B are kept. substring(1) drops the leading slash so the path
					// resolves under userFolder instead of replacing it.
					if (filenameIsBatch(filename) && isInsideFolder(userFolder, "usbms", filename.substring(1)))
						batches.add(filename);
				}
			}
			
			// With 3 batches the range is 0 to 6, while this loop reports only 0, 1 and 2.
			dialogProgressImport.setMax(batches.size() * 2);
			
			
			int i=0;
			for (String filename : batches)
			{
				System.out.println("\t" +"batch:" + filename);
			
				// Creates userFolder/usbms/B.../ for the batch's files; its parent usbms was
				// created above.
				Files.createDirectory(Paths.get(userFolder + filename.substring(1)));
				
				ArrayList<String> batchAS = webpageToStringArray(wd.wifiUrl + filename);
			
				for (String batchS : batchAS)
				{
					String batchFilename = directoryListLineToFilename(batchS,filename);
					// Checks each file link again, so a listing entry containing ".." cannot write
					// outside usbms.
					if (batchFilename!= null && isInsideFolder(userFolder, "usbms", batchFilename.substring(1)))
					{
						System.out.println("\t\t;" + batchFilename);
						downloadURL(wd.wifiUrl + batchFilename, userFolder + batchFilename.substring(1));				
					}
				}				
				// Uses post-increment, so the first batch reports 0.
				dialogProgressImport.setProgress(i++);
			}
			
			new threadBatchImport30(main.display, userFolder + "usbms/", batches.size()).start();


			return true;

		} catch (Exception e)
		{
			e.printStackTrace();
			// Closes the progress window only if it was created and is not already closed.
			if (dialogProgressImport.shell != null && !dialogProgressImport.shell.isDisposed())
				dialogProgressImport.shell.close();
			return false;
		}
		
	}
	
	
	/**
	 * Normalising removes ".." segments before the prefix test. With base /home/u,
	 * "usbms/B1/f.txt" is inside, while "usbms/../x" becomes /home/u/x and is rejected; malformed
	 * paths count as outside.
	 */
	private static boolean isInsideFolder(String baseFolder, String folder, String relativePath)
	{
		try
		{
			Path base = Paths.get(baseFolder).toAbsolutePath().normalize();
			Path target = base.resolve(relativePath).normalize();
			return target.startsWith(base.resolve(folder).normalize());
		} catch (InvalidPathException e) { return false; }
	}
	
	boolean downloadURLWith404Check(String URL, String destinationFile)
	{
		// The download result is not checked. If the download failed before creating the file,
		// opening the reader throws and false is returned.
		downloadURL(URL, destinationFile);
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader (destinationFile));
			String         line = null;
			line = reader.readLine();
			// the first line is skipped; only the following lines are checked for a 404 page
			while( line != null ){
				line = reader.readLine();
				if (line != null && line.contains("Error 404"))
				{
					reader.close();
					return false;
				}
			} 
			reader.close();
			return true;
			
		} catch(IOException e) { e.printStackTrace(); return false;}
	}
	
	boolean downloadURL(String URL, String destinationFile)
	{
		// Streams the body in 1024-byte chunks; try-with-resources closes both streams, and any
		// exception returns false.
		try ( BufferedInputStream in = new BufferedInputStream(new URL(URL).openStream()); 
				FileOutputStream fileOutputStream = new FileOutputStream(destinationFile)) 
		{
		    byte dataBuffer[] = new byte[1024];
		    int bytesRead;
		    while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) 
		    {
		        fileOutputStream.write(dataBuffer, 0, bytesRead);
		    }
		} catch (Exception e) { e.printStackTrace(); return false;}
		
		return true;
	}
		
	boolean filenameIsBatch(String input)
	{
		System.out.println("input ["+input+"]");

		//strip the "/usbms/" prefix, then a batch is a folder starting with 'B'
		input = input.substring(7);
		// "/usbms/B12/" becomes "B12/" and counts as a batch; "/usbms/Gage_info.txt" does not.
		if (input.charAt(0) == 'B' &&  input.charAt(input.length()-1) == '/')
			return true;
		
		return false;
	}
	
	String directoryListLineToFilename(String input, String parentPath)
	{
		if (input.contains("<a href="))
		{
			// The offset 9 skips "<a href=" and its opening quote. indexOf for the quote kind not
			// used is -1, so max picks the closing one: for <a href="/usbms/B1/"> the result is
			// "/usbms/B1/".
			String ret = input.substring(input.indexOf("<a href=")+9);
			ret = ret.substring(0,Math.max(ret.indexOf('"'), ret.indexOf('\'') ));
			
			// Drops parent-directory links and prefixes relative ones, so "B1/" under "/usbms"
			// becomes "/usbms/B1/".
			if (ret.endsWith("../"))
				return null;
			
			if (!ret.startsWith(parentPath))
				ret = parentPath +"/"+	ret;
			
			return ret;
		}
			
			return null;
		
	}
	
	ArrayList<String> webpageToStringArray(String url)
	{
		System.out.println(" \tget url:" + url);
		
		
        // On a failed connection or read, returns whatever lines were gathered so far, possibly
        // none.
        ArrayList<String> ret = new ArrayList<String>();
        
        try {

            URL website = new URL(url);
            URLConnection connection = website.openConnection();
            try (BufferedReader in = new BufferedReader(
                                    new InputStreamReader(
                                        connection.getInputStream())))
            {

            String inputLine;

            while ((inputLine = in.readLine()) != null) 
            	ret.add(inputLine);
            
            }
        	return ret;	

            
        } catch (Exception e) { e.printStackTrace(); }

        return ret;
    }

	
	/**
	 * Deletes depth-first, children before their folder, because a non-empty directory cannot be
	 * deleted. For a plain or missing file listFiles gives null and only the delete is tried; a
	 * failed delete is printed, not thrown.
	 */
	public static void deleteDirectory(File file) {
		// List all the files in a directory
		File[] list = file.listFiles();
		if (list != null)
		for (File temp : list) {
			// Display file path
			System.out.println("Visit "+temp);
			// Delete each file
			deleteDirectory(temp);
		}

		if(file.delete()) {
			System.out.printf("Delete : %s%n", file);
		} else {
			System.err.printf("Unable to delete file or directory : %s%n", file);
		}
	}

}
