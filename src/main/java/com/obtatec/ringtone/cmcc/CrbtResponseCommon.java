/*
 * Base class for the ring-back responses. mKeys names the XML elements to collect, mInfoMap
 * receives their text, and the result code and message are read from that map. requestSuccess
 * holds only when resCode is exactly "000000"; a missing code gives false.
 */
package com.obtatec.ringtone.cmcc;

import java.util.HashMap;

public class CrbtResponseCommon implements ResponseInterface {
	private static final String SUCCESS_CODE = "000000";
	/** 网关返回代码 */
	protected String mResCode;
	/** 网关返回信息 */
	protected String mResMsg;
	/** 所有的接口都有的信息，包括code和msg */
	protected String[] mKeys = { "resCode", "resMsg" };
	protected HashMap<String, String> mInfoMap = new HashMap<String, String>();
	
	public String[] getResKey() {
		return mKeys;
	}

	public HashMap<String, String> getResInfo() {
		return mInfoMap;
	}
	

	@Override
	public String getResCode() {
		return mInfoMap.get("resCode");
	}

	@Override
	public String getResMsg() {
		return mInfoMap.get("resMsg");
	}
	
	public boolean requestSuccess() {
		String resCode = getResCode();
		return resCode != null && resCode.equals(SUCCESS_CODE);
	}
	

}
