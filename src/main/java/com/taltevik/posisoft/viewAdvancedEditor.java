/*
 * Runs a modal SWT window for laying out custom fields as rectangular cells over a page-sized
 * canvas, optionally with a PDF page rendered behind them, or for entering the values of those
 * fields for one batch or job. go decides the mode from the uids it receives, reads the serialized
 * layout from configuration and the entered values from the database, builds the toolbar and
 * canvas, and loops on events until the window closes. Paint, mouse, keyboard and drag-and-drop
 * listeners all work on shared fields: the layout cf, the selectedCells list, the press point x/y,
 * the pointer mx/my and the zoom scale. Cell coordinates are stored unscaled and multiplied by
 * scale when drawn. loadPDF has to run whenever scale, page or background changes, and
 * setupToolbar after every selection change. Saving writes the layout as Base64 in design mode, or
 * the value dictionary of the batch or job in entry mode.
 */
package com.taltevik.posisoft;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * All editor state lives in instance fields shared by go's listeners and the helper methods,
 * except the shell and the three dictionaries, which are static, so a second call to go replaces
 * them for every instance.
 */
public class viewAdvancedEditor {
	/**
	 * Static so that a new call to go can dispose the window left by the previous call before
	 * creating its own.
	 */
	static Shell shell;
	/**
	 * mx and my hold the latest pointer position divided by scale, in unscaled canvas units; page
	 * is the zero-based page whose cells are shown and edited.
	 */
	int mx = 0, my = 0, page = 0;
	/**
	 * Distance between snap points in unscaled units; the Coarse Grid toggle switches it between 9
	 * and 18.
	 */
	int gridSpacing = 9;
	/**
	 * Unscaled position where a mouse button went down, or -1 when no press is in progress; the
	 * paint and mouseUp handlers test for -1 to decide whether a rubber band, move or resize is
	 * active.
	 */
	int x = -1,y = -1;
	/**
	 * Default size of a cell created by drag and drop from the field lists; dndWidth() narrows the
	 * width to 18 for checkbox fields.
	 */
	final int dndHeight = 18;
	final int dndWidth = 144;
	/**
	 * Font size used for drawing text and as the line advance, already multiplied by scale; set by
	 * loadPDF.
	 */
	int fontSize;
	/**
	 * Zoom factor, 1 to 3, applied when turning stored cell coordinates into canvas pixels.
	 */
	int scale = 1;
	/**
	 * Canvas size in unscaled units plus the printable area inside the configured margins; all are
	 * recomputed by loadPDF.
	 */
	int canvasHeight, canvasWidth, pageHeight, pageWidth, pageLeft, pageTop, pageBottom, pageRight;
	String openCFId = null;
	/**
	 * Value returned by go: the Base64 layout string after a design-mode save, otherwise empty.
	 */
	String ret;
	/**
	 * Parallel arrays for the general field list: display text, cell type and initial cell text,
	 * filled by go according to whether a job or batch layout is being built.
	 */
	String[] fieldTypes, fieldText, fieldDisplayName;
	/**
	 * Same layout for the instrument-specific list, whose text may contain % placeholders for the
	 * selected reading suffix.
	 */
	String[] calcFieldTypes, calcFieldText, calcFieldDisplayName;
	/**
	 * True when go received neither a batch nor a job uid, so cells are being placed rather than
	 * filled in.
	 */
	Boolean designMode;
	/**
	 * In entry mode, true when a batch is being filled in; in design mode it is forced true for
	 * batch layouts, which then affects the batch box in syntaxBuilder.
	 */
	Boolean batchMode;
	Boolean inDragAndDrop = false;
	Boolean inMultiSelect = false; // true when user right clicks and creates (or clears out) a multiple select box
	/**
	 * Batch and job loaded from the database for value substitution in entry mode; both stay null
	 * in design mode.
	 */
	batch currentBatch;
	job currentJob;
	/**
	 * The layout being edited: its cells, background PDF bytes, key counter, uid and colour range
	 * are all read and written through this object.
	 */
	pdfCustomFields cf;
	/**
	 * Cells currently selected on the visible page; it is replaced with a new list rather than
	 * cleared, and after a single-cell selection it is a fixed-size list from Arrays.asList, so
	 * nothing may be added to it in place.
	 */
	List<pdfCell> selectedCells;
	/**
	 * Readings of the current job or batch, passed to customFields.cellString when rendering
	 * values.
	 */
	List<customFields.jobReading> currentReadings;
	/**
	 * Set on mouseDown when a design-mode press lands on a cell's body or its 9-unit bottom-right
	 * corner; mouseUp applies the move or resize and clears the flag.
	 */
	boolean movingCell = false, resizingCell = false;
	org.eclipse.swt.widgets.List widgetsList, calcWidgetsList;
	Canvas canvas;
	Combo savedCFs, readingType, editCombo;
	Button left, right, center, snapToGrid, clearCF, wholePageCheckbox, delete, pageForward;
	Label selectedCellTypeLabel;
	Text noteField, cellx, celly, cellw, cellh, colorRangeLowText, colorRangeHighText, pdfNameField;
	Composite toolbar, alignmentComposite;
	/**
	 * Static so the static config helpers can read configDict; batchDict and jobDict map keys
	 * built as cf.uid, a colon and a cell key to entered values.
	 */
	static HashMap<String,String> configDict, batchDict, jobDict;
	/**
	 * Rendered background page as SWT image data, or null when the page lies past the PDF's last
	 * page or the render could not be converted.
	 */
	ImageData background;
	/**
	 * Font built by loadPDF; the previous one is disposed each time it is rebuilt.
	 */
	Font font;
	/**
	 * Fills one slot of the three parallel general-field arrays; index must be below their length
	 * of 7.
	 */
	private void setFieldType(int index, String display, String type, String text){
		fieldDisplayName[index] = display;
		fieldText[index] = text;
		fieldTypes[index] = type;
	}
	/**
	 * Same as setFieldType for the 26-slot instrument-specific arrays.
	 */
	private void setCalcFieldType(int index, String display, String type, String text){
		calcFieldDisplayName[index] = display;
		calcFieldText[index] = text;
		calcFieldTypes[index] = type;
	}
	private static void addType(ArrayList<String> displayStrings, ArrayList<String> syntaxStrings, String displayString, String syntaxString) {
		displayStrings.add(displayString);
		syntaxStrings.add(syntaxString);
	}
	/**
	 * Returns two parallel arrays of equal length: element 0 holds the display names shown in the
	 * reading-type combo and element 1 the suffix put in place of % in field text. Several
	 * suffixes repeat, such as Duration and H, so only the index identifies an entry. The first
	 * suffix is empty, so choosing it simply removes the % placeholders.
	 */
	public static ArrayList<String[]> valueSyntaxes() {
		ArrayList<String> displayStrings = new ArrayList<String>();
		ArrayList<String> syntaxStrings = new ArrayList<String>(); 
		addType(displayStrings, syntaxStrings, "6000: Thickness", "");
		addType(displayStrings, syntaxStrings, "SPG: Profile", "P");
		addType(displayStrings, syntaxStrings, "FNDS: Zn", "Zn");
		addType(displayStrings, syntaxStrings, "FNDS: N", "N");
		addType(displayStrings, syntaxStrings, "DPM: Ta", "Ta");
		addType(displayStrings, syntaxStrings, "DPM: Ts", "Ts");
		addType(displayStrings, syntaxStrings, "DPM: RH", "Rh");
		addType(displayStrings, syntaxStrings, "DPM: Ts-Td", "TsTd");
		addType(displayStrings, syntaxStrings, "DPM: Td", "Td");
		addType(displayStrings, syntaxStrings, "DPM: Tw", "Tw");
		addType(displayStrings, syntaxStrings, "DPM: v", "v");
		addType(displayStrings, syntaxStrings, "ATA: Pressure", "Pressure");
		addType(displayStrings, syntaxStrings, "ATA: Hold Time", "InHold");
		addType(displayStrings, syntaxStrings, "ATA: Pressure Limit", "Limit");
		addType(displayStrings, syntaxStrings, "ATA: Hold Time Limit", "Hold");
		addType(displayStrings, syntaxStrings, "ATA: Dolly Size", "Size");
		addType(displayStrings, syntaxStrings, "ATA: Rate", "Rate");
		addType(displayStrings, syntaxStrings, "ATA: Duration", "Duration");
		addType(displayStrings, syntaxStrings, "SHD: HD", "HD");
		addType(displayStrings, syntaxStrings, "SHD: HA", "HA");
		addType(displayStrings, syntaxStrings, "SHD: Duration", "Duration");
		addType(displayStrings, syntaxStrings, "200: Layer 1", "L1");
		addType(displayStrings, syntaxStrings, "200: Layer 2", "L2");
		addType(displayStrings, syntaxStrings, "200: Layer 3", "L3");
		addType(displayStrings, syntaxStrings, "RTR: Height", "H");
		addType(displayStrings, syntaxStrings, "RTR: Peak Density", "Pd");
		addType(displayStrings, syntaxStrings, "SST: Conductivity 1", "y1");
		addType(displayStrings, syntaxStrings, "SST: Time 1", "T1");
		addType(displayStrings, syntaxStrings, "SST: Conductivity 2", "y2");
		addType(displayStrings, syntaxStrings, "SST: Time 2", "T2");
		addType(displayStrings, syntaxStrings, "SST: Delta Time", "dT");
		addType(displayStrings, syntaxStrings, "SST: Conductivity Change", "dy");
		addType(displayStrings, syntaxStrings, "SST: pA", "pA");
		addType(displayStrings, syntaxStrings, "SST: Volume", "V");
		addType(displayStrings, syntaxStrings, "UTG: Wall Thickness", "UT");
		addType(displayStrings, syntaxStrings, "BHI: B", "B");
		addType(displayStrings, syntaxStrings, "BHI: Duration", "Duration");
		addType(displayStrings, syntaxStrings, "CMM: Concrete", "Concrete");
		addType(displayStrings, syntaxStrings, "CMM: Carbide Method", "CarbideMethod");
		addType(displayStrings, syntaxStrings, "CMM: Relative", "Relative");
		addType(displayStrings, syntaxStrings, "GLS: 20", "degree20");
		addType(displayStrings, syntaxStrings, "GLS: 60", "degree60");
		addType(displayStrings, syntaxStrings, "GLS: 85", "degree85");
		addType(displayStrings, syntaxStrings, "GLS: Haze", "H");
		addType(displayStrings, syntaxStrings, "GLS: Differential 20", "diff20");
		addType(displayStrings, syntaxStrings, "GLS: Differential 60", "diff60");
		addType(displayStrings, syntaxStrings, "GLS: Differential 85", "diff85");
		addType(displayStrings, syntaxStrings, "GLS: Differential Haze", "diffH");

		ArrayList<String[]> ret = new ArrayList<String[]>();
		ret.add(displayStrings.toArray(new String[displayStrings.size()]));
		ret.add(syntaxStrings.toArray(new String[syntaxStrings.size()]));
		return ret;
	}

