/*
 * Holds a translation unit's alignment status, with a matching method and a percent, and converts
 * it from and to the status strings listed below. Parsing a "nn% Matching (Method)" label extracts
 * the percent and passes the method text to Connector.convertMatchingMethod. toString writes that
 * form back with the method in lower case.
 */
package com.ca.gpo.iag.i18ntool;

// Status strings: New, Aligned/Merged, Same Strings, nn% Fuzzy Matching (Method),
//          nn% Matching (Method)
public class TranslationUnitStatus {
	public enum STATUS { MERGED, SAME_STRING, nn_MATCHING, NEW, BLANK, UNKNOWN };
	
	public STATUS status;
	public MatchingMethod method;
	public byte percent;				// 0 - 100

	public TranslationUnitStatus(STATUS s, MatchingMethod m, int p) {
		status = s;
		method = m;
		percent = (byte)p;
	}

	/**
	 * The percent stays 0 and the method stays UNKNOWN unless the label supplies them, and a
	 * number that fails to parse also leaves the percent at 0.
	 */
	public TranslationUnitStatus(String statusText) {
		percent = 0;
		method = MatchingMethod.UNKNOWN;
		if (statusText.equalsIgnoreCase("New"))
			status = STATUS.NEW;
		else if (statusText.equalsIgnoreCase("Aligned") || statusText.equalsIgnoreCase("Merged")) 
			status = STATUS.MERGED;
		else if (statusText.equalsIgnoreCase("Same Strings")) {
			percent = 100;
			status = STATUS.SAME_STRING;
		} else if (statusText.indexOf("% Fuzzy Matching ") >= 0 || statusText.indexOf("% Matching ") >= 0) {
			// nn% Fuzzy Matching (Method)
			int pos1 = statusText.indexOf("%");
			try {
				percent = (byte)Integer.parseInt(statusText.substring(0, pos1));
			} catch (Exception e) {
				// Ignore
			}
			// The method text lies between ":" (or, with no colon, the first "(") and the first
			// ")". Example: "85% Fuzzy Matching (Exact)" yields "Exact". If there is no ")" then
			// pos1 is -1, the test fails, and the method stays UNKNOWN.
			int pos2 = statusText.indexOf(":");
			pos1 = statusText.indexOf(")");		// pos1 is the first ")" on this line.
			if (pos2 < 0) pos2 = statusText.indexOf("(");
			if (pos2 < pos1) {
				method = Connector.convertMatchingMethod(statusText.substring(pos2 + 1, pos1));
			}
			status = STATUS.nn_MATCHING;
		} else if (statusText.equalsIgnoreCase("")) {
			status = STATUS.BLANK;
		} else {
			status = STATUS.UNKNOWN;
		}
	}
	
	/**
	 * BLANK and UNKNOWN both render as an empty string, and MERGED renders as "Aligned".
	 */
	@Override public String toString() {
		if (status == STATUS.NEW)
			return "New";
		else if (status == STATUS.MERGED)
			return "Aligned";
		else if (status == STATUS.SAME_STRING)
			return "Same Strings";
		else if (status == STATUS.nn_MATCHING)
			return "" + percent + "% Matching (" + method.toString().toLowerCase() + ")";
		else
			return "";
	}
}
