/*
 * Implements the tool's maintenance commands. The constructor reads the command name and settings
 * from I18ntool, checks the options that command needs, runs one branch per command, writes a
 * report through outf and, when a report file is named, echoes that file to I18ntool.systemout at
 * the end. Most branches load a primary source and one or more secondary I18nFile sources, then
 * combine, compare or rewrite their TranslationUnit objects, add the results to a data I18nFile,
 * call close on it and print counts and elapsed time. The analyze and wordcount branches fill the
 * shared countTM matrix and print it with printMatrix, and isValidWidth feeds both errorWidth and
 * the validate command. differentialCopy and generateMD5 walk directory trees recursively for the
 * diffcopy and MD5 commands; differentialCopy shares the ExistFile map and the countNew,
 * countUpdated and countSkipped counters with the constructor.
 */
package com.ca.gpo.iag.i18ntool;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

class Maintenance {

	/**
	 * Report writer shared by every printing method. It is null until the constructor assigns it,
	 * so printMatrix, isValidWidth with messages, differentialCopy and generateMD5 only work once
	 * construction has reached the command branches. It wraps either the UTF-8 report file or
	 * I18ntool.systemout, and it is closed once, after the chosen command finishes without
	 * throwing.
	 */
	PrintWriter outf = null;
	long tempTime;
	/**
	 * Number of units whose width check failed while the analyze or wordcount branch loaded its
	 * sources. It goes up once per failing unit, with no message, and only the analyze ERROR
	 * REPORT section prints it.
	 */
	int errorWidth = 0;
	/**
	 * Counter matrix for the analyze and wordcount reports: four rows of 25 ints, addressed as
	 * countTM[row][column]. Rows are chosen by S_UNIT, S_UNIT_R, S_WC and S_WC_R. Columns are
	 * chosen by the S_ leverage constants (0 to 12) and the L_ linguist constants (13 to 24), so
	 * both status families share one row without overlapping. A row length of 25 equals L_UNKNOWN
	 * + 1, so adding a status constant means widening these arrays.
	 */
	int[][] countTM = new int[][]{new int[25], new int[25], new int[25], new int[25]};
	/**
	 * Row indexes. S_UNIT and S_WC hold unit and word counts for units not counted as repetitions.
	 * S_UNIT_R and S_WC_R hold the same measures for repetitions, meaning units whose following
	 * unit in sorted order passes the == test on target text and has the same status.
	 */
	static int S_UNIT = 0, S_UNIT_R = 1, S_WC = 2, S_WC_R = 3;
	/**
	 * Leverage columns. S_FUZZY collects every fuzzy match below 100 percent that is not a
	 * repetition. S_FUZZY95 through S_FUZZY01 split those same units into bands, so in the S_UNIT
	 * and S_WC rows S_FUZZY equals the sum of the seven band columns. A total must therefore add
	 * S_FUZZY or the bands, not both.
	 */
	static int S_NEW = 0, S_FUZZY = 1, S_FUZZY95 = 2, S_FUZZY90 = 3, S_FUZZY85 = 4, S_FUZZY80 = 5, S_FUZZY75 = 6, S_FUZZY70 = 7, S_FUZZY01 = 8;
	/**
	 * S_PERFECT takes 100 percent matches, and S_SAME, S_MERGED and S_UNKNOWN take the remaining
	 * leverage statuses. Repetitions are split off only for NEW, BLANK and fuzzy units, so the _R
	 * rows stay zero in these columns.
	 */
	static int S_PERFECT = 9, S_SAME = 10, S_MERGED = 11, S_UNKNOWN = 12;
	/**
	 * Linguist columns, starting at 13 after the leverage block. L_nnREV holds all nn_FOR_REVIEW
	 * units, and L_70REV and L_01REV split the same units at 70 percent. Those two are therefore
	 * subsets of L_nnREV and are left out of the linguist totals.
	 */
	static int L_SIGNED = 13, L_PERFECT = 14, L_100LFR = 15, L_TREV = 16, L_nnLFR = 17, L_nnREV = 18, L_70REV = 19, L_01REV = 20, L_MTED = 21, L_BLANK = 22, L_UNTRANS = 23, L_UNKNOWN = 24;
	/**
	 * Finds a width= setting at the start of the parameter string or after whitespace, ignoring
	 * case. Group 1 is the digit run and group 2 the optional ",byte" or ",char" unit. For
	 * "encoding=UTF-8 width=40,char", group 1 is "40" and group 2 is ",char"; for "width=40",
	 * group 2 is null.
	 */
	Pattern regexpWidth = Pattern.compile("(?i)(?:^|\\s)width=\\s*?(\\d+)(,byte|,char)?");
	/**
	 * Group 1 is the encoding name, running up to the next whitespace, e.g. "ISO-8859-1" from
	 * "encoding=ISO-8859-1 width=512". It is passed to String.getBytes when the width is counted
	 * in bytes.
	 */
	Pattern regexpEncoding = Pattern.compile("(?i)(?:^|\\s)encoding=(\\S+)");
	/**
	 * Group 1 is the text between the double quotes after padding=, and it may be empty. The
	 * reluctant [^"]*? stops at the first closing quote.
	 */
	Pattern regexpPadding = Pattern.compile("(?i)(?:^|\\s)padding=\"([^\"]*?)\"");
	/**
	 * Pulls a TM name from a unit's LUB value. After "i18ntool v" (any case) there must be two
	 * slash-separated parts, then "/ " and a final run without slashes that reaches the end of the
	 * string. For "i18ntool vX/Y/ Z", group 1 is "Z"; without a match the udiff branch uses an
	 * empty name.
	 */
	Pattern regexpTMname = Pattern.compile("(?i)i18ntool v[^/]+?/[^/]+?/ ([^/]+?)$");
	/**
	 * File counters for differentialCopy, printed by the diffcopy branch. Each processed file
	 * increments exactly one of them, and they are never reset, so they cover the whole recursive
	 * walk.
	 */
	int countNew = 0, countUpdated = 0, countSkipped = 0;
	/**
	 * Keys are upper-cased paths relative to the primary folder, with no leading separator. An
	 * empty map treats every file as listed.
	 */
	HashMap<String,Integer> ExistFile = new HashMap<String, Integer>(1000);

	/**
	 * Zeroes all four rows of countTM. The loop bound comes from the S_UNIT row, which works
	 * because all four rows were created with the same length. The analyze branch calls this right
	 * before its counting loop, so totals start from zero.
	 */
	public void clearMatrix () {
		for (int i=0; i<countTM[S_UNIT].length; i++) {
			countTM[S_UNIT][i] = 0;
			countTM[S_UNIT_R][i] = 0;
			countTM[S_WC][i] = 0;
			countTM[S_WC_R][i] = 0;
		}
	}

