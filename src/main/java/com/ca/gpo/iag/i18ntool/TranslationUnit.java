/*
 * Holds one translatable resource string with its metadata, and derives line counts, a word count,
 * match tokens and statuses from its text. Most String setters pass their value through the shared
 * I18ntool.StringCache map: if an equal string is already a key, the cached instance is stored, so
 * repeated values across units share one String object. setTargetText normalizes line endings and
 * recomputes the word count. setWords and setNormalizedtext read the current target, so they must
 * run after it is set. setStatusFromPreviousLStatus merges a leverage result with the previous
 * translation's linguist status.
 */
package com.ca.gpo.iag.i18ntool;

import com.ca.gpo.iag.i18ntool.TranslationUnitLStatus.LSTATUS;
import com.ca.gpo.iag.i18ntool.TranslationUnitStatus.STATUS;

public class TranslationUnit {
	
	// resource attributes
	private String filename = "";
	private String rule = "";
	private int seq = 0;
	private String id = "";
	private String target = "";
	private String replace = "";
	private String reference = "";
	private String memo = "";
	private String contextid = "";
	private String param = "";
	private String iparam = "";
	private String tmName = "";
	private String PMFkey = "";
	private String LUB = "";
	private String LUA = "";
	private String error = "";
	/**
	 * Match tokens built by setWords; null until that method has been called.
	 */
	private String[] words;
	/**
	 * Lower-cased target built by setNormalizedtext; null until that method runs, and not
	 * refreshed by later target changes.
	 */
	private String normalizedtext;
	private int tmIndex = 0;
	/**
	 * Count of non-empty whitespace-separated tokens in the target; only setTargetText recomputes
	 * it.
	 */
	private int wc = 0;
	private int address = 0;
	private int line = 0;
	private int referenceCount = 0;
	public TranslationUnitStatus LeverageStatus = null;
	public TranslationUnitLStatus LinguistStatus = null;
	public TranslationUnitLStatus PreviousLinguistStatus = null; // status of the previous translation
	private boolean purge = false;
	
	public TranslationUnit() {}
	
	/**
	 * Only the filename decides emptiness, so a unit with text but no filename still counts as
	 * empty, and setFilename("") keeps it empty.
	 */
	public boolean isEmpty() {
		if (filename.length()==0) return true;
		return false;
	}
	
	public void check() {
		
	}
	
	public String getFilename() {
		return filename;
	}
	
	public void setFilename(String value) {
		// Storing the cached instance lets equal filenames in many units share one String; an
		// unseen value becomes its own cache entry, and the other caching setters work the same
		// way.
		if (I18ntool.StringCache.containsKey(value)) {
			filename = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			filename = value;
		}		
	}
	
	public String getID() {
		return id;
	}
	
	public void setID(String value) {
		if (I18ntool.StringCache.containsKey(value)) {
			id = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			id = value;
		}
	}
	
	public String getNoseqRule() {
		return rule;
	}
	
	public void setNoseqRule(String value) {
		if (I18ntool.StringCache.containsKey(value)) {
			rule = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			rule = value;
		}
	}
	
	/**
	 * Splits an optional trailing "#n" into seq. "rule#12" gives rule "rule" and seq 12; "rule"
	 * keeps the whole text with seq 0; "a#b" gives rule "a" with seq 0.
	 */
	public void setRule(String value) {
		seq = 0;
		try
        {
			// With no '#', lastIndexOf returns -1, so the whole value is parsed; any parse failure
			// is swallowed and seq stays 0.
			seq = Integer.parseInt(value.substring(value.lastIndexOf("#")+1));
        }
        catch(Exception f)
        {}
		if (value.lastIndexOf("#")>=0) value = value.substring(0, value.lastIndexOf("#"));
		if (I18ntool.StringCache.containsKey(value)) {
			rule = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			rule = value;
		}
	}
	
	public void setSeq(int value) {
		seq = value;
	}
	
	public int getSeq() {
		return seq;
	}
	
	
	public TranslationUnitStatus getLeverageStatus() {
		return LeverageStatus;
	}
	
	public TranslationUnitLStatus getLinguistStatus() {
		return LinguistStatus;
	}
	
	/**
	 * Builds a new status object from the text on every call; unlike the text setters, nothing is
	 * cached.
	 */
	public void setLeverageStatus(String status) {
		LeverageStatus = new TranslationUnitStatus(status);
	}
	
	public void setLinguistStatus(String lstatus) {
		LinguistStatus = new TranslationUnitLStatus(lstatus);
	}
	
	public void setPreviousLinguistStatus(String lstatus) {
		PreviousLinguistStatus = new TranslationUnitLStatus(lstatus);
	}

