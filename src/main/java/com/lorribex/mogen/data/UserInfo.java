/*
 * The signed-in user, with every field stored as a string, including the balance in money. uid can
 * be set but cannot be read back through this class.
 */
package com.lorribex.mogen.data;

/**
 * 登录的用户
 */
public class UserInfo {

	private String uid;
	private String username;
	private String email;
	private String money;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}
}
