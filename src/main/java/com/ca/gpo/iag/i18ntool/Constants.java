/*
 * Holds the fixed strings the tool compares against: the default text delimiter and the accepted
 * matching-method names. Connector.convertMatchingMethod compares a user-supplied name with these
 * values, ignoring case, to pick a MatchingMethod.
 */
package com.ca.gpo.iag.i18ntool;

public class Constants {
	/**
	 * Default delimiter text; Align passes I18ntool.defaultDelimiter to each I18nFile it builds.
	 */
	final public static String I18NTOOL_DEFAULT_DELIMITER = "--- end of string ---";
	final public static String I18NTOOL_MATCH_FULL = "FULL";
	final public static String I18NTOOL_MATCH_FILE = "FILE";
	final public static String I18NTOOL_MATCH_FILEID = "FILEID";
	final public static String I18NTOOL_MATCH_FILESEQ = "FILESEQ";
	final public static String I18NTOOL_MATCH_FILETARGET = "FILETARGET";
	final public static String I18NTOOL_MATCH_ID = "ID";
	final public static String I18NTOOL_MATCH_SEQ = "SEQ";
	final public static String I18NTOOL_MATCH_TARGET = "TARGET";
	final public static String I18NTOOL_MATCH_CROSSTARGET = "CROSSTARGET";
	/**
	 * An alias name; Connector maps it to CROSSTARGET.
	 */
	final public static String I18NTOOL_MATCH_FASTTARGET = "FASTTARGET";
	final public static String I18NTOOL_MATCH_ENHANCED = "ENHANCED";
	final public static String I18NTOOL_MATCH_CONTEXT = "CONTEXT";
	final public static String I18NTOOL_MATCH_TARGETID = "TARGETID";
	/**
	 * An alias name; Connector maps it to TARGET.
	 */
	final public static String I18NTOOL_MATCH_TARGETONLY = "TARGETONLY";
	final public static String I18NTOOL_MATCH_NOFILE = "NOFILE";
	final public static String I18NTOOL_MATCH_NOID = "NOID";
	final public static String I18NTOOL_MATCH_NORULE = "NORULE";
	final public static String I18NTOOL_MATCH_NORULESEQ = "NORULESEQ";
	final public static String I18NTOOL_MATCH_NOSEQ = "NOSEQ";
	final public static String I18NTOOL_MATCH_NOTARGET = "NOTARGET";
	/**
	 * An alias name; Connector maps it to NOTARGET.
	 */
	final public static String I18NTOOL_MATCH_NOTEXT = "NOTEXT";
    final public static String I18NTOOL_MATCH_REPLACEFULL = "REPLACEFULL";
}
