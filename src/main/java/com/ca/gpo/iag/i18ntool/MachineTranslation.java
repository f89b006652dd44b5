/*
 * Machine-translates the untranslated text of a primary translation file; the constructor does all
 * the work, driven by static settings on I18ntool. It checks the options, opens a report writer,
 * and reads an INI file of key=value settings for the MT library. It then adds every primary unit
 * to the data file and queues text from new units and from low fuzzy matches. Queued text goes to
 * an MtServer in batches, and the results are written back into the units. The finally block
 * closes the server and the data file, prints the counts, and echoes a file report to the console.
 */
package com.ca.gpo.iag.i18ntool;

import com.ca.g11n.mt.Language;
import com.ca.g11n.mt.MtEngine;
import com.ca.g11n.mt.MtEngineType;
import com.ca.g11n.mt.MtException;
import com.ca.g11n.mt.MtServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* MachineTranslation - Machine translation by MT Library
*/
class MachineTranslation {
	/**
	 * Report sink: a UTF-8 file when I18ntool.reportFilename is non-empty, otherwise a wrapper
	 * over I18ntool.systemout. The finally block closes it and, in the file case, reads it back to
	 * the console.
	 */
	PrintWriter outf = null;
	
	public MachineTranslation() throws I18ntoolException {
		String[] mtDictionary = null;
		String[] mtPreprocessfile = null;
		String[] mtPostprocessfile = null;
		boolean mtPrePostProcessUnescape = false;
		boolean mtSplitByLinebreaks = false;
		boolean mtPreserveBraceParameter = false;
		boolean mtPreserveBracketParameter = false;
		boolean mtPreserveLeadingTrailingSpaces = false;
		boolean mtAcceleratorKeyAdjustment = false;
		boolean mtConvertUpperToLower = false;
		boolean mtUncapitalize = false;
		String mtWebServiceHost = "";
		int mtWebServicePort = 0;
		String mtThreeLetterLanguageCode = "";
		// Batch size: once this many strings are queued, they are sent to the server in one call.
		// The default is 100, and an INI value of 0 also becomes 100.
		int mtCache = 100;
		// Counters are declared before the try so the finally block can report them even when
		// translation fails part way.
		int mtedUnitCount = 0;
		int mtedSentenceCount = 0;
		int mtedWordCountForNewString = 0;
		int mtedWordCountForLowFuzzy = 0;
		
		if (I18ntool.i18nFilename == null) {
			throw(new I18ntoolException(-1, "-data needs to be specified"));
		}
		// Data file opened in "extract" mode with an empty filter map; it is closed in finally
		// with I18ntool.dataFilterMap.
		I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<>());
		
