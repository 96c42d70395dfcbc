package com.syvolor.odin.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLUTF8Encoder
{
	/**
	 * Encodes a form value (application/x-www-form-urlencoded) from its UTF-8 bytes, e.g. "a b&c"
	 * gives "a+b%26c".
	 */
	public static String encode(String s) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(s, "UTF-8");
	}
}
