/*
 * Sends an SMS text to a list of phone numbers and parses inbound message strings into maps.
 * sendMsg sorts each number into one of two gateway groups by its first three characters via
 * determineCarrier. It then sends one HTTP GET per non-empty group through readContentFromGet and
 * joins the replies. Credentials, gateway URLs and prefix lists are instance fields set through
 * setters and read again on each call. receiveMsg shares none of this state.
 */
package com.gallavik.platform.msg.service;

import com.gallavik.platform.msg.util.MD5;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class JavaMsgSenderImpl implements JavaMsgSender {
	
	//接口帐号
	private String spnumber;
	//用户id
	private String username;
	//用户密码
	private String password;
	//帐号绑定号码
	private String registerPhone;
	//联通三网合一接口地址
	private String chinaUnicomUrl;
	//移动接口地址
	private String chinaMobileUrl;
	//联通手机号码前缀
	private String chinaUnicom;
	//移动手机号码前缀
	private String chinamobile;
	//电信手机号码前缀
	private String chinaTelcom;
	

	
	
	
	/**
	 * 对外发短信接口
	 * @param msg   短信内容
	 * @param mobilephonesArr   手机号集合
	 * @return
	 */
	public String sendMsg(String msg,String[] mobilephonesArr){
		
		// Unicom and Telecom numbers share one list because both go to the same gateway. A number
		// whose prefix matches no configured list goes into neither list and is not sent.
		String chinaUnicomPhones="";//联通、电信
		String chinaMobilePhones="";//移动
		
		String carrier="";
		//循环处理手机号码根据不同号码处理
		if(mobilephonesArr!=null&&mobilephonesArr.length>0){
			for(int i=0;i<mobilephonesArr.length;i++){
				
				//1. 判断是属于哪个运营商类型
				carrier=determineCarrier(mobilephonesArr[i]);
				//2.如果为联通手机号码和电信手机号码
				if("chinaUnicom".equals(carrier)||"chinaTelecom".equals(carrier)){
					// A comma goes only between entries, so the list grows as "a", then "a,b".
					if("".equals(chinaUnicomPhones)){
						chinaUnicomPhones+=mobilephonesArr[i];
					}else{
						chinaUnicomPhones+=","+mobilephonesArr[i];
					}
				}
				
				//3.如果为移动号码
				if("chinaMobile".equals(carrier)){
					if("".equals(chinaMobilePhones)){
						chinaMobilePhones+=mobilephonesArr[i];
					}else{
						chinaMobilePhones+=","+mobilephonesArr[i];
					}
				}
			}
			
			// The mobile reply is appended before the other one, so the result can hold two
			// gateway responses back to back. The credential keeps characters 8 to 23 of the MD5
			// string, 16 in all, so that string must be at least 24 long.
			String responseText="";
			
			//密码加密
	    	String temp=MD5.GetMD5Code(getUsername()+getPassword()+getRegisterPhone());
	    	
	    	//需要（16）bit 的MD5密文
	        String usernamePwdRp=temp.substring(8,24);
	        
			//判断是否移动手机号码存在，如果存在则使用接口发送
			if(!"".equals(chinaMobilePhones)){
				//发给移动号码
				responseText+=this.readContentFromGet(msg,usernamePwdRp,chinaMobilePhones,true);
				
			}
			//判断是否联通、电信手机号码存在，如果存在则使用接口发送
			if(!"".equals(chinaUnicomPhones)){
				// false selects the Unicom URL and GBK encoding for this group.
				responseText+=this.readContentFromGet(msg,usernamePwdRp,chinaUnicomPhones,false);
			}

	        
	        return responseText;
		}else{
			// Returned for a null or empty array, and no request is made.
			return "{"+"\"mobilephonesArr\""+","+"\"mobilephonesArr is null\"}";
		}
	
	}
	
	/**
	 * 	1： 根据手机号码判断该手机属于哪个运营商
	 * @param phoneNumber    手机号码
	 * @return
	 */
	private String determineCarrier(String phoneNumber){
		// An array stays null when its field is null, empty or shorter than 3 characters, and the
		// loops below test for null before indexing.
		String[] chinaMobileArr=null;
		String[] chinaUnicomArr=null;
		String[] chinaTelecomArr=null;
    	
    	//判断是否移动手机号码
    	if(chinamobile!=null&&!"".equals(chinamobile)&&chinamobile.length()>=3){
    		chinaMobileArr=chinamobile.trim().split(",");
    	 }
    	
    	//判断是否电信手机号码
    	if(chinaTelcom!=null&&!"".equals(chinaTelcom)&&chinaTelcom.length()>=3){
    		chinaTelecomArr=chinaTelcom.trim().split(",");
    	 }
    	//判断是否联通手机号码
    	if(chinaUnicom!=null&&!"".equals(chinaUnicom)&&chinaUnicom.length()>=3){
    		chinaUnicomArr=chinaUnicom.trim().split(",");
    	 } 	
    	// Only the first three characters are compared, against trimmed entries, so "130" matches
    	// a configured " 130, 131". Unicom is checked first, then Mobile, then Telecom, so a
    	// prefix listed under two carriers resolves to the earlier one. Numbers of 3 or fewer
    	// characters return "".
    	if(null!=phoneNumber&&phoneNumber.length()>3){
    		String prefix=phoneNumber.substring(0,3);
    		for(int i=0;chinaUnicomArr!=null&&i<chinaUnicomArr.length;i++){
        		if(prefix.equals(chinaUnicomArr[i].trim())){//联通
        			return "chinaUnicom";
        		}
        	}
    		for(int i=0;chinaMobileArr!=null&&i<chinaMobileArr.length;i++){
        		if(prefix.equals(chinaMobileArr[i].trim())){//移动
        			return "chinaMobile";
        		}
        	}
    		
    		for(int i=0;chinaTelecomArr!=null&&i<chinaTelecomArr.length;i++){
        		if(prefix.equals(chinaTelecomArr[i].trim())){//电信
        			return "chinaTelecom";
        		}
        	}
    	// sendMsg puts a number that gets "" into neither list.
    	return "";		
    	}else{
    		return "";
    	}
	}
	
	 /**
	  * The same charset both URL-encodes the message and decodes the reply: UTF-8 for the mobile
	  * gateway and GBK otherwise. The phone list goes into the query as given, commas included.
	  */
	 private String  readContentFromGet(String msg,String usernamePwdRp,String mobilephones,boolean isChinaMobile) {  

			HttpURLConnection connection=null;
			try {  
			    String  url=""; 
			    String  charset="";
			    String  message="";
			    
			    //如果是移动则使用
			    if(isChinaMobile){
			    	 url=getChinaMobileUrl();
					 charset="UTF-8";
			    }else{
			    	 url=getChinaUnicomUrl();
			    	 charset="GBK";
			    }
			    // A null msg makes URLEncoder.encode throw NullPointerException, which none of the
			    // catch blocks below handle.
			    message=URLEncoder.encode(msg,charset);
			    System.out.println("charset = "+charset);
			    //读取的输入流的时候要按照对方输出文本的编码形式选择合适的编码，实际上应该自动映射。 	
	            String getURL = url + "?spnumber=" +getSpnumber()+ "&password=" + usernamePwdRp+ "&username=" + getUsername()
	            +"&msg=" +message+"&mobilephones=" +mobilephones;//必须对汉字参数URL编码
	            System.out.println(url);//打印输出接口地址
	            URL getUrl = new URL(getURL);  
	            connection = (HttpURLConnection) getUrl.openConnection();  
	            connection.connect();  
	            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),charset));//设置编码,否则中文乱码  
	            String lines; 
	            String responseText="";
	            // Each line gets a trailing newline, so a one-line reply "OK" comes back as
	            // "OK\n".
	            while ((lines = reader.readLine()) != null) {  
	            	System.out.println(lines);//打印输出请求结果
	            	responseText+=lines+"\n";
	            }  
	            reader.close();  
	            return responseText;
	        } catch (UnsupportedEncodingException e) {  
	            e.printStackTrace();  
	        } catch (MalformedURLException e) {  
	            e.printStackTrace();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        } finally {
	            //断开连接 
	            if(connection!=null){
	            	connection.disconnect();
	            }
	        }
	        // An unreachable gateway or an HTTP error sends nothing to these numbers.
	        return "{"+"\"mobilephones\""+","+"\""+mobilephones+" not sent\"}\n";
	 }
	
	
	/**
	 * 对外接收短信接口
	 * @param smsStr   接收到的短信字符串
	 * @return
	 */
	public Map<String,String> receiveMsg(String smsStr){
		// The map is empty when the input is null, empty or has fewer than five fields.
		Map<String,String> map=new HashMap<String,String>();
		if(smsStr!=null&&!"".equals(smsStr)){//phone||smst||spnumber||time||mcc||mnc||lac||cellid||signal
			// The bars are escaped because split takes a regex, where | means alternation. For
			// example, "p||c||s||t||1" gives phone p, content c, spnumber s, timpstamp t and flag
			// 1. Fields after index 4 are ignored.
			String[] smsStrArr=smsStr.split("\\|\\|");
			if(smsStrArr.length>4){
				map.put("phone", smsStrArr[0]);
				map.put("content", smsStrArr[1]);
				map.put("spnumber", smsStrArr[2]);
				map.put("flag", smsStrArr[4]);//0, 在用户短信发出后、后续5分钟内，读取不到回复，则为失败短信 1, 读取到回复短信，则为成功短信
				map.put("timpstamp", smsStrArr[3]);				
			}
		}
		return map;
	}

	/**
	 * The setters do no checking, and sendMsg reads the current values on every call, so a change
	 * takes effect on the next send.
	 */
	public String getSpnumber() {
		return spnumber;
	}

	public void setSpnumber(String spnumber) {
		this.spnumber = spnumber;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRegisterPhone() {
		return registerPhone;
	}

	public void setRegisterPhone(String registerPhone) {
		this.registerPhone = registerPhone;
	}

	public String getChinaUnicomUrl() {
		return chinaUnicomUrl;
	}

	public void setChinaUnicomUrl(String chinaUnicomUrl) {
		this.chinaUnicomUrl = chinaUnicomUrl;
	}

	public String getChinaMobileUrl() {
		return chinaMobileUrl;
	}

	public void setChinaMobileUrl(String chinaMobileUrl) {
		this.chinaMobileUrl = chinaMobileUrl;
	}

	public String getChinaUnicom() {
		return chinaUnicom;
	}

	public void setChinaUnicom(String chinaUnicom) {
		this.chinaUnicom = chinaUnicom;
	}

	public String getChinamobile() {
		return chinamobile;
	}

	public void setChinamobile(String chinamobile) {
		this.chinamobile = chinamobile;
	}

	public String getChinaTelcom() {
		return chinaTelcom;
	}

	public void setChinaTelcom(String chinaTelcom) {
		this.chinaTelcom = chinaTelcom;
	}

	

}
