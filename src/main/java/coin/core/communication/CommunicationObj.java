package coin.core.communication;

import coin.core.util.CryptoUtil;

import java.io.Serializable;

public class CommunicationObj implements Serializable{

	/** how long a message's checkcode stays valid: 5 minutes */
	private static final long CHECKCODE_VALID_MILLIS = 5 * 60 * 1000;

	private String dynamicKey ;
	private String checkcode ;

	private String dataStr ;
	
	


	public CommunicationObj(){
		
		this.dynamicKey = String.valueOf(System.currentTimeMillis());
		this.checkcode = CryptoUtil.MD5(dynamicKey);
	}
	/**
	 * @return the dynamicKey
	 */
	public String getDynamicKey() {
		return dynamicKey;
	}

	/**
	 * @param dynamicKey the dynamicKey to set
	 */
	public void setDynamicKey(String dynamicKey) {
		this.dynamicKey = dynamicKey;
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

	/**
	 * @return the dataStr
	 */
	public String getDataStr() {
		return dataStr;
	}

	/**
	 * @param dataStr the dataStr to set
	 */
	public void setDataStr(String dataStr) {
		this.dataStr = dataStr;
	}

	public boolean validCheckcode(){

		if( checkcode.equals(CryptoUtil.MD5(dynamicKey))
				&& Math.abs(System.currentTimeMillis() - Long.parseLong(dynamicKey)) <= CHECKCODE_VALID_MILLIS ){
			return true;
		}
		return false;
	}
	

}
