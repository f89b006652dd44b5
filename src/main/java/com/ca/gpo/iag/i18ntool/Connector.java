/*
 * Maps a matching-method name, as a string, to the MatchingMethod enum used elsewhere in the tool.
 * Names are compared case-insensitively against the Constants strings, and some alias names map
 * onto the same enum value as a main name.
 */
package com.ca.gpo.iag.i18ntool;

public class Connector {
    //convert the string to MatchingMethod
    public static MatchingMethod convertMatchingMethod(String m) {
        // A null or empty name returns UNKNOWN instead of throwing, and so does any name that
        // matches none of the checks below.
        if (m == null || m.length() == 0) return MatchingMethod.UNKNOWN;

        // Each test returns on the first match; the Constants values are all distinct, so the
        // order of these checks does not change the result.
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_FULL)) {
            return MatchingMethod.FULL;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_FILEID)) {
            return MatchingMethod.FILEID;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_FILE)) {
            return MatchingMethod.FILE;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_FILESEQ)) {
            return MatchingMethod.FILESEQ;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_FILETARGET)) {
            return MatchingMethod.FILETARGET;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_ID)) {
            return MatchingMethod.ID;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_SEQ)) {
            return MatchingMethod.SEQ;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_TARGET)) {
            return MatchingMethod.TARGET;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_CROSSTARGET)) {
            return MatchingMethod.CROSSTARGET;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_TARGETID)) {
            return MatchingMethod.TARGETID;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_NOFILE)) {
            return MatchingMethod.NOFILE;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_NOID)) {
            return MatchingMethod.NOID;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_NORULE)) {
            return MatchingMethod.NORULE;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_NORULESEQ)) {
            return MatchingMethod.NORULESEQ;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_NOSEQ)) {
            return MatchingMethod.NOSEQ;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_NOTARGET)) {
            return MatchingMethod.NOTARGET;
        }
        //Aliases
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_TARGETONLY)) {
            // TARGETONLY is another spelling of TARGET, so both names give the same enum value.
            return MatchingMethod.TARGET;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_NOTEXT)) {
            // NOTEXT gives the same enum value as NOTARGET.
            return MatchingMethod.NOTARGET;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_FASTTARGET)) {
            // FASTTARGET gives the same enum value as CROSSTARGET.
            return MatchingMethod.CROSSTARGET;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_ENHANCED)) {
            // ENHANCED, REPLACEFULL and CONTEXT each map to an enum value of their own, even
            // though they appear after the aliases.
            return MatchingMethod.ENHANCED;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_REPLACEFULL)) {
            return MatchingMethod.REPLACEFULL;
        }
        if (m.equalsIgnoreCase(Constants.I18NTOOL_MATCH_CONTEXT)) {
            return MatchingMethod.CONTEXT;
        }

        return MatchingMethod.UNKNOWN;
    }

}
