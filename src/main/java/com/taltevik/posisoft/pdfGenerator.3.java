package com.taltevik.posisoft;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;

public class pdfGenerator {

    Properties lang;
    HashMap<String, String> configDict;
    int x,y;
    PDDocument document;
    PDPageContentStream cos;
    float pageHeight;  
	int fontSizeSections;
	int fontSize;  
    int pageLeft, pageRight, pageTop, pageBottom, pageWidth, padding;
    int pageNumber;
	HashMap<String, Integer> columnDict;
	int truePageLeft;
	List<PDDocument> embeddedPDFs;
	ArrayList<pdfElement> elements;
	int pageStartY;
	
    public void batchCustomFields(job j, batch b) {
        if (b == null && j != null && j.job_id.equals("REPORT"))
            return;
        // Job-level fields apply only when there is no batch. Batch-level fields are skipped for
        // PDF and SDF probe types.
        if ((j != null && getBooleanConfig("jobCF") && b == null) || (b != null && getBooleanConfig(probe.prefType(b)+"CustomFields") && !b.probe_type.equals("PDF") && !b.probe_type.equals("SDF"))) {
            int startPageBottom = pageBottom;
            // The bottom margin is widened to the full page height so fields can reach the page
            // edge. It is restored after the block, including when decoding throws, because the
            // exception is caught inside.
            pageBottom = (int)pageHeight;
        	String cfString = configDict.get( b==null?"jobCustomFields" : "customFields");
        	if(cfString!=null && !cfString.equals("")) {
        		newPageCheck(getBooleanConfig("pageBreakBefore0"));
        		twoColumnCheck();
                spaceNeeded(0);
	        	try {
	                ByteArrayInputStream fileIn = new ByteArrayInputStream( Base64.decodeBase64(cfString) );
					ObjectInputStream in = customFieldsInput(fileIn);
					pdfCustomFields cf = (pdfCustomFields) in.readObject();
					in.close();
					fileIn.close();
					if(cf.wholePage) {
						if(cos!=null) {
							cos.close();
							// Nothing was drawn on the current page yet, so it is dropped instead
							// of leaving a blank page before the whole-page layout.
							if(y==pageStartY && pageLeft==truePageLeft) { //then that was a page we just opened and we need to delete it
				        		pageNumber--;
				        		document.removePage(document.getNumberOfPages()-1);
							}
						}
						if(cf.backgroundName.equals("")) {
							for(int p=0;p<=cf.lastPage();p++) {
								newPage(true);
					            customFields(j,b,cf,0,p);
							}
						} else {
							//add page and embed existing PDF
							PDDocument embedDoc = PDDocument.load(cf.backgroundPDF);
							// Runs to the larger of the layout's page count and the background's
							// page count. Layout pages past the end of the background get blank
							// pages.
							for(int p=0;p<=cf.lastPage() || p<embedDoc.getNumberOfPages();p++) {
								if(p<embedDoc.getNumberOfPages()) {
									PDPage embedPage = embedDoc.getPage(p);
									cos = new PDPageContentStream(document, embedPage,PDPageContentStream.AppendMode.APPEND,true,true);
									y=pageTop;
									pageLeft=truePageLeft;
									pageNumber++;
									// The rotate and the translate must be applied in this order.
									// Rotating 90 degrees about the origin moves content off the
									// page, and the shift by the crop box height brings it back.
									if (embedPage.getRotation() == 90) {
										//rotated.. so pdfBox intends for us to transform the output for it, otherwise it upends everything
										PDRectangle cropBox = embedPage.getCropBox();
										cos.transform(Matrix.getRotateInstance(Math.toRadians(90), 0, 0));
										cos.transform(Matrix.getTranslateInstance(0, -cropBox.getHeight()));
									}
						            // The offset re-anchors cell positions to the top of the
						            // background page. For example, with media height 842 and
						            // pageHeight 792 the offset is 50. A cell at y=100 gets y=49
						            // and is drawn at 792-49=743, which is 842-99.
						            customFields(j,b,cf,(int) (embedPage.getMediaBox().getHeight() - pageHeight),p);
									cos.close();
						            document.addPage(embedPage);
								} else {
									newPage(true);
						            customFields(j,b,cf,0,p);
								}									
							}
							// embedDoc is not closed here. Its pages were added to document, so it
							// is held in embeddedPDFs.
							embeddedPDFs.add(embedDoc);
						}
						// Later report content starts on a fresh page after a whole-page layout.
						newPage(true);
					} else {
		                y+=padding;
		                int startY = y; 
						if(cf.cells.size()>0) {
			                spaceNeeded(cf.height);
			                customFields(j,b,cf,0, 0);
			                // y advances by the layout's declared height, not by how far the
			                // printed text moved it.
			                y=startY+cf.height;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
                x = pageLeft;
                resetTwoColumn();
        	}
            pageBottom = startPageBottom;
        }
    }
    
    /**
     * Deserialization is limited by class name. Leading "[" and an optional "L" are stripped so
     * arrays are checked by element type, e.g. "[[Ljava.lang.String;" becomes "java.lang.String;".
     * A one-character remainder is a primitive array such as "[I". Anything outside java.* or this
     * package is rejected.
     */
    private static ObjectInputStream customFieldsInput(ByteArrayInputStream fileIn) throws IOException {
        final String ownPackage = pdfGenerator.class.getPackage().getName() + ".";
        return new ObjectInputStream(fileIn) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName().replaceFirst("^\\[+L?", "");
                if (name.length() != 1 && !name.startsWith("java.") && !name.startsWith(ownPackage))
                    throw new InvalidClassException(desc.getName(), "class not accepted for custom fields");
                return super.resolveClass(desc);
            }

            // Dynamic proxy classes are always refused, whatever interfaces they name.
            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("proxy", "class not accepted for custom fields");
            }
        };
    }

