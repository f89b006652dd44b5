/*
 * Reports SAX parse problems to standard error as "source(line:column) : message" and tallies them
 * in I18ntool's shared warningCount and errorCount. Errors and fatal errors both count as errors.
 * No callback rethrows, so this handler never stops a parse itself.
 */
package com.ca.gpo.iag.i18ntool;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlErrorHandler implements ErrorHandler {

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		System.err.println("*** Warning : " + getMessage(exception));
		I18ntool.warningCount++;
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		System.err.println("*** Error : " + getMessage(exception));
		I18ntool.errorCount++;
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		System.err.println("*** Fatal : " + getMessage(exception));
		I18ntool.errorCount++;
	}
	
	private String getMessage(SAXParseException e) {
		StringBuffer s = new StringBuffer();
		// When the exception carries no system id, the rule file name stands as the source.
		s.append(e.getSystemId() == null ? I18ntool.ruleFilename : e.getSystemId()).append("(");
		s.append(e.getLineNumber()).append(":");
		s.append(e.getColumnNumber()).append(") : ");
		s.append(e.getMessage());
		return s.toString();
	}
	
}
