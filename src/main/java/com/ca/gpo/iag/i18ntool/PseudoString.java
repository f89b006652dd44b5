package com.ca.gpo.iag.i18ntool;

/**
 * Holds a pseudo string for a language and rule id.
 */
class PseudoString {
	private String language;
	private String id;
	private String text;
	
	/**
	 * Constructor (to set the language, id, text).
	 * @param l language
	 * @param i id
	 * @param p text
	 */
	public PseudoString(String l, String i, String p){
		// l is the child element's tag name, and i is its parent rule's id.
		language=l;
		id=i;
		text=p;
	}
	
	public String getLang(){
		return language;
	}
	public String getID(){
		return id;
	}
	public String getText(){
		return text;
	}
}
