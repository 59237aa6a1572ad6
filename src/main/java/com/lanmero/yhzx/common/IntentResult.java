/*
 * Result codes from 0x101 (257) to 0x110 (272), all distinct and clear of RESULT_OK (-1) and
 * RESULT_CANCELED (0); 0x104 has no constant.
 */
package com.lanmero.yhzx.common;

public class IntentResult {

	public static final int CITY = 0x109;

	public static final int RE_LOGIN = 0x101;

	public static final int CLOSE = 0x102;

	public static final int RE_LOAD = 0x103;

	public static final int OK = 0x105;

	public static final int CAR_OK = 0x106;

	public static final int SUBMIT = 0x107;

	public static final int REG_SUCCESS = 0x108;

	public static final int STORE = 0x110;

}
