/*
 * A Java-serializable pair of string key and value.
 */
package com.elvorio.sqms.items;

import java.io.Serializable;

public class KeyValueInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String key = "";
	public String value = "";
}
