package coin.core.communication.draw;

import java.util.List;

public class CoinDrawCommand {

	public static final String COMMAND_TEST = "COMMAND_TEST";
	public static final String COMMAND_GET_REQUEST = "COMMAND_GET_REQUEST";
	public static final String COMMAND_PUT_RESPONSE = "COMMAND_PUT_RESPONSE";
	
	public static final String STATUS_SUCCESS = "STATUS_SUCCESS";
	public static final String STATUS_FAIL = "STATUS_FAIL";
	
	
	private String command ;
	private String checkcode ;
	
	private String status ;
	
	private int maxNumber;
	
	private List<CoinDrawVo> coinDrawList;
	
	/**
	 * @return the command
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * @param command the command to set
	 */
	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * @return the coinDrawList
	 */
	public List<CoinDrawVo> getCoinDrawList() {
		return coinDrawList;
	}

	/**
	 * @param coinDrawList the coinDrawList to set
	 */
	public void setCoinDrawList(List<CoinDrawVo> coinDrawList) {
		this.coinDrawList = coinDrawList;
	}

	/**
	 * @return the checkcode
	 */
	public String getCheckcode() {
		return checkcode;
	}

	/**
	 * @param checkcode the checkcode to set
	 */
	public void setCheckcode(String checkcode) {
		this.checkcode = checkcode;
	}

	public int getMaxNumber() {
		return maxNumber;
	}

	public void setMaxNumber(int maxNumber) {
		this.maxNumber = maxNumber;
	}

	
	
}
