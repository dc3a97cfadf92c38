/*
 * Checks two things: that an envelope's check code is bound to its dynamic key and stops being
 * valid once the key is old, and that a draw command keeps its fields and its typed draw list
 * through JSON encoding and decoding.
 */
package coin.core.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import coin.core.communication.draw.CoinDrawCommand;
import coin.core.communication.draw.CoinDrawVo;
import coin.core.util.CryptoUtil;
import coin.core.util.JsonUtil;

import java.util.Arrays;

import org.junit.Test;

public class CommunicationTest {

	@Test
	public void checkcodeProvesDynamicKey() {
		CommunicationObj obj = new CommunicationObj();
		assertTrue(obj.validCheckcode());
		obj.setDynamicKey(obj.getDynamicKey() + "1");
		assertFalse(obj.validCheckcode());

		// a day old envelope with its own check code
		obj.setDynamicKey(String.valueOf(System.currentTimeMillis() - 24 * 60 * 60 * 1000));
		obj.setCheckcode(CryptoUtil.MD5(obj.getDynamicKey()));
		assertFalse(obj.validCheckcode());
	}

	@Test
	public void drawCommandThroughJson() {
		CoinDrawCommand command = new CoinDrawCommand();
		command.setCommand(CoinDrawCommand.COMMAND_PUT_RESPONSE);
		command.setStatus(CoinDrawCommand.STATUS_SUCCESS);
		command.setCheckcode("abc");
		command.setMaxNumber(2);
		command.setCoinDrawList(Arrays.asList(new CoinDrawVo(), new CoinDrawVo()));

		CoinDrawCommand back = (CoinDrawCommand) JsonUtil.decode(JsonUtil.encode(command), CoinDrawCommand.class);
		assertEquals(CoinDrawCommand.COMMAND_PUT_RESPONSE, back.getCommand());
		assertEquals(CoinDrawCommand.STATUS_SUCCESS, back.getStatus());
		assertEquals("abc", back.getCheckcode());
		assertEquals(2, back.getMaxNumber());
		assertEquals(2, back.getCoinDrawList().size());
		// The list's elements decode as CoinDrawVo objects, not as plain JSON objects.
		assertTrue(back.getCoinDrawList().get(1) instanceof CoinDrawVo);
	}

}
