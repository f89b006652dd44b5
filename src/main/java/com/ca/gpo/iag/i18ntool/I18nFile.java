/*
 * Holds the translation units of one tool data file in a list that is loaded, refined, searched
 * and written back. In update mode the constructor parses tab-separated .txt, key = value .i18n,
 * or XML passed through an optional XSLT, reading numbered parts when the plain name is
 * unreadable. It drops units that fail the FILE, LSTATUS or STATUS patterns and ends with
 * RemoveDuplicate, which sorts by the matching method's key and applies the DUPLICATE mode. The
 * find methods binary-search the list and need it sorted by the same key as their own comparator.
 * In extract mode close() runs refine passes that flag units for purging, then writes TMX, TXT,
 * XML or .i18n output, optionally split into numbered parts by word count or by resource file.
 */
package com.ca.gpo.iag.i18ntool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class I18nFile {
	/**
	 * RemoveDuplicate acts on each adjacent pair whose key fields are equal. NONE flags both
	 * units, so only units without a twin survive. FIRST flags the later one, keeping the earliest
	 * of a run in sort order, and LAST flags the earlier one, keeping the latest. FLUCTUATION
	 * first flags every unit and then unflags whole runs whose replace texts differ, in the
	 * branches that implement it. ALL has no branch, so with it units are sorted but none are
	 * flagged.
	 */
	private enum DUPLICATEMODE { NONE, FIRST, LAST, FLUCTUATION, ALL }
	
	/**
	 * Default mode. It changes only when a DUPLICATE filter pattern finds one of the other mode
	 * names, and the new value stays set for later RemoveDuplicate calls on the same object.
	 */
	private DUPLICATEMODE duplicate =DUPLICATEMODE.ALL;
	/**
	 * Compared ignoring case: "update" makes the constructor load the file and "extract" makes
	 * close() write it. Any other value leaves the list to be filled through add(), and close()
	 * then only prints Done.
	 */
	private String mode;
	private String filename;
	/**
	 * Stylesheet applied when XML is read and again when XML is written; null or empty means an
	 * identity transform with UTF-8, indented XML output.
	 */
	private String XSLTname;
	/**
	 * Line that ends a multi-line block (Targets, Replaces, References, Memos) in .i18n files. The
	 * reader stops at the first line equal to it, and close() writes it after each block, so a
	 * text line equal to it would end the block early on reading.
	 */
	private String delimiter;
	/**
	 * Reader for the part being parsed; it is reassigned for each numbered part and closed at the
	 * end of that part.
	 */
	private BufferedReader inf;
	/**
	 * All units in their current order. Sorts, RemoveDuplicate and the refine passes reorder or
	 * shrink it in place, and the find methods assume the order of the sort that matches their
	 * comparator.
	 */
	private ArrayList<TranslationUnit> i18nArray;
	/**
	 * Incremented by close() for each unit that a FILE, LSTATUS or STATUS filter leaves out of the
	 * output; size() subtracts it.
	 */
	private int outputfiltercount =0;
	/**
	 * These three counts are set only by close() in GLOBAL format from the refine pass results and
	 * are read back through untranslateds(), dirties() and duplicates().
	 */
	private int untranslatedcount =0;
	private int dirtycount =0;
	private int duplicatecount =0;
	/**
	 * Used as a set: keys are the file names of units accepted while loading .i18n or XML input,
	 * and values are always empty. The .txt reader and add() do not fill it, so existResourcefile
	 * answers only for those loaded files.
	 */
	private HashMap<String, String> resourceFilenameCache;

	/**
	 * Case-insensitive address=<digits> together with the whitespace around it, so cutting the
	 * match out of an XML param also removes its separating spaces; group 1 is the number.
	 */
	private static Pattern regexpAddress = Pattern.compile("(?i)\\s*address=(\\d+)\\s*");
	/**
	 * Same form for context=<digits>. The .i18n Param parser, by contrast, accepts any context
	 * value up to the next space.
	 */
	private static Pattern regexpContextID = Pattern.compile("(?i)\\s*context=(\\d+)\\s*");
	/**
	 * Group 1 is the first whitespace-free token of a LastUpdatedBy value, after at most one
	 * leading whitespace character. The optional tail matches the "key / i18ntool vN / host / TM"
	 * form that close() writes, and the end anchor means the value must either have that form or
	 * be one token: "K1 / i18ntool v3 / hostA / Main TM" gives "K1", "plain" gives "plain", and
	 * "two words" gives no match.
	 */
	private static Pattern regexpPMFkey = Pattern.compile("(?i)^\\s?(\\S*?)(?: / i18ntool v[\\d.]+ / \\S+ / .*?)??$");
	/**
	 * Group 1 is everything after the third slash and the space that follows it, so the example
	 * above gives "Main TM". Values with fewer than three slashes do not match and leave the TM
	 * unset.
	 */
	private static Pattern regexpTMname = Pattern.compile("(?i)^[^/]*?/[^/]*?/[^/]*?/ (.*?)$");

	/**
	 * Loads without keeping the raw LastUpdatedBy and LastUpdatedAt values or the XML param text;
	 * see the seven-argument constructor.
	 */
	public I18nFile(String p_mode, String p_file, String p_XSLT, String p_delimiter, MatchingMethod p_matchingmethod, Map<String, Pattern> p_FilterMap) throws I18ntoolException {
		this(p_mode, p_file, p_XSLT, p_delimiter, p_matchingmethod, p_FilterMap, false);
	}

	///////////////////////////////
	// Previous I18n files loading
	///////////////////////////////
	public I18nFile(String p_mode, String p_file, String p_XSLT, String p_delimiter, MatchingMethod p_matchingmethod, Map<String, Pattern> p_FilterMap, boolean p_needFull) throws I18ntoolException {
		mode			=p_mode;
		filename		=p_file;
		XSLTname		=p_XSLT;
		delimiter		=p_delimiter;
		i18nArray =new ArrayList<TranslationUnit>(75000);
		outputfiltercount =0;
		resourceFilenameCache =new HashMap<String, String>(1000);

		// One buffer reused for every multi-line block and for rebuilding Param values; each use
		// resets it with setLength(0) first.
		StringBuilder sb =new StringBuilder();

		// Only update mode reads anything. Inside, a missing file is reported on the console, and
		// every other failure is rethrown as I18ntoolException.
		if (mode.equalsIgnoreCase("update")) {
			// Numbered part suffixes come from dropping the leading digit:
			// Integer.toString(10001).substring(1) is "0001", then "0002" and so on, giving
			// name_0001, name_0002.
			int sequence =10001;
			String dataFilename ="";

			// The try also covers the RemoveDuplicate call made after whichever format was read.
			// That call always sorts the list by the matching method's key, the order the matching
			// find method needs, but purges only when the filter map has a DUPLICATE entry.
			try {
				/////////////////////
				// I18n .txt format
				/////////////////////
				if (filename.toLowerCase().endsWith(".txt")) {
					// .txt input holds one unit per line: target, a tab, then the replace text. It
					// is read in I18ntool.defaultEncoding rather than UTF-8.
					dataFilename =filename;
					inf =new BufferedReader(new InputStreamReader(new FileInputStream(dataFilename), I18ntool.defaultEncoding));
					TranslationUnit w =null;
					I18ntool.systemout.println("Reading ... " + dataFilename);

					String line =null;

					while ((line =inf.readLine()) != null) {
						int posStart =0;
						// The tab position is taken on the raw line, before any BOM is skipped, so
						// posStart and posSep index the same string.
						int posSep   =line.indexOf("\t", 0);

						// Skips leading U+FEFF marks so that the first line's target does not
						// begin with a BOM.
						for (posStart =0; posStart < line.length(); posStart++) {
							if (line.charAt(posStart) == '\uFEFF') continue;
							break;
						}

						// Each unit starts with blank statuses because .txt lines carry none.
						w =new TranslationUnit();
						w.setLeverageStatus("");
						w.setLinguistStatus("");
						w.setPreviousLinguistStatus("");

						// A line without a tab still yields a unit, with blank statuses and no
						// target or replace text set.
						if (posSep >= 0) {
							w.setTargetText(line.substring(posStart, posSep));

							// The matching data is prepared right after the target is set, as in
							// every reader branch; which of the two calls runs depends on the
							// matching method.
							if (p_matchingmethod.equals(MatchingMethod.ENHANCED))
								w.setWords();
							else w.setNormalizedtext();

							// Always true once a tab is found, so the replace is the rest of the
							// line, possibly empty: "Open\tOuvrir" gives target "Open" and replace
							// "Ouvrir", while "Open\t" gives an empty replace.
							if (posSep +1 <= line.length()) {
								w.setReplaceText(line.substring(posSep +1));
							}
						}

						// Every .txt line is added, with no filtering and no file name recorded;
						// duplicates are handled by the later RemoveDuplicate call.
						i18nArray.add(w);
					}

					inf.close();

				////////////////////
				// I18n .i18n format
				////////////////////
				} else if (filename.toLowerCase().endsWith(".i18n")) {
					// Reads the plain name if it is readable, otherwise numbered parts. With
					// a.i18n missing and a_0001.i18n and a_0002.i18n present, both parts are read
					// and the loop stops because a_0003.i18n is unreadable. If a_0001.i18n is
					// missing too, opening it throws FileNotFoundException and the constructor
					// returns with an empty list.
					do {
						dataFilename =filename;

						if (!(new File(filename).canRead())) {
							// substring drops the five characters of ".i18n" before the numbered
							// suffix and extension are appended.
							dataFilename =filename.substring(0, filename.length() -5) + "_" + Integer.toString(sequence++).substring(1) + ".i18n";
						}

						// .i18n parts are always read as UTF-8, whatever the default encoding.
						inf =new BufferedReader(new InputStreamReader(new FileInputStream(dataFilename), "UTF-8"));
						TranslationUnit w =null;
						I18ntool.systemout.println("Reading ... " + dataFilename);

						String line =null;
						// Starts true for every part and becomes false at the first File line.
						// Without File lines the part is in global format, where each Replace or
						// Replaces line closes the previous unit and opens the next one.
						boolean isGlobalFormat =true;
						String lineKey ="";
						String lineValue ="";

						while ((line =inf.readLine()) != null) {
							int posStart =0;
							// Lines have the form "Key = value": the key ends one character before
							// the first "=", which drops the space, and the value starts two
							// characters after it. "Target = Open file" gives key "Target" and
							// value "Open file"; "ID =" gives key "ID" and an empty value.
							int posSep   =line.indexOf("=", 0);

							// Skips BOMs and control characters such as a leading tab. A line
							// whose first "=" sits at or before the key start makes substring
							// throw, and that surfaces as an I18ntoolException.
							for (posStart =0; posStart < line.length(); posStart++) {
								if (line.charAt(posStart) == '\uFEFF') continue;
								if (line.charAt(posStart) <= 31) continue;
								break;
							}

							// Lines with no "=", such as the blank line close() writes after each
							// unit, keep an empty key and fall through every branch.
							lineKey ="";
							lineValue ="";

							if (posSep >= 0) {
								lineKey =line.substring(posStart, posSep -1);
								if (posSep +2 <= line.length()) lineValue =line.substring(posSep +2);
							}

							// A File line closes the unit being built. The unit is checked,
							// missing statuses become blank, and it is kept only if every FILE,
							// LSTATUS and STATUS pattern present in the map finds a match. A map
							// holding only DUPLICATE passes every unit, since all three tests are
							// then vacuous.
							if(lineKey.equals("File")) {
								isGlobalFormat =false;

								if (w != null) {
									w.check();

									// Statuses never set stay null until defaulted here, and the
									// filter below calls toString on them.
									if (w.LeverageStatus == null) w.setLeverageStatus("");
									if (w.LinguistStatus == null) w.setLinguistStatus("");
									if (w.PreviousLinguistStatus == null) w.setPreviousLinguistStatus("");

									if (p_FilterMap.isEmpty()
									|| ((!p_FilterMap.containsKey("FILE") ||
									p_FilterMap.get("FILE").matcher(w.getFilename()).find())
									&& (!p_FilterMap.containsKey("LSTATUS") ||
									p_FilterMap.get("LSTATUS").matcher(w.LinguistStatus.toString()).find())
									&& (!p_FilterMap.containsKey("STATUS") ||
									p_FilterMap.get("STATUS").matcher(w.LeverageStatus.toString()).find()))) {
										i18nArray.add(w);

										// Records the resource file name of each accepted unit for
										// existResourcefile.
										if (resourceFilenameCache.containsKey(w.getFilename()) == false) {
											resourceFilenameCache.put(w.getFilename(), "");
										}
									}
								}

								// The new unit stays open until the next File line or the end of
								// the part.
								w =new TranslationUnit();
								w.setFilename(lineValue);
								continue;

							} else if (lineKey.equals("Rule")) {
								// This and the other field keys assume that a File or Replace line
								// has already opened a unit; before that the current unit is null,
								// the call fails, and the failure surfaces as an
								// I18ntoolException.
								w.setRule(lineValue);
								continue;

							} else if (lineKey.equals("Status")) {
								w.setLeverageStatus(lineValue);
								continue;

							} else if (lineKey.equals("LStatus")) {
								// The value holds the current linguist status, optionally followed
								// by a comma and the previous one: "A,B" sets A and B, and "A"
								// sets A with a blank previous status. An empty value splits to
								// one empty string and "," splits to no elements, so both statuses
								// become blank.
								String[] s =lineValue.split(",");
								if (s.length > 0) {
									w.setLinguistStatus(s[0]);
								} else w.setLinguistStatus("");
								if (s.length > 1) {
									w.setPreviousLinguistStatus(s[1]);
								} else w.setPreviousLinguistStatus("");
								continue;

							} else if (lineKey.equals("ID")) {
								w.setID(lineValue);
								continue;

							} else if (lineKey.equals("Replace")) {
								// In global format a Replace line puts the previous unit straight
								// into the list, without check() or the filters, and starts a new
								// one. When File lines are present it only sets the replace text
								// of the open unit.
								if (w == null) {
									w =new TranslationUnit();
								} else if (isGlobalFormat) {

									if (w.LeverageStatus == null) w.setLeverageStatus("");
									if (w.LinguistStatus == null) w.setLinguistStatus("");
									if (w.PreviousLinguistStatus == null) w.setPreviousLinguistStatus("");

									i18nArray.add(w);
									w =new TranslationUnit();
								}

								w.setReplaceText(lineValue);
								continue;

							} else if (lineKey.equals("Replaces")) {
								if (w == null) {
									w =new TranslationUnit();
								} else if (isGlobalFormat) {

									if (w.LeverageStatus == null) w.setLeverageStatus("");
									if (w.LinguistStatus == null) w.setLinguistStatus("");
									if (w.PreviousLinguistStatus == null) w.setPreviousLinguistStatus("");

									i18nArray.add(w);
									w =new TranslationUnit();
								}

								sb.setLength(0);

								// Collects lines up to the delimiter, each prefixed with CRLF,
								// then drops the first CRLF, so lines "a" and "b" give "a\r\nb".
								// The delimiter must appear before the end of the file, because
								// readLine then returns null and the equals call fails.
								while (((line =inf.readLine()).equals(delimiter) == false)) {
									sb.append("\r\n");
									sb.append(line);
								}

								if (sb.length() > 0) sb.delete(0, 2);
								w.setReplaceText(sb.toString());
								continue;

							} else if (lineKey.equals("Target")) {
								w.setTargetText(lineValue);
								if (p_matchingmethod.equals(MatchingMethod.ENHANCED))
									w.setWords();
								else w.setNormalizedtext();
								continue;

							} else if (lineKey.equals("Targets")) {
								sb.setLength(0);

								// Same block reading as Replaces; the matching data is prepared
								// again from the assembled target.
								while (((line =inf.readLine()).equals(delimiter) == false)) {
									sb.append("\r\n");
									sb.append(line);
								}

								if (sb.length() > 0) sb.delete(0, 2);
								w.setTargetText(sb.toString());
								if (p_matchingmethod.equals(MatchingMethod.ENHANCED))
									w.setWords();
								else w.setNormalizedtext();
								continue;

							} else if (lineKey.equals("Reference")) {
								w.setReferenceText(lineValue);
								continue;

							} else if (lineKey.equals("References")) {
								sb.setLength(0);

								while (((line =inf.readLine()).equals(delimiter) == false)) {
									sb.append("\r\n");
									sb.append(line);
								}

								if (sb.length() > 0) sb.delete(0, 2);
								w.setReferenceText(sb.toString());
								continue;

							} else if (lineKey.equals("Memo")) {
								w.setMemoText(lineValue);
								continue;

							} else if (lineKey.equals("Memos")) {
								sb.setLength(0);

								while (((line =inf.readLine()).equals(delimiter) == false)) {
									sb.append("\r\n");
									sb.append(line);
								}

								if (sb.length() > 0) sb.delete(0, 2);
								w.setMemoText(sb.toString());
								continue;

							} else if (lineKey.equals("Param")) {
								// Parses space-separated key=value pairs whose values may be
								// double-quoted. address and an exact lowercase context go to
								// their own fields. width, encoding, padding, Mixed and other
								// casings of context, all compared ignoring case, are rebuilt into
								// the param string, and values containing spaces are quoted again;
								// every other key is dropped. "address=120 width=30 encoding="UTF
								// 8" foo=1" sets address 120 and param width=30 encoding="UTF 8".
								sb.setLength(0);

								int paramStart =0;
								int paramSep   =lineValue.indexOf("=", paramStart);

								// Skips leading spaces so the first key does not start with one.
								for (paramStart =0; paramStart < lineValue.length(); paramStart++) {
									if (lineValue.charAt(paramStart) == ' ') continue;
									break;
								}

								while (paramSep >= 0) {
									int paramEnd =0;
									String paramKey   =lineValue.substring(paramStart, paramSep);
									String paramValue ="";

									// A quoted value ends at the next quote, and paramEnd then
									// moves past that quote; an unquoted value ends at the next
									// space. Without a closing quote or a space, the value runs to
									// the end of the line.
									if (lineValue.charAt(paramSep +1) == '"') {
										paramEnd =lineValue.indexOf("\"", paramSep +2);
										if (paramEnd >= 0) {
											paramValue =lineValue.substring(paramSep +2, paramEnd++);
										} else paramValue =lineValue.substring(paramSep +2);
									} else {
										paramEnd =lineValue.indexOf(" ", paramSep +1);
										if (paramEnd >= 0) {
											paramValue =lineValue.substring(paramSep +1, paramEnd);
										} else paramValue =lineValue.substring(paramSep +1);
									}

									if (paramKey.equals("address")) {
										w.setAddress(paramValue);
									} else if (paramKey.equals("context")) {
										w.setContextID(paramValue);
									} else if (paramKey.equalsIgnoreCase("width")
									|| paramKey.equalsIgnoreCase("encoding")
									|| paramKey.equalsIgnoreCase("padding")
									|| paramKey.equalsIgnoreCase("Mixed")
									|| paramKey.equalsIgnoreCase("context")) {
										if (sb.length() > 0) sb.append(' ');
										sb.append(paramKey);
										sb.append('=');
										if (paramValue.contains(" ")) {
											sb.append("\"" + paramValue + "\"");
										} else {
											sb.append(paramValue);
										}
									}

									// Moves to the next "=" after the current one and starts the
									// next key just after the end of this value, which skips the
									// separating space.
									if (paramSep < lineValue.length()) {
										paramSep =lineValue.indexOf("=", paramSep +1);
										paramStart =paramEnd +1;
									} else paramSep =-1;
								}

								// The stored param holds only the kept keys, in their input order.
								w.setParam(sb.toString());
								continue;

							} else if (lineKey.equals("IParam")) {
								w.setIParam(lineValue);
								continue;

							} else if (lineKey.equals("LastUpdatedBy")) {
								Matcher matcherPMFkey =regexpPMFkey.matcher(lineValue);
								Matcher matcherTMname =regexpTMname.matcher(lineValue);

								// The raw value is kept only when the full form is requested, but
								// the key and the TM name are always extracted from it.
								if (p_needFull) w.setLUB(lineValue);

								if (matcherPMFkey.find()) {
									w.setPMFkey(matcherPMFkey.group(1));
								}

								if (matcherTMname.find()) {
									w.setTM(matcherTMname.group(1));
								}

								continue;
							} else if (lineKey.equals("LastUpdatedAt")) {
								if (p_needFull) w.setLUA(lineValue);
								continue;
							}
						}

						// Handles the last unit of the part, which no later File line will close.
						// Unlike the File branch, the previous linguist status is not defaulted
						// here. In global format this is the only unit of the part that goes
						// through check() and the filters.
						if (w != null) {
							w.check();

							if (w.LeverageStatus == null) w.setLeverageStatus("");
							if (w.LinguistStatus == null) w.setLinguistStatus("");

							if (p_FilterMap.isEmpty() || w.getFilename() == ""
							|| ((!p_FilterMap.containsKey("FILE") ||
							p_FilterMap.get("FILE").matcher(w.getFilename()).find())
							&& (!p_FilterMap.containsKey("LSTATUS") ||
							p_FilterMap.get("LSTATUS").matcher(w.LinguistStatus.toString()).find())
							&& (!p_FilterMap.containsKey("STATUS") ||
							p_FilterMap.get("STATUS").matcher(w.LeverageStatus.toString()).find()))) {
								i18nArray.add(w);

								if (resourceFilenameCache.containsKey(w.getFilename()) == false) {
									resourceFilenameCache.put(w.getFilename(), "");
								}
							}
						}

						// After closing this part, the loop continues only while numbered parts
						// are being read and the next number is readable, so a readable plain name
						// is read alone.
						inf.close();

					// Loading splitted multiple i18n files
					} while (!dataFilename.equals(filename)
					&& (new File(filename.substring(0, filename.length() -5) + "_" + Integer.toString(sequence).substring(1) + ".i18n")).canRead());

				//////////////////////
				// Global XML format
				//////////////////////
				} else {
					// XML input is first run through the transformer into a DOM, so a stylesheet
					// can map another layout onto translation-unit elements; the same transformer
					// serves every part.
					Transformer transformer;
					Document document =null;
					Element root =null;
					TransformerFactory tfactory =TransformerFactory.newInstance();
					tfactory.setAttribute("indent-number", 4);
					// An empty ACCESS_EXTERNAL_DTD value permits no protocol, so DTDs referenced
					// by the input are not fetched during the transform.
					tfactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");

					if (XSLTname != null && XSLTname.length() != 0) {
						transformer =tfactory.newTransformer(new StreamSource(XSLTname));
					} else {
						transformer =tfactory.newTransformer();
					}

					transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
					transformer.setOutputProperty(OutputKeys.INDENT, "yes");
					transformer.setOutputProperty(OutputKeys.METHOD, "xml");

					// Same part logic as for .i18n, but the extension is kept: with tm.xml
					// unreadable, tm_0001.xml, tm_0002.xml and so on are read. If the first
					// numbered part is unreadable too, a message is printed and the constructor
					// returns with an empty list and without calling RemoveDuplicate.
					do {
						dataFilename =filename;

						if (!(new File(filename).canRead())) {
							dataFilename =filename.substring(0, filename.lastIndexOf("."))
							+ "_" + Integer.toString(sequence++).substring(1)
							+ filename.substring(filename.lastIndexOf("."));
							if (!(new File(dataFilename)).canRead()) {
								I18ntool.systemout.println("\nThe specified file (" + filename + ") does not exist.\n");
								return;
							}
						}

						DOMResult result =new DOMResult();
						File f =new File(dataFilename);
						// Each part goes from the file straight into a DOMResult, so what is
						// parsed below is the stylesheet's output, not the raw file.
						transformer.transform(new StreamSource(f), result);
						document =(Document)(result.getNode());
						root =document.getDocumentElement();
						TranslationUnit w =null;

						I18ntool.systemout.println("Reading ... " + dataFilename);

						// getElementsByTagName searches all descendants, so units may sit at any
						// depth below the root, and each field below comes from the unit's first
						// matching descendant.
						NodeList list =root.getElementsByTagName("translation-unit");

						for (int i =0; i < list.getLength(); i++) {
							w =new TranslationUnit();
							Element translationElement =(Element)list.item(i);

							// <file>
							try {
								// Each field is read in its own try. A missing element (item(0) is
								// null) or an empty one (no first child) throws
								// NullPointerException, which leaves that field at its default and
								// moves on to the next.
								w.setFilename(translationElement.getElementsByTagName("file").item(0).getFirstChild().getNodeValue());
							} catch (NullPointerException ex) {}

							// <rule>
							try {
								Element ruleElement =(Element)translationElement.getElementsByTagName("rule").item(0);
								String value =ruleElement.getFirstChild().getNodeValue();
								// Reassembled as text#sequence, the shape of the .i18n Rule line,
								// from the element text and the sequence attribute that close()
								// writes.
								w.setRule(value + "#" + ruleElement.getAttribute("sequence"));
							} catch (NullPointerException ex) {}

							// <status>
							try {
								w.setLeverageStatus(translationElement.getElementsByTagName("status").item(0).getFirstChild().getNodeValue());
							} catch (NullPointerException ex) {
								w.setLeverageStatus("");
							}

							// <lstatus>
							try {
								// Split like the .i18n LStatus value. When the element is missing
								// only the current status is reset; the previous one is defaulted
								// after check().
								String[] s =translationElement.getElementsByTagName("lstatus").item(0).getFirstChild().getNodeValue().split(",");
								if (s.length > 0) {
									w.setLinguistStatus(s[0]);
								} else w.setLinguistStatus("");
								if (s.length > 1) {
									w.setPreviousLinguistStatus(s[1]);
								} else w.setPreviousLinguistStatus("");
							} catch (NullPointerException ex) {
								w.setLinguistStatus("");
							}

							// <id>
							try {
								w.setID(translationElement.getElementsByTagName("id").item(0).getFirstChild().getNodeValue());
							} catch (NullPointerException ex) {}

							// search address, context and param
							try {
								// param is parsed only for the full form. The address and context
								// matches are cut out together with their surrounding whitespace,
								// and the rest becomes the param: "address=120 context=7 width=30"
								// sets address 120, context 7 and param "width=30".
								if (p_needFull) {
									String param =translationElement.getElementsByTagName("param").item(0).getFirstChild().getNodeValue();
									Matcher matcherAddress =regexpAddress.matcher(param);

									if (matcherAddress.find()) {
										w.setAddress(matcherAddress.group(1));
										param = (matcherAddress.start(0) > 0 ?
										param.substring(0, matcherAddress.start(0)) : "") +
										(matcherAddress.end(0) < param.length() ?
										param.substring(matcherAddress.end(0)) : "");
									}

									Matcher matcherContextID =regexpContextID.matcher(param);

									if (matcherContextID.find()) {
										w.setContextID(matcherContextID.group(1));
										param = (matcherContextID.start(0) > 0 ?
										param.substring(0, matcherContextID.start(0)) : "") +
										(matcherContextID.end(0) < param.length() ?
										param.substring(matcherContextID.end(0)) : "");
									}

									w.setParam(param);
								}
							} catch (NullPointerException ex) {}

							// <iparam>
							try {
								w.setIParam(translationElement.getElementsByTagName("iparam").item(0).getFirstChild().getNodeValue());
							} catch (NullPointerException ex) {}

							// <lastupdatedby>
							try {
								// Same key and TM extraction as the .i18n LastUpdatedBy line.
								Matcher matcherPMFkey =regexpPMFkey.matcher(translationElement.getElementsByTagName("lastupdatedby").item(0).getFirstChild().getNodeValue());
								Matcher matcherTMname =regexpTMname.matcher(translationElement.getElementsByTagName("lastupdatedby").item(0).getFirstChild().getNodeValue());

								if (p_needFull)
									w.setLUB(translationElement.getElementsByTagName("lastupdatedby").item(0).getFirstChild().getNodeValue());

								if (matcherPMFkey.find()) {
									w.setPMFkey(matcherPMFkey.group(1));
								}

								if (matcherTMname.find()) {
									w.setTM(matcherTMname.group(1));
								}
							} catch (NullPointerException ex) {}

							// <lastupdatedat>
							try {
								if (p_needFull) {
									w.setLUA(translationElement.getElementsByTagName("lastupdatedat").item(0).getFirstChild().getNodeValue());
								}
							} catch (NullPointerException ex) {}

							// <replace>
							try {
								w.setReplaceText(translationElement.getElementsByTagName("replace").item(0).getFirstChild().getNodeValue());
							} catch (NullPointerException ex) {}

							// <target>
							try {
								w.setTargetText(translationElement.getElementsByTagName("target").item(0).getFirstChild().getNodeValue());
								if (p_matchingmethod.equals(MatchingMethod.ENHANCED))
									w.setWords();
								else w.setNormalizedtext();
							} catch (NullPointerException ex) {}

							// <reference>
							try {
								w.setReferenceText(translationElement.getElementsByTagName("reference").item(0).getFirstChild().getNodeValue());
							} catch (NullPointerException ex) {}

							// <memo>
							try {
								w.setMemoText(translationElement.getElementsByTagName("memo").item(0).getFirstChild().getNodeValue());
							} catch (NullPointerException ex) {}

							// check() runs before the status defaults and the filters, in the same
							// order as in the .i18n reader.
							w.check();

							if (w.LeverageStatus == null) w.setLeverageStatus("");
							if (w.LinguistStatus == null) w.setLinguistStatus("");
							if (w.PreviousLinguistStatus == null) w.setPreviousLinguistStatus("");

							// Skips the unit as soon as one present FILE, LSTATUS or STATUS
							// pattern finds no match, the same rule the .i18n reader applies.
							if (!p_FilterMap.isEmpty()) {
								if (p_FilterMap.containsKey("FILE") &&
								!p_FilterMap.get("FILE").matcher(w.getFilename()).find()) continue;
								if (p_FilterMap.containsKey("LSTATUS") &&
								!p_FilterMap.get("LSTATUS").matcher(w.LinguistStatus.toString()).find()) continue;
								if (p_FilterMap.containsKey("STATUS") &&
								!p_FilterMap.get("STATUS").matcher(w.LeverageStatus.toString()).find()) continue;
							}

							i18nArray.add(w);

							if (resourceFilenameCache.containsKey(w.getFilename()) == false) {
								resourceFilenameCache.put(w.getFilename(), "");
							}
						}

					// Loading split multiple global XML files
					} while (!dataFilename.equals(filename)
					&& (new File(filename.substring(0, filename.lastIndexOf("."))
					+ "_" + Integer.toString(sequence).substring(1)
					+ filename.substring(filename.lastIndexOf("."))).canRead()));
				}

				//////////////////////////////
				// Duplicates removal process
				//////////////////////////////
				RemoveDuplicate(p_matchingmethod, p_FilterMap);

			} catch (FileNotFoundException ex) {
				// A missing file prints this message and keeps whatever was loaded before it,
				// without RemoveDuplicate.
				I18ntool.systemout.println("\nThe specified file (" + filename + ") does not exist.\n");
				return;
			} catch (Exception ex) {
				// Any other failure, including the format errors noted above, is rethrown with
				// code -1 and the exception's message.
				throw new I18ntoolException(-1, ex.getMessage());
			}
		}
	}

	////////////////////////
	// Write to i18n output
	////////////////////////
	public void close(MatchingMethod ml, Map<String, Pattern> FilterMap) {
		// Only extract mode writes. The TMX and TXT writers return as soon as they finish; the XML
		// and .i18n writers fall through to the final Done.
		if (mode.equalsIgnoreCase("extract")) {
			int sequence =10001;
			// Counters for splitting. linguistWordcount counts words toward the part limit, and
			// wholeWordcount counts all words written to the current part. adjustWordcount is a
			// running correction of the limit, and remainWordcount holds the countable words not
			// yet closed into a part.
			int linguistWordcount =0;
			int wholeWordcount =0;
			int adjustWordcount =0;
			int remainWordcount =0;

			PrintWriter outf =null;
			String dataFilename ="";

			try {
				File f =new File(filename);

				// Creates missing parent directories so that the output stream can be opened.
				if (f.getParentFile() != null) {
					File newDir =new File(f.getParentFile().getAbsolutePath());
					if (!newDir.exists()) newDir.mkdirs();
				}

				// Clears a read-only flag so an existing output file can be overwritten.
				if (f.exists()) f.setWritable(true);

				// With no units, an empty file is created or truncated under the plain name and
				// nothing else is written, even for split output.
				if (i18nArray.size() == 0) {				
					outf =new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8")));
					outf.close();
					I18ntool.systemout.println("Generating ... " + filename);
					I18ntool.systemout.println("Done.");
					return;
				}

				// GLOBAL output is refined first: multi-sentence units are split, markup is
				// stripped, and untranslated and dirty units are flagged. RemoveDuplicateUnits
				// then removes every flagged unit along with its own duplicates. Sentence
				// splitting therefore runs on text that still contains markup.
				if (I18ntool.tmformat == I18ntool.TMFORMAT.GLOBAL) {
					SplitSentence();
					RemoveSpecialCharacters();
					untranslatedcount =RemoveUntranslatedUnits();
					dirtycount =RemoveDirtyUnits();
					duplicatecount =RemoveDuplicateUnits();

				} else {
					// I18nDisassembly RemoveWords and NonAmbiguous set
					if (FilterMap.containsKey("DUPLICATE")) {
						// The DUPLICATE pattern is tested against fixed words in order. A pattern
						// "AMBIGUOUS2" fails on "AMBIGUOUS" and "AMBIGUOUS1" and matches
						// "AMBIGUOUS2", giving RemoveWords(2, 2), while a pattern "AMBIGUOUS"
						// passes the first test and keeps one-word units. Any other pattern falls
						// through to RemoveDuplicate.
						if (FilterMap.get("DUPLICATE").matcher("AMBIGUOUS").find()) {
							RemoveWords(1, 1);
							RemoveNonAmbiguousUnits();
						} else if (FilterMap.get("DUPLICATE").matcher("AMBIGUOUS1").find()) {
							RemoveWords(1, 1);
							RemoveNonAmbiguousUnits();
						} else if (FilterMap.get("DUPLICATE").matcher("AMBIGUOUS2").find()) {
							RemoveWords(2, 2);
							RemoveNonAmbiguousUnits();
						} else if (FilterMap.get("DUPLICATE").matcher("AMBIGUOUS3").find()) {
							RemoveWords(3, 3);
							RemoveNonAmbiguousUnits();
						} else RemoveDuplicate(ml, FilterMap);
					}

					// The output order decides how parts are cut. Splitting by resource sorts by
					// resource file, workload splits sort by target and then linguist status so
					// that equal targets sit together, and all other cases sort by file and
					// address.
					if (I18ntool.isSplitByResource) { sortByFile(); }
					else if (I18ntool.isSplitByLinguistWorkload) { sortByLinguistStatus(); }
					else { sortByAddress(); }

					// Pre-pass for splitting into a given number of parts: it sums the countable
					// words and turns I18ntool.splitLimit from a part count into words per part by
					// ceiling division. 1000 words and a limit of 3 give (1000 + 2) / 3 = 334. The
					// result is written back to the shared I18ntool field.
					if (I18ntool.splitLimit > 0 && I18ntool.isSplitByFile) {
						for (int i =0; i < i18nArray.size(); i++) {
							TranslationUnit iTU =i18nArray.get(i);

							// In workload mode only units whose linguist status is one of the four
							// listed count. A run of adjacent units with the same target reference
							// counts once, at its last unit, and the last unit of the list is
							// compared with a fresh TranslationUnit.
							if (I18ntool.isSplitByLinguistWorkload) {
								TranslationUnit nTU =null;

								if (i < (i18nArray.size() -1)) {
									nTU =i18nArray.get(i +1);
								} else nTU =new TranslationUnit();

								if (iTU.getTargetText() != nTU.getTargetText()
								&& (iTU.LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.nn_FOR_REVIEW
								|| iTU.LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.UNTRANSLATED
								|| iTU.LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.MTed
								|| iTU.LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.BLANK)) {
									remainWordcount +=iTU.getWC();
								}
							} else remainWordcount +=iTU.getWC();
						}

						I18ntool.splitLimit =(remainWordcount + I18ntool.splitLimit -1) / I18ntool.splitLimit;
					}
				}

				//////////////////////
				// Global TMX format
				//////////////////////
				if (filename.toLowerCase().endsWith(".tmx")) {
					// TMX output ignores splitting and writes one file, with the en-US source
					// segment first and the I18ntool.i18nMapping language second.
					outf =new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8")));
					outf.printf("<?xml version='1.0' encoding='%s' ?>\r\n", "UTF-8");
					outf.printf("<tmx version='1.4'>\r\n");
					outf.printf("\t<header creationtool='i18ntool' creationtoolversion='%s' segtype='sentence' o-tmf='' adminlang='en-US' srclang='en-US' datatype='plaintext'></header>\r\n", I18ntool.version);
					outf.printf("\t<body>\r\n");

					for (int i =0; i < i18nArray.size(); i++) {
						// Filtered-out units are skipped and counted in outputfiltercount, so
						// size() later excludes them.
						if (!FilterMap.isEmpty()) {
							if ((
							FilterMap.containsKey("FILE") &&
							!FilterMap.get("FILE").matcher(i18nArray.get(i).getFilename()).find())
							|| (FilterMap.containsKey("LSTATUS") &&
							!FilterMap.get("LSTATUS").matcher(i18nArray.get(i).LinguistStatus.toString()).find())
							|| (FilterMap.containsKey("STATUS") &&
							!FilterMap.get("STATUS").matcher(i18nArray.get(i).LeverageStatus.toString()).find())
							) {
								outputfiltercount++;
								continue;
							}
						}

						// tuid is the list position plus one, so skipped units leave gaps in the
						// numbering.
						outf.printf("\t\t<tu tuid='%s'>\r\n", (i +1));
						outf.printf("\t\t\t<tuv xml:lang='en-US'>\r\n");
						// "&" is escaped first so the entities added by the later replacements are
						// not escaped again. "a<b" becomes "a&lt;b", not "a&amp;lt;b".
						outf.printf("\t\t\t\t<seg>%s</seg>\r\n", i18nArray.get(i).getTargetText()
							.replaceAll("&", "&amp;")
							.replaceAll(">", "&gt;")
							.replaceAll("<", "&lt;")
							.replaceAll("'", "&apos;")
							.replaceAll("\"", "&quot;"));
						outf.printf("\t\t\t</tuv>\r\n");
						outf.printf("\t\t\t<tuv xml:lang='%s'>\r\n", I18ntool.i18nMapping);
						outf.printf("\t\t\t\t<seg>%s</seg>\r\n", i18nArray.get(i).getReplaceText()
							.replaceAll("&", "&amp;")
							.replaceAll(">", "&gt;")
							.replaceAll("<", "&lt;")
							.replaceAll("'", "&apos;")
							.replaceAll("\"", "&quot;"));
						outf.printf("\t\t\t</tuv>\r\n");
						outf.printf("\t\t</tu>\r\n");
					}

					outf.printf("\t</body>\r\n");
					outf.printf("</tmx>\r\n");
					outf.close();
					I18ntool.systemout.println("Generating ... " + filename);
					I18ntool.systemout.println("Done.");
					return;

				//////////////////////
				// Global TXT format
				//////////////////////
				} else if (filename.toLowerCase().endsWith(".txt")) {
					outf =new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filename), "UTF-8")));

					for (int i =0; i < i18nArray.size(); i++) {
						if (!FilterMap.isEmpty()) {
							if ((FilterMap.containsKey("FILE") &&
							!FilterMap.get("FILE").matcher(i18nArray.get(i).getFilename()).find())
							|| (FilterMap.containsKey("LSTATUS") &&
							!FilterMap.get("LSTATUS").matcher(i18nArray.get(i).LinguistStatus.toString()).find())
							|| (FilterMap.containsKey("STATUS") &&
							!FilterMap.get("STATUS").matcher(i18nArray.get(i).LeverageStatus.toString()).find())
							) {
								outputfiltercount++;
								continue;
							}
						}

						// Tabs and CRLF pairs become spaces, so each unit stays on one line with a
						// single tab between target and replace; a lone LF is not matched by the
						// pattern.
						outf.printf("%s\t%s\r\n",
							i18nArray.get(i).getTargetText().replaceAll("\t|\r\n"," "),
							i18nArray.get(i).getReplaceText().replaceAll("\t|\r\n"," "));
					}

					outf.close();
					I18ntool.systemout.println("Generating ... " + filename);
					I18ntool.systemout.println("Done.");
					return;

				//////////////////////
				// Global XML format
				//////////////////////
				} else if (!filename.toLowerCase().endsWith(".i18n")) {
					// Every extension other than .tmx, .txt and .i18n is written as XML through
					// the transformer, optionally split into numbered parts.
					Transformer transformer;
					Document document =null;
					Element root =null;

					TransformerFactory tfactory =TransformerFactory.newInstance();
					tfactory.setAttribute("indent-number", 4);

					if (XSLTname != null && XSLTname.length() != 0) {
						transformer =tfactory.newTransformer(new StreamSource(XSLTname));
					} else {
						transformer =tfactory.newTransformer();
					}

					transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
					transformer.setOutputProperty(OutputKeys.INDENT, "yes");
					transformer.setOutputProperty(OutputKeys.METHOD, "xml");

					// nTU is the next unit, or a fresh one after the last, and is used to count a
					// run of equal targets once in workload mode.
					for (int i =0; i < i18nArray.size(); i++) {
						TranslationUnit iTU =i18nArray.get(i);
						TranslationUnit nTU =null;

						if (i < (i18nArray.size() -1)) {
							nTU =i18nArray.get(i +1);
						} else nTU =new TranslationUnit();

						if (!FilterMap.isEmpty()) {
							if ((FilterMap.containsKey("FILE") &&
							!FilterMap.get("FILE").matcher(i18nArray.get(i).getFilename()).find())
							|| (FilterMap.containsKey("LSTATUS") &&
							!FilterMap.get("LSTATUS").matcher(i18nArray.get(i).LinguistStatus.toString()).find())
							|| (FilterMap.containsKey("STATUS") &&
							!FilterMap.get("STATUS").matcher(i18nArray.get(i).LeverageStatus.toString()).find())
							) {
								outputfiltercount++;
								continue;
							}
						}

						// A part is opened on the first unit written after the previous part
						// closed. With splitting, four characters are dropped from the name, so
						// out.xml becomes out_0001.xml, and each part gets a new document with an
						// i18ntool root.
						if (outf == null) {

							if (I18ntool.splitLimit > 0) {
								dataFilename =filename.substring(0, filename.length() -4) + "_" + Integer.toString(sequence++).substring(1) + ".xml";
							} else dataFilename =filename;

							File fDataFile =new File(dataFilename);
							if (fDataFile.exists()) fDataFile.setWritable(true);
							outf =new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataFilename), "UTF-8")));

							DocumentBuilderFactory dbfactory =DocumentBuilderFactory.newInstance();
							DocumentBuilder docbuilder =dbfactory.newDocumentBuilder();
							document =docbuilder.newDocument();
							root =document.createElement("i18ntool");
							document.appendChild(root);
						}

						Element transunit =document.createElement("translation-unit");
						root.appendChild(transunit);

						// Only non-GLOBAL formats carry file, rule, status, lstatus and id; GLOBAL
						// units hold just replace and target.
						if (I18ntool.tmformat != I18ntool.TMFORMAT.GLOBAL) {
							Element file =document.createElement("file");
							transunit.appendChild(file);
							Text t =document.createTextNode(i18nArray.get(i).getFilename());
							file.appendChild(t);
							Element rule =document.createElement("rule");
							rule.setAttribute("sequence", Integer.toString(i18nArray.get(i).getSeq()));
							transunit.appendChild(rule);
							t =document.createTextNode(i18nArray.get(i).getNoseqRule());
							rule.appendChild(t);
							Element status =document.createElement("status");
							transunit.appendChild(status);
							t =document.createTextNode(i18nArray.get(i).LeverageStatus.toString());
							status.appendChild(t);
							Element lstatus =document.createElement("lstatus");
							transunit.appendChild(lstatus);
							// The previous linguist status is appended after a comma only when it
							// is set and not BLANK, the form that both readers split back.
							if (i18nArray.get(i).PreviousLinguistStatus == null
							|| i18nArray.get(i).PreviousLinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.BLANK) {
								t =document.createTextNode(i18nArray.get(i).LinguistStatus.toString());
							} else t =document.createTextNode(i18nArray.get(i).LinguistStatus.toString()
								+ "," + i18nArray.get(i).PreviousLinguistStatus.toString());
							lstatus.appendChild(t);
							Element id =document.createElement("id");
							transunit.appendChild(id);
							t =document.createTextNode(i18nArray.get(i).getID());
							id.appendChild(t);
						}

						Element replace =document.createElement("replace");
						transunit.appendChild(replace);
						Text t =document.createTextNode(i18nArray.get(i).getReplaceText());
						replace.appendChild(t);
						Element target =document.createElement("target");
						transunit.appendChild(target);
						t =document.createTextNode(i18nArray.get(i).getTargetText());
						target.appendChild(t);

						if (I18ntool.tmformat != I18ntool.TMFORMAT.GLOBAL) {
							// Reference, memo and iparam text is written only for PROJECT and DROP
							// formats; other formats get these elements empty.
							if (I18ntool.tmformat == I18ntool.TMFORMAT.PROJECT || I18ntool.tmformat == I18ntool.TMFORMAT.DROP) {
								Element reference =document.createElement("reference");
								transunit.appendChild(reference);
								t =document.createTextNode(i18nArray.get(i).getReferenceText());
								reference.appendChild(t);
								Element memo =document.createElement("memo");
								transunit.appendChild(memo);
								t =document.createTextNode(i18nArray.get(i).getMemoText());
								memo.appendChild(t);
							} else {
								Element reference =document.createElement("reference");
								transunit.appendChild(reference);
								Element memo =document.createElement("memo");
								transunit.appendChild(memo);
							}

							Element param =document.createElement("param");
							transunit.appendChild(param);
							t =document.createTextNode(
							(i18nArray.get(i).getAddress() > 0 ? "address=" + i18nArray.get(i).getAddress() : "")
							+ (i18nArray.get(i).getLine() > 0 ? " line=" + i18nArray.get(i).getLine() : "")
							+ (i18nArray.get(i).getContextID().length() > 0 ? " context=" + i18nArray.get(i).getContextID() : "")
							+ (i18nArray.get(i).getParam().length() > 0 ? (i18nArray.get(i).getAddress() + i18nArray.get(i).getContextID().length() > 0 ? " " : "") + i18nArray.get(i).getParam() : ""));
							param.appendChild(t);

							if (I18ntool.tmformat == I18ntool.TMFORMAT.PROJECT || I18ntool.tmformat == I18ntool.TMFORMAT.DROP) {
								Element iparam =document.createElement("iparam");
								transunit.appendChild(iparam);
								t =document.createTextNode(i18nArray.get(i).getIParam());
								iparam.appendChild(t);
							} else {
								Element iparam =document.createElement("iparam");
								transunit.appendChild(iparam);
							}

							Element lastupdatedby =document.createElement("lastupdatedby");
							transunit.appendChild(lastupdatedby);

							// Without a stored value, a new one is composed from the key, tool
							// version, host and TM name, in the form that regexpPMFkey and
							// regexpTMname read back.
							if (i18nArray.get(i).getLUB().length() == 0) {
								t =document.createTextNode(i18nArray.get(i).getPMFkey() + " / i18ntool v" + I18ntool.version + " / " + I18ntool.hostname + " / " + i18nArray.get(i).getTM());
							} else t =document.createTextNode(i18nArray.get(i).getLUB());
							lastupdatedby.appendChild(t);
							Element lastupdatedat =document.createElement("lastupdatedat");
							transunit.appendChild(lastupdatedat);

							// Without a stored value, the current run time is written.
							if (i18nArray.get(i).getLUA().length() == 0) {
								t =document.createTextNode(I18ntool.currentTime);
							} else t =document.createTextNode(i18nArray.get(i).getLUA());
							lastupdatedat.appendChild(t);
						}

						// Counts the unit toward the current part; the workload rule matches the
						// pre-pass, so the limit and the running totals count the same words.
						if (I18ntool.splitLimit > 0) {
							wholeWordcount +=i18nArray.get(i).getWC();

							if (I18ntool.isSplitByLinguistWorkload) {
								if (iTU.getTargetText() != nTU.getTargetText()
								&& (iTU.LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.nn_FOR_REVIEW
								|| iTU.LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.UNTRANSLATED
								|| iTU.LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.MTed
								|| iTU.LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.BLANK)) {
									linguistWordcount +=i18nArray.get(i).getWC();
								}
							} else linguistWordcount +=i18nArray.get(i).getWC();
						}

						if (I18ntool.splitLimit > 0) {
							// Split by file closes a part once its countable words reach the limit
							// plus the correction, unless that part would take all remaining
							// words. The overshoot is subtracted for the next part: with a limit
							// of 334 and a part closing at 350, the correction becomes -16, so the
							// next part closes at 318 words.
							if (I18ntool.isSplitByFile) {
								if (linguistWordcount >= (I18ntool.splitLimit +adjustWordcount)
								&& linguistWordcount < remainWordcount) {
									I18ntool.systemout.println("Generating ... " + dataFilename + " (" + linguistWordcount + " / " + wholeWordcount + " words)");
									// The DOM is serialized only when a part closes; setting outf
									// to null makes the next written unit open a new part.
									transformer.transform(new DOMSource(document), new StreamResult(outf));
									outf.close();
									outf =null;

									if (I18ntool.isSplitByFile) {
										adjustWordcount -=(linguistWordcount - I18ntool.splitLimit);
									}

									remainWordcount -=linguistWordcount;
									linguistWordcount =0;
									wholeWordcount =0;
								}
							} else {
								// In this case splitLimit is a plain word count, and each part
								// closes as soon as it reaches it, with no correction.
								if (linguistWordcount >= (I18ntool.splitLimit +adjustWordcount)) {
									I18ntool.systemout.println("Generating ... " + dataFilename + " (" + linguistWordcount + " / " + wholeWordcount + " words)");
									transformer.transform(new DOMSource(document), new StreamResult(outf));
									outf.close();
									outf =null;
									linguistWordcount =0;
									wholeWordcount =0;
								}
							}
						}
					}

					// size() is the unit count minus filtered units. When it is zero no part was
					// opened, so the plain name is opened to receive the final write.
					if (size() == 0) {
						dataFilename =filename; // special case for zero data in current output XML file
						outf =new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataFilename), "UTF-8")));
					}

					// With splitting, the last open part is written and the plain name is then
					// deleted, so only numbered parts remain; this also deletes the plain file
					// opened for the empty case above.
					if (I18ntool.splitLimit > 0) {
						if (outf != null) {
							I18ntool.systemout.println("Generating ... " + dataFilename + " (" + linguistWordcount + " / " + wholeWordcount + " words)");
							transformer.transform(new DOMSource(document), new StreamResult(outf));
							outf.close();
						}
						// remove .xml
						File remfile =new File(filename);
						if (remfile.delete()) I18ntool.systemout.println("Deleting ... " + filename);
					} else {
						I18ntool.systemout.println("Generating ... " + dataFilename);
						transformer.transform(new DOMSource(document), new StreamResult(outf));
						outf.close();
					}

					// clean the remaining of old xml files
					while (true) {
						// Deletes numbered parts past the last one written until a delete fails.
						// If _0001 to _0003 were written and _0004 and _0005 remain from earlier
						// output, both are deleted and the loop stops at _0006. Without splitting,
						// deletion starts at _0001.
						File remfile =new File(filename.substring(0, filename.length() -4) + "_" + Integer.toString(sequence++).substring(1) + ".xml");
						if (remfile.delete()) {
							I18ntool.systemout.println("Deleting ... " + filename.substring(0, filename.length() -4) + "_" + Integer.toString(sequence -1).substring(1) + ".xml");
							continue;
						} else break;
					}

				//////////////////////
				// Global I18n format
				//////////////////////
				} else {
					// .i18n output uses the same loop as the XML writer, but each unit is printed
					// as Key = value lines as soon as it is reached.
					for (int i =0; i < i18nArray.size(); i++) {
						TranslationUnit iTU =i18nArray.get(i);
						TranslationUnit nTU =null;

						if (i < (i18nArray.size() -1)) {
							nTU =i18nArray.get(i +1);
						} else nTU =new TranslationUnit();

						if (!FilterMap.isEmpty()) {
							if ((FilterMap.containsKey("FILE") &&
							!FilterMap.get("FILE").matcher(i18nArray.get(i).getFilename()).find())
							|| (FilterMap.containsKey("LSTATUS") &&
							!FilterMap.get("LSTATUS").matcher(i18nArray.get(i).LinguistStatus.toString()).find())
							|| (FilterMap.containsKey("STATUS") &&
							!FilterMap.get("STATUS").matcher(i18nArray.get(i).LeverageStatus.toString()).find())
							) {
								outputfiltercount++;
								continue;
							}
						}

						if (outf == null) {

							if (I18ntool.splitLimit > 0) {
								// Five characters are dropped for ".i18n", so out.i18n becomes
								// out_0001.i18n.
								dataFilename =filename.substring(0, filename.length() -5) + "_" + Integer.toString(sequence++).substring(1) + ".i18n";
							} else dataFilename =filename;

							File fDataFile =new File(dataFilename);
							if (fDataFile.exists()) fDataFile.setWritable(true);
							outf =new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataFilename), "UTF-8")));

							// Each part starts with a BOM when the BOM option is "enable"; the
							// .i18n reader skips it.
							if (I18ntool.cmdBOM.equalsIgnoreCase("enable")) outf.print("\uFEFF");
						}

						// File comes first because the reader closes the previous unit and opens a
						// new one on that key. In GLOBAL format Replace must come before Target,
						// since the reader starts a new unit at each Replace line.
						if (I18ntool.tmformat != I18ntool.TMFORMAT.GLOBAL) {
							outf.println("File = " + i18nArray.get(i).getFilename());
							// Written as rule#seq, the same text the XML writer splits into the
							// rule element and its sequence attribute.
							outf.println("Rule = " + i18nArray.get(i).getNoseqRule() + "#" + i18nArray.get(i).getSeq());
							outf.println("Status = " + i18nArray.get(i).LeverageStatus.toString());
							if (i18nArray.get(i).PreviousLinguistStatus == null
							|| i18nArray.get(i).PreviousLinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.BLANK) {
								outf.println("LStatus = " + i18nArray.get(i).LinguistStatus.toString());
							} else outf.println("LStatus = " + i18nArray.get(i).LinguistStatus.toString()
								+ "," + i18nArray.get(i).PreviousLinguistStatus.toString());
							outf.println("ID = " + i18nArray.get(i).getID());
						}

						// Text whose first newline comes after its first character goes into a
						// block ended by the delimiter line; text whose first newline is at index
						// 0 stays on a single line.
						if (i18nArray.get(i).getReplaceText().indexOf("\n") > 0) {
							// "Replaces =" has no value, so the reader sees the key "Replaces" and
							// then collects the following lines.
							outf.println("Replaces =");
							outf.println(i18nArray.get(i).getReplaceText());
							outf.println(delimiter);
						} else outf.println("Replace = " + i18nArray.get(i).getReplaceText());

						if (i18nArray.get(i).getTargetText().indexOf("\n") > 0) {
							outf.println("Targets =");
							outf.println(i18nArray.get(i).getTargetText());
							outf.println(delimiter);
						} else outf.println("Target = " + i18nArray.get(i).getTargetText());

						if (I18ntool.tmformat != I18ntool.TMFORMAT.GLOBAL) {
							if (I18ntool.tmformat == I18ntool.TMFORMAT.PROJECT || I18ntool.tmformat == I18ntool.TMFORMAT.DROP) {
								if (i18nArray.get(i).getReferenceText().indexOf("\n") > 0) {
									outf.println("References =");
									outf.println(i18nArray.get(i).getReferenceText());
									outf.println(delimiter);
								} else outf.println("Reference = " + i18nArray.get(i).getReferenceText());

								if (i18nArray.get(i).getMemoText().indexOf("\n") > 0) {
									outf.println("Memos =");
									outf.println(i18nArray.get(i).getMemoText());
									outf.println(delimiter);
								} else outf.println("Memo = " + i18nArray.get(i).getMemoText());
							} else {
								outf.println("Reference = ");
								outf.println("Memo = ");
							}

							outf.println("Param = " +
							(i18nArray.get(i).getAddress() > 0 ? "address=" + i18nArray.get(i).getAddress() : "")
							+ (i18nArray.get(i).getLine() > 0 ? " line=" + i18nArray.get(i).getLine() : "")
							+ (i18nArray.get(i).getContextID().length() > 0 ? " context=" + i18nArray.get(i).getContextID() : "")
							+ (i18nArray.get(i).getParam().length() > 0 ? (i18nArray.get(i).getAddress() + i18nArray.get(i).getContextID().length() > 0 ? " " : "") + i18nArray.get(i).getParam() : ""));

							if (I18ntool.tmformat == I18ntool.TMFORMAT.PROJECT || I18ntool.tmformat == I18ntool.TMFORMAT.DROP) {
								outf.println("IParam = " + i18nArray.get(i).getIParam());
							} else outf.println("IParam = ");

							if (i18nArray.get(i).getLUB().length() == 0) {
								outf.println("LastUpdatedBy = " + i18nArray.get(i).getPMFkey() + " / i18ntool v" + I18ntool.version + " / " + I18ntool.hostname + " / " + i18nArray.get(i).getTM());
							} else outf.println("LastUpdatedBy = " + i18nArray.get(i).getLUB());

							if (i18nArray.get(i).getLUA().length() == 0) {
								outf.println("LastUpdatedAt = " + I18ntool.currentTime);
							} else outf.println("LastUpdatedAt = " + i18nArray.get(i).getLUA());
						}

						if (I18ntool.splitLimit > 0) {
							wholeWordcount +=i18nArray.get(i).getWC();

							if (I18ntool.isSplitByLinguistWorkload) {
								if (iTU.getTargetText() != nTU.getTargetText()
								&& (iTU.LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.nn_FOR_REVIEW
								|| iTU.LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.UNTRANSLATED
								|| iTU.LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.MTed
								|| iTU.LinguistStatus.lstatus == TranslationUnitLStatus.LSTATUS.BLANK)) {
									linguistWordcount +=i18nArray.get(i).getWC();
								}
							} else linguistWordcount +=i18nArray.get(i).getWC();
						}

						// Blank separator line; the reader passes over lines that have no "=".
						outf.println();

						if (I18ntool.splitLimit > 0) {
							// Split by resource ignores the word limit and closes the part
							// whenever the next unit's file name differs ignoring case, so with
							// the order from sortByFile each part holds one resource file.
							if (I18ntool.isSplitByResource) {
								if (!iTU.getFilename().equalsIgnoreCase(nTU.getFilename())) {
									I18ntool.systemout.println("Generating ... " + dataFilename + " (" + linguistWordcount + " / " + wholeWordcount + " words)");
									outf.close();
									outf =null;
									linguistWordcount =0;
									wholeWordcount =0;
								}
							} else if (I18ntool.isSplitByFile) {
								// Same word-limit and correction rules as the XML writer.
								if (linguistWordcount >= (I18ntool.splitLimit +adjustWordcount)
								&& linguistWordcount < remainWordcount) {
									I18ntool.systemout.println("Generating ... " + dataFilename + " (" + linguistWordcount + " / " + wholeWordcount + " words)");
									outf.close();
									outf =null;

									if (I18ntool.isSplitByFile) {
										adjustWordcount -=(linguistWordcount - I18ntool.splitLimit);
									}

									remainWordcount -=linguistWordcount;
									linguistWordcount =0;
									wholeWordcount =0;
								}
							} else {
								if (linguistWordcount >= (I18ntool.splitLimit +adjustWordcount)) {
									I18ntool.systemout.println("Generating ... " + dataFilename + " (" + linguistWordcount + " / " + wholeWordcount + " words)");
									outf.close();
									outf =null;
									linguistWordcount =0;
									wholeWordcount =0;
								}
							}
						}
					}

					// Same empty-output handling as the XML writer: the plain file is opened and
					// closed empty, and with splitting it is then deleted.
					if (size() == 0) {
						dataFilename =filename; // special case for zero data in current output i18n file
						outf =new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataFilename), "UTF-8")));
					}

					if (I18ntool.splitLimit > 0) {
						if (outf != null) {
							I18ntool.systemout.println("Generating ... " + dataFilename + " (" + linguistWordcount + " / " + wholeWordcount + " words)");
							outf.close();
						}

						// remove .i18n
						File remfile =new File(filename);
						if (remfile.delete()) I18ntool.systemout.println("Deleting ... " + filename);
					} else {
						I18ntool.systemout.println("Generating ... " + dataFilename);
						outf.close();
					}

					// clean the remaining of old i18n files
					while (true) {
						// Removes numbered .i18n parts past the last one written, as the XML
						// writer does for its parts.
						File remfile =new File(filename.substring(0, filename.length() -5) + "_" + Integer.toString(sequence++).substring(1) + ".i18n");
						if (remfile.delete()) {
							I18ntool.systemout.println("Deleting ... " + filename.substring(0, filename.length() -5) + "_" + Integer.toString(sequence -1).substring(1) + ".i18n");
							continue;
						} else break;
					}
				}
			} catch (Exception ex) {
				// Errors are printed rather than thrown, so callers get no failure signal and the
				// final Done still prints.
				I18ntool.systemout.println(ex.toString());
			}
		}

		// Also printed when the mode is not extract and after XML or .i18n output; the other
		// writers print their own Done before returning.
		I18ntool.systemout.println("Done.");
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * Binary search using the key of RemoveDuplicate's last branch, so the list must already be
	 * sorted by that key. The result follows Collections.binarySearch: the index of a match, or
	 * -(insertion point) - 1, and with several equal units any one of them may be returned. In
	 * every find comparator the != test is only a shortcut, since equal contents still compare as
	 * 0.
	 */
	public int findByFull(TranslationUnit w) {
		// FILE + RULE + SEQ + ID + TARGET
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				if (first.getNoseqRule() != second.getNoseqRule()) return first.getNoseqRule().compareTo(second.getNoseqRule());
				if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());
				if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());
				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs the REPLACEFULL order left by RemoveDuplicate.
	 */
	public int findByReplaceFull(TranslationUnit w) {
		// FILE + RULE + SEQ + ID + TARGET + REPLACE
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				if (first.getNoseqRule() != second.getNoseqRule()) return first.getNoseqRule().compareTo(second.getNoseqRule());
				if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());
				if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());
				if (first.getReplaceText() != second.getReplaceText()) return first.getReplaceText().compareTo(second.getReplaceText());
				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs file-then-ID order, as RemoveDuplicate with FILEID or sortByFileID leaves it.
	 */
	public int findByFileID(TranslationUnit w) {
		// FILE + ID
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs file order; any sort that puts the file first, such as sortByFile or sortByAddress,
	 * works, and any unit of that file may be returned.
	 */
	public int findByFile(TranslationUnit w) {
		// FILE
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs file-then-sequence order, as RemoveDuplicate with FILESEQ leaves it.
	 */
	public int findByFileSEQ(TranslationUnit w) {
		// FILE + SEQ
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs file-then-target order, as FILETARGET or sortByFileTarget leaves it.
	 */
	public int findByFileTARGET(TranslationUnit w) {
		// FILE + TARGET
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs ID-first order: the ID sort, or the TARGETID sort and sortByTargetID, which also order
	 * by ID first.
	 */
	public int findByID(TranslationUnit w) {
		// ID
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs sequence order, as RemoveDuplicate with SEQ leaves it.
	 */
	public int findBySEQ(TranslationUnit w) {
		// SEQ
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs target order, as TARGET or ENHANCED sorting leaves it.
	 */
	public int findByTarget(TranslationUnit w) {
		// TARGET
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Uses the same target-only comparison as findByTarget, so it needs the same order.
	 */
	public int findByEnhanced(TranslationUnit w) {
		// Enhanced
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs the CROSSTARGET order: shorter targets first, then by text, so the probe's length
	 * narrows the search before any text is compared.
	 */
	public int findByCrossTarget(TranslationUnit w) {
		// Cross Target
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getTargetText().length() != second.getTargetText().length()) return (first.getTargetText().length() - second.getTargetText().length());
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs ID-then-target order, as TARGETID or sortByTargetID leaves it.
	 */
	public int findByTargetID(TranslationUnit w) {
		// ID + TARGET
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Compares context only, so the CONTEXT order, context then target, serves.
	 */
	public int findByContext(TranslationUnit w) {
		// context
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getContextID() != second.getContextID()) return first.getContextID().compareTo(second.getContextID());

				return 0;
			}
		});

		return index;
	}

	// No File Index
	public int findByNoFile(TranslationUnit w) {
		// RULE + SEQ + ID + TARGET
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			// Needs the NOFILE order of RemoveDuplicate, which leaves the file name out of the
			// key.
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getNoseqRule() != second.getNoseqRule()) return first.getNoseqRule().compareTo(second.getNoseqRule());
				if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());
				if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs the NOID order of RemoveDuplicate.
	 */
	public int findByNoID(TranslationUnit w) {
		// FILE + RULE + SEQ + TARGET
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				if (first.getNoseqRule() != second.getNoseqRule()) return first.getNoseqRule().compareTo(second.getNoseqRule());
				if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs the NORULE order of RemoveDuplicate.
	 */
	public int findByNoRule(TranslationUnit w) {
		// FILE + SEQ + ID + TARGET
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());
				if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs the NORULESEQ order of RemoveDuplicate.
	 */
	public int findByNoRuleSeq(TranslationUnit w) {
		// FILE + ID + TARGET
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs the NOSEQ order of RemoveDuplicate.
	 */
	public int findByNoSeq(TranslationUnit w) {
		// FILE + RULE + ID + TARGET
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				if (first.getNoseqRule() != second.getNoseqRule()) return first.getNoseqRule().compareTo(second.getNoseqRule());
				if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs the NOTARGET order of RemoveDuplicate.
	 */
	public int findByNoTarget(TranslationUnit w) {
		// FILE + RULE + SEQ + ID
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				if (first.getNoseqRule() != second.getNoseqRule()) return first.getNoseqRule().compareTo(second.getNoseqRule());
				if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());
				if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());

				return 0;
			}
		});

		return index;
	}

	/**
	 * Needs file-then-address order, as sortByAddress leaves it. Within a file, two units compare
	 * equal when their spans [address, address + target length) overlap, so a probe finds the unit
	 * covering its address. A unit at 100 with a 10-character target covers 100 to 109: a probe at
	 * 105 of length 3 matches it, and one at 110 sorts after it.
	 */
	public int findByFileAddress(TranslationUnit w) {
		// FILE + ADDRESS range
		int index =Collections.binarySearch(i18nArray, w, new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first,
			TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				// check range
				if (first.getAddress() +first.getTargetText().length() <= second.getAddress()) return -1;
				if (second.getAddress() +second.getTargetText().length() <= first.getAddress()) return 1;

				return 0;
			}
		});

		return index;
	}

	/**
	 * Appends without keeping any sort order or recording the file name, so the list must be
	 * sorted again before a find method is used.
	 */
	public void add(TranslationUnit w) {
		i18nArray.add(w);
	}

	public TranslationUnit get(int i) {
		return i18nArray.get(i);
	}

	public int untranslateds() {
		return untranslatedcount;
	}

	public int dirties() {
		return dirtycount;
	}

	public int duplicates() {
		return duplicatecount;
	}

	//////////////
	// Data Size
	//////////////
	public int size() {
		// Before close() this equals the list size. close() adds each unit its filters skip, and
		// its XML and .i18n writers use a zero result to detect output with nothing written.
		return i18nArray.size() - outputfiltercount;
	}

	////////////////
	// Sort by one
	////////////////
    
	// FILE + TM index at ascending order
	public void sortByFile() {
		// File, then TM index ascending; close() uses this order when splitting by resource.
		Collections.sort(i18nArray,
		new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first, TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				return (first.getTMindex() - second.getTMindex());
			}
		});
	}

	// FILE + ID at ascending order
	public void sortByFileID() {
		Collections.sort(i18nArray,
		new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first, TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());

				return 0;
			}
		});
	}
	
	// FILE + LINE + ID at ascending order
	public void sortByFileLineID() {
		Collections.sort(i18nArray,
		new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first, TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				if (first.getLine() != second.getLine()) return (first.getLine() - second.getLine());
				if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());

				return 0;
			}
		});
	}

	// FILE + ADDRESS at ascending order
	public void sortByAddress() {
		// Default output order in close(), and the order findByFileAddress needs.
		Collections.sort(i18nArray,
		new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first, TranslationUnit second) {
				// sort by file at ascending order
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				// sort by address at ascending order
				if (first.getAddress() != second.getAddress()) return (first.getAddress() - second.getAddress());
				return 0;
			}
		});
	}

	// ID + TARGET at ascending order
	public void sortByTargetID() {
		Collections.sort(i18nArray,
		new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first, TranslationUnit second) {
				if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

				return 0;
			}
		});
	}

	// FILE + TARGET at ascending order
	public void sortByFileTarget() {
		Collections.sort(i18nArray,
		new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first, TranslationUnit second) {
				if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

				return 0;
			}
		});
	}

	// TARGET + LINGUISTSTATUS at ascending order
	public void sortByLinguistStatus() {
		// Target first, then linguist status ordinal, so equal targets are adjacent for the
		// workload counting in close().
		Collections.sort(i18nArray,
		new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first, TranslationUnit second) {
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());
				if (first.LinguistStatus.ordinal() != second.LinguistStatus.ordinal()) return (first.LinguistStatus.ordinal() - second.LinguistStatus.ordinal());

				return 0;
			}
		});
	}

	///////////////
	// Refine i18n
	///////////////
    
	// Remove special characters
	public void RemoveSpecialCharacters() {
		// "&amp;" is decoded last, so "&amp;lt;" becomes the text "&lt;" and not "<". Literal
		// backslash sequences \r, \n and \t become spaces, and one pair of enclosing single quotes
		// is dropped. Trimming runs again because the quotes may have enclosed edge spaces. "'Save
		// &amp; <b>Exit</b>'" becomes "Save & Exit".
		for (int index =i18nArray.size() -1; index >= 0; index--) {
			// decode entities, remove control codes, tags and quotes, collapse whitespace
			i18nArray.get(index).setTargetText(
			i18nArray.get(index).getTargetText()
			.replaceAll("&gt;", ">")
			.replaceAll("&lt;", "<")
			.replaceAll("&apos;", "'")
			.replaceAll("&quot;", "\"")
			.replaceAll("&amp;", "&")
			.replaceAll("[\\x00-\\x1f]|</\\w+>|<\\w[^>]*>|\"", "")
			.replaceAll("\\\\r|\\\\n|\\\\t", " ")
			.replaceAll("\\s+", " ")
			.replaceAll("^ | $", "")
			.replaceAll("^'(.*?)'$", "$1")
			.replaceAll("^ | $", ""));
			// decode entities, remove control codes, tags and quotes, collapse whitespace
			i18nArray.get(index).setReplaceText(
			i18nArray.get(index).getReplaceText()
			.replaceAll("&gt;", ">")
			.replaceAll("&lt;", "<")
			.replaceAll("&apos;", "'")
			.replaceAll("&quot;", "\"")
			.replaceAll("&amp;", "&")
			.replaceAll("[\\x00-\\x1f]|</\\w+>|<\\w[^>]*>|\"", "")
			.replaceAll("\\\\r|\\\\n|\\\\t", " ")
			.replaceAll("\\s+", " ")
			.replaceAll("^ | $", "")
			.replaceAll("^'(.*?)'$", "$1")
			.replaceAll("^ | $", ""));
		}
	}

	/////////////////////////////////////////////////////////
	// Adopt Breakiterator to split sentence
	/////////////////////////////////////////////////////////
	public void SplitSentence() {
		// Does nothing unless both locales are set.
		if (I18ntool.targetLocale == null || I18ntool.replaceLocale == null) return;
		BreakIterator biTarget =BreakIterator.getSentenceInstance(I18ntool.targetLocale);
		BreakIterator biReplace =BreakIterator.getSentenceInstance(I18ntool.replaceLocale);
		// The bound is fixed before the loop, so sentence units appended at the end are not split
		// again.
		int maxIndex =i18nArray.size();

		for (int index =0; index < maxIndex; index++) {
			// count sentences in Target
			biTarget.setText(i18nArray.get(index).getTargetText());
			// Counts sentence spans by stepping the iterator until DONE.
			int startTarget =biTarget.first();
			int countTarget =0;
			int endTarget =biTarget.next();
			while (endTarget != BreakIterator.DONE) {
				countTarget++;
				startTarget =endTarget;
				endTarget =biTarget.next();
			}

			// count sentences in Replace
			biReplace.setText(i18nArray.get(index).getReplaceText());
			int startReplace =biReplace.first();
			int countReplace =0;
			int endReplace =biReplace.next();
			while (endReplace != BreakIterator.DONE) {
				countReplace++;
				startReplace =endReplace;
				endReplace =biReplace.next();
			}

			// Do i18n decompose, when the source and target correspond
			// Purge the multi-sentence original
			if (countTarget > 1) {
				// A unit with several target sentences is always flagged. Its sentence pairs
				// become new units only when both sides have the same count; otherwise only the
				// flag is set. "Open. Close." with "Ouvrir. Fermer." yields "Open. " paired with
				// "Ouvrir. " and "Close." with "Fermer.", each trailing space staying with its
				// sentence until RemoveSpecialCharacters trims it.
				i18nArray.get(index).setPurge(true);

				if (countTarget == countReplace) {
					startTarget =biTarget.first();
					startReplace =biReplace.first();
					endTarget =biTarget.next();
					endReplace =biReplace.next();

					/////////////////////////////////////////////////////////////////
					// After breakiterator, compose destination translation units
					/////////////////////////////////////////////////////////////////
					int count =0;
					while (endTarget != BreakIterator.DONE) {
						// create a unit for each sentence pair
						TranslationUnit w =new TranslationUnit();
						// The target and replace positions advance together, pairing the nth
						// target sentence with the nth replace sentence; the file, rule and ID are
						// not copied to the new unit.
						w.setTargetText(i18nArray.get(index).getTargetText().substring(startTarget, endTarget));
						w.setReplaceText(i18nArray.get(index).getReplaceText().substring(startReplace, endReplace));

						// pickup the same status for all sentences
						w.setStatusFromPreviousLStatus(i18nArray.get(index).LeverageStatus, i18nArray.get(index).LinguistStatus);
						// blank the original date time and user
						w.setLUA("");
						w.setLUB("");
						// append to the i18n body
						i18nArray.add(w);
						count++;
						startTarget =endTarget;
						startReplace =endReplace;
						endTarget =biTarget.next();
						endReplace =biReplace.next();
					}
				}
			}
		}
	}

	// Refine Untranslated Target and Replace strings
	public int RemoveUntranslatedUnits() {
		// Flags units whose target and replace are the same reference and returns how many. Units
		// already flagged are left alone, and nothing is removed here; RemoveDuplicateUnits
		// removes them later in close().
		int count =0;
		for (int index =i18nArray.size() -1; index >= 0; index--) {
			if (!i18nArray.get(index).isPurge())
				if (i18nArray.get(index).getTargetText() == i18nArray.get(index).getReplaceText()) { // compare string address, not string contents
					i18nArray.get(index).setPurge(true);
					count++;
				}
		}
		
		return count;
	}

	/**
	 * Flags units by word count and character content and returns how many it flagged. Units
	 * already flagged are skipped and not counted.
	 */
	public int RemoveDirtyUnits() {
		int alpha =0;
		int count =0;
		int allchars =0;

		for (int index =i18nArray.size() -1; index >= 0; index--) {
			if (i18nArray.get(index).isPurge()) continue; // keep duplicates status from breakiterator
			// Above 50 words a unit is flagged whatever its text.
			if (i18nArray.get(index).getWC() > 50) { // bad sentence
				i18nArray.get(index).setPurge(true);
				count++;
			} else if (i18nArray.get(index).getWC() >= 5) {
				alpha =0;
				allchars =0;
				for (int i =0; i < i18nArray.get(index).getTargetText().length(); i++) {
					char ch =i18nArray.get(index).getTargetText().charAt(i);
					if (('a' <= ch && ch <= 'z')
					|| ('A' <= ch && ch <= 'Z')
					|| ('0' <= ch && ch <= '9')
					|| '\''==ch
					|| '.'==ch || ','==ch
					|| '?'==ch) alpha++;
					if (' ' == ch) continue;
					allchars++;
				}
				// Guards the division below when the target holds only spaces.
				if (allchars==0) {
					i18nArray.get(index).setPurge(true);
					count++;
					continue;
				}
				// Integer percent, so 89.9% becomes 89 and the unit is flagged.
				if ((alpha * 100 / allchars) < 90) {
					i18nArray.get(index).setPurge(true);
					count++;
				}
			} else if (i18nArray.get(index).getTargetText().length() <= 1) {
				i18nArray.get(index).setPurge(true);
				count++;
			} else {
				// Otherwise the unit stays only if its replace is longer than one character and
				// its target holds at least one ASCII letter; a target of "42" is flagged for
				// lacking a letter.
				if (i18nArray.get(index).getReplaceText().length() > 1) {
					alpha =0;
					for (int i =0; i < i18nArray.get(index).getTargetText().length(); i++) {
						char ch =i18nArray.get(index).getTargetText().charAt(i);
						if (('a' <= ch && ch <= 'z')
						|| ('A' <= ch && ch <= 'Z')) {
							alpha++;
							break;
						}
					}
					if (alpha==0) {
						i18nArray.get(index).setPurge(true);
						count++;
					}
				} else {
					i18nArray.get(index).setPurge(true);
					count++;
				}
			}
		}

		return count;
	}

	// For i18nDisassembly
	public void RemoveWords(int min, int max) {
		// Normalises each target for short-word comparison. Entities and &nbsp; are decoded and
		// tags and leftover '&' removed. Control characters, punctuation other than the
		// apostrophe, and non-breaking spaces become spaces, which are then collapsed and trimmed,
		// and the text is lower-cased with the target locale. A target of digits only becomes
		// empty.
		for (int index =i18nArray.size() -1; index >= 0; index--) {
			// specific regex for i18nDisassembly AMBIGUOUS
			i18nArray.get(index).setTargetText(
			i18nArray.get(index).getTargetText()
			.replaceAll("&gt;", ">")
			.replaceAll("&lt;", "<")
			.replaceAll("&apos;", "'")
			.replaceAll("&quot;", "\"")
			.replaceAll("&amp;", "&")
			.replaceAll("&nbsp;", " ")
			.replaceAll("</\\w+>|<\\w[^>]*>", "")
			.replaceAll("\\&", "")
			.replaceAll("\\p{Cntrl}", " ")
			.replaceAll("[\\p{Punct}&&[^']]", " ")
			.replaceAll("[\\p{javaWhitespace}\\u00a0\\u2007\\u202f]", " ")
			.replaceAll("\\s+", " ")
			.replaceAll("^ +| +$", "")
			.replaceAll("^\\d+?$", "")
			.toLowerCase(I18ntool.targetLocale)
			);

			// Only units whose word count lies within min..max are kept. Their replace text is
			// normalized the same way, except that punctuation, '&' and case are kept. Units with
			// the same target and replace reference, an empty replace or a one-character target
			// are then flagged; all units outside the range are flagged outright.
			if (i18nArray.get(index).getWC() >= min
			&& i18nArray.get(index).getWC() <= max) {
				// specific regex for i18nDisassembly AMBIGUOUS
				i18nArray.get(index).setReplaceText(
				i18nArray.get(index).getReplaceText()
				.replaceAll("&gt;", ">")
				.replaceAll("&lt;", "<")
				.replaceAll("&apos;", "'")
				.replaceAll("&quot;", "\"")
				.replaceAll("&amp;", "&")
				.replaceAll("&nbsp;", " ")
				.replaceAll("</\\w+>|<\\w[^>]*>", "")
				.replaceAll("\\p{Cntrl}", " ")
				.replaceAll("[\\p{javaWhitespace}\\u00a0\\u2007\\u202f]", " ")
				.replaceAll("\\s+", " ")
				.replaceAll("^ +| +$", "")
				.replaceAll("^\\d+?$", ""));

			// After normalization a replace can become empty or one-character, which the next
			// tests catch.
			if (i18nArray.get(index).getTargetText() == i18nArray.get(index).getReplaceText()) { // compare string address, not string contents
				i18nArray.get(index).setPurge(true);
			}

			if (i18nArray.get(index).getReplaceText().length() == 0) {
				i18nArray.get(index).setPurge(true);
			}

			if (i18nArray.get(index).getTargetText().length() == 1) {
				i18nArray.get(index).setPurge(true);
			}
			} else i18nArray.get(index).setPurge(true);
		}

		// Purge duplicates
		for (int index =i18nArray.size() -1; index >= 0; index--) {
			// Removes every flagged unit, including any that were flagged before this call.
			if (i18nArray.get(index).isPurge()) i18nArray.remove(index);
		}
	}

	// For i18nDisassembly
	public int RemoveNonAmbiguousUnits() {
		// Keeps only targets that occur with more than one replace text and returns how many units
		// were removed. Given open→ouvrir twice, open→lancer and close→fermer, the second
		// open→ouvrir is removed as a repeat, both remaining open units stay and close is removed,
		// so the count is 2.
		int count =0;
		// First resort i18n arrays with Target + Replace
		Collections.sort(i18nArray,
		new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first, TranslationUnit second) {
				if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());
				if (first.getReplaceText() != second.getReplaceText()) return first.getReplaceText().compareTo(second.getReplaceText());

				return 0;
			}
		});

		// Second Purge duplicates on only Target and Replace
		// units repeating the same target and replace are removed
		for (int index =i18nArray.size() -1; index > 0; index--) {
			// Sorted by target and then replace, so repeats are adjacent; the later copy is
			// flagged and the first is kept.
			if (i18nArray.get(index).getTargetText() == i18nArray.get(index -1).getTargetText()
			&& i18nArray.get(index).getReplaceText() == i18nArray.get(index -1).getReplaceText()) { // compare string address, not string contents
				i18nArray.get(index).setPurge(true);
			}
		}

		for (int index =i18nArray.size() -1; index >= 0; index--) {
			if (i18nArray.get(index).isPurge()) {
				i18nArray.remove(index);
				count++;
			}
		}

		// Third keep only targets shared by several units
		for (int index =i18nArray.size() -1; index >= 0; index--) {
			// Every unit is flagged, then both units of each adjacent pair with the same target
			// are unflagged, so only targets shared by several units survive.
			i18nArray.get(index).setPurge(true);
		}

		for (int index =i18nArray.size() -1; index > 0; index--) {
			if (i18nArray.get(index).getTargetText() == i18nArray.get(index -1).getTargetText()) { // compare string address, not string contents
				i18nArray.get(index).setPurge(false);
				i18nArray.get(index -1).setPurge(false);
			}
		}

		for (int index =i18nArray.size() -1; index >= 0; index--) {
			if (i18nArray.get(index).isPurge()) {
				i18nArray.remove(index);
				count++;
			}
		}

		return count;
	}

	/**
	 * Sorting ignores case so that case variants sit together. Collections.sort is stable, so
	 * within a run the unit that came first stays and each later one is flagged: "Save", "save",
	 * "SAVE" leave "Save" and add 2 to the count. The final loop also removes units flagged by
	 * earlier passes, but only this pass's flags are counted.
	 */
	public int RemoveDuplicateUnits() {
		// First resort i18n arrays with TARGET
		Collections.sort(i18nArray,
		new Comparator<TranslationUnit>() {
			public int compare(TranslationUnit first, TranslationUnit second) {
				// case insensitive
				if (first.getTargetText().toLowerCase() != second.getTargetText().toLowerCase()) return first.getTargetText().toLowerCase().compareTo(second.getTargetText().toLowerCase());
				return 0;
			}
		});

		int count =0;

		// Second Purge duplicates on only TARGET
		for (int index =i18nArray.size() -1; index > 0; index--) {
			// Only the later unit's flag is checked, so if the first unit of a run was already
			// flagged the whole run is removed.
			if (!i18nArray.get(index).isPurge())
				// case insensitive
				if (i18nArray.get(index).getTargetText().compareToIgnoreCase(i18nArray.get(index -1).getTargetText()) == 0) {
					i18nArray.get(index).setPurge(true);
					count++;
				}
		}

		// Purge duplicates
		for (int index =i18nArray.size() -1; index >= 0; index--) {
			if (i18nArray.get(index).isPurge()) i18nArray.remove(index);
		}

		return count;
	}

	// Remove opponents; purge duplicates with same target but different replace
	// set selective options to purge duplicates
	public void RemoveDuplicate(MatchingMethod ml, Map<String, Pattern> FilterMap) {
		// The mode is picked by which name the DUPLICATE pattern finds, tested in the order NONE,
		// FIRST, LAST, FLUCTUATION, so a pattern "F" picks FIRST. A pattern matching none of them,
		// such as AMBIGUOUS, leaves the mode as it was.
		if (FilterMap.containsKey("DUPLICATE")) {
			if (FilterMap.get("DUPLICATE").matcher("NONE").find()) {
				duplicate =DUPLICATEMODE.NONE;
			} else if (FilterMap.get("DUPLICATE").matcher("FIRST").find()) {
				duplicate =DUPLICATEMODE.FIRST;
			} else if (FilterMap.get("DUPLICATE").matcher("LAST").find()) {
				duplicate =DUPLICATEMODE.LAST;
			} else if (FilterMap.get("DUPLICATE").matcher("FLUCTUATION").find()) {
				duplicate =DUPLICATEMODE.FLUCTUATION;
			}
		}

		///////////////////////
		// sort by FILE + ID
		///////////////////////
		if (ml == MatchingMethod.FILEID) {
			// Each branch sorts by its key and then compares neighbours from the end toward the
			// start, flagging units according to the mode; the flagged units are removed at the
			// end only when a DUPLICATE entry exists.
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
					if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());

					return 0;
				}
			});
		
			if (FilterMap.containsKey("DUPLICATE")) {				
				for (int index =i18nArray.size() -1; index > 0; index--) {
					if ((i18nArray.get(index).getFilename() == i18nArray.get(index -1).getFilename())
					&& (i18nArray.get(index).getID() == i18nArray.get(index -1).getID())) {
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							// With three equal units at 3, 4 and 5, NONE flags all three, FIRST
							// flags 5 and 4 and keeps 3, and LAST flags 4 and 3 and keeps 5.
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						}
					}
				}
			}
		
		//////////////////////
		// sort by FILE only
		//////////////////////
		} else if (ml == MatchingMethod.FILE) {
			// With the file alone as key, every unit of a file is a duplicate of its neighbours,
			// so FIRST keeps one unit per file.
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());

					return 0;
				}
			});
		
			if (FilterMap.containsKey("DUPLICATE")) {
				for (int index =i18nArray.size() -1; index > 0; index--) {
					if (i18nArray.get(index).getFilename() == i18nArray.get(index -1).getFilename()) {
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						}
					}
				}
			}
		
		///////////////////////
		// sort by FILE + SEQ
		///////////////////////
		} else if (ml == MatchingMethod.FILESEQ) {
			// First resort i18n arrays with FILE + SEQ
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				// File and sequence form the key; FLUCTUATION has no branch here, so that mode
				// flags nothing.
				public int compare(TranslationUnit first, TranslationUnit second) {
					if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
					if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// Second purge duplicates on only FILE + SEQ
				for (int index =i18nArray.size() -1; index > 0; index--) {
					if ((i18nArray.get(index).getFilename() == i18nArray.get(index -1).getFilename())
					&& (i18nArray.get(index).getSeq() == i18nArray.get(index -1).getSeq())) {
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						}
					}
				}
			}

		///////////////////////////
		// sort by FILE + TARGET
		///////////////////////////
		} else if (ml == MatchingMethod.FILETARGET) {
			// Resort with Filename + Target text
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
					if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// purge duplicates for Filename + Target text
				if (duplicate == DUPLICATEMODE.FLUCTUATION) {
					// FLUCTUATION begins by flagging every unit; the pair scan below unflags runs
					// whose replace texts differ, so single units and runs with one replace text
					// are removed.
					for (int index =i18nArray.size() -1; index >= 0; index--) {
						i18nArray.get(index).setPurge(true);
					}
				}

				for (int index =i18nArray.size() -1; index > 0; index--) {
					if ((i18nArray.get(index).getFilename() == i18nArray.get(index -1).getFilename())
					&& (i18nArray.get(index).getTargetText() == i18nArray.get(index -1).getTargetText())) {
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FLUCTUATION) {
							// Scans back through the run that shares this key. At the first
							// replace differing from the top unit's, the inner loop walks index
							// down through the whole run and unflags it, and the outer loop
							// carries on from the moved index. Target "Open" with replaces A, A, B
							// keeps all three units, while "Close" with C, C loses both.
							String filenameTop =i18nArray.get(index).getFilename(); // compare filename
							String targetTop =i18nArray.get(index).getTargetText(); // compare targettext
							String replaceTop =i18nArray.get(index).getReplaceText(); // compare replacetext

							for (int tempIndex =index -1; tempIndex >= 0 && (i18nArray.get(tempIndex).getFilename() == filenameTop && i18nArray.get(tempIndex).getTargetText() == targetTop); tempIndex--) {
								if (i18nArray.get(tempIndex).getReplaceText() == replaceTop) { // compare replacetext
									continue;
								} else {
									for (; index >= 0 && (i18nArray.get(index).getFilename() == filenameTop && i18nArray.get(index).getTargetText() == targetTop);  index--) { // compare filename and targettext
										i18nArray.get(index).setPurge(false);
									}
									break;
								}
							}
						}
					}
				}
			}

		/////////////////
		// sort by ID
		/////////////////
		} else if (ml == MatchingMethod.ID) {
			// Resort with ID
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// purge duplicates for ID
				for (int index =i18nArray.size() -1; index > 0; index--) {
					if (i18nArray.get(index).getID() == i18nArray.get(index -1).getID()) { // compare targetid
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						}
					}
				}
			}

		///////////////////
		// sort by SEQ
		///////////////////
		} else if (ml == MatchingMethod.SEQ) {
			// Resort with SEQ
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// purge duplicates for SEQ
				for (int index =i18nArray.size() -1; index > 0; index--) {
					if (i18nArray.get(index).getSeq() == i18nArray.get(index -1).getSeq()) {
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						}
					}
				}
			}

		///////////////////
		// sort by TARGET
		///////////////////
		} else if (ml == MatchingMethod.TARGET) {
			// Resort with Target text
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// purge duplicates for Target text with same but different replacetext
				if (duplicate == DUPLICATEMODE.FLUCTUATION) {
					for (int index =i18nArray.size() -1; index >= 0; index--) {
						i18nArray.get(index).setPurge(true);
					}
				}

				for (int index =i18nArray.size() -1; index > 0; index--) {
					if (i18nArray.get(index).getTargetText() == i18nArray.get(index -1).getTargetText()) { // compare targettext
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FLUCTUATION) {
							// Same run handling as the file-and-target branch, with the target
							// alone as the key.
							String targetTop = i18nArray.get(index).getTargetText(); // compare targettext
							String replaceTop = i18nArray.get(index).getReplaceText(); // compare replacetext

							for (int tempIndex = index - 1; tempIndex >= 0 && i18nArray.get(tempIndex).getTargetText() == targetTop; tempIndex--) {
								if (i18nArray.get(tempIndex).getReplaceText() == replaceTop) { // compare replacetext
									continue;
								} else {
									for ( ; index >= 0 && i18nArray.get(index).getTargetText() == targetTop;  index--) { // compare targettext
										i18nArray.get(index).setPurge(false);
									}
									break;
								}
							}
						}
					}
				}
			}

		//////////////////////
		// sort by Enhanced
		//////////////////////
		} else if (ml == MatchingMethod.ENHANCED) {
			// Resort with Target text
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					// ENHANCED sorts and compares by target text exactly as TARGET does.
					if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// purge duplicates for Target text with same word set but different replacetext
				if (duplicate == DUPLICATEMODE.FLUCTUATION) {
					for (int index =i18nArray.size() -1; index >= 0; index--) {
						i18nArray.get(index).setPurge(true);
					}
				}

				for (int index =i18nArray.size() -1; index > 0; index--) {
					if (i18nArray.get(index).getTargetText() == i18nArray.get(index -1).getTargetText()) { // compare targettext
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FLUCTUATION) {
							String targetTop = i18nArray.get(index).getTargetText(); // compare targettext
							String replaceTop = i18nArray.get(index).getReplaceText(); // compare replacetext

							for (int tempIndex =index -1; tempIndex >= 0 && i18nArray.get(tempIndex).getTargetText() == targetTop; tempIndex--) {
								if (i18nArray.get(tempIndex).getReplaceText() == replaceTop) { // compare replacetext
									continue;
								} else {
									for ( ; index >= 0 && i18nArray.get(index).getTargetText() == targetTop; index--) { // compare targettext
										i18nArray.get(index).setPurge(false);
									}
									break;
								}
							}
						}
					}
				}
			}

		/////////////////////
		// sort by CrossTarget
		/////////////////////
		} else if (ml == MatchingMethod.CROSSTARGET) {
			// Resort with Target text length and Target text
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					// Putting length before text changes only the order; the duplicate tests still
					// compare the target alone.
					if (first.getTargetText().length() != second.getTargetText().length()) return first.getTargetText().length() - second.getTargetText().length();
					if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// purge duplicates for Target text with same but different replacetext
				if (duplicate == DUPLICATEMODE.FLUCTUATION) {
					for (int index =i18nArray.size() -1; index >= 0; index--) {
						i18nArray.get(index).setPurge(true);
					}
				}

				for (int index =i18nArray.size() -1; index > 0; index--) {
					if (i18nArray.get(index).getTargetText() == i18nArray.get(index -1).getTargetText()) { // compare targettext
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FLUCTUATION) {
							String targetTop = i18nArray.get(index).getTargetText(); // compare targettext
							String replaceTop = i18nArray.get(index).getReplaceText(); // compare replacetext

							for (int tempIndex =index -1; tempIndex >= 0 && i18nArray.get(tempIndex).getTargetText() == targetTop; tempIndex--) {
								if (i18nArray.get(tempIndex).getReplaceText() == replaceTop) { // compare replacetext
									continue;
								} else {
									for ( ; index >= 0 && i18nArray.get(index).getTargetText() == targetTop; index--) { // compare targettext
										i18nArray.get(index).setPurge(false);
									}
									break;
								}
							}
						}
					}
				}
			}

		///////////////////////
		// sort by TARGET + ID
		///////////////////////
		} else if (ml == MatchingMethod.TARGETID) {
			// Resort with ID + TARGET
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					// ID and target form the key; a run needs both equal.
					if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());
					if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// purge duplicates for ID + TARGET with same but different replacetext
				if (duplicate == DUPLICATEMODE.FLUCTUATION) {
					for (int index =i18nArray.size() -1; index >= 0; index--) {
						i18nArray.get(index).setPurge(true);
					}
				}

				for (int index =i18nArray.size() -1; index > 0; index--) {
					if (i18nArray.get(index).getID() == i18nArray.get(index -1).getID() // compare targetid
					&& i18nArray.get(index).getTargetText() == i18nArray.get(index -1).getTargetText()) { // compare targettext
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FLUCTUATION) {
							String idTop = i18nArray.get(index).getID(); // compare targetid
							String targetTop = i18nArray.get(index).getTargetText(); // compare targettext
							String replaceTop = i18nArray.get(index).getReplaceText(); // compare replacetext

							for (int tempIndex =index -1; tempIndex >= 0 && (i18nArray.get(tempIndex).getID() == idTop && i18nArray.get(tempIndex).getTargetText() == targetTop); tempIndex--) {
								if (i18nArray.get(tempIndex).getReplaceText() == replaceTop) { // compare replacetext
									continue;
								} else {
									for ( ; index >= 0 && (i18nArray.get(index).getID() == idTop && i18nArray.get(index).getTargetText() == targetTop);  index--) { // compare targetid and targettext
										i18nArray.get(index).setPurge(false);
									}
									break;
								}
							}
						}
					}
				}
			}

		/////////////////////
		// sort by CONTEXT
		/////////////////////
		} else if (ml == MatchingMethod.CONTEXT) {
			// Resort with CONTEXT + TARGET
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					// Context and target form the key, matching the order findByContext relies on.
					if (first.getContextID() != second.getContextID()) return first.getContextID().compareTo(second.getContextID());
					if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// purge duplicates for CONTEXT + TARGET with same but different replacetext
				if (duplicate == DUPLICATEMODE.FLUCTUATION) {
					for (int index =i18nArray.size() -1; index >= 0; index--) {
						i18nArray.get(index).setPurge(true);
					}
				}

				for (int index =i18nArray.size() -1; index > 0; index--) {
					if (i18nArray.get(index).getContextID() == i18nArray.get(index -1).getContextID() // compare context
					&& i18nArray.get(index).getTargetText() == i18nArray.get(index -1).getTargetText()) {
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FLUCTUATION) {
							String contextidTop = i18nArray.get(index).getContextID(); // compare context
							String targetTop = i18nArray.get(index).getTargetText(); // compare targettext
							String replaceTop = i18nArray.get(index).getReplaceText(); // compare replacetext

							for (int tempIndex =index -1; tempIndex >= 0 && (i18nArray.get(tempIndex).getContextID() == contextidTop && i18nArray.get(tempIndex).getTargetText() == targetTop); tempIndex--) {
								if (i18nArray.get(tempIndex).getReplaceText() == replaceTop) { // compare replacetext
									continue;
								} else {
									for ( ; index >= 0 && (i18nArray.get(index).getContextID() == contextidTop && i18nArray.get(index).getTargetText() == targetTop);  index--) { // compare context and targettext
										i18nArray.get(index).setPurge(false);
									}
									break;
								}
							}
						}
					}
				}
			}

		///////////////////////////////
		// sort by NO FILE + SEQ + TID
		///////////////////////////////
		} else if (ml == MatchingMethod.NOFILE) {
			// First resort with RULE + SEQ + ID + TARGET
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					// The file name is left out of this key, so units from different files can be
					// duplicates.
					if (first.getNoseqRule() != second.getNoseqRule()) return first.getNoseqRule().compareTo(second.getNoseqRule());
					if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());
					if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());
					if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// purge duplicates for RULE + SEQ + ID + TARGET
				if (duplicate == DUPLICATEMODE.FLUCTUATION) {
					for (int index =i18nArray.size() -1; index >= 0; index--) {
						i18nArray.get(index).setPurge(true);
					}
				}

				for (int index =i18nArray.size() -1; index > 0; index--) {
					if ((i18nArray.get(index).getNoseqRule() == i18nArray.get(index -1).getNoseqRule()
					&& i18nArray.get(index).getSeq() == i18nArray.get(index -1).getSeq())
					&& (i18nArray.get(index).getID() == i18nArray.get(index -1).getID()
					&& i18nArray.get(index).getTargetText() == i18nArray.get(index -1).getTargetText())) {
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FLUCTUATION) {
							String noseqruleTop = i18nArray.get(index).getNoseqRule(); // compare rule
							int seqTop = i18nArray.get(index).getSeq(); // compare seq
							String idTop = i18nArray.get(index).getID() ; // compare targetid
							String targetTop = i18nArray.get(index).getTargetText(); // compare targettext
							String replaceTop = i18nArray.get(index).getReplaceText(); // compare replacetext

							for (int tempIndex =index -1; tempIndex >= 0 && (i18nArray.get(tempIndex).getNoseqRule() == noseqruleTop && i18nArray.get(tempIndex).getSeq() == seqTop && i18nArray.get(tempIndex).getID() == idTop && i18nArray.get(tempIndex).getTargetText() == targetTop); tempIndex--) {
								if (i18nArray.get(tempIndex).getReplaceText() == replaceTop) { // compare replacetext
									continue;
								} else {
									for ( ; index >= 0 && (i18nArray.get(index).getNoseqRule() == noseqruleTop && i18nArray.get(index).getSeq() == seqTop && i18nArray.get(index).getID() == idTop && i18nArray.get(index).getTargetText() == targetTop);  index--) { // compare rule targetid
										i18nArray.get(index).setPurge(false);
									}
									break;
								}
							}
						}
					}
				}
			}

		/////////////////////////////
		// sort by NO ID + RULE+ SEQ
		/////////////////////////////
		} else if (ml == MatchingMethod.NOID) {
			// Resort with FILE + RULE + SEQ + TARGET
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					// The ID is left out of this key.
					if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
					if (first.getNoseqRule() != second.getNoseqRule()) return first.getNoseqRule().compareTo(second.getNoseqRule());
					if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());
					if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// purge duplicates for FILE + RULE + SEQ + TARGET
				if (duplicate == DUPLICATEMODE.FLUCTUATION) {
					for (int index =i18nArray.size() -1; index >= 0; index--) {
						i18nArray.get(index).setPurge(true);
					}
				}

				for (int index =i18nArray.size() -1; index > 0; index--) {
					if (i18nArray.get(index).getFilename() == i18nArray.get(index -1).getFilename() // compare filename
					&& i18nArray.get(index).getNoseqRule() == i18nArray.get(index -1).getNoseqRule() // compare rule
					&& i18nArray.get(index).getSeq() == i18nArray.get(index -1).getSeq() // compare seq
					&& i18nArray.get(index).getTargetText() == i18nArray.get(index -1).getTargetText()) { // compare targettext
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FLUCTUATION) {
							String filenameTop = i18nArray.get(index).getFilename(); // compare filename
							String noseqruleTop = i18nArray.get(index).getNoseqRule(); // compare rule
							int seqTop = i18nArray.get(index).getSeq(); // compare seq
							String targetTop = i18nArray.get(index).getTargetText(); // compare targettext
							String replaceTop = i18nArray.get(index).getReplaceText(); // compare replacetext

							for (int tempIndex =index -1; tempIndex >= 0 && (i18nArray.get(tempIndex).getFilename() == filenameTop && i18nArray.get(tempIndex).getNoseqRule() == noseqruleTop && i18nArray.get(tempIndex).getSeq() == seqTop && i18nArray.get(tempIndex).getTargetText() == targetTop); tempIndex--) {
								if (i18nArray.get(tempIndex).getReplaceText() == replaceTop) { // compare replacetext
									continue;
								} else {
									for ( ; index >= 0 && (i18nArray.get(index).getFilename() == filenameTop && i18nArray.get(index).getNoseqRule() == noseqruleTop && i18nArray.get(index).getSeq() == seqTop && i18nArray.get(index).getTargetText() == targetTop);  index--) { // compare file rule seq targettext
										i18nArray.get(index).setPurge(false);
									}
									break;
								}
							}
						}
					}
				}
			}

		///////////////////////////////
		// sort by NO RULE + FILE+ ID
		///////////////////////////////
		} else if (ml == MatchingMethod.NORULE) {
			// Resort with Filename + Seq + ID + TARGET
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					// The rule is left out of this key.
					if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
					if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());
					if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());
					if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// purge duplicates for Filename + Seq + ID + TARGET with same but different replacetext
				if (duplicate == DUPLICATEMODE.FLUCTUATION) {
					for (int index =i18nArray.size() -1; index >= 0; index--) {
						i18nArray.get(index).setPurge(true);
					}
				}

				for (int index =i18nArray.size() -1; index > 0; index--) {
					if ((i18nArray.get(index).getFilename() == i18nArray.get(index -1).getFilename()
					&& i18nArray.get(index).getSeq() == i18nArray.get(index -1).getSeq())
					&& (i18nArray.get(index).getID() == i18nArray.get(index -1).getID()
					&& i18nArray.get(index).getTargetText() == i18nArray.get(index -1).getTargetText())) { // compare targettext
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FLUCTUATION) {
							String filenameTop = i18nArray.get(index).getFilename(); // compare filename
							int seqTop = i18nArray.get(index).getSeq(); // compare seq
							String idTop = i18nArray.get(index).getID(); // compare targetid
							String targetTop = i18nArray.get(index).getTargetText(); // compare targettext
							String replaceTop = i18nArray.get(index).getReplaceText(); // compare replacetext

							for (int tempIndex =index -1; tempIndex >= 0 && (i18nArray.get(tempIndex).getFilename() == filenameTop && i18nArray.get(tempIndex).getSeq() == seqTop && i18nArray.get(tempIndex).getID() == idTop && i18nArray.get(tempIndex).getTargetText() == targetTop); tempIndex--) {
								if (i18nArray.get(tempIndex).getReplaceText() == replaceTop) { // compare replacetext
									continue;
								} else {
									for ( ; index >= 0 && (i18nArray.get(index).getFilename() == filenameTop && i18nArray.get(index).getSeq() == seqTop && i18nArray.get(index).getID() == idTop && i18nArray.get(index).getTargetText() == targetTop);  index--) { // compare file seq targetid targettext
										i18nArray.get(index).setPurge(false);
									}
									break;
								}
							}
						}
					}
				}
			}

		////////////////////////////////////
		// sort by NO RULE + SEQ + FILE + ID
		////////////////////////////////////
		} else if (ml == MatchingMethod.NORULESEQ) {
			// Resort with FILE + ID + TARGET
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					// Rule and sequence are left out of this key.
					if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
					if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());
					if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// purge duplicates for FILE + ID + TARGET with same but different replacetext
				if (duplicate == DUPLICATEMODE.FLUCTUATION) {
					for (int index =i18nArray.size() -1; index >= 0; index--) {
						i18nArray.get(index).setPurge(true);
					}
				}

				for (int index =i18nArray.size() -1; index > 0; index--) {
					if ((i18nArray.get(index).getFilename() == i18nArray.get(index -1).getFilename()
					&& i18nArray.get(index).getID() == i18nArray.get(index -1).getID())
					&& i18nArray.get(index).getTargetText() == i18nArray.get(index -1).getTargetText()) {
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FLUCTUATION) {
							String filenameTop = i18nArray.get(index).getFilename(); // compare filename
							String idTop = i18nArray.get(index).getID(); // compare targetid
							String targetTop = i18nArray.get(index).getTargetText(); // compare targettext
							String replaceTop = i18nArray.get(index).getReplaceText(); // compare replacetext

							for (int tempIndex =index -1; tempIndex >= 0 && (i18nArray.get(tempIndex).getFilename() == filenameTop && i18nArray.get(tempIndex).getID() == idTop && i18nArray.get(tempIndex).getTargetText() == targetTop); tempIndex--) {
								if (i18nArray.get(tempIndex).getReplaceText() == replaceTop) { // compare replacetext
									continue;
								} else {
									for ( ; index >= 0 && (i18nArray.get(index).getFilename() == filenameTop && i18nArray.get(index).getID() == idTop && i18nArray.get(index).getTargetText() == targetTop);  index--) { // compare file targetid targettext
										i18nArray.get(index).setPurge(false);
									}
									break;
								}
							}
						}
					}
				}
			}

		//////////////////////////////////////
		// sort by NO SEQ + FILE+ RULE + ID
		//////////////////////////////////////
		} else if (ml == MatchingMethod.NOSEQ) {
			// Resort with FILE + RULE + ID + TARGET
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					// The sequence is left out of this key.
					if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
					if (first.getNoseqRule() != second.getNoseqRule()) return first.getNoseqRule().compareTo(second.getNoseqRule());
					if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());
					if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// purge duplicates for FILE + RULE + ID + TARGET
				if (duplicate == DUPLICATEMODE.FLUCTUATION) {
					for (int index =i18nArray.size() -1; index >= 0; index--) {
						i18nArray.get(index).setPurge(true);
					}
				}

				for (int index =i18nArray.size() -1; index > 0; index--) {
					if (i18nArray.get(index).getFilename() == i18nArray.get(index -1).getFilename()
					&& i18nArray.get(index).getNoseqRule() == i18nArray.get(index -1).getNoseqRule()
					&& i18nArray.get(index).getID() == i18nArray.get(index -1).getID()
					&& i18nArray.get(index).getTargetText() == i18nArray.get(index -1).getTargetText()) {
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FLUCTUATION) {
							String filenameTop = i18nArray.get(index).getFilename(); // compare filename
							String noseqruleTop = i18nArray.get(index).getNoseqRule(); // compare rule
							String idTop = i18nArray.get(index).getID(); // compare targetid
							String targetTop = i18nArray.get(index).getTargetText(); // compare targettext
							String replaceTop = i18nArray.get(index).getReplaceText(); // compare replacetext

							for (int tempIndex =index -1; tempIndex >= 0 && (i18nArray.get(tempIndex).getFilename() == filenameTop && i18nArray.get(tempIndex).getNoseqRule() == noseqruleTop && i18nArray.get(tempIndex).getID() == idTop && i18nArray.get(tempIndex).getTargetText() == targetTop); tempIndex--) {
								if (i18nArray.get(tempIndex).getReplaceText() == replaceTop) { // compare replacetext
									continue;
								} else {
									for ( ; index >= 0 && (i18nArray.get(index).getFilename() == filenameTop && i18nArray.get(index).getNoseqRule() == noseqruleTop && i18nArray.get(index).getID() == idTop && i18nArray.get(index).getTargetText() == targetTop);  index--) { // compare file rule targetid targettext
										i18nArray.get(index).setPurge(false);
									}
									break;
								}
							}
						}
					}
				}
			}

		///////////////////////////////
		// sort by NO TARGET
		///////////////////////////////
		} else if (ml == MatchingMethod.NOTARGET) {
			// Resort with FILE + RULE + SEQ + ID
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					// The target is left out of this key, and FLUCTUATION has no branch here, so
					// that mode flags nothing.
					if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
					if (first.getNoseqRule() != second.getNoseqRule()) return first.getNoseqRule().compareTo(second.getNoseqRule());
					if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());
					if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// purge duplicates for FILE + RULE + SEQ + ID
				for (int index =i18nArray.size() -1; index > 0; index--) {
					if (i18nArray.get(index).getFilename() == i18nArray.get(index -1).getFilename() // compare filename
					&& i18nArray.get(index).getNoseqRule() == i18nArray.get(index -1).getNoseqRule() // compare rule
					&& i18nArray.get(index).getSeq() == i18nArray.get(index -1).getSeq() // compare seq
					&& i18nArray.get(index).getID() == i18nArray.get(index -1).getID()) { // compare targetid
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						}
					}
				}			
			}

		////////////////////////////////////////
		// sort by FILE + SEQ + ID + REPLACE
		////////////////////////////////////////
		} else if (ml == MatchingMethod.REPLACEFULL) {
			/////////////////////////////////////////////////////////////////////////
			// Delete duplicate i18n row with same Target and Replace text
			/////////////////////////////////////////////////////////////////////////
			// First resort i18n arrays with FILE + RULE + SEQ + ID + TARGET + REPLACE
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					// The key already includes the replace text and there is no FLUCTUATION
					// branch, so that mode flags nothing here.
					if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
					if (first.getNoseqRule() != second.getNoseqRule()) return first.getNoseqRule().compareTo(second.getNoseqRule());
					if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());
					if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());
					if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());
					if (first.getReplaceText() != second.getReplaceText()) return first.getReplaceText().compareTo(second.getReplaceText());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {		
				// Second purge duplicates for FILE + RULE + SEQ + ID + TARGET + REPLACE
				for (int index =i18nArray.size() -1; index > 0; index--) {
					if (i18nArray.get(index).getFilename() == i18nArray.get(index -1).getFilename()
					&& i18nArray.get(index).getNoseqRule() == i18nArray.get(index -1).getNoseqRule()
					&& i18nArray.get(index).getSeq() == i18nArray.get(index -1).getSeq()
					&& i18nArray.get(index).getID() == i18nArray.get(index -1).getID()
					&& i18nArray.get(index).getTargetText() == i18nArray.get(index -1).getTargetText()
					&& i18nArray.get(index).getReplaceText() == i18nArray.get(index -1).getReplaceText()) {
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						}
					}
				}
			}

		////////////////////////////
		// sort by FILE + ID + SEQ
		////////////////////////////
		} else {
			///////////////////////////////////////////////////////////////////////////
			// Delete duplicates with same FILE + RULE + SEQ + ID + TARGET
			////////////////////////////////////////////////////////////////////////////
			// Resort with FILE + RULE + SEQ + ID + TARGET
			Collections.sort(i18nArray,
			new Comparator<TranslationUnit>() {
				public int compare(TranslationUnit first, TranslationUnit second) {
					// Any matching method not handled above uses file, rule, sequence, ID and
					// target, the key findByFull searches.
					if (first.getFilename() != second.getFilename()) return first.getFilename().compareTo(second.getFilename());
					if (first.getNoseqRule() != second.getNoseqRule()) return first.getNoseqRule().compareTo(second.getNoseqRule());
					if (first.getSeq() != second.getSeq()) return (first.getSeq() - second.getSeq());
					if (first.getID() != second.getID()) return first.getID().compareTo(second.getID());
					if (first.getTargetText() != second.getTargetText()) return first.getTargetText().compareTo(second.getTargetText());

					return 0;
				}
			});

			if (FilterMap.containsKey("DUPLICATE")) {
				// purge duplicates for FILE + RULE + SEQ + ID + TARGET
				if (duplicate == DUPLICATEMODE.FLUCTUATION) {
					for (int index =i18nArray.size() -1; index >= 0; index--) {
						i18nArray.get(index).setPurge(true);
					}
				}

				for (int index =i18nArray.size() -1; index > 0; index--) {
					if (i18nArray.get(index).getFilename() == i18nArray.get(index -1).getFilename() // compare filename
					&& i18nArray.get(index).getNoseqRule() == i18nArray.get(index -1).getNoseqRule() // compare rule
					&& i18nArray.get(index).getSeq() == i18nArray.get(index -1).getSeq() // compare seq
					&& i18nArray.get(index).getID() == i18nArray.get(index -1).getID() // compare targetid
					&& i18nArray.get(index).getTargetText() == i18nArray.get(index -1).getTargetText()) { // compare targettext
						// compare string address, not string contents
						if (duplicate == DUPLICATEMODE.NONE) {
							i18nArray.get(index).setPurge(true);
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FIRST) {
							i18nArray.get(index).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.LAST) {
							i18nArray.get(index -1).setPurge(true);
						} else if (duplicate == DUPLICATEMODE.FLUCTUATION) {
							String filenameTop = i18nArray.get(index).getFilename(); // compare filename
							String noseqruleTop = i18nArray.get(index).getNoseqRule(); // compare rule
							int seqTop = i18nArray.get(index).getSeq(); // compare seq
							String idTop = i18nArray.get(index).getID(); // compare targetid
							String targetTop = i18nArray.get(index).getTargetText(); // compare targettext
							String replaceTop = i18nArray.get(index).getReplaceText(); // compare replacetext

							for (int tempIndex =index -1; tempIndex >= 0 && (i18nArray.get(tempIndex).getFilename() == filenameTop && i18nArray.get(tempIndex).getNoseqRule() == noseqruleTop && i18nArray.get(tempIndex).getSeq() == seqTop && i18nArray.get(tempIndex).getID() == idTop && i18nArray.get(tempIndex).getTargetText() == targetTop); tempIndex--) {
								if (i18nArray.get(tempIndex).getReplaceText() == replaceTop) { // compare replacetext
									continue;
								} else {
									for ( ; index >= 0 && (i18nArray.get(index).getFilename() == filenameTop && i18nArray.get(index).getNoseqRule() == noseqruleTop && i18nArray.get(index).getSeq() == seqTop && i18nArray.get(index).getID() == idTop && i18nArray.get(index).getTargetText() == targetTop);  index--) { // compare file rule seq targetid targettext
										i18nArray.get(index).setPurge(false);
									}
									break;
								}
							}
						}
					}
				}
			}
		}

		// Without a DUPLICATE entry no unit is removed, not even units flagged by earlier passes;
		// the list is only sorted.
		if (FilterMap.containsKey("DUPLICATE")) {
			// Purge duplicates
			for (int index =i18nArray.size() -1; index >= 0; index--) {
				if (i18nArray.get(index).isPurge()) i18nArray.remove(index);
			}
		}
	}

	/**
	 * Removes flagged units for callers that set flags themselves; going from the end keeps the
	 * unvisited indices stable while removing.
	 */
	public void purge() {
		// Purge duplicates
		for (int index =i18nArray.size() -1; index >= 0; index--) {
			if (i18nArray.get(index).isPurge()) i18nArray.remove(index);
		}
	}

	/**
	 * True only for file names recorded while loading .i18n or XML input.
	 */
	public boolean existResourcefile(String filename) {
		if (resourceFilenameCache.containsKey(filename)) {
			return true;
		}
		return false;
	}
}
