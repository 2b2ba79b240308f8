/*
 * Runs an SWT window for editing one point of a prompted batch template: its gage prompt, its
 * report note, a base picture, a chosen location on that picture, a zoom level and a small preview
 * picture. The constructor either loads the point from the database or builds a new one, then
 * builds every widget, wires the listeners and runs the event loop until the window is disposed.
 * Listeners write changes straight into `openPoint`, and only the Ok button saves them, by insert
 * or update. Clicks, Browse and the zoom buttons call `updateSmallPicture`, which cuts a 240x160
 * preview around the location, draws a ring on it and stores it as Base64 JPEG in
 * `openPoint.picture`. The location is kept in the pixel space of the 480-bounded thumbnail whose
 * size is held in `uiTemplatePictureWidth`/`Height`.
 */
package com.taltevik.posisoft.templates;

import com.taltevik.posisoft.database;
import com.taltevik.posisoft.main;
import com.taltevik.posisoft.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * All work happens in the constructor, which does not return until the window's shell is disposed;
 * the other methods are helpers called from its listeners.
 */
public class viewTemplatePoint {
	Display display;
	Shell shell;
	Group pictureGroup;
	Text promptText;
	Text noteText;
	Label locationField;
	Label pictureField;
	Label basePictureField;
	Label locationClickLabel;

	template parent;
	/**
	 * Record being edited; listeners change it in memory, and it reaches the database only through
	 * the Ok or Delete handlers.
	 */
	templatePoint openPoint;

	Button pictureBrowseButton;
	Button pictureRemoveButton;
	Button deleteButton;
	Button okButton;
	Button cancelButton;
	Button zoomInButton;
	Button zoomOutButton;

	String templatePicture="";
	/**
	 * SWT image of the 480-bounded thumbnail shown when the window opens; it is set directly on
	 * `basePictureField`, so the dispose listener's `setLabelImage(..., null)` releases it.
	 */
	Image bigImage;
	Image smallImage;
	/**
	 * Cleared by the Browse handler and checked, then set back to true, by the base picture's
	 * mouse listener.
	 */
	AtomicBoolean listenerOn=new AtomicBoolean(true);
	/**
	 * Set by `updateSmallPicture`: maxOut once the scaled width or height hits its 240/160 floor,
	 * maxIn once either hits the 8096 cap; the zoom buttons do nothing while their flag is set.
	 */
	boolean maxOut=false;
	boolean maxIn=false;
	/**
	 * Size of the displayed thumbnail, which is the coordinate space of `openPoint.x`/`y`; these
	 * stay 0 until a base picture has been decoded.
	 */
	int uiTemplatePictureWidth = 0;
	int uiTemplatePictureHeight = 0;