	public void setStatus(TranslationUnitStatus status) {
		LeverageStatus = status;
		// Resets the linguist status to BLANK at 0% with an unknown method. The previous status
		// gets the same object reference, so a later setLStatus on one changes both.
		LinguistStatus = new TranslationUnitLStatus(LSTATUS.BLANK, MatchingMethod.UNKNOWN, 0);
		PreviousLinguistStatus = LinguistStatus;
	}
	
	public void setStatus(TranslationUnitStatus status, TranslationUnitLStatus lstatus) {
		// PreviousLinguistStatus is left untouched here, unlike the one-argument overload.
		LeverageStatus = status;
		LinguistStatus = lstatus;
	}

	public void setStatusFromPreviousLStatus (TranslationUnitStatus status, TranslationUnitLStatus lstatus) {
		//	Resource Status + Previous translation status => Translation status
		//	New + *		=> Untranslated (LStatus => 0%)
		//	100%	+ Signed Off	=> Signed Off, or Perfect Matching for target matches
		//	100%	+ <blank>	=> Perfect Matching
		//	<100%	+ *	=> Need Review, except MTed and Untranslated which are kept
		LeverageStatus = status;
		PreviousLinguistStatus = lstatus;
		// Starts from the leverage method and percent. The cases below override only the status
		// and sometimes copy the previous percent. A previous status with no matching case, such
		// as UNKNOWN, leaves the result UNKNOWN. lstatus is only dereferenced when the resource is
		// not NEW.
		LinguistStatus = new TranslationUnitLStatus(LSTATUS.UNKNOWN, status.method, status.percent);
		if (status.status==STATUS.NEW) { 
			LinguistStatus.setLStatus(LSTATUS.UNTRANSLATED);
			LinguistStatus.setPercent(0);
		} else {
			// resource is not new
			if (status.percent==100) {
				// <blank>/fuzzy+100%
				switch (lstatus.lstatus) {
					case SIGNED_OFF:
						// Example: a 100% TARGET match over a signed-off unit becomes
						// PERFECT_MATCHING, while a 100% match by another method stays SIGNED_OFF.
						switch (status.method) {
							case TARGET:
							case CROSSTARGET:
								// target-based matches are not kept as signed off
								LinguistStatus.setLStatus(LSTATUS.PERFECT_MATCHING);
								break;
							default:
								LinguistStatus.setLStatus(LSTATUS.SIGNED_OFF);
						}
						break;
					case PERFECT_MATCHING:
						LinguistStatus.setLStatus(LSTATUS.PERFECT_MATCHING);
						break;
					case TRANSLATED_FOR_REVIEW:
						LinguistStatus.setLStatus(LSTATUS.TRANSLATED_FOR_REVIEW);
						LinguistStatus.setPercent(lstatus.percent);
						break;
					case EDITOR_LEVERAGED:
						LinguistStatus.setLStatus(LSTATUS.EDITOR_LEVERAGED);
						LinguistStatus.setPercent(lstatus.percent);
						break;
					case nn_FOR_REVIEW:
						LinguistStatus.setLStatus(LSTATUS.nn_FOR_REVIEW);
						LinguistStatus.setPercent(lstatus.percent);
						break;
					case MTed:
						LinguistStatus.setLStatus(LSTATUS.MTed);
						LinguistStatus.setPercent(lstatus.percent);	
						break;
					case BLANK:
						// <blank>/fuzzy+100%+<blank> leverage will happen for blank translation unit, but should NOT mark them as S/O.
						LinguistStatus.setLStatus(LSTATUS.PERFECT_MATCHING);
						break;
					case UNTRANSLATED:
						// The percent is not reset here, so the result is UNTRANSLATED at 100%.
						LinguistStatus.setLStatus(LSTATUS.UNTRANSLATED);
				}
			} else {
				// fuzzy below 100% => nn% need review
				switch (lstatus.lstatus) {
				// Example: an 85% match over a previously signed-off unit becomes nn_FOR_REVIEW at
				// 85%. Only nn_FOR_REVIEW and MTed carry the previous percent over instead.
				case SIGNED_OFF:
					LinguistStatus.setLStatus(LSTATUS.nn_FOR_REVIEW);
					break;
				case PERFECT_MATCHING:
					LinguistStatus.setLStatus(LSTATUS.nn_FOR_REVIEW);
					break;
				case TRANSLATED_FOR_REVIEW:
					LinguistStatus.setLStatus(LSTATUS.nn_FOR_REVIEW);
					break;
				case EDITOR_LEVERAGED:
					LinguistStatus.setLStatus(LSTATUS.nn_FOR_REVIEW);
					break;
				case nn_FOR_REVIEW:
					LinguistStatus.setLStatus(LSTATUS.nn_FOR_REVIEW);
					LinguistStatus.setPercent(lstatus.percent);
					break;
				case MTed:
					LinguistStatus.setLStatus(LSTATUS.MTed);
					LinguistStatus.setPercent(lstatus.percent);
					break;
				case BLANK:
					// * +<100%+ <blank>		=>	Need Review
					LinguistStatus.setLStatus(LSTATUS.nn_FOR_REVIEW);
					break;
				case UNTRANSLATED:
					LinguistStatus.setLStatus(LSTATUS.UNTRANSLATED);
				}
			}
		}
	}
	