    private void customFields(job j, batch b, pdfCustomFields cf, int pageOffset, int page) {
        int yStart = y;
    	List<customFields.jobReading> r = customFields.getReadings(j,b);
		HashMap<String, String> batchDict = new HashMap<String, String>();
		HashMap<String, String> jobDict = new HashMap<String, String>();
    	if(b!=null)
            batchDict = database.getBatchCustomFields(b.batch_uid);
    	if(j!=null)
            jobDict = database.getJobCustomFields(j.job_id);
        for(pdfCell cell:cf.cells) {
        	if(cell.page == page ) {
	        	boolean interactive = true;
				if(cf.wholePage) {
					y = cell.y -1 - pageOffset;
				} else {
		        	// Cells are placed relative to the topmost cell (minY). Subtracting padding
		        	// cancels the padding added before this call, so the top cell lands where y
		        	// stood before it.
		        	y = yStart + cell.y - cf.minY - padding;
				}
				int startY = y;
	        	if(cell.type.equals("check")) {
	            	// The box outline is drawn only without a background PDF. The X below is drawn
	            	// either way.
	            	if(cf.backgroundName.equals("")) {
		        		try {
		            		// PDF coordinates start at the bottom left, so report y values
		            		// (growing downward) are flipped against pageHeight.
		            		cos.addRect(cell.x, pageHeight - y - cell.h - 1, cell.w, cell.h);
		     				cos.stroke();
		        		} catch(Exception ce) {
		        			ce.printStackTrace();
		        		}
	            	}

		            // A key that is present counts as checked when its value is empty or "true".
		            // Keys are namespaced by layout uid.
		            if(batchDict.containsKey(cf.uid+":"+cell.key) && ( batchDict.get(cf.uid+":"+cell.key).equals("") || batchDict.get(cf.uid+":"+cell.key).equals("true") )) { //either exists and will be true by default, or selected true
		        		try {
		            		cos.moveTo(cell.x,  pageHeight - y - 1);
		            		cos.lineTo(cell.x + cell.w, pageHeight - y - cell.h - 1);
		            		cos.moveTo(cell.x, pageHeight - y - cell.h - 1);
		            		cos.lineTo(cell.x + cell.w, pageHeight - y - 1);
		            		cos.stroke();
		        		} catch(Exception ce) {
		        			ce.printStackTrace();
		        		}
		            }
	        	} else if(cell.type.equals("jobcheck")) {
	        		if(jobDict.containsKey(cf.uid+":"+cell.key) && ( jobDict.get(cf.uid+":"+cell.key).equals("") || jobDict.get(cf.uid+":"+cell.key).equals("true") )) { //either exists and will be true by default, or selected true
		        		try {
		            		cos.moveTo(cell.x,  pageHeight - y - 1);
		            		cos.lineTo(cell.x + cell.w, pageHeight - y - cell.h - 1);
		            		cos.moveTo(cell.x, pageHeight - y - cell.h - 1);
		            		cos.lineTo(cell.x + cell.w, pageHeight - y - 1);
		            		cos.stroke();
		        		} catch(Exception ce) {
		        			ce.printStackTrace();
		        		}
		            }
	        	} else if(cell.type.equals("colorlegend")) {
	        		interactive = false;
		        	try {
						if(cell.w > cell.h) {
							// Setup the buffered image to store the color bar
							BufferedImage bufferedImage = new BufferedImage(255, 1, BufferedImage.TYPE_INT_RGB);
							Graphics g = bufferedImage.getGraphics();
							for (int legendx = 0; legendx < 255; legendx++) {
				            	float s = (float) Math.min(1.0,(0.3+(legendx/32.0f)));
				                g.setColor(Color.getHSBColor((legendx-48.0f)/280.0f, s, 0.7f));            
				                g.drawLine(legendx, 0, legendx, 1);
				            }
							g.dispose();
							PDImageXObject ximage = LosslessFactory.createFromImage(document,bufferedImage);
							// The bar leaves fontSize+2 points below it for the low, mid and high
							// labels.
							int barHeight = cell.h - fontSize - 2;
							cos.drawImage(ximage, cell.x, pageHeight - y - cell.h + 2 +fontSize, cell.w, barHeight);
							cos.addRect(cell.x, pageHeight - y - cell.h + 2 + fontSize, cell.w, barHeight);
		     				cos.stroke();
		     				y+=cell.h - fontSize - 3;
		        			int starty = y;
							printString(cf.colorRangeLow, cell.x+1, cell.x + cell.w, true);
							// y is reset before each label so all three share one line: left,
							// centered and right.
							y=starty;
							printStringCenter(cf.colorRangeMid(), cell.x+1, cell.x + cell.w, true, fontSize);
							y=starty;
							printStringRight(cf.colorRangeHigh, cell.x+1, cell.x + cell.w, true);
						} else {
				        	// The font shrinks one step at a time until the widest of the three
				        	// labels fits beside the bar with 5 points to spare.
				        	int localFont= fontSize;
							int textWidth = (int) Math.max( Math.max(getStringWidth(cf.colorRangeLow, localFont), getStringWidth(cf.colorRangeHigh, localFont)) , getStringWidth(cf.colorRangeMid(), localFont) );
							while( textWidth >= cell.w - 5) {
								localFont--;
								textWidth = (int) Math.max( Math.max(getStringWidth(cf.colorRangeLow, localFont), getStringWidth(cf.colorRangeHigh, localFont)) , getStringWidth(cf.colorRangeMid(), localFont) );
							}
							// Setup the buffered image to store the color bar
							BufferedImage bufferedImage = new BufferedImage(1, 255, BufferedImage.TYPE_INT_RGB);
							Graphics g = bufferedImage.getGraphics();
							for (int legendy = 0; legendy < 255; legendy++) {
				            	// Reversed against the horizontal bar so the high end of the scale
				            	// is at the top.
				            	float s = (float) Math.min(1.0,(0.3+((255-legendy)/32.0f)));
				                g.setColor(Color.getHSBColor((255-legendy-48.0f)/280.0f, s, 0.7f));            
				                g.drawLine(0, legendy, 1, legendy);
				            }
							g.dispose();
							PDImageXObject ximage = LosslessFactory.createFromImage(document,bufferedImage);
							int barWidth = cell.w - textWidth - 2;
	System.out.println("textWidth:"+textWidth+" cell.w:"+ cell.w);
							cos.drawImage(ximage, cell.x, pageHeight - y - cell.h - 1,cell.w - textWidth - 2 , cell.h);
							cos.addRect(cell.x, pageHeight - y - cell.h - 1,cell.w - textWidth - 2 , cell.h);
		     				cos.stroke();
		        			int starty = y;
		        			y-=2;
		     				printString(cf.colorRangeHigh, cell.x + barWidth + 3, cell.x + cell.w - 1, true,localFont);
							// The labels are placed high at the top, mid at the vertical centre,
							// and low at the bottom of the cell.
							y = starty - 2 + (cell.h - fontSize)/2;
							printString(cf.colorRangeMid(), cell.x + barWidth + 3, cell.x + cell.w - 1, true,localFont);
							y=starty + cell.h - fontSize - 2;
							printString(cf.colorRangeLow, cell.x + barWidth + 3, cell.x + cell.w - 1, true,localFont);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
	        	} else {
	        		interactive =  cell.type.equals("jobtext") || cell.type.equals("text") || cell.type.equals("jobcombo") || cell.type.equals("combo");
	        		String text = "";
					// On any failure the colour and text stay as they were, so the cell prints
					// empty.
					try {
						Color c = customFields.cellColor(jobDict, batchDict,j,b,r,cf,cell);
						if(c!=null)
							cos.setNonStrokingColor(c);
						text = customFields.cellString(jobDict, batchDict, j,  b, r, cf, cell);
		        	} catch(Exception e) {
		        		
		        	}
			    	if(cell.alignment.equals("right")) {
					    printStringRight(text, cell.x+1, cell.x + cell.w , true);
			    	} else if(cell.alignment.equals("center")) {
					    printStringCenter(text, cell.x+1, cell.x + cell.w, true, fontSize);
			    	} else {
					    printString(text, cell.x+1, cell.x + cell.w , true);
			    	}
        			try {
        				// Restores black so a cell colour does not carry over to later text.
        				cos.setNonStrokingColor(Color.BLACK);
        			} catch(Exception e) {}
	        	}
	        	// Only check, text and combo cells are recorded as elements. Colour legends and
	        	// other cell types are not.
	        	if(interactive)
	        		elements.add(new pdfElement.pdfElementCustomFields(cf,cell,batchDict,jobDict,b==null?null:b.batch_uid,j==null?null:j.job_id,pageNumber,cell.x,startY,cell.w, cell.h));
        	}
        }
    }
    
    /**
     * A row of the calibration table. An empty left means a continuation row with no label.
     */
    private class StringPair {
        String left;
        String right;
        StringPair(String left, String right) {
            this.left = left;
            this.right = right;
        }
        StringPair(String right) {
        	this("",right);
        }
    }
    
    public void batchCals(batch b) {
        if( getBooleanConfig(probe.prefType(b)+"Cals") ) {
        	newPageCheck(getBooleanConfig("pageBreakBefore7"));
            int leftWidth = columnDict.get("infoColumn1");
            int rightWidth = pageWidth - leftWidth - fontSize;
        	if( b.calAdjs.size() >= 1 ) {
        		// Reserves room for the section title plus five lines so the heading is not left
        		// alone at a page bottom.
        		spaceNeeded( fontSizeSections + ((fontSize + 1) * 5) + padding); 
                printStringSectionTitle(batchName(b.batch_name + " ")+lang.getProperty("Calibration"));
                boolean greyBox = false;
                for(calAdj ca:b.calAdjs) {
                	ArrayList<StringPair> stringPairs = new ArrayList<StringPair>();
                	String prefix = "";
                	if(ca.substrate != null)
                		prefix = ca.substrate+" ";
                	if(ca.name != null)
                		stringPairs.add(new StringPair(lang.getProperty("Cal Name"), ca.name));
                	if(ca.datetime != null)
                		stringPairs.add(new StringPair(lang.getProperty("Adjustment Date"),ca.datetime));
    				if(ca.pt2Target != null) {
                		stringPairs.add(new StringPair(String.format("%s: %s, %s %s",prefix+lang.getProperty("2 Point"),ca.pt1Target, ca.pt2Target,b.cal_units)));
                    	if(ca.zero != null)
                    		stringPairs.add(new StringPair("", String.format("%s: %s %s",prefix+lang.getProperty("Zero Offset"),ca.zero,b.cal_units)));	                		
                	} else if(ca.pt1Target != null) {
                		stringPairs.add(new StringPair(String.format("%s: %s %s",prefix+lang.getProperty("1 Point"),ca.pt1Target,b.cal_units)));
                    	if(ca.zero != null)
                    		stringPairs.add(new StringPair( "", String.format("%s: %s %s",prefix+lang.getProperty("Zero Offset"),ca.zero,b.cal_units)));
                    } else if(ca.user) {
                		stringPairs.add(new StringPair(lang.getProperty("User Zero")));
                    } else if(ca.factory==false && ca.zero!=null) {
						stringPairs.add(new StringPair(String.format("%s: %s %s", prefix+lang.getProperty("Zero Offset"), ca.zero,b.cal_units)));
                    } else if(ca.factory==true) {
                		stringPairs.add(new StringPair(prefix+lang.getProperty("Factory Zero")));
                    }

                	
                    if(ca.adjustment !=null) {
                		stringPairs.add(new StringPair(String.format("%s: %s %s",prefix+lang.getProperty("Adjustment"),ca.adjustment, b.cal_units)));
                    } else if( ca.calibrate !=null) {
                		stringPairs.add(new StringPair( String.format("%s: %s %s",prefix+lang.getProperty("Calibrate"), ca.calibrate, b.cal_units)));
                    	}
                	if(ca.material !=null)
                		stringPairs.add(new StringPair(String.format("%s: %s",prefix+lang.getProperty("Material"), ca.material)));
                	if(ca.thickness !=null)
                		stringPairs.add(new StringPair(String.format("%s: %s %s",prefix+lang.getProperty("Thickness"), ca.thickness, b.cal_units)));
                	if(ca.velocity !=null)
                		stringPairs.add(new StringPair(String.format("%s: %s %s",prefix+lang.getProperty("Velocity"), ca.velocity, b.cal_vel_units)));
                	if(ca.tape_type !=null)
                		stringPairs.add(new StringPair(String.format("%s: %s",prefix+lang.getProperty("Tape Type"), ca.tape_type)));
                	if(ca.linearize !=null)
						stringPairs.add( new StringPair( ca.linearize==true?lang.getProperty("Linearize On"):lang.getProperty("Linearize Off")));
                	if(ca.range !=null)
                		stringPairs.add(new StringPair(String.format("%s: %s %s",prefix+lang.getProperty("Range"), ca.range, b.cal_units)));
                	// the first row without a label gets the method label
                	for(StringPair sp:stringPairs) {
                		if(sp.left.length()<1) {
                			sp.left = lang.getProperty("Adjustment Method");
                			break;
                		}
                	}

                	//now split up right sides
                	for(int i=0;i<stringPairs.size();i++) {
                		StringPair sp = stringPairs.get(i);
                    	// A row is split only at a ';' that is not its last character. The tail
                    	// after the chosen ';' becomes a new unlabelled row inserted next. That
                    	// row is itself checked later in this loop, because the list grows as it
                    	// is walked.
                    	if(getStringWidth(sp.right,fontSize) > rightWidth && sp.right.substring(0, sp.right.length()-1).contains(";")) {
                			int indexOfComma = sp.right.lastIndexOf(";");
                			String left = sp.right.substring(0, indexOfComma + 1 );
                			String right = sp.right.substring(indexOfComma+1).trim();
                        	// Moves the cut point back one ';' at a time until the first part fits
                        	// or no inner ';' remains.
                        	while(getStringWidth(left,fontSize) > rightWidth && left.substring(0, left.length()-1).contains(";")) {
                        		System.out.println("left["+left+"] ["+left.lastIndexOf(",")+"]["+left.length()+"]");
                				String temp = left;
                				indexOfComma = temp.substring(0, temp.length()-1).lastIndexOf(";");
                				left = temp.substring(0, indexOfComma +1 );
                				right = temp.substring(indexOfComma+1).trim() + " " + right;                        	
                            }
        					sp.right = left;
        					stringPairs.add( i+1, new StringPair( right) );
                    	}                		
                	}
                	spaceNeeded(fontSize * stringPairs.size()); 
                    // Every second adjustment gets a grey background, starting with the second
                    // one.
                    if(greyBox) {
	                	y-=padding/2;
	                	readingGreyBox( (fontSize+1) * stringPairs.size() + padding);
	                	y+=padding/2;
                    }
                    greyBox = !greyBox;
                    for(StringPair sp:stringPairs) {
        				if(sp.left.length()>0) {
	        				printStringWidthRightAlign(sp.left+":", leftWidth);
	    	                x+=fontSize;
        				} else {
    	                	x+=fontSize + leftWidth;        					
        				}
	        			// ';' is the split marker only and is printed as ','.
	        			printStringWidthLeftAlign(sp.right.replace(";",","),columnDict.get("infoColumn2"));
	        			resetStringWidth();
	        			y++;
                    }
                	y+=padding;
                }
                // Removes the padding added after the last adjustment.
                y-=padding;
        	} else if(b.cal_name!=null && !b.cal_name.replace(" ","").equals("")) {
        		spaceNeeded( fontSizeSections + (fontSize*1) + padding); 
                printStringSectionTitle(batchName(b.batch_name + " ")+lang.getProperty("Calibration"));
            	printStringWidthRightAlign(lang.getProperty("Cal Name")+":",leftWidth);
                x+=fontSize;
        		printStringWidthLeftAlign(b.cal_name, columnDict.get("infoColumn2"));
        		resetStringWidth();
        	}
        }    
    }

    public void batchNote(batch b) {
        if ( getBooleanConfig(probe.prefType(b)+"BNote") && b.note_text.trim().length() > 0) {
            if(!b.probe_type.equals("PDF") && !b.probe_type.equals("SDF")) {
            	newPageCheck(getBooleanConfig("pageBreakBefore2"));
	            hr();
	            int yBefore = y;
	            printString(b.note_text, pageLeft, pageRight, true);
	            // The element's height covers the printed note plus 2 points.
	            elements.add(new pdfElement.pdfElementBatch(b.batch_uid, b.jobLink.job_id, null, pageNumber, pageLeft, yBefore, pageWidth, (2 + y -yBefore)));
            }
        }
    }

}
