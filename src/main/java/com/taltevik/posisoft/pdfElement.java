/*
 * Models clickable regions laid over a rendered PDF preview in an SWT canvas: each element keeps
 * its rectangle in PDF units plus a zero-based page, and renderDetails turns that into canvas
 * pixels using the scale factor, page height and scroll offset. Callers test mouseOverCheck, which
 * chooses a cursor in the shared canvasDetails, draw with drawMouseOver or drawMouseNotOver, and
 * on a click call onMouseDown and later onMouseUp. The base onMouseUp applies a drag of the
 * bottom-right corner to a size preference and returns true when it did; each subclass runs its
 * own click action only when that returned false. Custom-field elements share one Text and one
 * Combo owned by canvasDetails, storing themselves as the editor's data so a later click or
 * selection writes the value back to the database.
 */
package com.taltevik.posisoft;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public abstract class pdfElement {
		
	/**
	 * Integer rectangle; x2 and y2 give the right and bottom edges as x+w and y+h, so
	 * rect(10,20,30,40) ends at 50,60.
	 */
	public static class rect {
		int x;
		int y;
		int w;
		int h;
		public rect(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
		public String toString() {
			return "rect ["+x+","+y+"] ["+w+"x"+h+"]";
		}
		int x2() {
			return x+w;
		}
		int y2() {
			return y+h;
		}
	}
	public static class XY {
		int x;
		int y;
		public XY(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}
	
	/**
	 * Widgets and cursors shared by every element drawn on one canvas; cursorActive holds
	 * whichever cursor the latest mouseOverCheck chose.
	 */
	public static class canvasDetails {
		Canvas canvas;
		Text editText;
		Combo editCombo;
		Cursor cursorDefault;
		Cursor cursorResize;
		Cursor cursorGraph;
		Cursor cursorMove;
		Cursor cursorLink;
		Cursor cursorTextEdit;
		Cursor cursorActive;
		
		canvasDetails(Canvas canvas) {
			this.canvas = canvas; 
			// Both editors are children of the canvas; an element opening one sets its bounds over
			// itself, and closing sets them back to zero size.
			editText = new Text(canvas, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
			editCombo = new Combo(canvas, SWT.READ_ONLY);
			// The canvas's own cursor, which SWT reports as null when none was set.
			cursorDefault = canvas.getCursor();
			cursorResize = new Cursor(canvas.getDisplay(), SWT.CURSOR_SIZENS);
			cursorGraph = new Cursor(canvas.getDisplay(), SWT.CURSOR_CROSS);
			cursorLink = new Cursor(canvas.getDisplay(), SWT.CURSOR_HAND);
			cursorTextEdit = new Cursor(canvas.getDisplay(), SWT.CURSOR_IBEAM);
			cursorActive = cursorDefault;
			
			// a click anywhere outside an open editor commits its value and hides it
			editText.getDisplay().addFilter(SWT.MouseDown, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// Non-null data marks an editor as open; clicks on the editor itself are
					// ignored so working inside it does not close it.
					if (event.widget != editText && editText.getData() != null) {
						System.out.println("in box");
						editText.setBounds(0, 0, 0, 0);
						pdfElementCustomFields pdfecf = (pdfElementCustomFields)editText.getData();
						// updateText reads the editor's current text, so it must run before the
						// text is cleared below or an empty value would be saved.
						pdfecf.updateText();
						editText.setText("");
						editText.setData(null);
					}					
					if (event.widget != editCombo && editCombo.getData() != null) {
						System.out.println("in box");
						editCombo.setBounds(0, 0, 0, 0);
						pdfElementCustomFields pdfecf = (pdfElementCustomFields)editCombo.getData();
						pdfecf.updateText();
						editCombo.setText("");
						editCombo.setData(null);
					}					
				}
			});
			
		}		
	}
	/**
	 * Snapshot for one render pass: the scale from PDF units to pixels, the page being shown, page
	 * height in pixels, scroll offset and mouse positions, where the mouse positions may be null.
	 */
	public static class renderDetails {
		canvasDetails cd;
		
		Display display;
		GC bufferGC;
		private float scaleFactor;
		private int page;
		private int pageHeight;
		private XY mouse;
		private XY mouseDownStart;
		private XY offset;
		
		public renderDetails(Display display, canvasDetails cd, GC bufferGC, float scaleFactor, int page, XY offset, int pageHeight, XY mouse, XY mouseDownStart) {
			this.display = display;
			this.cd = cd;
			this.bufferGC = bufferGC;
			this.scaleFactor = scaleFactor;
			this.page = page;
			this.pageHeight = pageHeight;
			this.offset = offset;
			this.mouse = mouse;
			this.mouseDownStart = mouseDownStart;
		}

		XY mouseRenderedLocation() {
			// With no mouse, a point above and left of the origin is returned so hit tests against
			// elements at non-negative coordinates fail.
			if (mouse == null) return new XY(-100,-100);
			XY ret = new XY(mouse.x + offset.x, mouse.y + offset.y);
			return ret;			
		}
		XY mouseDownStartRenderedLocation() {
			if (mouseDownStart == null) return new XY(-100,-100);
			XY ret = new XY(mouseDownStart.x + offset.x, mouseDownStart.y + offset.y);
			return ret;			
		}
		/**
		 * Scales the PDF rectangle, then moves it by whole pages; e.g. pdf (100,200,50,72) at
		 * scale 1.5 on element page 1 while page 2 is shown with pageHeight 1200 gives
		 * (150,-900,75,108). A resizing element needs both mouse positions to be non-null.
		 */
		rect elementRenderedLocation(pdfElement e) {
			rect ret = new rect(0,0,0,0);
			ret.x = (int)(e.pdf.x * scaleFactor);
			ret.y = (int)(e.pdf.y * scaleFactor);
			ret.w = (int)(e.pdf.w * scaleFactor);
			ret.h = (int)(e.pdf.h * scaleFactor);
			if (e.mouseResize) {
				// Subtracting start minus current adds the drag distance, so dragging down 20
				// pixels turns h 108 into 128; the offset cancels out in the difference.
				ret.h -= mouseDownStart.y - mouse.y;
			}
			ret.y -= (page - e.page) * pageHeight;
			// Lets a subclass clamp the result in place after the drag is applied.
			e.sizeValidate(ret, scaleFactor);
			return ret;
		}
		
		/**
		 * The handle is 18 PDF units, capped at the element height, then scaled; an element 10
		 * units high at scale 2 gives a 20 pixel handle.
		 */
		int buttonRenderedSize(pdfElement e) {
			int sizeInPDFPixels = 18;
			if (sizeInPDFPixels > e.pdf.h) {
				sizeInPDFPixels = e.pdf.h;
			}
			return (int)(sizeInPDFPixels * scaleFactor);			
		}
		/**
		 * Inverse of elementRenderedLocation: mouse (50,40) with offset (0,100), element at
		 * (20,110) and scale 2 gives (15,15), the pointer's position from the element's top-left
		 * in PDF units.
		 */
		public XY mouseInElementPDFLocation(pdfElement e) {
			rect dimens = elementRenderedLocation(e);
			if (mouse == null) return new XY(-100,-100);
			XY ret = new XY(
					(int)((mouse.x + offset.x - dimens.x) / scaleFactor), 
					(int)((mouse.y + offset.y - dimens.y) / scaleFactor)); 
			return ret;			
		}
	}

	/**
	 * page is zero-based; pdf is in PDF units; mouseResize is set by onMouseDown and read while
	 * rendering and on mouse up; a null prefResize disables the resize handle.
	 */
	String batch_uid;
	int page;
	rect pdf;
	boolean mouseOver;
	boolean mouseResize;
	String prefResize;

	public pdfElement(String batch_uid, String prefResize, int pageNumber, int x, float y, int w, int h) {
		// The caller passes a one-based page number; y is truncated toward zero.
		this.page = pageNumber - 1;
		this.pdf = new rect(x,(int)y,w,h);
		this.batch_uid = batch_uid;
		this.mouseOver = false;
		this.prefResize = prefResize;
	}
	
	public boolean onMouseUp(renderDetails rd) {
		rect dimens = rd.elementRenderedLocation(this);
		System.out.println("Clicked "+this.toString());
		if (prefResize != null && mouseResize) {
			// dimens.h already includes the drag, so the denominator is the height before it and
			// ratio is new over old: 100 pixels dragged down 20 gives 120/100 = 1.2. If
			// sizeValidate clamped the height, the ratio uses the clamped value.
			float ratio = ((float)dimens.h / ((float)dimens.h + (rd.mouseDownStart.y - rd.mouse.y)));		
			switch (prefResize) {
			case "chartSize":
				// Heights are in points, 72 to the inch; the value is stored as tenths of an inch
				// rounded to a whole number, so 4.2 inches becomes "42" after
				// prefs.limitCheckValue.
				float currentSizeInInches = pdf.h / 72f;
				currentSizeInInches = currentSizeInInches * ratio;
				currentSizeInInches = prefs.limitCheckValue(prefResize, currentSizeInInches);
				main.viewMain.updateConfigPreference(prefResize, String.format("%.0f", currentSizeInInches * 10f));
				return true;
				
			// Pictures store a width: the scaled height times the w/h aspect, so h 144 and w 216
			// at ratio 1.0 gives 2 inches times 1.5, stored as "30".
			case "batchPictureSize":
			case "readingPictureSize":
				currentSizeInInches = pdf.h / 72f;
				currentSizeInInches = currentSizeInInches * ratio;
				currentSizeInInches = currentSizeInInches * (float)pdf.w / (float)pdf.h;		
				currentSizeInInches = prefs.limitCheckValue(prefResize, currentSizeInInches);
				main.viewMain.updateConfigPreference(prefResize, String.format("%.0f", currentSizeInInches * 10f));
				return true;
				
			default:
				// Any other preference name prints a message and ends the JVM with status -1.
				System.out.println("Unable to handle resizing \""+prefResize+"\"");
				System.exit(-1);
			}
		}
		// False means no resize took place, so the subclass goes on to its click action.
		return false;
	}
	public abstract String toString();
	public String displayText() {
		return "generic "+pdf.y+" prefResize["+prefResize+"] ";
	}
	/**
	 * Hook called from elementRenderedLocation to adjust the rendered rectangle in place; the base
	 * keeps it unchanged.
	 */
	public void sizeValidate(rect ret, float scaleFactor) {
	}
	/**
	 * Edges count as inside. Inside the bottom-right square of side buttonRenderedSize, a
	 * resizable element picks the resize cursor; elsewhere inside it picks the default. Returns
	 * true for any point inside, and overriding subclasses may replace the cursor afterwards.
	 */
	public boolean mouseOverCheck(renderDetails rd) {
		rect dimens = rd.elementRenderedLocation(this);
		XY mouse = rd.mouseRenderedLocation();
		if (mouse.x >= dimens.x && mouse.x <= dimens.x2() && mouse.y >= dimens.y && mouse.y <= dimens.y2()) {
			int size = rd.buttonRenderedSize(this); 
			if (prefResize != null && mouse.x >= dimens.x2()-size && mouse.x <= dimens.x2() && mouse.y >= dimens.y2()-size && mouse.y <= dimens.y2()) {
				rd.cd.cursorActive = rd.cd.cursorResize;
			} else {
				rd.cd.cursorActive = rd.cd.cursorDefault;
			}
			return true;
		}
		return false;
	}
	/**
	 * The outline is drawn in blue; resizable elements also get two diagonal grip lines across the
	 * bottom-right corner.
	 */
	public void drawMouseOver(renderDetails rd) {		
		rect dimens = rd.elementRenderedLocation(this);
		int size = rd.buttonRenderedSize(this); 
		
		rd.bufferGC.setForeground(rd.display.getSystemColor(SWT.COLOR_RED));
		rd.bufferGC.setForeground(rd.display.getSystemColor(SWT.COLOR_BLUE));
		if (prefResize != null) {
			// The first line joins (x2-size, y2) to (x2, y2-size), and the second sits 4 pixels
			// further from the corner.
			rd.bufferGC.drawLine(dimens.x2()-size, dimens.y2(), dimens.x2(), dimens.y2()-size);
			rd.bufferGC.drawLine(dimens.x2()-size-4, dimens.y2(), dimens.x2(), dimens.y2()-size-4);
		}
		rd.bufferGC.drawRectangle(dimens.x, dimens.y, dimens.w, dimens.h);
	}
	public void drawMouseNotOver(renderDetails rd) {
	}
	/**
	 * Arms resizing only when the press falls in the same corner square that mouseOverCheck uses
	 * for the resize cursor.
	 */
	public void onMouseDown(renderDetails rd) {
		rect dimens = rd.elementRenderedLocation(this);
		int size = rd.buttonRenderedSize(this); 
		
		XY mouse = rd.mouseRenderedLocation();

		if (prefResize != null && mouse.x >= dimens.x2()-size && mouse.x <= dimens.x2() && mouse.y >= dimens.y2()-size && mouse.y <= dimens.y2()) {
			mouseResize = true;
			System.out.println("Clicked to resize");
		}
	}
	/**
	 * Hook run on each repaint; the base does nothing, and custom fields use it to keep an open
	 * editor aligned.
	 */
	public void redraw(renderDetails rd) {
		
	}
	/**
	 * A click opens the reading's configuration, keyed by batch and sequence number.
	 */
	public static class pdfElementReading extends pdfElement {
		int seq_no;
		
		public pdfElementReading(String batch_uid, int seq_no, String prefResize, int pageNumber, int x, float y, int w, int h) {
			super(batch_uid, prefResize, pageNumber, x, y, w, h);
			this.seq_no = seq_no;
		}
		public boolean mouseOverCheck(renderDetails rd) {
			boolean ret = super.mouseOverCheck(rd);
			if (ret) {
				rd.cd.cursorActive = rd.cd.cursorLink;
			}
			return ret;
		}
		public boolean onMouseUp(renderDetails rd) {
			if (super.onMouseUp(rd)) {
				return true;
			}
			System.out.println("["+batch_uid+","+seq_no+"]");
			// The key joins batch_uid, seq_no and 0 with commas, e.g. "B1,7,0".
			new viewReadingConfig(main.display, batch_uid+","+seq_no+","+0);
			return true;
		}
		public String displayText() {
			return "reading seq_no"+seq_no+" "+page+"  prefResize["+prefResize+"]";
		}

		@Override
		public String toString() {
			return "pdfElementReading mouseOver["+mouseOver+"] mouseResize["+mouseResize+"] batch_uid["+batch_uid+"] page["+page+"] x["+pdf.x+"] y["+pdf.y+"] w["+pdf.w+"] h["+pdf.h+"] prefResize["+prefResize+"]";
		}
	}
	public static class pdfElementChart extends pdfElement {
		public taltevikChart.chart c;
		private int fontSize;
		
		public pdfElementChart(taltevikChart.chart c, String prefResize, int pageNumber, int x, float y, int w, int h, int fontSize) {
			super(null, prefResize, pageNumber, x, y, w, h);
			this.c = c;
			this.fontSize = fontSize;
		}
		public boolean mouseOverCheck(renderDetails rd) {
			boolean ret = super.mouseOverCheck(rd);
			if (ret) {

				// The pointer is converted to element-relative PDF units before the chart lookup;
				// the crosshair cursor appears only when a point is found, otherwise the base
				// cursor stays.
				XY pdfMouse = rd.mouseInElementPDFLocation(this);
				
				taltevikChart.point p = c.getNearestRenderedPoint(pdfMouse.x, pdfMouse.y);
				if (p != null) {
					rd.cd.cursorActive = rd.cd.cursorGraph;
				}
			}
			return ret;
		}
		public boolean onMouseUp(renderDetails rd) {
			if (super.onMouseUp(rd)) {
				return true;
			}
			XY pdfMouse = rd.mouseInElementPDFLocation(this);
			taltevikChart.point p = c.getNearestRenderedPoint(pdfMouse.x, pdfMouse.y);
			if (p != null) {
				if (p.r != null) {
					// Only a point carrying a reading opens a dialog, keyed as batch_uid,seq_no;
					// the click counts as handled either way.
					new viewReadingConfig(main.display, p.r.batch_uid+","+p.r.seq_no);
				}
			}
			return true;
		}
		public void drawMouseOver(renderDetails rd) {
			rect dimens = rd.elementRenderedLocation(this);
			XY pdfMouse = rd.mouseInElementPDFLocation(this);
			XY mouse = rd.mouseRenderedLocation();
			
			// The chart is drawn at twice its PDF-unit size with a doubled font, then scaled into
			// the rendered rectangle; a 300 pixel width at scale 1.5 is 200 units, drawn 400 wide.
			int iw = ((int)(dimens.w / rd.scaleFactor)) * 2;
			int ih = ((int)(dimens.h / rd.scaleFactor)) * 2;
			Image canvasImage = new Image(rd.display, viewAdvancedEditor.convertToSWT(
					c.drawChart(iw, ih, 2 * fontSize)));
			rd.bufferGC.setAntialias(SWT.ON);
			rd.bufferGC.setInterpolation(SWT.HIGH);
			rd.bufferGC.drawImage(canvasImage, 0, 0, iw, ih, dimens.x+1, dimens.y+1, dimens.w, dimens.h);
			// SWT images hold native resources, so each one made on hover is disposed right after
			// it is drawn.
			canvasImage.dispose();

			taltevikChart.point p = c.getNearestRenderedPoint(pdfMouse.x, pdfMouse.y); 
			
			if (p != null && p.r != null) {
				// The nearest point's value is written 2 pixels right of and 12 pixels above the
				// pointer, before the outline is drawn on top.
				rd.bufferGC.drawText(p.r.valueAndUnits(), mouse.x + 2, mouse.y - 12);
			}
			
			super.drawMouseOver(rd);
		}

		public String displayText() {
			return "chart";
		}
		/**
		 * Clamps the rendered height to the preference's min and max, given in inches, times 72
		 * and the scale; a minimum of 2 at scale 1.5 gives 216 pixels. prefResize must name a
		 * known preference.
		 */
		public void sizeValidate(rect ret, float scaleFactor) {
			prefs.pref p = prefs.getPref(prefResize);
			if (ret.h < p.min * 72f * scaleFactor) {
				ret.h = (int)(p.min * 72f * scaleFactor);
			}
			if (ret.h > p.max * 72f * scaleFactor) {
				ret.h = (int)(p.max * 72f * scaleFactor);		
			}				
		}

		@Override
		public String toString() {
			return "pdfElementChart mouseOver["+mouseOver+"] mouseResize["+mouseResize+"] batch_uid["+batch_uid+"] page["+page+"] x["+pdf.x+"] y["+pdf.y+"] w["+pdf.w+"] h["+pdf.h+"] prefResize["+prefResize+"]";
		}
	}
	/**
	 * Never resizable; a click opens the PDF configuration starting at startTab.
	 */
	public static class pdfElementConfig extends pdfElement {
		String startTab;
		
		public pdfElementConfig(String startTab, int pageNumber, int x, float y, int w, int h) {
			super(null, null, pageNumber, x, y, w, h);
			this.startTab = startTab;
		}
		public boolean onMouseUp(renderDetails rd) {
			if (super.onMouseUp(rd)) {
				return true;
			}
			// The main combo's data is a String array of ids, indexed by the selected item, giving
			// the configuration id.
			new viewPdfConfig(rd.display, Integer.valueOf(((String[])main.viewMain.configCombo.getData())[main.viewMain.configCombo.getSelectionIndex()]), false, startTab);
			return false;
		}
		public boolean mouseOverCheck(renderDetails rd) {
			boolean ret = super.mouseOverCheck(rd);
			if (ret) {
				rd.cd.cursorActive = rd.cd.cursorLink;
			}
			return ret;
		}
		@Override
		public String toString() {
			return "pdfElementConfig mouseOver["+mouseOver+"] mouseResize["+mouseResize+"] batch_uid["+batch_uid+"] page["+page+"] x["+pdf.x+"] y["+pdf.y+"] w["+pdf.w+"] h["+pdf.h+"] prefResize["+prefResize+"]";
		}

	}		
	/**
	 * A click opens the batch's configuration for its batch and job ids.
	 */
	public static class pdfElementBatch extends pdfElement {
		String job_id;
				
		public pdfElementBatch(String batch_uid, String job_id, String prefResize, int pageNumber, int x, float y, int w, int h) {
			super(batch_uid, prefResize, pageNumber, x, y, w, h);
			this.job_id = job_id;
			System.out.println("pdfElementBatch y:"+y+" h:"+h);
			
		}
		public boolean onMouseUp(renderDetails rd) {
			if (super.onMouseUp(rd)) {
				return true;
			}
			new viewBatchConfig(main.display, batch_uid, job_id);
			return true;
		}
		public String displayText() {
			return "batch ["+batch_uid+"]";
		}
		public boolean mouseOverCheck(renderDetails rd) {
			boolean ret = super.mouseOverCheck(rd);
			if (ret) {
				rd.cd.cursorActive = rd.cd.cursorLink;
			}
			return ret;
		}
		@Override
		public String toString() {
			return "pdfElementBatch mouseOver["+mouseOver+"] mouseResize["+mouseResize+"] batch_uid["+batch_uid+"] page["+page+"] x["+pdf.x+"] y["+pdf.y+"] w["+pdf.w+"] h["+pdf.h+"] prefResize["+prefResize+"]";
		}
	}
	/**
	 * A click opens the job's configuration using the global configuration.
	 */
	public static class pdfElementJob extends pdfElement {
		String job_id;
				
		public pdfElementJob(String job_id, String prefResize, int pageNumber, int x, float y, int w, int h) {
			super(null, prefResize, pageNumber, x, y, w, h);
			this.job_id = job_id;
			System.out.println("pdfElementBatch y:"+y+" h:"+h);
			
		}
		public boolean onMouseUp(renderDetails rd) {
			if (super.onMouseUp(rd)) {
				return true;
			}
			System.out.println("job_id:["+job_id+"]");
			new viewJobConfig(rd.display, job_id, main.globalConfig, false, null);
			return true;
		}
		public String displayText() {
			return "batch ["+batch_uid+"]";
		}
		public boolean mouseOverCheck(renderDetails rd) {
			boolean ret = super.mouseOverCheck(rd);
			if (ret) {
				rd.cd.cursorActive = rd.cd.cursorLink;
			}
			return ret;
		}
		@Override
		public String toString() {
			return "pdfElementJob mouseOver["+mouseOver+"] mouseResize["+mouseResize+"] batch_uid["+batch_uid+"] page["+page+"] x["+pdf.x+"] y["+pdf.y+"] w["+pdf.w+"] h["+pdf.h+"] prefResize["+prefResize+"]";
		}
	}
	/**
	 * One custom-field cell whose type sets the behaviour: check types toggle, combo types open
	 * the shared dropdown, text types open the shared text box. A "job" prefix stores to the job's
	 * fields by job_id, otherwise to the batch's by batch_uid, under keys of the form
	 * cf.uid:cell.key.
	 */
	public static class pdfElementCustomFields extends pdfElement {
		
		String job_id;
		
		pdfCell cell;
		pdfCustomFields cf;
		
		/**
		 * Cached field maps used when opening editors and toggling; editText and editCombo
		 * remember the shared editor once this element has opened one.
		 */
		HashMap<String, String> batchDict;
		HashMap<String, String> jobDict;
		Text editText;
		Combo editCombo;

		public pdfElementCustomFields(pdfCustomFields cf, pdfCell cell, HashMap<String, String> batchDict, HashMap<String, String> jobDict, String batch_uid, String job_id, int pageNumber, int x, float y, int w, int h) {
			super(batch_uid, null, pageNumber, x, y, w, h);
			this.job_id = job_id;
			this.cell = cell;
			this.cf = cf;
			this.batchDict = batchDict;
			this.jobDict = jobDict;
		}
		public boolean mouseOverCheck(renderDetails rd) {
			boolean ret = super.mouseOverCheck(rd);
			if (ret) {
				switch (cell.type) {
				case "check":
				case "jobcheck":
				case "jobcombo": 
				case "combo": rd.cd.cursorActive = rd.cd.cursorLink; break;
				case "jobtext": 
				case "text": rd.cd.cursorActive = rd.cd.cursorTextEdit; break;
				default: rd.cd.cursorActive = rd.cd.cursorDefault; break;
				}							
			}
			return ret;
		}
		/**
		 * Reloads the field map from the database before putting the edited value, so other fields
		 * saved meanwhile are kept, and replaces the cache with it. Needs the matching editor
		 * reference set by onMouseUp; other cell types do nothing.
		 */
		void updateText() {
			if (cell.type.equals("text")) {
				batchDict = database.getBatchCustomFields(batch_uid);
				batchDict.put(cf.uid+":"+cell.key, editText.getText());
				database.updateBatchCustomFields(batch_uid, viewAdvancedEditor.dictToString(batchDict));
				main.autoSync();
			} else if (cell.type.equals("jobtext")) {
				jobDict = database.getJobCustomFields(job_id);
				jobDict.put(cf.uid+":"+cell.key, editText.getText());
				database.updateJobCustomFields(job_id, viewAdvancedEditor.dictToString(jobDict));
				main.autoSync();
			} else if (cell.type.equals("combo")) {
				batchDict = database.getBatchCustomFields(batch_uid);
				batchDict.put(cf.uid+":"+cell.key, editCombo.getText());
				database.updateBatchCustomFields(batch_uid, viewAdvancedEditor.dictToString(batchDict));
				main.autoSync();
			} else if (cell.type.equals("jobcombo")) {
				jobDict = database.getJobCustomFields(job_id);
				jobDict.put(cf.uid+":"+cell.key, editCombo.getText());
				database.updateJobCustomFields(job_id, viewAdvancedEditor.dictToString(jobDict));
				main.autoSync();
			}
		}
		
		public boolean onMouseUp(renderDetails rd) {
			if (super.onMouseUp(rd)) {
				return true;
			}
			String s = "";
			switch (cell.type) {	
			case "jobcheck":
				// A missing or non-"true" value reads as false, so the first click stores "true";
				// toggling works on the cached map without reloading it.
				jobDict.put(cf.uid+":"+cell.key, String.valueOf(!Boolean.valueOf(jobDict.get(cf.uid+":"+cell.key))));
				database.updateJobCustomFields(job_id, viewAdvancedEditor.dictToString(jobDict));
				main.viewMain.pdfThread.rememberLocation.set(true);
				main.autoSync();
				return true;
				
			case "check":
				batchDict.put(cf.uid+":"+cell.key, String.valueOf(!Boolean.valueOf(batchDict.get(cf.uid+":"+cell.key))));
				database.updateBatchCustomFields(batch_uid, viewAdvancedEditor.dictToString(batchDict));
				main.viewMain.pdfThread.rememberLocation.set(true);
				main.autoSync();
				return true;
			
			case "jobcombo":
			case "combo":
				 
				// Rendered location minus the scroll offset gives canvas-relative bounds; the
				// extra pixel covers the outline.
				rect dimens = rd.elementRenderedLocation(this);
				rd.cd.editCombo.setFocus();
				s = cell.type.equals("combo") ? batchDict.get(cf.uid+":"+cell.key) : jobDict.get(cf.uid+":"+cell.key);
				
				if (s == null) s = "";
				rd.cd.editCombo.setItems(cell.comboItems());
				rd.cd.editCombo.setText(s);
				System.out.println("bounds:"+rd.cd.editText.getBounds());
				
				rd.cd.editCombo.setBounds(dimens.x - rd.offset.x, dimens.y - rd.offset.y, dimens.w+1, dimens.h+1);
				// Setting the data marks the combo open so the display filter commits it on an
				// outside click; the list is dropped down at once.
				rd.cd.editCombo.setData(this);
				rd.cd.editCombo.setListVisible(true);
				
				editCombo = rd.cd.editCombo;

				// the shared combo keeps only the listener for this element
				for (Listener e : editCombo.getListeners(SWT.Selection)) {
					editCombo.removeListener(SWT.Selection, e);				
				}
				editCombo.addSelectionListener(new SelectionListener() {
					
					@Override
					public void widgetSelected(SelectionEvent event) {
						// Choosing an item saves at once and closes the combo.
						updateText();
						editCombo.setBounds(0, 0, 0, 0);
						editCombo.setText("");
						editCombo.setData(null);						
					}
					@Override
					public void widgetDefaultSelected(SelectionEvent arg0) {}
				});

				break;

			case "jobtext":
			case "text":
				dimens = rd.elementRenderedLocation(this);
				rd.cd.editText.setFocus();
				s = cell.type.equals("text") ? batchDict.get(cf.uid+":"+cell.key) : jobDict.get(cf.uid+":"+cell.key);
				if (s == null) s = "";
				rd.cd.editText.setText(s);
				// Places the caret after the existing text.
				rd.cd.editText.setSelection(rd.cd.editText.getText().length());
				System.out.println("bounds:"+rd.cd.editText.getBounds());
				
				rd.cd.editText.setBounds(dimens.x - rd.offset.x, dimens.y - rd.offset.y, dimens.w+1, dimens.h+1);
				rd.cd.editText.setData(this);
				editText = rd.cd.editText;
				return true;
			}
			System.out.println("Unhandled type ["+cell.type+"]");
			return true;
		}
		/**
		 * While this element's editor is open, moves it to follow scrolling or scale changes,
		 * setting bounds only when they differ.
		 */
		public void redraw(renderDetails rd) {
			if (rd.cd.editText.getData() == this &&	(cell.type.equals("text") || cell.type.equals("jobtext"))) {
				rect dimens = rd.elementRenderedLocation(this);
				Rectangle currentBounds = rd.cd.editText.getBounds();
				Rectangle newBounds = new Rectangle(dimens.x - rd.offset.x, dimens.y - rd.offset.y, dimens.w+1, dimens.h+1);
				if (!currentBounds.equals(newBounds)) {
					rd.cd.editText.setBounds(newBounds);
				}
			}
			if (rd.cd.editCombo.getData() == this &&	(cell.type.equals("combo") || cell.type.equals("jobcombo"))) {
				rect dimens = rd.elementRenderedLocation(this);
				Rectangle currentBounds = rd.cd.editCombo.getBounds();
				Rectangle newBounds = new Rectangle(dimens.x - rd.offset.x, dimens.y - rd.offset.y, dimens.w+1, dimens.h+1);
				if (!currentBounds.equals(newBounds)) {
					rd.cd.editCombo.setBounds(newBounds);
				}
			}
		}
		public void drawMouseNotOver(renderDetails rd) {
			rect dimens = rd.elementRenderedLocation(this);
			rd.bufferGC.setBackground(rd.display.getSystemColor(SWT.COLOR_YELLOW));			
			// A faint yellow at alpha 40 of 255 marks editable cells that are not hovered; alpha
			// is reset after so later drawing on the shared GC is opaque.
			rd.bufferGC.setAlpha(40);
			rd.bufferGC.fillRectangle(dimens.x, dimens.y, dimens.w, dimens.h);			
			rd.bufferGC.setAlpha(255);
		}

		@Override
		public String toString() {
			return "pdfElementCustomFields mouseOver["+mouseOver+"] mouseResize["+mouseResize+"] batch_uid["+batch_uid+"] page["+page+"] x["+pdf.x+"] y["+pdf.y+"] w["+pdf.w+"] h["+pdf.h+"] prefResize["+prefResize+"]";
		}

	}
}
