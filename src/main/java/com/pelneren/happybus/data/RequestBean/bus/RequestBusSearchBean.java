/*
 * Builds the search URL for either a line-name or a stop-name query, picked by the kind given at
 * construction; no body is sent. The key is URL-encoded only inside getRequestUrl, so the stored
 * key stays raw. Private helpers classify a key by counting digits against Chinese characters, and
 * public helpers re-decode a string's default-charset bytes under another charset.
 */
package com.pelneren.happybus.data.RequestBean.bus;

import com.pelneren.happybus.data.RequestBean.RequestBean;
import com.pelneren.happybus.system.BusManager;
import com.pelneren.happybus.util.RequestHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestBusSearchBean implements RequestBean {
	
	public int mISearchKind; 
	public String mStrSearchKey;
	/**
	 * These kind constants are not final, so any code can reassign them, which changes how
	 * getRequestUrl compares mISearchKind.
	 */
	public static int SEARCH_KIND_LINE = 0;
	public static int SEARCH_KIND_STOP = 1;

	public RequestBusSearchBean(String strKey, int kind) {
		this.mStrSearchKey = strKey;
		this.mISearchKind = kind;
	}
	@Override
	public String getRequestUrl() {
		// If encoding fails, the raw key is used as is, because strKey starts out holding it.
		String strKey = mStrSearchKey;
		try {
			// Encodes a copy of the key as UTF-8, so the field keeps the raw
			// form.
			strKey =  URLEncoder.encode(mStrSearchKey,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Only SEARCH_KIND_LINE selects the line search; any other kind value, not just
		// SEARCH_KIND_STOP, builds the stop URL, which also sends v=1.4 instead of v=1.3.
		String strRequest = mISearchKind == SEARCH_KIND_LINE ? 
				/**
				 * 搜索线路
				 */
				RequestHelper.BUS_SEARCH_LINE + "lineName=" + strKey
				+ "&cityId=" + BusManager.CityId 
				+ "&s=IOS&v=1.3&sign=YOUR_SIGN_B" 
				:
				/**
				 * 搜索站台
				 */
				RequestHelper.BUS_SEARCH_STOP + "stopName=" + strKey 
				+ "&cityId=" + BusManager.CityId 
				+ "&s=IOS&v=1.4&sign=YOUR_SIGN_C" 
				;
		
		return strRequest;
	}
	@Override
	public String getRequestBody() {
		return null;
	}
	/**
	 * Trims mStrSearchKey in place, then counts ASCII digits and characters that isChinese
	 * accepts, and returns true when digits outnumber them: "123路" gives 3 against 1 and true,
	 * while "游2" gives 1 against 1 and false.
	 */
	private boolean isSearchLine(){
		boolean result = false;
		int iNumber = 0;
		int iCharacter = 0;
		mStrSearchKey = mStrSearchKey.trim();
		
		for(int i = 0 ; i < mStrSearchKey.length(); i++){
			char index = mStrSearchKey.charAt(i);
			if(index <= '9' && index >= '0'){
				iNumber++;
			}else if(isChinese(index)){
				iCharacter++;
			}
		}
		if(iNumber > iCharacter){
			result = true;
		}
		return result;
	}
	// 汉字及中文标点所在的 Unicode 区块
	private boolean isChinese(char a) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(a);
		return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
				|| block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
				|| block == Character.UnicodeBlock.GENERAL_PUNCTUATION;
    }
	/**
	 * Encodes str with the platform default charset and decodes those bytes as newCharset; a null
	 * input returns null.
	 */
	public String changeCharset(String str, String newCharset)
			throws UnsupportedEncodingException {
		if (str != null) {
			// 用默认字符编码解码字符串。
			byte[] bs = str.getBytes();
			// 用新的字符编码生成字符串
			return new String(bs, newCharset);
		}
		return null;
	}
	public String toISO_8859_1(String str) throws UnsupportedEncodingException{
		String newcode = changeCharset(str, "ISO-8859-1");
		return newcode;
	}

}
