/*
 * Replacement for the MeCab binding (net.moraleboost.mecab), which no registry serves.
 * Hands the morphological analysis on to Kuromoji's IPADIC tokenizer. A known word's feature
 * string has the nine IPADIC fields (reading in katakana in field 8); an unknown word's has only
 * the first seven. Whitespace tokens are skipped. The charset and argument are not needed.
 */
package net.moraleboost.mecab.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.atilika.kuromoji.ipadic.Token;
import com.atilika.kuromoji.ipadic.Tokenizer;

import net.moraleboost.mecab.Node;
import net.moraleboost.mecab.Tagger;

public class StandardTagger implements Tagger {

	private static Tokenizer tokenizer = null;

	public StandardTagger(String dicCharset, String arg) {
		synchronized (StandardTagger.class) {
			// The dictionary is loaded once and shared by every tagger.
			if (tokenizer == null) {
				tokenizer = new Tokenizer();
			}
		}
	}

	public Node parse(String text) {
		List<Token> tokens = new ArrayList<Token>();
		for (Token token : tokenizer.tokenize(text)) {
			if (!token.getSurface().trim().isEmpty()) {
				tokens.add(token);
			}
		}
		final Iterator<Token> it = tokens.iterator();
		return new Node() {
			private Token current = null;

			public boolean hasNext() {
				return it.hasNext();
			}

			public String next() {
				current = it.next();
				return current.getSurface();
			}

			public String feature() {
				String[] features = current.getAllFeaturesArray();
				if (!current.isKnown() && features.length > 7) {
					features = Arrays.copyOf(features, 7);
				}
				return String.join(",", features);
			}
		};
	}

	public void close() {
	}
}
