/*
 * Stand-in for the MT client library (com.ca.g11n.mt) and its remote engines, which no registry
 * serves. It translates locally with the glossary files named by the "dictionary" parameter.
 */
package com.ca.g11n.mt;

public enum Language {
	JAPANESE, FRENCH, GERMAN, ITALIAN, SPANISH, B_PORTUGUESE, T_CHINSE, S_CHINESE, KOREAN, DUTCH
}
