/*
 * Turns an English string into its translated text.
 */
package com.obladex.uwk;

public interface Translator
{
	public String translate(String english);
}
