/*
 * Plain holder for one chapter entry. Both fields stay null until set, and pageid is text, so
 * callers parse it before any page arithmetic.
 */
package com.lorribex.mogen.data;

/**
 * 图片书的一个章节：起始页和标题
 */
public class BookChapInfo {

	private String pageid;
	private String content;

	public String getPageid() {
		return pageid;
	}

	public void setPageid(String pageid) {
		this.pageid = pageid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
