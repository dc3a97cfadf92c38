/*
 * Runs the library end to end against the configured wallet and ticker servers. It covers
 * balances, a member address and the address checks, a send to that address, the receives since
 * the block taken just before the send, a send out of the wallet, the newest blocks, the market
 * price, both kinds of encryption, and a draw command that is encrypted, decrypted and decoded.
 * Some steps depend on earlier ones: the block hash is read before the first send, and the dynamic
 * key is set before any encryptForHttpTrans call.
 */
package coin.example;

import coin.core.api.MarketApiHelper;
import coin.core.communication.CommunicationObj;
import coin.core.communication.draw.CoinDrawCommand;
import coin.core.communication.draw.CoinDrawVo;
import coin.core.exception.CoinClientException;
import coin.core.util.CryptoUtil;
import coin.core.util.JsonUtil;
import coin.core.wallet.AddressInfo;
import coin.core.wallet.TransactionInfo;
import coin.core.wallet.WalletHelper;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Uses the library as the back office does: each job once, printing what it gave back.
 * run-example.sh starts the stand-ins that the settings point at and runs it.
 */
public class Example {

	public static void main(String[] args) {
		String btc = WalletHelper.COIN_ID_BTC;
		String outsideAddress = "1A1zP1eP5QGefi2DMPTfTL5SLmv7DivfNa";

		System.out.println("balance: BTC " + WalletHelper.getBalance(btc) + ", LTC " + WalletHelper.getBalance(WalletHelper.COIN_ID_LTC));
		String address = WalletHelper.getNewAddressForMember(btc, "1001");
		System.out.println("new address of member 1001: " + address);
		System.out.println("is it ours: " + WalletHelper.isLocalWalletAddress(btc, address)
				+ "; is " + outsideAddress + " ours: " + WalletHelper.isLocalWalletAddress(btc, outsideAddress)
				+ "; is the empty address ours: " + WalletHelper.isLocalWalletAddress(btc, ""));
		System.out.println("is " + outsideAddress + " well formed: " + WalletHelper.validateAddress(btc, outsideAddress)
				+ "; is it with one letter changed: " + WalletHelper.validateAddress(btc, outsideAddress.replace('a', 'b')));

		// Read before sending, so that listsinceblockForReceive below lists the receive of this
		// send.
		String before = WalletHelper.getWalletLatestBlockhash(btc);
		System.out.println("sent 1.504 to member 1001, txid " + WalletHelper.sendToAddress(btc, address, new BigDecimal("1.504"), "deposit", "member 1001"));
		try {
			// Like 0.009 in the tests, 0.005 is under the smallest amount allowed, so a
			// CoinClientException is expected here.
			WalletHelper.sendToAddress(btc, address, new BigDecimal("0.005"), null, null);
		} catch (CoinClientException e) {
			System.out.println("sending 0.005 refused: " + e.getMessage());
		}
		for (TransactionInfo info : WalletHelper.listsinceblockForReceive(btc, before)) {
			System.out.println("received since block " + before + ": " + info.getAmount() + " to " + info.getAddress()
					+ " (account " + info.getAccount() + ", " + info.getConfirmations() + " confirmation)");
		}
		System.out.println("received by " + address + " with 1 confirmation: " + WalletHelper.getReceivedByAddress(btc, address, 1));
		for (AddressInfo info : WalletHelper.listReceivedByAddress(btc, 1, false)) {
			System.out.println("received by " + info.getAddress() + " (account " + info.getAccount() + "): " + info.getAmount());
		}
		BigDecimal balance = WalletHelper.getBalance(btc);
		WalletHelper.sendToAddress(btc, outsideAddress, new BigDecimal("0.25"), null, null);
		System.out.println("sent 0.25 to " + outsideAddress + ": BTC balance " + balance + " before, " + WalletHelper.getBalance(btc) + " after");
		String latest = WalletHelper.getWalletLatestBlockhash(btc);
		System.out.println("newest block: " + latest);
		System.out.println("block before it: " + WalletHelper.getPreviousBlockhash(btc, latest));
		System.out.println("key pool refilled, result: " + WalletHelper.keypoolrefill(btc));
		System.out.println("2.345 rounded: " + WalletHelper.roundToTwoDecimals(new BigDecimal("2.345")));
		System.out.println("BTC price: " + MarketApiHelper.getWeightedAveragePrice(btc));

		String text = "draw 1.5 BTC to member 1001";
		String cipherText = CryptoUtil.encrypt(text);
		System.out.println("" + cipherText + " decrypts to: " + CryptoUtil.decrypt(cipherText));
		// This key and IV stay in CryptoUtil for the rest of the run, and both encryptForHttpTrans
		// calls below use them.
		CryptoUtil.updateDynamicKeyIV("a dynamic key of 24 bytes", "12345678");
		cipherText = CryptoUtil.encryptForHttpTrans(text);
		System.out.println("" + cipherText + " decrypts to: " + CryptoUtil.decryptForHttpTrans(cipherText));
		System.out.println("check code of \"" + text + "\": " + CryptoUtil.MD5(text));

		CoinDrawCommand command = new CoinDrawCommand();
		command.setCommand(CoinDrawCommand.COMMAND_GET_REQUEST);
		command.setStatus(CoinDrawCommand.STATUS_SUCCESS);
		command.setMaxNumber(2);
		command.setCoinDrawList(Arrays.asList(new CoinDrawVo(), new CoinDrawVo()));
		CommunicationObj message = new CommunicationObj();
		// The command goes to JSON and is then encrypted with the dynamic key set above;
		// decryptForHttpTrans below reverses this with the same key.
		message.setDataStr(CryptoUtil.encryptForHttpTrans(JsonUtil.encode(command)));
		// A new CommunicationObj already holds a dynamic key with a matching check code, as
		// CommunicationTest shows, so this prints true.
		System.out.println("envelope with key " + message.getDynamicKey() + ", check code valid: " + message.validCheckcode());
		String json = CryptoUtil.decryptForHttpTrans(message.getDataStr());
		CoinDrawCommand back = (CoinDrawCommand) JsonUtil.decode(json, CoinDrawCommand.class);
		System.out.println("" + json + " back from JSON: " + back.getCommand() + ", " + back.getStatus() + ", " + back.getCoinDrawList().size() + " draws");
	}

}
