package com.ca.gpo.iag.i18ntool;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.regex.Pattern;

class Maintenance {

	PrintWriter outf = null;
	long tempTime;
	int errorWidth = 0;
	/**
	 * Four rows (unit count, unit repetitions, word count, word repetitions) of 25 columns each.
	 * Columns 0-12 are the S_ leverage statuses and 13-24 the L_ linguist statuses, so a status
	 * past index 24 needs every row widened.
	 */
	int[][] countTM = new int[][]{new int[25], new int[25], new int[25], new int[25]};
	/**
	 * Row indexes into countTM; the _R rows keep repetitions apart from first occurrences.
	 */
	static int S_UNIT = 0, S_UNIT_R = 1, S_WC = 2, S_WC_R = 3;
	static int S_NEW = 0, S_FUZZY = 1, S_FUZZY95 = 2, S_FUZZY90 = 3, S_FUZZY85 = 4, S_FUZZY80 = 5, S_FUZZY75 = 6, S_FUZZY70 = 7, S_FUZZY01 = 8;
	static int S_PERFECT = 9, S_SAME = 10, S_MERGED = 11, S_UNKNOWN = 12;
	static int L_SIGNED = 13, L_PERFECT = 14, L_100LFR = 15, L_TREV = 16, L_nnLFR = 17, L_nnREV = 18, L_70REV = 19, L_01REV = 20, L_MTED = 21, L_BLANK = 22, L_UNTRANS = 23, L_UNKNOWN = 24;
	/**
	 * Matches "width=" at the start or after whitespace, in any case. Group 1 is the number and
	 * group 2 an optional ",byte" or ",char", e.g. "Width= 40,char" gives "40" and ",char".
	 */
	Pattern regexpWidth = Pattern.compile("(?i)(?:^|\\s)width=\\s*?(\\d+)(,byte|,char)?");
	/**
	 * Group 1 is everything after "encoding=" up to the next whitespace.
	 */
	Pattern regexpEncoding = Pattern.compile("(?i)(?:^|\\s)encoding=(\\S+)");
	/**
	 * Group 1 is the text between the double quotes and may be empty.
	 */
	Pattern regexpPadding = Pattern.compile("(?i)(?:^|\\s)padding=\"([^\"]*?)\"");
	/**
	 * Group 1 is the slash-free text after the second slash and its space, up to the end of input,
	 * e.g. "I18NTOOL vA/B/ memo" gives "memo".
	 */
	Pattern regexpTMname = Pattern.compile("(?i)i18ntool v[^/]+?/[^/]+?/ ([^/]+?)$");
	int countNew = 0, countUpdated = 0, countSkipped = 0;
	HashMap<String,Integer> ExistFile = new HashMap<String, Integer>(1000);

	public void clearMatrix () {
		// Every row has the length of the S_UNIT row (25), so one index clears all four.
		for (int i=0; i<countTM[S_UNIT].length; i++) {
			countTM[S_UNIT][i] = 0;
			countTM[S_UNIT_R][i] = 0;
			countTM[S_WC][i] = 0;
			countTM[S_WC_R][i] = 0;
		}
	}