		if (I18ntool.primaryFilename == null) {
			throw(new I18ntoolException(-1, "-primary needs to be specified."));
		}
		if (I18ntool.secondaryFilename != null) {
			throw(new I18ntoolException(-1, "-secondary does not need to be specified."));
		}
		if (I18ntool.iniFilename == null) {
			throw(new I18ntoolException(-1, "-ini needs to be specified."));
		}
		try {
			// An empty report name sends the report to the console.
			if (I18ntool.reportFilename.length() > 0) {
				File f = new File(I18ntool.reportFilename);
				if (f.getParentFile() != null) {
					File newDir = new File(f.getParentFile().getAbsolutePath());
					if (!newDir.exists()) {
						newDir.mkdirs();
					}
				}
				if (f.exists()) {
					// Clears a read-only flag so an existing report can be overwritten.
					f.setWritable(true);
				}
				outf = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(I18ntool.reportFilename), "UTF-8")));
			}
			else {
				outf = new PrintWriter(I18ntool.systemout);
			}
		}
		catch (Exception e) {
			throw(new I18ntoolException(-1, e.getMessage()));
		}
		I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.primaryFilterMap, true);
		MtServer mtServer = null;
		// Parallel lists: entry i holds queued source text and the index of the primary unit it
		// came from. A low fuzzy unit can add several consecutive entries with the same index.
		List<String> englishList = new ArrayList<String>();
		List<Integer> indexList = new ArrayList<Integer>();
		// open the MTLibrary ini file.
		try {
			BufferedReader inf = new BufferedReader(new InputStreamReader(new FileInputStream(I18ntool.iniFilename), I18ntool.defaultEncoding));
			I18ntool.systemout.println("Reading ... " + I18ntool.iniFilename);
			// parse MTLibrary ini file
			String inputLine;
			String parameter;
			String value;
			MtEngineType mtEngine = null;
			Language mtLanguage = null;
			outf.println();
			outf.println("Parameters for MTLibrary:");
			outf.println();
			for (;;) {
				if ((inputLine = inf.readLine()) == null) {
					break;
				}
				// Every raw line is echoed to the report, including lines that match no key.
				outf.println("    " + inputLine);
				// skip a leading byte order mark and control characters
				int pos1 = 0;
				int posSep = inputLine.indexOf("=", 0);
				for (;;) {
					if (pos1 >= inputLine.length()) {
						break;
					}
					if (inputLine.charAt(pos1) != 0xfeff && inputLine.charAt(pos1) > 0x1f) {
						break;
					}
					pos1++;
				}
				parameter = "";
				value = "";
				if (posSep >= 0) {
					parameter = inputLine.substring(pos1, posSep);
					// A value is taken only if at least one character follows '=', so
					// "dictionary=" leaves it empty. A line with no '=' gets an empty key and
					// matches nothing.
					if (posSep + 2 <= inputLine.length()) {
						value = inputLine.substring(posSep + 1);
					}
				}
				// Keys are matched case-sensitively, while language and engine values are compared
				// to the enum names ignoring case; an unknown value aborts the run.
				if (parameter.equals("mtLanguage")) {
					if (value.equalsIgnoreCase(Language.JAPANESE.toString())) {
						mtLanguage = Language.JAPANESE;
					}
					else if (value.equalsIgnoreCase(Language.FRENCH.toString())) {
						mtLanguage = Language.FRENCH;
					}
					else if (value.equalsIgnoreCase(Language.GERMAN.toString())) {
						mtLanguage = Language.GERMAN;
					}
					else if (value.equalsIgnoreCase(Language.ITALIAN.toString())) {
						mtLanguage = Language.ITALIAN;
					}
					else if (value.equalsIgnoreCase(Language.SPANISH.toString())) {
						mtLanguage = Language.SPANISH;
					}
					else if (value.equalsIgnoreCase(Language.B_PORTUGUESE.toString())) {
						mtLanguage = Language.B_PORTUGUESE;
					}
					else if (value.equalsIgnoreCase(Language.T_CHINSE.toString())) {
						mtLanguage = Language.T_CHINSE;
					}
					else if (value.equalsIgnoreCase(Language.S_CHINESE.toString())) {
						mtLanguage = Language.S_CHINESE;
					}
					else if (value.equalsIgnoreCase(Language.KOREAN.toString())) {
						mtLanguage = Language.KOREAN;
					}
					else if (value.equalsIgnoreCase(Language.DUTCH.toString())) {
						mtLanguage = Language.DUTCH;
					}
					else {
						// invalid mtLanguage was specified
						throw(new I18ntoolException(-1, "Invalid mtLnguage was specified. mtLanguage=" + value));
					}
				}
				else if (parameter.equals("mtEngine")) {
					if (value.equalsIgnoreCase(MtEngineType.HONYAKU.toString())) {
						mtEngine = MtEngineType.HONYAKU;
					}
					else if (value.equalsIgnoreCase(MtEngineType.LUCY.toString())) {
						mtEngine = MtEngineType.LUCY;
					}
					else if (value.equalsIgnoreCase(MtEngineType.MOSES.toString())) {
						mtEngine = MtEngineType.MOSES;
					}
					else if (value.equalsIgnoreCase(MtEngineType.CCID.toString())) {
						mtEngine = MtEngineType.CCID;
					}
					else if (value.equalsIgnoreCase(MtEngineType.MS_TRANSLATOR.toString())) {
						mtEngine = MtEngineType.MS_TRANSLATOR;
					}
					else {
						// invalid mtEngine was specified
						throw(new I18ntoolException(-1, "Invalid mtEngine was specified. mtEngine=" + value));
					}
				}
				else if (parameter.equals("dictionary")) {
					// Comma-separated list with no trimming, so "a.dic, b.dic" yields "a.dic" and
					// " b.dic".
					if (value.length() > 0) {
						mtDictionary = value.split(",");
					}
				}
				else if (parameter.equals("preProcessFile")) {
					if (value.length() > 0) {
						mtPreprocessfile = value.split(",");
					}
				}
				else if (parameter.equals("postProcessFile")) {
					if (value.length() > 0) {
						mtPostprocessfile = value.split(",");
					}
				}
				else if (parameter.equals("prePostProcessUnescape")) {
					// Each flag is true only for "true" in any case; any other value, including
					// empty, gives false.
					mtPrePostProcessUnescape = value.equalsIgnoreCase("true");
				}
				else if (parameter.equals("splitByLinebreaks")) {
					mtSplitByLinebreaks = value.equalsIgnoreCase("true");
				}
				else if (parameter.equals("preserveBraceParameter")) {
					mtPreserveBraceParameter = value.equalsIgnoreCase("true");
				}
				else if (parameter.equals("preserveBracketParameter")) {
					mtPreserveBracketParameter = value.equalsIgnoreCase("true");
				}
				else if (parameter.equals("preserveLeadingTrailingSpaces")) {
					mtPreserveLeadingTrailingSpaces = value.equalsIgnoreCase("true");
				}
				else if (parameter.equals("acceleratorKeyAdjustment")) {
					mtAcceleratorKeyAdjustment = value.equalsIgnoreCase("true");
				}
				else if (parameter.equals("convertUpprtToLower")) {
					mtConvertUpperToLower = value.equalsIgnoreCase("true");
				}
				else if (parameter.equals("uncapitalize")) {
					mtUncapitalize = value.equalsIgnoreCase("true");
				}
				else if (parameter.equals("webServiceHost")) {
					mtWebServiceHost = value;
				}
				else if (parameter.equals("webServicePort")) {
					try {
						// A non-numeric port becomes 0.
						mtWebServicePort = Integer.parseInt(value);
					}
					catch (Exception e) {
						mtWebServicePort = 0;
					}
				}
				else if (parameter.equals("threeLetterLanguageCode")) {
					mtThreeLetterLanguageCode = value;
				}
				else if (parameter.equals("unitcache")) {
					try {
						// A non-numeric value keeps the previous cache size.
						mtCache = Integer.parseInt(value);
					}
					catch (Exception e) {
						;
					}
					if (mtCache == 0) {
						mtCache = 100;
					}
				}
			}
			inf.close();
			mtedUnitCount = 0;
			mtedSentenceCount = 0;
			mtedWordCountForNewString = 0;
			mtedWordCountForLowFuzzy = 0;
			// write a modified primary file
			for (int pindex=0 ; pindex<primaryFile.size() ; pindex++) {
				i18nFile.add(primaryFile.get(pindex));
			}
			mtServer = MtServer.getMtServer(MtEngine.fromMtEngineTypeAndLanguage(mtEngine, mtLanguage));
			if (mtServer == null) {
				throw(new I18ntoolException(-1, "MT Engine does not respond. mtEngine=" + mtEngine.toString()));
			}
			Map<String, Object> parameterMap = new HashMap<String, Object>();
			// List settings are passed only when given; the flags and web service values are
			// always passed.
			if (mtDictionary != null && mtDictionary.length > 0) {
				parameterMap.put("dictionary", mtDictionary);
			}
			if (mtPreprocessfile != null && mtPreprocessfile.length > 0) {
				parameterMap.put("preProcessFile", mtPreprocessfile);
			}
			if (mtPostprocessfile != null && mtPostprocessfile.length > 0) {
				parameterMap.put("postProcessFile", mtPostprocessfile);
			}
			parameterMap.put("prePostProcessUnescape", mtPrePostProcessUnescape);
			parameterMap.put("splitByLineBreaks", mtSplitByLinebreaks);
			parameterMap.put("preserveBraceParameter", mtPreserveBraceParameter);
			parameterMap.put("preserveBracketParameter", mtPreserveBracketParameter);
			parameterMap.put("preserveLeadingTrailingSpaces", mtPreserveLeadingTrailingSpaces);
			parameterMap.put("accelerartorKeyAdjustment", mtAcceleratorKeyAdjustment);
			parameterMap.put("convertUpperToLower", mtConvertUpperToLower);
			parameterMap.put("uncapitalize", mtUncapitalize);
			parameterMap.put("webServiceHost", mtWebServiceHost);
			parameterMap.put("webServicePort", mtWebServicePort);
			parameterMap.put("threeLetterLanguageCode", mtThreeLetterLanguageCode);
			mtServer.setParameters(parameterMap);
			for (int pindex=0 ; pindex<primaryFile.size() ; pindex++) {
				TranslationUnit pTU = primaryFile.get(pindex);
				int sentenceID = 0;
				int offset = 0;
				String mted;
				String sp[];
				// New or blank units that are untranslated or blank are queued whole, using their
				// replace text.
				if (((pTU.LeverageStatus.status == TranslationUnitStatus.STATUS.NEW || pTU.LeverageStatus.status == TranslationUnitStatus.STATUS.BLANK) && (pTU.LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.UNTRANSLATED || pTU.LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.BLANK))) {
					// new, untranslated
					englishList.add(pTU.getReplaceText());
					indexList.add(pindex);
				}
				else if (pTU.LeverageStatus.status == TranslationUnitStatus.STATUS.nn_MATCHING && pTU.LeverageStatus.method == MatchingMethod.ENHANCED && pTU.LeverageStatus.percent < 99) {
					// low fuzzy
					String[] mixedString = pTU.getParam().replaceAll("^.*?Mixed=(\\S+).*?$", "$1").split(":");
					// Mixed is read as the first non-space token after "Mixed=", split on ':' into
					// records of 8 fields. Only "e" records with 0 percent are queued, as a slice
					// of the replace text. For example, "e:0:10:5:12:0:0:0" queues characters 5 to
					// 16. Short or non-numeric records are skipped by the catch.
					for (int mindex=0 ; mindex<mixedString.length ; mindex+=8) {
						try {
							int m1 = Integer.parseInt(mixedString[mindex + 3]); // replace start
							int m2 = Integer.parseInt(mixedString[mindex + 4]); // replace length
							int m7 = Integer.parseInt(mixedString[mindex + 7]); // %
							if (mixedString[mindex].equalsIgnoreCase("e") && m7 == 0) {
								// New string
								englishList.add(pTU.getReplaceText().substring(m1, m1 + m2));
								indexList.add(pindex);
							}
						}
						catch (Exception e) {
							;
						}
					}
				}
				// The check runs only after a unit's entries are all queued, so the segments of
				// one unit always sit in the same batch, as the low fuzzy rewrite needs. The last
				// unit flushes whatever is left.
				if (englishList.size() >= mtCache || (pindex == primaryFile.size() - 1 && englishList.size() > 0)) {
					List<String> mtedArray = mtServer.mt(englishList);
					for (int lindex=0 ; lindex<mtedArray.size() ; lindex++) {
						// englishList and indexList are matched to the MT result by position. An
						// output identical to its input is treated as not translated and leaves
						// a new unit unchanged. Low-fuzzy entries all go on, since their unit is
						// rewritten from its last entry; an identical segment keeps its text.
						if (mtedArray.get(lindex).equals(englishList.get(lindex)) && primaryFile.get(indexList.get(lindex).intValue()).LeverageStatus.status != TranslationUnitStatus.STATUS.nn_MATCHING) {
							continue; // skip untranslated.
						}
						pTU = primaryFile.get(indexList.get(lindex).intValue());
						// A whole new unit takes the result as its text, adds its word count, and
						// is marked New/MTed.
						if ((pTU.LeverageStatus.status == TranslationUnitStatus.STATUS.NEW) || pTU.LeverageStatus.status == TranslationUnitStatus.STATUS.BLANK) {
							// new string
							mtedUnitCount += 1;
							mtedWordCountForNewString += pTU.getWC();
							pTU.setReplaceText(mtedArray.get(lindex));
							pTU.setStatus(new TranslationUnitStatus("New"), new TranslationUnitLStatus("MTed"));
						}
						else { // low fuzzy
							// Entries from one unit are consecutive, and sentenceID counts how
							// many came before the current one. Only at the unit's last entry is
							// the unit rewritten, taking results from lindex - sentenceID onward
							// in record order. For example, entries at 4, 5 and 6 raise sentenceID
							// to 2, then the three "e" records use results 4, 5 and 6.
							if (lindex == mtedArray.size() - 1 || indexList.get(lindex) != indexList.get(lindex + 1)) {
								// offset tracks the length change so far, so that later replace
								// positions shift. For example, a 12-character segment at 5
								// translated to 20 characters gives offset 8, and a record
								// starting at 30 becomes 38.
								offset = 0;
								String[] mixedString = pTU.getParam().replaceAll("^.*?Mixed=(\\S+).*?$", "$1").split(":");
								for (int mindex=0 ; mindex<mixedString.length ; mindex+=8) {
									try {
										int m1 = Integer.parseInt(mixedString[mindex + 1]); // target start
										int m2 = Integer.parseInt(mixedString[mindex + 2]); // target length
										int m3 = Integer.parseInt(mixedString[mindex + 3]); // replace start
										int m4 = Integer.parseInt(mixedString[mindex + 4]); // replace length
										int m5 = Integer.parseInt(mixedString[mindex + 5]); // reference start
										int m6 = Integer.parseInt(mixedString[mindex + 6]); // reference length
										int m7 = Integer.parseInt(mixedString[mindex + 7]); // %
										if (mixedString[mindex].equalsIgnoreCase("e") && m7 == 0) {
											// New string
											mted = mtedArray.get(lindex-sentenceID);
											sentenceID--;
											// The record is changed from "e" with 0 percent to "m"
											// with 100 percent, using the shifted start and the
											// new length; String.replace changes every identical
											// occurrence of the record text.
											pTU.setParam(pTU.getParam().replace("e:" + m1 + ":" + m2 + ":" + m3 + ":" + m4 + ":" + m5 + ":" + m6 + ":0", "m:" + m1 +  ":" + m2 +  ":" + (m3 + offset) + ":" + mted.length() + ":" + m5 + ":" + m6 + ":100"));
											pTU.setReplaceText(pTU.getReplaceText().substring(0, m3 + offset) + mted + pTU.getReplaceText().substring(m3 + offset + m4));
											offset += mted.length() - m4;
											mtedSentenceCount += 1;
											// Low fuzzy words are counted from the target text
											// span by splitting on whitespace and counting
											// non-empty tokens; "Save the file" counts 3.
											sp = pTU.getTargetText().substring(m1, m1 + m2).split("\\s");
											for (int sindex=0 ; sindex<sp.length ; sindex++) {
												if (sp[sindex].length() > 0) {
													mtedWordCountForLowFuzzy += 1;
												}
											}
										}
										else {
											// Other records keep their lengths, and only the
											// replace start is shifted by the offset.
											pTU.setParam(pTU.getParam().replace(":" + m1 + ":" + m2 + ":" + m3 + ":" + m4 + ":" + m5 + ":" + m6 + ":" + m7, ":" + m1 +  ":" + m2 +  ":" + (m3 + offset) + ":" + m4 + ":" + m5 + ":" + m6 + ":" + m7));
										}
									}
									catch (Exception e) {
										;
									}
								}
								// Reset for the next unit's entries in this batch.
								sentenceID = 0;
							}
							else {
								sentenceID++;
							}
						}
					}
					// Both lists are cleared together so the positions stay aligned in the next
					// batch.
					englishList.clear();
					indexList.clear();
				}
			}
		}
		catch (FileNotFoundException e) {
			throw(new I18ntoolException(-1, "The specified file (" + I18ntool.iniFilename + ") does not exist."));
		}
		catch (MtException e) {
			e.printStackTrace();
			// On an MT failure, the pending batch is written to the report before the error is
			// rethrown.
			outf.println(englishList.toString());
			throw(new I18ntoolException(-1, e.getMessage()));
		}
		catch (Exception e) {
			e.printStackTrace();
			throw(new I18ntoolException(-1, e.getMessage()));
		}
		finally {
			// Runs on success and failure alike, so the summary shows the counts reached before
			// any error.
			if (mtServer != null) {
				mtServer.close();
			}
			i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);
			outf.println();
			outf.println();
			outf.printf("Machine Translation result:\r\n\r\n");
			outf.printf("    MTed units    = %,7d\r\n", mtedUnitCount);
			outf.printf("    MTed sentence = %,7d\r\n", mtedSentenceCount);
			outf.printf("    MTed words    = %,7d\r\n", mtedWordCountForNewString + mtedWordCountForLowFuzzy);
			outf.printf("       (New       = %,7d)\r\n", mtedWordCountForNewString);
			outf.printf("       (Low fuzzy = %,7d)\r\n", mtedWordCountForLowFuzzy);
			outf.println();
			outf.printf("------------------------------------------------\r\n");
			outf.printf("%s version = %s\r\n", I18ntool.toolname, I18ntool.version);
			outf.printf("Copyright (C) 2007-2016 Example Corp. All rights reserved.");
			outf.printf("\r\nElapsed time = %,d ms.\r\n", System.currentTimeMillis() - I18ntool.startuptime);
			outf.printf("------------------------------------------------\r\n");
			// Closing flushes the buffered report before it is read back.
			outf.close();
			if (I18ntool.reportFilename.length() > 0) {
				try {
					BufferedReader inf = new BufferedReader(new InputStreamReader(new FileInputStream(I18ntool.reportFilename), "UTF-8"));
					String inputLine;
					for (;;) {
						if ((inputLine = inf.readLine()) == null) {
							break;
						}
						I18ntool.systemout.println(inputLine);
					}
					inf.close();
				}
				catch (Exception e1) {
					// Thrown from within finally, this takes the place of any exception already
					// propagating from the try block.
					throw(new I18ntoolException(-1, e1.getMessage()));
				}
			}
		}
	}
}
