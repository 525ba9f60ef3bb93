/*
 * Sends the app's API calls to its service and turns each JSON reply into a typed ServiceResult,
 * by one of two paths chosen per call. Most endpoint methods build a map of string fields and pass
 * it to requestResponse. That method either posts the map as a UTF-8 form over the shared Apache
 * client and its cookie store, or, when useRTMP is set, sends it as a JSON object through
 * ZangiWrapper.httpRequest and blocks until WrapperCallBack delivers the reply for its request id
 * or 20 s pass. The contact import, add and update calls post a JSON body through getResponse
 * instead, always over HTTP. Addresses are written with fixed hosts that toServerUrl swaps for
 * configured ones, and getInstance's first call builds the client and registers the callback the
 * RTMP path needs.
 */
package com.zalrebex.zangi.core.messaging.service;

import com.zalrebex.zangi.App;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.HttpService;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName;
import com.zalrebex.zangi.core.model.http.CountryPriceItem;
import com.zalrebex.zangi.core.model.http.FacebookUser;
import com.zalrebex.zangi.core.model.http.LoginResultItem;
import com.zalrebex.zangi.core.model.http.RateRequestItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangi.core.model.http.UserProfileObject;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.core.wrapper.RequestCallBack;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Every endpoint method returns null instead of throwing when the request, the wait or the JSON
 * parse fails, because requestResponse and getResponse catch and log every exception; the ones
 * declaring IOException throw it only while serializing their own arguments.
 */
public class NetworkService implements HttpService{
	private final static String tag = NetworkService.class.getCanonicalName();

	/**
	 * Maps an RTMP request id to the holder its caller waits on. The map is synchronized because
	 * requestResponse puts and removes on the calling thread while WrapperCallBack removes on the
	 * wrapper's thread. An entry lives only while its request is outstanding, so a reply arriving
	 * after the finally block has removed it finds nothing and is dropped.
	 */
	static Map<String, ResponseHolder> pendingResponses = Collections.synchronizedMap(new HashMap<String, NetworkService.ResponseHolder>());
	
	/**
	 * RTMP request ids, counted up from the time this class was loaded, so that two requests made
	 * in the same millisecond still get ids of their own.
	 */
	private static final AtomicLong requestIds = new AtomicLong(System.currentTimeMillis());

	/**
	 * A one-field box shared by the waiting caller and the callback, and also the lock both use; a
	 * null response means no reply has arrived yet.
	 */
	static class ResponseHolder {
		public String response = null;
	}
	
	/**
	 * Volatile so that the unlocked first check in getInstance sees a fully built object once
	 * another thread has published it.
	 */
	private static volatile NetworkService instance=null;
	
	/**
	 * Double-checked locking: only the first caller to find no instance builds one, and that
	 * construction also installs the wrapper callback, so an RTMP reply can only be matched after
	 * this has been called once.
	 */
	public static NetworkService getInstance(){
		if (instance==null){
			synchronized (NetworkService.class) {
				if (instance==null)
					instance=new NetworkService();
			}
		}
		return instance;
	}
	/**
	 * One client serves every HTTP request. Its cookie store holds the single cookie from
	 * setCookie, and the contact methods replace its params around their calls.
	 */
	DefaultHttpClient httpClient;
	/**
	 * The same context is passed to every execute, so state kept in it carries over between
	 * requests.
	 */
	HttpContext httpContext;
	
	/**
	 * Does no work and reports false; the client and callback are already set up by the
	 * constructor.
	 */
	@Override
	public boolean start() {
		return false;
	}

	/**
	 * Drops the session cookie so that later HTTP requests go out without it; the client itself
	 * stays usable, and false is returned.
	 */
	@Override
	public boolean stop() {
		clearCookies();
		Logger.debug(tag, "stop");
		return false;
	}

	/**
	 * Protected so that getInstance is the normal way in; each construction builds its own client
	 * and registers a fresh callback.
	 */
	protected NetworkService() {
		final HttpParams httpParameters = new BasicHttpParams();
		// Both timeouts are in milliseconds, so a connect or a read that stalls for 20 s fails the
		// request.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);

		httpClient = new DefaultHttpClient(httpParameters);
		httpContext = new BasicHttpContext();
		// Without this registration no RTMP reply reaches pendingResponses, and every RTMP request
		// would wait the full 20 s and return null.
		ZangiWrapper.setRequestCallBack(new WrapperCallBack());
	}
		
