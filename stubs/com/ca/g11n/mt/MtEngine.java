/*
 * Stand-in for the MT client library (com.ca.g11n.mt) and its remote engines, which no registry
 * serves. It translates locally with the glossary files named by the "dictionary" parameter.
 */
package com.ca.g11n.mt;

public class MtEngine {
	final MtEngineType type;
	final Language language;

	private MtEngine(MtEngineType type, Language language) {
		this.type = type;
		this.language = language;
	}

	public static MtEngine fromMtEngineTypeAndLanguage(MtEngineType type, Language language) {
		return new MtEngine(type, language);
	}
}
