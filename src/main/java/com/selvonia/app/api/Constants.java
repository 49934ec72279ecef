package com.selvonia.app.api;

public class Constants {
	private final static boolean IS_TEST = false;
	public static final String URL_YS = "http://static.vendor.example/privacy_policy.html";
	public static final String URL_FW = "http://static.vendor.example/sla.html";
	//帮助url
	public static final String URL_HELP = "http://static.vendor.example/help/";

	/** The vendor server; the system property selvonia.host_url points it elsewhere. */
	public static String HOST_URL = System.getProperty("selvonia.host_url", "http://api.vendor.example/v1");
	/** The recorder's address; the system property selvonia.recorder_host points it elsewhere. */
	public static String JTD_HOST = System.getProperty("selvonia.recorder_host", "192.168.0.1");

	/**
	 * Keys for values stored on the device. ApiHelper reads the token with the literal
	 * "etc_token", so renaming ETC_TOKEN's value would not change what it reads.
	 */
	public static final String ETC_TOKEN = "etc_token";
	public static final String ETC_USERID = "etc_userid";
	public static final String ETC_PHONE = "etc_phone";

	public static final String ETC_WIFI = "etc_wifi";
	public static final String ETC_IP = "etc_ip";


	/**
	 * Paths ending in "/" expect an identifier appended: ApiHelper adds the phone number to
	 * SENDCODE and the user id to ETCUSER.
	 */
	public static final String SENDCODE = "/api/sso/sendCode/";

	public static final String LOGIN = "/api/sso/login";

	public static final String TOLOGOUT = "/api/sso/outlogin";

	public static final String ETCUSER = "/api/etcUser/";

	public static final String CHECKVIP = "/api/sso/checkVip";

	public static final String CHECKLOGINSTATE = "/api/sso/checkLoginState";

	public static final String UPDATEUSERINFO = "/api/etcUser/updateUserInfo";

	public static final String USERFEEDBACK = "/api/userfeedback/save";

	public static final String APPVERSION = "/api/sso/queryAppVersion";

	public static final String UPLOAD = "/api/upload/oss";

	public static final String CHECKPASSWORD = "/api/sso/checkPassword";

	public static final String CHANGEPASSWORD = "/api/sso/changePassword";

	public static final String LOGINBYPASSWORD = "/api/sso/loginByPassword";

	public static final String UPDATEMOBILE = "/api/etcUser/updateMobile";

	public static final String UPDATEPASSWORD = "/api/sso/updatePassword";

	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	public static final String WX_SHARCONTENT = "易行易停—引领车生活，让出行变得更简单！";
	public static final String WX_SHARETITLE = "易行易停—引领车生活，让出行变得更简单！";
	public static final String WX_USERNAME = "YOUR_WX_USERNAME";
	public static final String WX_SHAREURL = "https://a.app.qq.com/o/simple.jsp?pkgname=com.selvonia.app";



	/**
	 * D_VERSION and VERSION name the same CGI path; both resolve against the recorder address, not
	 * HOST_URL.
	 */
	public static final String D_VERSION = "/cgi-bin/hisnet/getdeviceattr.cgi";

	public static final String CLIENT = "/cgi-bin/hisnet/client.cgi";

	public static final String WORKMODECMD = "/cgi-bin/hisnet/workmodecmd.cgi";

	public static final String GETSDSTATUS = "/cgi-bin/hisnet/getsdstatus.cgi";

	public static final String GETWORKMODE = "/cgi-bin/hisnet/getworkmode.cgi";

	public static final String GETWORKSTATE = "/cgi-bin/hisnet/getworkstate.cgi";

	/**
	 * Same path as WORKMODECMD; the two calls differ only in the -cmd value ApiHelper sends.
	 */
	public static final String PAIZHAO = "/cgi-bin/hisnet/workmodecmd.cgi";


	public static final String VERSION = "/cgi-bin/hisnet/getdeviceattr.cgi";

	public static final String TIME = "/cgi-bin/hisnet/setsystime.cgi";

	public static final String GETWIFI = "/cgi-bin/hisnet/getwifi.cgi";

	public static final String SETWIFI = "/cgi-bin/hisnet/setwifi.cgi";

	public static final String GETCOMMPARAM = "/cgi-bin/hisnet/getcommparam.cgi";

	public static final String SETCOMMPARAM = "/cgi-bin/hisnet/setcommparam.cgi";

	public static final String GETCAMPARAM = "/cgi-bin/hisnet/getcamparam.cgi";

	public static final String SETCAMPARAM = "/cgi-bin/hisnet/setcamparam.cgi";

	public static final String GETDIRCAPABILITY = "/cgi-bin/hisnet/getdircapability.cgi";

	public static final String GETFILEINFO = "/cgi-bin/hisnet/getfileinfo.cgi";

	public static final String GETDIRFILECOUNT = "/cgi-bin/hisnet/getdirfilecount.cgi";

	public static final String GETDIRFILELIST = "/cgi-bin/hisnet/getdirfilelist.cgi";

	public static final String SDCOMMAND = "/cgi-bin/hisnet/sdcommand.cgi";

	public static final String DELETEFILE = "/cgi-bin/hisnet/deletefile.cgi";

	public static final String GETCAMPARAMCAPABILITY = "/cgi-bin/hisnet/getcamparamcapability.cgi";

	public static final String CHECKCONNECT = "/cgi-bin/hisnet/checkconnect.cgi";

	public static final String RESET = "/cgi-bin/hisnet/reset.cgi";


	/**
	 * Not final, so any assignment at run time changes the value for every reader.
	 */
	public static int SQ_PIC_SIZE  = 100;


}
