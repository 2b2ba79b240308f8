package com.taltevik.posisoft;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;

/**
 * The report preview in the main window. Every page of the PDF is rendered to fit the canvas width
 * and the pages are stacked top to bottom, margin pixels apart. The report's pdfElements are drawn
 * and clicked on top of them.
 */
public class pdfViewer {
	static final int margin = 10;

	Display display;
	Canvas canvas;
	pdfElement.canvasDetails cd;
	String path;
	// shown instead of pages when the path is not a PDF, e.g. a crash report
	String text;
	ArrayList<Image> pages = new ArrayList<Image>();
	ArrayList<pdfElement> elements = new ArrayList<pdfElement>();
	float scaleFactor = 1;
	// widest rendered page, and the distance from one page top to the next, in pixels
	int pageWidth, pageHeight;
	int contentHeight;
	// the client width the pages were rendered for
	int renderedWidth;
	pdfElement.XY mouse, mouseDownStart;
	pdfElement hovered;

	public pdfViewer(Composite parent) {
		display = parent.getDisplay();
		parent.setLayout(new FillLayout());
		canvas = new Canvas(parent, SWT.NO_BACKGROUND | SWT.V_SCROLL);
		cd = new pdfElement.canvasDetails(canvas);
		// a zero size hides the editors until an element places them
		cd.editText.setBounds(0, 0, 0, 0);
		cd.editCombo.setBounds(0, 0, 0, 0);
		// always shown, so the width to fit does not change with the page count
		canvas.getVerticalBar().setVisible(true);
		canvas.getVerticalBar().addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				canvas.redraw();
			}
		});
		Listener l = new Listener() {
			public void handleEvent(Event e) {
				switch (e.type) {
				case SWT.Paint: paint(e.gc); break;
				case SWT.Resize:
					updateScrollBar();
					// pages are rendered again once the resizing stops
					display.timerExec(300, rerender);
					break;
				case SWT.MouseMove: mouseMove(e); break;
				case SWT.MouseDown: if (e.button == 1) mouseDown(e); break;
				case SWT.MouseUp: if (e.button == 1) mouseUp(e); break;
				case SWT.MouseExit:
					// a drag that leaves the canvas keeps its pointer
					if (mouseDownStart == null) {
						mouse = null;
						hover();
						canvas.redraw();
					}
					break;
				case SWT.Dispose:
					for (Image i : pages) i.dispose();
					break;
				}
			}
		};
		for (int type : new int[] {SWT.Paint, SWT.Resize, SWT.MouseMove, SWT.MouseDown, SWT.MouseUp, SWT.MouseExit, SWT.Dispose}) {
			canvas.addListener(type, l);
		}
	}

	/**
	 * Shows the file generatePDF returned with the elements of that report. Without
	 * rememberLocation the view goes back to the top.
	 */
	public void open(String path, ArrayList<pdfElement> elements, boolean rememberLocation) {
		this.path = path;
		this.elements = elements;
		load();
		// index.pdf and crash reports have no parts of a report, but a cancelled report leaves
		// the elements it had made so far
		if (text != null || path.endsWith("res/index.pdf")) {
			this.elements = new ArrayList<pdfElement>();
		}
		updateScrollBar();
		if (!rememberLocation) {
			canvas.getVerticalBar().setSelection(0);
		}
		hovered = null;
		if (mouse != null) hover();
		canvas.redraw();
	}

	/**
	 * Called once the new preview is shown: closes the loading dialog the main window opened
	 * for it.
	 */
	public void stopLoading() {
		if (dialogPDFloading.shell != null && !dialogPDFloading.shell.isDisposed()) {
			dialogPDFloading.closeDialog();
		}
	}

	void load() {
		for (Image i : pages) i.dispose();
		pages.clear();
		text = null;
		pageWidth = 0;
		pageHeight = 0;
		contentHeight = 0;
		renderedWidth = canvas.getClientArea().width;
		if (path != null && path.toLowerCase().endsWith(".pdf")) {
			try (PDDocument document = PDDocument.load(new File(path))) {
				PDFRenderer renderer = new PDFRenderer(document);
				float widest = 0;
				for (PDPage p : document.getPages()) {
					widest = Math.max(widest, p.getCropBox().getWidth());
				}
				// pixels per PDF point; 1 before the canvas has a size
				scaleFactor = (renderedWidth - 2 * margin) / widest;
				if (scaleFactor <= 0) scaleFactor = 1;
				for (int i = 0; i < document.getNumberOfPages(); i++) {
					BufferedImage rawImage = renderer.renderImage(i, scaleFactor, ImageType.RGB);
					pages.add(new Image(display, viewAdvancedEditor.convertToSWT(rawImage)));
					pageWidth = Math.max(pageWidth, rawImage.getWidth());
					pageHeight = Math.max(pageHeight, rawImage.getHeight() + margin);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			contentHeight = pages.size() * pageHeight + margin;
		} else {
			// a crash report is plain text written by generatePDF
			try {
				text = new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
			} catch (Exception e) {
				text = "";
			}
			GC gc = new GC(canvas);
			Point size = gc.textExtent(text);
			gc.dispose();
			contentHeight = size.y + 2 * margin;
		}
	}

	Runnable rerender = new Runnable() {
		public void run() {
			if (canvas.isDisposed() || pages.isEmpty() || canvas.getClientArea().width == renderedWidth) return;
			ScrollBar bar = canvas.getVerticalBar();
			float oldScale = scaleFactor;
			int selection = bar.getSelection();
			load();
			updateScrollBar();
			bar.setSelection((int)(selection * scaleFactor / oldScale));
			canvas.redraw();
		}
	};

	void updateScrollBar() {
		ScrollBar bar = canvas.getVerticalBar();
		int height = canvas.getClientArea().height;
		bar.setValues(bar.getSelection(), 0, Math.max(contentHeight, height), Math.max(height, 1), 20, Math.max(height, 1));
	}

	/**
	 * Rendered coordinates start at the top left of the first page; offset is where the canvas's
	 * top left lies in them.
	 */
	pdfElement.XY offset() {
		int pageLeft = (canvas.getClientArea().width - pageWidth) / 2;
		return new pdfElement.XY(-pageLeft, canvas.getVerticalBar().getSelection() - margin);
	}

	pdfElement.renderDetails renderDetails(GC gc) {
		return new pdfElement.renderDetails(display, cd, gc, scaleFactor, 0, offset(), pageHeight, mouse, mouseDownStart);
	}

	void paint(GC target) {
		Rectangle area = canvas.getClientArea();
		if (area.width <= 0 || area.height <= 0) return;
		Image buffer = new Image(display, area.width, area.height);
		GC gc = new GC(buffer);
		gc.setBackground(display.getSystemColor(text == null ? SWT.COLOR_DARK_GRAY : SWT.COLOR_WHITE));
		gc.fillRectangle(area);
		pdfElement.XY offset = offset();
		for (int i = 0; i < pages.size(); i++) {
			int y = i * pageHeight - offset.y;
			if (y < area.height && y + pageHeight > 0) {
				gc.drawImage(pages.get(i), -offset.x, y);
			}
		}
		if (text != null) {
			gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
			gc.drawText(text, margin, -offset.y, true);
		}
		// elements draw in rendered coordinates
		Transform t = new Transform(display);
		t.translate(-offset.x, -offset.y);
		gc.setTransform(t);
		pdfElement.renderDetails rd = renderDetails(gc);
		for (pdfElement e : elements) {
			e.redraw(rd);
			if (e.mouseOver) {
				e.drawMouseOver(rd);
			} else {
				e.drawMouseNotOver(rd);
			}
		}
		gc.setTransform(null);
		t.dispose();
		gc.dispose();
		target.drawImage(buffer, 0, 0);
		buffer.dispose();
	}

	/**
	 * Marks the topmost element under the pointer, the one added last, and takes its cursor.
	 */
	void hover() {
		pdfElement.renderDetails rd = renderDetails(null);
		cd.cursorActive = cd.cursorDefault;
		hovered = null;
		for (int i = elements.size() - 1; i >= 0; i--) {
			pdfElement e = elements.get(i);
			e.mouseOver = hovered == null && mouse != null && e.mouseOverCheck(rd);
			if (e.mouseOver) hovered = e;
		}
		canvas.setCursor(cd.cursorActive);
	}

	void mouseMove(Event e) {
		mouse = new pdfElement.XY(e.x, e.y);
		// while a part is resized it stays marked and follows the pointer
		if (mouseDownStart != null && hovered != null && hovered.mouseResize) {
			canvas.redraw();
			return;
		}
		pdfElement before = hovered;
		hover();
		if (before != null || hovered != null) canvas.redraw();
	}

	void mouseDown(Event e) {
		mouse = new pdfElement.XY(e.x, e.y);
		mouseDownStart = mouse;
		hover();
		if (hovered != null) hovered.onMouseDown(renderDetails(null));
	}

	void mouseUp(Event e) {
		mouse = new pdfElement.XY(e.x, e.y);
		pdfElement.renderDetails rd = renderDetails(null);
		pdfElement clicked = hovered;
		mouseDownStart = null;
		// the element may open a window that runs its own event loop
		if (clicked != null) {
			clicked.onMouseUp(rd);
			clicked.mouseResize = false;
		}
		if (!canvas.isDisposed()) {
			hover();
			canvas.redraw();
		}
	}
}
