/*
 * Holds shared state and XML helpers for exchanging calibration data as text. viewUserCalAdj sets
 * a request flag in the static fields and polls until that flag and Busy are both false. xmlParser
 * flattens an XML string into a name-to-text map, and userCal writes one calibration back out as a
 * calibration element that xmlParser can read.
 */
package com.taltevik.pdm;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class userGage {

	static AtomicBoolean DownloadRequested=new AtomicBoolean(false);
	static AtomicBoolean UploadRequested=new AtomicBoolean(false);
	static AtomicBoolean Busy=new AtomicBoolean(false);
	static String DownloadBuffer;
	static String UploadBuffer;
	
	
	public static class xmlParser {
		HashMap<String,String> xmlData=new HashMap<String,String>();
		
		public xmlParser(String input) {
			// With empty input the map stays empty, so every getString call returns an empty
			// string.
			if (input.equals("")) {
				return;
			}
				
			try {
			      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			      dbf.setExpandEntityReferences(false);
			      DocumentBuilder db = dbf.newDocumentBuilder();
			      InputStream is = new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8));
			      Document d=db.parse(is);
			      // This reads the children of the document's first child node, normally the root
			      // element.
			      NodeList nl=d.getFirstChild().getChildNodes();
			      
			      for (int j=0;j<nl.getLength();j++) {
			    	  // Node type 1 is an element. A child whose first child is an element counts
			    	  // as a container, and its children are stored by name, overwriting earlier
			    	  // entries that have the same name.
			    	  if (nl.item(j).hasChildNodes() && nl.item(j).getFirstChild().getNodeType()==1) {
			    		  //document is a parent node
			    		  NodeList cnl=nl.item(j).getChildNodes();
				    	  for (int k=0;k<cnl.getLength();k++) {
				    		  xmlData.put(cnl.item(k).getNodeName(), cnl.item(k).getTextContent());
				    	  }
			    	  } else {
			    		  // An element with an attribute is also stored under its name plus the
			    		  // first attribute's value, so <cal_coefficient
			    		  // index="3">…</cal_coefficient> yields the key cal_coefficient3 as well
			    		  // as cal_coefficient.
			    		  if (nl.item(j).getAttributes()!=null && nl.item(j).getAttributes().getLength()>0) {
			    			  xmlData.put(nl.item(j).getNodeName()+nl.item(j).getAttributes().item(0).getTextContent(),nl.item(j).getTextContent());
			    		  }
			    		  xmlData.put(nl.item(j).getNodeName(), nl.item(j).getTextContent());
			    	  }
			      }
			
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}

		public String getString(String index) {
			if (xmlData.containsKey(index)) {
				return xmlData.get(index);
			} else {
				return "";
			}
		}
	}
	
	public static class userCal {
		int number;
		String name;
		boolean user_enabled;
		boolean user_invert;
		String[] coefficients;
		String user_limit;

		@Override
		public String toString() {
			String ret="<calibration><cal_number>"+number+"</cal_number>"
					+"<cal_name>"+escapeXml(name)+"</cal_name>"
					+"<cal_user_enabled>"+(user_enabled?"1":"0")+"</cal_user_enabled>"
					+"<cal_user_invert>"+(user_invert?"1":"0")+"</cal_user_invert>";
			for(int i=0;i<10;i++) {
				// coefficients must hold at least 10 entries; the index attribute lets xmlParser
				// key them as cal_coefficient0 to cal_coefficient9.
				ret+="<cal_coefficient index=\""+i+"\">"+coefficients[i]+"</cal_coefficient>";
			}
			ret+="<cal_user_limit>"+user_limit+"</cal_user_limit></calibration>";
			return ret;
		}

		private static String escapeXml(String s) {
			// & is replaced first so that the entities added for < and > are not escaped again;
			// String.valueOf turns a null name into the text null.
			return String.valueOf(s).replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
		}
	}
}
