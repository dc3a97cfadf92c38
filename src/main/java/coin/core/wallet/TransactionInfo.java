package coin.core.wallet;

import java.math.BigDecimal;
import java.util.Comparator;

/**
 * A wallet transaction as the wallet server lists it (listsinceblock).
 * Ordered oldest first by time, then by txId, then by address, so that only
 * a repeat of the same entry compares equal.
 */
public class TransactionInfo implements Comparable<TransactionInfo> {

	private BigDecimal amount ;
	private BigDecimal fee ;
	private String category ;
	private String message ;
	private String to ;
	private String txId ;
	private String otherAccount ;
	private String account ;
	private String address ;
	private String blockhash ;
	private long confirmations ;
	private long time ;

	// a missing txId or address comes first
	private static final Comparator<String> NULLS_FIRST = Comparator.nullsFirst(Comparator.naturalOrder());

	/**
	 * @return the amount
	 */
	public BigDecimal getAmount() {
		return amount;
	}

	/**
	 * @param amount the amount to set
	 */
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	/**
	 * @return the fee
	 */
	public BigDecimal getFee() {
		return fee;
	}

	/**
	 * @param fee the fee to set
	 */
	public void setFee(BigDecimal fee) {
		this.fee = fee;
	}

	/**
	 * @return the category
	 */
	public String getCategory() {
		return category;
	}

	/**
	 * @param category the category to set
	 */
	public void setCategory(String category) {
		this.category = category;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the to
	 */
	public String getTo() {
		return to;
	}

	/**
	 * @param to the to to set
	 */
	public void setTo(String to) {
		this.to = to;
	}

	/**
	 * @return the txId
	 */
	public String getTxId() {
		return txId;
	}

	/**
	 * @param txId the txId to set
	 */
	public void setTxId(String txId) {
		this.txId = txId;
	}

	/**
	 * @return the otherAccount
	 */
	public String getOtherAccount() {
		return otherAccount;
	}

	/**
	 * @param otherAccount the otherAccount to set
	 */
	public void setOtherAccount(String otherAccount) {
		this.otherAccount = otherAccount;
	}

	/**
	 * @return the account
	 */
	public String getAccount() {
		return account;
	}

	/**
	 * @param account the account to set
	 */
	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param address the address to set
	 */
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the blockhash
	 */
	public String getBlockhash() {
		return blockhash;
	}

	/**
	 * @param blockhash the blockhash to set
	 */
	public void setBlockhash(String blockhash) {
		this.blockhash = blockhash;
	}

	/**
	 * @return the confirmations
	 */
	public long getConfirmations() {
		return confirmations;
	}

	/**
	 * @param confirmations the confirmations to set
	 */
	public void setConfirmations(long confirmations) {
		this.confirmations = confirmations;
	}

	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @param time the time to set
	 */
	public void setTime(long time) {
		this.time = time;
	}

	public int compareTo(TransactionInfo other) {
		int result = Long.compare(time, other.time);
		if (result == 0) {
			result = NULLS_FIRST.compare(txId, other.txId);
		}
		if (result == 0) {
			result = NULLS_FIRST.compare(address, other.address);
		}
		return result;
	}

}
