/*
 * Replacement for the MeCab binding (net.moraleboost.mecab), which no registry serves.
 * Only the members that i18ntool calls; the analysis is done by Kuromoji (see impl.StandardTagger).
 */
package net.moraleboost.mecab;

public interface Tagger {
	Node parse(String text);
	void close();
}
