package com.lanmero.yhzx.launch.resp;

/**
 * One entry of the server's configuration: a name and its value.
 */
public class LaunchResp {

	private String name;
	private String val;

	public String getName() {
		return name;
	}

	public String getVal() {
		return val;
	}
}
