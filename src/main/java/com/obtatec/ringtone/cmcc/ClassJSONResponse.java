package com.obtatec.ringtone.cmcc;

/**
 * 该类主要用于解析Json接口返回的“列表”信息，即分类名和分类id
 */
public class ClassJSONResponse {
	/** 列表编号 */
	public String mListId;
	/** 列表名 */
	public String mListName;
}
