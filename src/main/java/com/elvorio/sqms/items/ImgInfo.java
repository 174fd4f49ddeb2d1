/*
 * Pairs an image's local path with its URL; Java-serializable.
 */
package com.elvorio.sqms.items;

import java.io.Serializable;

public class ImgInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String filePath = "";
	public String fileUrl = "";
}
