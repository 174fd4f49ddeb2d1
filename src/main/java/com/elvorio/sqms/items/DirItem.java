/*
 * A directory's name and path with its file list, initially null.
 */
package com.elvorio.sqms.items;

import java.util.ArrayList;

public class DirItem
{
	public String dirname = "";
	public String dirpath = "";
	public ArrayList<FileItem> files;
}
