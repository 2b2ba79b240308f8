/*
 * Builds, fills and re-sorts the SWT tables and trees that list batches, readings and jobs, and
 * saves each one's column order and sort choice through util.updateGlobalConfigValue. Batch tables
 * and the job batch tree sort outside this class: a header click records the field and direction
 * in static state, saves them, then triggers a reload. Reading tables sort their own rows in place
 * using the shared prevSortDir toggle. A table is cleared with tableClear, given columns, then
 * filled, and only then can setColumnOrder apply a saved order, because it needs the final column
 * count.
 */
package com.taltevik.posisoft;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class utilTable {
	/**
	 * Sort state for batch tables, read back when the tables are built and saved on every header
	 * click; the Previous pair keeps the field and order that were active before the last switch
	 * to a different column.
	 */
	static String batchTableSortField="timestamp";
	static boolean batchTableSortOrder=true;
	static String batchTableSortFieldPrevious="timestamp";
	static boolean batchTableSortOrderPrevious=true;

	/**
	 * Same current and previous sort state as the batch table, kept separately for the job batch
	 * tree.
	 */
	static String jobBatchTreeSortField="timestamp";
	static boolean jobBatchTreeSortOrder=true;
	static String jobBatchTreeSortFieldPrevious="timestamp";
	static boolean jobBatchTreeSortOrderPrevious=true;

	static String batchTableJobSortField="timestamp";
	static boolean batchTableJobSortOrder=true;
	static int batchTableSortPage=0;
	
	static String readingTableSortField="timestamp";
	static boolean readingTableSortOrder=true;
	/**
	 * Row offset for the reading table: populateReadingTable multiplies it by vpr to get the
	 * reading offset, and the first row number starts just after it.
	 */
	static int readingTableSortPage=0;

	/**
	 * One direction flag shared by every float and string column listener on every table, so each
	 * header click flips it whichever column was clicked last.
	 */
	static int prevSortDir=1;
	static Color colorCyan=Display.getCurrent().getSystemColor(SWT.COLOR_CYAN);

	/**
	 * Returns a header listener that sorts rows in place by reading the column's text as a number;
	 * the column's data must be the Integer cell index it sorts on.
	 */
	static Listener sortListenerFloat() {
		return new Listener() {		
			public void handleEvent(Event e) {
				TableColumn column=(TableColumn)e.widget;
				Table table=column.getParent();
				table.setSortColumn(column);
				TableItem[] items=table.getItems();
				int index=(Integer)column.getData();
				// A flag of -1 sorts ascending (shown as UP) and 1 sorts descending (shown as
				// DOWN), because of the sign test in the loop below.
				if(prevSortDir==1) {
					prevSortDir=-1;
					table.setSortDirection(SWT.UP);
				} else {
					prevSortDir=1;
					table.setSortDirection(SWT.DOWN);
				}
				// Insertion sort: each row i moves in front of the first earlier row j it should
				// precede. With prevSortDir -1 and texts "3","1", the value 1<3 gives 1*-1<0, so
				// the "1" row moves to index 0.
				for(int i=1;i<items.length;i++) {
					// Every cell in the column must parse as a float once commas become dots, so
					// "3,5" is read as 3.5.
					float value1=Float.valueOf(items[i].getText(index).replace(",","."));
					for(int j=0;j<i;j++) {
						float value2=Float.valueOf(items[j].getText(index).replace(",","."));
						if(((value1<value2?1:-1)*prevSortDir)<0) {
							String[] values=new String[table.getColumnCount()];
							for(int k=0;k<table.getColumnCount();k++) {
								values[k]=items[i].getText(k);
							}
							Object data=items[i].getData();
							Boolean checked=items[i].getChecked();
							// SWT items cannot be moved, so the row is disposed and built again at
							// index j with its texts, data and check state copied. The array is
							// read again because the indices have shifted, and break ends the scan
							// for row i once it is placed.
							items[i].dispose();
							TableItem item=new TableItem(table,SWT.NONE,j);
							item.setText(values);
							item.setData(data);
							item.setChecked(checked);
							items=table.getItems();
							break;
						}	
					}
				}
				table.setSortColumn(column);
			}
		};
	}

	/**
	 * Returns a header listener that sorts nothing itself. It stores the column's field-name data
	 * as the sort field, flips the order, saves both, and reloads the table through the view named
	 * by the table's data.
	 */
	static Listener sortListenerBatchTable() {
		return new Listener() {		
			public void handleEvent(Event e) {
				TableColumn column=(TableColumn)e.widget;
				Table table=column.getParent();

				// Previous values change only when a different column is clicked, so repeated
				// clicks on one column keep the earlier column as the previous sort.
				if(!batchTableSortField.equals((String)column.getData())) {
					batchTableSortFieldPrevious=batchTableSortField;
					batchTableSortOrderPrevious=batchTableSortOrder;
				}

				batchTableSortField=(String)column.getData();
				// Reset to the first page so the re-sorted list starts from its top.
				batchTableSortPage=0;
				// The order flips on every click, including a switch to a new column, so that
				// column starts in the opposite of the old column's direction.
				batchTableSortOrder=!batchTableSortOrder;
				table.setSortDirection(batchTableSortOrder?SWT.UP:SWT.DOWN);
				table.setSortColumn(column);

				util.updateGlobalConfigValue("batchTableSortFieldPrevious",batchTableSortFieldPrevious);
				util.updateGlobalConfigValue("batchTableSortOrderPrevious",String.valueOf(batchTableSortOrderPrevious));
				util.updateGlobalConfigValue("batchTableSortField",batchTableSortField);
				util.updateGlobalConfigValue("batchTableSortOrder",String.valueOf(batchTableSortOrder));

				// The table's data is the location string stored by initBatchTable, and each case
				// reloads through its own view.
				switch((String)table.getData()) {
					case "main":
						main.viewMain.updateJobBatchTree();
						break;
					case "viewJobConfig":
						viewJobConfig.updateAllBatchTable();
						viewJobConfig.batchMinusButton.setEnabled(false);
						break;
					case "viewBatchExport":
						utilTable.populateBatchTable(table, "");
						viewBatchExport.batchMinusButton.setEnabled(false);
						break;
					case "viewOTLBatches":
					// Keeps the selected batch's uid so populateProfileBatchTable can select the
					// same row again after the reload.
					String batch_uid="";
					if(table!= null) {
	   				if(table.getSelectionIndex() > -1) { 
	   					batch_uid=(String)table.getSelection()[0].getData();
						}
					}
					utilTable.populateProfileBatchTable(table, batch_uid);	
					break;
				}
			}
		};
	}
	
	/**
	 * Returns a header listener like sortListenerFloat but compares text with the default locale's
	 * Collator. Here prevSortDir -1 gives descending order, shown as DOWN, so the indicator still
	 * matches the real order.
	 */
	static Listener sortListenerStr() {
		return new Listener() {		
			public void handleEvent(Event e) {
				final Collator collator=Collator.getInstance(Locale.getDefault());
				TableColumn column=(TableColumn)e.widget;
				Table table=column.getParent();
				table.setSortColumn(column);
				TableItem[] items=table.getItems();
				int index=(Integer)column.getData();
				if(prevSortDir==1) {
					prevSortDir=-1;
					table.setSortDirection(SWT.DOWN);
				} else {
					prevSortDir=1;
					table.setSortDirection(SWT.UP);
				}
				for(int i=1;i<items.length;i++) {
					String value1=items[i].getText(index);
					for(int j=0;j<i;j++) {
						String value2=items[j].getText(index);
						if((collator.compare(value1,value2)*prevSortDir)<0) {
							String[] values=new String[table.getColumnCount()];
							for(int k=0;k<table.getColumnCount();k++) {
								values[k]=items[i].getText(k);
							}
							Object data=items[i].getData();
							Boolean checked=items[i].getChecked();
							items[i].dispose();
							TableItem item=new TableItem(table,SWT.NONE,j);
							item.setText(values);
							item.setData(data);
							item.setChecked(checked);
							items=table.getItems();
							break;
						}	
					}
				}
				table.setSortColumn(column);
			}
		};
	}
	
	/**
	 * Rebuilds a batch table's six columns for the view named by location. The location is kept as
	 * table data so the sort listener knows which view to reload.
	 */
	public static void initBatchTable(Table batchTable, String location) {
		tableClear(batchTable);
		batchTable.setData(location);

		// Saves the display order on each column drag as Arrays.toString output, for example "[0,
		// 3, 1, 2, 4, 5]".
		Listener listener=new Listener() {
			@Override
			public void handleEvent(Event e) {
				util.updateGlobalConfigValue("batchListColumnOrder",Arrays.toString(batchTable.getColumnOrder()));
		 	}
		};

		String[] titles= {
			main.lang.getProperty("Name"),"n",main.lang.getProperty("Type"),main.lang.getProperty("Created"),main.lang.getProperty("Probe S/N"),main.lang.getProperty("Gage S/N")
		};

		// Parallel to titles and alignment by index; these field names are what the sort listener
		// stores as batchTableSortField.
		String[] columns= {"batch_name","reading_count","probe_type","timestamp","probe_sn","gagesn"};

		int[] alignment= {SWT.LEFT,SWT.RIGHT,SWT.LEFT,SWT.RIGHT,SWT.RIGHT,SWT.RIGHT};

		for(int i=0;i<titles.length;i++) {
			TableColumn column=new TableColumn(batchTable,SWT.NONE);
			column.setText(titles[i]);
			column.setData(columns[i]);
			column.setAlignment(alignment[i]);
			column.setMoveable(true);
			// The sort column is restored from the saved field name, but its direction comes from
			// the static batchTableSortOrder.
			if(main.globalConfig.containsKey("batchTableSortField") && columns[i].equals(main.globalConfig.get("batchTableSortField"))) {
				batchTable.setSortColumn(column);
				batchTable.setSortDirection(batchTableSortOrder?SWT.UP:SWT.DOWN);
			}
			column.addListener(SWT.Selection,sortListenerBatchTable());
		}
		
		// The saved order can only be checked against the final column count, so it is applied
		// after all six columns exist; the Move listeners are added after that.
		setColumnOrder("batchListColumnOrder", batchTable);

		for(int i=0;i<titles.length;i++) {
			batchTable.getColumn(i).addListener(SWT.Move, listener);
		}
	}

	/**
	 * Plain listing for one job with no hide or link filters.
	 */
	public static void populateBatchTable(Table batchTable, String job_id) {
		populateBatchTable(batchTable, job_id, null, null, null);
	}
	
	/**
	 * Removes only the rows, keeping the columns set up by initBatchTable. Cells are always filled
	 * by creation index, so a reordered display still lines up, and each row's data is the batch
	 * uid.
	 */
	public static void populateBatchTable(Table batchTable, String job_id, List<String> batchesToHide, String batchLinkJobId, List<String> jobLinksToIgnore) {
    batchTable.removeAll();
		List<batch> batches=database.getBatches(job_id, batchLinkJobId, jobLinksToIgnore, batchesToHide);
    System.out.println("Batch count:"+batches.size());
    for(int i=0;i<batches.size();i++) {
      batch b=batches.get(i);
      TableItem item=new TableItem(batchTable,SWT.NONE);
      item.setText(0,b.batch_name);
      item.setText(1,""+b.reading_count);
      item.setText(2,b.probe_type);
      item.setText(3,b.timestamp);
      item.setText(4,""+b.probe_sn);
      item.setText(5,""+b.gagesn);
      item.setData(b.batch_uid);
      if(main.viewMain.currentSelection.containsBatch(b)) {
				batchTable.setSelection(i);
			}
    }

    // Sizes the six columns to their new content.
    for(int i=0;i<6;i++) {
      batchTable.getColumn(i).pack();
    }

		// a full page of 300 batches means more may be available
		switch((String)batchTable.getData()) {
			case "viewBatchExport":
				// For example, 299 rows means the last page and the plus button is turned off;
				// other locations have no plus button to update here.
				if(batches.size()==300) {
					viewBatchExport.batchPlusButton.setEnabled(true);
				} else {
					viewBatchExport.batchPlusButton.setEnabled(false);
				}
				break;
			case "viewJobConfig":
				if(batches.size()==300) {
					viewJobConfig.batchPlusButton.setEnabled(true);
				} else {
					viewJobConfig.batchPlusButton.setEnabled(false);
				}
				break;
		}
	}

	// for oven/time logger reference batch selection
	public static void populateProfileBatchTable(Table batchTable, String batch_uid) {
    batchTable.removeAll();

		// No Reference
		TableItem item=new TableItem(batchTable,SWT.NONE);
    item.setText(0,"No Reference");
		item.setData(null);
		int selectionIndex=0;

		List<batch> batches=database.getOvenRecorderReferenceBatches();
    System.out.println("Batch count:"+batches.size());
    for(int i=0;i<batches.size();i++) {
      item=new TableItem(batchTable,SWT.NONE);
			batch b=batches.get(i);
      item.setText(0,b.batch_name);
      item.setText(1,""+b.reading_count);
      item.setText(2,b.probe_type);
      item.setText(3,b.timestamp);
      item.setText(4,""+b.probe_sn);
      item.setText(5,""+b.gagesn);

      item.setData(b.batch_uid);
			// A match at list index 2 selects row 3; with no match, including an empty uid, row 0
			// stays selected.
			if(b.batch_uid.equals(batch_uid)) selectionIndex=i+1;
    }
		batchTable.setSelection(selectionIndex);

    for(int i=0;i<6;i++) {
      batchTable.getColumn(i).pack();
    }
	}

	/**
	 * Clears columns as well as rows, because the columns depend on the chosen batch's measurement
	 * layout. With a null or empty uid, or a batch that returns a null uid, the table is left
	 * empty.
	 */
	public static void populateReadingTable(Table readingTable, String batch_uid, Button readingPlusButton) {
		tableClear(readingTable);
		System.out.println("populating reading table for batch ["+batch_uid+"]");

		if(batch_uid==null || batch_uid.length()==0) {
			return;
		}
		
		batch b=database.getBatch(batch_uid);
		if(b.batch_uid==null) {
			return;
		}

		// The order key joins report type and vpr, so batches with different column sets keep
		// separate saved orders.
		String configName=b.reportType+b.vpr+"ReadingListColumnOrder";
		Listener listener=new Listener() {
			@Override
			public void handleEvent(Event e) {
				System.out.println("Move "+e.widget+" --- "+e+e.data);
				System.out.println(Arrays.toString(readingTable.getColumnOrder()));
				util.updateGlobalConfigValue(configName, Arrays.toString(readingTable.getColumnOrder()));
		 	}
		};

		// titles and stringSort are parallel lists. The list index becomes each column's data,
		// which the sort listeners use as the cell index; "Ignore" sorts as text and "#" as a
		// number.
		ArrayList<String> titles=new ArrayList<String>();
		ArrayList<Boolean> stringSort=new ArrayList<Boolean>();

		titles.add(main.lang.getProperty("Ignore"));
		stringSort.add(true);
		titles.add("#");
		stringSort.add(false);

		TableColumn column;
		// This filter must match the one used when filling rows, or cell text lands under the
		// wrong header.
		for(batch.measurement m : b.measurements) {
			// skip this column if userEnabled is false or reportOnlyColumn is selected.
			if(m.userEnabled && !m.reportOnlyColumn) {
				titles.add(m.displayLabel);
				stringSort.add(m.rts.isStringField());
			}
		}

		if(b.hasSets) {
			titles.add(main.lang.getProperty("Sub-Batch"));
			stringSort.add(false);
		}

		int index=0;
		for(String s : titles) {
			column=new TableColumn(readingTable,SWT.NONE);
			column.setText(s);
			if(stringSort.get(index)) {
				column.setAlignment(SWT.LEFT);
			} else {
				column.setAlignment(SWT.RIGHT);
			}
			column.setData(index++);
			column.setMoveable(true);
		}
		
		setColumnOrder(configName, readingTable);

		reading r;
		List<reading> readings;
		int currentSet=1;
		// The row number starts at the page offset, so with the offset at 2000 the first row is
		// numbered 2001.
		int readingCount=readingTableSortPage;

		// Batches with more than one set load every reading; single-set batches load up to 2000
		// rows of vpr readings each, starting at the page offset.
		if(database.getBatchSetCount(batch_uid)>1) {
			readings=database.getReadings(batch_uid);
		} else {
			readings=database.getReadings(batch_uid, b.vpr*readingTableSortPage, b.vpr*2000);
		}

		// each row spans vpr consecutive readings
		for(int i=0;i<readings.size()-(b.vpr-1);i+=b.vpr) {
      TableItem item=new TableItem(readingTable,SWT.NONE);
			r=readings.get(i);
			// The row counter restarts at 1 for each new set; the first row of a set other than 1
			// also resets it.
			if(r.set_no != currentSet) {
				currentSet=r.set_no;
				readingCount=0;
			}
			readingCount++;

			int columnIndex=0;
			item.setText(columnIndex++,r.ignored());
			item.setText(columnIndex++,""+readingCount);
			for(batch.measurement m : b.measurements) {
				if(m.userEnabled && !m.reportOnlyColumn) {
					// m.index is the measurement's offset inside the row's group of vpr readings.
					item.setText(columnIndex++,m.rts.toString(b, readings.get(i+m.index),true));
				}
			}
			if(b.hasSets) {
				item.setText(columnIndex++,""+r.set_no);
			}
			// Row data has the form "batch_uid,seq_no,rowNumber".
			item.setData(r.batch_uid+","+r.seq_no+","+readingCount);
		}

    for(int i=0;i<titles.size();i++) {
      readingTable.getColumn(i).pack();
			readingTable.getColumn(i).addListener(SWT.Move, listener);
    }
		
		// Text columns get collator sorting; the rest are parsed as numbers by the float listener.
		for(int j=0;j<stringSort.size();j++) {
			if(stringSort.get(j)) {
				readingTable.getColumn(j).addListener(SWT.Selection,sortListenerStr());
			} else {
				readingTable.getColumn(j).addListener(SWT.Selection,sortListenerFloat());
			}
		}

		// Exactly 2000 rows means another page may exist.
		if(readingTable.getItemCount()==2000) {
			readingPlusButton.setEnabled(true);
		} else {
			readingPlusButton.setEnabled(false);
		}
	}

	/**
	 * Lists the given batch uids in the order given, with the Order column showing each one's
	 * position starting at 1. Column data is the creation index, and these headers have no sort
	 * listeners.
	 */
	public static void populateSelectedBatchTable(Table batchTable, List<String> batches) {
		Listener listener=new Listener() {
			@Override
			public void handleEvent(Event e) {
				System.out.println("Move "+e.widget+" --- "+e+e.data);
				System.out.println(Arrays.toString(batchTable.getColumnOrder()));
				util.updateGlobalConfigValue("selectedBatchListColumnOrder",Arrays.toString(batchTable.getColumnOrder()));
			}
		};

    tableClear(batchTable);

		TableColumn column;
		String[] titles={main.lang.getProperty("Name"),"n",main.lang.getProperty("Type"),main.lang.getProperty("Created"),main.lang.getProperty("Probe S/N"),main.lang.getProperty("Gage S/N"),main.lang.getProperty("Order")};
		for(int i=0;i<titles.length;i++) {
			column=new TableColumn(batchTable,SWT.NONE);
			column.setText(titles[i]);
			column.setData(i);
			column.setMoveable(true);
		}

    for(int i=0;i<batches.size();i++) {
      TableItem item=new TableItem(batchTable,SWT.NONE);
  		System.out.println("LOADING BATCH:["+batches.get(i)+"]");
			batch b=database.getBatchSmall(batches.get(i));
      item.setText(0,b.batch_name);
      item.setText(1,""+b.reading_count);
      item.setText(2,b.probe_type);
      item.setText(3,b.timestamp);
      item.setText(4,""+b.probe_sn);
      item.setText(5,""+b.gagesn);
			item.setText(6,""+(i+1));
      item.setData(b.batch_uid);
    }
		
    for(int i=0;i<titles.length;i++) {
      batchTable.getColumn(i).pack();
    }
		
		setColumnOrder("selectedBatchListColumnOrder", batchTable);

		for(int i=0;i<titles.length;i++) {
			batchTable.getColumn(i).addListener(SWT.Move, listener);
		}
	}

	/**
	 * Applies the saved column order from globalConfig when it exists and is not empty. If its
	 * length differs from the current column count, the saved value is blanked instead, because
	 * SWT rejects an order array of the wrong length.
	 */
	public static void setColumnOrder(String columnOrderPref, Table t) {
		String columnOrderString="";
		if(main.globalConfig.containsKey(columnOrderPref)) {
			columnOrderString=main.globalConfig.get(columnOrderPref);
			if(!columnOrderString.equals("")) {
				int[] columnOrderArray=util.intArrayFromString(columnOrderString);
				if(t.getColumnCount()!=columnOrderArray.length) {
					util.updateGlobalConfigValue(columnOrderPref,"");
				} else {
					t.setColumnOrder(columnOrderArray);
				}
			}
		}
	}

	/**
	 * Same saved-order rule as the Table version, applied to a Tree.
	 */
	public static void setColumnOrder(String columnOrderPref, Tree t) {
		String columnOrderString="";
		if(main.globalConfig.containsKey(columnOrderPref)) {
			columnOrderString=main.globalConfig.get(columnOrderPref);
			if(!columnOrderString.equals("")) {
				int[] columnOrderArray=util.intArrayFromString(columnOrderString);
				if(t.getColumnCount()!=columnOrderArray.length) {
					util.updateGlobalConfigValue(columnOrderPref,"");
				} else {
					t.setColumnOrder(columnOrderArray);
				}
			}
		}
	}

	/**
	 * Lists the given job ids in the order given, with row data set to job_id and column order
	 * saved under its own key.
	 */
	public static void populateSelectedJobTable(Table jobTable, List<String> jobs) {
		Listener listener=new Listener() {
			@Override
			public void handleEvent(Event e) {
				System.out.println("Move "+e.widget+" --- "+e+e.data);
				System.out.println(Arrays.toString(jobTable.getColumnOrder()));
				util.updateGlobalConfigValue("selectedJobListColumnOrder",Arrays.toString(jobTable.getColumnOrder()));
			}
		};

    tableClear(jobTable);

		TableColumn column;
		String[] titles={main.lang.getProperty("Name"),main.lang.getProperty("Created")};
		for(int i=0;i<titles.length;i++) {
			column=new TableColumn(jobTable,SWT.NONE);
			column.setText(titles[i]);
			column.setData(i);
			column.setMoveable(true);
		}

		for(int i=0;i<jobs.size();i++) {
      TableItem item=new TableItem(jobTable,SWT.NONE);
			job j=database.getJob(jobs.get(i));
      item.setText(0,j.job_name);
      item.setText(1,j.timestamp);
      item.setData(j.job_id);
    }
		
    for(int i=0;i<titles.length;i++) {
      jobTable.getColumn(i).pack();
    }
		
		setColumnOrder("selectedJobListColumnOrder", jobTable);

		for(int i=0;i<titles.length;i++) {
			jobTable.getColumn(i).addListener(SWT.Move, listener);
		}
	}

  /**
   * A null table is ignored. Move, Selection and DefaultSelection listeners are removed from every
   * column first, then the rows are cleared, the columns disposed and the items removed, leaving a
   * table with no columns for the caller to rebuild.
   */
  public static void tableClear(Table t) {
    if(t==null) return;
    TableColumn[] tc=t.getColumns();
    Listener[] ls;
    for(int i=0;i<tc.length;i++) {
      ls=tc[i].getListeners(SWT.Move);
      for(int j=0;j<ls.length;j++) {
        tc[i].removeListener(SWT.Move,ls[j]);
      }
      ls=tc[i].getListeners(SWT.Selection);
      for(int j=0;j<ls.length;j++) {
        tc[i].removeListener(SWT.Selection,ls[j]);
      }
      ls=tc[i].getListeners(SWT.DefaultSelection);
      for(int j=0;j<ls.length;j++) {
        tc[i].removeListener(SWT.DefaultSelection,ls[j]);
      }
    }
    t.clearAll();
    for(int i=0;i<tc.length;i++) {
      tc[i].dispose();
    }
    t.removeAll();
  }

	/**
	 * Builds the eight-column multi-select tree of job batches. Column data is a field name and
	 * the sort column is restored from saved config. Each header click updates the tree's sort
	 * state and saves it, like the batch table listener, then always refreshes the main view.
	 */
	static public Tree initJobBatchTree(Composite parent) {
		final Tree ret=new Tree(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER | SWT.VIRTUAL);
		ret.setLinesVisible(true);
		ret.setHeaderVisible(true);

		String[] titles;
		String[] columns={"batch_name","reading_count","probe_type","ignored","rbts","probe_sn","gagesn","priority"};
		int[] alignments={SWT.LEFT, SWT.RIGHT, SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.RIGHT, SWT.RIGHT, SWT.RIGHT};
		int columnIndex=0;

		titles=new String[] {main.lang.getProperty("Name"), "n", main.lang.getProperty("Type"), main.lang.getProperty("Ignore"), main.lang.getProperty("Created"), main.lang.getProperty("Probe S/N"), main.lang.getProperty("Gage S/N"), main.lang.getProperty("Order")};

		for(String title: titles) {
			TreeColumn column=new TreeColumn(ret,SWT.NONE);
			column.setText(title);
			column.setMoveable(true);
			column.setAlignment(alignments[columnIndex]);
			if(main.globalConfig.containsKey("jobBatchTreeSortField") && columns[columnIndex].equals(main.globalConfig.get("jobBatchTreeSortField"))) {
				ret.setSortColumn(column);
				ret.setSortDirection(jobBatchTreeSortOrder?SWT.UP:SWT.DOWN);
			}
			column.setData(columns[columnIndex++]);

			column.addListener(SWT.Move, new Listener() {
				@Override
				public void handleEvent(Event e) {
					util.updateGlobalConfigValue("jobBatchListColumnOrder",Arrays.toString(ret.getColumnOrder()));
			 	}
			});

			column.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					TreeColumn column=(TreeColumn)e.widget;
					Tree tree=column.getParent();

					if(!jobBatchTreeSortField.equals((String)column.getData())) {
						jobBatchTreeSortFieldPrevious=jobBatchTreeSortField;
						jobBatchTreeSortOrderPrevious=jobBatchTreeSortOrder;
					}

					jobBatchTreeSortField=(String)column.getData();
					jobBatchTreeSortOrder=!jobBatchTreeSortOrder;
					tree.setSortDirection(jobBatchTreeSortOrder?SWT.UP:SWT.DOWN);
					tree.setSortColumn(column);

					util.updateGlobalConfigValue("jobBatchTreeSortFieldPrevious",jobBatchTreeSortFieldPrevious);
					util.updateGlobalConfigValue("jobBatchTreeSortOrderPrevious",String.valueOf(jobBatchTreeSortOrderPrevious));
					util.updateGlobalConfigValue("jobBatchTreeSortField",jobBatchTreeSortField);
					util.updateGlobalConfigValue("jobBatchTreeSortOrder",String.valueOf(jobBatchTreeSortOrder));

					main.viewMain.updateJobBatchTree();
				}
			});
		}
		setColumnOrder("jobBatchListColumnOrder", ret);

		return ret;
	}

	/**
	 * Two-column single-select version. It uses only the first two alignments and restores the
	 * sort column from its own key, but takes the direction from jobBatchTreeSortOrder; its
	 * headers have no Selection listener.
	 */
	static public Tree initJobMinimalBatchTree(Composite parent) {
		final Tree ret=new Tree(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.VIRTUAL);
		ret.setLinesVisible(true);
		ret.setHeaderVisible(true);

		String[] titles;
		String[] columns={"batch_name","rbts"};
		int[] alignments={SWT.LEFT, SWT.RIGHT, SWT.LEFT, SWT.LEFT, SWT.LEFT, SWT.RIGHT, SWT.RIGHT, SWT.RIGHT};
		int columnIndex=0;

		titles=new String[] {main.lang.getProperty("Name"), main.lang.getProperty("Created")};

		for(String title: titles) {
			TreeColumn column=new TreeColumn(ret,SWT.NONE);
			column.setText(title);
			column.setMoveable(true);
			column.setAlignment(alignments[columnIndex]);
			if(main.globalConfig.containsKey("jobBatchMinimalTreeSortField") && columns[columnIndex].equals(main.globalConfig.get("jobBatchMinimalTreeSortField"))) {
				ret.setSortColumn(column);
				ret.setSortDirection(jobBatchTreeSortOrder?SWT.UP:SWT.DOWN);
			}
			column.setData(columns[columnIndex++]);

			column.addListener(SWT.Move, new Listener() {
				@Override
				public void handleEvent(Event e) {
					util.updateGlobalConfigValue("jobBatchMinimalListColumnOrder",Arrays.toString(ret.getColumnOrder()));
			 	}
			});
		}
		setColumnOrder("jobBatchMinimalListColumnOrder", ret);

		return ret;
	}

	/**
	 * Loads all jobs sorted by the minimal tree's saved sort field. Any job whose parent is not in
	 * the list gets parent_id set to "" so it appears at the top level.
	 */
	public static void populateJobTree(Tree jobTree, ArrayList<String> selectedJobs, String hideJob) {
		ArrayList<job> jobs=database.getAllJobs(main.globalConfig.get("jobBatchMinimalTreeSortField"));
		
		// jobs whose parent is not in the list become top-level entries
		for(job j : jobs) {
			boolean parent_found=false;
			for(job j2 : jobs) {
				if(j.parent_id.equals(j2.job_id)) {
					parent_found=true;
					break;
				}
			}
			if(!parent_found) {
				j.parent_id="";
			}
		}

		addJobBatchTreeNodes(jobTree, jobs, "", jobTree, selectedJobs, hideJob);
	}
	
	/**
	 * Adds every job whose parent_id equals parentId under parentNode, then recurses with that
	 * job's id. Skipping hideJob also hides all of its descendants, since no node is ever made for
	 * them to attach to.
	 */
	private static void addJobBatchTreeNodes(Tree jobTree, ArrayList<job> jobs, String parentId, Object parentNode, ArrayList<String> selectedJobs, String hideJob){
		TreeItem ti;

		for(job j : jobs) {
			if(j.job_id.equals(hideJob)) {
				continue;
			}
			if(!j.parent_id.equals(parentId)) {
				continue;
			}

			// parentNode is either the Tree itself for top-level jobs or a TreeItem for children.
			if(parentNode.getClass()==Tree.class) {
				ti=new TreeItem((Tree)parentNode, SWT.None);
			} else {
				ti=new TreeItem((TreeItem)parentNode, SWT.None);
			}
			ti.setImage(utilImage.get("folder"));
			ti.setText(0,j.job_name);
			ti.setText(1,j.timestamp);
			ti.setData(j.job_id);
			if(selectedJobs.contains(j.job_id)) {
				// Tree.select adds to the current selection, so every listed job ends up selected.
				jobTree.select(ti);
			}
			addJobBatchTreeNodes(jobTree, jobs, j.job_id, ti, selectedJobs, hideJob);
		}
	}
	
	/**
	 * Single-selection form that wraps the one id in a list.
	 */
	public static void populateJobTree(Tree jobTree, String selectedJob, String hideJob) {
		ArrayList<String> selectedJobs=new ArrayList<>();
		selectedJobs.add(selectedJob);
		populateJobTree(jobTree, selectedJobs, hideJob);
	}
}
