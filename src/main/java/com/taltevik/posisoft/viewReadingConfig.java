/*
 * Shows one edit window for a single measurement reading. It loads the reading and its batch from
 * the database and lays out a read-only summary, a note, a picture and an ignore flag. On Ok it
 * writes the reading back and refreshes the main reading table. populateInfoGroup builds the
 * summary and, for "ata" batches, a grid of 0–100 fields. setupTextField restricts each field and
 * appends it to layerFields, whose order both the Ok handler and the layer-count combo rely on
 * when turning fields back into the space-separated attr string.
 */
package com.taltevik.posisoft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class viewReadingConfig {

	Properties lang;

	Button deleteButton, pictureRemoveButton, pictureBrowseButton, okButton, cancelButton, ignoreCheckbox;
	Label ignoreLabel, nameField, nameNumberLabel, noteLabel, pictureLabel, pictureField;
	Text noteField;
	Group infoGroup;
	String batch_uid;
	/**
	 * Set by the Ok and picture handlers and handed to database.updateReading, so the save knows
	 * whether the reading data, the picture or both were edited.
	 */
	boolean picChanged = false, dataChanged = false;
	/**
	 * Filled by setupTextField in call order and recreated on each populateInfoGroup call; the
	 * field at position i holds attr token size - i.
	 */
	List<Text> layerFields;
	static int prevSortDir;

	/**
	 * Static so that opening a new edit window can close the one already open.
	 */
	static Shell shell;

	public viewReadingConfig(Display d, String reading_id) {

		// Only one edit window exists at a time; an earlier one is disposed before the new one is
		// built.
		if (shell != null) {
			shell.dispose();
		}
		lang = main.lang;

		// unpack rid
		String[] arr = reading_id.split(",");
		// reading_id has the form "batch_uid,seq_no", so "abc,3" edits sequence 3 of batch abc; a
		// missing comma or a non-numeric second part throws here.
		batch_uid = arr[0];
		int seq_no = Integer.valueOf(arr[1]);
		String probeType = database.getBatchProbeType(batch_uid);
		List<reading> rList = database.getReading(batch_uid, seq_no);
		// The first reading of the list is the one edited, while the whole list goes to
		// populateInfoGroup, which indexes it by measurement index.
		reading r = rList.get(0);
		batch b = database.getBatchSmall(batch_uid);

		// Create a new shell
		shell = new Shell(d);
		final Image shellImage = new Image(d, main.basePath + "res/positector.png");
		shell.setImage(shellImage);
		// SWT images hold native resources, so the window icon is disposed together with the
		// window.
		shell.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				shellImage.dispose();
			}
		});
		shell.setSize(250, 250);
		shell.setText(lang.getProperty("Edit Reading"));
		// Organize widgets in columns
		GridLayout layout = new GridLayout(4, false);
		shell.setLayout(layout);

		String setString = "";

		// The set suffix appears only when the batch has more than one set; set 2, reading 7 gives
		// "name s2 #7".
		if (database.getBatchSetCount(b.batch_uid) > 1) {
			setString = " s" + r.set_no;

		}

		nameNumberLabel = new Label(shell, SWT.NONE);
		nameNumberLabel.setText(b.batch_name + setString + " #" + r.index);
		GridData nameNumberLabelGD = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		nameNumberLabelGD.horizontalSpan = 2;
		nameNumberLabel.setLayoutData(nameNumberLabelGD);

		// Measurement readout
		infoGroup = new Group(shell, SWT.SHADOW_IN);
		infoGroup.setText(lang.getProperty("Info"));

		noteLabel = new Label(shell, SWT.NONE);
		noteLabel.setText(lang.getProperty("Note") + ":");
		noteLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, true));
		noteField = new Text(shell, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		noteField.setText(r.note_text);
		GridData noteFieldGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		noteFieldGD.heightHint = 100;
		noteField.setLayoutData(noteFieldGD);

		pictureLabel = new Label(shell, SWT.NONE);
		pictureLabel.setText(lang.getProperty("Picture") + ":");
		GridData pictureLabelGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		pictureLabel.setLayoutData(pictureLabelGD);

		Group pictureGroup = new Group(shell, SWT.SHADOW_IN);
		pictureGroup.setLayout(new GridLayout(2,false));

		pictureField = new Label(pictureGroup, SWT.BORDER);
		// The label owns its current image, so the image is released when the label is disposed.
		pictureField.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				if (pictureField.getImage() != null)
					pictureField.getImage().dispose();
			}
		});

		// The picture is kept as Base64 text of the image bytes; "", "null" and "0" all mean no
		// picture.
		if (!(r.picture.equals("") || r.picture.equals("null") || r.picture.equals("0"))) {
			System.out.println(r.picture);
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(r.picture));
			Image pictureImage = new Image(d, bais);
			pictureField.setImage(pictureImage);
		}
		GridData pictureFieldGD = new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false);
		pictureFieldGD.verticalSpan = 2;
		pictureFieldGD.minimumWidth = 240;
		pictureField.setLayoutData(pictureFieldGD);
		pictureBrowseButton = new Button(pictureGroup, SWT.PUSH);
		pictureBrowseButton.setText(lang.getProperty("Browse..."));
		pictureBrowseButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false));
		pictureRemoveButton = new Button(pictureGroup, SWT.PUSH);
		pictureRemoveButton.setText(lang.getProperty("Remove"));
		pictureRemoveButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		deleteButton = new Button(shell, SWT.PUSH);
		deleteButton.setText(lang.getProperty("Delete"));
		// Hidden but still created, so under GridLayout it keeps its grid cell and the checkbox
		// stays in the next column.
		deleteButton.setVisible(false);

		ignoreCheckbox = new Button(shell, SWT.CHECK);
		ignoreCheckbox.setText(lang.getProperty("Ignore from Report"));
		ignoreCheckbox.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		// The ignore flag is stored as the text "true" or "false".
		ignoreCheckbox.setSelection(Boolean.valueOf(r.ignored));

		Composite okCancel = new Composite(shell, SWT.NONE);
		okCancel.setLayout(new GridLayout(3, false));
		okCancel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		Button helpButton = new Button(okCancel, SWT.PUSH);
		helpButton.setImage(utilImage.get("help16"));
		helpButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				util.viewHelp("readingedit");
			}
		});
		okButton = new Button(okCancel, SWT.PUSH);
		okButton.setText(lang.getProperty("Ok"));
		okButton.setLayoutData(new GridData(SWT.END, SWT.END, true, false));

		cancelButton = new Button(okCancel, SWT.PUSH);
		cancelButton.setText(lang.getProperty("Cancel"));
		cancelButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.END, false, false));

		infoGroup.setLayout(new GridLayout(1, false));
		GridData infoGD = new GridData(SWT.FILL, SWT.FILL, false, false);
		infoGD.horizontalSpan = 2;
		infoGD.verticalSpan = 3;
		infoGroup.setLayoutData(infoGD);
		populateInfoGroup(probeType, b, r, rList);

		// Add item listener
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				// The change check runs before the fields are copied into r; afterwards they would
				// always compare equal.
				if (!r.note_text.equals(noteField.getText())
						|| !r.ignored.equals(String.valueOf(ignoreCheckbox.getSelection()))) {
					dataChanged = true;
				}

				r.note_text = noteField.getText();
				r.ignored = String.valueOf(ignoreCheckbox.getSelection());
				// For this batch type attr is rebuilt from the layer fields, so this branch relies
				// on populateInfoGroup having built layerFields.
				if (b.vpr.intValue() == 9) {
					System.out.println("layerfields " + layerFields.size());
					// The first token is the layer count, which the Y/Z field carries as its data;
					// "0" is used when that data is absent.
					String attr = layerFields.get(0).getData() + "";
					if (layerFields.get(0).getData() == null)
						attr = "0";

					// Walking the list backwards puts the tokens back in their original order.
					// With one layer, fields YZ 5, Glue empty, Interface 10, Layer 20, A/B 0 and
					// Substrate 30 give "1 30 0 20 10 0 5".
					for (int i = layerFields.size() - 1; i > -1; i--) {

						if (!layerFields.get(i).getText().equals(""))
							attr = attr + " " + layerFields.get(i).getText();
						else
							attr = attr + " " + "0";

					}
					if (!r.attr.equals(attr))
						dataChanged = true;
					r.attr = attr;
				}

				// The save comes first, then the table refresh and sync, which can then see the
				// stored values, and finally the window closes.
				database.updateReading(r, dataChanged, picChanged);
				main.viewMain.updateReadingTable();
				main.autoSync();
				shell.dispose();
			}
		});

		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		
		pictureRemoveButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The image is detached from the label before it is disposed, so the label never
				// shows a disposed image.
				r.picture = "";
				Image oldImage = pictureField.getImage();
				pictureField.setImage(null);
				if (oldImage != null)
					oldImage.dispose();
				picChanged=true;
			}
		});
		
		pictureBrowseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(shell, SWT.OPEN);
				String fileName = dlg.open();
				
				if (fileName != null){
					System.out.println(fileName);
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();

						// The chosen file is scaled to fit within 480 by 480, written in the
						// format its file name suggests and collected in memory.
						Thumbnails
						.of( new File[] { new File(fileName) } )
						.size( 480, 480 )
						.outputFormat( util.getImageFormatFromFileName(fileName) )
						.outputQuality( 0.9 )
						.toOutputStream( baos );

						r.picture = Base64.encodeBase64String(baos.toByteArray());

						// The preview is decoded from the stored Base64 text, so it shows exactly
						// what will be saved.
						ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decodeBase64(r.picture));
						Image pictureImage = new Image(d, bais);
						Image oldImage = pictureField.getImage();
						pictureField.setImage(pictureImage);
						if (oldImage != null)
							oldImage.dispose();
						// Packing lets the window grow or shrink to the new picture size.
						shell.pack();
						pictureField.getShell().layout(true, true);
						picChanged = true;

					} catch (Exception ex) {
						// If the resize fails, r.picture keeps its earlier value because the
						// assignment comes after it.
						ex.printStackTrace();
						
						MessageBox errorDialog = new MessageBox(main.shell, SWT.OK | SWT.ICON_INFORMATION);
						errorDialog.setMessage(main.lang.getProperty("This isn't a supported image type. These types are supported: GIF, PNG, JPEG"));
						errorDialog.open();
					}

				}
				
			}
		});
		
		

		shell.pack();

		util.fixWindow(d, shell);
		
		
		shell.open();
	}

	private void populateInfoGroup(final String probeType, final batch b, final reading r, final List<reading> rList) {
		// Only measurements that are enabled by the user and not report-only get a line here;
		// units are appended only for the primary column.
		for (batch.measurement m : b.measurements) {
			if (m.userEnabled && !m.reportOnlyColumn)
				new Label(infoGroup, SWT.NONE)
				.setText(m.displayLabel + ": " + m.rts.toString(b, rList.get(m.index), true) + " " + (m.primaryColumn ? rList.get(m.index).units() : ""));
		}
		// Batches with sets also show the reading's set number.
		if (b.hasSets) {
			new Label(infoGroup, SWT.NONE).setText(lang.getProperty("Sub-Batch") + ": " + r.set_no);
		}
		// ATA stuff

		if (b.reportType.equals("ata")) {
			Composite layerGroup = new Composite(infoGroup, SWT.NONE);
			GridLayout layerLayout = new GridLayout(4, false);
			layerGroup.setLayout(layerLayout);
			// attr is a list of integers: token 0 is the layer count and the last index is 4 + 2 ×
			// count. Two layers give a last index of 8, so nine tokens: count, substrate, A/B,
			// then a layer and an interface per layer, then glue and Y/Z.
			final int[] layers = util.intArrayFromStringSplitOnSpace(r.attr);
			int lastIndex = 4 + (2 * layers[0]);

			Label infoLayersLabel = new Label(layerGroup, SWT.NONE);
			infoLayersLabel.setText(main.lang.getProperty("Layers") + ": ");
			GridData infoLayersGD = new GridData(SWT.END, SWT.FILL, true, false);
			infoLayersGD.horizontalSpan = 2;
			infoLayersLabel.setLayoutData(infoLayersGD);
			final Combo layersCombo = new Combo(layerGroup, SWT.READ_ONLY);

			layersCombo.setItems(new String[] { "1", "2", "3", "4", "5" });
			// The combo items run from 1 to 5, so the count maps to item index count - 1.
			layersCombo.select(layers[0] - 1);
			layersCombo.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}

				@Override
				public void widgetSelected(SelectionEvent arg0) {
					System.out.println("layers:" + layersCombo.getText());
					System.out.println("old attr:" + r.attr);
					// The fields go back into their tokens first, walked as the Ok handler walks
					// them, so values typed so far are kept.
					for (int i = 0; i < layerFields.size(); i++)
						layers[layerFields.size() - i] = layerFields.get(i).getText().equals("") ? 0 : Integer.valueOf(layerFields.get(i).getText());
					// The count comes from the combo, and the last index is recomputed for it.
					layers[0] = layersCombo.getSelectionIndex() + 1;
					int lastIndex = 4 + (2 * layers[0]);

					int index = 0;
					r.attr = "";
					for (int i : layers) {
						r.attr += i + " ";
						index++;
					}
					// Short lists are padded with zeros up to the new last index; going from one
					// layer (7 tokens) to two gives a last index of 8, so two "0" tokens are
					// appended.
					while (index <= lastIndex) {
						r.attr += "0 ";
						index++;
					}
					r.attr = r.attr.substring(0, r.attr.length() - 1);

					System.out.println("new attr:" + r.attr);

					// The number of fields changes with the count, so the whole group is rebuilt
					// from the new attr, which also rebuilds layerFields.
					for (Control child : infoGroup.getChildren()) {
						child.dispose();
					}
					populateInfoGroup(probeType, b, r, rList);
					infoGroup.getParent().layout(true, true);
					shell.pack();
				}

			});
			GridData layersComboGD = new GridData(SWT.TOP, SWT.FILL, true, false);
			layersComboGD.horizontalSpan = 2;
			layersCombo.setLayoutData(layersComboGD);

			Label infoCohesiveLabel = new Label(layerGroup, SWT.NONE);
			infoCohesiveLabel.setText(lang.getProperty("Cohesive %"));
			GridData infoCohesiveGD = new GridData(SWT.CENTER, SWT.FILL, true, false);
			infoCohesiveGD.horizontalSpan = 2;
			infoCohesiveLabel.setLayoutData(infoCohesiveGD);
			Label infoAdhesiveLabel = new Label(layerGroup, SWT.NONE);
			infoAdhesiveLabel.setText(lang.getProperty("Adhesive %"));
			GridData infoAdhesiveGD = new GridData(SWT.CENTER, SWT.FILL, true, false);
			infoAdhesiveGD.horizontalSpan = 2;
			infoAdhesiveLabel.setLayoutData(infoAdhesiveGD);

			String[] layerNames = { "B", "C", "D", "E", "F", "Y" };

			Label infoGlueLabel = new Label(layerGroup, SWT.NONE);
			layerFields = new ArrayList<Text>();

			infoGlueLabel.setText(lang.getProperty("Glue") + " Y:");
			Text infoGlueField = new Text(layerGroup, SWT.BORDER);
			// Glue and Y/Z are the last two tokens.
			infoGlueField.setText("" + layers[lastIndex - 1]);
			Label infoYZLabel = new Label(layerGroup, SWT.NONE);
			infoYZLabel.setText("Y/Z " + lang.getProperty("Interface") + ":");

			Text infoYZField = new Text(layerGroup, SWT.BORDER);
			infoYZField.setText(layers[lastIndex] + "");
			// The Ok handler reads the layer count from here as the first attr token.
			infoYZField.setData(layers[0]);

			// The order of the setupTextField calls fixes the order of layerFields: Y/Z before
			// glue and interface before layer. The reversed walk in the Ok handler then restores
			// ascending token order.
			setupTextField(infoYZField);
			setupTextField(infoGlueField);

			// Layers are read top-down, two tokens per layer, starting just below glue and Y/Z.
			lastIndex = lastIndex - 2;
			for (int i = 0; i < layers[0]; i++) {
				Label infoLayerLabel = new Label(layerGroup, SWT.NONE);

				// With three layers the first pass gives "Layer 3: D" with "D/Y", and the next
				// gives "Layer 2: C" with "C/D".
				infoLayerLabel.setText(lang.getProperty("Layer") + " " + (layers[0] - i) + ": " + layerNames[layers[0] - i - 1]);
				Text infoLayerField = new Text(layerGroup, SWT.BORDER);
				infoLayerField.setText("" + layers[lastIndex - 1]);
				Label infoInterfaceLabel = new Label(layerGroup, SWT.NONE);
				if (i == 0) {
					infoInterfaceLabel.setText(layerNames[layers[0] - i - 1] + "/Y " + lang.getProperty("Interface") + ":");
				} else {
					infoInterfaceLabel.setText(layerNames[layers[0] - i - 1] + "/" + layerNames[layers[0] - i] + " " + lang.getProperty("Interface") + ":");
				}
				Text infoInterfaceField = new Text(layerGroup, SWT.BORDER);
				infoInterfaceField.setText("" + layers[lastIndex]);

				setupTextField(infoInterfaceField);
				setupTextField(infoLayerField);

				lastIndex = lastIndex - 2;

			}
			// After the loop the index is back at 2, so substrate reads token 1 and A/B reads
			// token 2.
			Label infoSubstrateLabel = new Label(layerGroup, SWT.NONE);
			infoSubstrateLabel.setText(lang.getProperty("Substrate") + ": A");
			Text infoSubstrateField = new Text(layerGroup, SWT.BORDER);
			infoSubstrateField.setText("" + layers[lastIndex - 1]);
			Label infoABLabel = new Label(layerGroup, SWT.NONE);
			infoABLabel.setText("A/B " + lang.getProperty("Interface") + ":");
			Text infoABField = new Text(layerGroup, SWT.BORDER);
			infoABField.setText("" + layers[lastIndex]);
			setupTextField(infoABField);
			setupTextField(infoSubstrateField);
		}

		// sync status summary
		Label syncLabel = new Label(infoGroup, SWT.WRAP);
		GridData rd = new GridData();
		rd.widthHint = 200;
		syncLabel.setLayoutData(rd);
		// Both sync codes must be 1 to count as synced; a 2 in either means not synced, and any
		// other combination shows an error.
		if (r.sync == 1 && r.pic_sync == 1) {
			syncLabel.setText(lang.getProperty("Synced with PosiSoft.net"));

		} else {

			if (r.sync == 2 || r.pic_sync == 2) {
				syncLabel.setText(lang.getProperty("Not synced with PosiSoft.net"));
			} else {
				syncLabel.setText(lang.getProperty("Error"));
			}
		}

	}

	private void setupTextField(Text field) {
		Listener layerListener = new Listener() {
			@Override
			public void handleEvent(Event e) {
				String string = e.text;
				char[] chars = new char[string.length()];
				string.getChars(0, chars.length, chars, 0);
				for (int i = 0; i < chars.length; i++) {
					// A single non-digit, such as a minus sign or a letter in pasted text, rejects
					// the whole insertion.
					if (('0' > chars[i] || chars[i] > '9')) {
						e.doit = false;
						return;
					}
				}
				System.out.println("[" + string + "]");
				// The candidate value is the current text with the selection replaced by the
				// inserted digits.
				// "10"+"0" gives 100, which is accepted, while "10"+"1" gives 101, which is
				// rejected.
				String text = ((Text) e.widget).getText();
				String newText = text.substring(0, e.start) + string + text.substring(e.end);
				// An empty field is allowed while editing; the Ok handler stores it as "0".
				if (newText.equals(""))
					return;
				int val;
				try {
					// A digit string too long for an int fails to parse and is rejected too, so
					// together with the check below values stay within 0–100.
					val = Integer.valueOf(newText);
				} catch (NumberFormatException ex) {
					e.doit = false;
					return;
				}
				if (val > 100) {
					e.doit = false;
				}
			}
		};
		GridData layerGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layerGridData.widthHint = 60;
		field.setLayoutData(layerGridData);
		field.addListener(SWT.Verify, layerListener);
		// Appended in call order, which the attr rebuild depends on.
		layerFields.add(field);
	}

}