	/**
	 * valueTypes holds the suffixes and valueText the display names from valueSyntaxes, both
	 * indexed by the readingType combo selection.
	 */
	String[] valueTypes, valueText;
	/**
	 * Opens the editor and blocks in its own event loop until the window closes, then returns ret.
	 * Empty or null uids select design mode; otherwise a batch uid enters batch values and a job
	 * uid alone enters job values. The job flag picks the job or batch layout and the field
	 * variants, and inputConfigDict, when given, replaces the stored configuration.
	 */
	public String go(Display d,String job_uid, String batch_uid, HashMap<String,String> inputConfigDict, boolean job) {	
		ret = "";
		// Only one editor window exists at a time; an older one is disposed here.
		if (shell != null) {
			shell.dispose();
		}
		shell = new Shell(d);
		final Image shellImage = new Image(d,main.basePath+"res/positector.png");
		shell.setImage(shellImage);
		// The window icon is created here and must be released when the shell goes away.
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				shellImage.dispose();
			}
		});
		selectedCells = new ArrayList<pdfCell>();
		// Design mode needs both uids missing or empty; batchMode looks only at the batch uid.
		designMode = (batch_uid==null || batch_uid.equals("")) && (job_uid==null || job_uid.equals(""));
		batchMode = batch_uid!=null && !batch_uid.equals("");
		if (designMode) {
			if (job) {
				shell.setText(main.lang.getProperty("Job Custom Fields Designer"));
			} else {
				shell.setText(main.lang.getProperty("Batch Custom Fields Designer"));
				// Batch layouts in design mode set batchMode so later checks treat them like batch
				// work.
				batchMode=true;
			}
		} else {
			if (batchMode) {
				shell.setText(main.lang.getProperty("Enter Batch Custom Fields"));
			} else {
				shell.setText(main.lang.getProperty("Enter Job Custom Fields"));
			}
		}

		ArrayList<String[]> vs = valueSyntaxes();
		valueTypes = vs.get(1);
		valueText = vs.get(0);
		// Entries with text * or # become editable entry cells that get a fresh key in addCell;
		// the job flag chooses the job variant of each type and its marker.
		fieldTypes = new String[7];
		fieldText = new String[7];
		fieldDisplayName = new String[7];
		setFieldType(0, "Label","label","");
		setFieldType(1, "Text",job ? "jobtext" : "text", job ? "#" : "*");
		setFieldType(2, "Checkbox",job ? "jobcheck" : "check", job ? "#" : "*");
		setFieldType(3, "Drop Down",job ? "jobcombo" : "combo", job ? "#" : "*");
		setFieldType(4, "Job Name","job","NAME");
		setFieldType(5, "Job Note","job","NOTE");
		setFieldType(6, "Reading Color Gradient Legend","colorlegend","LEGEND");
		
		// Text containing % gets the reading suffix in addCell; job layouts address the first
		// batch with B1 where batch layouts use B, and reading* opens syntaxBuilder instead of
		// using fixed text.
		calcFieldTypes = new String[26];
		calcFieldText = new String[26];
		calcFieldDisplayName = new String[26];
		setCalcFieldType(0, "Calculation","calc","");
		setCalcFieldType(1, "Job Min","calc","MIN(B1R1%:BLASTRLAST%)");
		setCalcFieldType(2, "Job Max","calc","MAX(B1R1%:BLASTRLAST%)");
		setCalcFieldType(3, "Job Avg","calc","AVG(B1R1%:BLASTRLAST%)");
		setCalcFieldType(4, "Job Stddev","calc","STDDEV(B1R1%:BLASTRLAST%)");
		setCalcFieldType(5, "Batch Name","batch",job ? "NAME(B1%)" : "NAME(B)");
		setCalcFieldType(6, "Batch Creation","batch",job ? "TIMESTAMP(B1%)" : "TIMESTAMP(B)");
		setCalcFieldType(7, main.lang.getProperty("Gage S/N"),"batch",job ? "GAGE_SN(B1%)" : "GAGE_SN(B)");
		setCalcFieldType(8, main.lang.getProperty("Probe S/N"),"batch",job ? "PROBE_SN(B1%)" : "PROBE_SN(B)");
		setCalcFieldType(9, main.lang.getProperty("Probe Type"),"batch",job ? "PROBE_TYPE(B1%)" : "PROBE_TYPE(B)");
		setCalcFieldType(10, main.lang.getProperty("Batch Note"),"batch",job ? "NOTE(B1%)" : "NOTE(B)");
		setCalcFieldType(11, "Batch Reading Count","batch",job ? "READING_COUNT(B1%)" : "READING_COUNT(B)");
		setCalcFieldType(12, "Batch Min","calc",job ? "MIN(B1R1%:B1RLAST%)" : "MIN(BR1%:BRLAST%)");
		setCalcFieldType(13, "Batch Max","calc",job ? "MAX(B1R1%:B1RLAST%)" : "MAX(BR1%:BRLAST%)");
		setCalcFieldType(14, "Batch Avg","calc",job ? "AVG(B1R1%:B1RLAST%)" : "AVG(BR1%:BRLAST%)");
		setCalcFieldType(15, "Batch Stddev","calc",job ? "STDDEV(B1R1%:B1RLAST%)" : "STDDEV(BR1%:BRLAST%)");
		setCalcFieldType(16, "Reading","calc","reading*");
		setCalcFieldType(17, "Reading 1","calc",job ? "B1R1%" : "BR1%");
		setCalcFieldType(18, "Reading 2","calc",job ? "B1R2%" : "BR2%");
		setCalcFieldType(19, "Reading 3","calc",job ? "B1R3%" : "BR3%");
		setCalcFieldType(20, "Reading 1 Date","reading",job ? "DATE(B1R1%)" : "DATE(BR1%)");
		setCalcFieldType(21, "Reading 2 Date","reading",job ? "DATE(B1R2%)" : "DATE(BR2%)");
		setCalcFieldType(22, "Reading 3 Date","reading",job ? "DATE(B1R3%)" : "DATE(BR3%)");
		setCalcFieldType(23, "Reading 1 Time","reading",job ? "TIME(B1R1%)" : "TIME(BR1%)");
		setCalcFieldType(24, "Reading 2 Time","reading",job ? "TIME(B1R2%)" : "TIME(BR2%)");
		setCalcFieldType(25, "Reading 3 Time","reading",job ? "TIME(B1R3%)" : "TIME(BR3%)");

		// An empty layout is the fallback when the configuration holds no layout or it cannot be
		// read.
		cf = new pdfCustomFields();
		cf.cells = new ArrayList<pdfCell>();
		batchDict = new HashMap<String,String>();
		jobDict = new HashMap<String,String>();
		currentJob = null;
		currentBatch = null;
		// A caller-supplied configuration is used as is, otherwise the stored one is loaded; the
		// static config helpers read whichever is set.
		if (inputConfigDict ==null) {
			configDict = database.getConfigAsHashMap();
		} else {
			configDict = inputConfigDict;
		}
		// Lookup failures are printed and leave the empty dictionary and null batch, so the editor
		// still opens.
		if (batch_uid!=null && !batch_uid.equals("")) {
			try {
				batchDict = database.getBatchCustomFields(batch_uid);
				currentBatch = database.getBatchSmall(batch_uid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (job_uid!=null && !job_uid.equals("")) {
			try {
				jobDict = database.getJobCustomFields(job_uid);
				currentJob = database.getJob(job_uid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Readings are gathered once at open from whichever of the job and batch was found.
		currentReadings = customFields.getReadings(currentJob, currentBatch);
		// The layout is stored as Base64 of a serialized pdfCustomFields under jobCustomFields or
		// customFields; an empty string or a read error keeps the empty layout built above.
		if (configDict.containsKey(job? "jobCustomFields" : "customFields")) {
			try {
				String cfString = "";
				cfString = configDict.get(job? "jobCustomFields" : "customFields");
				if (!cfString.equals("")) {
					ByteArrayInputStream fileIn = new ByteArrayInputStream(Base64.decodeBase64(cfString));
					// customFieldsInput limits which classes the stream may resolve, so data
					// naming any other class fails here and falls into the catch.
					ObjectInputStream in = customFieldsInput(fileIn);
					cf = (pdfCustomFields)in.readObject();
					in.close();
					fileIn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
		// Two columns: the toolbar spans two rows on the left, the scrolled canvas and the bottom
		// bar sit on the right.
		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);

		toolbar = new Composite(shell, SWT.NONE);
		toolbar.setLayout(new GridLayout(1, false));
		toolbar.setLayoutData(new GridData(SWT.TOP, SWT.FILL, false, true, 1, 2));
		// Outside design mode the toolbar gets a zero width hint, leaving the canvas most of the
		// window.
		if (designMode) {
			((GridData) toolbar.getLayoutData()).widthHint=220;
		} else {
			((GridData) toolbar.getLayoutData()).widthHint=0;
		}
		
		Group newGroup = new Group(toolbar, SWT.SHADOW_IN);
		newGroup.setLayout(new GridLayout(1, false));
		newGroup.setText(main.lang.getProperty("Fields"));
		newGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		widgetsList = new org.eclipse.swt.widgets.List(newGroup, SWT.BORDER | SWT.V_SCROLL);
		widgetsList.setItems(fieldDisplayName);
		widgetsList.select(0);
		widgetsList.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		
		
		
		
		Group newInstrumentGroup = new Group(toolbar, SWT.SHADOW_IN);
		newInstrumentGroup.setLayout(new GridLayout(1, false));
		newInstrumentGroup.setText(main.lang.getProperty("Instrument Specific Fields"));
		newInstrumentGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		((GridData) newInstrumentGroup.getLayoutData()).minimumHeight=160;
		
		// The reading-type combo chooses the suffix put in place of % when an instrument field is
		// added; index 0 has an empty suffix.
		readingType = new Combo(newInstrumentGroup, SWT.READ_ONLY);
		readingType.setItems(valueText);
		readingType.select(0);
		readingType.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		((GridData) readingType.getLayoutData()).widthHint=160;

		calcWidgetsList = new org.eclipse.swt.widgets.List(newInstrumentGroup, SWT.BORDER | SWT.V_SCROLL);
		calcWidgetsList.setItems(calcFieldDisplayName);
		calcWidgetsList.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		
		// The two field lists act as one selection: picking in one clears the other, because
		// addCell uses the general list whenever it has a selection.
		widgetsList.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				calcWidgetsList.deselectAll();
			}
		});
		calcWidgetsList.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				widgetsList.deselectAll();
			}
		});
		// Created here so it sits above the colour and PDF groups in the toolbar, though it is
		// filled in further down.
		Group editGroup = new Group(toolbar, SWT.SHADOW_IN);
		
		Group hiloColorGroup = new Group(toolbar, SWT.SHADOW_IN);
		hiloColorGroup.setLayout(new GridLayout(2, false));
		hiloColorGroup.setText("Color Gradient");
		hiloColorGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		System.out.println("cf.colorRangeLow["+cf.colorRangeLow+"]");
		widgets.label(hiloColorGroup,main.lang.getProperty("Min"));
		widgets.label(hiloColorGroup,main.lang.getProperty("Max"));

		// Min and max for the colour gradient are kept as text and only checked by validateRanges
		// when saving.
		colorRangeLowText = new Text(hiloColorGroup, SWT.BORDER);
		colorRangeLowText.setText(cf.colorRangeLow);
		colorRangeLowText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		colorRangeHighText = new Text(hiloColorGroup, SWT.BORDER);
		colorRangeHighText.setText(cf.colorRangeHigh);
		colorRangeHighText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		
		Group pageGroup = new Group(toolbar, SWT.SHADOW_IN);
		pageGroup.setLayout(new GridLayout(2, false));
		pageGroup.setText(main.lang.getProperty("PDF Background"));
		pageGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		
		Composite nameComposite = new Composite(pageGroup,SWT.NONE);
		nameComposite.setLayout(new GridLayout(2, false));
		new Label(nameComposite,SWT.NONE).setText("PDF:");
		pdfNameField = new Text(nameComposite, SWT.BORDER);
		if (cf.backgroundName!=null && !cf.backgroundName.equals("")) {
			pdfNameField.setText(cf.backgroundName);
		} else {
			pdfNameField.setText(main.lang.getProperty("None"));
		}
		pdfNameField.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		pdfNameField.setEnabled(false);
		nameComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		
		Button pdfBrowse = new Button(pageGroup, SWT.PUSH);
		pdfBrowse.setText(main.lang.getProperty("Browse..."));
		// importPDF stores the chosen file in cf, then loadPDF re-renders the current page from
		// it.
		pdfBrowse.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event event) {
						importPDF();
						loadPDF();

					}
				});
		Button pdfRemove = new Button(pageGroup, SWT.PUSH);
		pdfRemove.setText(main.lang.getProperty("Remove"));
		pdfRemove.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event event) {
						// Clearing the name and bytes makes loadPDF and the paint handler fall
						// back to a white page.
						if (util.confirmDialog(shell, main.lang.getProperty("Confirm Removal"), main.lang.getProperty("This will permanently remove the PDF background. Continue?"))) {
							cf.backgroundName = "";
							cf.backgroundPDF = null;
							pdfNameField.setText(main.lang.getProperty("None"));
							// Rule re-applied wherever the background or page changes: the
							// page-break checkbox can be changed only on page 0 without a
							// background; otherwise it is disabled and forced on.
							if (cf.backgroundName.equals("") && page==0) {
								wholePageCheckbox.setEnabled(true);
							} else {
								wholePageCheckbox.setEnabled(false);
								wholePageCheckbox.setSelection(true);
							}
							canvas.redraw();
						}
					}
				});
			
		wholePageCheckbox = new Button(pageGroup,SWT.CHECK);
		wholePageCheckbox.setText(main.lang.getProperty("insert page breaks"));
		wholePageCheckbox.setSelection(cf.wholePage);
		wholePageCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		editGroup.setLayout(new GridLayout(1, false));
		editGroup.setText(main.lang.getProperty("Selected Cell"));
		editGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		selectedCellTypeLabel = new Label(editGroup, SWT.NONE);
		selectedCellTypeLabel.setText("---");

		alignmentComposite = new Composite(editGroup,SWT.NONE);
		alignmentComposite.setLayout(new GridLayout(4, false));
		left = new Button(alignmentComposite, SWT.TOGGLE);
		left.setImage(utilImage.get("left"));
		left.setData("left");
		center = new Button(alignmentComposite, SWT.TOGGLE);
		center.setImage(utilImage.get("center"));
		center.setData("center");
		right = new Button(alignmentComposite, SWT.TOGGLE);
		right.setImage(utilImage.get("right"));
		right.setData("right");
		Button syntaxHelp = new Button(alignmentComposite, SWT.TOGGLE);
		syntaxHelp.setImage(utilImage.get("help16"));
		syntaxHelp.setLayoutData(new GridData(SWT.END, SWT.TOP, true, false));
		alignmentComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		// Makes the three alignment toggles act as a radio group that cannot be emptied: turning
		// off the only active one turns it back on, otherwise the other two are cleared. The
		// clicked button's data string becomes the alignment of every selected cell; nothing
		// happens when no cell is selected.
		Listener ls = new Listener() {
			public void handleEvent(Event event) {
				if (selectedCells.size()>0) {
					Button b = (Button)event.widget;
					String configOption = (String)b.getData();
					if (!center.getSelection() && !left.getSelection() && !right.getSelection()) {
						b.setSelection(true);
					} else {
						switch (configOption){ 
						case "left": center.setSelection(false);right.setSelection(false); break;
						case "center": left.setSelection(false);right.setSelection(false); break;
						case "right": center.setSelection(false);left.setSelection(false); break;
						}
					}
					for (pdfCell selectedCell : selectedCells) {
						selectedCell.alignment = configOption;
					}
				}
			}
		};
		
		center.addListener(SWT.Selection,ls);
		left.addListener(SWT.Selection,ls);
		right.addListener(SWT.Selection,ls);
		syntaxHelp.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event arg0) {
						util.viewHelp("customfieldssyntax");
					}
				});
		
		delete = new Button(editGroup,SWT.PUSH);
		delete.setText(main.lang.getProperty("Delete"));
		delete.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// exclude removes the hidden groups from the grid layout so they take no space.
		pageGroup.setVisible(designMode);
		newGroup.setVisible(designMode);
		((GridData) pageGroup.getLayoutData()).exclude = !designMode;
		((GridData) newGroup.getLayoutData()).exclude = !designMode;
		
		alignmentComposite.setVisible(designMode);

		
		final ScrolledComposite canvasScroll = new ScrolledComposite (shell, SWT.BORDER |  SWT.H_SCROLL | SWT.V_SCROLL);
		canvasScroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		canvasScroll.setFocus();
		// NO_BACKGROUND because the paint handler covers the whole canvas from its own buffer
		// image.
		canvas = new Canvas(canvasScroll, SWT.NO_BACKGROUND);
		Composite bottomBar = new Composite(shell, SWT.NONE);
		bottomBar.setLayout(new GridLayout(14, false));
		bottomBar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		Label zoomOut = new Label(bottomBar,SWT.NONE);
		zoomOut.setText("-");

		// Slider values 10 to 30 map to scale by rounding value/10: 14 gives 1, 15 gives 2 and 25
		// gives 3.
		Scale s = new Scale(bottomBar, SWT.NULL);
		s.setMinimum(10);
		s.setMaximum(30);
		s.setSelection(10);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd.widthHint = 80;
		s.setLayoutData(gd);
		
		Label zoomIn = new Label(bottomBar,SWT.NONE);
		zoomIn.setText("+");

		Label zoom = new Label(bottomBar,SWT.NONE);
		zoom.setText("100%");

		// Snapping also turns on the grid dots in the paint handler and the rounding in snap.
		snapToGrid = new Button(bottomBar, SWT.TOGGLE);
		snapToGrid.setText(main.lang.getProperty("Snap to Grid"));
		snapToGrid.setSelection(false);
		snapToGrid.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		
		final Button bigGrid = new Button(bottomBar, SWT.TOGGLE);
		bigGrid.setText(main.lang.getProperty("Coarse Grid"));
		bigGrid.setSelection(false);
		bigGrid.setLayoutData(new GridData(SWT.TOP, SWT.CENTER, true, false));
		bigGrid.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event event) {
						if (bigGrid.getSelection()) {
							gridSpacing = 18;
						} else {
							gridSpacing = 9;
						}
						canvas.redraw();
					}
				});
		clearCF = new Button(bottomBar,SWT.PUSH);
		clearCF.setText(main.lang.getProperty("Clear All Fields"));
		clearCF.setSelection(true);

		// Only updates scale and the percentage label; the canvas size and background follow in
		// the mouseUp handler below.
		s.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event event) {
						Scale s = (Scale)event.widget;
						scale = Math.round(((float)s.getSelection())/10);
						zoom.setText(String.valueOf(scale*100)+"%");
					}
				});
		s.addMouseListener(new MouseListener() {
			
			// Releasing the slider re-renders the background at the new resolution and resizes the
			// canvas; in entry mode the floating editor is moved over the first selected cell at
			// the new scale.
			public void mouseUp(MouseEvent event) {
				loadPDF();
				canvas.setSize(canvasWidth*scale, canvasHeight*scale);
				if (selectedCells.size()>0 && !designMode) {
					pdfCell selectedCell = selectedCells.get(0);
					noteField.setBounds(selectedCell.x*scale,selectedCell.y*scale,selectedCell.w*scale,selectedCell.h*scale);
				}
			}
			public void mouseDown(MouseEvent arg0) {
				
			}
			public void mouseDoubleClick(MouseEvent arg0) {
				
			}
		});

		Button saveButton = new Button(bottomBar,SWT.PUSH);
		saveButton.setText(main.lang.getProperty("Save"));
		
		Button help = new Button(bottomBar,SWT.TOGGLE);
		help.setImage(utilImage.get("help16"));
		help.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event arg0) {
						util.viewHelp("customfields");
					}
				});
		help.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));

		final Button pageBack = new Button(bottomBar,SWT.PUSH);
		final Label pageLabel = new Label(bottomBar,SWT.NONE);
		pageLabel.setText("1");
		
		pageBack.setImage(utilImage.get("back_arrow"));
		pageBack.setEnabled(false);
		pageBack.addListener(SWT.Selection,
				new Listener() {
					// Cells belong to a page, so the selection is dropped when the page changes
					// and the toolbar is reset; the back button is disabled again on page 0.
					public void handleEvent(Event event) {
						if (page>0) {
							page--;
							pageLabel.setText(String.valueOf(page+1));
							loadPDF();
							canvas.setSize(canvasWidth*scale, canvasHeight*scale);
							canvas.redraw();
							selectedCells = new ArrayList<pdfCell>();
							if (page == 0) {
								if (cf.backgroundName.equals("")) {
									wholePageCheckbox.setEnabled(true);
								} else {
									wholePageCheckbox.setEnabled(false);
									wholePageCheckbox.setSelection(true);
								}
								pageBack.setEnabled(false);
							}
							setupToolbar();
						}
					}
				});
		pageBack.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		pageForward = new Button(bottomBar,SWT.PUSH);
		pageForward.setImage(utilImage.get("next_arrow"));
		pageForward.setEnabled(wholePageCheckbox.getSelection());
		pageForward.addListener(SWT.Selection,
				new Listener() {
					// page grows with each click; on a page past the background's last page
					// loadPDF sets background to null and a white page is drawn. Moving forward
					// forces the page-break checkbox on and disabled.
					public void handleEvent(Event event) {
							page++;
							pageLabel.setText(String.valueOf(page+1));
							loadPDF();
							canvas.setSize(canvasWidth*scale, canvasHeight*scale);
							canvas.redraw();
							selectedCells = new ArrayList<pdfCell>();
							wholePageCheckbox.setEnabled(false);
							wholePageCheckbox.setSelection(true);
							// cfData later copies the checkbox state into cf.wholePage, so the
							// saved value comes from the checkbox.
							cf.wholePage = false;
							pageBack.setEnabled(true);
							setupToolbar();
					}
				});
		
		// Moving forward a page is possible only while page breaks are on.
		wholePageCheckbox.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event event) {
						pageForward.setEnabled(wholePageCheckbox.getSelection());
					}
				});
		// First application of the page-break checkbox rule described at the Remove button.
		if (cf.backgroundName.equals("") && page == 0) {
			wholePageCheckbox.setEnabled(true);
		} else {
			wholePageCheckbox.setEnabled(false);
			wholePageCheckbox.setSelection(true);
		}

		Button saveExitButton = new Button(bottomBar,SWT.PUSH);
		saveExitButton.setText(main.lang.getProperty("Ok"));
		Button cancelButton = new Button(bottomBar,SWT.PUSH);
		cancelButton.setText(main.lang.getProperty("Cancel"));
		// Registers cyberbit.ttf with the display and prints whether that succeeded.
		System.out.println("font loaded:"+shell.getDisplay().loadFont("cyberbit.ttf"));
		// In design mode the text editor sits in the toolbar next to numeric x, y, w and h boxes;
		// in entry mode it and a drop-down are children of the canvas and are moved over the
		// selected cell.
		if (designMode) {
			noteField = new Text(editGroup, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
			noteField.setText("");
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			gd.heightHint = 80;
			gd.minimumHeight = 80;
			gd.widthHint = 200;
			noteField.setLayoutData(gd);
			snapToGrid.setVisible(true);
			clearCF.setVisible(true);
			Composite sizeComposite = new Composite(editGroup,SWT.NONE);
			sizeComposite.setLayout(new GridLayout(4, false));
			sizeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			new Label(sizeComposite,SWT.NONE).setText("x");
			cellx = new Text(sizeComposite, SWT.BORDER);
			cellx.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			new Label(sizeComposite,SWT.NONE).setText("y");
			celly = new Text(sizeComposite, SWT.BORDER);
			celly.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			new Label(sizeComposite,SWT.NONE).setText("w");
			cellw = new Text(sizeComposite, SWT.BORDER);
			cellw.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			new Label(sizeComposite,SWT.NONE).setText("h");
			cellh = new Text(sizeComposite, SWT.BORDER);
			cellh.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		} else {
			noteField = new Text(canvas, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
			noteField.setOrientation(SWT.RIGHT);
			noteField.setText("");
			noteField.setBounds(10, 10,100 ,100);
			editCombo = new Combo(canvas, SWT.READ_ONLY);
			snapToGrid.setVisible(false);
			clearCF.setVisible(false);
			
		}
		// Copies the editor text, with carriage returns removed, into every selected cell. Cells
		// without a key are layout cells whose own text changes; keyed cells are entry fields
		// whose value goes to batchDict or jobDict, e.g. uid 7 and key 3 store under "7:3".
		// Drop-down cells always keep the text in the cell itself.
		noteField.addKeyListener(new KeyListener() {
			
			public void keyReleased(KeyEvent arg0) {
				for (pdfCell selectedCell : selectedCells) {
					switch(selectedCell.type){
					case "text":
					case "batch":
					case "reading":
					case "label":
					case "calc":
						if (selectedCell.key.equals("")) {
							selectedCell.text = noteField.getText().replace("\r", "");
						} else {
							batchDict.put(String.valueOf(cf.uid)+":"+selectedCell.key, noteField.getText().replace("\r", ""));
						}
						break;
					case "combo":
					case "jobcombo":
						selectedCell.text = noteField.getText().replace("\r", "");
						break;
					case "jobtext":
						if (selectedCell.key.equals("")) {
							selectedCell.text = noteField.getText().replace("\r", "");
						} else {
							jobDict.put(String.valueOf(cf.uid)+":"+selectedCell.key, noteField.getText().replace("\r", ""));
						}
						break;
					}
				}
				canvas.redraw();
			}
			
			public void keyPressed(KeyEvent arg0) {
				
			}
		});
		// editCombo exists only in entry mode.
		if (editCombo!=null) {
			editCombo.addModifyListener(new ModifyListener() {
				
				// The chosen value is stored under the uid:key entry of each selected drop-down
				// cell.
				public void modifyText(ModifyEvent arg0) {
					for (pdfCell selectedCell : selectedCells) {
						switch(selectedCell.type){
						case "combo":
							batchDict.put(String.valueOf(cf.uid)+":"+selectedCell.key, editCombo.getText().replace("\r", ""));
							// falls through: the value is also stored in the job dictionary
						case "jobcombo":
							jobDict.put(String.valueOf(cf.uid)+":"+selectedCell.key, editCombo.getText().replace("\r", ""));
							break;
						}
					}
				}
			});
		}
		// Each box overwrites the same coordinate of every selected cell; text that is not a whole
		// number, such as an empty box or a lone minus sign, is ignored and the cell keeps its
		// value.
		if (designMode) {
			cellx.addKeyListener(new KeyListener() {
				public void keyReleased(KeyEvent arg0) {
					for (pdfCell selectedCell : selectedCells) {
						try {selectedCell.x = Integer.valueOf(cellx.getText());}catch(Exception e) {}
					}
					canvas.redraw();
				}
				public void keyPressed(KeyEvent arg0) {}
			});
			celly.addKeyListener(new KeyListener() {
				public void keyReleased(KeyEvent arg0) {
					for (pdfCell selectedCell : selectedCells) {
						try {selectedCell.y = Integer.valueOf(celly.getText());}catch(Exception e) {}
					}
					canvas.redraw();
				}
				public void keyPressed(KeyEvent arg0) {}
			});
			cellw.addKeyListener(new KeyListener() {
				public void keyReleased(KeyEvent arg0) {
					for (pdfCell selectedCell : selectedCells) {
						try {selectedCell.w = Integer.valueOf(cellw.getText());}catch(Exception e) {}
					}
					canvas.redraw();
				}
				public void keyPressed(KeyEvent arg0) {}
			});
			cellh.addKeyListener(new KeyListener() {
				public void keyReleased(KeyEvent arg0) {
					for (pdfCell selectedCell : selectedCells) {
						try {selectedCell.h = Integer.valueOf(cellh.getText());}catch(Exception e) {}
					}
					canvas.redraw();
				}
				public void keyPressed(KeyEvent arg0) {}
			});
		}
		// Paints into an off-screen image of the scaled canvas size and copies it to the control
		// at the end, so the canvas updates in one step; the image and its GC are disposed after
		// each paint.
		canvas.addPaintListener(new PaintListener() {
			
		public void paintControl(PaintEvent e) {
			final Image bufferImage = new Image(d, canvasWidth*scale, canvasHeight*scale);
			final GC bufferGC = new GC(bufferImage);
			bufferGC.setBackground(d.getSystemColor(SWT.COLOR_WHITE));
			
			// The background image data is turned into a fresh SWT image on each paint and
			// disposed right after drawing.
			if (cf.backgroundName.equals("") || background==null) {
				bufferGC.fillRectangle(0,0,canvasWidth*scale,canvasHeight*scale);
			} else {
				final Image i = new Image(d,background);
				bufferGC.drawImage(i,0,0
						, canvasWidth*scale, canvasHeight*scale
						,0,0
						, canvasWidth*scale, canvasHeight*scale
						);
				i.dispose();
			}
			bufferGC.setForeground(d.getSystemColor(SWT.COLOR_GRAY));
			// Grey outline of the printable area inside the margins, design mode only.
			if (designMode) {
				bufferGC.drawRectangle(pageLeft*scale,pageTop*scale,pageWidth*scale,pageHeight*scale);
			}
			bufferGC.setForeground(d.getSystemColor(SWT.COLOR_DARK_GRAY));
			// Grid dots start at snap(0), which is 0, and repeat every gridSpacing unscaled units.
			if (snapToGrid.getSelection()) {
				for (int i=snap(0);i<canvasWidth;i+=gridSpacing) {
					for (int j=snap(0);j<canvasHeight;j+=gridSpacing) {
						if (designMode) {
							bufferGC.drawPoint(i*scale,j*scale);
						}
					}
				}
			}
			bufferGC.setForeground(d.getSystemColor(SWT.COLOR_GRAY));
			bufferGC.setForeground(d.getSystemColor(SWT.COLOR_BLACK));
			// Only cells of the current page are drawn. In entry mode, cells editable in the
			// current mode (text, check and combo for batches, their job variants for jobs) are
			// outlined blue, or red when selected, and all others are filled grey; in design mode
			// every cell is blue, or red when selected.
			for (pdfCell cell : cf.cells) {
				if (cell.page==page) {
					if (!designMode) {
						if (batchMode) {
							if (cell.type.equals("text") || cell.type.equals("check") || cell.type.equals("combo")) {
								if (selectedCells.contains(cell)) {
									bufferGC.setForeground(d.getSystemColor(SWT.COLOR_RED));
								} else {
									bufferGC.setForeground(d.getSystemColor(SWT.COLOR_BLUE));
								}
							} else {
								if (selectedCells.contains(cell)) {
									bufferGC.setBackground(d.getSystemColor(SWT.COLOR_GRAY));
									bufferGC.fillRectangle(cell.x*scale,cell.y*scale,cell.w*scale-1,cell.h*scale-1);
									bufferGC.setForeground(d.getSystemColor(SWT.COLOR_DARK_RED));
								} else {
									bufferGC.setBackground(d.getSystemColor(SWT.COLOR_GRAY));
									bufferGC.fillRectangle(cell.x*scale,cell.y*scale,cell.w*scale-1,cell.h*scale-1);
									bufferGC.setForeground(d.getSystemColor(SWT.COLOR_DARK_GRAY));
								}
							}
						} else {
							if (cell.type.equals("jobtext") || cell.type.equals("jobcheck") || cell.type.equals("jobcombo")) {
								if (selectedCells.contains(cell)) {
									bufferGC.setForeground(d.getSystemColor(SWT.COLOR_RED));
								} else {
									bufferGC.setForeground(d.getSystemColor(SWT.COLOR_BLUE));
								}
							} else {
								if (selectedCells.contains(cell)) {
									bufferGC.setBackground(d.getSystemColor(SWT.COLOR_GRAY));
									bufferGC.fillRectangle(cell.x*scale,cell.y*scale,cell.w*scale-1,cell.h*scale-1);
									bufferGC.setForeground(d.getSystemColor(SWT.COLOR_DARK_RED));
								} else {
									bufferGC.setBackground(d.getSystemColor(SWT.COLOR_GRAY));
									bufferGC.fillRectangle(cell.x*scale,cell.y*scale,cell.w*scale-1,cell.h*scale-1);
									bufferGC.setForeground(d.getSystemColor(SWT.COLOR_DARK_GRAY));
								}
							}
						}
					} else {
						if (selectedCells.contains(cell)) {
							bufferGC.setForeground(d.getSystemColor(SWT.COLOR_RED));
						} else {
							bufferGC.setForeground(d.getSystemColor(SWT.COLOR_BLUE));
						}
					}
					// Non-input cells are filled with the chosen colour and get white text; text
					// and checkbox cells keep only an outline and black text. In design mode a
					// short diagonal marks the 9-unit resize corner at the bottom right.
					if (!cell.type.equals("text") && !cell.type.equals("check") && !cell.type.equals("jobtext") && !cell.type.equals("jobcheck")) {
						bufferGC.setBackground(bufferGC.getForeground());
						bufferGC.fillRectangle(cell.x*scale,cell.y*scale,cell.w*scale,cell.h*scale);
						bufferGC.setForeground(d.getSystemColor(SWT.COLOR_WHITE));
						if (designMode) {
							bufferGC.drawLine((cell.x+cell.w)*scale-9,(cell.y+cell.h)*scale,(cell.x+cell.w)*scale,(cell.y+cell.h)*scale-9);
						}
					} else {
						bufferGC.drawRectangle(cell.x*scale,cell.y*scale,cell.w*scale-1,cell.h*scale-1);
						if (designMode) {
							bufferGC.drawLine((cell.x+cell.w)*scale-9,(cell.y+cell.h)*scale,(cell.x+cell.w)*scale,(cell.y+cell.h)*scale-9);
						}
						bufferGC.setForeground(d.getSystemColor(SWT.COLOR_BLACK));
					}

					bufferGC.setFont(font);
					int width = bufferGC.stringExtent(cell.text).x/scale;
					// A checkbox counts as ticked when its stored value is "true" or an empty
					// string and is drawn as an X across the cell; ticks are never shown in design
					// mode.
					if (cell.type.equals("check")){
						if (!designMode && batchDict.containsKey(String.valueOf(cf.uid)+":"+cell.key) && (batchDict.get(String.valueOf(cf.uid)+":"+cell.key).equals("") || batchDict.get(String.valueOf(cf.uid)+":"+cell.key).equals("true"))) {
							bufferGC.drawLine(cell.x*scale,cell.y*scale,(cell.x+cell.w)*scale-1,(cell.y+cell.h)*scale-1);
							bufferGC.drawLine(cell.x*scale,(cell.y+cell.h)*scale-1,(cell.x+cell.w)*scale-1,cell.y*scale);
						}
					} else if (cell.type.equals("jobcheck")){
						if (!designMode && jobDict.containsKey(String.valueOf(cf.uid)+":"+cell.key) && (jobDict.get(String.valueOf(cf.uid)+":"+cell.key).equals("") || jobDict.get(String.valueOf(cf.uid)+":"+cell.key).equals("true"))) {
							bufferGC.drawLine(cell.x*scale,cell.y*scale,(cell.x+cell.w)*scale-1,(cell.y+cell.h)*scale-1);
							bufferGC.drawLine(cell.x*scale,(cell.y+cell.h)*scale-1,(cell.x+cell.w)*scale-1,cell.y*scale);
						}
					} else {
						// y starts at the cell top in pixels and advances by fontSize after each
						// drawn line; it hides the field y inside this block.
						int y = cell.y*scale;
						String text = cell.text;
						// Design mode shows the raw cell text, with calculations prefixed by =;
						// entry mode shows the value computed by customFields.cellString.
						if (designMode) {
							if (cell.type.equals("calc")) {
								text = "="+text;
							}
						} else {
							text = customFields.cellString(jobDict,batchDict, currentJob, currentBatch, currentReadings, cf, cell);
						}
						// On Windows text is shifted up by scale-1 pixels, e.g. 2 pixels at scale
						// 3 and none at scale 1.
						int osOffset = 0;
						if(System.getProperty("os.name").startsWith("Windows")){
							osOffset = 1-scale;
						}
						// Each newline starts a line; a line wider than the cell, compared in
						// unscaled units, is wrapped at spaces, and a single word wider than the
						// cell still goes on its own line.
						String[] lines = text.split("\n");
						for (int i=0;i<lines.length;i++) {
								if (bufferGC.stringExtent(lines[i]).x/scale > cell.w) {
									// wrap the line word by word to fit the cell width
									String[] words = lines[i].split(" ");
									String tmpLine = "";
									for (int j=0;j<words.length;j++) {
										if (bufferGC.stringExtent(tmpLine+words[j]).x/scale > cell.w) {
											// Alignment offsets use unscaled widths: with cell
											// width 100 and text width 40, right puts the text at
											// x+59 and center at x+30, then both are scaled.
											width = bufferGC.stringExtent(tmpLine).x/scale;
											if (cell.alignment.equals("right")) {
												bufferGC.drawText(tmpLine, (cell.x+cell.w-width-1)*scale, y+osOffset,1);
											} else if (cell.alignment.equals("center")) {
												bufferGC.drawText(tmpLine, (cell.x+(cell.w-width)/2)*scale, y+osOffset,1);
											} else {
												bufferGC.drawText(tmpLine, (cell.x+1)*scale, y+osOffset,1);
											}
											// A pending line is empty when the first word alone is
											// too wide; drawing it shows nothing and y does not
											// move.
											if (!tmpLine.equals("")) {
												y+= fontSize;
											}
											tmpLine = "";
										}
										// Words are rejoined with a trailing space, which is
										// included in the measured width.
										tmpLine+=words[j]+" ";
									}
									width = bufferGC.stringExtent(tmpLine).x/scale;
									if (cell.alignment.equals("right")) {
										bufferGC.drawText(tmpLine, (cell.x+cell.w-width-1)*scale, y+osOffset,1);
									} else if (cell.alignment.equals("center")) {
										bufferGC.drawText(tmpLine, (cell.x+(cell.w-width)/2)*scale, y+osOffset,1);
									} else {
										bufferGC.drawText(tmpLine, (cell.x+1)*scale, y+osOffset,1);
									}
									if (!tmpLine.equals("")) {
										y+= fontSize;
									}
								} else {
									width = bufferGC.stringExtent(lines[i]).x/scale;
									if (cell.alignment.equals("right")) {
										bufferGC.drawText(lines[i], (cell.x+cell.w-width-1)*scale, y+osOffset,1);
									} else if (cell.alignment.equals("center")) {
										bufferGC.drawText(lines[i], (cell.x+(cell.w-width)/2)*scale, y+osOffset,1);
									} else {
										bufferGC.drawText(lines[i], (cell.x+1)*scale, y+osOffset,1);
									}
									y+=fontSize;
								}
						}
					}
				// Colours are reset so the next cell starts from a white background and black
				// foreground.
				bufferGC.setBackground(d.getSystemColor(SWT.COLOR_WHITE));
				bufferGC.setForeground(d.getSystemColor(SWT.COLOR_BLACK));
				}
			}
			
				// Design-mode previews, checked in this order: green outlines of selected cells at
				// their would-be position while moving, a cyan outline of the new size while
				// resizing, a red rectangle while right-dragging, a cyan rubber band for a new
				// cell while the left button is held, and a green placeholder of the drop size
				// while dragging a field over the canvas.
				if (designMode) {
					if (selectedCells.size()>0 && movingCell) {
						for (pdfCell selectedCell : selectedCells) {
							// x is the press point and mx the pointer, so cell.x - (x - mx) is
							// where mouseUp will put the cell: cell 100, press 105, pointer 140
							// gives 135.
							int movex = x-mx;
							int movey = y-my;
							bufferGC.setForeground(d.getSystemColor(SWT.COLOR_GREEN));
							bufferGC.drawRectangle(snap(selectedCell.x-movex)*scale,snap(selectedCell.y-movey)*scale,selectedCell.w*scale,selectedCell.h*scale);
							bufferGC.setForeground(d.getSystemColor(SWT.COLOR_BLACK));
						}
					} else if (selectedCells.size()>0 && resizingCell) {
						pdfCell selectedCell = selectedCells.get(0);
						bufferGC.setForeground(d.getSystemColor(SWT.COLOR_CYAN));
						bufferGC.drawRectangle(selectedCell.x*scale,selectedCell.y*scale,snap(mx-selectedCell.x)*scale,snap(my-selectedCell.y)*scale);
						bufferGC.setForeground(d.getSystemColor(SWT.COLOR_BLACK));
					} else if (inMultiSelect) {
						bufferGC.setForeground(d.getSystemColor(SWT.COLOR_RED));
						bufferGC.drawRectangle(x*scale,y*scale,(mx-x)*scale,(my-y)*scale);
						bufferGC.setForeground(d.getSystemColor(SWT.COLOR_BLACK));
					} else if (x>-1 && y>-1) {
						bufferGC.setForeground(d.getSystemColor(SWT.COLOR_CYAN));
						bufferGC.drawRectangle(x*scale,y*scale,(mx-x)*scale,(my-y)*scale);
						bufferGC.setForeground(d.getSystemColor(SWT.COLOR_BLACK));
					} else if (inDragAndDrop) {
						bufferGC.setForeground(d.getSystemColor(SWT.COLOR_GREEN));
						bufferGC.drawRectangle(snap(mx)*scale,snap(my)*scale,dndWidth()*scale,dndHeight*scale);
						bufferGC.setForeground(d.getSystemColor(SWT.COLOR_BLACK));					
					}
				}
					e.gc.drawImage(bufferImage, 0, 0);
					bufferGC.dispose();
					bufferImage.dispose();
				}
			});
		
		// Every move stores the unscaled pointer position and repaints, which keeps all previews
		// following the mouse.
		canvas.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent arg0) {
				mx = arg0.x/scale;
				my = arg0.y/scale;
				canvas.redraw();
			}
		});
		// Both lists are drag sources carrying the selected index as text, but the drop uses the
		// lists' current selection instead of that text; dragStart clears the other list so
		// addCell reads the list being dragged from.
		final DragSource source = new DragSource(calcWidgetsList, DND.DROP_MOVE|DND.DROP_COPY|DND.DROP_DEFAULT);
		source.setTransfer(new Transfer[]{TextTransfer.getInstance()});
		source.addDragListener(new DragSourceListener() {
		
		  public void dragSetData(DragSourceEvent event) {
		    // A drop has been performed so set the text in the event.
		    event.data = ""+calcWidgetsList.getSelectionIndex();
		  }
			public void dragFinished(DragSourceEvent event) {
			}
			public void dragStart(DragSourceEvent event) {
				event.data = ""+calcWidgetsList.getSelectionIndex();
				widgetsList.deselectAll();
			}
		});
		final DragSource source2 = new DragSource(widgetsList, DND.DROP_MOVE|DND.DROP_COPY|DND.DROP_DEFAULT);
		source2.setTransfer(new Transfer[]{TextTransfer.getInstance()});
		source2.addDragListener(new DragSourceListener() {
		
		  public void dragSetData(DragSourceEvent event) {
		    // A drop has been performed so set the text in the event.
		    event.data = ""+widgetsList.getSelectionIndex();
		  }
			public void dragFinished(DragSourceEvent event) {
			}
			public void dragStart(DragSourceEvent event) {
				event.data = ""+widgetsList.getSelectionIndex();
				calcWidgetsList.deselectAll();
			}
		});

		// Only text transfers are accepted; entering and leaving the canvas toggles the drop
		// placeholder preview.
		final DropTarget target = new DropTarget(canvas, DND.DROP_MOVE|DND.DROP_COPY|DND.DROP_DEFAULT);
		target.setTransfer(new Transfer[]{TextTransfer.getInstance()});
		target.addDropListener(new DropTargetListener() {
			 
			public void dragEnter(DropTargetEvent arg0) {
				System.out.println("dragEnter");
				inDragAndDrop = true;
			}

			public void dragLeave(DropTargetEvent arg0) {
				System.out.println("dragLeave");	
				inDragAndDrop = false;			
			}

			public void dragOperationChanged(DropTargetEvent arg0) {
				System.out.println("dragOperationChanged");
			}

			// Drag positions are display-relative, so they are converted to canvas coordinates
			// before unscaling.
			public void dragOver(DropTargetEvent arg0) {
				final Point mousePositionInCanvas = canvas.toControl(new Point(arg0.x,arg0.y));
				mx = mousePositionInCanvas.x/scale;
				my = mousePositionInCanvas.y/scale;
				canvas.redraw();
			}

			// The new cell's top-left is the snapped drop point and its size the drag-and-drop
			// default.
			public void drop(DropTargetEvent arg0) {
				final Point mousePositionInCanvas = canvas.toControl(new Point(arg0.x,arg0.y));
				mx = snap(mousePositionInCanvas.x/scale);
				my = snap(mousePositionInCanvas.y/scale);
				addCell(mx,my,dndWidth(),dndHeight);
				inDragAndDrop = false;
			}

			public void dropAccept(DropTargetEvent arg0) {
				System.out.println("dropAccept");
			}

		});
		canvas.addMouseListener(new MouseListener() {

			public void mouseDoubleClick(MouseEvent arg0) {
				System.out.println("mouseDoubleClick");
				canvas.setFocus();
			}

			// The right button starts a multi-select rectangle. Any other press inside the canvas
			// records the snapped press point and hit-tests cells of the current page with strict
			// bounds, so a click exactly on a cell's edge misses it.
			public void mouseDown(MouseEvent arg0) {
				System.out.println("mouseDown");
				int abutton = arg0.button;
				int ax = arg0.x/scale;
				int ay = arg0.y/scale;
				System.out.println(ax+","+ay+"("+abutton+")");
				if (abutton == 3) {
					// right click selection box
					inMultiSelect = true;
					x=ax;
					y=ay;
					canvas.redraw();
				} else {
					if (ax>0 && ay>0 && ax < canvasWidth && ay < canvasHeight) {
						x = snap(ax);
						y = snap(ay);
						// Clicking a cell that is already selected keeps the whole previous
						// selection, so several cells can be moved together; clicking another cell
						// selects only it, and clicking empty space leaves nothing selected.
						List<pdfCell> previouslySelectedCells = selectedCells;
						selectedCells = new ArrayList<pdfCell>();
						for (pdfCell cell : cf.cells) {
							if (cell.page == page) {
							if (ax > cell.x
									&& ay > cell.y
									&& ax < cell.x + cell.w
									&& ay < cell.y + cell.h) {
								System.out.println("clicked in cell");
								if (previouslySelectedCells.contains(cell)) {
									selectedCells = previouslySelectedCells;
								} else {
									selectedCells = Arrays.asList(cell);
								}
								pdfCell selectedCell = cell;
								setupToolbar();
								// In entry mode a click on a checkbox of the current mode flips
								// its stored value; a missing value reads as false, so the first
								// click stores "true".
								if (!designMode) {
									if (selectedCell.type.equals("check") && batchMode) {
										batchDict.put(String.valueOf(cf.uid)+":"+selectedCell.key, String.valueOf(!Boolean.valueOf(batchDict.get(String.valueOf(cf.uid)+":"+selectedCell.key))));
										canvas.redraw();
									} else if (selectedCell.type.equals("jobcheck") && !batchMode) {
										jobDict.put(String.valueOf(cf.uid)+":"+selectedCell.key, String.valueOf(!Boolean.valueOf(jobDict.get(String.valueOf(cf.uid)+":"+selectedCell.key))));
										canvas.redraw();
									}
								}
								// Text-like cells send focus to the editor with the caret at the
								// end; in entry mode the editor is placed over the cell at the
								// current scale.
								if (selectedCell.type.equals("text") || selectedCell.type.equals("jobtext") || selectedCell.type.equals("label") || selectedCell.type.equals("batch") || selectedCell.type.equals("calc")) {
									noteField.setFocus();
									noteField.setSelection(noteField.getText().length());
									if (!designMode) {
										noteField.setBounds(selectedCell.x*scale,selectedCell.y*scale,selectedCell.w*scale,selectedCell.h*scale);
									}
								}
								// A press within the last 9 units of both width and height starts
								// a resize, anywhere else in the cell a move.
								if (designMode) {
									if (ax > cell.x+cell.w-9 && ay > cell.y+cell.h-9 && ax < cell.x+cell.w && ay < cell.y+cell.h) {
										resizingCell = true;
									} else {
										movingCell = true;
									}
								} else {
									// Drop-down cells hide the text editor by shrinking it to
									// nothing, fill the canvas combo from the cell and open its
									// list over the cell.
									if (selectedCell.type.equals("combo") || selectedCell.type.equals("jobcombo")) {
										noteField.setBounds(0,0,0,0);
										editCombo.setItems(selectedCell.comboItems());
										editCombo.setBounds(selectedCell.x*scale,selectedCell.y*scale,selectedCell.w*scale,selectedCell.h*scale);
										editCombo.setListVisible(true);
									}
								}
							}
							}
							if (selectedCells.size() == 0) {
								setupToolbar();
							}
						}
					} else {
						System.out.println(pageLeft+","+pageTop+","+pageWidth+","+pageHeight+","+x+","+y);
					}
				}
			}

			// Applies what mouseDown started, using x and y as the press point, then always clears
			// them to -1.
			public void mouseUp(MouseEvent arg0) {
				System.out.println("mouseUp");
				int abutton = arg0.button;
				int ax = arg0.x/scale;
				int ay = arg0.y/scale;
				System.out.println(ax+","+ay);
				// A right-button release selects every cell of the current page lying fully inside
				// the rectangle between press and release, in any drag direction; bounds are
				// strict, so a cell touching the edge is left out.
				if (designMode && abutton == 3) {
					selectedCells = new ArrayList<pdfCell>();
					for (pdfCell cell : cf.cells) {
						if (cell.page == page) {
						int minx = Math.min(x,ax);
						int miny = Math.min(y,ay);
						int maxx = Math.max(x,ax);
						int maxy = Math.max(y,ay);
						if (cell.x > minx
								&& cell.y > miny
								&& cell.x+cell.w < maxx
								&& cell.y+cell.h < maxy) {
							selectedCells.add(cell);
						}
						}
					}
					inMultiSelect = false;
					x=-1;
					y=-1;
					canvas.redraw();
					setupToolbar();
				} else if (designMode && 
						x > -1
						&& y > -1
						&& ax > 0
						&& ay > 0
						&& ax < canvasWidth
						&& ay <  canvasHeight
						) {
					// Reached on a left release in design mode with a recorded press inside the
					// canvas; x2 and y2 keep the press point while x and y take the snapped
					// release point.
					int x2 = x;
					int y2 = y;
					x = snap(ax);
					y = snap(ay);
					int w = Math.abs(x2 - x);
					int h = Math.abs(y2 - y);
					
					if (selectedCells.size()>0) {
						if (movingCell) {
							for (pdfCell selectedCell : selectedCells) {
								System.out.println("cell position:"+selectedCell.x+","+selectedCell.y);
								// Moves each cell by the pointer's offset from the snapped press
								// point: cell at 100, press 105, release 140 gives 135, then
								// snapped.
								selectedCell.x = snap(selectedCell.x - x2+mx);
								selectedCell.y = snap(selectedCell.y - y2+my);
								System.out.println("cell position:"+selectedCell.x+","+selectedCell.y);
							}
							movingCell=false;
						} else if (resizingCell) {
							pdfCell selectedCell = selectedCells.get(0);
							// The bottom-right corner follows the pointer; width and height never
							// drop below 4.
							selectedCell.w = Math.max(snap(mx-selectedCell.x),4);
							selectedCell.h = Math.max(snap(my-selectedCell.y),4);
							resizingCell=false;
						}
					} else if (selectedCells.size()==0 && w>0 && h>0) {
						// A new cell takes the top-left of the dragged rectangle, so dragging up
						// or left works; a bare click gives zero width or height and creates
						// nothing, while tiny drags are widened to 4.
						x2 = Math.min(x2, x);
						y2 = Math.min(y2, y);
						w = Math.max(w,4);
						h = Math.max(h,4);
						addCell(x2,y2,w,h);
					}
					canvas.redraw();
				} else {
					// Any other release, such as one outside the canvas, cancels a pending move or
					// resize.
					System.out.println("FAIL :"+x+":"+y+":"+ax+":"+pageLeft+":"+ay+":"+pageTop+":"+ax+":"+pageRight+":"+ay+":"+pageBottom);
					movingCell=false;
					resizingCell=false;
				}
				x=-1;
				y=-1;
			}
		});
		
		canvas.setFocus();
		// Escape clears the selection; Delete in design mode removes the selected cells from the
		// layout. Keys do nothing while no cell is selected.
		canvas.addKeyListener(new KeyAdapter () {
			
	  		public void keyPressed(KeyEvent e) {
	  			if (selectedCells.size()>0) {
		  			if (e.keyCode == SWT.ESC) {
		  				selectedCells = new ArrayList<pdfCell>();
		  			}
		  			if (e.keyCode == SWT.DEL && designMode && selectedCells.size() > 0) {
		  				cf.cells.removeAll(selectedCells);
		  				selectedCells = new ArrayList<pdfCell>();
		  				canvas.redraw();
		  				setupToolbar();
		  			}
		  			canvas.redraw();
	  			}
	  		}
		});

		// canvasWidth and canvasHeight are still 0 here; the canvas gets its real size when
		// loadPDF runs after the shell opens.
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = canvasWidth*scale;
		canvasScroll.setLayoutData(gd);
		canvas.setSize(canvasWidth*scale, canvasHeight*scale);
		canvasScroll.setContent(canvas);

		setupToolbar();

		// Restores the last window size and position saved by the Move and Resize listeners below,
		// otherwise sizes the window to its contents.
		if (main.globalConfig.containsKey("advEditwindowSize") && main.globalConfig.containsKey("advEditwindowXY")){
			int[] size = util.intArrayFromString(main.globalConfig.get("advEditwindowSize"));
			shell.setSize(size[0],size[1]);
			size = util.intArrayFromString(main.globalConfig.get("advEditwindowXY"));
			shell.setLocation(size[0],size[1]);
		} else {
			shell.pack(); 
		}

		shell.open();
		util.fixWindow(shell.getDisplay(),shell);

		loadPDF();
		// Entry mode tells the user when no field of the current kind can be edited, pointing to
		// the other kind when only that exists.
		if (!designMode) {
			boolean batchFields = false;
			boolean jobFields = false;
			for (pdfCell cell : cf.cells) {
				if (cell.type.equals("text") || cell.type.equals("check") || cell.type.equals("combo")) {
					batchFields = true;
				}
				if (cell.type.equals("jobtext") || cell.type.equals("jobcheck") || cell.type.equals("jobcombo")) {
					jobFields = true;
				}
			}
			if (batchMode) {
				if (!batchFields) {
					if (jobFields) {
						util.infoDialog(shell, main.lang.getProperty("Custom Fields"), main.lang.getProperty("No editable Batch custom fields were found. All editable fields are Job related. Right click on a Job Name and select Enter Custom Fields to edit"));
					} else {
						util.infoDialog(shell, main.lang.getProperty("Custom Fields"), main.lang.getProperty("No editable custom fields were found. Use the Custom Fields Designer to add new custom fields."));
					}
				}
			} else {
				if (!jobFields) {
					if (batchFields) {
						util.infoDialog(shell, main.lang.getProperty("Custom Fields"), main.lang.getProperty("No editable Job custom fields were found. All editable fields are Batch related. Right click on desired Batch and select Enter Custom Fields to edit"));
					} else {
						util.infoDialog(shell, main.lang.getProperty("Custom Fields"), main.lang.getProperty("No editable custom fields were found. Use the Custom Fields Designer to add new custom fields."));
					}
				}
			}
		}
		// Every move or resize writes the new bounds to the global configuration as
		// comma-separated text, read back with util.intArrayFromString on the next open.
		shell.addListener(SWT.Move, new Listener() {
			public void handleEvent(Event arg0) {
				util.updateGlobalConfigValue("advEditwindowXY",shell.getBounds().x+", "+shell.getBounds().y);
			}
		});
		shell.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event arg0) {
				util.updateGlobalConfigValue("advEditwindowSize",shell.getSize().x+", "+shell.getSize().y);
			}
		});
		// Same removal as the Delete key, from the toolbar button.
		delete.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event event) {
						if (selectedCells.size() > 0) {
	  				cf.cells.removeAll(selectedCells);
	  				selectedCells = new ArrayList<pdfCell>();
	  				canvas.redraw();
	  				setupToolbar();
						}
					}
				});
		// The coarse-grid toggle is only visible while snapping is on.
		snapToGrid.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event event) {
						canvas.redraw();
						if (snapToGrid.getSelection()) {
							bigGrid.setVisible(true);
						} else {
							bigGrid.setVisible(false);
						}
					}
				});
		bigGrid.setVisible(false);
		
		// Ok saves like Save and then closes the window, which ends the event loop in go; in
		// design mode an invalid colour range cancels both and leaves the window open.
		saveExitButton.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event event) {
						if (designMode) {
							if (!validateRanges()) {
								return;
							}
							// The serialized layout also becomes go's return value.
							ret = cfData();
							main.viewMain.updateConfigPreference(job? "jobCustomFields" : "customFields",ret);
						} else if (batchMode){
							database.updateBatchCustomFields(batch_uid, dictToString(batchDict));
		  					main.autoSync();
						} else {
							database.updateJobCustomFields(job_uid, dictToString(jobDict));
		  					main.autoSync();
						}
						shell.dispose();
					}
				});
		// Save keeps the window open; entry modes write only the dictionary for the current mode.
		saveButton.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event event) {
						if (designMode) {
							if (!validateRanges()) {
								return;
							}
							ret = cfData();
							main.viewMain.updateConfigPreference(job? "jobCustomFields" : "customFields",ret);
						} else if (batchMode){
							database.updateBatchCustomFields(batch_uid, dictToString(batchDict));
		  					main.autoSync();
						} else {
							database.updateJobCustomFields(job_uid, dictToString(jobDict));
		  					main.autoSync();
						}
					}
				});
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			} 
		});
		
		// Replaces the whole layout with a new one, dropping cells and background; loadPDF then
		// resets the canvas size.
		clearCF.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event event) {
						if (util.confirmDialog(shell, "Confirm", "Are you sure you would like to clear this form?")) {
							cf = new pdfCustomFields();
							pdfNameField.setText(main.lang.getProperty("None"));
							loadPDF();
							canvas.redraw();
	  					}
					}
				});

		// Modal loop: dispatches events until the shell is disposed by Ok, Cancel, closing the
		// window or a later call to go.
		while (!shell.isDisposed()) {
			if (!shell.getDisplay().readAndDispatch()) {
				if (!shell.isDisposed()) {
				shell.getDisplay().sleep();
				}
			}
		}

		return ret;
	}

	/**
	 * The range is optional when both boxes are empty; once either has text, both must parse as
	 * floats with min not above max, so "5" with an empty max fails, as does min 10 with max 2.
	 */
	boolean validateRanges(){
		if(colorRangeLowText.getText().length()>0||colorRangeHighText.getText().length()>0) {
			try{
				if (Float.valueOf(colorRangeLowText.getText())>Float.valueOf(colorRangeHighText.getText())) {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	/**
	 * Fields from the general list whose type ends in check are square, 18 by dndHeight;
	 * everything else uses the default width.
	 */
	int dndWidth() {
		if (widgetsList.getSelectionCount() > 0 && fieldTypes[widgetsList.getSelectionIndex()].endsWith("check")) {
			return 18;
		} else {
			return dndWidth;
		}
	}
	/**
	 * Appends a cell at the given unscaled rectangle on the current page, from the general list if
	 * it has a selection, otherwise from the instrument list, then selects it. Editable entry
	 * fields get a fresh key from cf.nextKey; other fields get their text with each % replaced by
	 * the chosen suffix, e.g. MIN(B1R1%:BLASTRLAST%) with suffix P becomes MIN(B1R1P:BLASTRLASTP).
	 */
	private void addCell(int x2, int y2, int w, int h) {
		if (widgetsList.getSelectionCount() > 0) {
			if (fieldText[widgetsList.getSelectionIndex()].equals("*") || fieldText[widgetsList.getSelectionIndex()].equals("#")) {					
				cf.cells.add(new pdfCell(x2, y2,w,h,"left",fieldTypes[widgetsList.getSelectionIndex()], "",String.valueOf(cf.nextKey++),page));
			} else {
				cf.cells.add(new pdfCell(x2, y2,w,h,"left",fieldTypes[widgetsList.getSelectionIndex()], fieldText[widgetsList.getSelectionIndex()].replace("%", valueTypes[readingType.getSelectionIndex()]),"",page));
			}
		} else {
			// A reading cell is added and painted first, then syntaxBuilder asks for its address;
			// a cancelled popup returns an empty string and the cell is removed again. x and y are
			// reset so no rubber band is drawn while the popup is open.
			if (calcFieldText[calcWidgetsList.getSelectionIndex()].equals("reading*")) {
				x=-1;
				y=-1;
				cf.cells.add(new pdfCell(x2, y2,w,h,"left",calcFieldTypes[calcWidgetsList.getSelectionIndex()], "","",page));
				canvas.redraw();
				cf.cells.get(cf.cells.size()-1).text = syntaxBuilder();
				if (cf.cells.get(cf.cells.size()-1).text.equals("")) {
					cf.cells.remove(cf.cells.size()-1);
					canvas.redraw();
					return;
				}
			} else {
				if (calcFieldText[calcWidgetsList.getSelectionIndex()].equals("*")|| calcFieldText[calcWidgetsList.getSelectionIndex()].equals("#")) {					
					cf.cells.add(new pdfCell(x2, y2,w,h,"left",calcFieldTypes[calcWidgetsList.getSelectionIndex()], "",String.valueOf(cf.nextKey++),page));
				} else {
					cf.cells.add(new pdfCell(x2, y2,w,h,"left",calcFieldTypes[calcWidgetsList.getSelectionIndex()], calcFieldText[calcWidgetsList.getSelectionIndex()].replace("%", valueTypes[readingType.getSelectionIndex()]),"",page));
				}
			}
		}
		// The new cell, last in cf.cells, becomes the sole selection.
		pdfCell selectedCell = cf.cells.get(cf.cells.size()-1);
		selectedCells = Arrays.asList(selectedCell);
		setupToolbar();
		if (selectedCell.type.equals("text") || selectedCell.type.equals("jobtext") || selectedCell.type.equals("label") || selectedCell.type.equals("batch") || selectedCell.type.equals("calc")) {
			noteField.setFocus();
			noteField.setSelection(noteField.getText().length());
		}
		canvas.redraw();
	}

	/**
	 * Serializes the layout after storing its vertical extent and the toolbar's page-break and
	 * colour settings, and returns it as Base64, or an empty string if writing fails.
	 */
	private String cfData() {
		// yMin and yMax start from the page limits and widen to cover every cell on any page:
		// cells at y 100 height 20 and y 300 height 18 give minY 100 and height 218. With no cells
		// the height is pageTop minus pageHeight, normally negative, and both are reset to 0.
		int yMin = pageHeight;
		int yMax = pageTop;
		for (pdfCell cell : cf.cells) {
			yMin = Math.min(yMin,cell.y);
			yMax = Math.max(yMax,cell.y+cell.h);
		}
		cf.height = yMax - yMin;
		cf.minY = yMin;
		if (cf.height < 0) {
			cf.height = 0;
			cf.minY = 0;
		}
		System.out.println("Delta Height="+cf.height);
		cf.wholePage = wholePageCheckbox.getSelection();
		cf.colorRangeLow = colorRangeLowText.getText();
		cf.colorRangeHigh = colorRangeHighText.getText();
		try{
	        ByteArrayOutputStream b = new ByteArrayOutputStream(); 
	        ObjectOutputStream out = new ObjectOutputStream(b);
	        out.writeObject(cf);
	        out.close();
	        byte[] ba = b.toByteArray();
	        b.close();
	        return Base64.encodeBase64String(ba);
		} catch (Exception e) {
				return "";
		}
	}
	/**
	 * Wraps the stream so class resolution accepts only types from the application's package,
	 * java.lang and java.util, plus arrays of those and of primitives; any other class name makes
	 * reading fail with InvalidClassException.
	 */
	private static ObjectInputStream customFieldsInput(InputStream source) throws IOException {
		return new ObjectInputStream(source) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				String element = name;
				// Array names such as [[Ljava.lang.String; are reduced to their element class
				// java.lang.String before the check.
				while (element.startsWith("[")) {
					element = element.substring(1);
				}
				if (element.startsWith("L") && element.endsWith(";")) {
					element = element.substring(1, element.length() - 1);
				} else if (element.length() == 1 && !element.equals(name)) {
					return super.resolveClass(desc);
				}
				int dot = element.lastIndexOf('.');
				String pkg = dot < 0 ? "" : element.substring(0, dot);
				// The package test compares the exact package, so sub-packages such as
				// java.util.concurrent are refused.
				if (element.startsWith("com.taltevik.posisoft.") || pkg.equals("java.lang") || pkg.equals("java.util")) {
					return super.resolveClass(desc);
				}
				throw new InvalidClassException(name, "Unexpected class in custom fields data");
			}
		};
	}
	/**
	 * Serializes a value dictionary the same way cfData serializes the layout, giving the Base64
	 * text stored for a batch or job, or an empty string if writing fails.
	 */
	public static String dictToString(HashMap<String,String> m) {
		try{
	        ByteArrayOutputStream b = new ByteArrayOutputStream(); 
	        ObjectOutputStream out = new ObjectOutputStream(b);
	        out.writeObject(m);
	        out.close();
	        byte[] ba = b.toByteArray();
	        b.close();
	        return Base64.encodeBase64String(ba);
		} catch (Exception e) {
				return "";
		}
	}
	/**
	 * Syncs the Selected Cell group with selectedCells: hidden when nothing is selected, filled in
	 * for one cell and mostly cleared for several. Callers invoke it after each change of the
	 * selection.
	 */
	public void setupToolbar() {
		if (selectedCells.size() == 0) {
			if (designMode) {
				// In design mode noteField's parent is the Selected Cell group, so the whole group
				// disappears.
				noteField.getParent().setVisible(false);
			}
			noteField.setVisible(false);
			if (editCombo!=null) {
				editCombo.setVisible(false);
			}
		} else if (selectedCells.size() == 1) {
			switch (selectedCells.get(0).type) {
			case "text":
				selectedCellTypeLabel.setText(main.lang.getProperty("Type")+" : "+main.lang.getProperty("Text"));
				break;
			case "jobtext":
				selectedCellTypeLabel.setText(main.lang.getProperty("Type")+" : "+main.lang.getProperty("Text"));
				break;
			case "check":
				selectedCellTypeLabel.setText(main.lang.getProperty("Type")+" : "+main.lang.getProperty("Checkbox"));
				break;
			case "jobcheck":
				selectedCellTypeLabel.setText(main.lang.getProperty("Type")+" : "+main.lang.getProperty("Checkbox"));
				break;
			case "combo":
				selectedCellTypeLabel.setText(main.lang.getProperty("Type")+" : "+main.lang.getProperty("Drop Down"));
				break;
			case "jobcombo":
				selectedCellTypeLabel.setText(main.lang.getProperty("Type")+" : "+main.lang.getProperty("Drop Down"));
				break;
			case "calc":
				selectedCellTypeLabel.setText(main.lang.getProperty("Type")+" : "+main.lang.getProperty("Calculation"));
				break;
			case "reading":
				selectedCellTypeLabel.setText(main.lang.getProperty("Type")+" : "+main.lang.getProperty("Reading Parameter"));
				break;
			case "label":
				selectedCellTypeLabel.setText(main.lang.getProperty("Type")+" : "+main.lang.getProperty("Label"));
				break;
			case "batch":
				selectedCellTypeLabel.setText(main.lang.getProperty("Type")+" : "+main.lang.getProperty("Batch Parameter"));
				break;
			case "job":
				selectedCellTypeLabel.setText(main.lang.getProperty("Type")+" : "+main.lang.getProperty("Job Parameter"));
				break;
			case "colorlegend":
				selectedCellTypeLabel.setText(main.lang.getProperty("Type")+" : "+main.lang.getProperty("Reading Color Gradient Legend"));
				break;
			}
			if (designMode) {
				noteField.getParent().setVisible(true);
			}
			if (designMode) {
				delete.setVisible(true);
			} else {
				delete.setVisible(false);
			}
			pdfCell selectedCell = selectedCells.get(0);
			if (designMode) {
				cellx.setText(String.valueOf(selectedCell.x));
				celly.setText(String.valueOf(selectedCell.y));
				cellw.setText(String.valueOf(selectedCell.w));
				cellh.setText(String.valueOf(selectedCell.h));
			}
			// Entry mode shows computed and fixed cells with their raw text, disabled.
			if (!designMode && (selectedCell.type.equals("calc") || selectedCell.type.equals("batch") || selectedCell.type.equals("reading") || selectedCell.type.equals("label"))) {
				noteField.setText(selectedCell.text);
				noteField.setEnabled(false);
				if (designMode) {
				((GridData) noteField.getLayoutData()).exclude = false;
				}
				noteField.setVisible(true);
			} else if (selectedCell.type.equals("text") || selectedCell.type.equals("calc") || selectedCell.type.equals("batch") || selectedCell.type.equals("reading") || selectedCell.type.equals("label")) {
				if (selectedCell.key.equals("")) {
					noteField.setText(selectedCell.text);
				} else {
					if (batchDict.containsKey(String.valueOf(cf.uid)+":"+selectedCell.key)) {
						noteField.setText(batchDict.get(String.valueOf(cf.uid)+":"+selectedCell.key));
					} else {
						noteField.setText("");
					}
				}
				if (selectedCell.type.equals("text")) {
					noteField.setEnabled(!designMode && batchMode);
				} else if (designMode) {
					noteField.setEnabled(true);
				}
				if (designMode) {
					((GridData) noteField.getLayoutData()).exclude = false;
				}
				noteField.setVisible(true);
			} else if (selectedCell.type.equals("jobtext")) {
				if (selectedCell.key.equals("")) {
					noteField.setText(selectedCell.text);
				} else {
					if (jobDict.containsKey(String.valueOf(cf.uid)+":"+selectedCell.key)) {
						noteField.setText(jobDict.get(String.valueOf(cf.uid)+":"+selectedCell.key));
					} else {
						noteField.setText("");
					}
				}
				noteField.setEnabled(!designMode && !batchMode);
				if (designMode) {
					((GridData) noteField.getLayoutData()).exclude = false;
				}
				noteField.setVisible(true);
			} else if (selectedCell.type.equals("jobcombo") || selectedCell.type.equals("combo")) {
				noteField.setText(selectedCell.text);
				noteField.setEnabled(true);
				if (designMode) {
					((GridData) noteField.getLayoutData()).exclude = false;
				}
				noteField.setVisible(designMode);
				if (editCombo!=null) {
					editCombo.setVisible(!designMode);
				}
			} else {
				noteField.setText("");
				if (designMode) {
					((GridData) noteField.getLayoutData()).exclude = true;
				}
				noteField.setVisible(false);
			}

			// Alignment buttons are excluded for checkboxes and drop-downs.
			if (selectedCell.type.equals("jobcheck") || selectedCell.type.equals("check") || selectedCell.type.equals("jobcombo") || selectedCell.type.equals("combo")) {
				((GridData) alignmentComposite.getLayoutData()).exclude = true;
				alignmentComposite.setVisible(false);
			} else {
				((GridData) alignmentComposite.getLayoutData()).exclude = !designMode;
				alignmentComposite.setVisible(designMode);
			}
			switch (selectedCell.alignment){
			case "left": left.setSelection(true);center.setSelection(false);right.setSelection(false); break;
			case "center": left.setSelection(false);center.setSelection(true);right.setSelection(false); break;
			case "right": left.setSelection(false);center.setSelection(false);right.setSelection(true); break;
			}

		} else {
			// With several cells only alignment and the coordinate boxes act on all of them; the
			// boxes are cleared so no single value is shown.
			if (designMode) {
				selectedCellTypeLabel.setText(main.lang.getProperty("Multiple Cells"));
				noteField.getParent().setVisible(true);
				cellx.setText("");
				celly.setText("");
				cellw.setText("");
				cellh.setText("");
				noteField.setText("");
				noteField.setEnabled(false);
				left.setSelection(false);
				center.setSelection(false);
				right.setSelection(false);
			}
		}
		util.layout(toolbar);
	}
	/**
	 * Adds 4 and truncates to a multiple of gridSpacing while snapping is on: with 9, 13 gives 9
	 * and 14 gives 18; with 18, 13 gives 0 and 14 gives 18.
	 */
	public int snap(int input) {
		if (snapToGrid.getSelection()) {
			return ((input + 4)/gridSpacing)*gridSpacing;
		} else {
			return input;
		}
	}

	/**
	 * Copies a direct-colour image pixel by pixel into SWT image data using the same bit masks,
	 * including alpha when the model has it; any other colour model gives null, which the paint
	 * handler treats as no background.
	 */
	public static ImageData convertToSWT(BufferedImage bufferedImage) {
		if (bufferedImage.getColorModel() instanceof DirectColorModel) {
			final DirectColorModel colorModel = (DirectColorModel)bufferedImage.getColorModel();
			final PaletteData palette = new PaletteData(colorModel.getRedMask(), colorModel.getGreenMask(), colorModel.getBlueMask());
			final ImageData data = new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(), colorModel.getPixelSize(), palette);
			for (int y = 0; y < data.height; y++) {
				for (int x = 0; x < data.width; x++) {
					final int rgb = bufferedImage.getRGB(x, y);
					// getRGB returns ARGB packed in an int, split here into red, green and blue
					// bytes for the palette.
					final int pixel = palette.getPixel(new RGB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF));
					data.setPixel(x, y, pixel);
					if (colorModel.hasAlpha()) {
						data.setAlpha(x, y, (rgb >> 24) & 0xFF);
					}
				}
			}
			return data;
		}
		return null;
	}
	
	/**
	 * The config helpers read the static configDict; missing keys give an empty string, 1, or true
	 * (false for twoColumns), and getIntConfig throws on non-numeric text.
	 */
	private static String getStringConfig(String pref){
		if (configDict.containsKey(pref)) {
			return configDict.get(pref);
		} else {
			return "";
		}
	}
	private static Integer getIntConfig(String pref){
		if (configDict.containsKey(pref)) {
			return Integer.valueOf(configDict.get(pref));
		} else {
			return 1;
		}
	}
	private static boolean getBooleanConfig(String pref){
		if (configDict.containsKey(pref)) {
			return Boolean.valueOf(configDict.get(pref));
		} else {
			if (pref.equals("twoColumns")) {
				return false;
			}
			return true;
		}
	}
	/**
	 * Lets the user pick a PDF, flattens any form fields into page content, copies its pages into
	 * a new document and keeps the saved bytes and bare file name in cf. A cancelled dialog or a
	 * missing file changes nothing but the checkbox rule below; a load or save error is printed
	 * and both documents are closed.
	 */
	public void importPDF() {
		final FileDialog dlg = new FileDialog(shell, SWT.OPEN);
		String fileName = dlg.open();
		if (fileName != null) {
			if ((new File(fileName)).exists()) {
				PDDocument inputDoc = null;
				PDDocument outputDoc = null;
				try {
					File f = new File(fileName);
					inputDoc = PDDocument.load(f);
					PDAcroForm pDAcroForm = inputDoc.getDocumentCatalog().getAcroForm();
					if (pDAcroForm!=null) {
						pDAcroForm.flatten();
					}
					outputDoc = new PDDocument();
					for (int i=0;i<inputDoc.getNumberOfPages();i++) {
						PDPage coverPage = inputDoc.getPage(i);
						outputDoc.addPage(coverPage);
					}
					ByteArrayOutputStream outputBytes = new ByteArrayOutputStream();
					outputDoc.save(outputBytes);
					// The name is cut after the last / or \ and before the first dot, so
					// C:\forms\plan.v2.pdf becomes plan.
					String[] x = fileName.split("/");
					fileName = x[x.length-1];
					x = fileName.split("\\\\");
					fileName = x[x.length-1];
					x = fileName.split("\\.");
					fileName = x[0];
					cf.backgroundName = fileName;
					pdfNameField.setText(fileName);
					cf.backgroundPDF = outputBytes.toByteArray();
					outputDoc.close();
					inputDoc.close();
				} catch (Exception e) {
					e.printStackTrace();
					closeQuietly(outputDoc);
					closeQuietly(inputDoc);
				}
			}
		}
		// Checkbox rule from the Remove button; with a background, page breaks are forced on and
		// moving forward is enabled.
		if (cf.backgroundName.equals("") && page == 0) {
			wholePageCheckbox.setEnabled(true);
		} else {
			wholePageCheckbox.setEnabled(false);
			wholePageCheckbox.setSelection(true);
			pageForward.setEnabled(true);
		}
	}
	/**
	 * Closes a document if present, printing rather than throwing any close error so cleanup after
	 * a failure can continue.
	 */
	private static void closeQuietly(PDDocument doc) {
		if (doc != null) {
			try {
				doc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Recomputes font, canvas size and printable area for the current page and scale, and renders
	 * that page of the background. It must run before painting and after any change to scale,
	 * page, background or configuration, since the paint and mouse handlers rely on these fields.
	 */
	private void loadPDF() {
		// On Windows the configured size is converted with the screen's dots per inch: 12 at 96
		// dpi and scale 1 gives round(12/96*72) = 9.
		fontSize = getIntConfig("bodyFontSize")*scale;
		if(System.getProperty("os.name").startsWith("Windows")){
			fontSize = (int) Math.round((float)getIntConfig("bodyFontSize")/Toolkit.getDefaultToolkit().getScreenResolution()*72.0*scale);
		}
		if (font != null) {
			font.dispose();
		}
		// A configured pageFont other than Cyberbit is used by name; off Windows only the part
		// after the last / is taken.
		if (configDict.containsKey("pageFont") && !configDict.get("pageFont").equals("Cyberbit")) {
			if(System.getProperty("os.name").startsWith("Windows")){
				font = new Font(shell.getDisplay(), configDict.get("pageFont"), fontSize, SWT.NORMAL);
			} else {
				font = new Font(shell.getDisplay(), configDict.get("pageFont").substring(configDict.get("pageFont").lastIndexOf("/")+1), fontSize, SWT.NORMAL);
			}
		} else {
			font = new Font(shell.getDisplay(), "Bitstream Cyberbit", fontSize, SWT.NORMAL);
		}
		// Margins are multiplied by 7.2 to get canvas units, so a margin of 10 gives 72.
		pageLeft = (int) (getIntConfig("pageHMargin")*7.2);
		pageTop = (int) (getIntConfig("pageVMargin")*7.2);
		// Without a background the canvas uses the configured paper size in PDF points, Letter for
		// any unrecognised value: 612 by 792, or 595 by 842 for A4.
		switch(getStringConfig("pageSize")) {
		case "usletter":
		default:
			canvasHeight = Math.round(PDRectangle.LETTER.getHeight());
			canvasWidth = Math.round(PDRectangle.LETTER.getWidth());
			break;
		case "a4":
			canvasHeight = Math.round(PDRectangle.A4.getHeight());
			canvasWidth = Math.round(PDRectangle.A4.getWidth());
			break;
		}
		// A loading dialog is shown and pending events are drained so it is painted before
		// rendering starts.
		if (!cf.backgroundName.equals("")) {
			new dialogPDFloading(shell.getDisplay());
			while (shell.getDisplay().readAndDispatch()) {}

			try {
				PDDocument document = PDDocument.load(cf.backgroundPDF);
				PDFRenderer pdfRenderer = new PDFRenderer(document);
				if (page < document.getNumberOfPages()) {
	        	    // Rendering at 72*scale dpi gives scale pixels per point, so dividing the
	        	    // image size by scale turns it back into points: a Letter page at scale 2 is
	        	    // 1224 pixels wide, 612 units. The PDF page size replaces the configured paper
	        	    // size.
	        	    BufferedImage rawImage = pdfRenderer.renderImageWithDPI(page, 72*scale, ImageType.RGB);
					background = convertToSWT(rawImage);
					canvasWidth = rawImage.getWidth()/scale;
					canvasHeight = rawImage.getHeight()/scale;
				} else {
					background = null;
				}
				document.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			dialogPDFloading.closeDialog();
		}
		canvas.setSize(canvasWidth*scale, canvasHeight*scale);
		// pageBottom leaves the top margin, one line of text and 3 more units free at the bottom:
		// height 792, top 72 and font 9 at scale 1 give 708 and a pageHeight of 636. With
		// twoColumns the width is halved to one column.
		pageBottom = canvasHeight-pageTop-fontSize/(scale)-3;
		pageRight = canvasWidth-pageLeft;
		pageWidth = pageRight-pageLeft;
		pageHeight = pageBottom-pageTop;
		if (getBooleanConfig("twoColumns")) {
			pageWidth = pageWidth/2;
			pageRight = pageLeft+pageWidth;
		}
	}
	/**
	 * Result of the last syntaxBuilder popup, set by its Ok button.
	 */
	String syntaxBuilderRet;
	/**
	 * Shows a modal popup for batch, sub-batch and reading numbers and returns a reading address,
	 * or an empty string if cancelled or closed. The address is B, the batch number, optionally S
	 * and the sub-batch, then R, the reading number and the chosen suffix: batch 2, no sub-batch,
	 * reading 5 and suffix Zn give B2R5Zn.
	 */
	private String syntaxBuilder() {
		syntaxBuilderRet="";
		final Shell popup = new Shell(main.display);
		popup.setLayout(new GridLayout(3, true));
		popup.setText(main.lang.getProperty("Reading"));
		popup.setImage(utilImage.get("../positector"));
		
		new Label(popup,SWT.NONE).setText(main.lang.getProperty("Batch"));
		new Label(popup,SWT.NONE).setText(main.lang.getProperty("Sub-Batch"));
		new Label(popup,SWT.NONE).setText(main.lang.getProperty("Reading"));

		final Text batchText = new Text(popup, SWT.BORDER);
		// Batch layouts address their own batch, so the box shows 1 but is disabled and the number
		// is left out, giving BR5Zn.
		if (batchMode) {
			batchText.setText("1");
			batchText.setEnabled(false);
		}
		batchText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		final Text setText = new Text(popup, SWT.BORDER);
		setText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		final Text readingText = new Text(popup, SWT.BORDER);
		readingText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		new Label(popup,SWT.NONE);
		Button okButton = new Button(popup, SWT.PUSH);
		okButton.setText(main.lang.getProperty("Ok"));
		okButton.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event event) {
						String batchIndex = "";
						String setIndex = "";
						String readingIndex = "";
						
						// Invalid or missing batch or reading numbers keep the popup open, and a
						// sub-batch below 1 is dropped. Numbers are reparsed, so leading zeros
						// vanish: 05 becomes 5.
						if (!batchMode) {
							if (batchText.getText().length() <= 0) {
								return;
							}
							try {
								batchIndex = String.valueOf(Integer.valueOf(batchText.getText()));
							} catch (Exception e) {
								return;
							}
						}
						if (setText.getText().length() > 0) {
							try {
								setIndex = String.valueOf(Integer.valueOf(setText.getText()));
								if (Integer.valueOf(setText.getText()) < 1){
									setIndex = "";
								}
							} catch (Exception e) {
								return;
							}
						}
						try {
							readingIndex = String.valueOf(Integer.valueOf(readingText.getText()));
						} catch (Exception e) {
							return;
						}
						if (setIndex.length()>0) {
							syntaxBuilderRet = "B"+batchIndex+"S"+setIndex+"R"+readingIndex+valueTypes[readingType.getSelectionIndex()];	
						} else {
							syntaxBuilderRet = "B"+batchIndex+"R"+readingIndex+valueTypes[readingType.getSelectionIndex()];
						}
						popup.dispose();
					}
				});
		Button cancelButton = new Button(popup, SWT.PUSH);
		cancelButton.setText(main.lang.getProperty("Cancel"));
		cancelButton.addListener(SWT.Selection,
				new Listener() {
					public void handleEvent(Event event) {
						popup.dispose();
					}
				});

		// Centres the popup over the editor window, then runs a nested event loop until it is
		// disposed.
		popup.pack();
		Rectangle bounds = shell.getBounds();
		Rectangle rect = popup.getBounds();

		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;

		popup.setLocation(x, y);
		popup.open();
		while (!popup.isDisposed()) {
			if (!popup.getDisplay().readAndDispatch())
				if (!popup.isDisposed()) {
					popup.getDisplay().sleep();
				}
		}

		return syntaxBuilderRet;
	}

}
