/*
 * Static helpers for an SWT desktop program: parsing and formatting strings, numbers and times,
 * building modal dialogs, placing windows, hashing, Base64 and piecewise-linear interpolation.
 * textDialog and questionDialog each run their own event loop until their shell is disposed, so
 * they block the caller and then return a value kept in a static field (input, questionDialogRet).
 * infoDialog instead returns at once and keeps its shell in the static dialog field.
 * updateGlobalConfigValue keeps the in-memory main.globalConfig map and the database in step.
 */
package com.taltevik.posisoft;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class util
		{
		
		/**
		 * Counts the characters after the first '.', e.g. "12.345" gives 3 and "12." gives 0;
		 * input without a dot gives 0.
		 */
		public static int countSignificant(String input)
		{
			int ret = 0;
			if (input.contains("."))
			{
				ret = input.length() - input.indexOf('.') - 1;
			}
			
			return ret;
		}
		
		/**
		 * Writes to both the map and the database only when the key is new or its value differs,
		 * so storing an unchanged value costs no database call.
		 */
		public static void updateGlobalConfigValue(String key, String value)
		{
			if (main.globalConfig.containsKey(key))
			{
				if (!main.globalConfig.get(key).equals(value))
				{
					main.globalConfig.put(key,  value);
					database.setGlobalConfig(key, value);
				}
			}
			else
			{
				main.globalConfig.put(key,  value);
				database.setGlobalConfig(key, value);
			}
		}
		
		/**
		 * Copies the group's font data, makes the first entry bold and 2 points larger, and builds
		 * a new Font; SWT fonts must be disposed explicitly, so the listener frees it when the
		 * group goes away.
		 */
		public static void boldGroup(Group g, Display d)
		{
			Font f = g.getFont();
			FontData fd[] = f.getFontData();
			fd[0].setStyle(SWT.BOLD);
			fd[0].setHeight(fd[0].getHeight() + 2);
			final Font bold = new Font(d, fd);
			g.setFont(bold);
			g.addDisposeListener(new DisposeListener()
			{
				public void widgetDisposed(DisposeEvent e)
				{
					bold.dispose();
				}
			});
		}
		
		/**
		 * Parses the "[1, 2, 3]" form into {1, 2, 3}; items must be separated by exactly ", ", and
		 * "[]" leaves one empty token, on which parseInt throws NumberFormatException.
		 */
		public static int[] intArrayFromString(String string)
		{
			// Get rid of brackets and trailing whitespace
			String []strings = string.replace("[", "").replace("]", "").split(", ");
			int [] ret = new int[strings.length];
			for (int i=0; i<ret.length; i++)
			{
				ret[i] = Integer.parseInt(strings[i]);
			}
			return ret;
		}
		
		/**
		 * The match is case-insensitive, and every unrecognised extension falls back to "JPG",
		 * just like .jpg and .jpeg.
		 */
		public static String getImageFormatFromFileName(String imageName)
		{
			String temp = new String(imageName);
			temp = temp.toLowerCase();
			if (temp.endsWith(".png"))
			{
				return "PNG";
			}
			else if (temp.endsWith(".gif"))
			{
				return "GIF";
			}
			else if (temp.endsWith(".jpg") || temp.endsWith(".jpeg"))
			{
				return "JPG";
			}
			else
			{
				return "JPG";
			}
		}

		/**
		 * Chooses the separator by the "os.name" prefix only.
		 */
		public static String directorySlash()
		{
			if (System.getProperty("os.name").startsWith("Windows"))
			{
				// Windows
				return "\\";
			}
			else
			{
				// Sane OSes
				return "/";
			}
		}
		
		/**
		 * Every line, the last one included, is followed by the platform line separator, so a
		 * non-empty file's text always ends with one and its original line endings are replaced;
		 * the reader uses the default charset and is closed in finally even when reading throws.
		 */
		public static String readFile(String file) throws IOException 
		{
		    BufferedReader reader = new BufferedReader(new FileReader(file));
		    String line = null;
		    StringBuilder stringBuilder = new StringBuilder();
		    String ls = System.getProperty("line.separator");
		    try 
		    {
		        while((line = reader.readLine()) != null) 
		        {
		            stringBuilder.append(line);
		            stringBuilder.append(ls);
		        }
		        return stringBuilder.toString();
		    } 
		    finally 
		    {
		        reader.close();
		    }
		}
		
		/**
		 * Only the primary monitor counts: if any edge of the shell lies outside it, the shell
		 * moves to (10,10), then its width shrinks to monitor width − 20 if it still overflows,
		 * and its height to monitor height − 50 if bottom + 40 overflows. Example on 1920x1080
		 * with a 2000x900 shell at (0,0): 2000 > 1920 triggers the move, 10 + 2000 > 1920 sets the
		 * width to 1900, and 10 + 900 + 40 = 950 ≤ 1080 keeps the height.
		 */
		public static void fixWindow(Display d, Shell s)
	    {
			// Sanity check screen coordinates
			int lcdWidth = d.getPrimaryMonitor().getBounds().width;
			int lcdHeight = d.getPrimaryMonitor().getBounds().height;
			
			System.out.println("0 lcdWidth:" + lcdWidth + " lcdHeight:" + lcdHeight + " s.getBounds().x:" + s.getBounds().x + " s.getBounds().y:" + s.getBounds().y + " s.getBounds().width:" + s.getBounds().width + " s.getBounds().height:" + s.getBounds().height);
			
			if ((s.getBounds().x < 0) || (s.getBounds().y < 0) || ((s.getBounds().x + s.getBounds().width) > lcdWidth) || ((s.getBounds().y + s.getBounds().height) > lcdHeight))
			{
				// Reset and size down to some sane default size
				s.setLocation(10, 10);
								
				System.out.println("1 lcdWidth:" + lcdWidth + " lcdHeight:" + lcdHeight + " s.getBounds().x:" + s.getBounds().x + " s.getBounds().y:" + s.getBounds().y + " s.getBounds().width:" + s.getBounds().width + " s.getBounds().height:" + s.getBounds().height);
				
				if ((s.getBounds().x + s.getBounds().width) > lcdWidth)
				{
					s.setSize(lcdWidth - 20, s.getBounds().height);
				}
				
				System.out.println("2 lcdWidth:" + lcdWidth + " lcdHeight:" + lcdHeight + " s.getBounds().x:" + s.getBounds().x + " s.getBounds().y:" + s.getBounds().y + " s.getBounds().width:" + s.getBounds().width + " s.getBounds().height:" + s.getBounds().height);
				
				if ((s.getBounds().y + s.getBounds().height + 40) > lcdHeight)
				{
					s.setSize(s.getBounds().width, lcdHeight - 50);
				}
			}
		}
			
		/**
		 * SimpleDateFormat.format(Object) reads a Number as milliseconds since the epoch, so
		 * 86400000 gives "1970-01-02" in UTC; any exception is printed and "" returned.
		 */
		public static String unixToDateNoTimestamp(long timestamp)
		{
			String ret = "";
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));		
				ret = sdf.format(timestamp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return ret;
		}
		
		/**
		 * Same millisecond input as above, but with the time of day, also in UTC.
		 */
		public static String unixToDate(long timestamp)
		{
			String ret = "";
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));		
				ret = sdf.format(timestamp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return ret;
		}
		
		/**
		 * Uses the JVM's default time zone; a bad pattern makes the constructor throw
		 * IllegalArgumentException, which is caught, and "" is returned.
		 */
		public static String unixToDateNoTimeZone(long timestamp, String format)
		{
			String ret = "";
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				ret = sdf.format(timestamp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return ret;
		}
		
		public static String unixToDateNoTimeZone(long timestamp)
		{
			String ret = "";
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				ret = sdf.format(timestamp);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return ret;
		}
		
		/**
		 * Parses in the default time zone, so it reverses unixToDateNoTimeZone(long) but not the
		 * UTC unixToDate; on a parse error it returns 0, which is the same value as the epoch
		 * itself.
		 */
		public static long dateToUnix(String date)
		{
			long ret = 0;
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date dt = sdf.parse(date);
				ret = dt.getTime();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return ret;
		}
		
		/**
		 * Fractions are truncated: 3725.9 gives seconds (int)5.9 = 5 and minutes 62, which splits
		 * into 1 hour 2 minutes, so "1:02:05"; 125 gives "2:05".
		 */
		public static String formatSeconds(double input)
		{
			// Check for negative numbers
			if (input < 0)
			{
				// Just format the positive number and append an explicit "-" in front of it
				return "-" + formatSeconds(input * -1.0);
			}
			
			String ret;
			
			int seconds = (int) (input % 60.0);
			int minutes = (int) (input / 60.0);
			
			if (minutes > 59)
			{
				int hours = minutes / 60;
				minutes = minutes % 60;
				
				ret = String.format("%d:%02d:%02d", hours, minutes, seconds);
			}
			else
			{
				ret = String.format("%d:%02d", minutes, seconds);				
			}
			
			return ret;
		}
		
		/**
		 * Below an hour the result is padded to "00:mm:ss" (125 gives "00:02:05"); at an hour or
		 * more the hour field is unpadded; negative input goes to formatSeconds, so it gets the
		 * variable-width form.
		 */
		public static String formatSecondsConstantWidth(double input)
		{
			if (input < 0)
			{
				// Just format the positive number and append an explicit "-" in front of it
				return "-" + formatSeconds(input * -1.0);
			}
			String ret;
			int seconds = (int) (input % 60.0);
			int minutes = (int) (input / 60.0);
			
			if (minutes > 59)
			{
				int hours = minutes / 60;
				minutes = minutes % 60;				
				ret = String.format("%d:%02d:%02d", hours, minutes, seconds);
			}
			else
			{
				ret = String.format("00:%02d:%02d", minutes, seconds);				
			}
			
			return ret;
		}
				
		/**
		 * Maps 1 and 2 to 2 and every other value to 0.
		 */
		public static int syncFlagUpdate(int input)
		{
			int ret = 0;
			
			switch (input)
			{
				case 1: {ret = 2; break;}
				case 2: {ret = 2; break;}
				default: break;
			}
			
			return ret;
		}
		
		/**
		 * Returns true only when the box reports SWT.OK; any other return code gives false.
		 */
		public static boolean confirmDialog(Shell shell, String title, String text)
		{
			MessageBox messageDialog = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL);
			messageDialog.setText(title);
			messageDialog.setMessage(text);
			int returnCode = messageDialog.open();
			
			if (returnCode == SWT.OK)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		/**
		 * Same OK/Cancel logic as confirmDialog, but with a warning icon.
		 */
		public static boolean alertDialog(Shell shell, String title, String text)
		{
			MessageBox messageDialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
			messageDialog.setText(title);
			messageDialog.setMessage(text);
			int returnCode = messageDialog.open();
			
			if (returnCode == SWT.OK)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		/**
		 * Holds the current info dialog, so at most one is open: each new call disposes the
		 * previous one.
		 */
		static Shell dialog;
		/**
		 * Runs no event loop and returns at once; the shell is opened before its children are
		 * added, then packed and centred on the primary monitor, with focus on the OK button.
		 */
		public static void infoDialog(Shell shell, String title, String text)
		{
			if ((dialog != null) && (!dialog.isDisposed()))
			{
				dialog.dispose();
			}
			
			dialog = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			dialog.setLayout(new GridLayout(1,false));
			dialog.setText(title);
			dialog.open();

			Label msg = new Label(dialog, 0);
			msg.setText(text);
			
			Button okButton = new Button(dialog, SWT.PUSH);
			okButton.setText(main.lang.getProperty("Ok"));
			okButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
			okButton.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					dialog.dispose();
				}
			});

			dialog.pack();
			
			dialog.setLocation(((dialog.getDisplay().getPrimaryMonitor().getBounds().width - dialog.getBounds().width) / 2), ((dialog.getDisplay().getPrimaryMonitor().getBounds().height - dialog.getBounds().height) / 2));
			okButton.setFocus();
		}
		
		/**
		 * Splits on single spaces, so two spaces in a row leave an empty token and parseInt throws
		 * NumberFormatException.
		 */
		public static int[] intArrayFromStringSplitOnSpace(String string)
		{
			String []strings = string.split(" ");
			int [] ret = new int[strings.length];
			for (int i=0; i<ret.length; i++)
			{
				ret[i] = Integer.parseInt(strings[i]);
			}
			return ret;
		}
		
		/**
		 * Without a comma the input comes back unchanged. Otherwise it strips the brackets, keeps
		 * the first item, then appends the rest in pairs taken from the end, keeping the order
		 * inside each pair: "[a, b, c, d, e]" gives i=4 then "d e", i=2 then "b c", so "a d e b c
		 * " with a trailing space.
		 */
		public static String ataLayerConvert(String attr)
		{
			if (attr.contains(","))
			{
				attr = attr.replace("[", "").replace("]", "");
				String [] layerChunks = attr.split(",");
				String layer_ret = layerChunks[0].trim() + " ";
				for (int i=layerChunks.length - 1; i>0; i = i - 2)
				{
					layer_ret += layerChunks[i-1].trim() + " ";
					layer_ret += layerChunks[i].trim() + " ";
				}
				return layer_ret;
			}
			else
			{
				return attr;
			}
		}
		
		/**
		 * Result slot for textDialog, reset on each call and written by the button handlers before
		 * the shell closes.
		 */
		static String input = "";
		/**
		 * Blocks by pumping events until the shell is disposed. It returns the typed text on OK,
		 * null on Cancel, and "" when the window is closed another way. The shell is top-level on
		 * the parent's display, not a child of parent, and OK is the default button, so Enter
		 * confirms.
		 */
		public static String textDialog(Shell parent, String title, String query, String startText)
		{
			input = "";
			
			final Shell shell = new Shell(parent.getDisplay());
			shell.setLayout(new GridLayout(2, true));

			// Name 
			Label label = new Label(shell, SWT.NONE);
			label.setText(query);
			GridData data = new GridData();
			data.horizontalSpan = 2;
			label.setLayoutData(data);

			final Text text = new Text(shell, SWT.BORDER);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalSpan = 2;
			text.setText(startText);
			text.setLayoutData(data);

			// Ok Button
			final Button ok = new Button(shell, SWT.PUSH);
			ok.setText(main.lang.getProperty("Ok"));
			data = new GridData(GridData.FILL_HORIZONTAL);
			ok.setLayoutData(data);
			ok.addSelectionListener(new SelectionAdapter() 
			{
				public void widgetSelected(SelectionEvent event) 
				{
					input = text.getText();
					shell.close();
				}
			});

			// Cancel Button
			final Button cancel = new Button(shell, SWT.PUSH);
			cancel.setText(main.lang.getProperty("Cancel"));
			data = new GridData(GridData.FILL_HORIZONTAL);
			cancel.setLayoutData(data);
			cancel.addSelectionListener(new SelectionAdapter() 
			{
				public void widgetSelected(SelectionEvent event) 
				{
					input = null;
					shell.close();
				}
			});

			shell.setDefaultButton(ok);
			shell.setText(title);
			shell.pack();

			shell.open();

			while (!shell.isDisposed()) 
			{
				if (!shell.getDisplay().readAndDispatch()) 
				{
					shell.getDisplay().sleep();
				}
			}
			
			return input;
		}
				
		/**
		 * Hex digits indexed by nibble value 0–15.
		 */
		private final static char[] hexCode = "0123456789ABCDEF".toCharArray();
		/**
		 * Each byte becomes two uppercase hex digits, high nibble first; masking with 0xF after
		 * the shift drops the sign extension, so byte -1 gives "FF".
		 */
		public static String printHexBinary(byte[] data) 
		{
		  StringBuilder r = new StringBuilder(data.length*2);
		  for ( byte b : data) 
		  {
		    r.append(hexCode[(b >> 4) & 0xF]);
		    r.append(hexCode[(b & 0xF)]);
		  }
		  return r.toString();
		}
		
		/**
		 * Index of the pressed option, or -1 when the dialog closes without a button press.
		 */
		static int questionDialogRet;
		/**
		 * Adds one full-width push button per option under the label. fixWindow runs after pack
		 * and before open, so the sized dialog is pulled back onto the screen. The method then
		 * blocks on the event loop and returns the pressed index, e.g. 1 for the second option.
		 */
		public static int questionDialog(Shell shell, String title, String text, String [] options)
		{
			questionDialogRet = -1;
			final Shell dialog = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
			dialog.setLayout(new GridLayout(1, true));
			dialog.setText(title);
			
			Label label = new Label(dialog, SWT.NONE);
			label.setText(text);

			for (int i=0; i<options.length; i++)
			{
				final int j = i;
				Button button = new Button(dialog, SWT.PUSH);
				button.setText(options[j]);
				button.addSelectionListener(new SelectionAdapter()
				{
					public void widgetSelected(SelectionEvent event) 
					{
						questionDialogRet = j;
						dialog.dispose();
					}
				});
				button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			}
			
			dialog.pack();
			fixWindow(shell.getDisplay(), dialog);
			dialog.open();

			Display display = shell.getDisplay();
			while (!dialog.isDisposed()) 
			{
				if (!display.readAndDispatch()) 
				{
					display.sleep();
				}
			}
			
			return questionDialogRet;
		}
		
		/**
		 * Opens res/help/en/<filename>help.htm under main.basePath with the OS handler:
		 * /usr/bin/open on any non-Windows OS, rundll32 FileProtocolHandler on Windows. exec
		 * starts the process without waiting, and errors are only printed.
		 */
		public static void viewHelp(String filename)
		{
			try
			{
				File file = new File(main.basePath + "res/help/en/" + filename + "help.htm");
						
				if (!System.getProperty("os.name").startsWith("Windows"))
				{
					// OSX
					Runtime.getRuntime().exec(new String[] { "/usr/bin/open", file.getAbsolutePath() });
				}
				else
				{
					// Windows
					Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", file.getAbsolutePath() });
				}
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
		
		/**
		 * The getClass() comparison is exact, so subclasses of Composite or Group are not recursed
		 * into. Children are laid out before their parent, then layout(true, true) runs on input;
		 * null does nothing.
		 */
		public static void layout(Composite input)
		{
			if (input == null)
			{
				return;
			}
			for (Control c : input.getChildren())
			{
				// Only recurse on composite controls
				if ((c.getClass() == Composite.class) || (c.getClass() == Group.class))
				{
					layout((Composite) c);
				}
			}
			input.layout(true, true);
		}
		
		/**
		 * Example: a parent at (0,0) sized 1000x800 and a 400x300 child give x = 300, y = 250; a
		 * child larger than its parent gets a position left of or above the parent's.
		 */
		public static void centerChildInParent(Shell child, Shell parent)
		{
			// Stupid function to center a window in it's parent
			Rectangle bounds = parent.getBounds();
			Rectangle rect = child.getBounds();
			int x = bounds.x + (bounds.width - rect.width) / 2;
			int y = bounds.y + (bounds.height - rect.height) / 2;
			child.setLocation(x, y);
		}
		
		/**
		 * Hashes the UTF-8 bytes into 32 lowercase hex digits. OR-ing 0x100 forces three hex
		 * digits so substring(1,3) keeps a leading zero, e.g. 0x0A becomes "10a" and then "0a";
		 * any exception gives null.
		 */
		public static String MD5(String md5) 
		{
			   try 
			   {
			        MessageDigest md = MessageDigest.getInstance("MD5");
			        byte[] array = md.digest(md5.getBytes("UTF-8"));
			        StringBuffer sb = new StringBuffer();
			        for (int i = 0; i < array.length; ++i) 
			        {
			          sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			       }
			        return sb.toString();
			    } 
			   catch (Exception e)
			   {
			   }
			   return null;
		}
		
		/**
		 * Only the exact strings "C" and "F" get a degree sign in front.
		 */
		public static String unitBeautify(String s)
		{
			switch (s)
			{
				case "C": return "°" + s;
				case "F": return "°" + s;
				default: return s;
			}
		}
		
		/**
		 * Base64 of the string's UTF-8 bytes, so non-ASCII characters encode as multi-byte
		 * sequences.
		 */
		public static String b64utf8(String input)
		{
			return Base64.encodeBase64String(input.getBytes(StandardCharsets.UTF_8));
		}
		
		/**
		 * x must be ascending with at least two points. The first segment holding p is used for
		 * linear interpolation; past the last point the last segment is extended, and below the
		 * first point the first one is. Example x={0,10,20}, y={0,100,300}, p=15:
		 * m=(300−100)/10=20, b=300−20·20=−100, giving 200; p=25 gives 400. NEGATIVE_INFINITY is
		 * reached only when no comparison holds, e.g. p is NaN.
		 */
		static float piecewise_interpolate(float [] x, float [] y, float p)
		{
			for (int i=0; i<(x.length - 1); i++)
			{
				if (p>=x[i] && p<=x[i+1]) 
				{
					double m = (y[i+1]-y[i])/(x[i+1]-x[i]);
					double b = y[i+1] - m*x[i+1];
					return (float) (p*m + b );
				}
			}
			
			if (p >= x[x.length - 1])
			{
				// exceeds range
				int i= x.length - 2;
				double m = (y[i+1]-y[i])/(x[i+1]-x[i]);
				double b = y[i+1] - m*x[i+1];
				return (float) (p*m + b );
			}
			else if (p < x[0])
			{
				// less than range
				int i= 0;
				double m = (y[i+1]-y[i])/(x[i+1]-x[i]);
				double b = y[i+1] - m*x[i+1];
				return (float) (p*m + b );				
			}
			else
			{
				return Float.NEGATIVE_INFINITY;
			}
		}
		
		/**
		 * Array lengths are taken from y, so x needs at least as many entries; a null element
		 * throws NullPointerException when unboxed.
		 */
		static float piecewise_interpolate(Float [] x, Float [] y, float p)
		{
			float [] xf = new float[y.length];
			float [] yf = new float[y.length];	
			for (int i=0; i<y.length; i++)
			{
				xf[i] = x[i].floatValue();
				yf[i] = y[i].floatValue();
			}

			return piecewise_interpolate(xf, yf, p);
		}
		
		/**
		 * 212 gives 100; a null argument throws NullPointerException on unboxing.
		 */
		public static Float FtoC(Float F)
		{
			return (F-32)*5f/9f;
		}
		
		/**
		 * 100 gives 212; a null argument throws NullPointerException on unboxing.
		 */
		public static Float CtoF(Float C)
		{
			return (C*9f/5f)+32;
		}
		
		// These will represent a vertical slice of a combo
		public static class comboStrings
		{
			/**
			 * labels and ids are parallel: index i pairs a shown label with its id.
			 */
			String [] labels;
			String [] ids;
			
			/**
			 * Both arrays get the same length and hold nulls until filled.
			 */
			comboStrings(int length)
			{
				labels = new String[length];
				ids = new String[length];
			}
		}

		
		/**
		 * Splits at the first colon, so "a:b:c" gives "b:c"; input without a colon has no job and
		 * gives null.
		 */
		public static String batchJobToJob(String input)
		{
			// From "batch:job" --> "job"
			if (!input.contains(":"))
			{
				// No job in input
				return null;
			}
			return input.substring(input.indexOf(':') + 1);
		}
		/**
		 * Splits at the first colon, so "a:b:c" gives "a"; input without a colon is returned whole
		 * as the batch.
		 */
		public static String batchJobToBatch(String input)
		{
			// From "batch:job" --> "batch"
			if (!input.contains(":"))
			{
				// No job in input
				return input;
			}
			return input.substring(0, input.indexOf(':'));
		}
		
		public static boolean stringEqual(String s1, String s2)
		{
			// Null-safe helper function to determine whether or not two strings are equal
			if (s1 == null)
			{
				if (s2 == null)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				if (s2 == null)
				{
					return false;
				}
				else
				{
					return (s1.equals(s2));
				}
			}
		}
		
		
	}
