/*
 * Maps cloud storage result codes to constants; EXCEPTION_TERMINAL is the rtn that the response
 * parsers set when a reply body fails to parse.
 */
package com.welnora.minecloud.net.cloudstorage;

public enum CloudStorageErrorCode {
	EXCEPTION_TERMINAL(-391247),
	CODE_60701(60701),
	CODE_60702(60702),
	CODE_60703(60703),
	CODE_60704(60704),
	CODE_60705(60705),
	;
	
	private int code;
	
	private CloudStorageErrorCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * True only for the five CODE_ values, never for EXCEPTION_TERMINAL.
	 */
	public static boolean isKnownCode(int code) {
		return code == CODE_60701.code
				|| code == CODE_60702.code
				|| code == CODE_60703.code
				|| code == CODE_60704.code
				|| code == CODE_60705.code
				;
	}
}
