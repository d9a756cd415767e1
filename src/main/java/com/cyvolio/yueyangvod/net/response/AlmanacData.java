/*
 * Carries three string fields of a response object, each read and written through a plain getter
 * and setter with no checks, so any of them stays null until set.
 */
package com.cyvolio.yueyangvod.net.response;

import com.cyvolio.yueyangvod.net.base.BaseNoConfoundClass;

public class AlmanacData extends BaseNoConfoundClass {

	private String beneficial; // 适宜
	private String gong_li; // 公历
	private String nong_li; // 农历

	public String getBeneficial() {
		return beneficial;
	}

	public String getGong_li() {
		return gong_li;
	}

	public String getNong_li() {
		return nong_li;
	}

	public void setBeneficial(String beneficial) {
		this.beneficial = beneficial;
	}

	public void setGong_li(String gong_li) {
		this.gong_li = gong_li;
	}

	public void setNong_li(String nong_li) {
		this.nong_li = nong_li;
	}

}
