/*
 * Holds a language name together with its regex, which is compiled once when the object is
 * constructed.
 */
package com.ca.gpo.iag.i18ntool;

import java.util.regex.Pattern;

class LanguageString {

	private String language;
	private Pattern pattern;

	public LanguageString(String lang, String languagePattern) {

		language = lang;
		// DOTALL lets . match newlines, and an invalid pattern throws PatternSyntaxException from
		// this constructor.
		pattern = Pattern.compile(languagePattern, Pattern.MULTILINE | Pattern.DOTALL);
	}

	public String getLang() {
		return language;
	}

	public Pattern getPattern() {
		return pattern;
	}
	
}
