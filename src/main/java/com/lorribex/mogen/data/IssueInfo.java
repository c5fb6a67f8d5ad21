/*
 * One magazine issue with a name, url, icon address and a book list. The book list starts empty so
 * it can be filled in place. setInfos_book swaps the list object, so a reference taken earlier
 * keeps pointing at the old list.
 */
package com.lorribex.mogen.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 杂志的一期：书列表由GridDialogThread按url载入
 */
public class IssueInfo {

	private String name;
	private String url;
	private String iconurl;
	private String num;
	private List<BookInfo> infos_book = new ArrayList<BookInfo>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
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

	public List<BookInfo> getInfos_book() {
		return infos_book;
	}

	public void setInfos_book(List<BookInfo> infos_book) {
		this.infos_book = infos_book;
	}
}
