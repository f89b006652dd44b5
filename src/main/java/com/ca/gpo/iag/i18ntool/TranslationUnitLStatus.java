/*
 * Holds a translation unit's leverage status, a matching method and a match percentage, and
 * converts between that status and the labels a tool displays. The string constructor parses
 * labels such as "Fuzzy(85%)" or "95%: For Review" into a status and percent. toString renders a
 * status back into a label, and ordinal turns it into a sort key that runs from signed off to
 * unknown.
 */
package com.ca.gpo.iag.i18ntool;

public class TranslationUnitLStatus {
	public enum LSTATUS { SIGNED_OFF, PERFECT_MATCHING, TRANSLATED_FOR_REVIEW, EDITOR_LEVERAGED, nn_FOR_REVIEW, MTed, BLANK, UNTRANSLATED, UNKNOWN };
	
	public LSTATUS lstatus;
	public MatchingMethod method;
	/**
	 * Stored as a byte; the constructors and setPercent cast an int down to it, and the 0-100
	 * range fits.
	 */
	public byte percent;				// 0 - 100

	public TranslationUnitLStatus(LSTATUS l, MatchingMethod m, int p) {
		lstatus = l;
		method = m;
		percent = (byte)p;
	}

	/**
	 * Parses a label without regard to case. The method is always UNKNOWN and the percent starts
	 * at 100; only the forms that carry a number overwrite it, and a number that fails to parse
	 * leaves 0. Example: "Propagated(75%): For Review" gives EDITOR_LEVERAGED with 75.
	 */
	public TranslationUnitLStatus(String ls) {
		method = MatchingMethod.UNKNOWN;
		percent = 100;
		if (ls.equalsIgnoreCase("Signed Off")) {
			lstatus = LSTATUS.SIGNED_OFF;
		} else if (ls.equalsIgnoreCase("100% Match")) {
			lstatus = LSTATUS.PERFECT_MATCHING;
		} else if (ls.toUpperCase().endsWith("%): FOR REVIEW")) {
			lstatus = LSTATUS.EDITOR_LEVERAGED;
			
			// The number runs from just after "Propagated(" or "Leveraged(" up to the first "%".
			int pos1 = ls.indexOf("Propagated(");
			if (pos1 >= 0) pos1 += 11;		// "Propagated(" = 11 chars
			else {
				pos1 = ls.indexOf("Leveraged(");
				pos1 += 10;		// "Leveraged(" = 10 chars
			}
			int pos2 = ls.indexOf("%");
			try {
				percent = (byte)Integer.parseInt(ls.substring(pos1, pos2));
			} catch (Exception e) {
				percent = 0;
			}
		} else if (ls.toUpperCase().startsWith("FUZZY(")) {
			lstatus = LSTATUS.nn_FOR_REVIEW;
			try {
				// Example: for "Fuzzy(85%)", the substring from index 6 up to the "%" is "85".
				percent = (byte)Integer.parseInt(ls.substring("FUZZY(".length(), ls.indexOf("%")));
			} catch (Exception e) {
				percent = 0;
			}
		} else if (ls.equalsIgnoreCase("Translated: For Review")) {
			lstatus = LSTATUS.TRANSLATED_FOR_REVIEW;
		} else if (ls.equalsIgnoreCase("Untranslated")) {
			lstatus = LSTATUS.UNTRANSLATED;
		} else if (ls.equalsIgnoreCase("MTed")) {
			lstatus = LSTATUS.MTed;
		} else if (ls.equalsIgnoreCase("")) {
			lstatus = LSTATUS.BLANK;
		} else if (ls.equalsIgnoreCase("Perfect Matching")) {
			lstatus = LSTATUS.PERFECT_MATCHING;
		} else if (ls.toUpperCase().endsWith("%: FOR REVIEW")) {
			int pos = ls.indexOf("%");
			try {
				percent = (byte)Integer.parseInt(ls.substring(0, pos));
			} catch (Exception e) {
				percent = 0;
			}
			if (percent == 100) lstatus = LSTATUS.PERFECT_MATCHING;
			else lstatus = LSTATUS.nn_FOR_REVIEW;
		} else {
			lstatus = LSTATUS.UNKNOWN;
		}
	}

	public void setLStatus(LSTATUS l) {
		lstatus = l;
	}

	public void setMethod(MatchingMethod m) {
		method = m;
	}

	public void setPercent(int p) {
		percent = (byte)p;
	}

	/**
	 * Sort key where lower means more final. Fixed statuses use multiples of 1000. Partial
	 * leveraged and fuzzy matches land between 5002 and 5993 by percent times 10, so
	 * Propagated(80%) gives 5802 and Fuzzy(80%) gives 5803. Both fall after TRANSLATED_FOR_REVIEW
	 * (4000) and before MTed (6000). A 100% match of either kind moves up to 2000 or 3000.
	 */
	public int ordinal() {
		switch (lstatus) {
		case SIGNED_OFF:
			return 0;
		case PERFECT_MATCHING:
			return 1000;
		case EDITOR_LEVERAGED:
			if (percent < 100)
				return 5002 + percent * 10;
			else
				return 2000;
		case nn_FOR_REVIEW:
			if (percent < 100)
				return 5003 + percent * 10;		// + 3 is to put FUZZY() after LEVERAGED(), which has the same percentage.
			else
				return 3000;
		case TRANSLATED_FOR_REVIEW:
			return 4000;
		case MTed:
			return 6000;
		case BLANK:
			return 7000;
		case UNTRANSLATED:
			return 8000;
		default:
			return 9000;
		}
	}
	
	/**
	 * A fuzzy status at 100% prints the same as PERFECT_MATCHING, and the method never appears in
	 * the label.
	 */
	@Override public String toString() {
		if (lstatus == LSTATUS.PERFECT_MATCHING)
			return "100% Match";
		else if (lstatus == LSTATUS.nn_FOR_REVIEW) {
			if (percent == 100) return "100% Match";
			else return "Fuzzy(" + percent + "%)";
		}
		else if (lstatus == LSTATUS.TRANSLATED_FOR_REVIEW)
			return "Translated: For Review";
		else if (lstatus == LSTATUS.UNTRANSLATED)
			return "Untranslated";
		else if (lstatus == LSTATUS.SIGNED_OFF)
			return "Signed Off";
		else if (lstatus == LSTATUS.EDITOR_LEVERAGED)
			return "Propagated(" + percent + "%): For Review";
		else if (lstatus == LSTATUS.MTed)
			return "MTed";
		else if (lstatus == LSTATUS.BLANK)
			return "";
		else
			return "UNKNOWN";
	}
}