	/**
	 * Gets target text.
	 * @return	target text
	 */
	public String getTargetText() {
		return target;
	}
	
	/**
	 * Counts '\n' characters only, so single-line text gives 0 and "a\r\nb" gives 1.
	 */
	public int getTargetLines() {
		int count = 0;
		for (int i=target.length()-1; i>=0; i--) {
			if (target.charAt(i)=='\n') count++;
		}
		return count;
	}
	
	/**
	 * Sets target text.
	 * @param value	value of target text
	 */
	public void setTargetText(String value) {
		// convert '\n' to '\r\n'
		if (value.indexOf("\r\n")==-1) {
			// Conversion happens only when no CRLF is present, so text that already contains one
			// is stored as-is. "a\nb" and "a\rb" both become "a\r\nb". When both lone '\n' and
			// lone '\r' appear, only the '\n' branch runs, so "a\rb\nc" becomes "a\rb\r\nc".
			if (value.indexOf("\n")>=0) {
				value = value.replaceAll("\n", "\r\n");
			} else if (value.indexOf("\r")>=0) value = value.replaceAll("\r", "\r\n");
		}
		if (I18ntool.StringCache.containsKey(value)) {
			target = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			target = value;
		}
		wc = 0;
		// Splitting on single whitespace characters yields empty pieces for leading or repeated
		// spaces and for CRLF pairs. Those are skipped, so "  hello\r\nworld" counts 2.
		String[] sp = target.split("\\s");
		for (int index=0; index<sp.length; index++) {
			if (sp[index].length()>0) wc++;
		}
	}
	
	public void setWords() {
		// The order of these replacements matters. "&amp;" is decoded last, so "&amp;lt;" becomes
		// "&lt;" and not "<". Literal backslash escapes become spaces, and each run of digits
		// becomes "0". "Error 404: file.txt" gives [error, 0, file.txt]. This reads target, so
		// call it after setTargetText; words stays null until then.
		words = target.replaceAll("&gt;", ">").replaceAll("&lt;", "<").replaceAll("&apos;", "'").replaceAll("&quot;", "\"").replaceAll("&amp;", "&").replaceAll("\\\\n|\\\\r|\\\\t", " ").replaceAll("[^a-zA-Z0-9\\.]", " ").replaceAll("\\s+", " ").replaceAll("\\d+", "0").replaceAll("^ | $", "").toLowerCase().split("\\s");
		// An empty target splits into one empty string, which is skipped, leaving words as a
		// one-element array holding "".
		for (int index=0; index<words.length; index++) {
			if (words[index].length()>0) {
				if (I18ntool.StringCache.containsKey(words[index])) {
					words[index] = I18ntool.StringCache.get(words[index]);
				} else {
					I18ntool.StringCache.put(words[index], words[index]);	
				}
			}
		}
	}
	
	public String[] getWords() {
		return words;
	}
	
	public void setNormalizedtext() {
		// Collapses only runs of two or more whitespace characters, so a CRLF becomes one space
		// but a lone '\n' stays. "A\r\nB" gives "a b".
		normalizedtext = target.toLowerCase().replaceAll("\\s{2,}", " ");
	}
	
	public String getNormalizedtext() {
		return normalizedtext;
	}
	
	public String getReplaceText() {
		return replace;
	}
	
	/**
	 * Same newline count as getTargetLines, applied to the replacement text.
	 */
	public int getReplaceLines() {
		int count = 0;
		for (int i=replace.length()-1; i>=0; i--) {
			if (replace.charAt(i)=='\n') count++;
		}
		return count;
	}
	
	public void setReplaceText(String value) {
		// convert '\n' to '\r\n'
		if (value.indexOf("\r\n")==-1) {
			if (value.indexOf("\n")>=0) {
				value = value.replaceAll("\n", "\r\n");
			} else if (value.indexOf("\r")>=0) value = value.replaceAll("\r", "\r\n");
		}
		if (I18ntool.StringCache.containsKey(value)) {
			replace = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			replace = value;
		}
	}
	
