/*
 * Keeps one shared list of attached gauges, where a single entry can be reachable over USB mass
 * storage, HID and WiFi at once. The add methods build a typed entry and pass it to add(), which
 * merges it into any existing entry with the same serial number. The remove methods clear one
 * connection flag and drop the entry only when no flag remains. Most changes run on the SWT
 * display thread and end by refreshing the main view's device section. Query methods filter the
 * list by connection type, and the USBMS polling thread compares serial numbers every half second
 * to drive adds and removes.
 */
package com.taltevik.posisoft;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class connectedDevices {
	/**
	 * Connection type codes passed to connectedDevice(int) and remove(); each maps to one of the
	 * typeUSBMS, typeHID and typeWIFI flags.
	 */
	static final int constantTypeUSBMS = 0;
	static final int constantTypeHID = 1;
	static final int constantTypeWIFI = 2;
	/**
	 * Set while an updatePDM message change is queued on the display thread, so non-critical
	 * messages that arrive in the meantime are dropped.
	 */
	static AtomicBoolean messageUpdatePending = new AtomicBoolean(false);
	
	/**
	 * Holds at most one entry per serial number, because add() is the only place that inserts and
	 * it merges any entry whose sn matches.
	 */
	private static ArrayList<connectedDevice> list = new ArrayList<connectedDevice>();

	public static class connectedDevice{
		int sn;
		int hidId;
		String deviceType;
		String name;
		String fsUrl;
		String wifiUrl;
		String hidSN;
		String fsProtocol;
		String units;
		String displayUnit;
		String messageText;
		/**
		 * After a merge, more than one of these can be true; remove() deletes the entry once all
		 * three are false.
		 */
		boolean typeWIFI, typeUSBMS, typeHID;
		boolean updateAvailable = false;
		boolean pdmDevice;
		boolean updateError = false;
		boolean updateInProgress = false;
		boolean updateChecked = false;

		public connectedDevice(){
			displayUnit = "";
			messageText = "";
		}
		
		/**
		 * Sets exactly one type flag from the code, and an unknown code leaves all three false.
		 * USBMS entries start with empty fsProtocol and units instead of null.
		 */
		public connectedDevice(int type){
			this();
			pdmDevice = false;
			typeWIFI = (type == connectedDevices.constantTypeWIFI);
			typeUSBMS = (type == connectedDevices.constantTypeUSBMS);
			typeHID = (type == connectedDevices.constantTypeHID);
			if(type == connectedDevices.constantTypeUSBMS){
				fsProtocol = "";
				units = "";
			}
		}
		
		// singular source connected device
		public connectedDevice(connectedDevice clone, String units){
			// Builds a single-unit copy; usbmsDevices() and hidImportDevices() call it once per
			// entry of units(), so a device with two units yields two entries that differ only in
			// units and displayUnit.
			this();
			
			sn = clone.sn;
			deviceType = clone.deviceType;
			name = clone.name;
			fsUrl = clone.fsUrl;
			wifiUrl = clone.wifiUrl;
			hidSN = clone.hidSN;
			fsProtocol = clone.fsProtocol;
			this.units = units;
			updateChecked = clone.updateChecked;
			typeWIFI = clone.typeWIFI;
			typeUSBMS = clone.typeUSBMS;
			typeHID = clone.typeHID;
			updateAvailable = clone.updateAvailable;
			pdmDevice = clone.pdmDevice;
			hidId = clone.hidId;
			messageText = clone.messageText;
			
			this.displayUnit = util.unitBeautify(units);
		}
		
		// copy and merge any similar properties into one primary object
		public connectedDevice(connectedDevice [] clones){
			// Fields are taken according to each clone's connection type, and a later clone
			// overwrites an earlier one where types share fields. sn always comes from the last
			// clone, and a USBMS clone's units and displayUnit replace those of an HID clone
			// before it; add() passes {existing, new}.
			this();
			for(connectedDevice clone : clones){
				sn = clone.sn;
				if(clone.typeHID){
					hidId = clone.hidId;
					hidSN = clone.hidSN;
					updateAvailable = clone.updateAvailable;
					pdmDevice = clone.pdmDevice;
					updateError = clone.updateError;
					updateInProgress = clone.updateInProgress;
					messageText = clone.messageText;
					displayUnit = clone.displayUnit;
					units = clone.units;
					updateChecked = clone.updateChecked;
					typeHID = true;
				}
				if(clone.typeWIFI){
					name = clone.name;
					deviceType = clone.deviceType;
					wifiUrl = clone.wifiUrl;
					typeWIFI = true;
				}
				if(clone.typeUSBMS){
					displayUnit = clone.displayUnit;
					deviceType = clone.deviceType;
					fsUrl = clone.fsUrl;
					fsProtocol = clone.fsProtocol;
					units = clone.units;
					typeUSBMS = true;
				}
			}
			
		}
		
		/**
		 * An entry reachable over WiFi gets the WiFi icon even when it is also connected by USB.
		 */
		String icon(){
			if(typeWIFI){
				return "wifi64x51";
			}else{
				return "usb64x51";
			}
		}
		
		String menuText(){
			// For example, deviceType "Gage", sn 42 and displayUnit "psi" give "Gage : 42 (psi)";
			// an empty displayUnit drops the bracketed part.
			String ret = deviceType() + " : "+sn;
			if(!displayUnit.equals("")){
				ret += " ("+displayUnit+")";
			}
			return ret;
		}
		
		String deviceType(){
			// An explicit deviceType, which USBMS and WiFi entries set, takes precedence;
			// otherwise the name is chosen by hidId, and unlisted ids give "Unknown Device".
			if(deviceType != null) return deviceType;
			switch(hidId){
			case 0x99:
				return "PosiTest PC";
			case 0x27:
				return "PosiTest CMM";
			case 0x23:
				return "PosiTest OTL";
			case 0x25:
				return "PosiTest ATM";
			case 0x21:
				return "PosiTector";
			case 0x1:
				return "PosiTest AT-M";
			case 0x2:
				return "PosiTest AT-A";
			case 0x3:
				return "PosiTest AIR";
			}
			return "Unknown Device";
		}
		
		String [] units(){
			// Returns the selectable units for the protocols and hidIds listed here and null for
			// all others; callers treat null as one entry with no split by unit.
			if(typeUSBMS){
				switch(fsProtocol) {
				case "atm rev 1":
					return new String[] { "psi", "MPa"};
				case "otl rev 1":
					return new String[] {"C", "F"};
				}
			}else if(typeHID){
				switch(hidId){
				case 0x1:
					return new String[] { "psi", "MPa"};
				case 0x2:
					return new String[] {"psi", "MPa"};
				}
			}
			return null;
		}
		
		public String toString(){
			return new StringBuilder().
					append("sn[").append(sn).append("] ").
					append("hidId[").append(hidId).append("] ").
					append("deviceType[").append(deviceType).append("] ").
					append("name[").append(name).append("] ").
					append("fsUrl[").append(fsUrl).append("] ").
					append("wifiUrl[").append(wifiUrl).append("] ").
					append("fsProtocol[").append(fsProtocol).append("] ").
					append("units[").append(units).append("] ").
					append("displayUnit[").append(displayUnit).append("] ").
					append("messageText[").append(messageText).append("] ").
					append("typeWIFI[").append(typeWIFI).append("] ").
					append("typeUSBMS[").append(typeUSBMS).append("] ").
					append("typeHID[").append(typeHID).append("] ").
					append("updateAvailable[").append(updateAvailable).append("] ").
					append("pdmDevice[").append(pdmDevice).append("]").toString();
		}
		
		public int hashCode(){
			return name.hashCode();
		}

	}
	
	// a device already listed with the same sn gets the new connection type merged in
	static void add(connectedDevice cd){
		for(int i = 0; i < list.size(); i++){
			connectedDevice cdi = list.get(i);
			if(cdi.sn == cd.sn){ // same device different connection types
				// Inserting the merged entry at i and then removing i + 1 replaces the old entry
				// in place, so the list order is unchanged.
				list.add(i, new connectedDevice(new connectedDevice[]{cdi, cd}));
				list.remove(i + 1);
				main.viewMain.updateConnectedDeviceSection();
				return;
			}
		}
		// Only a new serial number is appended and logged; a merge returns above before print()
		// runs.
		list.add(cd);
		print();
		main.viewMain.updateConnectedDeviceSection();
	}
	
	public static void addHIDDevice(final String sn, final int hidId, final boolean pdmDevice){
		main.display.asyncExec(new Thread(){
			@Override
			public void run(){
				// updating pdm singular entry
				if(pdmDevice){
					// Clears the flag on every listed entry first, so a newly flagged device ends
					// up as the only one flagged.
					for(connectedDevice cd: list){
						if(cd.pdmDevice){
							cd.pdmDevice = false;
						}
					}
				}

				connectedDevice cd = new connectedDevice(connectedDevices.constantTypeHID);
				// Integer.valueOf throws NumberFormatException when the trimmed serial is not
				// numeric, which stops this add inside the async runnable.
				cd.sn = Integer.valueOf(sn.trim());
				cd.hidSN = sn;
				cd.hidId = hidId;
				cd.pdmDevice = pdmDevice;
				connectedDevices.add(cd);
				// Each time an HID device with hidId 0x99 is added, a new update-check thread
				// starts.
				if(cd.hidId == 0x99){
					new threadHIDCheckUpdate().start();
				}
			}
		});

	}
	

	
	public static connectedDevice createUSBMSDevice(final String deviceType, final String sn, final String fsProtocol, final String fsUrl){
		// Builds the entry without adding it to the list; the caller decides when to pass it to
		// add().
		connectedDevice cd = new connectedDevice(connectedDevices.constantTypeUSBMS);
		cd.deviceType = deviceType;
		cd.sn = Integer.valueOf(sn.trim());
		cd.fsProtocol = fsProtocol;
		cd.fsUrl = fsUrl; // path
		return cd;
	}
	
	public static void addWifiDevice(final String name, final String [] URLs){

		main.display.syncExec(new Runnable(){
			public void run(){
				connectedDevice cd = new connectedDevice(connectedDevices.constantTypeWIFI);
				cd.name = name;
				// When several URLs contain a dot, the last one wins; when none does, wifiUrl
				// stays null.
				for(String URL : URLs){
					if(URL.contains(".")){
						cd.wifiUrl = URL;
					}
				}
				for(String search : importWifi.searchHostnames){
					// A matching hostname prefix becomes deviceType, and the text after it up to
					// the first space becomes the serial: prefix "P" and name "P123 X" give sn
					// 123. With no match, sn stays 0, and add() then merges this entry with any
					// entry whose sn is 0.
					if(name.startsWith(search)){
						cd.deviceType = search;
						String snString = name.substring(search.length());
						if(snString.contains(" "))snString = snString.split(" ")[0];
						cd.sn = Integer.valueOf(snString);
					}
				}
				
				connectedDevices.add(cd);
			}
		});
	}
	
	private static void remove(int index, int type){
		// Clears only the flag for the connection that went away, so a gauge that is still
		// reachable another way stays listed.
		connectedDevice cdAtIndex = list.get(index);
		if(type == constantTypeWIFI) cdAtIndex.typeWIFI = false;
		if(type == constantTypeUSBMS) cdAtIndex.typeUSBMS = false;
		if(type == constantTypeHID) cdAtIndex.typeHID = false;
		if(!cdAtIndex.typeWIFI && !cdAtIndex.typeUSBMS && !cdAtIndex.typeHID) {
			list.remove(index);
		}
		main.viewMain.updateConnectedDeviceSection(); // TODO ineffecient on gage add/remove 
	}
	
	public static void removeWifiDevice(String name, String [] URLs){
		int indexToRemove = -1;
		for(int i = 0; i < list.size(); i++){
			connectedDevice cdAtIndex = list.get(i);
			// If several WiFi entries share the name, the one with the highest index is removed.
			if(cdAtIndex.typeWIFI && cdAtIndex.name.equals(name)){
				indexToRemove = i;
			}
		}
		if(indexToRemove > -1){
			remove(indexToRemove, constantTypeWIFI);
		}
	}
	
	public static void removeHIDDevice(final String sn, final int hidId){
		main.display.syncExec(new Runnable(){
			public void run(){
				int indexToRemove = -1;
				for(int i = 0; i < list.size(); i++){
					connectedDevice cdAtIndex = list.get(i);
					// Matches on sn and hidId together, and the serial string is parsed again on
					// every iteration.
					if(cdAtIndex.typeHID && cdAtIndex.sn == Integer.valueOf(sn.trim()) && cdAtIndex.hidId == hidId){
						indexToRemove = i;
					}
				}
				if(indexToRemove > -1){
					remove(indexToRemove, constantTypeHID);
				}
			}
		});
	}
	
	/**
	 * Unlike the WiFi-by-name and HID removals, this does not switch to the display thread itself;
	 * the scan thread calls it inside syncExec.
	 */
	public static void removeUSBMSDevice(Integer sn){
		int indexToRemove = -1;
		for(int i = 0; i < list.size(); i++){
			connectedDevice cdAtIndex = list.get(i);
			if(cdAtIndex.typeUSBMS && cdAtIndex.sn == Integer.valueOf(sn)){
				indexToRemove = i;
			}
		}
		if(indexToRemove > -1){
			remove(indexToRemove, constantTypeUSBMS);
		}
	}
	
	
	// currently not effecient code
	
	public static ArrayList<connectedDevice> wifiDevices(){
		ArrayList<connectedDevice> ret = new ArrayList<connectedDevice>();
		// Adds the shared entries themselves, so changes the caller makes to them show up in the
		// list.
		for(connectedDevice cd : list){
			if(cd.typeWIFI) ret.add(cd);
		}
		return ret;
	}
	
	public static ArrayList<connectedDevice> usbmsDevices(){
		ArrayList<connectedDevice> ret = new ArrayList<connectedDevice>();
		for(connectedDevice cd : list){
			if(cd.typeUSBMS){
				// Copies each USBMS entry through the merge constructor and then clears typeWIFI
				// so that icon() shows USB; changes to these copies leave the shared list alone.
				connectedDevice cdi = new connectedDevice(new connectedDevice[]{cd});
				cdi.typeWIFI = false;
				if(cdi.units() == null){
					ret.add(cdi);
				}else{
					for(String unit : cdi.units()){
						ret.add(new connectedDevice(cdi, unit));
					}
				}
			}
		}
		return ret;
	}
	
	public static ArrayList<connectedDevice> usbDevices(){
		ArrayList<connectedDevice> ret = new ArrayList<connectedDevice>();
		for(connectedDevice cd : list){
			if(cd.typeUSBMS || cd.typeHID) ret.add(cd);
		}
		return ret;
	}

	public static ArrayList<connectedDevice> hidImportDevices(){
		ArrayList<connectedDevice> ret = new ArrayList<connectedDevice>();
		
		for(connectedDevice cd : list){
			// Skips hidId 0x21, which posiTectorDevices() returns instead; the other HID entries
			// are split per unit, and entries without units are the shared objects.
			if(cd.typeHID && cd.hidId != 0x21){ // HID that is not positector
				if(cd.units() == null){
					ret.add(cd);
				}else{
					for(String unit : cd.units()){
						ret.add(new connectedDevice(cd, unit));
					}
				}
			}
		}
		return ret;
	}

	public static ArrayList<connectedDevice> posiTectorDevices(){
		ArrayList<connectedDevice> ret = new ArrayList<connectedDevice>();
		
		for(connectedDevice cd : list){
			if(cd.typeHID && cd.hidId == 0x21){ // HID that is positector
				ret.add(cd);
			}
		}
		return ret;
	}
	
	/**
	 * Results come in HID, USBMS, WiFi order, so a gauge connected several ways appears once for
	 * each matching category.
	 */
	public static ArrayList<connectedDevice> allImportDevices(){
		ArrayList<connectedDevice> ret = new ArrayList<connectedDevice>();
		ret.addAll(hidImportDevices());
		ret.addAll(usbmsDevices());
		ret.addAll(wifiDevices());
		return ret;
	}
	
	static void print(){
		System.out.println("----Devices ["+list.size()+"]");
		for(connectedDevice wd : list){
			System.out.println(wd);
		}
		System.out.println("----Devices");

	}
	
	// non-critical messages are skipped while an earlier update is still pending
	public static void updatePDM(final String sn, int hidId, final String msg, boolean critical){
		
		// A critical message is always queued; a non-critical one is dropped while an earlier
		// update is still pending.
		if(!critical && messageUpdatePending.get()) return;
		messageUpdatePending.set(true);
		
		main.display.asyncExec(new Runnable(){
			public void run(){
				for(connectedDevice cd : list){
					// Only a changed message triggers a view refresh; the pending flag is cleared
					// after the loop whether or not anything matched.
					if(cd.sn == Integer.valueOf(sn.trim()) && cd.hidId == hidId && !cd.messageText.equals(msg)){
						cd.messageText = msg;
						main.viewMain.updateConnectedDeviceSection();
					}
				}
				messageUpdatePending.set(false);
			}
		});
		
	}
	
	public static void updatePDMUpdate(final String sn, final int hidId, final boolean updateChecked, boolean updateAvailable){
		// syncExec blocks the caller until the flags are stored and the view has been refreshed.
		main.display.syncExec(new Runnable(){
			public void run(){
				for(connectedDevice cd : list){
					if(cd.sn == Integer.valueOf(sn.trim()) && cd.hidId == hidId){
						cd.updateAvailable = updateAvailable;
						cd.updateChecked = updateChecked;
					}
				}
				main.viewMain.updateConnectedDeviceSection();
			}
		});
		
	}
	
	// method to use for general update purposes, as priority is set to the PDM due to this method
	public static connectedDevice connectedDeviceForDisplay(){
		// Priority goes to the first HID or USBMS entry flagged pdmDevice, then to the first HID
		// or USBMS entry in list order, and otherwise null; WiFi-only entries are never returned.
		ArrayList<connectedDevice> devices = new ArrayList<connectedDevice>();
		for(connectedDevice cd : list){
			if(cd.typeHID || cd.typeUSBMS) devices.add(cd);
		}
		for(connectedDevice cd : devices){
			if(cd.pdmDevice){
				return cd;
			}
		}
		if(devices.size() < 1){
			return null;
		}
		return devices.get(0);
	}
	
	public static connectedDevice getPC(){
		for(connectedDevice cd : list){
			// Returns the first entry with hidId 0x99, whatever its connection flags.
			if(cd.hidId == 0x99){
				return cd;
			}
		}
		return null;
	}


	/*
	 * Polls for USB mass storage gages being connected or removed
	 */
	public static class threadScanUSBMS extends Thread{
		/**
		 * Serial numbers seen on the previous pass; each pass compares the fresh scan against this
		 * list.
		 */
		ArrayList<Integer> snsLastTime = new ArrayList<Integer>();
		
		public void run(){
			// Keeps polling until the main shell or the display is disposed.
			while(!main.shell.isDisposed() && !main.display.isDisposed()){
				try{
					
					boolean updateRequired = false;

					ArrayList<Integer> oldSNs = new ArrayList<Integer>();
					ArrayList<Integer> newSNs = new ArrayList<Integer>();
					for(Integer sn: snsLastTime) oldSNs.add(sn);
					
					ArrayList<connectedDevice> gagesFound = utilUSBMS.scanForGages();
					// snsLastTime is refilled from this scan before the UI is updated, so each
					// change is applied once and the next pass sees no difference.
					snsLastTime.clear();
					
					final ArrayList<connectedDevice> gagesToAdd = new ArrayList<connectedDevice>();
					final ArrayList<Integer> gagesToRemove = new ArrayList<Integer>();
					
					for(connectedDevice cd : gagesFound) {
						snsLastTime.add(cd.sn);
						newSNs.add(cd.sn);
					}

					/*
					 * check if any gages have been removed  
					 */
					for(Integer sn : oldSNs){
						// For example, if the last pass found {5, 7} and this one finds {7, 9},
						// then 5 is queued for removal and the entry for 9 for adding.
						if(!newSNs.contains(sn)){
							updateRequired = true;
							gagesToRemove.add(sn);
						}
					}
						
					/*
					 * check if any new gages have been added
					 */
					for(Integer sn : newSNs){
						if(!oldSNs.contains(sn)){
							updateRequired = true;	  
							for(connectedDevice cd : gagesFound){
								// cd.sn is an int and sn an Integer, so this compares values after
								// unboxing.
								if(cd.sn == sn) {
									gagesToAdd.add(cd);
								}
							}
						}
					}
						
					/* there was a change in devices
					 * apply the added and removed gages
					 */
					  if(updateRequired){
						  // Adds run before removals, both inside one syncExec on the display
						  // thread.
						  if(!main.display.isDisposed()){
								main.display.syncExec(new Runnable(){
		 							public void run(){
		 								for(connectedDevice cd : gagesToAdd){
		 									add(cd);
		 								}
		 								for(Integer sn : gagesToRemove){
		 									removeUSBMSDevice(sn);
		 								}
		 							}
		 						});
						  }
					  }
					  
					Thread.sleep(500);
				} catch(Exception ex){
					ex.printStackTrace();
					try{
						Thread.sleep(500);
					}catch(InterruptedException ie){
					}
				}
			}
		}

	}
	
	
}
