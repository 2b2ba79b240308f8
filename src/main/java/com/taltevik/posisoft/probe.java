/*
 * Turns a batch's gage_type, probe_type and vpr into string keys that name a report page layout, a
 * preference group and a localized report subtitle. reportType and prefType each keep their own
 * switch over the same probe codes, so a code added to one is not seen by the other; unmatched
 * codes give "unknown" from both. verboseReportType builds on prefType and passes its key through
 * main.lang. Nothing is shared between calls beyond the batch passed in, and the methods can be
 * called in any order.
 */
package com.taltevik.posisoft;

public class probe
{
	/**
	 * Holds the four arrays and the preference key by reference exactly as given, so later changes
	 * a caller makes to those arrays show through this object.
	 */
	public static class reportInfo
	{
		int[] columnOrder;
		String[] reportText;
		String togglePrefType;
		int[] toggleFlag;
		public reportInfo(int[] columns, String[] rows, String prefType, int[] flags)
		{
			columnOrder = columns;
			reportText = rows;
			togglePrefType = prefType;
			toggleFlag = flags;
		}

	}


/*
 * obtain report type (page layout)
 */
	public static String reportType(batch batch)
	{
		// A "PC" gage type decides the layout before probe_type or vpr is read, so a PC batch gets
		// "pc" whatever its probe code; gage_type must not be null or equals throws.
		if (batch.gage_type.equals("PC"))
		{
			return "pc";
		}
		String rpt = "unknown";
		// A String switch throws NullPointerException on a null probe_type; any code not listed
		// leaves rpt at "unknown", which skips the 6000 refinement below.
		switch (batch.probe_type)
		{
			case "F": rpt = "6000"; break;
			case "N": rpt = "6000"; break;
			case "FT": rpt = "6000"; break;
			case "FN": rpt = "6000"; break;
			case "FP": rpt = "6000"; break;
			case "NP": rpt = "6000"; break;
			case "FW": rpt = "6000"; break;
			case "NW": rpt = "6000"; break;
			case "FS": rpt = "6000"; break;
			case "NS": rpt = "6000"; break;
			case "UTS": rpt = "6000"; break;
			case "UTG-C": rpt = "utg"; break;
			case "UTG-CA": rpt = "utg"; break;
			case "UTG-CLF": rpt = "utg"; break;
			case "UTG-M": rpt = "utg"; break;
			case "UTG-P": rpt = "utg"; break;
			case "F0S": rpt = "6000"; break;
			case "FTS": rpt = "6000"; break;
			case "FNS": rpt = "6000"; break;
			case "FNP": rpt = "6000"; break;
			case "FHS": rpt = "6000"; break;
			case "FXS": rpt = "6000"; break;
			case "FNW": rpt = "6000"; break;
			case "FLS": rpt = "6000"; break;
			case "FKS": rpt = "6000"; break;
			case "FRS": rpt = "6000"; break;
			case "FJS": rpt = "6000"; break;
			case "N0S": rpt = "6000"; break;
			case "NTS": rpt = "6000"; break;
			case "NAS": rpt = "6000"; break;
			case "NHS": rpt = "6000"; break;
			case "NKS": rpt = "6000"; break;
			case "NRS": rpt = "6000"; break;
			case "F45S": rpt = "6000"; break;
			case "F90S": rpt = "6000"; break;
			case "SPFS": rpt = "6000"; break;
			case "FHXS": rpt = "6000"; break;
			// FNDS returns early when vpr is not 2, so it never reaches the refinement below: FNDS
			// with vpr 5 gives plain "6000", not "6000stat", while vpr 2 gives "duplex".
			case "FNDS":
					if (batch.vpr.intValue() == 2) { rpt = "duplex"; break; }
					else  { return "6000"; }
			case "FNGS": rpt = "6000"; break;
			case "FNRS": rpt = "6000"; break;
			case "FNTS": rpt = "6000"; break;
			case "FTHS": rpt = "6000"; break;
			case "N45S": rpt = "6000"; break;
			case "N90S": rpt = "6000"; break;
			case "UCA": rpt = "6000"; break;
			case "UCB": rpt = "6000"; break;
			case "UCC": rpt = "6000"; break;
			case "UCD": rpt = "6000"; break;
			case "PC": rpt = "6000"; break;

			// AT-A, AT-M and AIR share one rule: vpr 1 selects the "oldAT" layout, every other vpr
			// value gives "other".
			case "AT-A":
				if (batch.vpr.intValue() == 1)
					{rpt = "oldAT"; break;}
				else {rpt = "other"; break;}
			case "AT-M":
				if (batch.vpr.intValue() == 1)
					{rpt = "oldAT"; break;}
				else {rpt = "other"; break;}

			case "ATA": rpt = "ata"; break;
			case "AIR":
				if (batch.vpr.intValue() == 1)
					{rpt = "oldAT"; break;}
				else {rpt = "other"; break;}
			case "AH": rpt = "dpm"; break;
			case "DPM": rpt = "dpm"; break;
			case "DPM-IR": rpt = "dpma"; break;
			case "DPM-A": rpt = "dpma"; break;
			case "DPM-L": rpt = "dpm"; break;
			case "DPM-D": rpt = "dpma"; break;
			case "DPM L+": rpt = "dpm"; break;
			case "SPG": rpt = "spg"; break;
			case "SPG-SC": rpt = "spg"; break;
			case "SPG-CS": rpt = "spg"; break;
			case "SPG-OS": rpt = "spg"; break;
			case "SPG-TS": rpt = "spg"; break;
			// SST splits on vpr: 8 gives "sst8", any other count gives "sst".
			case "SST":
				if (batch.vpr.intValue() == 8)
					{rpt = "sst8"; break;}
				else  {rpt = "sst"; break;}
			case "RTM":	rpt = "rtr";	break;
			case "RTR-H": rpt = "rtr";	break;
			case "RTR-P": rpt = "rtr";	break;
			case "RTR-3D": rpt = "rtr3d";	break;
			case "GLS60": rpt = "gls";	break;
			case "GLS2060": rpt = "gls";	break;
			case "GLS206085": rpt = "gls";	break;
			case "PDF": rpt = "pdf";	break;
			case "SHD-A": rpt = "shd";	break;
			case "SHD-D": rpt = "shd";	break;
			case "OTL": rpt = "otl";	break;
			case "200-B": rpt = "200";	break;
			case "200-C": rpt = "200";	break;
			case "200-D": rpt = "200";	break;

		}
		// 6000 layouts vary with the values-per-reading count
		if (rpt.equals("6000"))
		{
			// Traced for probe "F": vpr 5 returns "6000stat", vpr 2 returns "6000_19840", any
			// other value falls through and returns "6000"; vpr must be non-null since intValue is
			// called on it.
			if (batch.vpr.intValue() == 5)
				return "6000stat";
			if (batch.vpr.intValue() == 2)
				return "6000_19840";
		}
		return rpt;
	}