	public String getReferenceText() {
		return reference;
	}
	
	public void setReferenceText(String value) {
		// convert '\n' to '\r\n'
		if (value.indexOf("\r\n")==-1) {
			if (value.indexOf("\n")>=0) {
				value = value.replaceAll("\n", "\r\n");
			} else if (value.indexOf("\r")>=0) value = value.replaceAll("\r", "\r\n");
		}
		if (I18ntool.StringCache.containsKey(value)) {
			reference = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			reference = value;
		}
	}
	
	public String getMemoText() {
		return memo;
	}
	
	public void setMemoText(String value) {
		if (I18ntool.StringCache.containsKey(value)) {
			memo = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			memo = value;
		}
	}
	
	public void inheritMemoText(String value) {
		// An empty value leaves the memo unchanged.
		if (value.length()>0) {
			// Drops the first "[Instruction] " header line, whose rest is letters, digits, commas
			// and spaces, from the current memo, then prepends the current memo when the incoming
			// text does not already contain the stripped memo. Memo "A" and value "B" give
			// "A\r\nB", while value "xAy" is kept as is. An empty memo is contained in any text,
			// so the value is kept unchanged.
			if (!value.contains(memo.replaceFirst("(?mis)\\[Instruction\\] [a-zA-Z0-9, ]*?$", ""))) value = memo+"\r\n"+value;
			if (I18ntool.StringCache.containsKey(value)) {
				memo = I18ntool.StringCache.get(value);
			} else {
				I18ntool.StringCache.put(value, value);	
				memo = value;
			}
		}
	}
	
	public void setInstruction(String value) {
		// Replaces the whole memo through setMemoText with a header, the text and a dashed closing
		// line; empty text leaves the memo unchanged.
		if (value.length()>0) setMemoText("[Instruction] "+I18ntool.currentShortTime +"\r\n"+value+"\r\n----------");
	}
	
	public int getTMindex() {
		return tmIndex;
	}
	
	public void setTMindex(int value) {
		tmIndex = value;
	}
	
	public int getWC() {
		return wc;
	}
	
	public String getParam() {
		return param;
	}
	
	public void setParam(String value) {
		if (I18ntool.StringCache.containsKey(value)) {
			param = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			param = value;
		}
	}
	
	public String getIParam() {
		return iparam;
	}
	
	public void setIParam(String value) {
		if (I18ntool.StringCache.containsKey(value)) {
			iparam = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			iparam = value;
		}
	}
	
	public String getTM() {
		return tmName;
	}
	
	public void setTM(String value) {
		if (I18ntool.StringCache.containsKey(value)) {
			tmName = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			tmName = value;
		}		
	}
	
	public String getPMFkey() {
		return PMFkey;
	}
	
	public void setPMFkey(String value) {
		if (I18ntool.StringCache.containsKey(value)) {
			PMFkey = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			PMFkey = value;
		}
	}
	
	public String getLUA() {
		return LUA;
	}
	
	public void setLUA(String value) {
		if (I18ntool.StringCache.containsKey(value)) {
			LUA = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			LUA = value;
		}
	}
	
	public String getLUB() {
		return LUB;
	}
	
	public void setLUB(String value) {
		if (I18ntool.StringCache.containsKey(value)) {
			LUB = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			LUB = value;
		}
	}
	
	public String getError() {
		return error;
	}
	
	public void setError(String value) {
		if (I18ntool.StringCache.containsKey(value)) {
			error = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			error = value;
		}
	}
	
	public boolean isPurge() {
		return purge;
	}
	
	public void setPurge(boolean value) {
		purge = value;
	}
	
	public int getAddress() {
		return address;
	}
	
	public void setAddress(String value) {
		address = 0;
		try
        {
			// Unparsable text, including null, makes parseInt throw, which is swallowed, leaving
			// the address at 0.
			address = Integer.parseInt(value);
        }
        catch(Exception f)
        {}
	}
	
	public void setAddress(int value) {
		address = value;
	}
	
	public int getLine() {
		return line;
	}
	
	public void setLine(int value) {
		line = value;
	}
	
	public int getReferenceCount() {
		return referenceCount;
	}
	
	public void setReferenceCount(int count) {
		referenceCount = count;
	}
	
	public String getContextID() {
		return contextid;
	}
	
	public void setContextID(String value) {
		if (I18ntool.StringCache.containsKey(value)) {
			contextid = I18ntool.StringCache.get(value);
		} else {
			I18ntool.StringCache.put(value, value);	
			contextid = value;
		}
	}
}
