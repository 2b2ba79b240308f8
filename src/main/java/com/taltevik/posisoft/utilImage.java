/*
 * Static cache of SWT images keyed by their file name without ".png". loadImages must run after
 * the Display exists and before any get, and it fills the map from res/img under main.basePath.
 * unloadImages disposes every image and empties the map.
 */
package com.taltevik.posisoft;

import java.util.HashMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class utilImage 
	{
	public static HashMap<String, Image> images = new HashMap<>();
	
	public static void loadImages(Display d)
		{
		loadImage(d, "next_arrow");
		loadImage(d, "back_arrow");
		loadImage(d, "up_arrow");
		loadImage(d, "down_arrow");
		loadImage(d, "wifi64x51");
		loadImage(d, "usb64x51");
		loadImage(d, "left");
		loadImage(d, "right");
		loadImage(d, "center");
		loadImage(d, "edit24");
		loadImage(d, "delete24");
		loadImage(d, "save24");
		loadImage(d, "print24");
		loadImage(d, "new24");
		loadImage(d, "refresh24");
		loadImage(d, "checkbox24");
		loadImage(d, "search24");
		loadImage(d, "folder");
		loadImage(d, "help16");
		loadImage(d, "../positector");
		loadImage(d, "positector24");
		loadImage(d, "sync_none");
		loadImage(d, "sync_green");
		loadImage(d, "sync_red");
		loadImage(d, "file");
		}
	
	public static void loadImage(Display d, String filename)
		{
		// The key is the name as given, so "../positector" loads res/positector.png but is stored
		// under "../positector"; loading a name again replaces its entry without disposing the old
		// image.
		images.put(filename, new Image(d, main.basePath + "res/img/" + filename + ".png"));
		}
	
	public static void unloadImages()
		{
		for (Image i : images.values())
			i.dispose();
		images.clear();
		}
	
	/**
	 * An unknown key prints its name and ends the JVM with status 0.
	 */
	public static Image get(String s)
		{
		if (!images.containsKey(s))
			{
			System.out.println("image not found [" + s + "]");
			System.exit(0);
			}
		return images.get(s);
		}
	
	}
