/*
 * Mutable holder for one book, filled field by field through setters. Every field is a String that
 * stays null until set, including price, page count and download percent, so callers parse numbers
 * themselves. The same type fills the catalogue lists in Constants, the lists inside BookTypeInfo
 * and IssueInfo, and Constants.Info_ShiYue.
 */
package com.lorribex.mogen.data;

/**
 * 一本书：目录中的信息和书架上的下载进度
 */
public class BookInfo {

	private String id;
	private String name;
	private String iconurl;
	private String description;
	private String type;
	private String price;
	/**
	 * Kept as text, while DownloadBook takes the page count as an int, so it has to be parsed
	 * before a download starts.
	 */
	private String pagenum;
	private String iconpath;
	private String downpercent;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconurl() {
		return iconurl;
	}

	public void setIconurl(String iconurl) {
		this.iconurl = iconurl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPagenum() {
		return pagenum;
	}

	public void setPagenum(String pagenum) {
		this.pagenum = pagenum;
	}

	public String getIconpath() {
		return iconpath;
	}

	public void setIconpath(String iconpath) {
		this.iconpath = iconpath;
	}

	public String getDownpercent() {
		return downpercent;
	}

	public void setDownpercent(String downpercent) {
		this.downpercent = downpercent;
	}
}