	// Prints the word count summary; the detail sections only for the "analyze" command.
	public void printMatrix () {
		// The summary is built only from the linguist columns, and each line adds the non-repeated
		// and repeated rows. The leverage columns appear only in the detail section.
		outf.printf("\r\n");
		if (I18ntool.command.equalsIgnoreCase("analyze")) {
			outf.printf("WORD COUNT REPORT : \r\n\r\n");
			outf.printf("  SUMMARY :\r\n\r\n");
		} else outf.printf("SUMMARY :\r\n\r\n");
		outf.printf("    Linguist Status :\r\n");
		outf.printf("                           NO REPETITION        REPETITION        WORD COUNT\r\n");
		outf.printf("      ------------------------------------------------------------------------\r\n");
		// Signed Off and 100% Match show only the combined word count, in the last column.
		outf.printf("          Signed Off :                                     %,11d words\r\n", countTM[S_WC][L_SIGNED]+countTM[S_WC_R][L_SIGNED]);
		outf.printf("          100%% Match :                                     %,11d words\r\n", countTM[S_WC][L_PERFECT]+countTM[S_WC_R][L_PERFECT]);
		// The fuzzy lines read L_70REV and L_01REV, the two percentage halves of the nn_FOR_REVIEW
		// units. Each shows the non-repeated, repeated and combined word counts.
		outf.printf("        Fuzzy 70-99%% : %,11d words %,11d words %,11d words\r\n", 
			countTM[S_WC][L_70REV],
			countTM[S_WC_R][L_70REV],
			countTM[S_WC][L_70REV]+countTM[S_WC_R][L_70REV]);
		outf.printf("               1-69%% : %,11d words %,11d words %,11d words\r\n", 
			countTM[S_WC][L_01REV],
			countTM[S_WC_R][L_01REV],
			countTM[S_WC][L_01REV]+countTM[S_WC_R][L_01REV]);
		outf.printf("        Untranslated : %,11d words %,11d words %,11d words\r\n", 
			countTM[S_WC][L_UNTRANS],
			countTM[S_WC_R][L_UNTRANS],
			countTM[S_WC][L_UNTRANS]+countTM[S_WC_R][L_UNTRANS]);
		// Others groups the linguist statuses that have no summary line of their own: translated
		// or propagated for review, MTed, blank and unknown, from both rows.
		outf.printf("              Others :                                     %,11d words\r\n", 
			countTM[S_WC][L_TREV]+countTM[S_WC][L_100LFR]+countTM[S_WC][L_nnLFR]+countTM[S_WC][L_MTED]+countTM[S_WC][L_BLANK]+countTM[S_WC][L_UNKNOWN]
			+ countTM[S_WC_R][L_TREV]+countTM[S_WC_R][L_100LFR]+countTM[S_WC_R][L_nnLFR]+countTM[S_WC_R][L_MTED]+countTM[S_WC_R][L_BLANK]+countTM[S_WC_R][L_UNKNOWN]);
		outf.printf("      ========================================================================\r\n");
		// The first two TOTAL columns add only L_nnREV and L_UNTRANS, the work still open, while
		// the last column adds all ten linguist columns. With 100 signed-off words, 30 fuzzy words
		// and 50 untranslated words, all non-repeated, it prints 80, 0 and 180.
		outf.printf("               TOTAL : %,11d words %,11d words %,11d words\r\n", 
			(countTM[S_WC][L_nnREV]+countTM[S_WC][L_UNTRANS]),
			(countTM[S_WC_R][L_nnREV]+countTM[S_WC_R][L_UNTRANS]),
			(countTM[S_WC][L_SIGNED]+countTM[S_WC][L_PERFECT]+countTM[S_WC][L_TREV]+countTM[S_WC][L_100LFR]+countTM[S_WC][L_nnLFR]+countTM[S_WC][L_nnREV]+countTM[S_WC][L_MTED]+countTM[S_WC][L_BLANK]+countTM[S_WC][L_UNTRANS]+countTM[S_WC][L_UNKNOWN]
			+ countTM[S_WC_R][L_SIGNED]+countTM[S_WC_R][L_PERFECT]+countTM[S_WC_R][L_TREV]+countTM[S_WC_R][L_100LFR]+countTM[S_WC_R][L_nnLFR]+countTM[S_WC_R][L_nnREV]+countTM[S_WC_R][L_MTED]+countTM[S_WC_R][L_BLANK]+countTM[S_WC_R][L_UNTRANS]+countTM[S_WC_R][L_UNKNOWN]));
		// The detail section is printed for analyze only; wordcount stops after the summary.
		if (I18ntool.command.equalsIgnoreCase("analyze")) {
			outf.printf("\r\n");
			outf.printf("  DETAIL :\r\n\r\n");
			outf.printf("    Leverage Status :\r\n");
			outf.printf("                                          TRANSLATION UNIT        WORD COUNT\r\n");
			outf.printf("      ------------------------------------------------------------------------\r\n");
			// Each leverage line reads only the non-repetition rows. Repeated words of new and
			// fuzzy units are reported once, on the REPETITIONS line.
			outf.printf("                          100%% matching : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][S_PERFECT]), String.format("%,11d", countTM[S_WC][S_PERFECT]));
			outf.printf("                        95-99%% matching : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][S_FUZZY95]), String.format("%,11d", countTM[S_WC][S_FUZZY95]));
			outf.printf("                        90-94%% matching : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][S_FUZZY90]), String.format("%,11d", countTM[S_WC][S_FUZZY90]));
			outf.printf("                        85-89%% matching : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][S_FUZZY85]), String.format("%,11d", countTM[S_WC][S_FUZZY85]));
			outf.printf("                        80-84%% matching : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][S_FUZZY80]), String.format("%,11d", countTM[S_WC][S_FUZZY80]));
			outf.printf("                        75-79%% matching : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][S_FUZZY75]), String.format("%,11d", countTM[S_WC][S_FUZZY75]));
			outf.printf("                        70-74%% matching : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][S_FUZZY70]), String.format("%,11d", countTM[S_WC][S_FUZZY70]));
			outf.printf("                         1-69%% matching : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][S_FUZZY01]), String.format("%,11d", countTM[S_WC][S_FUZZY01]));
			outf.printf("                           Same Strings : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][S_SAME]), String.format("%,11d", countTM[S_WC][S_SAME]));
			outf.printf("                                Aligned : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][S_MERGED]), String.format("%,11d", countTM[S_WC][S_MERGED]));
			outf.printf("                          New / (blank) : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][S_NEW]), String.format("%,11d", countTM[S_WC][S_NEW]));
			outf.printf("                                Unknown : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][S_UNKNOWN]), String.format("%,11d", countTM[S_WC][S_UNKNOWN]));
			outf.printf("      ------------------------------------------------------------------------\r\n");
			// S_FUZZY and S_NEW are the only leverage columns the counting loop fills in the
			// S_WC_R row, so this sum is the whole repeated word count of the leverage block.
			outf.printf("         REPETITIONS IN New and Fuzzies :                  %s words\r\n", 
				String.format("%,11d", (countTM[S_WC_R][S_FUZZY]+countTM[S_WC_R][S_NEW])));
			outf.printf("      ========================================================================\r\n");
			// S_FUZZY already covers the seven fuzzy bands, so adding the bands as well would
			// count the same units twice. With 10 perfect units and 5 fuzzy units in band 85-89,
			// the total is 15 units, not 20.
			outf.printf("       Lv. Status TOTAL W/O REPETITIONS : %s units %s words\r\n", 
				String.format("%,10d", (countTM[S_UNIT][S_PERFECT]+countTM[S_UNIT][S_FUZZY]+countTM[S_UNIT][S_SAME]+countTM[S_UNIT][S_MERGED]+countTM[S_UNIT][S_NEW]+countTM[S_UNIT][S_UNKNOWN])),
				String.format("%,11d", (countTM[S_WC][S_PERFECT]+countTM[S_WC][S_FUZZY]+countTM[S_WC][S_SAME]+countTM[S_WC][S_MERGED]+countTM[S_WC][S_NEW]+countTM[S_WC][S_UNKNOWN])));
			// Adds the _R rows to the previous total. For columns other than S_NEW and S_FUZZY,
			// those rows are zero.
			outf.printf("        Lv. Status TOTAL W/ REPETITIONS : %s units %s words\r\n", 
				String.format("%,10d", (countTM[S_UNIT][S_PERFECT]+countTM[S_UNIT][S_FUZZY]+countTM[S_UNIT][S_SAME]+countTM[S_UNIT][S_MERGED]+countTM[S_UNIT][S_NEW]+countTM[S_UNIT][S_UNKNOWN]
					+countTM[S_UNIT_R][S_PERFECT]+countTM[S_UNIT_R][S_FUZZY]+countTM[S_UNIT_R][S_SAME]+countTM[S_UNIT_R][S_MERGED]+countTM[S_UNIT_R][S_NEW]+countTM[S_UNIT_R][S_UNKNOWN])),
				String.format("%,11d", (countTM[S_WC][S_PERFECT]+countTM[S_WC][S_FUZZY]+countTM[S_WC][S_SAME]+countTM[S_WC][S_MERGED]+countTM[S_WC][S_NEW]+countTM[S_WC][S_UNKNOWN]
					+countTM[S_WC_R][S_PERFECT]+countTM[S_WC_R][S_FUZZY]+countTM[S_WC_R][S_SAME]+countTM[S_WC_R][S_MERGED]+countTM[S_WC_R][S_NEW]+countTM[S_WC_R][S_UNKNOWN])));
			outf.printf("\r\n");
			outf.printf("    Linguist Status :\r\n");
			outf.printf("                                          TRANSLATION UNIT        WORD COUNT\r\n");
			outf.printf("      ------------------------------------------------------------------------\r\n");
			// In the linguist detail, each line folds repeated and non-repeated units into a
			// single figure, unlike the leverage detail.
			outf.printf("                             Signed Off : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][L_SIGNED]+countTM[S_UNIT_R][L_SIGNED]), String.format("%,11d", countTM[S_WC][L_SIGNED]+countTM[S_WC_R][L_SIGNED]));
			outf.printf("                             100%% Match : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][L_PERFECT]+countTM[S_UNIT_R][L_PERFECT]), String.format("%,11d", countTM[S_WC][L_PERFECT]+countTM[S_WC_R][L_PERFECT]));
			outf.printf("                 Translated: For Review : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][L_TREV]+countTM[S_UNIT_R][L_TREV]), String.format("%,11d", countTM[S_WC][L_TREV]+countTM[S_WC_R][L_TREV]));
			outf.printf("           Propagated(100%%): For Review : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][L_100LFR]+countTM[S_UNIT_R][L_100LFR]), String.format("%,11d", countTM[S_WC][L_100LFR]+countTM[S_WC_R][L_100LFR]));
			outf.printf("            Propagated(nn%%): For Review : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][L_nnLFR]+countTM[S_UNIT_R][L_nnLFR]), String.format("%,11d", countTM[S_WC][L_nnLFR]+countTM[S_WC_R][L_nnLFR]));
			// Fuzzy(nn%) is the full L_nnREV column, which equals the sum of the 70-99% and 1-69%
			// lines of the summary.
			outf.printf("                             Fuzzy(nn%%) : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][L_nnREV]+countTM[S_UNIT_R][L_nnREV]), String.format("%,11d", countTM[S_WC][L_nnREV]+countTM[S_WC_R][L_nnREV]));
			outf.printf("                                   MTed : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][L_MTED]+countTM[S_UNIT_R][L_MTED]), String.format("%,11d", countTM[S_WC][L_MTED]+countTM[S_WC_R][L_MTED]));
			outf.printf("                                (blank) : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][L_BLANK]+countTM[S_UNIT_R][L_BLANK]), String.format("%,11d", countTM[S_WC][L_BLANK]+countTM[S_WC_R][L_BLANK]));
			outf.printf("                           Untranslated : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][L_UNTRANS]+countTM[S_UNIT_R][L_UNTRANS]), String.format("%,11d", countTM[S_WC][L_UNTRANS]+countTM[S_WC_R][L_UNTRANS]));
			outf.printf("                                Unknown : %s units %s words\r\n",
				String.format("%,10d", countTM[S_UNIT][L_UNKNOWN]+countTM[S_UNIT_R][L_UNKNOWN]), String.format("%,11d", countTM[S_WC][L_UNKNOWN]+countTM[S_WC_R][L_UNKNOWN]));
			outf.printf("      ========================================================================\r\n");
			// Sums the ten disjoint linguist columns. L_70REV and L_01REV are omitted because
			// their units are already counted in L_nnREV.
			outf.printf("                  Linguist Status TOTAL : %s units %s words\r\n"
				, String.format("%,10d", countTM[S_UNIT][L_SIGNED]+countTM[S_UNIT][L_PERFECT]+countTM[S_UNIT][L_TREV]+countTM[S_UNIT][L_100LFR]+countTM[S_UNIT][L_nnLFR]+countTM[S_UNIT][L_nnREV]+countTM[S_UNIT][L_MTED]+countTM[S_UNIT][L_BLANK]+countTM[S_UNIT][L_UNTRANS]+countTM[S_UNIT][L_UNKNOWN]
						+countTM[S_UNIT_R][L_SIGNED]+countTM[S_UNIT_R][L_PERFECT]+countTM[S_UNIT_R][L_TREV]+countTM[S_UNIT_R][L_100LFR]+countTM[S_UNIT_R][L_nnLFR]+countTM[S_UNIT_R][L_nnREV]+countTM[S_UNIT_R][L_MTED]+countTM[S_UNIT_R][L_BLANK]+countTM[S_UNIT_R][L_UNTRANS]+countTM[S_UNIT_R][L_UNKNOWN])
				, String.format("%,11d", countTM[S_WC][L_SIGNED]+countTM[S_WC][L_PERFECT]+countTM[S_WC][L_TREV]+countTM[S_WC][L_100LFR]+countTM[S_WC][L_nnLFR]+countTM[S_WC][L_nnREV]+countTM[S_WC][L_MTED]+countTM[S_WC][L_BLANK]+countTM[S_WC][L_UNTRANS]+countTM[S_WC][L_UNKNOWN]
						+countTM[S_WC_R][L_SIGNED]+countTM[S_WC_R][L_PERFECT]+countTM[S_WC_R][L_TREV]+countTM[S_WC_R][L_100LFR]+countTM[S_WC_R][L_nnLFR]+countTM[S_WC_R][L_nnREV]+countTM[S_WC_R][L_MTED]+countTM[S_WC_R][L_BLANK]+countTM[S_WC_R][L_UNTRANS]+countTM[S_WC_R][L_UNKNOWN]));
			outf.printf("\r\n");
		}
	}

	// [width=512]
	// [encoding=ISO-8859-1 width=512]
	// [encoding=ISO-8859-1 width=512,char]
	// [encoding=ISO-8859-1 width=512,char padding="…"]
	public boolean isValidWidth(TranslationUnit TU, boolean needMessage) {
		// Checks a unit against the width limit in its parameter string. The check runs only when
		// both width= and encoding= are present; a bare "[width=512]" parameter, or no parameter
		// at all, returns true without measuring. It returns false when the replace text, after
		// trailing padding is discounted, is longer than the width.
		Matcher matcherWidth = regexpWidth.matcher(TU.getParam());
		Matcher matcherEncoding = regexpEncoding.matcher(TU.getParam());
		Matcher matcherPadding = regexpPadding.matcher(TU.getParam());

		if (matcherWidth.find() && matcherEncoding.find()) {
			int width = 0;
			try {
				// \d+ guarantees digits, but a run too large for an int throws. The empty catch
				// then leaves width at 0, so any non-empty replace text fails the check.
				width = Integer.parseInt(matcherWidth.group(1));
			} catch (Exception e) { }
			String Encoding = matcherEncoding.group(1);
			// Without a padding= setting the padding text stays empty, which turns off the
			// trailing-padding loop below.
			String PaddingText = "";
			if (matcherPadding.find()) {
				PaddingText = matcherPadding.group(1);
			}

			String ReplaceText = TU.getReplaceText();
			int stringlength = 0;
			int paddinglength = 0;

			try {
				// ",char" counts UTF-16 chars of the String. ",byte" or no unit counts bytes in
				// the named encoding. So "encoding=UTF-8 width=10" rejects a text of 4 characters
				// that take 3 bytes each, because 12 bytes exceed 10.
				if (matcherWidth.group(2) != null && matcherWidth.group(2).equalsIgnoreCase(",char")) {
					stringlength = ReplaceText.length();
					paddinglength = PaddingText.length();
				} else {
					// An unknown encoding name throws before stringlength is set. The catch leaves
					// both lengths at 0, so the unit passes the check.
					stringlength = ReplaceText.getBytes(Encoding).length;
					paddinglength = PaddingText.getBytes(Encoding).length;
				}
			} catch (Exception e) { }

			// While the text is still too long, walks back from the last character. Each trailing
			// character equal to the first padding character removes one padding length from the
			// measured size, and the walk stops at the first other character. Example: width 5,
			// byte mode, ASCII, replace text "abc" plus four spaces (7 bytes), padding " ". The
			// size drops from 7 to 6, then to 5, the loop ends and the unit is valid.
			int ReplaceLength = ReplaceText.length();
			while (PaddingText.length() > 0 && stringlength > width) {
				ReplaceLength--;
				if (ReplaceText.charAt(ReplaceLength) != PaddingText.charAt(0)) break;
				stringlength = stringlength - paddinglength;
			}

			// Only a positive excess fails; a length exactly equal to the width is accepted.
			if (stringlength > width) {
				// The validate branch passes true to print this warning block on outf. The analyze
				// and wordcount branches pass false and only count the failure in errorWidth.
				if (needMessage) {
					outf.println();
					outf.println("*** WARNING *** Translated text will be truncated.");
					outf.println("=======================================================");
					outf.println("File = " + TU.getFilename());
					outf.println("TargetText (" + width + ") = " + TU.getTargetText());
					// The number in parentheses is the measured length after padding was
					// discounted, not the raw length of the replace text.
					outf.println("ReplaceText (" + stringlength + ") = " + TU.getReplaceText());
					outf.println("=======================================================");
					outf.println();
				}
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Recursively copies files from the primary tree to the data tree. For each file, the
	 * counterpart paths are formed by replacing the first occurrence of the primary root in its
	 * path, once with the secondary root at secondaryIndex and once with the data root. A file is
	 * written when it is not listed in ExistFile, is missing from the secondary tree, or differs
	 * there; otherwise it is skipped. A negative secondaryIndex means there is no secondary
	 * directory, and then listed files are skipped outright.
	 */
	public void differentialCopy(String currentPath, int secondaryIndex) throws I18ntoolException {
		File pathName = new File(currentPath);
		// list() gives bare names, which are joined back onto this folder. The method is entered
		// recursively only for entries that are directories.
		String[] fileNames = pathName.list();

		for (int i = 0; i < fileNames.length; i++) {
			File inf = new File(pathName.getPath(), fileNames[i]);

			if (inf.isDirectory()) {
				// Directories recurse here. An entry cannot be both a directory and a file, so the
				// file block below is skipped for them.
				differentialCopy(inf.getPath(), secondaryIndex);
			}

			if (inf.isFile()) {
				try {
					File ref = null;

					if (secondaryIndex >= 0) {
						// Pattern.quote and Matcher.quoteReplacement make backslashes, dollar
						// signs and dots in the roots literal. With primary root "C:\src" and
						// secondary root "C:\old", "C:\src\a\b.txt" maps to "C:\old\a\b.txt".
						ref = new File(inf.getPath().replaceFirst(Pattern.quote(I18ntool.primaryFilename), Matcher.quoteReplacement(I18ntool.secondaryFilename[secondaryIndex])));
					}
					// The output path is formed the same way under the data root, so the primary
					// layout is mirrored there.
					File ouf = new File(inf.getPath().replaceFirst(Pattern.quote(I18ntool.primaryFilename), Matcher.quoteReplacement(I18ntool.i18nFilename)));

					// Creates the output directory chain before the file is written, so nested
					// folders in the primary tree need no separate handling.
					if (inf.getParentFile() != null) {
						File newDir = new File(ouf.getParentFile().getAbsolutePath());
						if (!newDir.exists()) {
							newDir.mkdirs();
						}
					}

					// Reads the whole primary file into memory. The buffer size comes from
					// length() cast to int, and readFully is skipped for empty files because there
					// is nothing to read.
					DataInputStream ps = new DataInputStream(new FileInputStream(inf));
					byte[] bp = new byte[(int)inf.length()];
					if (inf.length() > 0) {
						ps.readFully(bp);
					}
					ps.close();

					// Builds the ExistFile key: upper-cases the path, then strips the upper-cased
					// primary root and one leading separator. "C:\src\a\b.txt" with root "C:\src"
					// becomes "A\B.TXT". Upper-casing both sides makes the prefix match
					// case-insensitive.
					String filename = inf.getPath().toUpperCase().replaceFirst(Pattern.quote(I18ntool.primaryFilename.toUpperCase()), "").replaceFirst("^[\\\\/]", "");
					// Listed files are compared with the secondary tree. Unlisted files are copied
					// as Added without looking at any counterpart.
					if (ExistFile.size() == 0 || ExistFile.containsKey(filename)) {
						// With no secondary directory there is nothing to compare against, so
						// listed files are counted as skipped and continue moves on without
						// writing.
						if (secondaryIndex < 0) {
							countSkipped++;
							outf.printf("Skipping ... %s\n", filename);
							continue;
						}
						// Checks from cheapest to costliest. A missing counterpart means Added and
						// a different size means Updated; only equal sizes lead to reading both
						// files and comparing their bytes.
						if (!ref.exists()) {
							countNew++;
							outf.printf("Copying .... %s (Added)\n", filename);
						} else if (ref.length() != inf.length()) {
							countUpdated++;
							outf.printf("Copying .... %s (Updated)\n", filename);
						} else {
							DataInputStream ss = new DataInputStream(new FileInputStream(ref));
							// Sized from the primary length, which equals the counterpart's length
							// here because the size check above already passed.
							byte[] bs = new byte[(int)inf.length()];
							if (ref.length() > 0) {
								ss.readFully(bs);
							}
							ss.close();

							// Identical content is skipped, leaving any existing output file
							// untouched.
							if (Arrays.equals(bp, bs)) {
								countSkipped++;
								outf.printf("Skipping ... %s\n", filename);
								continue;
							} else {
								countUpdated++;
								outf.printf("Copying .... %s (Updated)\n", filename);
							}
						}
					} else {
						countNew++;
						outf.printf("Copying .... %s (Added)\n", filename);
					}

					// Creating the stream truncates an existing output file, and the full primary
					// buffer is then written.
					OutputStream ds = new FileOutputStream(ouf);

					try {
						ds.write(bp);
					}
					catch (Exception e) {
						// The write failure is wrapped in a RuntimeException, whose message is the
						// cause's toString. The outer catch turns that into the I18ntoolException.
						throw new RuntimeException(e);
					}
					finally {
						if (ds != null) {
							try {
								ds.close();
							} catch (IOException ignore) {}
						}
					}
				} catch (Exception e) {
					// Any failure stops the whole walk, including the levels above, because the
					// I18ntoolException propagates out of every recursive call.
					throw new I18ntoolException(-1, e.getMessage());
				}
			}
		}
	}
	/**
	 * Recursively prints an MD5 digest for every file whose absolute path matches the filter,
	 * writing "File = path" and "MD5 = hex" pairs to outf. The filter is used with find(), so it
	 * may match anywhere in the path. The MD5 branch passes "\\.i18n$" by default, which selects
	 * paths ending in .i18n.
	 */
	public void generateMD5(String currentPath, String filter) throws I18ntoolException {
		File pathName = new File(currentPath);
		String[] fileNames = pathName.list();
		// The filter is recompiled at every directory level. An invalid expression throws
		// PatternSyntaxException, which is not wrapped in I18ntoolException.
		Pattern regexpFilter = Pattern.compile(filter);

		for (int i = 0; i < fileNames.length; i++) {
			File inf = new File(pathName.getPath(), fileNames[i]);

			if (inf.isDirectory()) {
				generateMD5(inf.getPath(), filter);
			}

			if (inf.isFile()) {
				if (regexpFilter.matcher(inf.getAbsolutePath()).find()) {
					try {
						DataInputStream ps = new DataInputStream(new FileInputStream(inf));
						// Reads the whole file into memory before hashing. Empty files skip
						// readFully and hash zero bytes.
						byte[] data = new byte[(int)inf.length()];
						if (inf.length() > 0) {
							ps.readFully(data);
						}
						ps.close();

						String MD5 = "";

				    	// Errors while digesting are swallowed, so such a file is simply missing
				    	// from the report instead of stopping the walk.
				    	try {
				            MessageDigest md = MessageDigest.getInstance("MD5");
				            md.update(data);
				            byte[] digest = md.digest();
				            for (int j = 0; j < digest.length; j++) {
					            // Turns each signed byte into 0-255 and pads it to two lowercase
					            // hex digits: byte -1 becomes 255, "ff", and byte 10 becomes "0a".
					            // The 16-byte digest therefore yields 32 characters.
					            int d = digest[j];
					            if (d < 0)
					                d += 256;
					            if (d < 16)
					                MD5 += "0";
					            MD5 += Integer.toString(d, 16);
					        }

					        outf.println("File = " + inf.getAbsoluteFile());
					        outf.println("MD5 = " + MD5);
					        outf.println("");
				    	} catch (Exception e) { }
					} catch (Exception e) {
						// A read failure ends the walk with an I18ntoolException that carries only
						// the cause's message.
						throw new I18ntoolException(-1, e.getMessage());
					}
				}
			}
		}
	}

  /**
   * Resolves a zip entry name under dir and throws IOException unless the result's canonical path
   * lies inside dir's canonical path. The separator appended to the base keeps a sibling such as
   * "/out2" from passing as a child of "/out", and an entry like "../x.png" is rejected. The
   * mergeScreens branch calls this for each .png entry it extracts from a zip.
   */
  private static File zipEntryFile(File dir, String name) throws IOException {
    File base = new File(dir.getAbsolutePath() + File.separator);
    File f = new File(dir.getAbsolutePath() + File.separator, name);
    if (!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
      throw new IOException("Entry is outside of the target directory: " + name);
    }
    return f;
  }

  /**
   * Runs the whole command named by I18ntool.command. It opens outf, checks the options the
   * command needs, runs the matching branch, closes outf and finally echoes the report file to
   * I18ntool.systemout. Missing options and most failures surface as I18ntoolException with code
   * -1, and an unknown command name throws with the name attached.
   */
  public Maintenance() throws I18ntoolException {

    try {
      // reportFilename is read with length(), so it must be non-null. An empty name sends the
      // report to I18ntool.systemout instead of a file.
      if (I18ntool.reportFilename.length() > 0) {
        File f = new File(I18ntool.reportFilename);
        if (f.getParentFile()!=null) {
          File newDir = new File(f.getParentFile().getAbsolutePath());
          // Creates the report's parent folders, so a report path in a new folder works.
          if (!newDir.exists()) { newDir.mkdirs(); }
        }
        if (f.exists()) {
          // Clears a read-only flag so the FileOutputStream below can overwrite an existing
          // report.
          f.setWritable(true);
        }
        // The report is written as UTF-8 through a buffer; the final flush happens when outf is
        // closed at the end of the constructor.
        outf = new PrintWriter(
          new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(I18ntool.reportFilename), "UTF-8")
          )
        );
      }
      else outf = new PrintWriter(I18ntool.systemout);
    } catch (Exception e) {
      throw new I18ntoolException(-1, e.getMessage());
    }

    // copy merges all input units into one data file: primary units first, then each secondary
    // file in option order.
    if (I18ntool.command.equalsIgnoreCase("copy")) {

      // Options are checked before any file is opened.
      if (I18ntool.i18nFilename==null)
        throw new I18ntoolException(-1, "-data needs to be specified");
      if (I18ntool.primaryFilename==null && I18ntool.secondaryFilename==null)
        throw new I18ntoolException(-1, "-primary/-secondary needs to be specified.");

      int primaryCount = 0;
      int secondaryCount = 0;

      // The data I18nFile is opened with "extract" and an empty filter map, while the inputs use
      // "update" with their own filter maps. The same pattern recurs in most other branches.
      I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<String, Pattern>());

      if (I18ntool.primaryFilename != null && I18ntool.primaryFilename.length() > 0) {
        I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.primaryFilterMap, true);
        // Primary units are added from the last index down to the first; secondary units are added
        // from first to last.
        for (int i=primaryFile.size()-1;i>=0;i--) {
          i18nFile.add(primaryFile.get(i));
        }
        primaryCount = primaryFile.size();
      }

      if (I18ntool.secondaryFilename != null) {
        for (int tmIndex=0;tmIndex<I18ntool.secondaryFilename.length;tmIndex++) {
          I18nFile secondaryFile = new I18nFile("update", I18ntool.secondaryFilename[tmIndex], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);
          for (int i=0;i<secondaryFile.size();i++) {
            i18nFile.add(secondaryFile.get(i));
          }
          secondaryCount += secondaryFile.size();
        }
      }

      // close receives the matching level and the data filter map only after every unit has been
      // added.
      i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());

      outf.printf(" Input\r\n");
      outf.printf("   Primary      %,10d units\r\n", primaryCount);
      outf.printf("   Secondary    %,10d units\r\n", secondaryCount);
      // The Skipped block, with the untranslated, dirty and duplicate counts it reads, is printed
      // only for the GLOBAL TM format.
      if (I18ntool.tmformat==I18ntool.TMFORMAT.GLOBAL) {
        outf.printf("\r\n");
        outf.printf(" Skipped\r\n");
        outf.printf("   Untranslated %,10d units\r\n", i18nFile.untranslateds());
        outf.printf("   Unsuitable   %,10d units\r\n", i18nFile.dirties());
        outf.printf("   Duplicate    %,10d units\r\n", i18nFile.duplicates());
      }
      outf.printf("\r\n");
      outf.printf(" Output\r\n");
      outf.printf("   Data         %,10d units\r\n", i18nFile.size());
      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("analyze") || I18ntool.command.equalsIgnoreCase("wordcount")) {

      // analyze and wordcount load all units into one I18nFile, sort them by linguist status and
      // count units and words per status into countTM, then print the report. analyze adds a
      // word-count histogram, character statistics and the width-error count.
      I18nFile i18nFile;
      I18nFile secondaryFile;

      try {

        i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<String, Pattern>());

        if (I18ntool.primaryFilename != null && I18ntool.primaryFilename.length() > 0) {

          I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.primaryFilterMap, true);

          for (int i=primaryFile.size()-1;i>=0;i--) {

            TranslationUnit iTU = primaryFile.get(i);

            // The TM index records where each unit came from: 0 for the primary file, and 1 and up
            // for the secondary files in option order.
            iTU.setTMindex(0);
            i18nFile.add(iTU);
            // Width failures are counted silently here; the analyze report prints the total under
            // ERROR REPORT.
            if (!isValidWidth(iTU, false)) errorWidth++;

          }

        }

        if (I18ntool.secondaryFilename != null) {

          for (int tmIndex=0;tmIndex<I18ntool.secondaryFilename.length;tmIndex++) {

            secondaryFile = new I18nFile("update", I18ntool.secondaryFilename[tmIndex], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);

            for (int i=0;i<secondaryFile.size();i++) {

              TranslationUnit sTU = secondaryFile.get(i);

              sTU.setTMindex(tmIndex+1);
              i18nFile.add(sTU);
              if (!isValidWidth(sTU, false)) errorWidth++;

            }

          }

        }

        // This check runs after loading, so with neither source given only the data I18nFile has
        // been created when the exception is thrown.
        if (I18ntool.primaryFilename==null && I18ntool.secondaryFilename==null)
          throw new I18ntoolException(-1, "-primary/-secondary needs to be specified.");

        outf.printf("\r\n");

        if (I18ntool.command.equalsIgnoreCase("analyze"))
          outf.printf("*******************************************\r\n***   A N A L Y S I S     R E P O R T   ***\r\n*******************************************\r\n");
        else outf.printf("*******************************************\r\n***   W O R D C O U N T   R E P O R T   ***\r\n*******************************************\r\n");

        // The counting loop compares each unit only with the next one in this order. Repetitions
        // are therefore recognised only when equal units are neighbours after this sort.
        i18nFile.sortByLinguistStatus();

        // maxWC sizes the histogram so that matrixWC[wc] can be indexed directly by a unit's word
        // count. For word counts of 0, 3 and 7, the array has 8 slots.
        int maxWC = 0;
        for (int i=0;i<i18nFile.size();i++) {

          TranslationUnit iTU = i18nFile.get(i);

          if (iTU.getWC() > maxWC) maxWC = iTU.getWC();

        }

        int[] matrixWC = new int[maxWC+1];

        // Only ASCII letters and digits are counted, and their char codes all fit in 128 slots.
        int[] alphaMap = new int[128];
        int charTotal = 0;
        int alphaTotal = 0;

        clearMatrix();

        for (int i=0;i<i18nFile.size();i++) {

          TranslationUnit iTU = i18nFile.get(i);
          TranslationUnit nTU;
          // The last unit is compared against a fresh TranslationUnit, which keeps the next-unit
          // test below uniform without a bounds check.
          if (i < (i18nFile.size()-1)) nTU = i18nFile.get(i+1);
          else nTU = new TranslationUnit();

          // NEW and BLANK leverage statuses share the S_NEW column. A unit counts as a repetition
          // when the following unit's target text passes the == test against its own and has the
          // same leverage status. The last unit of such a run falls into the non-repeated row, so
          // three adjacent NEW units whose texts pass the test give two repetitions and one
          // non-repeated unit.
          if (iTU.LeverageStatus.status==TranslationUnitStatus.STATUS.NEW || iTU.LeverageStatus.status==TranslationUnitStatus.STATUS.BLANK) {
            if (iTU.getTargetText()==nTU.getTargetText() && iTU.LeverageStatus.status==nTU.LeverageStatus.status) {
              countTM[S_WC_R][S_NEW]+=iTU.getWC();
              countTM[S_UNIT_R][S_NEW]++;
            } else {
              countTM[S_WC][S_NEW]+=iTU.getWC();
              countTM[S_UNIT][S_NEW]++;
            }
          } else if (iTU.LeverageStatus.status==TranslationUnitStatus.STATUS.nn_MATCHING) {
            // 100 percent matches always go to S_PERFECT, without a repetition test.
            if (iTU.LeverageStatus.percent==100) {
              countTM[S_WC][S_PERFECT]+=iTU.getWC();
              countTM[S_UNIT][S_PERFECT]++;
            } else {
              // Fuzzy units below 100 percent get the repetition test. Non-repeated ones are
              // counted in S_FUZZY and in exactly one band: an 87 percent match lands in
              // S_FUZZY85, and anything under 70 lands in S_FUZZY01.
              if (iTU.getTargetText()==nTU.getTargetText() && iTU.LeverageStatus.status==nTU.LeverageStatus.status) {
                countTM[S_WC_R][S_FUZZY]+=iTU.getWC();
                countTM[S_UNIT_R][S_FUZZY]++;
              } else {
                countTM[S_WC][S_FUZZY]+=iTU.getWC();
                countTM[S_UNIT][S_FUZZY]++;
                if (iTU.LeverageStatus.percent>=95) {
                  countTM[S_WC][S_FUZZY95]+=iTU.getWC();
                  countTM[S_UNIT][S_FUZZY95]++;
                } else if (iTU.LeverageStatus.percent>=90) {
                  countTM[S_WC][S_FUZZY90]+=iTU.getWC();
                  countTM[S_UNIT][S_FUZZY90]++;
                } else if (iTU.LeverageStatus.percent>=85) {
                  countTM[S_WC][S_FUZZY85]+=iTU.getWC();
                  countTM[S_UNIT][S_FUZZY85]++;
                } else if (iTU.LeverageStatus.percent>=80) {
                  countTM[S_WC][S_FUZZY80]+=iTU.getWC();
                  countTM[S_UNIT][S_FUZZY80]++;
                } else if (iTU.LeverageStatus.percent>=75) {
                  countTM[S_WC][S_FUZZY75]+=iTU.getWC();
                  countTM[S_UNIT][S_FUZZY75]++;
                } else if (iTU.LeverageStatus.percent>=70) {
                  countTM[S_WC][S_FUZZY70]+=iTU.getWC();
                  countTM[S_UNIT][S_FUZZY70]++;
                } else {
                  countTM[S_WC][S_FUZZY01]+=iTU.getWC();
                  countTM[S_UNIT][S_FUZZY01]++;
                }
              }
            }
          } else if (iTU.LeverageStatus.status==TranslationUnitStatus.STATUS.SAME_STRING) {
            countTM[S_WC][S_SAME]+=iTU.getWC();
            countTM[S_UNIT][S_SAME]++;
          } else if (iTU.LeverageStatus.status==TranslationUnitStatus.STATUS.MERGED) {
            countTM[S_WC][S_MERGED]+=iTU.getWC();
            countTM[S_UNIT][S_MERGED]++;
          } else if (iTU.LeverageStatus.status==TranslationUnitStatus.STATUS.UNKNOWN) {
            countTM[S_WC][S_UNKNOWN]+=iTU.getWC();
            countTM[S_UNIT][S_UNKNOWN]++;
          }

          // The linguist classification runs independently of the leverage one, so a unit is
          // counted in both groups. Each branch applies the same next-unit repetition test, using
          // the linguist status instead.
          if (iTU.LinguistStatus.lstatus==TranslationUnitLStatus.LSTATUS.SIGNED_OFF) {
            if (iTU.getTargetText()==nTU.getTargetText() && iTU.LinguistStatus.lstatus==nTU.LinguistStatus.lstatus) {
              countTM[S_WC_R][L_SIGNED]+=iTU.getWC();
              countTM[S_UNIT_R][L_SIGNED]++;
            } else {
              countTM[S_WC][L_SIGNED]+=iTU.getWC();
              countTM[S_UNIT][L_SIGNED]++;
            }
          } else if (iTU.LinguistStatus.lstatus==TranslationUnitLStatus.LSTATUS.PERFECT_MATCHING) {
            if (iTU.getTargetText()==nTU.getTargetText() && iTU.LinguistStatus.lstatus==nTU.LinguistStatus.lstatus) {
              countTM[S_WC_R][L_PERFECT]+=iTU.getWC();
              countTM[S_UNIT_R][L_PERFECT]++;
            } else {
              countTM[S_WC][L_PERFECT]+=iTU.getWC();
              countTM[S_UNIT][L_PERFECT]++;
            }
          } else if (iTU.LinguistStatus.lstatus==TranslationUnitLStatus.LSTATUS.nn_FOR_REVIEW) {
            // nn_FOR_REVIEW units go to L_nnREV and also to exactly one of L_01REV (percent below
            // 70) or L_70REV (70 and up). A 69 percent unit counts as 1-69, a 70 percent unit as
            // 70-99.
            if (iTU.getTargetText()==nTU.getTargetText() && iTU.LinguistStatus.lstatus==nTU.LinguistStatus.lstatus) {
              countTM[S_WC_R][L_nnREV]+=iTU.getWC();
              countTM[S_UNIT_R][L_nnREV]++;
              if (iTU.LinguistStatus.percent<70) {
                countTM[S_WC_R][L_01REV]+=iTU.getWC();
                countTM[S_UNIT_R][L_01REV]++;
              } else {
                countTM[S_WC_R][L_70REV]+=iTU.getWC();
                countTM[S_UNIT_R][L_70REV]++;
              }
            } else {
              countTM[S_WC][L_nnREV]+=iTU.getWC();
              countTM[S_UNIT][L_nnREV]++;
              if (iTU.LinguistStatus.percent<70) {
                countTM[S_WC][L_01REV]+=iTU.getWC();
                countTM[S_UNIT][L_01REV]++;
              } else {
                countTM[S_WC][L_70REV]+=iTU.getWC();
                countTM[S_UNIT][L_70REV]++;
              }
            }
          } else if (iTU.LinguistStatus.lstatus==TranslationUnitLStatus.LSTATUS.EDITOR_LEVERAGED) {
            // Editor-leveraged units split by percent: exactly 100 goes to L_100LFR, and any other
            // value goes to L_nnLFR.
            if (iTU.LinguistStatus.percent==100) {
              if (iTU.getTargetText()==nTU.getTargetText() && iTU.LinguistStatus.lstatus==nTU.LinguistStatus.lstatus) {
                countTM[S_WC_R][L_100LFR]+=iTU.getWC();
                countTM[S_UNIT_R][L_100LFR]++;
              } else {
                countTM[S_WC][L_100LFR]+=iTU.getWC();
                countTM[S_UNIT][L_100LFR]++;
              }
            } else {
              if (iTU.getTargetText()==nTU.getTargetText() && iTU.LinguistStatus.lstatus==nTU.LinguistStatus.lstatus) {
                countTM[S_WC_R][L_nnLFR]+=iTU.getWC();
                countTM[S_UNIT_R][L_nnLFR]++;
              } else {
                countTM[S_WC][L_nnLFR]+=iTU.getWC();
                countTM[S_UNIT][L_nnLFR]++;
              }
            }
          } else if (iTU.LinguistStatus.lstatus==TranslationUnitLStatus.LSTATUS.MTed) {
            if (iTU.getTargetText()==nTU.getTargetText() && iTU.LinguistStatus.lstatus==nTU.LinguistStatus.lstatus) {
              countTM[S_WC_R][L_MTED]+=iTU.getWC();
              countTM[S_UNIT_R][L_MTED]++;
            } else {
              countTM[S_WC][L_MTED]+=iTU.getWC();
              countTM[S_UNIT][L_MTED]++;
            }
          } else if (iTU.LinguistStatus.lstatus==TranslationUnitLStatus.LSTATUS.TRANSLATED_FOR_REVIEW) {
            if (iTU.getTargetText()==nTU.getTargetText() && iTU.LinguistStatus.lstatus==nTU.LinguistStatus.lstatus) {
              countTM[S_WC_R][L_TREV]+=iTU.getWC();
              countTM[S_UNIT_R][L_TREV]++;
            } else {
              countTM[S_WC][L_TREV]+=iTU.getWC();
              countTM[S_UNIT][L_TREV]++;
            }
          } else if (iTU.LinguistStatus.lstatus==TranslationUnitLStatus.LSTATUS.UNTRANSLATED) {
            if (iTU.getTargetText()==nTU.getTargetText() && iTU.LinguistStatus.lstatus==nTU.LinguistStatus.lstatus) {
              countTM[S_WC_R][L_UNTRANS]+=iTU.getWC();
              countTM[S_UNIT_R][L_UNTRANS]++;
            } else {
              countTM[S_WC][L_UNTRANS]+=iTU.getWC();
              countTM[S_UNIT][L_UNTRANS]++;
            }
          } else if (iTU.LinguistStatus.lstatus==TranslationUnitLStatus.LSTATUS.BLANK) {
            if (iTU.getTargetText()==nTU.getTargetText() && iTU.LinguistStatus.lstatus==nTU.LinguistStatus.lstatus) {
              countTM[S_WC_R][L_BLANK]+=iTU.getWC();
              countTM[S_UNIT_R][L_BLANK]++;
            } else {
              countTM[S_WC][L_BLANK]+=iTU.getWC();
              countTM[S_UNIT][L_BLANK]++;
            }
          } else if (iTU.LinguistStatus.lstatus==TranslationUnitLStatus.LSTATUS.UNKNOWN) {
            if (iTU.getTargetText()==nTU.getTargetText() && iTU.LinguistStatus.lstatus==nTU.LinguistStatus.lstatus) {
              countTM[S_WC_R][L_UNKNOWN]+=iTU.getWC();
              countTM[S_UNIT_R][L_UNKNOWN]++;
            } else {
              countTM[S_WC][L_UNKNOWN]+=iTU.getWC();
              countTM[S_UNIT][L_UNKNOWN]++;
            }
          }

          // The histogram counts every unit once, whatever its statuses, so its total equals the
          // number of units.
          matrixWC[iTU.getWC()]++;
          // Characters are taken from the target text. Every character except the plain space
          // counts toward charTotal, so tabs and punctuation are included, while alphaMap only
          // sees ASCII letters and digits.
          for (int j=0;j<iTU.getTargetText().length();j++) {
            char ch = iTU.getTargetText().charAt(j);
            if ( ('a'<=ch && ch<='z') || ('A'<=ch && ch<='Z') || ('0'<=ch && ch<='9') ) {
              alphaMap[ch]++;
            }
            if (ch!=' ') charTotal++;
          }

        }

        // The summary, and for analyze the detail section, is printed before the analyze-only
        // sections.
        printMatrix();
        int totalUnits;

        if (I18ntool.command.equalsIgnoreCase("analyze")) {

          // The largest bucket sets the scale of the histogram bars.
          int maxUnits = 0;
          for (int i=0;i<matrixWC.length;i++) {
            if (maxUnits < matrixWC[i]) maxUnits = matrixWC[i];
          }

          outf.printf("WORD COUNT MAP :\r\n\r\n");
          totalUnits = 0;
          for (int i=0;i<matrixWC.length;i++) {
            if (matrixWC[i] > 0) {
              outf.printf("      %,6d words => %,7d units ", i, matrixWC[i]);
              // Bar length is 40 times the bucket's share of maxUnits, rounded up, so the largest
              // bucket gets 40 stars and any non-empty bucket gets at least 1. With maxUnits 200,
              // a bucket of 3 gets (199 + 120) / 200 = 1 star, and a bucket of 200 gets (199 +
              // 8000) / 200 = 40.
              for (int j=0;j<(maxUnits - 1 + 40 * matrixWC[i])/maxUnits;j++) {
                outf.printf("*");
              }
              outf.printf("\r\n");
              totalUnits += matrixWC[i];
            }
          }
          outf.printf("         --------------------------\r\n");
          outf.printf("          TOTAL = %,11d units\r\n", totalUnits);

          outf.printf("\r\n\r\n");
          for (int i=0;i<alphaMap.length;i++) {
            alphaTotal += alphaMap[i];
          }
          // The percentage uses truncating integer division, and 0 is printed when no character
          // was counted, which avoids dividing by zero. 45 alphanumerics out of 60 characters
          // print 75.
          outf.printf("ALPHA-NUMERIC PERCENTAGE :          %2d %%\r\n\r\n", charTotal > 0 ? alphaTotal*100/charTotal : 0);
          outf.printf("        All characters: %,11d chars \r\n", charTotal);
          outf.printf("        Alphanumerics:  %,11d chars \r\n", alphaTotal);

          outf.printf("\r\n\r\n");
          outf.printf("ERROR REPORT :\r\n\r\n");
          outf.printf("        WIDTH ERROR:    %,11d units \r\n", errorWidth);

        }
        // The processed-information block is printed for both analyze and wordcount.
        outf.printf("\r\n\r\n");
        outf.printf("PROCESSED INFORMATION :\r\n\r\n");
        outf.printf("    Toolname : %s version %s\r\n", I18ntool.toolname, I18ntool.version);
        outf.printf("    Hostname : %s\r\n", I18ntool.hostname);
        outf.printf("    Username : %s\r\n", System.getProperty("user.name"));
        outf.printf("    DateTime : %s\r\n", I18ntool.currentTime);

        if (I18ntool.primaryFilename!=null) outf.printf("    Filename : %s\r\n", I18ntool.primaryFilename);
        if (I18ntool.secondaryFilename!=null) {
          for (int tmIndex=0;tmIndex<I18ntool.secondaryFilename.length;tmIndex++) {
            outf.printf("    Filename : %s\r\n", I18ntool.secondaryFilename[tmIndex]);
          }
        }

      } catch (Exception e) {

        // Any exception here, including the missing-option one, is rethrown as I18ntoolException,
        // keeping only its message.
        throw new I18ntoolException(-1, e.getMessage());

      }

    }

    else if (I18ntool.command.equalsIgnoreCase("udiff") || I18ntool.command.equalsIgnoreCase("xdiff")) {

      // udiff and xdiff compare the primary file with each secondary file by file and address, and
      // write the differing units. First they print the sorted, distinct folder prefixes of each
      // input to I18ntool.systemout; the TreeMap serves as a sorted set and its values are unused.
      TreeMap<String, Integer> folderTree = new TreeMap<String, Integer>();
      String folder;

      if (I18ntool.i18nFilename==null)
        throw new I18ntoolException(-1, "-data needs to be specified");
      if (I18ntool.primaryFilename==null && I18ntool.secondaryFilename==null)
        throw new I18ntoolException(-1, "-primary/-secondary needs to be specified.");

      int primaryCount = 0;
      int secondaryCount = 0;

      I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<String, Pattern>());
      I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.primaryFilterMap, true);

      primaryCount = primaryFile.size();

      for (int i=primaryFile.size()-1;i>=0;i--) {
        // Removes the last path segment after a backslash or slash: "a/b/c.xml" gives "a/b/", and
        // a name without any separator leaves an empty prefix.
        folder = primaryFile.get(i).getFilename().replaceFirst("[^\\\\/]+?$", "");
        if (!folderTree.containsKey(folder)) {
          folderTree.put(folder, 1);
        }
      }

      I18ntool.systemout.println();
      I18ntool.systemout.println("*** Tree ***");
      Iterator<Map.Entry<String,Integer>> iterator = folderTree.entrySet().iterator();
      while(iterator.hasNext()) {
        Map.Entry<String,Integer> entry = iterator.next();
        String key = entry.getKey();
        I18ntool.systemout.println("  " + key);
      }
      I18ntool.systemout.println();

      if (I18ntool.secondaryFilename != null) {

        for (int tmIndex=0;tmIndex<I18ntool.secondaryFilename.length;tmIndex++) {

          I18nFile secondaryFile = new I18nFile("update", I18ntool.secondaryFilename[tmIndex], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);

          // The same tree is reused for each secondary file, so it is cleared first.
          folderTree.clear();
          for (int i=secondaryFile.size()-1;i>=0;i--) {
            folder = secondaryFile.get(i).getFilename().replaceFirst("[^\\\\/]+?$", "");
            if (!folderTree.containsKey(folder)) {
              folderTree.put(folder, 1);
            }
          }

          I18ntool.systemout.println();
          I18ntool.systemout.println("*** Tree ***");
          iterator = folderTree.entrySet().iterator();
          while(iterator.hasNext()) {
            Map.Entry<String,Integer> entry = iterator.next();
            String key = entry.getKey();
            I18ntool.systemout.println("  " + key);
          }
          I18ntool.systemout.println();

          secondaryCount += secondaryFile.size();

          // The secondary file is sorted by address before the findByFileAddress lookups against
          // it.
          secondaryFile.sortByAddress();
          for (int i=primaryFile.size()-1;i>=0;i--) {
            int indexS = secondaryFile.findByFileAddress(primaryFile.get(i));
            if (indexS >= 0) {
              // A matched primary unit is written only when its target or replace text fails the
              // != test against the secondary unit; matches that pass are dropped. An unmatched
              // primary unit is always written, as New and Untranslated.
              if (primaryFile.get(i).getTargetText()!=secondaryFile.get(indexS).getTargetText() || primaryFile.get(i).getReplaceText()!=secondaryFile.get(indexS).getReplaceText()) {
                if (I18ntool.command.equalsIgnoreCase("udiff")) {
                  // isSameTarget is captured before the target text is overwritten below, because
                  // the overwrite would change the comparison.
                  boolean isSameTarget = primaryFile.get(i).getTargetText()==secondaryFile.get(indexS).getTargetText();
                  String tmnameP = "";
                  // The TM name comes from the LUB value through regexpTMname; without a match it
                  // stays empty.
                  Matcher matcherP = regexpTMname.matcher(primaryFile.get(i).getLUB());
                  if (matcherP.find()) {
                    if (matcherP.groupCount()>0) tmnameP = matcherP.group(1);
                  }
                  // udiff packs the primary unit's translation, source, TM name, statuses and ID
                  // into its target text, separated by CRLF. The same details of the secondary
                  // unit go into the reference text.
                  primaryFile.get(i).setTargetText(
                    "Translated:\r\n"
                      + primaryFile.get(i).getReplaceText()
                      + "\r\n\r\n"
                      + "Source:\r\n"
                      + primaryFile.get(i).getTargetText()
                      + "\r\n\r\n"
                      + "TM: " + tmnameP + "\r\n"
                      + "Linguist Status: " + primaryFile.get(i).getLinguistStatus().toString() + "\r\n"
                      + "Leverage Status: " + primaryFile.get(i).getLeverageStatus().toString() + "\r\n"
                      + "ID: " + primaryFile.get(i).getID()
                  );
                  // The replace text is cleared because the primary translation now lives inside
                  // the target text.
                  primaryFile.get(i).setReplaceText("");
                  String tmnameS = "";
                  Matcher matcherS = regexpTMname.matcher(secondaryFile.get(indexS).getLUB());
                  if (matcherS.find()) {
                    if (matcherS.groupCount()>0) tmnameS = matcherS.group(1);
                  }
                  primaryFile.get(i).setReferenceText(
                    "Translated:\r\n"
                      + secondaryFile.get(indexS).getReplaceText()
                      + "\r\n\r\n"
                      + "Source:\r\n"
                      + secondaryFile.get(indexS).getTargetText()
                      + "\r\n\r\n"
                      + "TM: " + tmnameS + "\r\n"
                      + "Linguist Status: " + secondaryFile.get(indexS).getLinguistStatus().toString() + "\r\n"
                      + "Leverage Status: " + secondaryFile.get(indexS).getLeverageStatus().toString() + "\r\n"
                      + "ID: " + secondaryFile.get(indexS).getID()
                  );
                  primaryFile.get(i).setLeverageStatus("");
                  // An unchanged source with a changed translation is marked "Translated: For
                  // Review"; a changed source is marked "FUZZY(1%)".
                  if (isSameTarget) primaryFile.get(i).setLinguistStatus("Translated: For Review");
                  else primaryFile.get(i).setLinguistStatus("FUZZY(1%)");
                } else if (I18ntool.command.equalsIgnoreCase("xdiff")) {
                  // xdiff keeps the primary source text as the target and puts the secondary
                  // source text into both the replace and reference text.
                  primaryFile.get(i).setReplaceText(secondaryFile.get(indexS).getTargetText());
                  primaryFile.get(i).setReferenceText(secondaryFile.get(indexS).getTargetText());
                  primaryFile.get(i).setLeverageStatus("");
                  if (primaryFile.get(i).getTargetText()==secondaryFile.get(indexS).getTargetText()) primaryFile.get(i).setLinguistStatus("Translated: For Review");
                  else primaryFile.get(i).setLinguistStatus("FUZZY(1%)");
                }
                i18nFile.add(primaryFile.get(i));
              }
            } else {
              // For an unmatched unit, udiff still packs the primary details into the target text,
              // so the output looks the same as for matched units.
              if (I18ntool.command.equalsIgnoreCase("udiff")) {
                String tmnameP = "";
                Matcher matcherP = regexpTMname.matcher(primaryFile.get(i).getLUB());
                if (matcherP.find()) {
                  if (matcherP.groupCount()>0) tmnameP = matcherP.group(1);
                }
                primaryFile.get(i).setTargetText(
                  "Translated:\r\n"
                    + primaryFile.get(i).getReplaceText()
                    + "\r\n\r\n"
                    + "Source:\r\n"
                    + primaryFile.get(i).getTargetText()
                    + "\r\n\r\n"
                    + "TM: " + tmnameP + "\r\n"
                    + "Linguist Status: " + primaryFile.get(i).getLinguistStatus().toString() + "\r\n"
                    + "Leverage Status: " + primaryFile.get(i).getLeverageStatus().toString() + "\r\n"
                    + "ID: " + primaryFile.get(i).getID()
                );
              }
              // Unmatched units are reset to an empty translation, with New leverage status and
              // Untranslated linguist status.
              primaryFile.get(i).setReplaceText("");
              primaryFile.get(i).setReferenceText("");
              primaryFile.get(i).setLeverageStatus("New");
              primaryFile.get(i).setLinguistStatus("Untranslated");
              i18nFile.add(primaryFile.get(i));
            }
          }

        }

      }

      if (I18ntool.primaryFilename==null && I18ntool.secondaryFilename==null)
        throw new I18ntoolException(-1, "-primary/-secondary needs to be specified.");

      // close runs only after every secondary file has been compared.
      i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());

      outf.printf(" Input\r\n");
      outf.printf("   Primary      %,10d units\r\n", primaryCount);
      outf.printf("   Secondary    %,10d units\r\n", secondaryCount);
      outf.printf("\r\n");
      outf.printf(" Output\r\n");
      outf.printf("   Data         %,10d units\r\n", i18nFile.size());
      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("inheritmemo")) {

      if (I18ntool.i18nFilename==null)
        throw new I18ntoolException(-1, "-data needs to be specified");
      if (I18ntool.primaryFilename==null && I18ntool.secondaryFilename==null)
        throw new I18ntoolException(-1, "-primary/-secondary needs to be specified.");

      // inheritmemo copies memo text, IParam and linguist status from secondary units onto the
      // data file's units that have the same file and address.
      int primaryCount = 0;
      int secondaryCount = 0;
      int inheritedCount = 0;

      I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<String, Pattern>());

      if (I18ntool.primaryFilename != null && I18ntool.primaryFilename.length() > 0) {

        I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.primaryFilterMap, true);

        primaryCount = primaryFile.size();

        // Primary units are added to the data file first; the lookups below run against the data
        // file's units, not the primary file.
        for (int i=primaryFile.size()-1;i>=0;i--) {
          i18nFile.add(primaryFile.get(i));
        }

      }

      if (I18ntool.secondaryFilename != null) {

        for (int tmIndex=0;tmIndex<I18ntool.secondaryFilename.length;tmIndex++) {

          I18nFile secondaryFile = new I18nFile("update", I18ntool.secondaryFilename[tmIndex], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);

          secondaryCount += secondaryFile.size();

          // Lookups use findByFileAddress on the address-sorted secondary file. Each match calls
          // the setters again, so when several secondary files match the same unit, the last one
          // supplies IParam and status. inheritedCount counts every match, so a unit matched in
          // two secondary files counts twice.
          secondaryFile.sortByAddress();
          for (int i=i18nFile.size()-1;i>=0;i--) {
            int indexS = secondaryFile.findByFileAddress(i18nFile.get(i));
            if (indexS >= 0) {
              inheritedCount++;
              i18nFile.get(i).inheritMemoText(secondaryFile.get(indexS).getMemoText());
              i18nFile.get(i).setIParam(secondaryFile.get(indexS).getIParam());
              i18nFile.get(i).setLinguistStatus(secondaryFile.get(indexS).getLinguistStatus().toString());
            }
          }

        }

      }

      i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());

      outf.printf(" Input\r\n");
      outf.printf("   Primary      %,10d units\r\n", primaryCount);
      outf.printf("   Secondary    %,10d units\r\n", secondaryCount);
      outf.printf("\r\n");
      outf.printf(" Memo,IParam\r\n");
      outf.printf("   Inherited    %,10d units\r\n", inheritedCount);
      outf.printf("\r\n");
      outf.printf(" Output\r\n");
      outf.printf("   Data         %,10d units\r\n", i18nFile.size());

      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("replace")) {

      if (I18ntool.i18nFilename==null)
        throw new I18ntoolException(-1, "-data needs to be specified");
      if (I18ntool.primaryFilename==null)
        throw new I18ntoolException(-1, "-primary needs to be specified.");
      if (I18ntool.secondaryFilename==null)
        throw new I18ntoolException(-1, "-secondary needs to be specified.");

      // replace takes whole files from the secondary sources and keeps primary units only for
      // files that no secondary source contains.
      int primaryCount = 0;
      int secondaryCount = 0;
      int countN;

      // A local ExistFile that hides the field of the same name. Keys are the units' file names
      // unchanged, and values are the number of units per file.
      HashMap<String, Integer> ExistFile = new HashMap<String, Integer>(1000);
      HashMap<String, Integer> NewFile = new HashMap<String, Integer>(1000);
      HashMap<String, Integer> ReplacedFile = new HashMap<String, Integer>(1000);

      I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<String, Pattern>());

      for (int tmIndex=0;tmIndex<I18ntool.secondaryFilename.length;tmIndex++) {

        I18nFile secondaryFile = new I18nFile("update", I18ntool.secondaryFilename[tmIndex], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);

        for (int i=0;i<secondaryFile.size();i++) {
          TranslationUnit tu = secondaryFile.get(i);
          if (ExistFile.containsKey(tu.getFilename())) countN = ExistFile.get(tu.getFilename());
          else countN = 0;
          ExistFile.put(tu.getFilename(), countN+1);
          // Every secondary unit is added.
          i18nFile.add(tu);
        }

        secondaryCount += secondaryFile.size();

      }

      NewFile.putAll(ExistFile);

      if (I18ntool.primaryFilename.length() > 0) {

        I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.primaryFilterMap, true);

        // Primary units are dropped for any file the secondary sources contain. With secondary
        // units from "a.xml" only, primary units of "a.xml" are replaced and those of "b.xml" are
        // kept.
        for (int i=primaryFile.size()-1;i>=0;i--) {
          TranslationUnit tu = primaryFile.get(i);
          if (ExistFile.containsKey(tu.getFilename())) {
            if (ReplacedFile.containsKey(tu.getFilename())) countN = ReplacedFile.get(tu.getFilename());
            else countN = 0;
            // ReplacedFile only counts the dropped primary units per file.
            ReplacedFile.put(tu.getFilename(), countN+1);
          } else {
            i18nFile.add(tu);
          }
        }

        primaryCount = primaryFile.size();

      }

      i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());

      outf.printf(" Input\r\n");
      outf.printf("   Primary   %,10d units\r\n", primaryCount);
      outf.printf("   Secondary %,10d units\r\n", secondaryCount);
      outf.printf("\r\n");
      outf.printf(" Output\r\n");
      outf.printf("   Data      %,10d units\r\n", i18nFile.size());

      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("replaceonly")) {

      if (I18ntool.i18nFilename==null)
        throw new I18ntoolException(-1, "-data needs to be specified");
      if (I18ntool.primaryFilename==null)
        throw new I18ntoolException(-1, "-primary needs to be specified.");
      if (I18ntool.secondaryFilename==null)
        throw new I18ntoolException(-1, "-secondary needs to be specified.");

      // replaceonly keeps the primary file set. Each file is taken from the secondary sources when
      // any of them contains it, and otherwise from the primary.
      int primaryCount = 0;
      int secondaryCount = 0;
      int countN;

      HashMap<String, Integer> ExistFile = new HashMap<String, Integer>(1000);
      HashMap<String, Integer> ReplacedFile = new HashMap<String, Integer>(1000);

      I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<String, Pattern>());

      if (I18ntool.primaryFilename.length() > 0) {

        I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.primaryFilterMap, true);

        // First records which files the primary contains, with their unit counts.
        for (int i=primaryFile.size()-1;i>=0;i--) {
          TranslationUnit tu = primaryFile.get(i);
          if (ExistFile.containsKey(tu.getFilename())) countN = ExistFile.get(tu.getFilename());
          else countN = 0;
          ExistFile.put(tu.getFilename(), countN+1);
        }

        primaryCount = primaryFile.size();

        for (int tmIndex=0;tmIndex<I18ntool.secondaryFilename.length;tmIndex++) {

          I18nFile secondaryFile = new I18nFile("update", I18ntool.secondaryFilename[tmIndex], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);

          // Secondary units are added only for files the primary also has, and units of other
          // files are ignored. ReplacedFile marks the files that received secondary content.
          for (int i=0;i<secondaryFile.size();i++) {
            TranslationUnit tu = secondaryFile.get(i);
            if (ExistFile.containsKey(tu.getFilename())) {
              i18nFile.add(tu);
              if (ReplacedFile.containsKey(tu.getFilename())) countN = ReplacedFile.get(tu.getFilename());
              else countN = 0;
              ReplacedFile.put(tu.getFilename(), countN+1);
            }
          }

          secondaryCount += secondaryFile.size();

        }

        // Primary units fill in only the files that received no secondary units. With primary
        // files "a.xml" and "b.xml" and secondary units for "a.xml" and "c.xml", the output holds
        // secondary "a.xml", primary "b.xml" and no "c.xml".
        for (int i=primaryFile.size()-1;i>=0;i--) {
          TranslationUnit tu = primaryFile.get(i);
          if (!ReplacedFile.containsKey(tu.getFilename())) {
            i18nFile.add(tu);
          }
        }

      }

      i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());

      outf.printf(" Input\r\n");
      outf.printf("   Primary   %,10d units\r\n", primaryCount);
      outf.printf("   Secondary %,10d units\r\n", secondaryCount);
      outf.printf("\r\n");
      outf.printf(" Output\r\n");
      outf.printf("   Data      %,10d units\r\n", i18nFile.size());

      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("mtscore")) {

      if (I18ntool.i18nFilename==null)
        throw new I18ntoolException(-1, "-data needs to be specified.");
      if (I18ntool.primaryFilename==null)
        throw new I18ntoolException(-1, "-primary needs to be specified.");
      if (I18ntool.secondaryFilename==null)
        throw new I18ntoolException(-1, "-secondary needs to be specified.");

      // mtscore compares machine-translated primary units with the linguist translations of the
      // matching secondary units, and reports weighted and unweighted scores.
      int maxPrimaryLength = 0;
      int totalWeightedNumerator = 0;
      int totalWeightedDenominator = 0;
      int totalNonWeightedNumerator = 0;
      int totalNonWeightedDenominator = 0;
      int totalMTedUnit = 0;
      int totalMTedWC = 0;
      int totalScoredUnit = 0;
      int totalScoredWC = 0;
      String temp;

      // When no secondary filter is given, a default LSTATUS filter is stored in the shared
      // I18ntool map. It stays in effect for anything that reads that map later in the run.
      if (I18ntool.secondaryFilterMap.isEmpty()) {
        I18ntool.secondaryFilterMap.put("LSTATUS", Pattern.compile("Signed Off|100|Translated: For Review"));
      }

      I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<String, Pattern>());
      I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.primaryFilterMap, true);
      // Only the first secondary file is used.
      I18nFile secondaryFile = new I18nFile("update", I18ntool.secondaryFilename[0], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);

      for (int i=0;i<primaryFile.size();i++) {
        if (primaryFile.get(i).getReplaceText().length() > maxPrimaryLength) {
          maxPrimaryLength = primaryFile.get(i).getReplaceText().length();
        }
      }

      // The int array passed to every scoring call has one slot more than the longest primary
      // replace text.
      int[] distance3 = new int[maxPrimaryLength+1];

      for (int i=primaryFile.size()-1;i>=0;i--) {
        TranslationUnit iTU = primaryFile.get(i);

        // Only units whose linguist status is MTed are scored. Other primary units, and MTed units
        // without a secondary match, are not written.
        if (iTU.LinguistStatus.lstatus==TranslationUnitLStatus.LSTATUS.MTed) {

          // The word count is read before the texts are swapped below, and this saved value is
          // used for the totals.
          int savedWC = iTU.getWC();

          totalMTedUnit++;
          totalMTedWC+=savedWC;

          int index = secondaryFile.findByFull(iTU);
          if (index >= 0) {
            iTU.setMemoText("Source=>MT\r\nReference=>Linguist");
            iTU.setReferenceText(secondaryFile.get(index).getReplaceText());
            // Swaps the texts so the target holds the machine translation and the replace text
            // holds the original source, while the reference holds the linguist translation. The
            // memo records this layout.
            temp = iTU.getTargetText();
            iTU.setTargetText(iTU.getReplaceText());
            iTU.setReplaceText(temp);
            // The score compares the reference and the target, that is, the linguist and machine
            // translations, and is stored in the ID as "Score=n". The unit is written even when
            // the score is negative, but negative scores are left out of the totals.
            int score = Leverage.NewNormalizedLevenshteinDistance(iTU.getReferenceText(), iTU.getTargetText(), 1, distance3);
            iTU.setID("Score=" + score);
            i18nFile.add(iTU);
            if (score < 0) continue;

            totalScoredUnit++;
            totalScoredWC+=savedWC;

            // The weighted score weights each unit by its source length, with integer division per
            // unit. A source length of 40 and a score of 75 add 30 to the numerator and 40 to the
            // denominator, and the final weighted score is numerator * 100 / denominator. The
            // unweighted score is the plain mean of the scores.
            totalWeightedNumerator+=temp.length()*score/100;
            totalWeightedDenominator+=temp.length();
            totalNonWeightedNumerator+=score;
            totalNonWeightedDenominator++;
          }

        }

      }

      // A zero denominator is replaced by 1 so the division below cannot fail. With nothing
      // scored, the numerator is 0 and the score prints as 0.
      if (totalWeightedDenominator==0) totalWeightedDenominator = 1;

      i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf("Processed:\r\n");
      outf.printf("  Mted     %,10d units %,10d words\r\n", totalMTedUnit, totalMTedWC);
      outf.printf("  Scored   %,10d units %,10d words\r\n", totalScoredUnit, totalScoredWC);
      outf.printf("Score:\r\n");
      outf.printf("  Weighted Score = %,d points\r\n", totalWeightedDenominator > 0 ? (totalWeightedNumerator*100/totalWeightedDenominator) : 0);
      outf.printf("  Non Weighted Score = %,d points\r\n", totalNonWeightedDenominator > 0 ? (totalNonWeightedNumerator/totalNonWeightedDenominator) : 0);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());

      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("embed_autopropagatetag") || I18ntool.command.equalsIgnoreCase("simulated_autopropagate")) {

      if (I18ntool.i18nFilename==null)
        throw new I18ntoolException(-1, "-data needs to be specified.");
      if (I18ntool.primaryFilename==null)
        throw new I18ntoolException(-1, "-primary needs to be specified.");

      // embed_autopropagatetag and simulated_autopropagate pick, among the untranslated primary
      // units, those with the most similar untranslated neighbours. They mark those units for
      // translation and mark the similar neighbours as propagated.
      int maxSecondaryLength = 0;
      int maxReferenceCount = 0;

      I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<String, Pattern>());
      I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.primaryFilterMap, true);

      if (I18ntool.secondaryFilterMap.isEmpty()) {
        // Default filter for the second copy: untranslated units only. Like the mtscore default,
        // it is written into the shared I18ntool map.
        I18ntool.secondaryFilterMap.put("LSTATUS", Pattern.compile("Untranslated"));
      }
      // The second copy is loaded from the primary file itself, with the primary XSLT but the
      // secondary filter, so it holds the candidate neighbours.
      I18nFile secondaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);

      for (int i=0;i<primaryFile.size();i++) {
        if (primaryFile.get(i).getTargetText().length() > maxSecondaryLength) {
          maxSecondaryLength = primaryFile.get(i).getTargetText().length();
        }
      }

      // The int array passed to the scoring calls has one slot more than the longest primary
      // target text.
      int[] distance3 = new int[maxSecondaryLength+1];

      // For each untranslated unit, counts the candidates whose score reaches fuzzyPercent[0],
      // except the one whose findByFull index in the primary file is the unit itself.
      // maxReferenceCount ends as the highest count.
      for (int i=primaryFile.size()-1;i>=0;i--) {
        if (primaryFile.get(i).LinguistStatus.lstatus==TranslationUnitLStatus.LSTATUS.UNTRANSLATED) {
          for (int j=0;j<secondaryFile.size();j++) {
            int score = Leverage.NewLevenshteinDistance(primaryFile.get(i).getTargetText(), secondaryFile.get(j).getTargetText(), I18ntool.fuzzyPercent[0], distance3);
            if (score >= I18ntool.fuzzyPercent[0]) {
              int rIndex = primaryFile.findByFull(secondaryFile.get(j));
              if (rIndex!=i) {
                primaryFile.get(i).setReferenceCount(primaryFile.get(i).getReferenceCount()+1);
                if (maxReferenceCount < primaryFile.get(i).getReferenceCount()) {
                  maxReferenceCount = primaryFile.get(i).getReferenceCount();
                }
              }
            }
          }
        }
      }

      // Works from the highest reference count down to 1. A unit still untranslated at its count
      // level becomes a source and is marked "Translated: For Review", with a [Propagate] memo in
      // embed mode. Every other untranslated unit that scores at least the threshold against it
      // becomes "Propagated(n%): For Review", and the counts of units similar to each propagated
      // unit drop by one.
      for (;maxReferenceCount>0;maxReferenceCount--) {
        for (int i=primaryFile.size()-1;i>=0;i--) {
          if (primaryFile.get(i).getReferenceCount()==maxReferenceCount && (primaryFile.get(i).LinguistStatus.lstatus==TranslationUnitLStatus.LSTATUS.UNTRANSLATED)) {
            if (I18ntool.command.equalsIgnoreCase("embed_autopropagatetag")) {
              primaryFile.get(i).inheritMemoText("[Propagate]");
              primaryFile.get(i).setLinguistStatus("Translated: For Review");
            }
            if (I18ntool.command.equalsIgnoreCase("simulated_autopropagate")) {
              primaryFile.get(i).setLinguistStatus("Translated: For Review");
            }
            // Propagated units are no longer untranslated, so later levels skip them both as
            // sources and as targets.
            for (int j=0;j<primaryFile.size();j++) {
              int score = Leverage.NewLevenshteinDistance(primaryFile.get(i).getTargetText(), primaryFile.get(j).getTargetText(), I18ntool.fuzzyPercent[0], distance3);
              if (score >= I18ntool.fuzzyPercent[0] && j!=i && (primaryFile.get(j).LinguistStatus.lstatus==TranslationUnitLStatus.LSTATUS.UNTRANSLATED)) {
                if (I18ntool.command.equalsIgnoreCase("embed_autopropagatetag")) {
                  primaryFile.get(j).setLinguistStatus("Propagated(" + score + "%): For Review");
                }
                if (I18ntool.command.equalsIgnoreCase("simulated_autopropagate")) {
                  primaryFile.get(j).setLinguistStatus("Propagated(" + score + "%): For Review");
                  // Only the simulated mode fills in a translation, copying the source unit's
                  // target text into the replace and reference text.
                  primaryFile.get(j).setReplaceText(primaryFile.get(i).getTargetText());
                  primaryFile.get(j).setReferenceText(primaryFile.get(i).getTargetText());
                }
                for (int k=0;k<primaryFile.size();k++) {
                  if (k!=j) {
                    // Lowers the count of every unit similar to the propagated one, so a unit
                    // whose neighbours were taken by an earlier source can fall to a lower level.
                    int score2 = Leverage.NewLevenshteinDistance(primaryFile.get(j).getTargetText(), primaryFile.get(k).getTargetText(), I18ntool.fuzzyPercent[0], distance3);
                    if (score2 >= I18ntool.fuzzyPercent[0]) {
                      primaryFile.get(k).setReferenceCount(primaryFile.get(k).getReferenceCount()-1);
                    }
                  }
                }
              }
            }
          }
        }
      }

      // All primary units are written, changed or not.
      for (int i=primaryFile.size()-1;i>=0;i--) {
        i18nFile.add(primaryFile.get(i));
      }

      // In embed mode the status changes are undone before closing. Units of the data file that
      // are TRANSLATED_FOR_REVIEW with "[Propagate]" in their memo, and all EDITOR_LEVERAGED
      // units, go back to Untranslated, so the memo tags remain as the markers. The loop walks the
      // data file over the primary file's index range.
      if (I18ntool.command.equalsIgnoreCase("embed_autopropagatetag")) {
        for (int i=primaryFile.size()-1;i>=0;i--) {
          if (i18nFile.get(i).LinguistStatus.lstatus==TranslationUnitLStatus.LSTATUS.TRANSLATED_FOR_REVIEW) {
            if (i18nFile.get(i).getMemoText().contains("[Propagate]")) {
              i18nFile.get(i).setLinguistStatus("Untranslated");
            }
          }
          if (i18nFile.get(i).LinguistStatus.lstatus==TranslationUnitLStatus.LSTATUS.EDITOR_LEVERAGED) {
            i18nFile.get(i).setLinguistStatus("Untranslated");
          }
        }
      }

      i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());
      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("inheritpuid") || I18ntool.command.equalsIgnoreCase("inheritpuidx")) {

      if (I18ntool.i18nFilename==null)
        throw new I18ntoolException(-1, "-data needs to be specified.");
      if (I18ntool.primaryFilename==null)
        throw new I18ntoolException(-1, "-primary needs to be specified.");
      if (I18ntool.secondaryFilename==null)
        throw new I18ntoolException(-1, "-secondary needs to be specified.");

      Matcher mPID;
      // inheritpuid and inheritpuidx copy a trailing ID from each matching secondary unit's
      // replace text into the primary unit's IParam as puid=. inheritpuidx also prints the units
      // where no ID or no match was found.
      int clearedCount = 0;
      int inheritedCount = 0;

      // Group 1 is the content of a trailing [[...]], so "Save [[AB3]]" yields "AB3".
      Pattern regexpReplacePID1 = Pattern.compile("\\[\\[([^\\[\\]]+)\\]\\]$");
      // Fallback form: one to six characters from A-Z and 2-7 plus one digit, between one or two
      // non-alphanumerics at the end. "Save (AB3)" yields "AB3" in group 2.
      Pattern regexpReplacePID2 = Pattern.compile("([^A-Za-z0-9]{1,2})([A-Z2-7]{1,6}[0-9])([^A-Za-z0-9]{1,2})$");
      // Splits IParam around the first puid= token: "a=1 puid=X b=2" gives group 1 "a=1 " and
      // group 2 " b=2".
      Pattern regexpIParamPID = Pattern.compile("^(.*?)puid=\\S+(.*?)$");

      // GMT is applied to the formatter only after all dates are parsed, so parsing uses the
      // default time zone and only the final output is in GMT.
      TimeZone tz = TimeZone.getTimeZone("GMT");
      DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.ENGLISH);

      long theLatestTime = 0;

      HashMap<String, String> primaryPath = new HashMap<String, String>(1000);
      HashMap<String, String> secondaryPath = new HashMap<String, String>(1000);

      // All files here use NORULESEQ. The secondary file is loaded a second time with FILEID,
      // without filters, to serve as the fallback lookup.
      I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, MatchingMethod.NORULESEQ, new HashMap<String, Pattern>());
      I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, MatchingMethod.NORULESEQ, I18ntool.primaryFilterMap, true);
      I18nFile secondaryFileByNoruleseq = new I18nFile("update", I18ntool.secondaryFilename[0], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, MatchingMethod.NORULESEQ, new HashMap<String, Pattern>(), true);
      I18nFile secondaryFileByFileID = new I18nFile("update", I18ntool.secondaryFilename[0], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, MatchingMethod.FILEID, new HashMap<String, Pattern>(), true);

      for (int i=primaryFile.size()-1;i>=0;i--) {

        TranslationUnit iTU = primaryFile.get(i);

        // primaryPath is a set of the primary units' file names; its values are unused.
        primaryPath.put(iTU.getFilename(), "");

      }

      for (int i=secondaryFileByNoruleseq.size()-1;i>=0;i--) {

        TranslationUnit sTU = secondaryFileByNoruleseq.get(i);

        // An empty value means the secondary path has no primary counterpart yet.
        secondaryPath.put(sTU.getFilename(), "");

        try {
          // The latest LUA timestamp across the secondary units is kept for the final "Pseuded at"
          // line.
          Date dt = df.parse(sTU.getLUA());
          if (theLatestTime < dt.getTime()) theLatestTime = dt.getTime();
        } catch (Exception e) {
          // units without a parsable LUA are ignored
        }

      }

      // map each secondary path to the longest primary path it contains
      for (Iterator<String> iS = secondaryPath.keySet().iterator();iS.hasNext();){
        String iterS = iS.next();
        for (Iterator<String> iP = primaryPath.keySet().iterator();iP.hasNext();){
          String iterP = iP.next();
          int beginIndex = 0;
          // A leading dot is dropped before the containment test, so "./res/a.xml" matches a
          // secondary path containing "/res/a.xml". The length comparison still uses the full
          // primary path.
          if (iterP.startsWith(".")) beginIndex = 1;
          if (iterS.contains(iterP.substring(beginIndex))) {
            if (iterP.length()>secondaryPath.get(iterS).length()) {
              secondaryPath.put(iterS, iterP);
            }
          }
        }
      }

      // Secondary units are renamed to their mapped primary path so file-based lookups compare
      // equal names. Units without a mapping keep their names.
      for (int i=secondaryFileByNoruleseq.size()-1;i>=0;i--) {
        if (secondaryPath.get(secondaryFileByNoruleseq.get(i).getFilename()).length()>0) {
          secondaryFileByNoruleseq.get(i).setFilename(secondaryPath.get(secondaryFileByNoruleseq.get(i).getFilename()));
        }
      }

      for (int i=secondaryFileByFileID.size()-1;i>=0;i--) {
        if (secondaryPath.get(secondaryFileByFileID.get(i).getFilename()).length()>0) {
          secondaryFileByFileID.get(i).setFilename(secondaryPath.get(secondaryFileByFileID.get(i).getFilename()));
        }
      }

      // Duplicates are removed after renaming, because several secondary paths can map to the same
      // primary path.
      secondaryFileByNoruleseq.RemoveDuplicate(MatchingMethod.NORULESEQ, new HashMap<String, Pattern>());
      secondaryFileByFileID.RemoveDuplicate(MatchingMethod.FILEID, new HashMap<String, Pattern>());

      // The mapping is printed to I18ntool.systemout, not to the report.
      I18ntool.systemout.println();
      I18ntool.systemout.println("***** Path mapping information *****");
      for (Iterator<String> iS = secondaryPath.keySet().iterator();iS.hasNext();){
        String iterS = iS.next();
        I18ntool.systemout.println(iterS + " ==> " + secondaryPath.get(iterS));
      }
      I18ntool.systemout.println("************************************");
      I18ntool.systemout.println();

      for (int i=primaryFile.size()-1;i>=0;i--) {

        TranslationUnit iTU = primaryFile.get(i);

        mPID = regexpIParamPID.matcher(iTU.getIParam());
        if (mPID.find()) {
          // An existing puid is removed first: both parts are trimmed and joined with one space,
          // so "a=1 puid=X b=2" becomes "a=1 b=2". The old ID is dropped even when no new one is
          // found.
          iTU.setIParam(mPID.group(1).trim() + (mPID.group(1).trim().length() > 0 ? " " : "") + mPID.group(2).trim());
          clearedCount++;
        }

        TranslationUnit sTU;

        // The NORULESEQ copy is searched first, and the FILEID copy only when that finds nothing.
        int indexS = secondaryFileByNoruleseq.findByNoRuleSeq(iTU);
        if (indexS < 0) {
          indexS = secondaryFileByFileID.findByFileID(iTU);
          if (indexS < 0) sTU = null;
          else {
            sTU = secondaryFileByFileID.get(indexS);
          }
        }
        else {
          sTU = secondaryFileByNoruleseq.get(indexS);
        }

        if (indexS >= 0) {

          // An ID is looked for only when the secondary replace text differs in length from its
          // target text. Equal lengths skip the unit without any message.
          if (sTU.getReplaceText().length()!=sTU.getTargetText().length()) {
            mPID = regexpReplacePID1.matcher(sTU.getReplaceText());
            if (mPID.find()) {
              // Appends puid=<id> to IParam, with a separating space only when IParam is not
              // empty.
              iTU.setIParam(iTU.getIParam() + (iTU.getIParam().length() > 0 ? " " : "") + "puid=" + mPID.group(1));
              inheritedCount++;
            } else {
              mPID = regexpReplacePID2.matcher(sTU.getReplaceText());
              if (mPID.find()) {
                iTU.setIParam(iTU.getIParam() + (iTU.getIParam().length() > 0 ? " " : "") + "puid=" + mPID.group(2));
                inheritedCount++;
              } else {
                if (I18ntool.command.equalsIgnoreCase("inheritpuidx")) {
                  I18ntool.systemout.println("===== No PUID =====");
                  I18ntool.systemout.println("Filename = " + iTU.getFilename());
                  I18ntool.systemout.println("ID = " + iTU.getID());
                  I18ntool.systemout.println("Target = " + iTU.getTargetText());
                  I18ntool.systemout.println("===================");
                }
              }
            }
          }

        } else {
          if (I18ntool.command.equalsIgnoreCase("inheritpuidx")) {
            I18ntool.systemout.println("===== Not Found =====");
            I18ntool.systemout.println("Filename = " + iTU.getFilename());
            I18ntool.systemout.println("ID = " + iTU.getID());
            I18ntool.systemout.println("Target = " + iTU.getTargetText());
            I18ntool.systemout.println("=====================");
          }
        }

        // Every primary unit is written, with or without an inherited ID.
        i18nFile.add(iTU);

      }

      i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      df.setTimeZone(tz);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());
      outf.printf(" cleared        = %,10d units\r\n", clearedCount);
      outf.printf(" inherited      = %,10d units\r\n", inheritedCount);
      // unsynchronized is the primary unit count minus the inherited count. It includes units that
      // were not found and units whose match carried no ID.
      outf.printf(" unsynchronized = %,10d units\r\n", primaryFile.size() - inheritedCount);
      outf.printf("\r\n");
      // With no parsable LUA, theLatestTime stays 0 and the zero epoch time is printed.
      outf.printf(" Pseuded at " + df.format(theLatestTime));
      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("AnalyzeScreen2Text")) {

      if (I18ntool.primaryFilename==null)
        throw new I18ntoolException(-1, "-primary needs to be specified.");
      if (I18ntool.secondaryFilename==null)
        throw new I18ntoolException(-1, "-secondary needs to be specified.");

      Matcher mPID;
      // AnalyzeScreen2Text collects IDs from the "Find: " lines of a text file and reports how
      // many primary units' puid values appear among them, per leverage bucket.
      int mappedCount0 = 0;
      int mappedCountNN = 0;
      int mappedCount100 = 0;
      int unmappedCount0 = 0;
      int unmappedCountNN = 0;
      int unmappedCount100 = 0;
      int nopuidCount0 = 0;
      int nopuidCountNN = 0;
      int nopuidCount100 = 0;
      // puid maps each collected ID to the number of primary units that referenced it. puidUpcase
      // maps its upper-cased form to the upper-cased line it came from, for the case-insensitive
      // hint below.
      HashMap<String, Integer> puid = new HashMap<String, Integer>(1000);
      HashMap<String, String> puidUpcase = new HashMap<String, String>(1000);
      String key;

      try {

        Pattern regexpIDA1 = Pattern.compile("\\[\\[([^\\s\\[\\]]+)\\]\\]$");
        Pattern regexpIDA2 = Pattern.compile("\\[\\[([^\\s\\[\\]]+)\\]\\]");
        Pattern regexpIDB1 = Pattern.compile("[^A-Za-z0-9]{1,2}([A-Z2-7]{1,6}[0-9])[^A-Za-z0-9]{1,2}$");
        Pattern regexpIDB2 = Pattern.compile("[^A-Za-z0-9]{1,2}([A-Z2-7]{1,6}[0-9])[^A-Za-z0-9]{1,2}");

        String line = "";
        BufferedReader inf = new BufferedReader(new InputStreamReader(new FileInputStream(I18ntool.secondaryFilename[0]), "UTF-8"));
        I18ntool.systemout.printf("Reading ... " + I18ntool.secondaryFilename[0] + "\r\n");

        while ((line = inf.readLine())!=null) {

          if (line.startsWith("Find: ")) {

            Matcher mID = regexpIDA2.matcher(line);
            // A line whose end matches the bracket-free ID form is scanned with regexpIDB2 for
            // that form. Otherwise regexpIDA2 looks for [[...]] IDs anywhere in the line.
            if (regexpIDB1.matcher(line).find()) mID = regexpIDB2.matcher(line);
            // Collects every match of the chosen pattern. Only the first line seen for an ID is
            // kept in puidUpcase.
            while (true) {
              if (mID.find()) {
                if (!puid.containsKey(mID.group(1))) {
                  puid.put(mID.group(1), 0);
                  puidUpcase.put(mID.group(1).toUpperCase(), line.toUpperCase());
                }
              } else break;
            }

          }

        }
        inf.close();

      } catch (FileNotFoundException e) {
        // A missing file prints a message and the analysis goes on with no IDs, so every primary
        // unit with a puid counts as unmapped.
        I18ntool.systemout.println("\nThe specified file (" + I18ntool.secondaryFilename[0] + ") does not exist.\n");
      } catch (Exception e) {
        throw new I18ntoolException(-1, e.getMessage());
      }

      I18nFile i18nFile = null;

      // The data file is optional here; without -data, units are counted but nothing is written.
      if (I18ntool.i18nFilename!=null) i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, MatchingMethod.FULL, new HashMap<String, Pattern>());
      I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, MatchingMethod.FULL, I18ntool.primaryFilterMap, true);

      // Group 1 is the first puid= value in IParam.
      Pattern regexpIParamPID = Pattern.compile("^.*?puid=(\\S+).*?$");

      for (int i=primaryFile.size()-1;i>=0;i--) {
        TranslationUnit iTU = primaryFile.get(i);
        mPID = regexpIParamPID.matcher(iTU.getIParam());
        if (mPID.find()) {
          key = mPID.group(1).trim();
          if (puid.containsKey(key)) {
            // A found ID gets its reference count raised by one. Units fall into the 100, 0
            // ("New") or other ("Fuzzy") leverage bucket.
            int value = puid.get(key);
            puid.remove(key);
            puid.put(key, value+1);
            if (iTU.LeverageStatus.percent==100) mappedCount100++;
            else if (iTU.LeverageStatus.percent==0) mappedCount0++;
            else mappedCountNN++;
          } else {
            // Unmatched units are marked in LUB. The marker changes when the ID exists with
            // different case and its Find line contains the unit's target text, ignoring case.
            iTU.setLUB("*** Not found ***");
            if (puidUpcase.containsKey(mPID.group(1).trim().toUpperCase()) && puidUpcase.get(mPID.group(1).trim().toUpperCase()).indexOf(iTU.getTargetText().toUpperCase()) >= 0) {
              iTU.setLUB("*** Up/LowerCase puid found ***");
            }
            if (iTU.LeverageStatus.percent==100) unmappedCount100++;
            else if (iTU.LeverageStatus.percent==0) unmappedCount0++;
            else unmappedCountNN++;
          }
        } else {
          if (iTU.LeverageStatus.percent==100) nopuidCount100++;
          else if (iTU.LeverageStatus.percent==0) nopuidCount0++;
          else nopuidCountNN++;
        }
        if (I18ntool.i18nFilename!=null) i18nFile.add(iTU);
      }

      if (I18ntool.i18nFilename!=null) i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf("Number of puid in text-to-screen = " + puid.size() + "\r\n");
      outf.printf("\r\n");
      for (Iterator<String> iS = puid.keySet().iterator();iS.hasNext();){
        key = iS.next();
        // IDs that no primary unit referenced are listed as suspicious, and IDs referenced more
        // than once as multiple.
        if (puid.get(key)==0) {
          outf.printf("Suspicious puid = [[" + key + "]]\r\n");
        }
        if (puid.get(key)>1) {
          outf.printf("Multiple puid = [[" + key + "]]\r\n");
        }
      }
      outf.printf("\r\n");

      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());

      outf.printf("                   100%%          Fuzzy            New          TOTAL\r\n");
      outf.printf(" =============================================================================\r\n");
      outf.printf(" Mapped        %,8d units %,8d units %,8d units %,8d units\r\n", mappedCount100, mappedCountNN, mappedCount0, mappedCount100+mappedCountNN+mappedCount0);
      outf.printf(" Unmapped      %,8d units %,8d units %,8d units %,8d units\r\n", unmappedCount100, unmappedCountNN, unmappedCount0, unmappedCount100+unmappedCountNN+unmappedCount0);
      outf.printf(" NoPUID        %,8d units %,8d units %,8d units %,8d units\r\n", nopuidCount100, nopuidCountNN, nopuidCount0, nopuidCount100+nopuidCountNN+nopuidCount0);
      outf.printf(" =============================================================================\r\n");
      outf.printf(" TOTAL         %,8d units %,8d units %,8d units %,8d units\r\n", mappedCount100+unmappedCount100, mappedCountNN+unmappedCountNN, mappedCount0+unmappedCount0, mappedCount100+mappedCountNN+mappedCount0+unmappedCount100+unmappedCountNN+unmappedCount0);
      // Coverage is mapped * 100 / (mapped + unmapped) per column. NoPUID units are left out, and
      // an empty column prints 0. For example, 30 mapped and 10 unmapped 100% units give 75.
      outf.printf(" Coverage           %3d %%          %3d %%          %3d %%          %3d %%\r\n", (mappedCount100+unmappedCount100==0 ? 0 : mappedCount100*100/(mappedCount100+unmappedCount100)), (mappedCountNN+unmappedCountNN==0 ? 0 : mappedCountNN*100/(mappedCountNN+unmappedCountNN)), (mappedCount0+unmappedCount0==0 ? 0 : mappedCount0*100/(mappedCount0+unmappedCount0)), (mappedCount100+mappedCountNN+mappedCount0+unmappedCount100+unmappedCountNN+unmappedCount0==0 ? 0 : (mappedCount100+mappedCountNN+mappedCount0)*100/(mappedCount100+mappedCountNN+mappedCount0+unmappedCount100+unmappedCountNN+unmappedCount0)));

      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("AnalyzeUIframeworkZIP")) {

      if (I18ntool.primaryFilename==null)
        throw new I18ntoolException(-1, "-primary needs to be specified.");
      if (I18ntool.secondaryFilename==null)
        throw new I18ntoolException(-1, "-secondary needs to be specified.");
      if (!I18ntool.secondaryFilename[0].toLowerCase().endsWith(".zip"))
        throw new I18ntoolException(-1, "-secondary needs to \".zip\" file extention.");

      // AnalyzeUIframeworkZIP does the same mapping against the text-to-screen.txt entry of a zip
      // file. It also reports element, ID and screenshot statistics for that entry.
      Matcher mPID;
      int mappedCount0 = 0;
      int mappedCountNN = 0;
      int mappedCount100 = 0;
      int unmappedCount0 = 0;
      int unmappedCountNN = 0;
      int unmappedCount100 = 0;
      int nopuidCount0 = 0;
      int nopuidCountNN = 0;
      int nopuidCount100 = 0;
      HashMap<String, Integer> puid = new HashMap<String, Integer>(1000);
      HashMap<String, Integer> element = new HashMap<String, Integer>(1000);
      HashMap<String, Integer> missingFiles = new HashMap<String, Integer>(1000);

      int lfElementTotal = 0;
      int lfElementIDTotal = 0;
      int lfElementIDRepetition = 0;
      int lfIDTotal = 0;
      int lfIDRepetition = 0;
      int lfScreenTotal = 0;
      int lfScreenMissing = 0;
      String missingFileList = "";

      // The entry listing is used to check screenshot references, which are looked up as "File:"
      // followed by the name.
      List<String> list = ZipIO.getList(new File(I18ntool.secondaryFilename[0]));

      try {

        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(I18ntool.secondaryFilename[0])));
        ZipEntry zipEntry = null;
        // The reader wraps the ZipInputStream, so it reads whichever entry is current.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;

        Pattern regexpIDA1 = Pattern.compile("\\[\\[([^\\s\\[\\]]+)\\]\\]$");
        Pattern regexpIDA2 = Pattern.compile("\\[\\[([^\\s\\[\\]]+)\\]\\]");
        Pattern regexpIDB1 = Pattern.compile("[^A-Za-z0-9]{1,2}([A-Z2-7]{1,6}[0-9])[^A-Za-z0-9]{1,2}$");
        Pattern regexpIDB2 = Pattern.compile("[^A-Za-z0-9]{1,2}([A-Z2-7]{1,6}[0-9])[^A-Za-z0-9]{1,2}");

        I18ntool.systemout.printf("Reading ... " + I18ntool.secondaryFilename[0] + "\r\n");
        while ((zipEntry = in.getNextEntry()) != null) {

          // Every .png entry counts as a screen, in any folder of the zip.
          if (zipEntry.getName().toLowerCase().endsWith(".png")) lfScreenTotal++;

          // Only an entry named exactly text-to-screen.txt, ignoring case, is parsed. The full
          // entry name is compared, so a copy inside a folder does not qualify.
          if (zipEntry.getName().equalsIgnoreCase("text-to-screen.txt")) {

            while ((line = bufferedReader.readLine()) != null) {

              if (line.startsWith("Find: ")) {

                // Every Find line counts as an element. The IDs found in it are joined, each with
                // a leading space, into one key such as " AB3 CD4", and an element whose key was
                // seen before counts as a repeated element.
                lfElementTotal++;
                String multipleID = "";
                int countID = 0;

                Matcher mID = regexpIDA2.matcher(line);
                if (regexpIDB1.matcher(line).find()) mID = regexpIDB2.matcher(line);
                while (true) {
                  if (mID.find()) {
                    lfIDTotal++;
                    multipleID += " " + mID.group(1);
                    countID++;
                    // An ID already seen in an earlier match counts as a repeated ID.
                    if (puid.containsKey(mID.group(1))) {
                      lfIDRepetition++;
                    } else {
                      puid.put(mID.group(1), 0);
                    }
                  } else break;
                }
                if (countID>0) {
                  lfElementIDTotal++;
                  if (element.containsKey(multipleID)) {
                    lfElementIDRepetition++;
                  } else {
                    element.put(multipleID, 0);
                  }
                }

              }

              // "Screenshot: " is 12 characters long, so substring(12) is the referenced file
              // name. Every missing reference is counted, but each name is listed once.
              if (line.startsWith("Screenshot: ")) {
                if (line.length()>12) {
                  if (!list.contains("File:" + line.substring(12))) {
                    lfScreenMissing++;
                    if (!missingFiles.containsKey(line.substring(12))) {
                      missingFiles.put(line.substring(12), 0);
                      missingFileList += " " + line.substring(12) + "\r\n";
                    }
                  }
                }
              }

            }

          }

          // Ends the current entry before getNextEntry moves on.
          in.closeEntry();

        }
        // Closing the reader also closes the zip stream beneath it.
        bufferedReader.close();

      } catch (FileNotFoundException e) {
        I18ntool.systemout.println("\nThe specified file (" + I18ntool.secondaryFilename[0] + ") does not exist.\n");
      } catch (Exception e) {
        throw new I18ntoolException(-1, e.getMessage());
      }

      I18nFile i18nFile = null;

      if (I18ntool.i18nFilename!=null) i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, MatchingMethod.FULL, new HashMap<String, Pattern>());
      I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, MatchingMethod.FULL, I18ntool.primaryFilterMap, true);

      Pattern regexpIParamPID = Pattern.compile("^.*?puid=(\\S+).*?$");

      for (int i=primaryFile.size()-1;i>=0;i--) {
        TranslationUnit iTU = primaryFile.get(i);
        mPID = regexpIParamPID.matcher(iTU.getIParam());
        if (mPID.find()) {
          // Here the puid must match exactly, including case, and no per-ID reference counts are
          // kept.
          if (puid.containsKey(mPID.group(1).trim())) {
            if (iTU.LeverageStatus.percent==100) mappedCount100++;
            else if (iTU.LeverageStatus.percent==0) mappedCount0++;
            else mappedCountNN++;
          } else {
            iTU.setLUB("*** Not found ***");
            if (iTU.LeverageStatus.percent==100) unmappedCount100++;
            else if (iTU.LeverageStatus.percent==0) unmappedCount0++;
            else unmappedCountNN++;
          }
        } else {
          if (iTU.LeverageStatus.percent==100) nopuidCount100++;
          else if (iTU.LeverageStatus.percent==0) nopuidCount0++;
          else nopuidCountNN++;
        }
        if (I18ntool.i18nFilename!=null) i18nFile.add(iTU);
      }

      if (I18ntool.i18nFilename!=null) i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());

      outf.printf(" <MAPPING>         100%%          Fuzzy            New          TOTAL\r\n");
      outf.printf(" =============================================================================\r\n");
      outf.printf(" Mapped        %,8d units %,8d units %,8d units %,8d units\r\n", mappedCount100, mappedCountNN, mappedCount0, mappedCount100+mappedCountNN+mappedCount0);
      outf.printf(" Unmapped      %,8d units %,8d units %,8d units %,8d units\r\n", unmappedCount100, unmappedCountNN, unmappedCount0, unmappedCount100+unmappedCountNN+unmappedCount0);
      outf.printf(" NoPUID        %,8d units %,8d units %,8d units %,8d units\r\n", nopuidCount100, nopuidCountNN, nopuidCount0, nopuidCount100+nopuidCountNN+nopuidCount0);
      outf.printf(" =============================================================================\r\n");
      outf.printf(" TOTAL         %,8d units %,8d units %,8d units %,8d units\r\n", mappedCount100+unmappedCount100, mappedCountNN+unmappedCountNN, mappedCount0+unmappedCount0, mappedCount100+mappedCountNN+mappedCount0+unmappedCount100+unmappedCountNN+unmappedCount0);
      outf.printf(" Coverage           %3d %%          %3d %%          %3d %%          %3d %%\r\n", (mappedCount100+unmappedCount100==0 ? 0 : mappedCount100*100/(mappedCount100+unmappedCount100)), (mappedCountNN+unmappedCountNN==0 ? 0 : mappedCountNN*100/(mappedCountNN+unmappedCountNN)), (mappedCount0+unmappedCount0==0 ? 0 : mappedCount0*100/(mappedCount0+unmappedCount0)), (mappedCount100+mappedCountNN+mappedCount0+unmappedCount100+unmappedCountNN+unmappedCount0==0 ? 0 : (mappedCount100+mappedCountNN+mappedCount0)*100/(mappedCount100+mappedCountNN+mappedCount0+unmappedCount100+unmappedCountNN+unmappedCount0)));
      outf.printf("\r\n");
      outf.printf(" <TEXT-TO-SCREEN>\r\n");
      outf.printf(" =============================================================================\r\n");
      outf.printf(" Number of Elements                      = %,8d\r\n", lfElementTotal);
      outf.printf(" Number of Elements with ID (TOTAL)      = %,8d\r\n", lfElementIDTotal);
      outf.printf(" Number of Elements with ID (Repetition) = %,8d\r\n", lfElementIDRepetition);
      outf.printf(" Number of Screens                       = %,8d\r\n", lfScreenTotal);
      outf.printf(" Number of ID (TOTAL)                    = %,8d\r\n", lfIDTotal);
      outf.printf(" Number of ID (Repetition)               = %,8d\r\n", lfIDRepetition);
      outf.printf(" Number of Missing Screen                = %,8d\r\n", lfScreenMissing);
      outf.printf(" =============================================================================\r\n");

      if (!missingFiles.isEmpty()) {
        outf.printf("\r\n");
        outf.printf(" <MISSING SCREEN>\r\n");
        outf.printf(" =============================================================================\r\n");
        outf.printf(missingFileList);
        outf.printf(" =============================================================================\r\n");
      }

      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("LeverageByScreen2Text")) {

      if (I18ntool.i18nFilename==null)
        throw new I18ntoolException(-1, "-data needs to be specified.");
      if (I18ntool.primaryFilename==null)
        throw new I18ntoolException(-1, "-primary needs to be specified.");
      if (I18ntool.secondaryFilename==null)
        throw new I18ntoolException(-1, "-secondary needs to be specified.");

      // LeverageByScreen2Text marks primary units whose puid appears in the Find lines of a text
      // file as 100 percent matches for review.
      int mappedCount = 0;
      int unmappedCount = 0;
      int nopuidCount = 0;
      HashMap<String, Integer> puidMap = new HashMap<String, Integer>(1000);

      try {

        // Three ID notations are accepted, [[ID]], ((ID)) and «ID», each with 2 to 7 ASCII letters
        // or digits.
        Pattern regexpPUID1 = Pattern.compile("\\[\\[([A-Za-z0-9]{2,7})\\]\\]");
        Pattern regexpPUID2 = Pattern.compile("\\(\\(([A-Za-z0-9]{2,7})\\)\\)");
        Pattern regexpPUID3 = Pattern.compile("\\u00ab([A-Za-z0-9]{2,7})\\u00bb");

        String line = "";
        BufferedReader inf = new BufferedReader(new InputStreamReader(new FileInputStream(I18ntool.secondaryFilename[0]), "UTF-8"));
        I18ntool.systemout.printf("Reading ... " + I18ntool.secondaryFilename[0] + "\r\n");

        while ((line = inf.readLine())!=null) {

          if (line.startsWith("Find: ")) {

            Matcher mID = regexpPUID1.matcher(line);
            while (true) {
              if (mID.find()) {
                if (!puidMap.containsKey(mID.group(1))) {
                  // Keys are stored upper-cased, and the lookup below upper-cases the unit's puid
                  // to match.
                  puidMap.put(mID.group(1).toUpperCase(), 0);
                }
              } else break;
            }

            mID = regexpPUID2.matcher(line);
            while (true) {
              if (mID.find()) {
                if (!puidMap.containsKey(mID.group(1))) {
                  puidMap.put(mID.group(1).toUpperCase(), 0);
                }
              } else break;
            }

            mID = regexpPUID3.matcher(line);
            while (true) {
              if (mID.find()) {
                if (!puidMap.containsKey(mID.group(1))) {
                  puidMap.put(mID.group(1).toUpperCase(), 0);
                }
              } else break;
            }

          }

        }
        inf.close();

      } catch (FileNotFoundException e) {
        // A missing file prints a message, and processing goes on with no IDs, so every unit with
        // a puid counts as unmapped.
        I18ntool.systemout.println("\nThe specified file (" + I18ntool.secondaryFilename[0] + ") does not exist.\n");
      } catch (Exception e) {
        throw new I18ntoolException(-1, e.getMessage());
      }

      I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, MatchingMethod.FULL, new HashMap<String, Pattern>());
      I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, MatchingMethod.FULL, I18ntool.primaryFilterMap, true);

      Matcher mPID;
      Pattern regexpIParamPID = Pattern.compile("^.*?puid=(\\S+).*?$");
      String key;

      for (int i=primaryFile.size()-1;i>=0;i--) {
        TranslationUnit iTU = primaryFile.get(i);
        mPID = regexpIParamPID.matcher(iTU.getIParam());
        if (mPID.find()) {
          key = mPID.group(1).trim();
          if (puidMap.containsKey(key.toUpperCase())) {
            // A mapped unit gets nn_MATCHING leverage and nn_FOR_REVIEW linguist status, both at
            // 100 percent with the TARGETID method. Unmapped units keep their statuses, and every
            // unit is written.
            iTU.setStatus(new TranslationUnitStatus(TranslationUnitStatus.STATUS.nn_MATCHING, MatchingMethod.TARGETID, 100), new TranslationUnitLStatus(TranslationUnitLStatus.LSTATUS.nn_FOR_REVIEW, MatchingMethod.TARGETID, 100));
            mappedCount++;
          } else {
            unmappedCount++;
          }
        } else {
          nopuidCount++;
        }
        i18nFile.add(iTU);
      }

      i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf(" <MAPPING>\r\n");
      outf.printf("     Mapped        %,8d units\r\n", mappedCount);
      outf.printf("     Unmapped      %,8d units\r\n", unmappedCount);
      outf.printf("     NoPUID        %,8d units\r\n", nopuidCount);
      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());

      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("mergeScreens")) {

      if (I18ntool.i18nFilename==null) throw new I18ntoolException(-1, "-data needs to be specified.");
      if (I18ntool.primaryFilename==null && I18ntool.secondaryFilename==null) throw new I18ntoolException(-1, "-primary/-secondary needs to be specified.");
      // mergeScreens collects .png files and text-to-screen text from the primary and secondary
      // sources, which may be zip files or directories, into the data directory. It then
      // normalizes the merged text file.
      File outDir = new File(I18ntool.i18nFilename);
      byte[] buffer = new byte[4096];
      int i;

      // Unless the data path ends in .zip, it is treated as a directory. The entries directly
      // inside it are deleted, after clearing read-only flags, or the directory is created if
      // missing.
      if (!I18ntool.i18nFilename.toLowerCase().endsWith(".zip")) {
        if (outDir.exists()) {
          File[] files = outDir.listFiles();
          for (i=0;i<files.length;i++) {
            if (!files[i].canWrite()) files[i].setWritable(true);
            files[i].delete();
          }
        } else {
          outDir.mkdirs();
        }
      }

      if (I18ntool.primaryFilename != null) {

        // For a zip source, .png entries are extracted under their entry names and .txt entries
        // are appended to text-to-screen.txt; other entries are ignored.
        if (I18ntool.primaryFilename.toLowerCase().endsWith(".zip")) {

          try {

            ZipFile primaryZipFile = new ZipFile(I18ntool.primaryFilename);
            Enumeration<?> primaryEntries = primaryZipFile.entries();

            while (primaryEntries.hasMoreElements()) {

              ZipEntry entry = (ZipEntry)primaryEntries.nextElement();

              if (entry.getName().toLowerCase().endsWith(".png")) {

                // zipEntryFile rejects entry names that resolve outside the data directory, and
                // the IOException ends the command as an I18ntoolException.
                File outEntry = zipEntryFile(outDir, entry.getName());
                InputStream in = primaryZipFile.getInputStream(entry);
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outEntry));
                while (in.available() > 0) {
                  int read = in.read(buffer);
                  out.write(buffer, 0, read);
                }
                in.close();
                out.close();

              } else if (entry.getName().toLowerCase().endsWith(".txt")) {

                // The text file is opened in append mode for each entry, so all .txt sources
                // accumulate in one file: primary first, then the secondaries in option order.
                // Lines are rewritten with CRLF endings.
                PrintWriter outFile = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outDir.getAbsolutePath() + File.separator + "text-to-screen.txt", true), "UTF-8")));
                InputStream inf = primaryZipFile.getInputStream(entry);
                BufferedReader in = new BufferedReader(new InputStreamReader(inf, "UTF-8"));
                String s;
                while ( (s = in.readLine()) != null ) { outFile.print(s); outFile.print("\r\n"); }
                in.close();
                outFile.close();

              }

            }

            primaryZipFile.close();

          } catch (FileNotFoundException e) {
            I18ntool.systemout.println("\nThe specified file (" + I18ntool.primaryFilename + ") does not exist.\n");
          } catch (Exception e) {
            throw new I18ntoolException(-1, e.getMessage());
          }

        } else {

          // A directory source is read one level deep: top-level .png files are copied by name and
          // .txt files are appended. Subdirectories are not entered.
          try {

            File pathName = new File(I18ntool.primaryFilename);
            String fileNames[] = pathName.list();
            for (i=0;i<fileNames.length;i++) {

              if (fileNames[i].toLowerCase().endsWith(".png")) {

                File inf = new File(pathName.getPath(), fileNames[i]);
                if (inf.isFile()) {
                  BufferedInputStream in = new BufferedInputStream(new FileInputStream(inf));
                  BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream( new File(outDir.getAbsolutePath() + File.separator, inf.getName())));
                  while (in.available() > 0) {
                    int read = in.read(buffer);
                    out.write(buffer, 0, read);
                  }
                  in.close();
                  out.close();
                }

              } else if (fileNames[i].toLowerCase().endsWith(".txt")) {

                PrintWriter outFile = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outDir.getAbsolutePath() + File.separator + "text-to-screen.txt", true), "UTF-8")));
                File inf = new File(pathName.getPath(), fileNames[i]);
                if (inf.isFile()) {
                  BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inf), "UTF-8"));
                  String s;
                  while ( (s = in.readLine()) != null ) { outFile.print(s); outFile.print("\r\n"); }
                  in.close();
                }
                outFile.close();

              }
            }

          } catch (FileNotFoundException e) {
            I18ntool.systemout.println("\nThe specified directory (" + I18ntool.primaryFilename + ") does not exist.\n");
          } catch (Exception e) {
            throw new I18ntoolException(-1, e.getMessage());
          }

        }

      }

      if (I18ntool.secondaryFilename != null) {

        // Secondary sources are processed exactly like the primary one, in option order.
        for (int tmIndex=0;tmIndex<I18ntool.secondaryFilename.length;tmIndex++) {

          if (I18ntool.secondaryFilename[tmIndex].toLowerCase().endsWith(".zip")) {

            try {

              ZipFile secondaryZipFile = new ZipFile(I18ntool.secondaryFilename[tmIndex]);
              Enumeration<?> secondaryEntries = secondaryZipFile.entries();

              while (secondaryEntries.hasMoreElements()) {

                ZipEntry entry = (ZipEntry)secondaryEntries.nextElement();

                if (entry.getName().toLowerCase().endsWith(".png")) {

                  File outEntry = zipEntryFile(outDir, entry.getName());
                  InputStream in = secondaryZipFile.getInputStream(entry);
                  BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outEntry));
                  while (in.available() > 0) {
                    int read = in.read(buffer);
                    out.write(buffer, 0, read);
                  }
                  in.close();
                  out.close();

                } else if (entry.getName().toLowerCase().endsWith(".txt")) {

                  PrintWriter outFile = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outDir.getAbsolutePath() + File.separator + "text-to-screen.txt", true), "UTF-8")));
                  InputStream inf = secondaryZipFile.getInputStream(entry);
                  BufferedReader in = new BufferedReader(new InputStreamReader(inf, "UTF-8"));
                  String s;
                  while ( (s = in.readLine()) != null ) { outFile.print(s); outFile.print("\r\n"); }
                  in.close();
                  outFile.close();

                }

              }

              secondaryZipFile.close();

            } catch (FileNotFoundException e) {
              I18ntool.systemout.println("\nThe specified file (" + I18ntool.secondaryFilename[tmIndex] + ") does not exist.\n");
            } catch (Exception e) {
              throw new I18ntoolException(-1, e.getMessage());
            }

          } else {

            try {

              File pathName = new File(I18ntool.secondaryFilename[tmIndex]);
              String fileNames[] = pathName.list();
              for (i=0;i<fileNames.length;i++) {

                if (fileNames[i].toLowerCase().endsWith(".png")) {

                  File inf = new File(pathName.getPath(), fileNames[i]);
                  if (inf.isFile()) {
                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(inf));
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream( new File(outDir.getAbsolutePath() + File.separator, inf.getName())));
                    while (in.available() > 0) {
                      int read = in.read(buffer);
                      out.write(buffer, 0, read);
                    }
                    in.close();
                    out.close();
                  }

                } else if (fileNames[i].toLowerCase().endsWith(".txt")) {

                  PrintWriter outFile = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outDir.getAbsolutePath() + File.separator + "text-to-screen.txt", true), "UTF-8")));
                  File inf = new File(pathName.getPath(), fileNames[i]);
                  if (inf.isFile()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inf), "UTF-8"));
                    String s;
                    while ((s = in.readLine()) != null) { outFile.print(s); outFile.print("\r\n"); }
                    in.close();
                  }
                  outFile.close();

                }
              }

            } catch (FileNotFoundException e) {
              I18ntool.systemout.println("\nThe specified directory (" + I18ntool.secondaryFilename[tmIndex] + ") does not exist.\n");
            } catch (Exception e) {
              throw new I18ntoolException(-1, e.getMessage());
            }

          }

        }

      }

      try {

        // The merged file is read completely first, because opening it again for writing with
        // append false truncates it.
        BufferedReader inFormat = new BufferedReader(new InputStreamReader(new FileInputStream(outDir.getAbsolutePath() + File.separator + "text-to-screen.txt"), "UTF-8"));

        StringBuilder sb = new StringBuilder();
        char[] b = new char[16384];
        int n;

        while ((n = inFormat.read(b)) > 0) {
          sb.append(b, 0, n);
        }
        inFormat.close();

        // The three replacements below run in order. The first leaves exactly one empty line
        // before each Screenshot: line that follows a dashed separator or starts the file. The
        // second turns a CRLF into a space unless a known keyword line, a dashed line or the end
        // follows, so "Find: Save\r\nfile\r\nTag: b" becomes "Find: Save file\r\nTag: b". The
        // third inserts empty Tag: and Attribute: lines between a Find: line and a directly
        // following Coordinate: line.
        PrintWriter outFormat = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outDir.getAbsolutePath() + File.separator + "text-to-screen.txt", false), "UTF-8")));

        // normalize the merged file: blank line before each screenshot, joined continuation lines, missing Tag/Attribute lines
        outFormat.write(
          sb.toString()
            .replaceAll("(?mis)(^-+?\\r\\n|\\A)(?: *?\\r\\n)*?(Screenshot: )", "$1\r\n$2")
            .replaceAll("(?mis)(\\r\\n)(?!(\\r\\n)?Screenshot:|Find:|Tag:|Attribute:|Coordinate:|Dimension:|^-+?$|\\z)", " ")
            .replaceAll("(?mis)(^Find: [^\\r\\n]*?\\r\\n)(Coordinate: )", "$1Tag: \r\nAttribute: \r\n$2")
         );

        outFormat.close();

      } catch (FileNotFoundException e) {
       // If no .txt source existed, the merged file was never created and only a message is
       // printed.
       I18ntool.systemout.println("\nThe specified output-directory (" + outDir.getAbsolutePath() + ") does not exist.\n");
      } catch (Exception e) {
        throw new I18ntoolException(-1, e.getMessage());
      }

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());
      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("intersect")) {

      if (I18ntool.i18nFilename==null)
        throw new I18ntoolException(-1, "-data needs to be specified");
      if (I18ntool.primaryFilename==null && I18ntool.secondaryFilename==null)
        throw new I18ntoolException(-1, "-primary/-secondary needs to be specified.");

      // intersect keeps only the units found by findByFull in every secondary source. The base is
      // the primary file or, without one, the first secondary file.
      int primaryCount = 0;
      int secondaryCount = 0;

      I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<String, Pattern>());

      if (I18ntool.primaryFilename != null && I18ntool.primaryFilename.length() > 0) {

        I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.primaryFilterMap, true);

        if (I18ntool.secondaryFilename != null) {

          for (int tmIndex=0;tmIndex<I18ntool.secondaryFilename.length;tmIndex++) {

            I18nFile secondaryFile = new I18nFile("update", I18ntool.secondaryFilename[tmIndex], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);

            for (int i=primaryFile.size()-1;i>=0;i--) {

              // Once one secondary file marks a unit for purge, the unit is not looked up again in
              // later files.
              if (!primaryFile.get(i).isPurge()) {
                if (secondaryFile.findByFull(primaryFile.get(i)) < 0) {
                  primaryFile.get(i).setPurge(true);
                }
              }

            }

            secondaryCount += secondaryFile.size();

          }

        }

        for (int i=primaryFile.size()-1;i>=0;i--) {

          // Only units that were never marked are written.
          if (!primaryFile.get(i).isPurge()) i18nFile.add(primaryFile.get(i));

        }

        primaryCount = primaryFile.size();

      } else {

        // Without a primary file, the first secondary file is the base and is compared with the
        // remaining secondary files only.
        if (I18ntool.secondaryFilename.length>0) {

          I18nFile primaryFile = new I18nFile("update", I18ntool.secondaryFilename[0], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);

          if (I18ntool.secondaryFilename != null) {

            for (int tmIndex=1;tmIndex<I18ntool.secondaryFilename.length;tmIndex++) {

              I18nFile secondaryFile = new I18nFile("update", I18ntool.secondaryFilename[tmIndex], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);

              for (int i=primaryFile.size()-1;i>=0;i--) {

                if (!primaryFile.get(i).isPurge()) {
                  if (secondaryFile.findByFull(primaryFile.get(i)) < 0) {
                    primaryFile.get(i).setPurge(true);
                  }
                }

              }

              secondaryCount += secondaryFile.size();

            }

          }

          for (int i=primaryFile.size()-1;i>=0;i--) {

            if (!primaryFile.get(i).isPurge()) i18nFile.add(primaryFile.get(i));

          }

          // In this case the base file's units are also added to the secondary count.
          secondaryCount += primaryFile.size();

        }

      }

      i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());

      outf.printf(" Input\r\n");
      outf.printf("   Primary      %,10d units\r\n", primaryCount);
      outf.printf("   Secondary    %,10d units\r\n", secondaryCount);
      outf.printf("\r\n");
      outf.printf(" Output\r\n");
      outf.printf("   Data         %,10d units\r\n", i18nFile.size());

      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("NonIntersect")) {

      if (I18ntool.i18nFilename==null)
        throw new I18ntoolException(-1, "-data needs to be specified");
      if (I18ntool.primaryFilename==null)
        throw new I18ntoolException(-1, "-primary needs to be specified.");
      if (I18ntool.secondaryFilename==null)
        throw new I18ntoolException(-1, "-secondary needs to be specified.");

      // NonIntersect writes the primary units that do not appear in the intersection of all
      // secondary files.
      int secondaryCount = 0;

      I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<String, Pattern>());

      // The intersection starts as the first secondary file. Units missing from any later
      // secondary file are marked and then purged.
      I18nFile intersectTM = new I18nFile("update", I18ntool.secondaryFilename[0], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);

      secondaryCount += intersectTM.size();

      for (int tmIndex=1;tmIndex<I18ntool.secondaryFilename.length;tmIndex++) {
        I18nFile secondaryFile = new I18nFile("update", I18ntool.secondaryFilename[tmIndex], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);
        secondaryCount += secondaryFile.size();
        for (int i=intersectTM.size()-1;i>=0;i--) {
          if (!intersectTM.get(i).isPurge()) {
            if (secondaryFile.findByFull(intersectTM.get(i)) < 0) {
              intersectTM.get(i).setPurge(true);
            }
          }
        }
      }

      intersectTM.purge();

      I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.primaryFilterMap, true);

      // The intersection is sorted by target and ID before the findByTargetID lookups, and later
      // by file and target before the findByFileTARGET lookups.
      intersectTM.sortByTargetID();

      for (int i=primaryFile.size()-1;i>=0;i--) {

        // First filter: primary units without a target-and-ID counterpart in the intersection are
        // added.
        if (intersectTM.findByTargetID(primaryFile.get(i)) < 0) {
          i18nFile.add(primaryFile.get(i));
        }

      }

      intersectTM.sortByFileTarget();

      // Second filter: added units that have a file-and-target counterpart are marked and purged,
      // so a unit must miss both kinds of match to stay.
      for (int i=i18nFile.size()-1;i>=0;i--) {
        if (intersectTM.findByFileTARGET(i18nFile.get(i)) >= 0) {
          i18nFile.get(i).setPurge(true);
        }
      }

      i18nFile.purge();

      i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());

      outf.printf(" Input\r\n");
      // Primary is the full primary size here, and Intersect is the size after purging.
      outf.printf("   Primary      %,10d units\r\n", primaryFile.size());
      outf.printf("   Secondary    %,10d units\r\n", secondaryCount);
      outf.printf("   Intersect    %,10d units\r\n", intersectTM.size());
      outf.printf("\r\n");
      outf.printf(" Output\r\n");
      outf.printf("   Data         %,10d units\r\n", i18nFile.size());

      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("getLUA")) {

      // getLUA reports the latest LUA timestamp among the primary units. Parsing uses the English
      // FULL date-time format in the default zone, and the result is formatted in GMT.
      TimeZone tz = TimeZone.getTimeZone("GMT");
      DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.ENGLISH);

      if (I18ntool.primaryFilename==null)
        throw new I18ntoolException(-1, "-primary needs to be specified.");

      I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, MatchingMethod.TARGET, I18ntool.primaryFilterMap, true);

      Date dt;
      long theLatestTime = 0;

      for (int i=primaryFile.size()-1;i>=0;i--) {

        TranslationUnit iTU = primaryFile.get(i);

        try {
          dt = df.parse(iTU.getLUA());
          if (theLatestTime < dt.getTime()) theLatestTime = dt.getTime();
        } catch (Exception e) {
          // Each unparsable LUA prints its error message to the report and is skipped.
          outf.println(e.getMessage());
        }

      }

      df.setTimeZone(tz);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      // Without any parsable LUA the time stays 0, and the zero epoch time is printed.
      outf.printf("The latest LUA = " + df.format(theLatestTime));
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());

      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("replace2target")) {

      if (I18ntool.i18nFilename==null)
        throw new I18ntoolException(-1, "-data needs to be specified.");
      if (I18ntool.primaryFilename==null)
        throw new I18ntoolException(-1, "-primary needs to be specified.");

      I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, MatchingMethod.NORULESEQ, new HashMap<String, Pattern>());
      I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, MatchingMethod.NORULESEQ, I18ntool.primaryFilterMap, true);

      // replace2target: the old target becomes the reference and the replace text becomes the
      // target. The replace text itself is left as it is.
      for (int i=primaryFile.size()-1;i>=0;i--) {
        TranslationUnit iTU = primaryFile.get(i);
        iTU.setReferenceText(iTU.getTargetText());
        iTU.setTargetText(iTU.getReplaceText());
        i18nFile.add(iTU);
      }

      i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());
      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("reference2target")) {

      if (I18ntool.i18nFilename==null)
        throw new I18ntoolException(-1, "-data needs to be specified.");
      if (I18ntool.primaryFilename==null)
        throw new I18ntoolException(-1, "-primary needs to be specified.");

      I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, MatchingMethod.NORULESEQ, new HashMap<String, Pattern>());
      I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, MatchingMethod.NORULESEQ, I18ntool.primaryFilterMap, true);

      // reference2target overwrites each target with the reference text; nothing else changes.
      for (int i=primaryFile.size()-1;i>=0;i--) {
        TranslationUnit iTU = primaryFile.get(i);
        iTU.setTargetText(iTU.getReferenceText());
        i18nFile.add(iTU);
      }

      i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());
      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("diff")) {

      if (I18ntool.i18nFilename==null)
        throw new I18ntoolException(-1, "-data needs to be specified.");
      if (I18ntool.primaryFilename==null)
        throw new I18ntoolException(-1, "-primary needs to be specified.");
      if (I18ntool.secondaryFilename==null)
        throw new I18ntoolException(-1, "-secondary needs to be specified.");

      // diff writes primary units that have no counterpart in the secondary files as [Added], and
      // secondary units that have no counterpart in the primary file as [Deleted], using the
      // configured matching level.
      int addedCount = 0;
      int deletedCount = 0;
      int index;

      I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<String, Pattern>());
      I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.primaryFilterMap, true);
      // An empty "extract" I18nFile collects the units of all secondary files, which
      // RemoveDuplicate then reduces at the same matching level.
      I18nFile secondaryFile = new I18nFile("extract", "", I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<String, Pattern>(), true);

      for (int tmIndex=0;tmIndex<I18ntool.secondaryFilename.length;tmIndex++) {
        I18nFile tempFile = new I18nFile("update", I18ntool.secondaryFilename[tmIndex], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);
        for (int tempIndex=0;tempIndex<tempFile.size();tempIndex++) {
          secondaryFile.add(tempFile.get(tempIndex));
        }
      }
      secondaryFile.RemoveDuplicate(I18ntool.matchingLevel[0], new HashMap<String, Pattern>());

      for (int i=primaryFile.size()-1;i>=0;i--) {
        TranslationUnit iTU = primaryFile.get(i);
        // The lookup method follows matchingLevel[0]. A level not in this chain gives -1, so every
        // primary unit would be reported as Added and every secondary unit as Deleted.
        if (I18ntool.matchingLevel[0].equals(MatchingMethod.FULL)) index = secondaryFile.findByFull(iTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.FILEID)) index = secondaryFile.findByFileID(iTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.FILESEQ)) index = secondaryFile.findByFileSEQ(iTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.FILETARGET)) index = secondaryFile.findByFileTARGET(iTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.ID)) index = secondaryFile.findByID(iTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.SEQ)) index = secondaryFile.findBySEQ(iTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.TARGET)) index = secondaryFile.findByTarget(iTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.TARGETID)) index = secondaryFile.findByTargetID(iTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.NOFILE)) index = secondaryFile.findByNoFile(iTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.NOID)) index = secondaryFile.findByNoID(iTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.NORULE)) index = secondaryFile.findByNoRule(iTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.NORULESEQ)) index = secondaryFile.findByNoRuleSeq(iTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.NOSEQ)) index = secondaryFile.findByNoSeq(iTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.NOTARGET)) index = secondaryFile.findByNoTarget(iTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.REPLACEFULL)) index = secondaryFile.findByReplaceFull(iTU);
        else index = -1;
        if (index < 0) {
          // The marker is prepended to LUB, so the existing LUB text is kept after it.
          iTU.setLUB("[Added]" + iTU.getLUB());
          i18nFile.add(iTU);
          addedCount++;
        }
      }

      // The reverse pass uses the same chain with the roles swapped.
      for (int i=0;i<secondaryFile.size();i++) {
        TranslationUnit sTU = secondaryFile.get(i);
        if (I18ntool.matchingLevel[0].equals(MatchingMethod.FULL)) index = primaryFile.findByFull(sTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.FILEID)) index = primaryFile.findByFileID(sTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.FILESEQ)) index = primaryFile.findByFileSEQ(sTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.FILETARGET)) index = primaryFile.findByFileTARGET(sTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.ID)) index = primaryFile.findByID(sTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.SEQ)) index = primaryFile.findBySEQ(sTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.TARGET)) index = primaryFile.findByTarget(sTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.TARGETID)) index = primaryFile.findByTargetID(sTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.NOFILE)) index = primaryFile.findByNoFile(sTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.NOID)) index = primaryFile.findByNoID(sTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.NORULE)) index = primaryFile.findByNoRule(sTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.NORULESEQ)) index = primaryFile.findByNoRuleSeq(sTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.NOSEQ)) index = primaryFile.findByNoSeq(sTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.NOTARGET)) index = primaryFile.findByNoTarget(sTU);
        else if (I18ntool.matchingLevel[0].equals(MatchingMethod.REPLACEFULL)) index = primaryFile.findByReplaceFull(sTU);
        else index = -1;
        if (index < 0) {
          sTU.setLUB("[Deleted]" + sTU.getLUB());
          i18nFile.add(sTU);
          deletedCount++;
        }
      }

      i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());

      outf.printf(" Added     %,10d units\r\n", addedCount);
      outf.printf(" Deleted   %,10d units\r\n", deletedCount);
      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("validate")) {

      try {

        // validate only prints width warnings. Without a primary file, each secondary file is
        // checked, using empty filter maps instead of the configured ones. With a primary file,
        // only the primary is checked, and an empty primary name checks nothing.
        if (I18ntool.primaryFilename==null) {

          if (I18ntool.secondaryFilename!=null) {

            for (int tmIndex=0;tmIndex<I18ntool.secondaryFilename.length;tmIndex++) {

              I18nFile secondaryFile = new I18nFile("update", I18ntool.secondaryFilename[tmIndex], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<String, Pattern>(), true);

              for (int i=0;i<secondaryFile.size();i++) {

                TranslationUnit sTU = secondaryFile.get(i);

                isValidWidth(sTU, true);

              }

            }

          } else throw new I18ntoolException(-1, "-primary/-secondary needs to be specified.");

        } else {

          if (I18ntool.primaryFilename.length() > 0) {

            I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<String, Pattern>(), true);

            for (int i=primaryFile.size()-1;i>=0;i--) {

              TranslationUnit pTU = primaryFile.get(i);

              isValidWidth(pTU, true);

            }

          }

        }

      } catch (Exception e) {
       throw new I18ntoolException(-1, e.getMessage());
      }

    }

    else if (I18ntool.command.equalsIgnoreCase("diffcopy")) {

      // secondaryIndex ends as the last secondary entry that is a directory, which is the tree to
      // compare with. Secondary entries that are files are loaded as I18nFile, and their unit file
      // names fill the ExistFile field.
      int secondaryIndex = -1;

      outf.printf("\r\n");

      if (I18ntool.primaryFilename==null || I18ntool.secondaryFilename==null || I18ntool.i18nFilename==null) {

        throw new I18ntoolException(-1, "-data/-primary/-secondary needs to be specified.");

      } else {

        for (int tmIndex=0;tmIndex<I18ntool.secondaryFilename.length;tmIndex++) {

          File inf = new File(I18ntool.secondaryFilename[tmIndex]);

          if (inf.isDirectory()) secondaryIndex = tmIndex;
          if (inf.isFile()) {

            I18nFile secondaryFile = new I18nFile("update", I18ntool.secondaryFilename[tmIndex], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);

            String filename;

            for (int i=0;i<secondaryFile.size();i++) {

              TranslationUnit tu = secondaryFile.get(i);

              // Normalizes a unit file name to the key used by differentialCopy: upper-case, no
              // leading separator, and the data path plus one separator removed. With data path
              // "out", "out/a/b.txt" becomes "A/B.TXT".
              filename = tu.getFilename().toUpperCase().replaceFirst("^[\\\\/]", "").replaceFirst(Pattern.quote(I18ntool.i18nFilename.toUpperCase()) + "[\\\\/]?", "");
              if (!ExistFile.containsKey(filename)) ExistFile.put(filename, 1);

            }

          }

        }

        // The walk starts at the primary root and fills the counters printed below.
        differentialCopy(I18ntool.primaryFilename, secondaryIndex);

        outf.printf("\r\n");
        outf.printf("Added   %,10d files\r\n", countNew);
        outf.printf("Updated %,10d files\r\n", countUpdated);
        outf.printf("Skipped %,10d files\r\n", countSkipped);
        outf.printf("\r\n");
        outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
        outf.printf("\r\n");
        outf.printf(I18ntool.getMemoryInfo());
        outf.printf("\r\n");

      }

    }

    else if (I18ntool.command.equalsIgnoreCase("MD5")) {

      outf.printf("\r\n");

      if (I18ntool.primaryFilename==null) throw new I18ntoolException(-1, "-primary");
      else {

        // Without a secondary option, the default filter selects .i18n files; otherwise the first
        // secondary value is used as the regular expression.
        if (I18ntool.secondaryFilename==null) generateMD5(I18ntool.primaryFilename, "\\.i18n$");
        else generateMD5(I18ntool.primaryFilename, I18ntool.secondaryFilename[0]);

      }

      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("revert")) {

      if (I18ntool.i18nFilename==null)
        throw new I18ntoolException(-1, "-data needs to be specified");
      if (I18ntool.primaryFilename==null && I18ntool.secondaryFilename==null)
        throw new I18ntoolException(-1, "-primary/-secondary needs to be specified.");

      int primaryCount = 0;
      int secondaryCount = 0;

      // revert reloads all units and resets their translation data. The replace text is set to the
      // target text, the status to UNKNOWN at 0 percent, and the reference, memo, IParam, LUB, PMF
      // key and TM are cleared.
      I18nFile i18nFile = new I18nFile("extract", I18ntool.i18nFilename, I18ntool.i18nXSLT[0], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], new HashMap<String, Pattern>());

      if (I18ntool.primaryFilename != null && I18ntool.primaryFilename.length() > 0) {
        I18nFile primaryFile = new I18nFile("update", I18ntool.primaryFilename, I18ntool.i18nXSLT[1], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.primaryFilterMap, true);
        for (int i=primaryFile.size()-1;i>=0;i--) {
          i18nFile.add(primaryFile.get(i));
        }
        primaryCount = primaryFile.size();
      }

      if (I18ntool.secondaryFilename != null) {
        for (int tmIndex=0;tmIndex<I18ntool.secondaryFilename.length;tmIndex++) {
          I18nFile secondaryFile = new I18nFile("update", I18ntool.secondaryFilename[tmIndex], I18ntool.i18nXSLT[2], I18ntool.defaultDelimiter, I18ntool.matchingLevel[0], I18ntool.secondaryFilterMap, true);
          for (int i=0;i<secondaryFile.size();i++) {
            i18nFile.add(secondaryFile.get(i));
          }
          secondaryCount += secondaryFile.size();
        }
      }

      // The reset covers every unit, primary and secondary alike, after all have been added.
      for (int i=0;i<i18nFile.size();i++) {
        i18nFile.get(i).setReplaceText(i18nFile.get(i).getTargetText());
        i18nFile.get(i).setStatus(new TranslationUnitStatus(TranslationUnitStatus.STATUS.UNKNOWN, MatchingMethod.UNKNOWN, 0));
        i18nFile.get(i).setReferenceText("");
        i18nFile.get(i).setMemoText("");
        i18nFile.get(i).setIParam("");
        i18nFile.get(i).setLUB("");
        i18nFile.get(i).setPMFkey("");
        i18nFile.get(i).setTM("");
      }

      i18nFile.close(I18ntool.matchingLevel[0], I18ntool.dataFilterMap);

      outf.printf("\r\n");
      outf.printf("Elapsed time = %,d ms\r\n", System.currentTimeMillis() - I18ntool.startuptime);
      outf.printf("\r\n");
      outf.printf(I18ntool.getMemoryInfo());

      outf.printf(" Input\r\n");
      outf.printf("   Primary      %,10d units\r\n", primaryCount);
      outf.printf("   Secondary    %,10d units\r\n", secondaryCount);
      outf.printf("\r\n");
      outf.printf(" Output\r\n");
      outf.printf("   Data         %,10d units\r\n", i18nFile.size());

      outf.printf("\r\n");

    }

    else if (I18ntool.command.equalsIgnoreCase("AnalyzeTextmap")) {

      outf.printf("\r\n");

      // AnalyzeTextmap reads the serialized map textmap.dat from the working directory. For each
      // text-table key that has an ID, it prints the file, the ID and a four-character PUID.
      int MAPFORMAT = 10;
      final int MAXSMALLID = (1 << 6) - 1;
      final int MAXMIDID = (1 << 12) - 1;

      boolean m_bModified = false;

      int m_nNextSmallId	= 1;
      int m_nNextMidId	= 64;
      int m_nNextBigId	= 4096;
      ArrayList<String> m_aTextTable = new ArrayList<String>();
      HashMap<String, Integer> m_aHash = new HashMap<String, Integer>();

      String sFile = "textmap.dat";

      try {

        // The objects must be read in the order they were written: format number, three next-ID
        // counters, the text table and the hash.
        InputStream fis = new FileInputStream(sFile);
        ObjectInputStream o = new ObjectInputStream(fis);

        // Read map format
        int nMapFormat = ((Integer)o.readObject()).intValue();
        if (nMapFormat != MAPFORMAT) {
          outf.printf(String.format("Map format mismatch. Expected %d, found %d", MAPFORMAT, nMapFormat));
          fis.close();
        }

        // Read the next IDs
        m_nNextSmallId = ((Integer)o.readObject()).intValue();
        m_nNextMidId = ((Integer)o.readObject()).intValue();
        m_nNextBigId = ((Integer)o.readObject()).intValue();

        // Read the text table
        m_aTextTable = (ArrayList<String>)o.readObject();

        // Read the hash
        m_aHash = (HashMap<String, Integer>)o.readObject();

        o.close();
        fis.close();

      } catch (FileNotFoundException e) {
        // A missing map file ends the command with an I18ntoolException.
        throw new I18ntoolException(-1, "Text map " + sFile + " not foun.");
      } catch (Exception e) {
        // Any other read failure prints the stack trace and ends the command.
        e.printStackTrace();
        throw new I18ntoolException(-1, "-primary");
      }

      outf.println("MAPFORMAT   : " + MAPFORMAT);
      outf.println("NextSmallId : " + m_nNextSmallId);
      outf.println("NextMidId   : " + m_nNextMidId);
      outf.println("NextBigId   : " + m_nNextBigId);

      int i;
      String s;

      i = 0;
      while (i < m_aTextTable.size()) {
        // Keys without an entry in the hash are skipped.
        String key = m_aTextTable.get(i);
        Integer id = m_aHash.get(key);
        if (id != null) {
          // Each key must contain a tab between its file and ID parts, since FILEID[1] is read.
          String[] FILEID = key.split("\t");
          outf.println();
          outf.println("FILE : " + FILEID[0]);
          outf.println("ID   : " + FILEID[1]);
          char[] tab = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F','G','H','I','J','K','L','M',
            'N','O','P','Q','R','S','T','U','V','W','X','Y','Z','a','b','c','d','e','f','g','h','i','j','k','_','m',
            'n','o','p','q','r','s','t','u','v','w','x','y','z','+','=' };
          // encode the id as a 4-character PUID, 6 bits per character
          int k = id & 0x00ffffff;
          // Four 6-bit characters hold 24 bits, which matches the 0x00ffffff mask. Characters are
          // filled from the right: each step indexes the table with the low 6 bits and then shifts
          // right by 6, stopping once nothing remains, so unused leading places stay '0'. For id
          // 65 the steps give tab[1] and then tab[1], i.e. "0011".
          char[] out = {'0','0','0','0'};
          for (int j=3;j>=0;j--) {
            out[j] = tab[(k & 0x3f)];
            k = (k >> 6) & 0x03ffff;
            if (k == 0) break;
          }
          s = String.valueOf(out, 0, 4);
          outf.println("PUID : " + s + " / " + id);
        }
        i ++;
      }

    }

    else throw new I18ntoolException(-1, "Unknown command was specified.", "-command " + I18ntool.command);

    // outf is closed here only after a branch finishes without throwing, and closing flushes the
    // buffered report to its destination.
    outf.close();

    // When a report file is used, it is read back as UTF-8 and echoed line by line to
    // I18ntool.systemout, so the console shows the same report.
    if (I18ntool.reportFilename.length() > 0) {
      try {
        BufferedReader inf = new BufferedReader(new InputStreamReader(new FileInputStream(I18ntool.reportFilename), "UTF-8"));
        String s = "";
        while ((s = inf.readLine())!=null) {
          I18ntool.systemout.println(s);
        }
        inf.close();
      } catch (Exception e) {
        throw new I18ntoolException(-1, e.getMessage());
      }
    }

  }
}
