/*
 * Each of the 16 digest bytes becomes two hex digits, giving a 32-character string; any exception
 * returns an empty string instead.
 */
package org.selrivo;

import java.security.MessageDigest;

public final class MD5Util
{
	private MD5Util() {}

	// upper-case hex MD5 of the UTF-8 bytes (null is taken as "")
	public static String MD5(String s)
	{
		try
		{
			byte[] d = MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02X", b & 0xff));
			return sb.toString();
		} catch (Exception e)
		{
			return "";
		}
	}
}