	/**
	 * Expects a JSON-like string whose cookie follows the first quote-colon-quote. For example
	 * {"Set-Cookie":"sid=abc; Path=/; Max-Age=3600"} gives the text after the separator, then
	 * loses its last two characters (quote and brace) to leave sid=abc; Path=/; Max-Age=3600. A
	 * null header throws NullPointerException.
	 */
	public void setCookie(String header) {
		// without a cookie value in the header, log in again with the stored credentials
		if ( header.split("\":\"").length < 2 ) {
			// Logs in again with the stored credentials and version 4.0.2; the result is discarded
			// and no cookie is set on this branch.
			register(App.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", ""), App.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", PreferenceKeys.nullKey), "4.0.2");
			return;
		}
		// Only the text between the first and second separator is used when the header holds more
		// than one.
		String requestHeader = header.split("\":\"")[1];
		// Assumes exactly two closing characters; a header ending any other way loses two
		// characters of the cookie text instead.
		requestHeader = requestHeader.substring(0,requestHeader.length()-2);
		// The first part must be name=value; a first part with no '=' throws
		// ArrayIndexOutOfBoundsException at definition[1].
		String[] parts = requestHeader.split(";");
		String[] definition = parts[0].split("=");
		String key = definition[0].trim();
		String value = definition[1].trim();
		BasicClientCookie cookie = new BasicClientCookie(key, value);
		// Attribute names match case-insensitively. HttpOnly is ignored, Secure sets the flag, and
		// any other attribute without exactly one '=' is skipped. Attributes not named below, such
		// as Expires, are dropped.
		for (int i = 1; i < parts.length; i++) {
			definition = parts[i].trim().split("=");
			key = definition[0].trim();
			if (key.equalsIgnoreCase("httponly"))
				continue;
			if (key.equalsIgnoreCase("secure")) {
				cookie.setSecure(true);
				continue;
			}
			// A value holding a second '=' splits into three parts and is skipped along with the
			// attribute.
			if (definition.length != 2)
				continue;
			value = definition[1].trim();
			if (key.equalsIgnoreCase("max-age")) {
				// The value is in seconds, so Max-Age=3600 gives an expiry an hour ahead. A
				// non-numeric value throws NumberFormatException.
				long maxAge = Long.parseLong(value);
				cookie.setExpiryDate(new Date(maxAge * 1000L + System.currentTimeMillis()));
				continue;
			}
			if (key.equalsIgnoreCase("domain")) {
				cookie.setDomain(value);
				continue;
			}
			if (key.equalsIgnoreCase("path")) {
				cookie.setPath(value);
				continue;
			}
			if (key.equalsIgnoreCase("comment")) {
				cookie.setComment(value);
				continue;
			}
			
		}
		
		// The service's host (a setting) before any ':' becomes the domain. This overrides any
		// Domain attribute parsed above.
		String[] domainParts = java.net.URI.create(toServerUrl("https://service.example")).getHost().split(":");