	public viewTemplatePoint(final Display parentDisplay, int id, template parentTemplate) {
		final Properties lang = main.lang;
		
		parent = parentTemplate;
		display = parentDisplay;

		// An id of zero or less opens a new, unsaved point.
		if (id > 0) {
			// load the existing point by its ID
			openPoint=database.getTemplatePoint(id);
		} else {
			// new point for this template
			openPoint = new templatePoint();
			// The -1 id is what makes the Ok handler insert instead of update.
			openPoint.id = -1;
			openPoint.order = 0;
			openPoint.picture="";
			openPoint.template_id=parent.id;
			openPoint.prompt_text="";
			openPoint.note_text="";
			openPoint.x=0;
			openPoint.y=0;
			openPoint.zoom=0;
			// A new point reuses the base picture of the newest point of the same template, so
			// successive points start on the same picture; if there is none, the picture is left
			// empty.
			int previousPointId=database.getNewestTempatePointId(parent.id);
			if (previousPointId > 0) {
				openPoint.base_picture=database.getTemplatePoint(previousPointId).base_picture;
			} else {
				// this is the first prompted batch template point for this template - don't create a picture.
				openPoint.base_picture="";
			}
		}

		shell = new Shell(display);
		shell.setImage(new Image(parentDisplay,main.basePath+"res/positector.png"));
		// Releases the window icon and both label images; `setLabelImage` with null disposes
		// whatever image each label still holds.
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				shell.getImage().dispose();
				setLabelImage(basePictureField, null);
				setLabelImage(pictureField, null);
			}
		});
		shell.setSize(250, 250);
		shell.setText(lang.getProperty("Edit Prompted Batch Template"));
		GridLayout gridLayout = new GridLayout(2, false);
		shell.setLayout(gridLayout);

		Label promptLabel = new Label(shell, SWT.NONE);
		promptLabel.setText(lang.getProperty("Gage Prompt")+":");
		promptText = new Text(shell, SWT.BORDER);
		promptText.setText(openPoint.prompt_text);
		promptText.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false));

		Label noteLabel = new Label(shell, SWT.NONE);
		noteLabel.setText(lang.getProperty("Report Note")+":");
		noteText = new Text(shell, SWT.BORDER);
		noteText.setText(openPoint.note_text);
		noteText.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,false));

		// The picture group is packed and set as this composite's content only at the end of the
		// constructor, once all its children exist.
		ScrolledComposite pictureScroll = new ScrolledComposite(shell, SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);

		pictureGroup = new Group(pictureScroll, SWT.SHADOW_ETCHED_IN);
		pictureGroup.setLayout(new GridLayout(2, false));
		pictureGroup.setText(lang.getProperty("Prompt Picture"));
		locationClickLabel = new Label(pictureGroup, SWT.NONE);
		locationClickLabel.setText(lang.getProperty("Click to choose location")+":");
		locationField = new Label(pictureGroup, SWT.NONE);
		GridData pictureScrollGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		pictureScrollGD.horizontalSpan=2;
		pictureScrollGD.minimumHeight = 160;
		pictureScroll.setLayoutData(pictureScrollGD);
		basePictureField = new Label(pictureGroup, SWT.BORDER);

		// display the template picture at this point.
		if (!openPoint.base_picture.equals("") && !openPoint.base_picture.equals("null") && !openPoint.base_picture.equals("0")) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(openPoint.base_picture));

				// create AWT image
				BufferedImage bImage = javax.imageio.ImageIO.read(bais);
				// Thumbnails fits the image inside a 480x480 box and keeps its aspect ratio, e.g.
				// 2048x1536 becomes 480x360; that size is the click coordinate space.
				bImage = Thumbnails.of(bImage).size(480, 480).asBufferedImage();
				// create SWT image
				bigImage = new Image(display, convertToSWT(bImage));
				// set size variables
				uiTemplatePictureWidth = bImage.getWidth();
				uiTemplatePictureHeight = bImage.getHeight();
				// display
				basePictureField.setImage(bigImage);
			} catch (Exception e) {
				// On a decoding failure the label stays empty and the size fields stay 0.
				e.printStackTrace();
			}
		}
		basePictureField.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent event) {
				super.mouseUp(event);
				if (event.getSource() instanceof Label) {
					Label label = (Label) event.getSource();
					System.out.println("Label was clicked: " + label.getText() + " @(" + event.x +","+event.y+") (" + label.getSize().x+","+label.getSize().y+")");
					if (listenerOn.get()) {
						// process x, y mouse event
						openPoint.x=event.x;
						openPoint.y=event.y;
						updateSmallPicture();
					} else {
						// ignore the first click after the file dialog and re-enable clicks
						listenerOn.set(true);
					}
				}
			}
		});
		GridData templatePictureFieldGD=new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		templatePictureFieldGD.verticalSpan=2;
		basePictureField.setLayoutData(templatePictureFieldGD);

		pictureBrowseButton = new Button(pictureGroup, SWT.PUSH);
		pictureBrowseButton.setText(lang.getProperty("Browse..."));
		pictureBrowseButton.setLayoutData(new GridData(SWT.FILL,SWT.END,false,false));

		pictureRemoveButton = new Button(pictureGroup, SWT.PUSH);
		pictureRemoveButton.setText(lang.getProperty("Remove"));
		pictureRemoveButton.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,false,false));

		Label gagePreviewLabel = new Label(pictureGroup, SWT.NONE);
		gagePreviewLabel.setText(lang.getProperty("Gage Preview")+":");
		Label pictureSpacer = new Label(pictureGroup, SWT.NONE);
		pictureField = new Label(pictureGroup, SWT.BORDER);

		// display the stored preview picture at this point.
		if (!openPoint.picture.equals("") && !openPoint.picture.equals("null") && !openPoint.picture.equals("0")) {
			// The saved preview is shown as stored and is not rebuilt until the location, zoom or
			// picture changes.
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(openPoint.picture));

			// create SWT image
			Image pictureImage = new Image(parentDisplay, bais);
			// display
			pictureField.setImage(pictureImage);
		}
		GridData pictureFieldGD = new GridData(SWT.CENTER, SWT.BEGINNING, true, false);
		pictureFieldGD.verticalSpan=2;
		pictureFieldGD.minimumWidth = 240;
		pictureFieldGD.minimumHeight = 160;
		pictureField.setLayoutData(pictureFieldGD);

		// Clears both pictures and hides the location and zoom controls; x, y and zoom keep their
		// values.
		pictureRemoveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openPoint.base_picture="";
				openPoint.picture="";
				setLabelImage(basePictureField, null);
				setLabelImage(pictureField, null);
				toggleImageViews();
			}
		});

		// Click handling is turned off before the blocking file dialog opens; `open` returns null
		// when the user cancels.
		pictureBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				System.out.println("before");
				listenerOn.set(false);
				FileDialog dlg = new FileDialog(shell, SWT.OPEN);
				String fileName = dlg.open();
				if (fileName != null) {
					// Kept so that a file that cannot be read or scaled leaves the earlier picture
					// in place.
					String previousBase = openPoint.base_picture;
					openPoint.base_picture="";
					System.out.println(fileName);
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// The stored base picture is refitted into a 2048x2048 box and re-encoded
						// at quality 0.90 in the format that `util` derives from the file name.
						Thumbnails.of(new File(fileName)).size(2048, 2048).outputFormat(util.getImageFormatFromFileName(fileName)).outputQuality(0.90).toOutputStream(baos);
						openPoint.base_picture=Base64.encodeBase64String(baos.toByteArray());

						// create AWT image
						ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(openPoint.base_picture));
						BufferedImage bImage = javax.imageio.ImageIO.read(bais);
						bImage = Thumbnails.of(bImage).size(480, 480).asBufferedImage();

						// A new picture starts with its location at the centre of the 480-bounded
						// thumbnail, e.g. (240,180) for a 480x360 thumbnail.
						openPoint.x = bImage.getWidth()/2;
						openPoint.y = bImage.getHeight()/2;

						uiTemplatePictureWidth = bImage.getWidth();
						uiTemplatePictureHeight = bImage.getHeight();

						// create SWT image
						Image baseImage = new Image(display, convertToSWT(bImage));

						// set picture
						setLabelImage(basePictureField, baseImage);
						shell.pack();
						basePictureField.getShell().layout(true, true);
					} catch (Exception ex) {
						ex.printStackTrace();
						openPoint.base_picture = previousBase;
						MessageBox dialog2 = new MessageBox(main.shell, SWT.ICON_INFORMATION | SWT.OK);
						dialog2.setMessage(main.lang.getProperty("This isn't a supported image type. These types are supported: GIF, PNG, JPEG"));
						dialog2.open();
					}
				}
				// Runs even when the dialog was cancelled or the file failed: the zoom goes back
				// to -3, i.e. 1/8 scale, so a 2048x1536 picture is scaled to 256x192 for the
				// preview.
				openPoint.zoom=-3;
				toggleImageViews();
				updateSmallPicture();
				System.out.println("after");
			}
		});

		zoomInButton = new Button(pictureGroup, SWT.PUSH);
		zoomInButton.setText(lang.getProperty("Zoom In"));
		zoomInButton.setLayoutData(new GridData(SWT.FILL,SWT.END,false,true));

		zoomOutButton = new Button(pictureGroup, SWT.PUSH);
		zoomOutButton.setText(lang.getProperty("Zoom Out"));
		zoomOutButton.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,false,false));

		zoomInButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!maxIn) {
					// Each step doubles (zoom in) or halves (zoom out) the preview scale, since
					// `updateSmallPicture` scales by 2 to the power of zoom.
					openPoint.zoom++;
					updateSmallPicture();
				}
			}
		});

		zoomOutButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!maxOut) {
					openPoint.zoom--;
					updateSmallPicture();
				}
			}
		});

		Composite footerComposite = new Composite(shell, SWT.NONE);
		footerComposite.setLayout(new GridLayout(3, false));
		GridData footerCompositeGD=new GridData(SWT.FILL,SWT.BEGINNING,true,false);
		footerCompositeGD.horizontalSpan=2;
		footerComposite.setLayoutData(footerCompositeGD);

		deleteButton = new Button(footerComposite, SWT.PUSH);
		deleteButton.setText(lang.getProperty("Delete"));

		okButton = new Button(footerComposite, SWT.PUSH);
		okButton.setText(lang.getProperty("Ok"));
		okButton.setLayoutData(new GridData(SWT.END,SWT.END,true,false));

		cancelButton = new Button(footerComposite, SWT.PUSH);
		cancelButton.setText(lang.getProperty("Cancel"));
		cancelButton.setLayoutData(new GridData(SWT.BEGINNING,SWT.END,false,false));

		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Deletion runs only after the user confirms, and the window closes without saving
				// any other change.
				if (util.confirmDialog(shell, lang.getProperty("Confirm Deletion"), lang.getProperty("This will permanently delete the prompted batch template reading. Continue?"))) {
					database.deleteTemplatePoint(openPoint);
					shell.dispose();
				}
			}
		});
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// save auto-insert note and prompt texts into db;
				openPoint.prompt_text=promptText.getText();
				openPoint.note_text=noteText.getText();

				// Prompt and note are copied from the text fields only here, so Cancel drops text
				// edits as well as picture changes.
				if (openPoint.id < 0) {
					database.insertTemplatePoint(openPoint);
				} else {
					database.updateTemplatePoint(openPoint);
				}
				shell.dispose();
			}
		});

		// Sets the initial visibility of the location and zoom controls from the loaded base
		// picture.
		toggleImageViews();
		
		pictureGroup.pack();
		pictureScroll.setContent(pictureGroup);
		shell.pack();
		util.fixWindow(parentDisplay,shell);
		shell.open();
		// Standard SWT loop; the constructor blocks here, so a caller resumes only after the
		// window is closed.
		while (parentDisplay != null && !parentDisplay.isDisposed() && !shell.isDisposed()) {
			if (!parentDisplay.readAndDispatch())
				parentDisplay.sleep();
		}
	}

	/**
	 * Converts a standard Java BufferedImage to an SWT-compatible
	 * ImageData.
	 */
	static ImageData convertToSWT(BufferedImage bufferedImage) {
		// For direct models the pixel is read as default-RGB ARGB through `getRGB` and repacked
		// with the model's own masks; alpha is copied only when the model has it.
		if (bufferedImage.getColorModel() instanceof DirectColorModel) {
			DirectColorModel colorModel = (DirectColorModel)bufferedImage.getColorModel();
			PaletteData palette = new PaletteData(
					colorModel.getRedMask(),
					colorModel.getGreenMask(),
					colorModel.getBlueMask());
			ImageData data = new ImageData(
					bufferedImage.getWidth(),
					bufferedImage.getHeight(),
					colorModel.getPixelSize(),
					palette);
			for (int y=0; y<data.height; y++) {
				for (int x=0; x<data.width; x++) {
					int rgb = bufferedImage.getRGB(x, y);
					int pixel = palette.getPixel(
							new RGB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF));
					data.setPixel(x, y, pixel);
					if (colorModel.hasAlpha()) {
						data.setAlpha(x, y, (rgb >> 24) & 0xFF);
					}
				}
			}
			return data;
		} else if (bufferedImage.getColorModel() instanceof IndexColorModel) {
			IndexColorModel colorModel = (IndexColorModel)bufferedImage.getColorModel();
			int size = colorModel.getMapSize();
			byte[] reds = new byte[size];
			byte[] greens = new byte[size];
			byte[] blues = new byte[size];
			colorModel.getReds(reds);
			colorModel.getGreens(greens);
			colorModel.getBlues(blues);
			RGB[] rgbs = new RGB[size];
			for (int i=0; i<rgbs.length; i++) {
				rgbs[i] = new RGB(reds[i] & 0xFF, greens[i] & 0xFF, blues[i] & 0xFF);
			}
			PaletteData palette = new PaletteData(rgbs);
			ImageData data = new ImageData(
					bufferedImage.getWidth(),
					bufferedImage.getHeight(),
					colorModel.getPixelSize(),
					palette);
			data.transparentPixel = colorModel.getTransparentPixel();
			WritableRaster raster = bufferedImage.getRaster();
			int[] pixelArray = new int[1];
			for (int y=0; y<data.height; y++) {
				for (int x=0; x<data.width; x++) {
					raster.getPixel(x, y, pixelArray);
					data.setPixel(x, y, pixelArray[0]);
				}
			}
			return data;
		} else if (bufferedImage.getColorModel() instanceof ComponentColorModel) {
			ComponentColorModel colorModel = (ComponentColorModel) bufferedImage.getColorModel();
			// ASSUMES: 3 BYTE BGR IMAGE TYPE
			PaletteData palette = new PaletteData(0x0000FF, 0x00FF00,0xFF0000);
			ImageData data = new ImageData(bufferedImage.getWidth(), bufferedImage.getHeight(),
					colorModel.getPixelSize(), palette);
			data.transparentPixel = -1;
			WritableRaster raster = bufferedImage.getRaster();
			int[] pixelArray = new int[3];
			for (int y = 0; y < data.height; y++) {
				for (int x = 0; x < data.width; x++) {
					raster.getPixel(x, y, pixelArray);
					int pixel = palette.getPixel(new RGB(pixelArray[0], pixelArray[1], pixelArray[2]));
					data.setPixel(x, y, pixel);
				}
			}
			return data;
		}
		// Any other colour model produces no image data.
		System.out.println("Conversion error");
		return null;
	}

	/**
	 * Rebuilds the 240x160 preview from the stored base picture using `openPoint.x`/`y`, `zoom`
	 * and the thumbnail size, sets maxIn/maxOut, and stores the result in `openPoint.picture`; it
	 * does nothing when there is no base picture.
	 */
	void updateSmallPicture() {
		// build the preview picture around the chosen location.
		if (!openPoint.base_picture.equals("") && !openPoint.base_picture.equals("null") && !openPoint.base_picture.equals("0")) {
			try {
				// create base image AWT image
				ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(openPoint.base_picture));
				BufferedImage bImage2 = javax.imageio.ImageIO.read(bais);
				System.out.println(String.format("image size:[%d][%d]", (int) (bImage2.getWidth() * Math.pow(2, openPoint.zoom)), (int) (bImage2.getHeight() * Math.pow(2, openPoint.zoom))));
				// Example for a 2048x1536 picture: zoom -3 gives 256x192, so maxOut stays false;
				// zoom -4 gives 128x96, which is raised to 240x160 and sets maxOut.
				int scaledWidth = Math.max(240, (int) (bImage2.getWidth() * Math.pow(2, openPoint.zoom)));
				int scaledHeight = Math.max(160, (int) (bImage2.getHeight() * Math.pow(2, openPoint.zoom)));
				// set maxout flag
				if (scaledWidth == 240 || scaledHeight == 160) {
					maxOut=true;
				} else {
					maxOut=false;
				}

				float aspectRatio = (float) bImage2.getWidth() / bImage2.getHeight();
				// When the aspect ratio keeps one side below its minimum, the target becomes the
				// 240x160 box; e.g. at 4:3, 160*1.33 is about 213, under 240.
				if (scaledHeight * aspectRatio < 240 || scaledWidth / aspectRatio < 160) {
					scaledHeight = 160;
					scaledWidth = 240;
				}

				// Caps each side at 8096; from 2048 wide, zoom +2 would be 8192, so it is capped
				// and maxIn is set.
				scaledWidth = Math.min(8096, scaledWidth);
				scaledHeight = Math.min(8096, scaledHeight);

				// set maxin flag
				if (scaledWidth == 8096 || scaledHeight == 8096) {
					maxIn=true;
				} else {
					maxIn=false;
				}

				// scale the base image for the current zoom level
				bImage2 = Thumbnails.of(bImage2).size(scaledWidth, scaledHeight).asBufferedImage();

				// Location as a fraction of the thumbnail, e.g. x 240 of 480 gives 0.5.
				float clickedX = (float) openPoint.x / uiTemplatePictureWidth;
				float clickedY = (float) openPoint.y / uiTemplatePictureHeight;

				// The crop is centred on the location, 120 pixels left and 80 up, then clamped
				// inside the image; e.g. 1024 wide at 0.5 gives 512-120=392, and an image narrower
				// than 240 starts at 0.
				int x = Math.max(0,Math.min(bImage2.getWidth()-240,(int) (bImage2.getWidth() * clickedX)-120));
				int y = Math.max(0,Math.min(bImage2.getHeight()-160,(int) (bImage2.getHeight() * clickedY)-80));

				System.out.println("x["+x+"]y["+y+"]sw["+scaledWidth+"]sh["+scaledHeight+"]w["+bImage2.getWidth()+"]h["+bImage2.getHeight()+"]");
				// The crop is at most 240x160 and smaller when the scaled image is.
				BufferedImage croppedImage = bImage2.getSubimage(
						x,
						y,
						Math.min(240,bImage2.getWidth()),
						Math.min(160,bImage2.getHeight()));

				// draw a ring marker around the chosen location
				Graphics2D g2d = croppedImage.createGraphics();

				// offset of the chosen location from the crop centre when the crop is clamped to the image edge
				int dx=x-((int) (bImage2.getWidth() * clickedX)-120);
				// dx/dy are positive when the crop was pushed right/down at the left/top edge and
				// negative at the right/bottom edge; e.g. an unclamped start of -50 becomes 0, so
				// dx is 50.
				int dy=y-((int) (bImage2.getHeight() * clickedY)-80);

				System.out.println("dx["+dx+"]dy["+dy+"]");

				g2d.setColor(Color.red);
				// Three nested circles (32, 30 and 28 across) centred at (120-dx, 80-dy), so the
				// ring stays on the location when the crop is clamped.
				g2d.draw(new Ellipse2D.Float(104-dx,64-dy, 32, 32));
				g2d.setColor(Color.pink);
				g2d.draw(new Ellipse2D.Float(105-dx,65-dy, 30, 30));
				g2d.setColor(Color.red);
				g2d.draw(new Ellipse2D.Float(106-dx,66-dy, 28, 28));
				g2d.dispose();

				// Shown copy is made from the cropped image before the JPEG step, so it keeps any
				// alpha.
				smallImage = new Image(display, convertToSWT(croppedImage));

				// encode the preview as JPEG
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// remove transparency
				// Create a new RGB buffered image without an alpha channel
				BufferedImage newBufferedImage = new BufferedImage(croppedImage.getWidth(), croppedImage.getHeight(), BufferedImage.TYPE_INT_RGB);
				// Draw the image on to the buffered image over a white background
				newBufferedImage.createGraphics().drawImage(croppedImage, 0, 0, Color.WHITE, null);

				// Uses the first JPEG writer that ImageIO finds, with explicit quality 0.90.
				ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
				ImageWriteParam param = writer.getDefaultWriteParam();
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(0.90f);
				writer.setOutput(new MemoryCacheImageOutputStream(baos));
				writer.write(null, new IIOImage(newBufferedImage, null, null), param);

				// Stored preview only reaches the database if the user then presses Ok.
				openPoint.picture=Base64.encodeBase64String(baos.toByteArray());

				// set the picture
				setLabelImage(pictureField, smallImage);

				// adjust layout accordingly
				pictureField.pack();pictureGroup.pack();shell.pack();util.fixWindow(display,shell);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The label owns its image: the previous image is disposed unless it is the same instance, and
	 * passing null just clears and disposes.
	 */
	private void setLabelImage(Label label, Image image) {
		Image old = label.getImage();
		label.setImage(image);
		if (old != null && old != image) {
			old.dispose();
		}
	}

	/**
	 * Only the location prompt and the zoom buttons follow whether a base picture exists; Browse,
	 * Remove and the preview stay visible.
	 */
	void toggleImageViews() {
		if (openPoint.base_picture.equals("") || openPoint.base_picture.equals("null") || openPoint.base_picture.equals("0")) {
			locationClickLabel.setVisible(false);
			zoomInButton.setVisible(false);
			zoomOutButton.setVisible(false);
		} else {
			locationClickLabel.setVisible(true);
			zoomInButton.setVisible(true);
			zoomOutButton.setVisible(true);
		}
	}
}
