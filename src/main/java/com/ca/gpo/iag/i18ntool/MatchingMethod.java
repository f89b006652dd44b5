/*
 * Lists the matching methods, each with a short name and a strict or loose type; toString renders
 * a constant as type:name, so FULL prints as strict:full.
 */
package com.ca.gpo.iag.i18ntool;

public enum MatchingMethod {
	FULL("full","strict"),
	FILE("file","strict"),
	FILEID("fileid","strict"),
	FILESEQ("fileseq","strict"),
	FILETARGET("filetarget","strict"),
	ID("id","strict"),
	SEQ("seq","strict"),	
	TARGET("target","loose"),
	/**
	 * Shares TARGET's name and type, so both constants print as loose:target and only enum
	 * identity tells them apart.
	 */
	CROSSTARGET("target","loose"),	
	ENHANCED("enhanced","loose"),
	CONTEXT("context","strict"),
	REPLACEFULL("replacefull","strict"),
	TARGETID("targetid","strict"),
	NOFILE("nofile", "strict"),
	NOID("noid", "strict"),
	NORULE("norule", "strict"),
	NORULESEQ("noruleseq", "strict"),
	NOSEQ("noseq", "strict"),
	NOTARGET("notarget", "strict"),
	UNKNOWN("unknown", "strict");
	
	private String name;
	private String type;
	
	private MatchingMethod(String name, String type) {
		this.name=name;
		this.type=type;
	}
	
	public String toString() {
		return type + ":" + name;
	}
}
