/*
 * Defines three response types for the ring-back service. Each constructor replaces mKeys with the
 * element names to collect, and the getters read the text stored in mInfoMap under those names.
 * Prices arrive in fen and are converted with integer division by 100.
 */
package com.obtatec.ringtone.cmcc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CmccCrbtResponse {
	public static class CrbtOpenCheckResponse
			extends CrbtResponseCommon {
		private static final String CUSTOM = "000000";

		public CrbtOpenCheckResponse() {
			mKeys = new String[] { "customprice", "description",
					"resCode", "resMsg" };
		}

		/**
		 * 彩铃开通的单价，分为单位时转为元为单位；如果未找到该项，默认价格为五元
		 *
		 * @return 彩铃开通的单价（元）
		 */
		public int getPrice() {
			String priceForFen = mInfoMap.get("customprice");
			if (priceForFen != null) {
				// Integer division drops the remainder, so "550" gives 5. A non-numeric value
				// makes Integer.valueOf throw NumberFormatException.
				return Integer.valueOf(priceForFen) / 100;
			} else {
				return 5;
			}
		}

		/**
		 * 判断是否开通彩铃业务，若返回的开通状态码为“000000”，表示彩铃已开通
		 *
		 * @return 是否开通彩铃业务
		 */
		public boolean isCrbtOpened() {
			String resCode = getResCode();
			if (resCode != null) {
				// This is the same test as requestSuccess in the base class.
				return resCode.equals(CUSTOM);
			}

			return false;
		}
	}

	/**
	 * 试听彩铃的响应信息
	 */
	public static class CrbtPrelistenResponse
			extends CrbtResponseCommon {
		public CrbtPrelistenResponse() {
			mKeys = new String[] { "streamUrl", "invalidDate",
					"price", "mobile", "resCode", "resMsg" };
		}
		
		public String getStreamUrl() {
			return mInfoMap.get("streamUrl");
		}
		
		/**
		 * 获取彩铃生效时间，转换成yyyy-mm-dd格式
		 *
		 * @return 彩铃生效截至时间
		 */
		public String getInvalidDate() {
			SimpleDateFormat sdf;
			Date d;
			
			String invalidInput = mInfoMap.get("invalidDate");
			if (invalidInput != null) {
				sdf = new SimpleDateFormat("yyyymmdd");
				try {
					d = sdf.parse(invalidInput);
					sdf.applyPattern("yyyy-mm-dd");
					return sdf.format(d);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} 
			// Returns null when the key is absent, and the unformatted input when parsing throws
			// ParseException.
			return invalidInput;
		}
		/**
		 * 获取订购彩铃的价格
		 *
		 * @return 订购彩铃的价格（元）
		 */
		public int getPrice() {
			String priceForFen = mInfoMap.get("price");
			if (priceForFen != null) {
				return Integer.valueOf(priceForFen) / 100;
			}
			
			// Unlike the open-check price, which defaults to 5, a missing price here yields 0.
			return 0;
		}
		
		/**
		 * 获取手机号码
		 * @return 手机号码
		 */
		public String getMobileNum() {
			return mInfoMap.get("mobile");
		}
	}
	/**
	 * 获取彩铃试听流的状态响应信息
	 */
	public static class StreamQueryResponse
			extends CrbtResponseCommon {
		public StreamQueryResponse() {
			mKeys = new String[] { "streamUrl", "resCode", "resMsg" };
		}
		
		public String getStreamUrl() {
			return mInfoMap.get("streamUrl");
		}
	}
}
