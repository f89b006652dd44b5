/*
 * Wraps a regular expression compiled with DOTALL and MULTILINE, so "." matches line breaks and
 * "^" and "$" match at every line.
 */
package com.ca.gpo.iag.i18ntool;

import java.util.regex.Pattern;

class ValidationRule {
	private Pattern regExp;
	
	public ValidationRule(String regExp) {
		this.regExp = Pattern.compile(regExp, Pattern.DOTALL | Pattern.MULTILINE);
	}
	
	public Pattern getPattern() {
		return this.regExp;
	}
}