	// Prints the word count summary; the detail sections only for the "analyze" command.
	public void printMatrix () {
		// Lines end in an explicit CRLF on every platform. outf starts as null and must be set
		// before this is called, and I18ntool.command must be non-null.
		outf.printf("\r\n");
		if (I18ntool.command.equalsIgnoreCase("analyze")) {
			outf.printf("WORD COUNT REPORT : \r\n\r\n");
			outf.printf("  SUMMARY :\r\n\r\n");
		} else outf.printf("SUMMARY :\r\n\r\n");
		outf.printf("    Linguist Status :\r\n");
		outf.printf("                           NO REPETITION        REPETITION        WORD COUNT\r\n");
		outf.printf("      ------------------------------------------------------------------------\r\n");
		outf.printf("          Signed Off :                                     %,11d words\r\n", countTM[S_WC][L_SIGNED]+countTM[S_WC_R][L_SIGNED]);
		outf.printf("          100%% Match :                                     %,11d words\r\n", countTM[S_WC][L_PERFECT]+countTM[S_WC_R][L_PERFECT]);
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
		// Others gathers the linguist columns that have no summary row of their own. L_nnREV is
		// left out here and counted in TOTAL instead.
		outf.printf("              Others :                                     %,11d words\r\n", 
			countTM[S_WC][L_TREV]+countTM[S_WC][L_100LFR]+countTM[S_WC][L_nnLFR]+countTM[S_WC][L_MTED]+countTM[S_WC][L_BLANK]+countTM[S_WC][L_UNKNOWN]
			+ countTM[S_WC_R][L_TREV]+countTM[S_WC_R][L_100LFR]+countTM[S_WC_R][L_nnLFR]+countTM[S_WC_R][L_MTED]+countTM[S_WC_R][L_BLANK]+countTM[S_WC_R][L_UNKNOWN]);
		outf.printf("      ========================================================================\r\n");
		// The first two columns count fuzzy words through L_nnREV, not L_70REV or L_01REV. The
		// word-count column sums every linguist column except those two, so the fuzzy rows above
		// are not added in twice.
		outf.printf("               TOTAL : %,11d words %,11d words %,11d words\r\n", 
			(countTM[S_WC][L_nnREV]+countTM[S_WC][L_UNTRANS]),
			(countTM[S_WC_R][L_nnREV]+countTM[S_WC_R][L_UNTRANS]),
			(countTM[S_WC][L_SIGNED]+countTM[S_WC][L_PERFECT]+countTM[S_WC][L_TREV]+countTM[S_WC][L_100LFR]+countTM[S_WC][L_nnLFR]+countTM[S_WC][L_nnREV]+countTM[S_WC][L_MTED]+countTM[S_WC][L_BLANK]+countTM[S_WC][L_UNTRANS]+countTM[S_WC][L_UNKNOWN]
			+ countTM[S_WC_R][L_SIGNED]+countTM[S_WC_R][L_PERFECT]+countTM[S_WC_R][L_TREV]+countTM[S_WC_R][L_100LFR]+countTM[S_WC_R][L_nnLFR]+countTM[S_WC_R][L_nnREV]+countTM[S_WC_R][L_MTED]+countTM[S_WC_R][L_BLANK]+countTM[S_WC_R][L_UNTRANS]+countTM[S_WC_R][L_UNKNOWN]));
		if (I18ntool.command.equalsIgnoreCase("analyze")) {
			outf.printf("\r\n");
			outf.printf("  DETAIL :\r\n\r\n");
			outf.printf("    Leverage Status :\r\n");
			outf.printf("                                          TRANSLATION UNIT        WORD COUNT\r\n");
			outf.printf("      ------------------------------------------------------------------------\r\n");
			// Leverage detail rows read only the S_UNIT and S_WC rows, so repetitions appear only
			// in the line below and in the W/ total.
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
			// Repetitions are listed for S_FUZZY and S_NEW only; repeated words of other leverage
			// columns are counted only in the W/ total.
			outf.printf("         REPETITIONS IN New and Fuzzies :                  %s words\r\n", 
				String.format("%,11d", (countTM[S_WC_R][S_FUZZY]+countTM[S_WC_R][S_NEW])));
			outf.printf("      ========================================================================\r\n");
			// Only S_FUZZY stands for fuzzy matches in both leverage totals. The banded columns
			// S_FUZZY95 to S_FUZZY01 are shown as detail rows but left out of these sums.
			outf.printf("       Lv. Status TOTAL W/O REPETITIONS : %s units %s words\r\n", 
				String.format("%,10d", (countTM[S_UNIT][S_PERFECT]+countTM[S_UNIT][S_FUZZY]+countTM[S_UNIT][S_SAME]+countTM[S_UNIT][S_MERGED]+countTM[S_UNIT][S_NEW]+countTM[S_UNIT][S_UNKNOWN])),
				String.format("%,11d", (countTM[S_WC][S_PERFECT]+countTM[S_WC][S_FUZZY]+countTM[S_WC][S_SAME]+countTM[S_WC][S_MERGED]+countTM[S_WC][S_NEW]+countTM[S_WC][S_UNKNOWN])));
			outf.printf("        Lv. Status TOTAL W/ REPETITIONS : %s units %s words\r\n", 
				String.format("%,10d", (countTM[S_UNIT][S_PERFECT]+countTM[S_UNIT][S_FUZZY]+countTM[S_UNIT][S_SAME]+countTM[S_UNIT][S_MERGED]+countTM[S_UNIT][S_NEW]+countTM[S_UNIT][S_UNKNOWN]
					+countTM[S_UNIT_R][S_PERFECT]+countTM[S_UNIT_R][S_FUZZY]+countTM[S_UNIT_R][S_SAME]+countTM[S_UNIT_R][S_MERGED]+countTM[S_UNIT_R][S_NEW]+countTM[S_UNIT_R][S_UNKNOWN])),
				String.format("%,11d", (countTM[S_WC][S_PERFECT]+countTM[S_WC][S_FUZZY]+countTM[S_WC][S_SAME]+countTM[S_WC][S_MERGED]+countTM[S_WC][S_NEW]+countTM[S_WC][S_UNKNOWN]
					+countTM[S_WC_R][S_PERFECT]+countTM[S_WC_R][S_FUZZY]+countTM[S_WC_R][S_SAME]+countTM[S_WC_R][S_MERGED]+countTM[S_WC_R][S_NEW]+countTM[S_WC_R][S_UNKNOWN])));
			outf.printf("\r\n");
			outf.printf("    Linguist Status :\r\n");
			outf.printf("                                          TRANSLATION UNIT        WORD COUNT\r\n");
			outf.printf("      ------------------------------------------------------------------------\r\n");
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
			outf.printf("                  Linguist Status TOTAL : %s units %s words\r\n"
				, String.format("%,10d", countTM[S_UNIT][L_SIGNED]+countTM[S_UNIT][L_PERFECT]+countTM[S_UNIT][L_TREV]+countTM[S_UNIT][L_100LFR]+countTM[S_UNIT][L_nnLFR]+countTM[S_UNIT][L_nnREV]+countTM[S_UNIT][L_MTED]+countTM[S_UNIT][L_BLANK]+countTM[S_UNIT][L_UNTRANS]+countTM[S_UNIT][L_UNKNOWN]
						+countTM[S_UNIT_R][L_SIGNED]+countTM[S_UNIT_R][L_PERFECT]+countTM[S_UNIT_R][L_TREV]+countTM[S_UNIT_R][L_100LFR]+countTM[S_UNIT_R][L_nnLFR]+countTM[S_UNIT_R][L_nnREV]+countTM[S_UNIT_R][L_MTED]+countTM[S_UNIT_R][L_BLANK]+countTM[S_UNIT_R][L_UNTRANS]+countTM[S_UNIT_R][L_UNKNOWN])
				, String.format("%,11d", countTM[S_WC][L_SIGNED]+countTM[S_WC][L_PERFECT]+countTM[S_WC][L_TREV]+countTM[S_WC][L_100LFR]+countTM[S_WC][L_nnLFR]+countTM[S_WC][L_nnREV]+countTM[S_WC][L_MTED]+countTM[S_WC][L_BLANK]+countTM[S_WC][L_UNTRANS]+countTM[S_WC][L_UNKNOWN]
						+countTM[S_WC_R][L_SIGNED]+countTM[S_WC_R][L_PERFECT]+countTM[S_WC_R][L_TREV]+countTM[S_WC_R][L_100LFR]+countTM[S_WC_R][L_nnLFR]+countTM[S_WC_R][L_nnREV]+countTM[S_WC_R][L_MTED]+countTM[S_WC_R][L_BLANK]+countTM[S_WC_R][L_UNTRANS]+countTM[S_WC_R][L_UNKNOWN]));
			outf.printf("\r\n");
		}
	}
}
