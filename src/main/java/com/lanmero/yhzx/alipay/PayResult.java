/*
 * Splits the answer on ';' and keeps the resultStatus and result parts, skipping memo and anything
 * else.
 */
package com.lanmero.yhzx.alipay;

/**
 * Alipay's answer, "resultStatus={..};memo={..};result={..}", read into its parts.
 */
public class PayResult {

	private String resultStatus;
	private String result;

	public PayResult(String raw) {
		for (String part : raw.split(";")) {
			if (part.startsWith("resultStatus")) {
				resultStatus = valueOf(part);
			} else if (part.startsWith("result")) {
				result = valueOf(part);
			}
		}
	}

	private static String valueOf(String part) {
		// For example, result={ok} yields ok.
		return part.substring(part.indexOf("={") + 2, part.lastIndexOf("}"));
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
