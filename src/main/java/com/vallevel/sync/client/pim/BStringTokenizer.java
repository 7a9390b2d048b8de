package com.vallevel.sync.client.pim;

import java.util.Enumeration;

/**
 * Splits text on a multi-character delimiter; a delimiter after a backslash is not treated as a
 * split.
 */
public class BStringTokenizer implements Enumeration {
	private String text; 
	private String delim;
	private int position;
	private int tokenEnd;
	private boolean handleEscapes;

	@Override
	public Object nextElement() {
		return currentToken();
	}
	
	/**
	 * ignoreDelim is not used; escapes are always handled.
	 */
	public BStringTokenizer(String a_sValue, String delim, boolean ignoreDelim) {
		text = a_sValue;
		this.delim = delim;
		position = 0;
		tokenEnd = -1;
		handleEscapes = true;
	}
	
	@Override
	public boolean hasMoreElements() {
		boolean result = true;
		// Each call moves to the next token, so hasMoreElements is not idempotent.
		if(text == null || tokenEnd >= text.length())
			result = false;//No more tokens.
		else {
			// Advance current.
			if (tokenEnd != -1)
				position = tokenEnd + delim.length();
			
			tokenEnd = text.indexOf(delim, position);
			
			if (tokenEnd == -1) {//If this is the last token
				if (position != text.length())//It is the last token. Question is if its empty.
					tokenEnd = text.length();//it's not, so token is from 'position' to end of string.
				else
					result = false;//Else, it is empty.
			} else {
				if (tokenEnd > 0 && handleEscapes) {//There is a previous char. and escapes must be handled.
					// An escaped delimiter is skipped and the search goes on after it, so the token
					// spans over it.
					while (tokenEnd > 0 && text.charAt(tokenEnd - 1) == '\\')
						tokenEnd = text.indexOf(delim, tokenEnd + delim.length());
					if (tokenEnd == -1)
						tokenEnd = text.length();
				}
			}
		}
		return result;
	}

	private String currentToken()
	{
		String result = null;
		if(text != null) {
			if (position != tokenEnd)//There is a current token.
				result = text.substring(position, tokenEnd);
		}
		return result;
	}
	
	public final String nextToken() {
		return hasMoreElements() ? currentToken() : null;
	}

	/**
	 * Walks all tokens and then rewinds, so counting resets any iteration in progress.
	 */
	public final int countTokens() {
		int nTokens = 0;
		while (hasMoreElements()) {
			++nTokens;
		}
		position = 0;
		tokenEnd = -1;
		return nTokens;
	}
	
}
