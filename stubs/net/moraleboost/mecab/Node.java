/*
 * Replacement for the MeCab binding (net.moraleboost.mecab), which no registry serves.
 * Walks the tokens of one parse: next() gives a token's surface, feature() that token's features.
 */
package net.moraleboost.mecab;

public interface Node {
	boolean hasNext();
	String next();
	String feature();
}