	/**
	 * Maps probe_type alone to a preference key, ignoring gage_type and vpr. Its table differs
	 * from reportType: IRT, BHI and CMM are only listed here, AT-A, AT-M and AIR all give "ata",
	 * every DPM code gives "dpm", RTR-3D gives "rtr" and FNDS always gives "6000".
	 */
	public static String prefType(batch batch)
	{
		String typ = "unknown";
		switch (batch.probe_type)
		{
			case "F": typ = "6000"; break;
			case "N": typ = "6000"; break;
			case "FT": typ = "6000"; break;
			case "FN": typ = "6000"; break;
			case "FP": typ = "6000"; break;
			case "NP": typ = "6000"; break;
			case "FW": typ = "6000"; break;
			case "NW": typ = "6000"; break;
			case "FS": typ = "6000"; break;
			case "NS": typ = "6000"; break;
			case "UTS": typ = "6000"; break;
			case "UTG-C": typ = "utg"; break;
			case "UTG-CA": typ = "utg"; break;
			case "UTG-CLF": typ = "utg"; break;
			case "UTG-M": typ = "utg"; break;
			case "UTG-P": typ = "utg"; break;
			case "F0S": typ = "6000"; break;
			case "FTS": typ = "6000"; break;
			case "FNS": typ = "6000"; break;
			case "FNP": typ = "6000"; break;
			case "FHS": typ = "6000"; break;
			case "FXS": typ = "6000"; break;
			case "FNW": typ = "6000"; break;
			case "FLS": typ = "6000"; break;
			case "FKS": typ = "6000"; break;
			case "FRS": typ = "6000"; break;
			case "FJS": typ = "6000"; break;
			case "N0S": typ = "6000"; break;
			case "NTS": typ = "6000"; break;
			case "NAS": typ = "6000"; break;
			case "NHS": typ = "6000"; break;
			case "NKS": typ = "6000"; break;
			case "NRS": typ = "6000"; break;
			case "F45S": typ = "6000"; break;
			case "F90S": typ = "6000"; break;
			case "SPFS": typ = "6000"; break;
			case "FHXS": typ = "6000"; break;
			case "FNDS": typ = "6000"; break;
			case "FNGS": typ = "6000"; break;
			case "FNRS": typ = "6000"; break;
			case "FNTS": typ = "6000"; break;
			case "FTHS": typ = "6000"; break;
			case "N45S": typ = "6000"; break;
			case "N90S": typ = "6000"; break;
			case "UCA": typ = "6000"; break;
			case "UCB": typ = "6000"; break;
			case "UCC": typ = "6000"; break;
			case "UCD": typ = "6000"; break;
			case "PC": typ = "6000"; break;

			case "AT-A":
				typ = "ata"; break;
			case "AT-M":
				typ = "ata"; break;

			case "ATA": typ = "ata"; break;
			// IRT is matched only in this table; reportType leaves it at "unknown".
			case "IRT": typ = "dpm"; break;
			case "AIR": typ = "ata"; break;
			case "AH": typ = "dpm"; break;
			case "DPM": typ = "dpm"; break;
			case "DPM-IR": typ = "dpm"; break;
			case "DPM-A": typ = "dpm"; break;
			case "DPM-L": typ = "dpm"; break;
			case "DPM-D": typ = "dpm"; break;
			case "DPM L+": typ = "dpm"; break;
			case "BHI": typ = "shd"; break;
			case "SPG": typ = "spg"; break;
			case "SPG-SC": typ = "spg"; break;
			case "SPG-CS": typ = "spg"; break;
			case "SPG-OS": typ = "spg"; break;
			case "SPG-TS": typ = "spg"; break;
			case "SST": typ = "sst"; break;
			case "RTM": typ = "rtr";	break;
			case "RTR-H": typ = "rtr";	break;
			case "RTR-P": typ = "rtr";	break;
			case "RTR-3D": typ = "rtr";	break;
			case "GLS60": typ = "gls";	break;
			case "GLS2060": typ = "gls"; break;
			case "GLS206085": typ = "gls"; break;
			case "PDF": typ = "pdf";	break;
			case "SHD-A": typ = "shd";	break;
			case "SHD-D": typ = "shd";	break;
			case "OTL": typ = "otl";	break;
			// "cmm" exists only as a preference key, and it is what lets verboseReportType return
			// the concrete moisture subtitle.
			case "CMM": typ = "cmm";	break;
			case "200-B": typ = "200";	break;
			case "200-C": typ = "200";	break;
			case "200-D": typ = "200";	break;
		}
		return typ;
	}


// return sub-title for selected report type
	public static String verboseReportType(batch batch)
	{
		// The subtitle follows the preference key rather than the layout, so FNDS with vpr 2 still
		// shows the coating thickness title although its layout is "duplex".
		String pref = prefType(batch);
		switch (pref)
		{
			// The English titles are lookup keys into main.lang, so they must match the keys in
			// its language data; "rtr" and "spg" share one title.
			case "rtr": return main.lang.getProperty("Surface Profile Inspection Report");
			case "spg": return main.lang.getProperty("Surface Profile Inspection Report");
			case "6000": return main.lang.getProperty("Coating Thickness Inspection Report");
			case "ata": return main.lang.getProperty("Adhesion Testing Inspection Report");
			case "dpm": return main.lang.getProperty("Environmental Inspection Report");
			case "utg": return main.lang.getProperty("Wall Thickness Inspection Report");
			case "otl": return main.lang.getProperty("Oven Profile Inspection Report");
			case "shd": return main.lang.getProperty("Hardness Inspection Report");
			case "sst": return main.lang.getProperty("Salt Contamination Inspection Report");
			case "cmm": return main.lang.getProperty("Concrete Moisture Inspection Report");
			// The "200" probes share the coating thickness title with the "6000" group.
			case "200":	return main.lang.getProperty("Coating Thickness Inspection Report");
			// Keys with no title here, such as "gls", "pdf" and "unknown", give an empty string
			// rather than a lookup.
			default:	return "";
		}
	}

}
