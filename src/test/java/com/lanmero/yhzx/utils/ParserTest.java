/*
 * Checks Parser against raw reply bodies. It reads a code 0 reply as an entity, as its data string
 * and as a list, and it keeps the code and message of a failure reply. Plain JUnit runs it with no
 * Robolectric runner, since only strings are parsed.
 */
package com.lanmero.yhzx.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanmero.api.http.ResponseInfo;
import com.lanmero.yhzx.http.RespEntity;
import com.lanmero.yhzx.launch.resp.LaunchResp;
import com.lanmero.yhzx.launch.resp.SnShopInfo;

import org.junit.Test;

import java.util.List;

public class ParserTest {

	@Test
	public void readsASuccessReply() {
		ResponseInfo<String> reply = new ResponseInfo<String>("{\"code\":0,\"msg\":\"ok\",\"data\":{\"store_id\":12}}");

		assertTrue(Parser.isSuccess(reply));
		assertEquals(12, Parser.toDataEntity(reply, SnShopInfo.class).getStore_id());
		// With String.class, data is kept as its raw JSON text and not turned into an object.
		assertEquals("{\"store_id\":12}", Parser.toRespEntity(reply, String.class).getData());
	}

	@Test
	public void aNonZeroCodeIsNoSuccessAndKeepsItsMessage() {
		ResponseInfo<String> reply = new ResponseInfo<String>("{\"code\":302,\"msg\":\"未注册\",\"data\":null}");

		assertFalse(Parser.isSuccess(reply));
		RespEntity<String> resp = Parser.toRespEntity(reply, String.class);
		assertEquals(302, resp.getCode());
		assertEquals("未注册", resp.getMsg());
		// A body that is not JSON at all also counts as no success, and the call does not throw.
		assertFalse(Parser.isSuccess(new ResponseInfo<String>("<html>502</html>")));
	}

	@Test
	public void readsAList() {
		List<LaunchResp> list = Parser.toListEntity(new ResponseInfo<String>(
				"{\"code\":0,\"msg\":\"\",\"data\":[{\"name\":\"a\",\"val\":\"1\"},{\"name\":\"index_pic\",\"val\":\"http://x/p.png\"}]}"),
				LaunchResp.class);

		assertEquals(2, list.size());
		assertEquals("index_pic", list.get(1).getName());
		assertEquals("http://x/p.png", list.get(1).getVal());
	}
}
