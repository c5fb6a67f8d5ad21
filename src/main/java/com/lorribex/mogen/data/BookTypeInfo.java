/*
 * One shelf category that holds issues and books in two separate lists. Both lists start empty
 * rather than null, so callers can add to them directly. The setters replace the list object
 * itself, so a list fetched earlier from a getter no longer belongs to the category afterwards.
 */
package com.lorribex.mogen.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个书架分类：杂志分类含期刊列表，其他分类含书列表
 */
public class BookTypeInfo {

	private String name;
	private String iconurl;
	private String num;
	private List<IssueInfo> infos = new ArrayList<IssueInfo>();
	private List<BookInfo> infos_book = new ArrayList<BookInfo>();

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

	public void setNum(String num) {
		this.num = num;
	}

	public List<IssueInfo> getInfos() {
		return infos;
	}

	public void setInfos(List<IssueInfo> infos) {
		this.infos = infos;
	}

	public List<BookInfo> getInfos_book() {
		return infos_book;
	}

	public void setInfos_book(List<BookInfo> infos_book) {
		this.infos_book = infos_book;
	}
}
