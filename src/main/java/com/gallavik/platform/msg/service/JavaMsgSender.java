package com.gallavik.platform.msg.service;

import java.util.Map;

/**
 * Sends a text to a list of phone numbers and turns an inbound message string into a map.
 */
public interface JavaMsgSender {
	
	/**
	 * 对外发短信接口
	 * @param msg   短信内容
	 * @param mobilephonesArr   手机号集合
	 * @return
	 */
	public String sendMsg(String msg,String[] mobilephonesArr);
	
	/**
	 * 对外接收短信接口
	 * @param requestParams    接口返回的参数字符串
	 * @return
	 */
	public Map<String,String> receiveMsg(String requestParams);
	

}
