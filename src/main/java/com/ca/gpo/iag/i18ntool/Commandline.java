/*
 * Turns the command-line arguments into settings on the static fields of I18ntool, so the
 * constructor is used for its side effects and keeps little state of its own. It reads the
 * arguments left to right, matches each option name without regard to case and, for options that
 * take a value, consumes the next argument. A repeated option usually overwrites the earlier
 * setting, but the filter options add entries to shared maps. Settings that depend on each other
 * (the -xslt list and the GLOBAL format rules) are checked only after the loop, so their order on
 * the line does not matter. Bad values throw I18ntoolException with code -1, while -list, -version
 * and the usage text end parsing by throwing code 0 with an empty message.
 */
package com.ca.gpo.iag.i18ntool;

import java.nio.charset.Charset;
import java.text.BreakIterator;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses command line options and validates their parameters.
 */
class Commandline {

	/**
	 * Set by -help, -? or any unrecognised argument; parsing still runs to the end, and then the
	 * usage text is printed and parsing stops.
	 */
	boolean helpMode = false;
	/**
	 * Holds the comma-split -xslt value until the loop ends, so only the last -xslt given counts;
	 * it is copied into I18ntool.i18nXSLT after the loop.
	 */
	String[] XSLT;

	/**
	 * Each branch below writes I18ntool's static fields directly, so the settings persist after
	 * this object is discarded. Most value-taking options are silently skipped when they are the
	 * last argument and have no value; only -format and -force throw in that case.
	 */
	public Commandline(String[] args) throws I18ntoolException {
		// The loop index is also advanced inside a branch (args[++i]) whenever an option consumes
		// its value, so the next pass starts after that value.
		for (int i=0; i<args.length; i++) {
			  // -mode is taken only when the next argument is one of the listed modes, compared
			  // without case; "test.*?" accepts any word that starts with "test". A value that
			  // does not match leaves this branch, reaches the final else as an illegal argument,
			  // and the value is then read as an argument of its own.
			  if (args[i].equalsIgnoreCase("-mode") &&
					(i+1) < args.length &&
					args[i+1].matches("(?i)extract|update|align|merge|leverage|maintenance|pdscopy|MTrans|win32|test.*?")) {
			    	if (i < args.length-1) {
			    		I18ntool.execMode = args[++i];
			    	}
			  } else
			  if (args[i].equalsIgnoreCase("-conf") ||
					args[i].equalsIgnoreCase("-rule")) {
					if (i < args.length-1) {
						// -conf and -rule are two spellings of the same setting.
						I18ntool.ruleFilename = args[++i];
					}
			  } else
			  if (args[i].equalsIgnoreCase("-ini")) {
				  if (i < args.length-1) {
					  I18ntool.iniFilename = args[++i];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-path")) {
				  if (i < args.length-1) {
					  I18ntool.defaultPath = args[++i];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-data")) {
				  if (i < args.length-1) {
					  I18ntool.i18nFilename = args[++i];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-format")) {
				  // Unlike most options here, a missing value is an error for -format.
				  if (++i >= args.length) {
					  throw new I18ntoolException(-1, "No format parameter was specified.");
				  }
				  // The four format names map one to one onto TMFORMAT values. A GLOBAL choice is
				  // checked against the mode, command and locale after the loop.
				  if (args[i].equalsIgnoreCase("global")) {
					  I18ntool.tmformat = I18ntool.TMFORMAT.GLOBAL;
				  } else
				  if (args[i].equalsIgnoreCase("product")) {
					  I18ntool.tmformat = I18ntool.TMFORMAT.PRODUCT;
				  } else
				  if (args[i].equalsIgnoreCase("project")) {
					  I18ntool.tmformat = I18ntool.TMFORMAT.PROJECT;
				  } else
				  if (args[i].equalsIgnoreCase("drop")) {
					  I18ntool.tmformat = I18ntool.TMFORMAT.DROP;
				  } else {
					  throw new I18ntoolException(-1, String.format("Illegal format parameter(%s) was specified.", args[i]));
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-datapath")) {
				  if (i < args.length-1) {
					  I18ntool.i18nFilePath = args[++i];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-primary")) {
				  if (i < args.length-1) {
					  I18ntool.primaryFilename = args[++i];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-secondary")) {
				  if (i < args.length-1) {
					  // A comma list gives several secondary files, e.g. "a.i18n,b.i18n" yields
					  // two names.
					  I18ntool.secondaryFilename = args[++i].split(",");
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-datafilter")) {
				  if (i < args.length-1) {
				       // The value can hold several filters. Each regexpFILTER match yields a key
				       // (group 1) and a regular expression (group 2), e.g. a key and a pattern
				       // per match.
				       Matcher FilterMatcher = I18ntool.regexpFILTER.matcher(args[++i]);
					   while (FilterMatcher.find()) {
						   try {
						       // Keys are stored upper-cased, so the key's case on the command
						       // line does not matter. A repeated key replaces the earlier
						       // pattern, and a second -datafilter adds to the map and does not
						       // clear it.
						       I18ntool.dataFilterMap.put(FilterMatcher.group(1).toUpperCase(), Pattern.compile(FilterMatcher.group(2)));
						   } catch (NullPointerException e) {
							   // A null group makes toUpperCase or Pattern.compile throw
							   // NullPointerException, and that is reported as an option error
							   // with code -1.
							   throw new I18ntoolException(-1, e.getMessage());
						   }
					   }

				  }
			  } else
			  if (args[i].equalsIgnoreCase("-primaryfilter")) {
				  if (i < args.length-1) {
				       // Same parsing as -datafilter, into the primary file's filter map.
				       Matcher FilterMatcher = I18ntool.regexpFILTER.matcher(args[++i]);
					   while (FilterMatcher.find()) {
						   try {
						       I18ntool.primaryFilterMap.put(FilterMatcher.group(1).toUpperCase(), Pattern.compile(FilterMatcher.group(2)));
						   } catch (NullPointerException e) {
							   throw new I18ntoolException(-1, e.getMessage());
						   }
					   }
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-secondaryfilter")) {
				  if (i < args.length-1) {
				       // Same parsing as -datafilter, into the secondary file's filter map.
				       Matcher FilterMatcher = I18ntool.regexpFILTER.matcher(args[++i]);
					   while (FilterMatcher.find()) {
						   try {
						       I18ntool.secondaryFilterMap.put(FilterMatcher.group(1).toUpperCase(), Pattern.compile(FilterMatcher.group(2)));
						   } catch (NullPointerException e) {
							   throw new I18ntoolException(-1, e.getMessage());
						   }
					   }
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-xslt")) {
				  if (i < args.length-1) {
					  // Only one or three names are valid; the count is checked after the loop.
					  XSLT = args[++i].split(",");
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-log")) {
				  if (i < args.length-1) {
					  I18ntool.logFilename = args[++i];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-report")) {
				  if (i < args.length-1) {
					  I18ntool.reportFilename = args[++i];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-mapping")) {
				  if (i < args.length-1) {
					  I18ntool.i18nMapping = args[++i];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-reverse")) {
				  // A flag with no value, so nothing further is consumed.
				  I18ntool.reverseMapping = true;
			  } else
			  if (args[i].equalsIgnoreCase("-pseudo")) {
				  if (i < args.length-1) {
					  // Format is tag[,expansion%[,expansion string]], e.g. "ja,20" gives tag ja,
					  // 20 percent and an empty expansion string.
					  String s[] = args[++i].split(",");
					  I18ntool.pseudoLang = s[0];
					  // Both expansion settings are reset first, so values from an earlier -pseudo
					  // or -pseudostring do not carry over when this one omits them.
					  I18ntool.expansionString = "";
					  I18ntool.expansionPercentage = 0;
					  // A percentage that is not a number is ignored and leaves 0.
					  if (s.length > 1) try {I18ntool.expansionPercentage = Integer.parseInt(s[1]);} catch (Exception e) {}
					  if (s.length > 2) I18ntool.expansionString = s[2];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-pseudostring")) {
				  if (i < args.length-1) {
					  String s[] = args[++i].split(",");
					  // Clearing pseudoLang switches from the tag-based form to a literal string;
					  // whichever of -pseudo and -pseudostring comes last decides.
					  I18ntool.pseudoLang = null;
					  I18ntool.pseudoPreString	= s[0];
					  // The same first item is used as both the prefix and the suffix.
					  I18ntool.pseudoPostString = s[0];
					  I18ntool.expansionString = "";
					  I18ntool.expansionPercentage = 0;
					  if (s.length > 1) try {I18ntool.expansionPercentage = Integer.parseInt(s[1]);} catch (Exception e) {}
					  if (s.length > 2) I18ntool.expansionString = s[2];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-leveragefilter")) {
				  if (i < args.length-1) {
				       // Same parsing as -datafilter, into the leverage filter map.
				       Matcher FilterMatcher = I18ntool.regexpFILTER.matcher(args[++i]);
					   while (FilterMatcher.find()) {
						   try {
						       I18ntool.leverageFilterMap.put(FilterMatcher.group(1).toUpperCase(), Pattern.compile(FilterMatcher.group(2)));
						   } catch (NullPointerException e) {
							   throw new I18ntoolException(-1, e.getMessage());
						   }
					   }
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-pseudofilter")) {
				  if (i < args.length-1) {
				       // Same parsing as -datafilter, into the pseudo filter map.
				       Matcher FilterMatcher = I18ntool.regexpFILTER.matcher(args[++i]);
					   while (FilterMatcher.find()) {
						   try {
						       I18ntool.pseudoFilterMap.put(FilterMatcher.group(1).toUpperCase(), Pattern.compile(FilterMatcher.group(2)));
						   } catch (NullPointerException e) {
							   throw new I18ntoolException(-1, e.getMessage());
						   }
					   }
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-pdsfile")) {
				  if (i < args.length-1) {
					  I18ntool.pdsFile = args[++i];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-pdsfolder")) {
				  if (i < args.length-1) {
					  I18ntool.pdsFolder = args[++i];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-upcase")) {
				  I18ntool.upcaseMode = true;
			  } else
			  if (args[i].equalsIgnoreCase("-bom")) {
				  if (i < args.length-1) {
					  I18ntool.cmdBOM = args[++i];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-siso")) {
				  // A flag with no value, like -upcase, -wordcount and the other plain switches
				  // below.
				  I18ntool.SISOMode = true;
			  } else
			  if (args[i].equalsIgnoreCase("-command")) {
				  if (i < args.length-1) {
					  I18ntool.command = args[++i];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-matching")) {
				  if (i < args.length-1) {
					  // Items come in groups of method,fuzzy% by default, or
					  // method,fuzzy%,penalty% when the third item is empty or all digits. E.g.
					  // "FULL,90,5,NOFILE,80,0" gives factor 3 and (6+2)/3 = 2 levels, while
					  // "FULL,90,NOFILE,80" keeps factor 2, giving (4+1)/2 = 2 levels.
					  int factor = 2;
					  String s[] = args[++i].split(",");
					  // Only the third item decides the grouping for the whole list, so every
					  // level must use the same shape.
					  if (s.length > 2 && (s[2].length() == 0 || s[2].matches("\\d+"))) {
						  factor = 3;
					  }
					  // The factor-1 counts a trailing method that has no percentage. "FULL,90,NOFILE"
					  // gives (3+1)/2 = 2 levels, and the second keeps fuzzy 100 because reading
					  // s[3] fails and the failure is swallowed. String.split drops trailing empty
					  // items, so "FULL,90,," has only two items.
					  int smax = (s.length+factor-1)/factor;
					  // Each -matching builds new arrays of smax entries, replacing any levels
					  // from an earlier -matching.
					  I18ntool.matchingLevel = new MatchingMethod[smax];
					  I18ntool.fuzzyPercent = new int[smax];
					  I18ntool.penaltyPercent = new int[smax];
					  for (int matchingIndex=0; matchingIndex<smax; matchingIndex++) {
						  // The method name of level n is item n*factor; convertMatchingMethod
						  // turns it into a MatchingMethod, and an unknown name is caught below.
						  I18ntool.matchingLevel[matchingIndex] = Connector.convertMatchingMethod(s[matchingIndex*factor+0]);
						  // Defaults kept when the percentage items are missing or not numbers:
						  // fuzzy 100, penalty 0.
						  I18ntool.fuzzyPercent[matchingIndex] = 100;
						  I18ntool.penaltyPercent[matchingIndex] = 0;
						  if (matchingIndex < smax) {
							  try {
								  // A missing item or a non-number throws here, and the catch
								  // keeps the defaults. If fuzzy parses but penalty fails, fuzzy
								  // keeps its parsed value.
								  I18ntool.fuzzyPercent[matchingIndex] = Integer.parseInt(s[matchingIndex*factor+1]);
								  if (factor == 3) {
									  I18ntool.penaltyPercent[matchingIndex] = Integer.parseInt(s[matchingIndex*factor+2]);
								  }
							  } catch (Exception e) {}
						  }
						  // The check comes after the percentages are parsed, so the exception
						  // names the method string as given.
						  if (I18ntool.matchingLevel[matchingIndex].equals(MatchingMethod.UNKNOWN)) {
							  throw new I18ntoolException(-1, String.format("Illegal matching parameter(%s) was specified.", s[matchingIndex*factor+0]));
						  }
					  }
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-encoding")) {
				  if (i < args.length-1) {
					  I18ntool.defaultEncoding = args[++i];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-includefilter")) {
				  if (i < args.length-1) {
					  // Escapes backslash, parentheses and plus so they stay literal when the
					  // string is later used as a regular expression; other metacharacters such as
					  // . * ? stay active. Backslash goes first so the escapes added next are not
					  // doubled; e.g. "a+b(1)" becomes "a\+b\(1\)".
					  I18ntool.defaultIncludeFilter = args[++i].replaceAll("\\\\", "\\\\\\\\").replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)").replaceAll("\\+", "\\\\+");
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-excludefilter")) {
				  if (i < args.length-1) {
					  // Same escaping as -includefilter.
					  I18ntool.defaultExcludeFilter = args[++i].replaceAll("\\\\", "\\\\\\\\").replaceAll("\\(", "\\\\(").replaceAll("\\)", "\\\\)").replaceAll("\\+", "\\\\+");
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-wordcount")) {
				  I18ntool.WordcountMode = true;
			  } else
			  if (args[i].equalsIgnoreCase("-meminfo")) {
				  I18ntool.printMemInfo = true;
			  } else
			  if (args[i].equalsIgnoreCase("-ro")) {
				  I18ntool.readonlyMode = true;
			  } else
			  if (args[i].equalsIgnoreCase("-fileinfo")) {
				  I18ntool.FileInfo = true;
			  } else
			  if (args[i].equalsIgnoreCase("-checkCRLF")) {
				  I18ntool.CheckCRLF = true;
			  } else
			  if (args[i].equalsIgnoreCase("-hostname")) {
				  if (i < args.length-1) {
					  I18ntool.hostname = args[++i];
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-split")) {
				  if (i < args.length-1) {
					  // Format is limit[,WORD|FILE|RESOURCE[,NORMAL|FULL]]. The defaults are by
					  // word with linguist workload, and FULL turns the workload off. E.g.
					  // "5,file,full" gives limit 5, split by file, and no linguist workload.
					  String s[] = args[++i].split(",");
					  I18ntool.isSplitByLinguistWorkload = true;
					  I18ntool.isSplitByFile = false;
					  I18ntool.isSplitByResource = false;
					  if (s.length > 1) {
						  if (!(s[1].equalsIgnoreCase("word") || s[1].equalsIgnoreCase("file")
								  || s[1].equalsIgnoreCase("resource"))) {
						          // args[i] is already the value here, so the message quotes the
						          // whole value such as "5,page".
						          throw new I18ntoolException(-1, String.format("Illegal split parameter(%s) was specified.", args[i]));
						  }
						  if (s[1].equalsIgnoreCase("resource")) {
							  I18ntool.isSplitByResource = true;
						  }
						  if (s[1].equalsIgnoreCase("file")) {
							  I18ntool.isSplitByFile = true;
						  }
						  // A third item is read only when a second one is present.
						  if (s.length > 2) {
							  if (!(s[2].equalsIgnoreCase("normal") || s[2].equalsIgnoreCase("full"))) {
								          throw new I18ntoolException(-1, String.format("Illegal split parameter(%s) was specified.", args[i]));
							  }
							  if (s[2].equalsIgnoreCase("full")) {
								  I18ntool.isSplitByLinguistWorkload = false;
							  }
						  }
					  }
					  // A limit that is not a number becomes 0 and does not throw.
					  try {
						  I18ntool.splitLimit = Integer.parseInt(s[0]);
					  } catch (Exception ex) {
						  I18ntool.splitLimit = 0;
					  }
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-validate")) {
				  I18ntool.validation = true;
			  } else
			  if (args[i].equalsIgnoreCase("-skipmemo")) {
				  // accepted and ignored
			  } else
			  if (args[i].equalsIgnoreCase("-progress")) {
				  if (i < args.length-1) {
					  // OFF sets count 0 and no character. UNIT or PERCENT stores the word itself
					  // with count 1. Any other value must be "nn,char".
					  if (args[++i].equalsIgnoreCase("off")) {
						  I18ntool.progressCount = 0;
						  I18ntool.progressChar = "";
					  } else
					  if (args[i].equalsIgnoreCase("unit") || args[i].equalsIgnoreCase("percent")) {
						  I18ntool.progressChar = args[i];
						  I18ntool.progressCount = 1;
					  } else {
						  String s[] = args[i].split(",");
						  // Exactly two comma items are needed; "10" or "10,*,x" throws.
						  if (s.length != 2) {
						    throw new I18ntoolException(-1, "Illegal parameter for progress was specified.");
						  }
						  I18ntool.progressChar = s[1];
						  try {
							  I18ntool.progressCount = Integer.parseInt(s[0]);
						  } catch (Exception ex) {
							  // A count that fails to parse becomes 0, so the range check below
							  // rejects it.
							  I18ntool.progressCount = 0;
						  }
						  // Allowed counts are 2 to 100, e.g. "10,*" gives count 10 with character
						  // "*", while "1,*" throws.
						  if (I18ntool.progressCount < 2 || 100 < I18ntool.progressCount) {
							  throw new I18ntoolException(-1, "Illegal percent for progress was specified.");
						  }
					  }
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-force")) {
				  // Like -format, -force must have a value.
				  if (++i >= args.length) {
					  throw new I18ntoolException(-1, "No force parameter was specified.");
				  }
				  if (args[i].equalsIgnoreCase("nofile")) {
					  I18ntool.forceNOFILE = true;
				  } else
				  if (args[i].equalsIgnoreCase("MatchingOnUpdate")) {
					  I18ntool.eMOU = true;
				  } else {
					  throw new I18ntoolException(-1, String.format("Illegal force parameter(%s) was specified.", args[i]));
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-locale")) {
				  if (i < args.length-1) {
					  // One item sets the target locale to US and the replace locale to that item.
					  // Two items set target then replace, e.g. "en,ja". Any other count throws.
					  String s[] = args[++i].split(",");
					  if (s.length == 1) {
						  I18ntool.targetLocale = Locale.US;
						  // The item is used whole as the language argument of new Locale, so "ja"
						  // gives a language-only locale.
						  I18ntool.replaceLocale = new Locale(s[0]);
					  } else
					  if (s.length == 2) {
						  I18ntool.targetLocale = new Locale(s[0]);
						  I18ntool.replaceLocale = new Locale(s[1]);
					  } else {
						  throw new I18ntoolException(-1, String.format("Illegal locale parameter(%s) was specified.", args[i]));
					  }
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-processor")) {
				  if (i < args.length-1) {
					  // A value that fails to parse leaves NumberOfProcessors as it was, so the
					  // check below tests that earlier value.
					  try { I18ntool.NumberOfProcessors = Integer.parseInt(args[++i]); } catch (Exception e) {}
					  if (I18ntool.NumberOfProcessors < 1) {
						  throw new I18ntoolException(-1, String.format("Illegal processor parameter(%s) was specified.", args[i]));
					  }
				  }
			  } else
			  if (args[i].equalsIgnoreCase("-list")) {
				  if (i < args.length-1) {
					  // Prints the requested list, or nothing for an unknown word or a missing
					  // value.
					  if (args[++i].equalsIgnoreCase("encodings")) {
				          I18ntool.systemout.println("\nAvailable encodings\n");
							// Each charset is printed as its name and alias set.
							Iterator<String> j = Charset.availableCharsets().keySet().iterator();
							while (j.hasNext()) {
				               String charsetName = j.next();
				               Charset charset = Charset.forName(charsetName);
	                           I18ntool.systemout.println(charsetName + " " + charset.aliases());
							}
					  } else
					  if (args[i].equalsIgnoreCase("locales")) {
				          I18ntool.systemout.println("\nAvailable locales\n");
				          // The locales listed are the ones BreakIterator supports, shown by their
				          // US-English display names.
				          for (int j=0; j<BreakIterator.getAvailableLocales().length; j++ ) {
	                          I18ntool.systemout.println(BreakIterator.getAvailableLocales()[j].getDisplayName(Locale.US));
				          }
					  }
				  }
				  // Always ends parsing here with code 0, even when nothing was listed, so options
				  // after -list are never read.
				  throw new I18ntoolException(0, "");
			  } else
			  if (args[i].equalsIgnoreCase("-version")) {
				  I18ntool.systemout.println("---------------------------------------");
				  I18ntool.systemout.printf(" %s version = %s\r\n", I18ntool.toolname, I18ntool.version);
				  I18ntool.systemout.println("---------------------------------------");
				  // Like -list, this ends parsing with code 0 after printing, skipping later
				  // options and the checks below.
				  throw new I18ntoolException(0, "");
			  } else
			  if (args[i].equalsIgnoreCase("-help") ||
					args[i].equalsIgnoreCase("-?")) {
			      // Help does not stop the loop; later options are still parsed before the usage
			      // text is printed.
			      helpMode = true;
			  } else {
			      // An unknown argument is reported but does not throw here; it leads to the usage
			      // text and the code 0 exit below.
			      I18ntool.systemout.printf("\n*** ERROR *** Illegal argument ==> %s\r\n\r\n", args[i]);
			      helpMode = true;
			  }
		}
		// Runs after the loop so the last -xslt given is the one applied; with no -xslt the
		// existing i18nXSLT entries are left as they are.
		if (XSLT != null && XSLT.length != 0) {
			// Three names give one stylesheet each for the data, primary and secondary files, in
			// that order.
			if (XSLT.length == 3) {
				I18ntool.i18nXSLT[0] = XSLT[0];
				I18ntool.i18nXSLT[1] = XSLT[1];
				I18ntool.i18nXSLT[2] = XSLT[2];
			} else
			if (XSLT.length == 1){
				I18ntool.i18nXSLT[0] = XSLT[0];
				I18ntool.i18nXSLT[1] = XSLT[0];
				I18ntool.i18nXSLT[2] = XSLT[0];
			} else {
				throw new I18ntoolException(-1, "Illegal number of xslt parameters was specified.");
			}
		}
		// Checked after the loop so -format, -mode, -command and -locale may appear in any order.
		// GLOBAL needs mode maintenance with command copy, and a -locale setting.
		if (I18ntool.tmformat == I18ntool.TMFORMAT.GLOBAL) {
			if (!(I18ntool.execMode.equalsIgnoreCase("maintenance") && I18ntool.command.equalsIgnoreCase("copy"))) {
				throw new I18ntoolException(-1, "'-format Global' can be specified with '-command copy' only.");
			}
			// replaceLocale is set only by -locale, which is why a missing -locale is detected
			// through it.
			if (I18ntool.replaceLocale == null) {
				throw new I18ntoolException(-1, "'-format Global' needs '-locale' to split each segment to sentence.");
			}
		}
		// The usage text is printed when there are no arguments, no mode was accepted, or help was
		// asked for or forced by a bad argument. An unmatched -mode value is in the last group.
		if (args.length == 0 || I18ntool.execMode.length() == 0 || helpMode) {
			I18ntool.systemout.println();
			I18ntool.systemout.println("Usage: java -jar i18ntool.jar");
			I18ntool.systemout.println("            -mode <execution mode>");
			I18ntool.systemout.println("           [-conf <configuration file>]");
			I18ntool.systemout.println("            -data <translatable file>    [-datafilter      <filter>]");
			I18ntool.systemout.println("           [-primary   <primary file>]   [-primaryfilter   <filter>]");
			I18ntool.systemout.println("           [-secondary <secondary file>] [-secondaryfilter <filter>]");
			I18ntool.systemout.println("           [-mapping <mapping tagname>]");
			I18ntool.systemout.println("           [-encoding <default encoding>]");
			I18ntool.systemout.println("           [-pseudostring <pseudo string>[,<expansion>[,<expansion string>]]]");
			I18ntool.systemout.println("           [-pseudo <pseudo tagname>[,<expansion>[,<expansion string>]]]");
			I18ntool.systemout.println("           [-pseudofilter <filter>]");
			I18ntool.systemout.println("           [-leveragefilter <filter>]");
			I18ntool.systemout.println("           [-matching  <option[,fuzzy%]>]");
			I18ntool.systemout.println("           [-list <ENCODINGS | LOCALES>]");
			I18ntool.systemout.println("           [-wordcount]");
			I18ntool.systemout.println("           [-meminfo]");
			I18ntool.systemout.println("           [-split <wordcount | # of files>[,<WORD | FILE>[,<NORMAL | FULL>]]]");
			I18ntool.systemout.println("           [-xslt <file1[,file2,file3]>]");
			I18ntool.systemout.println("           [-fileinfo]");
			I18ntool.systemout.println("           [-path <path>]");
			I18ntool.systemout.println("           [-bom <ENABLE | DISABLE>]");
			I18ntool.systemout.println("           [-checkCRLF]");
			I18ntool.systemout.println("           [-progress <OFF | UNIT | PERCENT | nn,char>]");
			I18ntool.systemout.println("           [-command <subcommand>]");
			I18ntool.systemout.println("           [-upcase]");
			I18ntool.systemout.println("           [-pdsfile <pds file> -pdsfolder <pds folder>]");
			I18ntool.systemout.println("           [-version]");
			I18ntool.systemout.println("           [-reverse]");
			I18ntool.systemout.println("           [-ro]");
			I18ntool.systemout.println("           [-validate]");
			I18ntool.systemout.println("           [-includefilter <filter>]");
			I18ntool.systemout.println("           [-excludefilter <filter>]");
			I18ntool.systemout.println("           [-format <format type>]");
			I18ntool.systemout.println("           [-report <statistics report file>]");
			I18ntool.systemout.println("           [-force <NOFILE>]");
			I18ntool.systemout.println("           [-processor <number>]");
			I18ntool.systemout.println("           [-locale <locale[,locale]>]");
			I18ntool.systemout.println();
			I18ntool.systemout.println("Options:");
			I18ntool.systemout.println("  -mode <execution mode>");
			I18ntool.systemout.println("    EXTRACT");
			I18ntool.systemout.println("        Extract translatable strings based on configuration file, and generate");
			I18ntool.systemout.println("        .i18n/.xml file.");
			I18ntool.systemout.println("    UPDATE");
			I18ntool.systemout.println("        Update translatable strings based on configuration file with .i18n/.xml");
			I18ntool.systemout.println("        file.");
			I18ntool.systemout.println("    ALIGN");
			I18ntool.systemout.println("        Align data file specified as -primary (Target side) and data");
			I18ntool.systemout.println("        file specified as -secondary (Replace side) and then create the");
			I18ntool.systemout.println("        aligned file specified as -data.");
			I18ntool.systemout.println("    LEVERAGE");
			I18ntool.systemout.println("        Leverage data file specified as -primary (i.e. English file)");
			I18ntool.systemout.println("        using the data file specified as -secondary (i.e. translated");
			I18ntool.systemout.println("        file) and create the leveraged file specified as -data.");
			I18ntool.systemout.println("    MTRANS");
			I18ntool.systemout.println("        Machine translate i18n/xml file.");
			I18ntool.systemout.println("    MAINTENANCE");
			I18ntool.systemout.println("        Maintain i18n/xml file.");
			I18ntool.systemout.println("    PDSCOPY");
			I18ntool.systemout.println("        Maintain Mainframe's Partition Dataset File. Extract all");
			I18ntool.systemout.println("        members from PDS(EBCDIC/80byte) and save them as PC-File(UTF8).");
			I18ntool.systemout.println("        Build PDS(EBCDIC/80byte) file from PC-Files(UTF8).");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -conf <configuration file>");
			I18ntool.systemout.println("    Configuration filename.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -data <translatable file>");
			I18ntool.systemout.println("    nnnn.i18n -- i18n format file.");
			I18ntool.systemout.println("    nnnn.tmx  -- TMX format file.");
			I18ntool.systemout.println("    nnnn.txt  -- Tabbed text format file.");
			I18ntool.systemout.println("    (others)  -- xml format file.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -datafilter <filter>");
			I18ntool.systemout.println("    Restricted regular expression to filter data file.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -primary <primary file>");
			I18ntool.systemout.println("    Primary data file used by ALIGN/LEVERAGE/MAINTENANCE.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -primaryfilter <filter>");
			I18ntool.systemout.println("    Restricted regular expression to filter primary file.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -secondary <secondary file>");
			I18ntool.systemout.println("    Secondary data file used by ALIGN/LEVERAGE/MAINTENANCE.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -secondaryfilter <filter>");
			I18ntool.systemout.println("    Restricted regular expression to filter secondary file.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -mapping <mapping tagname>");
			I18ntool.systemout.println("    Mapping tagname in configuration file to rename English pathname or content to ");
			I18ntool.systemout.println("    language specific pathname or content.");
			I18ntool.systemout.println("    ex) -mapping ja");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -encoding <default encoding>");
			I18ntool.systemout.println("    Default encoding for < file> tag in configuration file.");
			I18ntool.systemout.println("    Use -list ENCODINGS option to search available encodings.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -pseudostring <pseudo string>[,<expansion>[,<expansion string>]]");
			I18ntool.systemout.println("    Pre/Post strings and expansion percentage/string.");
			I18ntool.systemout.println("    It can be used when \"-mode UPDATE\" option is specified.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -pseudo <pseudo tagname>[,<expansion>[,<expansion string>]]");
			I18ntool.systemout.println("    Pseudo tagname in configuration file to select pseudo strings for each language");
			I18ntool.systemout.println("    with expansion percentage and expansion string.");
			I18ntool.systemout.println("    ex) -pseudo ja");
			I18ntool.systemout.println("    ex) -pseudo ja,20");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -pseudofilter <filter>");
			I18ntool.systemout.println("    Restricted regular expression to filter translation unit for pseudo.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -leveragefilter <filter>");
			I18ntool.systemout.println("    Restricted regular expression to filter translation unit for leverage.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -matching <option[,fuzzy%]>");
			I18ntool.systemout.println("    NOSEQ       -- Partial match (File, Rule, ID, Target).");
			I18ntool.systemout.println("    TARGETID    -- Partial match (ID, Target).");
			I18ntool.systemout.println("    REPLACEFULL -- Full match (File, Rule, Sequence, ID, Target, Replace).");
			I18ntool.systemout.println("    FULL        -- Full match (File, Rule, Sequence, ID, Target).");
			I18ntool.systemout.println("    NOFILE      -- Partial match (Rule, Sequence, ID, Target).");
			I18ntool.systemout.println("    NOID        -- Partial match (File, Rule, Sequence, Target).");
			I18ntool.systemout.println("    NORULE      -- Partial match (File, Sequence, ID, Target).");
			I18ntool.systemout.println("    NORULESEQ   -- Partial match (File, ID, Target).");
			I18ntool.systemout.println("    FILEID      -- Partial match (File, ID).");
			I18ntool.systemout.println("    FILESEQ     -- Partial match (File, Sequence).");
			I18ntool.systemout.println("    FILETARGET  -- Partial match (File, Target).");
			I18ntool.systemout.println("    ID          -- Partial match (ID).");
			I18ntool.systemout.println("    SEQ         -- Partial match (Sequence).");
			I18ntool.systemout.println("    NOTARGET    -- Partial match (File, Rule, Sequence, ID).");
			I18ntool.systemout.println("    TARGET      -- Partial match (Target).");
			I18ntool.systemout.println("    ENHANCED    -- Partial match (Target).");
			I18ntool.systemout.println("    fuzzy%      -- Minimum fuzzy match %.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -list <ENCODINGS | LOCALES>");
			I18ntool.systemout.println("    ENCODINGS - List all available encodings based on java runtime.");
			I18ntool.systemout.println("    LOCALES   - List all available locales based on java runtime.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -wordcount");
			I18ntool.systemout.println("    Report wordcount from matched strings.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -meminfo");
			I18ntool.systemout.println("    Report memory usage information.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -split <wordcount | # of files>[,<WORD | FILE>[,<NORMAL | FULL>]]");
			I18ntool.systemout.println("    Split <translatable file> into multiple files.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -xslt <file1[,file2,file3]>");
			I18ntool.systemout.println("    file1 -- Transformation for \"-data      < file>\".");
			I18ntool.systemout.println("    file2 -- Transformation for \"-primary   < file>\".");
			I18ntool.systemout.println("    file3 -- Transformation for \"-secondary < file>\".");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -fileinfo");
			I18ntool.systemout.println("    Report file encoding & line terminator information.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -path <path>");
			I18ntool.systemout.println("    Default path setting.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -bom <ENABLE | DISABLE>");
			I18ntool.systemout.println("    ENABLE  -- Add BOM to updated file.");
			I18ntool.systemout.println("    DISABLE -- Remove BOM from updated file.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -checkCRLF");
			I18ntool.systemout.println("    Check line terminator format.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -progress <OFF | UNIT | PERCENT | nn,char>");
			I18ntool.systemout.println("    OFF       -- Hide progress for leveraging.");
			I18ntool.systemout.println("    UNIT      -- Show progress by unit for leveraging.");
			I18ntool.systemout.println("    PERCENT   -- Show progress by % for leveraging.");
			I18ntool.systemout.println("    nn,char   -- Show 'char' by nn% for leveraging.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -command <subcommand>");
			I18ntool.systemout.println("    subcommand for pdscopy.");
			I18ntool.systemout.println("      UNLOAD      -- Extract all members from PDS and save them as PC-File.");
			I18ntool.systemout.println("      LOAD        -- Build PDS file from PC-Files.");
			I18ntool.systemout.println("    subcommand for maintenance.");
			I18ntool.systemout.println("      ANALYZE     -- Analyze multiple i18n files.");
			I18ntool.systemout.println("      WORDCOUNT   -- Generate wordcount report.");
			I18ntool.systemout.println("      COPY        -- Copy i18n files from \"-primary/-secondary\" to \"-data\".");
			I18ntool.systemout.println("      DIFF        -- Generate diff file in i18n format.");
			I18ntool.systemout.println("      UDIFF       -- Generate diff file in i18n format.");
			I18ntool.systemout.println("      XDIFF       -- Generate diff file in i18n format.");
			I18ntool.systemout.println("      DIFFCOPY    -- Copy different files between \"-primary\" and \"-secondary\"");
			I18ntool.systemout.println("                     to \"-data.\"");
			I18ntool.systemout.println("      REPLACE     -- Replace primary file by secondary file.");
			I18ntool.systemout.println("      REPLACEONLY -- Replace primary file by secondary file.");
			I18ntool.systemout.println("      REVERT      -- Revert i18n file.");
			I18ntool.systemout.println("      INHERITMEMO -- Inherit memo infomation.");
			I18ntool.systemout.println("      INHERITPUID -- Inherit pseudo unique id.");
			I18ntool.systemout.println("      GETLUA      -- Get the latest LUA.");
			I18ntool.systemout.println("      MD5         -- Get MD5 value.");
			I18ntool.systemout.println("      MTSCORE     -- MT scoreing report.");
			I18ntool.systemout.println("      ANALYZESCREEN2TEXT      -- Analysys report for UI incontext file.");
			I18ntool.systemout.println("      ANALYZEUIFRAMEWORKZIP   -- Analysys report for UI incontext zip.");
			I18ntool.systemout.println("      SIMULATED_AUTOPROPAGATE -- Simulated autopropagation.");
			I18ntool.systemout.println("      REFERENCR2TARGET -- Copy REFERENCE to TARGET.");
			I18ntool.systemout.println("      REPLACE2TARGET   -- Copy REPLACE to TARGET.");
			I18ntool.systemout.println("      MERGESCREENS     -- Merge LQAFW zipped files and CA Pseudoshot files.");
			I18ntool.systemout.println("      INTERSECT        -- Generate intersect file from primary/secondary files.");
			I18ntool.systemout.println("      NONINTERSECT     -- Generate non-intersect file using primary(=target file) and secondary(=intersect files).");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -upcase");
			I18ntool.systemout.println("    Convert lowercase to uppercase.(-command UNLOAD only)");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -pdsfile <pds file>");
			I18ntool.systemout.println("    Partition Dataset File name.(-mode PDSCOPY only)");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -pdsfolder <pds folder>");
			I18ntool.systemout.println("    Folder name. (-mode PDSCOPY only)");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -version");
			I18ntool.systemout.println("    Show i18ntool's version information.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -reverse");
			I18ntool.systemout.println("    Reverse -mapping process.");
			I18ntool.systemout.println("    This option is used for alignment from existing resource files.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -ro");
			I18ntool.systemout.println("    Overwrite readonly resource file.");
			I18ntool.systemout.println("    This option is used for UPDATE mode.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -validate");
			I18ntool.systemout.println("    Validate i18ntool's configuration file.");
			I18ntool.systemout.println("    This option is used for EXTRACT/UPDATE mode.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -includefilter <filter>");
			I18ntool.systemout.println("    Restricted regular expression to filter in resource file.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -excludefilter <filter>");
			I18ntool.systemout.println("    Restricted regular expression to filter out resource file.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -format <format type>");
			I18ntool.systemout.println("    Formatting parameter to data file.");
			I18ntool.systemout.println("      DROP    -- Format data file for Drop TM.");
			I18ntool.systemout.println("      PROJECT -- Format data file for Project TM.");
			I18ntool.systemout.println("      PRODUCT -- Format data file for Product TM.");
			I18ntool.systemout.println("      GLOBAL  -- Format data file for Global TM.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -report <statistics report file>");
			I18ntool.systemout.println("    Statistics report filename used by ALIGN/LEVERAGE.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -force <NOFILE>");
			I18ntool.systemout.println("    Skip error to continue processing.");
			I18ntool.systemout.println("      NOFILE -- Skip UPDATE process for resource files which are not in Drop TM.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -processor <number>");
			I18ntool.systemout.println("    Number to control CPU resources.");
			I18ntool.systemout.println();
			I18ntool.systemout.println("  -locale <locale[,locale]>");
			I18ntool.systemout.println("    Split multiple sentences in translation unit into each sentence by locale.");
			I18ntool.systemout.println("    Use -list LOCALES option to search available locales.");
			I18ntool.systemout.println();
			// Ends with code 0 and an empty message, the same exit used by -list and -version, so
			// the usage text is not treated as a parse error by code -1.
			throw new I18ntoolException(0, "");
		}
	}
}
