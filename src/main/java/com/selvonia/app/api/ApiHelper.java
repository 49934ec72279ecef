package com.selvonia.app.api;

import android.util.Log;

import com.baselibrary.utils.AbSharedUtil;
import com.selvonia.app.App;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ApiHelper {
	private static final String TAG = ApiHelper.class.getSimpleName();
	/**
	 * Built on the first getInstance call; all instances share the static client and HOST_URL, so
	 * the instance holds no request state.
	 */
	private static ApiHelper instance = null;
	private final String CONTENT_TYPE = "application/json";
	/**
	 * Charset name handed to URLEncoder for query values in get and getJTD.
	 */
	private final String ENCODING = "utf-8";

	private static String HEADER_PREFIX = "Bearer ";

	/**
	 * Takes Constants.HOST_URL's value when ApiHelper loads; later changes to Constants.HOST_URL
	 * don't reach it, but assigning this field redirects every HOST_URL-based call.
	 */
	public static String HOST_URL = Constants.HOST_URL;

	public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
	/**
	 * One client for every request, so connection and thread pools are reused across calls.
	 */
	private static final OkHttpClient client = new OkHttpClient();

	public static ApiHelper getInstance() {
		if (instance == null)
			instance = new ApiHelper();
		return instance;
	}


	/**
	 * Sends json unchanged as the body, typed MEDIA_TYPE_JSON. With withToken, the header carries
	 * the stored token exactly as saved, or "" when nothing is stored.
	 */
	public String postJson(String api, String json,boolean withToken) throws IOException {
		Request request ;
		RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, json);
		if (withToken){
			 request = new Request.Builder()
					.url(HOST_URL + api)
					.addHeader("Authorization",AbSharedUtil.getString(App.getContext(),"etc_token")==null?"":
							AbSharedUtil.getString(App.getContext(),"etc_token"))
					.post(body)
					.build();
		}else {
			 request = new Request.Builder()
					.url(HOST_URL + api)
					.post(body)
					.build();
		}
		Log.i(TAG,"post response url:"+HOST_URL + api+json);
		// Network failures surface as IOException to the caller; only get, getJTD and getJTDURL
		// catch them here.
		Response response = client.newCall(request).execute();
		if (response.isSuccessful()) {
			// string() reads the whole body and closes it, so only the failure branch closes the
			// response explicitly.
			String responseStr = response.body().string();
			Log.i(TAG, "response:" + responseStr);
			return responseStr;
		} else {
			Log.i(TAG, "response error" + response);
			response.close();
			// An HTTP error status gives "", the same result as a successful empty body.
			return "";
		}
	}


	/**
	 * Same flow as postJson, but the body is the form from builder; an empty builder sends an
	 * empty form, as etcuser does.
	 */
	public String post(String api, FormBody.Builder builder,boolean withToken) throws IOException {
		Request request ;
		RequestBody body = builder.build();
		if (withToken){
			 request = new Request.Builder()
					.url(HOST_URL + api)
					.addHeader("Authorization",AbSharedUtil.getString(App.getContext(),"etc_token")==null?"":
							AbSharedUtil.getString(App.getContext(),"etc_token"))
					.post(body)
					.build();
		}else {
			 request = new Request.Builder()
					.url(HOST_URL + api)
					.post(body)
					.build();
		}



		Log.i(TAG,"post response url:"+HOST_URL + api);
		Log.i(TAG,		"IS----"+withToken);
		Response response = client.newCall(request).execute();
		if (response.isSuccessful()) {
			String responseStr = response.body().string();
			Log.i(TAG, "response:" + responseStr);
			return responseStr;
		} else {
			Log.i(TAG, "response error" + response);
			response.close();
			return "";
		}
	}

	/**
	 * Builds the query from datas: values are URL-encoded as UTF-8, keys are appended as is, and
	 * HashMap iteration decides the order. For {"a":"x y"} and api "/p", the URL is HOST_URL +
	 * "/p?a=x+y"; an empty map still leaves a trailing "?".
	 */
	public String get(String api, HashMap<String, String> datas,boolean withToken) throws IOException {
		StringBuilder postData = new StringBuilder();
		try {
			int i = 0;
			for (String key : datas.keySet()) {
				if (i > 0) {
					postData.append("&");
				}
				// A null value makes URLEncoder.encode throw NullPointerException, which the catch
				// below turns into "".
				postData.append(String.format("%s=%s", key, URLEncoder.encode(datas.get(key), ENCODING)));
				i++;
			}
			String url = String.format("%s%s?%s", HOST_URL, api, postData.toString());

			Request request ;
			Log.i(TAG,		"IS----"+withToken);
			Log.i(TAG, "get request:" + url);
			if (withToken){
				 request = new Request.Builder()
						.url(url)
						.addHeader("Authorization",AbSharedUtil.getString(App.getContext(),"etc_token")==null?"":
								AbSharedUtil.getString(App.getContext(),"etc_token"))
						.get()
						.build();
			}else {
				 request = new Request.Builder().url(url)
						.get()
						.build();
			}
			Response response = client.newCall(request).execute();
			if (response.isSuccessful()) {
				String responseStr = response.body().string();
				Log.i(TAG, "response:" + responseStr);
				return responseStr;
			} else {
				Log.i(TAG, "response error:" + response);
				response.close();
				return "";
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return "";
		}
	}


	public String getJTD(String api, HashMap<String, String> datas) throws IOException {
		StringBuilder postData = new StringBuilder();
		try {
			int i = 0;
			for (String key : datas.keySet()) {
				if (i > 0) {
					postData.append("&");
				}
				postData.append(String.format("%s=%s", key, URLEncoder.encode(datas.get(key), ENCODING)));
				i++;
			}

			String url = String.format("%s%s?%s", "http://" + Constants.JTD_HOST, api, postData.toString());
			Log.i(TAG, "get request:" + url);
			Request request = new Request.Builder()
					.url(url)
					.get()
					.build();
			Response response = client.newCall(request).execute();
			if (response.isSuccessful()) {
				String responseStr = response.body().string();
				Log.i(TAG, "response:" + responseStr);
				return responseStr;
			} else {
				Log.i(TAG, "response error:" + response);
				response.close();
				return "";
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return "";
		}
	}


	/**
	 * Appends url verbatim to the recorder base, so the caller must supply the leading slash and
	 * any query, already encoded.
	 */
	public String getJTDURL(String url) throws IOException {
		try {


			String fullUrl = String.format("%s%s", "http://" + Constants.JTD_HOST, url);
			Log.i(TAG, "get request:" + fullUrl);
			Request request = new Request.Builder()
					.url(fullUrl)
					.get()
					.build();
			Response response = client.newCall(request).execute();
			if (response.isSuccessful()) {
				String responseStr = response.body().string();
				Log.i(TAG, "response:" + responseStr);
				return responseStr;
			} else {
				Log.i(TAG, "response error:" + response);
				response.close();
				return "";
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			return "";
		}
	}

	/**
	 * Sends the file at path as the multipart part named key, always typed image/png whatever it
	 * holds, with the full path given as the part's filename.
	 */
	public String postImg(String api,boolean withToken,String key,String path) throws IOException {

		File file = new File(path);

		RequestBody fileRequestBody = RequestBody.create(MediaType.parse("image/png"), file);

		RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart(key,path, fileRequestBody).build();


		Request request ;
		if (withToken){
			 request = new Request.Builder()
					.url(HOST_URL + api)
					.addHeader("Authorization",AbSharedUtil.getString(App.getContext(),"etc_token")==null?"":
							AbSharedUtil.getString(App.getContext(),"etc_token"))
					.post(requestBody)
					.build();
		}else {
			 request = new Request.Builder()
					.url(HOST_URL + api)
					.post(requestBody)
					.build();
		}



		Log.i(TAG,"post response url:"+HOST_URL + api);
		Log.i(TAG,		"IS----"+withToken);
		Response response = client.newCall(request).execute();
		if (response.isSuccessful()) {
			String responseStr = response.body().string();
			Log.i(TAG, "response:" + responseStr);
			return responseStr;
		} else {
			Log.i(TAG, "response error" + response);
			response.close();
			return "";
		}
	}

	public String postImg_type(String api,boolean withToken,String fileKey,String path,String fieldKey,String fieldValue) throws IOException {

		File file = new File(path);

		RequestBody fileRequestBody = RequestBody.create(MediaType.parse("image/png"), file);

		// The text field fieldKey=fieldValue is added before the file part, so it precedes the
		// file in the multipart body.
		RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart(fieldKey,fieldValue).addFormDataPart(fileKey,path, fileRequestBody).build();


		Request request ;
		if (withToken){
			 request = new Request.Builder()
					.url(HOST_URL + api)
					.addHeader("Authorization",AbSharedUtil.getString(App.getContext(),"etc_token")==null?"":
							AbSharedUtil.getString(App.getContext(),"etc_token"))
					.post(requestBody)
					.build();
		}else {
			 request = new Request.Builder()
					.url(HOST_URL + api)
					.post(requestBody)
					.build();
		}



		Log.i(TAG,"post response url:"+HOST_URL + api);
		Log.i(TAG,		"IS----"+withToken);
		Response response = client.newCall(request).execute();
		if (response.isSuccessful()) {
			String responseStr = response.body().string();
			Log.i(TAG, "response:" + responseStr);
			return responseStr;
		} else {
			Log.i(TAG, "response error" + response);
			response.close();
			return "";
		}
	}




	/**
	 * The phone number becomes the last path segment; with the empty map, get produces a URL
	 * ending in "?".
	 */
	public String sendcode(String phone){
		try {
			HashMap<String, String> param = new HashMap<>();
			return getInstance().get(Constants.SENDCODE+phone, param,false);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * force is passed through as given, whereas loginbypassword always sends "true". Like
	 * sendcode, checkvip and appversion, this call goes without the token header.
	 */
	public String login(String mobile,String validCode,String force){
		try {
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("mobile",mobile);
			builder.add("validCode",validCode);
			builder.add("force",force);
			return getInstance().post(Constants.LOGIN,builder,false);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The token is sent twice: as a form field from the argument, and in the header from stored
	 * etc_token.
	 */
	public String tologout(String mobile,String token){
		try {
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("mobile",mobile);
			builder.add("token",token);
			return getInstance().post(Constants.TOLOGOUT,builder,true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * userid is the last path segment, and the empty builder gives the POST an empty form body.
	 */
	public String etcuser(String userid){
		try {
			FormBody.Builder builder = new FormBody.Builder();
			return getInstance().post(Constants.ETCUSER+userid,builder,true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String checkvip(String mobile){
		try {
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("mobile",mobile);
			return getInstance().post(Constants.CHECKVIP,builder,false);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String checkloginstate(String token){
		try {
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("token",token);
			return getInstance().post(Constants.CHECKLOGINSTATE,builder,true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * JSONObject.put removes a key whose value is null, so null arguments are left out of the body
	 * rather than sent as JSON null.
	 */
	public String updateuserinfo(String user_headimg,String nickName,String user_sex,String residentCity,String birthday,String user_id,String user_phone){
		try {
			JSONObject json = new JSONObject();
			json.put("user_headimg",user_headimg);
			json.put("nickName",nickName);
			json.put("user_sex",user_sex);
			json.put("residentCity",residentCity);
			json.put("birthday",birthday);
			json.put("user_id",user_id);
			json.put("user_phone",user_phone);
			return getInstance().postJson(Constants.UPDATEUSERINFO,json.toString(),true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * images travels as one string field; this method imposes no format on it.
	 */
	public String userfeedback(String content,String images,String name,String phone,String userId){
		try {
			JSONObject json = new JSONObject();
			json.put("content",content);
			json.put("images",images);
			json.put("name",name);
			json.put("phone",phone);
			json.put("userId",userId);
			return getInstance().postJson(Constants.USERFEEDBACK,json.toString(),true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Sends type "1" with the running version name from App.getVersionName(), without a token.
	 */
	public String appversion(){
		try {
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("type","1");
			builder.add("clientVersion",App.getVersionName());
			return getInstance().post(Constants.APPVERSION,builder,false);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * img is a local file path; it goes up as part "file", preceded by the text field userId.
	 */
	public String uploadsingleimage(String img, String userId){
		try {
			return getInstance().postImg_type(Constants.UPLOAD,true,"file",img,"userId",userId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String checkpassword(String mobile){
		try {
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("mobile",mobile);
			return getInstance().post(Constants.CHECKPASSWORD,builder,true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sent with the token header, as are checkpassword, updatemobile and updatepassword.
	 */
	public String changepassword(String mobile,String password,String validCode){
		try {
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("mobile",mobile);
			builder.add("password",password);
			builder.add("validCode",validCode);
			return getInstance().post(Constants.CHANGEPASSWORD,builder,true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String loginbypassword(String mobile,String password){
		try {
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("mobile",mobile);
			builder.add("password",password);
			builder.add("force","true");
			return getInstance().post(Constants.LOGINBYPASSWORD,builder,false);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public  String updatemobile(String userId,String mobile , String validCode) {
		try {
			// Writes the mobile number and user id to the log on every call.
			Log.i("apih","m---"+mobile+"   userId---"+userId);
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("userId",userId);
			builder.add("mobile",mobile);
			builder.add("validCode",validCode);
			return getInstance().post(Constants.UPDATEMOBILE,builder,true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public  String updatepassword(String mobile,String password) {
		try {
			FormBody.Builder builder = new FormBody.Builder();
			builder.add("mobile",mobile);
			builder.add("password",password);
			return getInstance().post(Constants.UPDATEPASSWORD,builder,true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * No parameters, so the recorder URL ends in "?".
	 */
	public  String d_version() {
		try {
			HashMap<String, String> param = new HashMap<>();
			return getInstance().getJTD(Constants.D_VERSION, param);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Keys keep their leading "-" because getJTD does not encode keys. The order of -operation and
	 * -ip follows HashMap iteration, not the put order.
	 */
	public  String client(String operation,String ip) {
		try {
			HashMap<String, String> param = new HashMap<>();
			param.put("-operation",operation);
			param.put("-ip",ip);
			return getInstance().getJTD(Constants.CLIENT, param);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends -cmd=youjia. getpaizhao hits the same CGI path (PAIZHAO equals WORKMODECMD), but with
	 * -cmd=trigger.
	 */
	public  String workmodecmd() {
		try {
			HashMap<String, String> param = new HashMap<>();
			param.put("-cmd","youjia");
			return getInstance().getJTD(Constants.WORKMODECMD, param);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public  String getsdstatus() {
		try {
			HashMap<String, String> param = new HashMap<>();
			return getInstance().getJTD(Constants.GETSDSTATUS, param);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public  String getworkmode() {
		try {
			HashMap<String, String> param = new HashMap<>();
			return getInstance().getJTD(Constants.GETWORKMODE, param);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public  String getworkstate() {
		try {
			HashMap<String, String> param = new HashMap<>();
			return getInstance().getJTD(Constants.GETWORKSTATE, param);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public  String getpaizhao() {
		try {
			HashMap<String, String> param = new HashMap<>();
			param.put("-cmd","trigger");
			return getInstance().getJTD(Constants.PAIZHAO, param);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Takes a ready-made path and query, unlike the two-argument getJTD, which builds the query
	 * from a map. Failures inside getJTDURL come back as "".
	 */
	public  String getJTD(String url) {
		try {
			return getInstance().getJTDURL(url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}


}
