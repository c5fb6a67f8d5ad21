/*
 * Holds one list of bookmark strings; the list is null until setMark is called.
 */
package com.lorribex.mogen.data;

import java.util.List;

/**
 * 书架上一本书的书签列表
 */
public class ShuJia_Bendi_Info {

	private List<String> mark;

	public List<String> getMark() {
		return mark;
	}

	public void setMark(List<String> mark) {
		this.mark = mark;
	}
}
