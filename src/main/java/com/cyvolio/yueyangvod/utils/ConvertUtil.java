package com.cyvolio.yueyangvod.utils;

import java.io.UnsupportedEncodingException;

/**
 * URL text for players and DLNA renderers, which take no spaces or non-ASCII characters.
 */
public class ConvertUtil {

	private static final String KEEP_CHARS = ";/?:@&=+$,-_.!~*'()#%[]";

	/**
	 * Percent-encodes, as UTF-8, every character that is neither a letter, a digit nor one of
	 * the URL's own delimiters; "%" stays as it is, so an encoded URL is not encoded twice.
	 */
	public static String toDlnaURLEncoded(String url) {
		if (url == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || KEEP_CHARS.indexOf(c) >= 0) {
				sb.append(c);
				continue;
			}
			int end = i + 1;
			if (Character.isHighSurrogate(c) && end < url.length()) {
				end++;
			}
			try {
				for (byte b : url.substring(i, end).getBytes("UTF-8")) {
					sb.append('%').append(String.format("%02X", b & 0xff));
				}
			} catch (UnsupportedEncodingException e) {
				sb.append(c);
			}
			i = end - 1;
		}
		return sb.toString();
	}
}
