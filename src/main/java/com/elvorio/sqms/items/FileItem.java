/*
 * One file's name and path, plus a selection flag starting false.
 */
package com.elvorio.sqms.items;

public class FileItem
{
	public String filename = "";
	public String filepath = "";
	public boolean isCheck = false;
}