		// String.split yields an empty array only when the host is made up of colons alone, so the
		// first part is normally the whole configured host.
		if (domainParts.length > 0)
			cookie.setDomain(domainParts[0]);
		else
			cookie.setDomain("service.example");
		// Clearing first leaves this cookie as the only one in the store, replacing any earlier
		// session.
		clearCookies();
		httpClient.getCookieStore().addCookie(cookie);
		Logger.info(tag, "Http cookie set");
	}
	
	/**
	 * The service's and the rates' hosts are settings: the configuration may name others in
	 * place of the hosts written in the request addresses.
	 */
	public static String toServerUrl(String url) {
		ConfigurationService config = App.getInstance().getConfigurationService();
		return url.replace("https://service.example", config.getString(AppConstants.serviceUrlKey, "https://service.example"))
				.replace("https://rates.example", config.getString(AppConstants.ratesUrlKey, "https://rates.example"));
	}

	/**
	 * Empties the shared store used by every HTTP request; stop and setCookie both rely on it.
	 */
	public void clearCookies() {
		httpClient.getCookieStore().clear();
	}
	
	/**
	 * Synchronized on the instance, so postForm and postBody never run at the same time on the
	 * shared client. The cookie policy is set on each call because the contact methods swap the
	 * client's params object, and the setting has to land on whichever params object is current.
	 */
	protected synchronized byte[] postForm(String url, Map<String, String> data) throws IOException {
		httpClient.getParams().setParameter("http.protocol.cookie-policy","rfc2109");
		// Callers pass addresses with the fixed hosts; the configured host is substituted here.
		HttpPost post = new HttpPost(toServerUrl(url));
		post.setHeader("User-Agent","Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
		post.setHeader("Accept","text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");		
		post.setHeader("Accept-Charset","utf-8");

		//Convert x-www-form-urlencoded
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// Each map entry becomes one form field. The maps are HashMaps, so the field order on the
		// wire is not fixed.
		for (Entry<String, String> entry : data.entrySet()) {
			nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		post.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
		// Cookies from the store and the shared context go with the request. The status code is
		// not checked, so an error page's body is returned like any other and fails later in JSON
		// parsing.
		HttpResponse httpResponse = httpClient.execute(post, httpContext);
		HttpEntity entity = null;
		if (httpResponse != null) {
			entity = httpResponse.getEntity();
			// Reads the whole body into memory, which also consumes the entity so the connection
			// can be reused.
			return EntityUtils.toByteArray(entity);
		}
		return null;
	}
	
	/**
	 * Same headers as postForm, but the body is the given text as-is, with no content type set.
	 */
	protected synchronized byte[] postBody(String url, String json) throws IOException {
		httpClient.getParams().setParameter("http.protocol.cookie-policy","rfc2109");
		HttpPost post = new HttpPost(toServerUrl(url));
		post.setHeader("User-Agent","Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.15 (KHTML, like Gecko) Chrome/24.0.1295.0 Safari/537.15");
		post.setHeader("Accept","text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");		
		post.setHeader("Accept-Charset","utf-8");
		
		HttpEntity entity = null;
		// getBytes with no argument uses the platform's default charset.
		byte[] bytes = json.getBytes();		
		post.setEntity(new ByteArrayEntity(bytes));
		// As with forms, the body is returned whatever the response status.
		HttpResponse httpResponse = httpClient.execute(post, httpContext);
		if (httpResponse != null) {
			entity = httpResponse.getEntity();
			return EntityUtils.toByteArray(entity);
		}
		return null;
	}
	
	/**
	 * The JSON-body path, always over HTTP, used only by the contact import, add and update calls.
	 * Unknown JSON properties are skipped; any exception is logged and null is returned.
	 */
	protected <T> T getResponse(String url, String body, TypeReference<T> type) {
		T result = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
			Logger.debug(tag, "!!!!!getResponse HTTP start URL=" + url);
			byte[] response = postBody(url,body);
			// A null body from postBody throws here and ends in the catch below, so the method
			// returns null.
			Logger.debug(tag, "!!!!!getResponse HTTP end =" + new String(response));
			
			result = mapper.readValue(response, type);
		} catch (Exception e) {
			// Exceptions that carry no message are logged under the text NullPointerException,
			// whatever their actual type.
			String errMsg = e.getMessage() == null ? "NullPointerException" : e.getMessage();
			Logger.error(tag, errMsg);
			Logger.exception(tag, errMsg, e);
		}
		
		return result;
	}
	
	/**
	 * The one dispatch point for form-style calls: useRTMP picks the signalling channel, otherwise
	 * an HTTP form post. Either way a failure of any kind yields null, never an exception, so
	 * callers must check for null before using the result.
	 */
	protected <T> T requestResponse(String url, Map<String, String> data, TypeReference<T> type, boolean useRTMP) {
		T result = null;
		if (useRTMP) {
			// The request id is the next of requestIds as a decimal string. The callback returns it
			// unchanged to find the waiting holder.
			String hashId = String.valueOf(requestIds.incrementAndGet());
			try {
			// When signalling is down the call ends at once with null. The finally block still
			// runs, and removing an id that was never added does nothing.
			if (!App.getInstance().getSignallingService().isConnected()) {
				Logger.debug(tag, "!!!!!HTTP SERVICE  httpRequest engine is NOT CONNECTED skipping");
				return null;
			}
				
				ResponseHolder response = new ResponseHolder();
				ObjectMapper mapper = new ObjectMapper();
				String body = null;
				// The map becomes one JSON object, for example {"number":"123"}, sent as the
				// request body.
				body = mapper.writeValueAsString(data);
				// The holder is registered before the request goes out, so a reply that arrives at
				// once still finds it.
				pendingResponses.put(hashId, response);

				Logger.debug(tag, "!!!!!getResponse RTMP start URL=" + url);
				// The address is handed over as written, without toServerUrl, unlike the HTTP
				// path.
				ZangiWrapper.httpRequest(hashId,url,body);

				// the callback fills the holder and wakes this thread
				synchronized (response) {
					// Blocks for at most 20 s unless the reply is already in. The callback both
					// removes the holder and notifies it, and after the wait the filled field is the
					// only sign of success.
					if (response.response == null) {
						response.wait(20000L);
					}
				}
				Logger.debug(tag, "!!!!!getResponse RTMP end");
				// Still null means the 20 s passed with no reply. The finally block then removes
				// the holder, so a late reply is dropped by the callback.
				if (response.response == null) {
					return null;
				}
				// As on the HTTP path, fields the model classes lack are skipped.
				result = (new ObjectMapper()).disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(response.response, type);
			} catch (Exception e) {
				String errMsg = e.getMessage() == null ? "NullPointerException" : e.getMessage();
				Logger.error(tag, errMsg);
				Logger.exception(tag, errMsg, e);
			} finally {
				// Runs on every exit from the RTMP branch (success, timeout, not connected or
				// exception), so no entry outlives its request.
				pendingResponses.remove(hashId);
			}
		} else {
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
				Logger.debug(tag, "!!!!!getResponse HTTP start URL=" + url);
	   	        // Unlike the RTMP branch, this path works whether or not signalling is connected.
	   	        byte[] response = postForm(url, data);
				// As in getResponse, a null body throws here and the method returns null.
				Logger.debug(tag, "!!!!!getResponse HTTP end =" + new String(response));

				result = mapper.readValue(response, type);
			} catch (Exception e) {
				String errMsg = e.getMessage() == null ? "NullPointerException" : e.getMessage();
				Logger.error(tag, errMsg);
				Logger.exception(tag, errMsg, e);
			}
		}
		return result;
	}
	
	/**
	 * Always over HTTP. In reseller mode an empty reseller field is added and a different address
	 * is used; both send android=1 with the credentials.
	 */
	public ServiceResult<LoginResultItem> register(String username, String password, String version) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("password", password);
		data.put("version", version);
		data.put("username", username);
		data.put("android", "1");
		ServiceResult<LoginResultItem>  service = null;
		if (AppConstants.resellerMode) {
			// The field is present but empty; only its presence differs from the other branch.
			data.put("reseller", "");
			service = requestResponse("https://service.example/api/v2/register3", data, new TypeReference<ServiceResult<LoginResultItem>>() {}, false);
		} else {
			service = requestResponse("https://service.example/api/v2/register/wc", data, new TypeReference<ServiceResult<LoginResultItem>>() {}, false);
		}
		return service;
	}

	/**
	 * The whole list travels as one form field holding a JSON array, for example ["a","b"]; the
	 * declared IOException comes only from that serialization.
	 */
	public ServiceResult<Boolean> blockContacts(List<String> users, String action, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper mapper = new ObjectMapper();
		data.put("contacts", mapper.writeValueAsString(users));
		data.put("action", action);
		return requestResponse("https://service.example/api/v2/blockcontacts", data, new TypeReference<ServiceResult<Boolean>>() {}, useRTMP);
	}
	
	/**
	 * Sends the reseller id as the only field; the reply's payload is a string.
	 */
	public ServiceResult<String> addReseller(String resellerId, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper mapper = new ObjectMapper();
		data.put("reseller", resellerId);
		ServiceResult<String> service = requestResponse("https://service.example/api/v2/addReseller", data, new TypeReference<ServiceResult<String>>() {}, useRTMP);
		return service;
	}
	
	/**
	 * Sends the card barcode under the field name card.
	 */
	public ServiceResult<Boolean> chargeCard(String cardBarcode, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper mapper = new ObjectMapper();
		data.put("card", cardBarcode);
		ServiceResult<Boolean> service = requestResponse("https://service.example/api/v2/chargingCard", data, new TypeReference<ServiceResult<Boolean>>() {}, useRTMP);
		return service;
	}
	
	/**
	 * Same address and fields as blockContacts; only the reply type differs, read here as a list
	 * of strings.
	 */
	public ServiceResult<List<String>> blockContactsWithResult(List<String> users, String action, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper mapper = new ObjectMapper();
		data.put("contacts", mapper.writeValueAsString(users));
		data.put("action", action);
		return requestResponse("https://service.example/api/v2/blockcontacts", data, new TypeReference<ServiceResult<List<String>>>() {}, useRTMP);
	}
	
	/**
	 * The number goes into the path as given, without URL encoding, and the form is empty;
	 * toServerUrl swaps the rates host using ratesUrlKey.
	 */
	public ServiceResult<RateRequestItem> getRates(String number, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper mapper = new ObjectMapper();
		return requestResponse("https://rates.example/rates/getPrices_Phone/"+number, data, new TypeReference<ServiceResult<RateRequestItem>>() {}, useRTMP);
	}

	/**
	 * Sends the number as a form field to the service host, unlike getRates, which puts it in the
	 * path.
	 */
	public ServiceResult<CallBackCallOutPriceName> getCallPrice(String number, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper mapper = new ObjectMapper();
		data.put("number", number);
		return requestResponse("https://service.example/api/v2/getCallPrice", data, new TypeReference<ServiceResult<CallBackCallOutPriceName>>() {}, useRTMP);
	}
	
	/**
	 * The number goes in the path as-is and the country in the form.
	 */
	public ServiceResult<CountryPriceItem> getCountryPrices(String country, String number, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper mapper = new ObjectMapper();
		data.put("country", country);
		return requestResponse("https://rates.example/rates/getPrices_PhoneCountry/"+number, data, new TypeReference<ServiceResult<CountryPriceItem>>() {}, useRTMP);
	}
	
	/**
	 * Sends four plain string fields; the sticker id goes under stId and the user id under fbId.
	 */
	public ServiceResult<Boolean> shareSticker(String fbUsername, String action, String stickerId, String fbUserId, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper mapper = new ObjectMapper();
		data.put("username", fbUsername);
		data.put("action", action);
		data.put("stId", stickerId);
		data.put("fbId", fbUserId);
		return requestResponse("https://service.example/api/fb/stshare", data, new TypeReference<ServiceResult<Boolean>>() {}, useRTMP);
	}

	/**
	 * The friend list and the user are each serialized to JSON and sent as separate form fields
	 * next to the plain promotionId.
	 */
	public ServiceResult<Boolean> shareWithFriends(List<FacebookUser> fbFriends, FacebookUser fbUser, String stickerId, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper mapper = new ObjectMapper();
		data.put("friends", mapper.writeValueAsString(fbFriends));
		data.put("user", mapper.writeValueAsString(fbUser));
		data.put("promotionId", stickerId);
		return requestResponse("https://service.example/api/fb/share", data, new TypeReference<ServiceResult<Boolean>>() {}, useRTMP);
	}

    /**
     * Sends one number field; the reply's payload is a Boolean.
     */
    public ServiceResult<Boolean> isUserRegistered(String number, boolean useRTMP) {
		ServiceResult<Boolean> result = null;
			Map<String, String> data = new HashMap<String, String>();
			data.put("number", number);
			result = requestResponse("https://service.example/api/v2/isuserregistered", data, new TypeReference<ServiceResult<Boolean>>() {}, useRTMP);
		return result;
	}

	/**
	 * Both branches post username and countryCode to the same address, so resellerMode does not
	 * change this request.
	 */
	public ServiceResult<String> checkNumber(String phoneNumber, String countryCode, boolean useRTMP) {
		ServiceResult<String> service = null;
		Map<String, String> data = new HashMap<String, String>();
		data.put("countryCode", countryCode);
		if (AppConstants.resellerMode) {
			data.put("username", phoneNumber);
			service = requestResponse("https://service.example/api/v2/checknumber/wc", data, new TypeReference<ServiceResult<String>>() {}, useRTMP);
		} else {
			data.put("username", phoneNumber);
			service = requestResponse("https://service.example/api/v2/checknumber/wc", data, new TypeReference<ServiceResult<String>>() {}, useRTMP);
		}
		return service;
	}

	/**
	 * Sends the numbers as a JSON array plus a list field whose JSON form of 1 is the string 1. If
	 * serialization fails, the trace is printed and the request still goes out with whatever
	 * fields were already put.
	 */
	public ServiceResult<List<String>> checkNumbers(List<String> numberList, boolean useRTMP) {
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper mapper = new ObjectMapper();
		try {
			data.put("contacts", mapper.writeValueAsString(numberList));
			data.put("list", mapper.writeValueAsString(1));
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		return requestResponse("https://service.example/api/v2/checkNumbers/wc", data, new TypeReference<ServiceResult<List<String>>>() {}, useRTMP);
	}

	/**
	 * An empty password is left out of the form; a null one throws NullPointerException at
	 * length(), before any request is made.
	 */
	public ServiceResult<String> setVerify(String username, String password, String code, boolean useRTMP) {
		ServiceResult<String> service = null;
		Map<String, String> data = new HashMap<String, String>();
		data.put("username", username);
		if (password.length() != 0) {
			data.put("password", password);
		}
		data.put("verifycode", code);
		if (AppConstants.resellerMode) {
			service = requestResponse("https://service.example/api/v2/setverify/wc", data, new TypeReference<ServiceResult<String>>() {}, useRTMP);
		} else {
			service = requestResponse("https://service.example/api/v2/setverify/wc", data, new TypeReference<ServiceResult<String>>() {}, useRTMP);
		}
		return service;
	}
	
	/**
	 * Same fields and password rule as setVerify, sent to the setverifycall address in either
	 * mode.
	 */
	public ServiceResult<String> setVerifyCall(String username, String password, String code, boolean useRTMP) {
		ServiceResult<String> service = null;
		Map<String, String> data = new HashMap<String, String>();
		data.put("username", username);
		if (password.length() != 0)
			data.put("password", password);
		data.put("verifycode", code);
		if (AppConstants.resellerMode) {
			service = requestResponse("https://service.example/api/v2/setverifycall", data, new TypeReference<ServiceResult<String>>() {}, useRTMP);
		} else {
			service = requestResponse("https://service.example/api/v2/setverifycall", data, new TypeReference<ServiceResult<String>>() {}, useRTMP);
		}
		return service;
	}

	/**
	 * The form carries no fields; the reply's payload is a list of integers.
	 */
	public ServiceResult<List<Integer>> getMyStickers(boolean useRTMP) {
		Map<String, String> data = new HashMap<String, String>();
		return requestResponse("https://service.example/api/v2/getmystickers", data, new TypeReference<ServiceResult<List<Integer>>>() {}, useRTMP);
	}

	/**
	 * The packageName argument is sent under the field name os.
	 */
	public ServiceResult<StickersServiceResultItem> getPackageByCountry(String tab, String packageName, String language,
			boolean useRTMP) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("language", language);
		data.put("tab", tab);
		data.put("os", packageName);
		return requestResponse("https://service.example/api/v2/packagebycountryvirus", data, new TypeReference<ServiceResult<StickersServiceResultItem>>() {}, useRTMP);
	}

	/**
	 * Same address as getPackageByCountry, without the tab field.
	 */
	public ServiceResult<StickersServiceResultItem> getPackageByLanguage(String language, String packageName,
			boolean useRTMP) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("language", language);
		data.put("os", packageName);

		return requestResponse("https://service.example/api/v2/packagebycountryvirus", data, new TypeReference<ServiceResult<StickersServiceResultItem>>() {}, useRTMP);
	}

	/**
	 * Sends the package id, the language and packageName as os; note that the boolean comes before
	 * packageName in this signature.
	 */
	public ServiceResult<StickerListItem> getStickerPackage(String packageId, String language, boolean useRTMP, String packageName) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("stickerPackageId", packageId);
		data.put("language", language);
		data.put("os", packageName);
		return requestResponse("https://service.example/api/v2/getpackage", data, new TypeReference<ServiceResult<StickerListItem>>() {}, useRTMP);
	}

	/**
	 * The token is sent under the field name bucketId.
	 */
	public ServiceResult<Boolean> androidPayments(String token, boolean useRTMP) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("bucketId", token);
		ServiceResult<Boolean> service = requestResponse("https://service.example/api/v2/androidpayments", data, new TypeReference<ServiceResult<Boolean>>() {}, useRTMP);
		return service;
	}
	
	/**
	 * The body argument goes under the field name message.
	 */
	public ServiceResult<String> sendSms(String to, String body, boolean useRTMP) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("to", to);
		data.put("message", body);
		return requestResponse("https://service.example/api/v2/sendsms", data, new TypeReference<ServiceResult<String>>() {}, useRTMP);
	}
	
	/**
	 * Sends first name, last name and image under fName, lName and img.
	 */
	public ServiceResult<Boolean> editProfile(String firstName, String lastName, String img, boolean useRTMP) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("fName", firstName);
		data.put("lName", lastName);
		data.put("img", img);
		return requestResponse("https://service.example/api/v2/profileEdit", data, new TypeReference<ServiceResult<Boolean>>() {}, useRTMP);
	}

	/**
	 * Sends the username and reads the reply as a UserProfileObject.
	 */
	public ServiceResult<UserProfileObject> getProfile(String username, boolean useRTMP) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("username", username);
		return requestResponse("https://service.example/api/v2/profileGet", data, new TypeReference<ServiceResult<UserProfileObject>>() {}, useRTMP);
	}

	/**
	 * No fields are sent, so on the HTTP path the cookie from setCookie is all that goes with the
	 * request.
	 */
	public ServiceResult<Boolean> rateUser(boolean useRTMP) {
		Map<String, String> data = new HashMap<String, String>();
		return requestResponse("https://service.example/api/v2/rateuser", data, new TypeReference<ServiceResult<Boolean>>() {}, useRTMP);
	}
	
	/**
	 * An empty request as well; the reply's payload is a string.
	 */
	public ServiceResult<String> getUserMining(boolean useRTMP) {
		Map<String, String> data = new HashMap<String, String>();
		return requestResponse("https://service.example/api/v2/getUserMining", data, new TypeReference<ServiceResult<String>>() {}, useRTMP);
	}

	/**
	 * Sends the country under country and expects a string payload.
	 */
	public ServiceResult<String> deleteRoamingNumber(String country, boolean useRTMP) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("country", country);
		return requestResponse("https://service.example/api/v2/deleteroamingnumberiso", data,
				new TypeReference<ServiceResult<String>>() {
				}, useRTMP);
	}

	/**
	 * The roaming number is sent as one JSON-valued field.
	 */
	public ServiceResult<String> editRoamingNumber(ZangiRoamingNumber roamingNumber, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper objectMapper = new ObjectMapper();
		data.put("roamingNumber", objectMapper.writeValueAsString(roamingNumber));
		return requestResponse("https://service.example/api/v2/editroamingnumberiso", data,
				new TypeReference<ServiceResult<String>>() {
				}, useRTMP);
	}

	/**
	 * Read into a Set, so entries that Jackson builds as equal collapse to one.
	 */
	public ServiceResult<Set<ZangiRoamingNumber>> getRoamingList(boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		return requestResponse("https://service.example/api/v2/getroaminglistiso", data,
				new TypeReference<ServiceResult<Set<ZangiRoamingNumber>>>() {
				}, useRTMP);
	}

	/**
	 * The countryCode argument is sent under the field name country.
	 */
	public ServiceResult<String> setRoamingActive(String countryCode, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("country", countryCode);
		return requestResponse("https://service.example/api/v2/setroamingactiveiso", data,
				new TypeReference<ServiceResult<String>>() {
				}, useRTMP);
	}

	/**
	 * Always over HTTP, with the contacts as a raw JSON array body. The same params object that
	 * was put in empty gets the 20 s timeouts and is put back in afterwards.
	 */
	public ServiceResult<ZangiContactsSet> importContacts(Collection<ZangiContact> contacts) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		String json = objectMapper.writeValueAsString(contacts);
		HttpParams httpParameters = new BasicHttpParams();
		// Replaces the client params with an empty set, so the constructor's 20 s timeouts do not
		// apply to this request; they are set again once it is done.
		httpClient.setParams(httpParameters);
		ServiceResult<ZangiContactsSet> service = getResponse("https://service.example/api/v2/importcontacts", json,
				new TypeReference<ServiceResult<ZangiContactsSet>>() {
				});
		// Sets the timeouts on the object now in use; setting them again on the client is what
		// makes this visible even if the client reads params at install time.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);
		httpClient.setParams(httpParameters);
		return service;
	}

	/**
	 * Same JSON-body pattern and params swap as importContacts, reading the reply as a list of
	 * contacts.
	 */
	public ServiceResult<List<ZangiContact>> addContacts(Collection<ZangiContact> contacts) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		String json = objectMapper.writeValueAsString(contacts);
		HttpParams httpParameters = new BasicHttpParams();
		// Empty params while the request runs, so the constructor's 20 s timeouts do not apply to
		// it.
		httpClient.setParams(httpParameters);
		ServiceResult<List<ZangiContact>> service = getResponse("https://service.example/api/v2/addcontacts", json,
				new TypeReference<ServiceResult<List<ZangiContact>>>() {
				});
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);
		httpClient.setParams(httpParameters);
		return service;
	}

	/**
	 * Unlike the other contact calls this goes through requestResponse, so the ids travel as one
	 * JSON form field; the params swap only affects the HTTP path.
	 */
	public ServiceResult<Boolean> deleteContacts(Collection<Long> contactIdSet, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper objectMapper = new ObjectMapper();
		data.put("contacts", objectMapper.writeValueAsString(contactIdSet));
		HttpParams httpParameters = new BasicHttpParams();
		httpClient.setParams(httpParameters);
		ServiceResult<Boolean> service = requestResponse("https://service.example/api/v2/deletecontacts", data,
				new TypeReference<ServiceResult<Boolean>>() {
				}, useRTMP);
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);
		httpClient.setParams(httpParameters);
		return service;
	}

	/**
	 * Same JSON-body pattern and params swap as addContacts, posted to the update address.
	 */
	public ServiceResult<List<ZangiContact>> updateContacts(Collection<ZangiContact> contacts) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		String json = objectMapper.writeValueAsString(contacts);
		HttpParams httpParameters = new BasicHttpParams();
		httpClient.setParams(httpParameters);
		ServiceResult<List<ZangiContact>> service = getResponse("https://service.example/api/v2/updatecontacts", json,
				new TypeReference<ServiceResult<List<ZangiContact>>>() {
				});
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);
		httpClient.setParams(httpParameters);
		return service;
	}

	/**
	 * The sync time is sent as a decimal string, for example 0 becomes "0", under the key held in
	 * lastSyncTimeKey.
	 */
	public ServiceResult<ZangiContactsSet> diffContacts(long lastSyncTime, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		data.put(AppConstants.lastSyncTimeKey, String.valueOf(lastSyncTime));
		return requestResponse("https://service.example/api/v2/diffcontacts2", data,
				new TypeReference<ServiceResult<ZangiContactsSet>>() {
				}, useRTMP);
	}

	/**
	 * The contact is sent as one JSON-valued field.
	 */
	public ServiceResult<String> addToFavorite(ZangiContact contact, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper objectMapper = new ObjectMapper();
		data.put("contact", objectMapper.writeValueAsString(contact));
		return requestResponse("https://service.example/api/v2/addtofavorite2", data,
				new TypeReference<ServiceResult<String>>() {
				}, useRTMP);

	}

	/**
	 * An empty request whose reply is read as a ZangiUserBalance.
	 */
	public ServiceResult<ZangiUserBalance> getUserBalance(boolean useRTMP) {
		Map<String, String> data = new HashMap<String, String>();
		return requestResponse("https://service.example/api/v2/getuserbalance", data,
				new TypeReference<ServiceResult<ZangiUserBalance>>() {
				}, useRTMP);
	}
	
	/**
	 * Sends username, language and android=1 to the same address in either mode.
	 */
	public ServiceResult<String> getVerify(String username, String language, boolean useRTMP) {
		ServiceResult<String> result = null;
		Map<String, String> data = new HashMap<String, String>();
		data.put("username", username);
		data.put("language", language);
		data.put("android", "1");
		if (AppConstants.resellerMode) {
			result = requestResponse("https://service.example/api/v2/getverify/wc", data, new TypeReference<ServiceResult<String>>() {}, useRTMP);
		} else {
			result = requestResponse("https://service.example/api/v2/getverify/wc", data, new TypeReference<ServiceResult<String>>() {}, useRTMP);
		}
		return result;
	}
	
	/**
	 * Same as getVerify plus an audio field.
	 */
	public ServiceResult<String> getVerifyWithAudio(String username, String language, String audio, boolean useRTMP) {
		ServiceResult<String> result = null;
		Map<String, String> data = new HashMap<String, String>();
		data.put("username", username);
		data.put("language", language);
		data.put("audio", audio);
		data.put("android", "1");
		if (AppConstants.resellerMode) {
			result = requestResponse("https://service.example/api/v2/getverify/wc", data, new TypeReference<ServiceResult<String>>() {}, useRTMP);
		} else {
			result = requestResponse("https://service.example/api/v2/getverify/wc", data, new TypeReference<ServiceResult<String>>() {}, useRTMP);
		}
		return result;
	}

	/**
	 * The number is sent under the field name callee.
	 */
	public ServiceResult<String> requestCallback(String number, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper objectMapper = new ObjectMapper();
		data.put("callee", number);
		return requestResponse("https://service.example/api/v2/callback", data,
				new TypeReference<ServiceResult<String>>() {
				}, useRTMP);
	}

	/**
	 * Puts the 20 s connect and read timeouts back on the client, on a fresh params object, both
	 * before and after the call, as the contact methods do after theirs.
	 */
	public ServiceResult<Map<String, String>> getLocation(boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);
		httpClient.setParams(httpParameters);
		ServiceResult<Map<String, String>> service = requestResponse("https://service.example/api/v2/location2", data,
				new TypeReference<ServiceResult<Map<String, String>>>() {
				}, useRTMP);
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);
		httpClient.setParams(httpParameters);
		return service;
	}
	
	/**
	 * Sends the text id and language; the reply's payload is a string-to-string map.
	 */
	public ServiceResult<Map<String, String>> getText(String textId, String language, boolean useRTMP) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper objectMapper = new ObjectMapper();
		data.put("textId", textId);
		data.put("language", language);
		return requestResponse("https://service.example/api/v2/text", data,
				new TypeReference<ServiceResult<Map<String, String>>>() {
				}, useRTMP);
	}
	
	/**
	 * Always over HTTP, whatever the signalling state; android is sent as true here rather than
	 * the 1 used by the verify calls.
	 */
	public ServiceResult<String> registerPushNotification(String deviceID) throws IOException {
    	Logger.debug(tag, "registerPushNotification");
		Map<String, String> data = new HashMap<String, String>();
		ObjectMapper objectMapper = new ObjectMapper();
		data.put("deviceID", deviceID);
		data.put("android", "true");
		return requestResponse("https://service.example/api/v2/registerpushnotification", data,
				new TypeReference<ServiceResult<String>>() {
				}, false);
	}

	/**
	 * Follows useRTMP; the address is spelled as written and must match the server's as it stands.
	 */
	public ServiceResult<String> unregisterPushNotification(String deviceID, boolean useRTMP) {
    	Logger.debug(tag, "unRegisterPushNotification");
		Map<String, String> data = new HashMap<String, String>();
		data.put("deviceID", deviceID);
		data.put("android", "true");
		return requestResponse("https://service.example/api/v2/unregistrpushnotification", data,
				new TypeReference<ServiceResult<String>>() {
				}, useRTMP);
	}

	/**
	 * Always over RTMP, so it returns null at once when signalling is disconnected; the flag
	 * becomes 1 or 0.
	 */
	public ServiceResult<Boolean> setUserSettings(boolean isJoin) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("join", isJoin ? "1" : "0");
		return requestResponse("https://service.example/api/v2/setusersettings", data,
				new TypeReference<ServiceResult<Boolean>>() {
				},
				true);
	}

	/**
	 * Always over RTMP. Amount and currency are sent only when both are non-null, and
	 * purchaseJsonData travels under the field name amount.
	 */
	public ServiceResult<Boolean> purchase(String packageName, String productId, String token, String purchaseJsonData, String currency) throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		data.put("packageName", packageName);
		data.put("productId", productId);
		data.put("token", token);
		if (purchaseJsonData != null && currency != null) {
			data.put("amount", purchaseJsonData);
			data.put("currency", currency);
		}
		ServiceResult<Boolean> service = requestResponse("https://service.example/api/v2/androidPurchases", data,
				new TypeReference<ServiceResult<Boolean>>() {
				},
				true);
		return service;
	}

	/**
	 * An empty RTMP request; like the other RTMP-only calls it returns null when signalling is
	 * down.
	 */
	public ServiceResult<Boolean> checkPurchasesLimit() throws IOException {
		Map<String, String> data = new HashMap<String, String>();
		ServiceResult<Boolean> service = requestResponse("https://service.example/api/v2/checkPurchasesLimit", data,
				new TypeReference<ServiceResult<Boolean>>() {
				},
				true);
		return service;
	}
	
	/**
	 * Delivers RTMP replies from the wrapper to the caller waiting on the matching id.
	 */
	static class WrapperCallBack implements RequestCallBack {	
		@Override
		public void onResponse(String queryId, String response) {
			// Removing rather than reading means each id is served once; a duplicate or late reply
			// finds no holder and is ignored.
			ResponseHolder holder = pendingResponses.remove(queryId);
			if (holder != null) {
				// Set under the holder's lock, so the waiter sees the reply whether it checks it
				// before waiting or is woken by notifyAll.
				synchronized(holder) {
					holder.response = response;
					holder.notifyAll();
				}
			}
		}
	}
}
