/*
 * Builds request paths and page links for a company-search and enterprise-information backend, and
 * runs blocking requests through the inherited operation method. Each response body becomes a
 * typed result object. Most request methods follow one shape: append encoded parameters, token and
 * device id, then pass an anonymous ResponseCallback that parses the body into a one-element
 * array. A thrown BaseException becomes a result carrying its code instead. Hosts are chosen from
 * sApiType, and getAPI maps request ids 1 to 3 to service roots. Call init(deviceId) before any
 * method that appends a device id, and note that page codes from encryptWithTimestamp share one
 * static timestamp across instances.
 */
package enterprise.search;

import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.UserInfo;
import com.pelrofen.tianshu.base.BaseApi;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.enterpriseinfo.CheckSearchResult;
import com.pelrofen.tianshu.enterpriseinfo.CompanyInfoResult;
import com.pelrofen.tianshu.enterpriseinfo.FuzzySearchResult;
import com.pelrofen.tianshu.enterpriseinfo.HotIndustryList;
import com.pelrofen.tianshu.enterpriseinfo.HotKeywordResult;
import com.pelrofen.tianshu.enterpriseinfo.NavigationBarResult;
import com.pelrofen.tianshu.enterpriseinfo.OnlineSearchResult;
import com.pelrofen.tianshu.enterpriseinfo.PreciseInfoResult;
import com.pelrofen.tianshu.enterpriseinfo.SampleCompanyInfo;
import com.pelrofen.tianshu.enterpriseinfo.SearchResult;
import com.pelrofen.tianshu.exception.TianShuException;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EnterpriseSearchApi extends BaseApi {
	
	/**
	 * Passed as the timeout argument to operation by the search, lookup and detail calls; the hot
	 * keyword, hot domain and navigation calls pass 12000 instead.
	 */
	public static final int SEARCH_TIMEOUT = 3000;
	/**
	 * Set only through init and null until then; getDeviceId throws rather than return null, so
	 * every URL builder that appends it fails before init.
	 */
	String deviceId;
	
	/**
	 * The three mode fields are final, so this constructor is where they must get their values (1,
	 * 2 and 3).
	 */
	public EnterpriseSearchApi() {
		modeOne = 1;
		modeTwo = 2;
		modeThree = 3;
	}
	private static EnterpriseSearchApi instance;
	
	/**
	 * Creates the shared instance on the first call and returns it afterwards; that instance still
	 * has no device id until init is called on it.
	 */
	public static EnterpriseSearchApi getInstance() {
		if (instance == null) {
			instance = new EnterpriseSearchApi();
		}
		return instance;
	}
	
	public static EnterpriseSearchApi getSearchApi() {
		return null;
	}
	
	/**
	 * 返回企业信息系统地址
	 */
	private String getInfoBaseUrl() {
		// Prefers the address the user info holds for API slot 18, and uses a host chosen by
		// sApiType only when that is null: 2 and 0 each pick their own host, and any other value
		// picks the test host. getUrlType, getCompanyUrl and getProductUrl all build on this.
		String baseUrl = TianShuAPI.getUserInfo().getAPI(18);
		if (baseUrl == null) {
			if (TianShuAPI.sApiType == 2) {
				baseUrl = "https://info12013.contactsapp.example";
			} else if (TianShuAPI.sApiType == 0) {
				baseUrl = "https://info.contactsapp.example";
			} else {
				baseUrl = "https://info.contactsapp-test.example";
			}
		}
		return baseUrl;
	}
	
	/**
	 * Values 1 and 2 select their own hosts, and every other value, 0 included, falls to the
	 * default host; getAPI uses this for request id 2.
	 */
	private String getSrhBaseUrl() {
		switch (TianShuAPI.sApiType) {
		case 1:
			return "https://srh-sandbox.searchsvc.example";
		case 2:
			return "https://srh-pre.searchsvc.example";
		default:
			return "https://srh.searchsvc.example";
		}
	}
	
	/**
	 * Only value 1 selects a separate host, so 2 shares the default with 0; getAPI uses this for
	 * request id 3.
	 */
	private String getSrhKrBaseUrl() {
		switch (TianShuAPI.sApiType) {
		case 1:
			return "https://srh-kr-sandbox.searchsvc.example";
		default:
			return "https://srh-kr.searchsvc.example";
		}
	}
	
	public String formatUrl(String url, String code) {
		// Uses FROM_CARD_RECOGNITION as the source when the caller gives none.
		return formatUrl(url, code, FROM_CARD_RECOGNITION);
	}
	
	public String formatUrl(String url, String code, String from) {
		if (url.contains("?")) {
			url = url + "&";
		} else {
			url = url + "?";
		}
		// from is appended unencoded, and code is the output of encryptWithTimestamp; getDeviceId
		// throws here if init was never called.
		url = url + "from=" + from + "&device_id=" + getDeviceId()
				+ "&code=" + encryptWithTimestamp(code);
		return url;
	}
	
	/**
	 * 获取SCP企业信息页面的地址 
	 * 
	 * @param companyId 企业id
	 */
	public String getSCPCompanyUrl(String companyId) {
		StringBuilder urlStr = new StringBuilder();
		// Only sApiType 1 uses the test host, and 0 and 2 share the production host; companyId is
		// appended unencoded, and the token is empty rather than absent when none is held, because
		// getToken maps null to "".
		if (TianShuAPI.sApiType == 1) {
			urlStr.append("https://corpko.contactsapp-test.example/");
		} else {
			urlStr.append("https://corpko.contactsapp.example/");
		}
		urlStr.append("?company_id=").append(companyId);
		urlStr.append("&token=").append(getToken());
		urlStr.append("&device_id=").append(getDeviceId());
		return urlStr.toString();
	}
	
	/**
	 * 获取SCP企业信息页面的地址 
	 * 
	 * @param companyId 企业id
	 */
	public String getSCPCompanyUrl(String companyId, String from) {
		StringBuilder urlStr = new StringBuilder();
		// Same as the one-argument form, with from added last and unencoded; StringBuilder appends
		// a null from as the text "null".
		if (TianShuAPI.sApiType == 1) {
			urlStr.append("https://corpko.contactsapp-test.example/");
		} else {
			urlStr.append("https://corpko.contactsapp.example/");
		}
		urlStr.append("?company_id=").append(companyId);
		urlStr.append("&token=").append(getToken());
		urlStr.append("&device_id=").append(getDeviceId());
		urlStr.append("&from=").append(from);
		return urlStr.toString();
	}
	
	/**
	 * 获取我的视频名片地址
	 * @param lang 语言
	 */
	public String getMyVideoCardUrl(String lang) {
		String urlSrt;
		// sApiType 0 picks the first host, and 1 and 2 share the other; token and lang are
		// appended unencoded, and no device id is added, so init is not needed here.
		if (TianShuAPI.sApiType == 0) {
			urlSrt = "https://b.contactsapp.example/mobile/meetingGuide";
		} else {
			urlSrt = "https://b12013.contactsapp.example/mobile/meetingGuide";
		}
		return urlSrt + "?token=" + getToken() + "&lang=" + lang;
	}
	
	/**
	 * 
	 * 搜索和公司name相关的企业
	 * 
	 * @param keyword  关键字
	 * @param domainIntroduce 行业介绍
	 * @param provinceIntroduce 省会介绍
	 * @param cityIntroduce 城市介绍
	 * @param capiFrom  开始于
	 * @param capiTo  结束于
	 * @param registerTimeStart   开始注册时间
	 * @param registerTimeEnd   结束注册时间
	 * @param start 起始值
	 * 
	 * */
	public SearchResult search(String keyword, String domainIntroduce, String provinceIntroduce, String cityIntroduce,
			String capiFrom, String capiTo, String registerTimeStart, String registerTimeEnd, int start, String from) {
		// Passes a null contactInfo, so the request carries no contact_info parameter.
		return search(keyword, domainIntroduce, provinceIntroduce, cityIntroduce, capiFrom, capiTo, registerTimeStart,
				registerTimeEnd, start, from, null);
	}
	
	/**
	 * 
	 * 搜索和公司name相关的企业
	 * 
	 * @param keyword  关键字
	 * @param domainIntroduce 行业介绍
	 * @param provinceIntroduce 省会介绍
	 * @param cityIntroduce 城市介绍 
	 * @param capiFrom  开始于
	 * @param capiTo  结束于
	 * @param registerTimeStart   开始注册时间
	 * @param registerTimeEnd   结束注册时间
	 * @param start 起始值
	 * 
	 * */
	public SearchResult search(String keyword, String domainIntroduce, String provinceIntroduce, String cityIntroduce,
			String capiFrom, String capiTo, String registerTimeStart, String registerTimeEnd, int start, String from,
			String contactInfo) {
		String token = getToken();
		// The city value replaces any province the caller gave, and emptying the city means no
		// cityCode is sent; the check is ASCII only, so "Guangdong" moves to province and
		// "guangdong" stays a city.
		if (startsWithUpperLetter(cityIntroduce)) {
			// 以大写字母开头的城市值按省份传递
			provinceIntroduce = cityIntroduce;
			cityIntroduce = "";
		}
		StringBuilder advanceSearchPath = new StringBuilder();
		// keyword and domain are always present and encoded, and a null becomes an empty value;
		// the other filters are appended raw and only when non-empty.
		advanceSearchPath.append("/advanceSearch?keyword=").append(encode(keyword)).append("&domain=").append(encode(domainIntroduce));
		advanceSearchPath.append(isEmpty(registerTimeStart) ? "" : "&yearFrom=" + registerTimeStart);
		advanceSearchPath.append(isEmpty(registerTimeEnd) ? "" : "&yearTo=" + registerTimeEnd);
		advanceSearchPath.append(isEmpty(provinceIntroduce) ? "" : "&province=" + provinceIntroduce);
		advanceSearchPath.append(isEmpty(cityIntroduce) ? "" : "&cityCode=" + cityIntroduce);
		// A capital bound of exactly "0" is treated as no bound and left out, but "00" or "0.0"
		// would still be sent.
		advanceSearchPath.append(isEmptyOrZero(capiFrom) ? "" : "&capiFrom=" + capiFrom);
		advanceSearchPath.append(isEmptyOrZero(capiTo) ? "" : "&capiTo=" + capiTo);
		// start is always sent, even when 0; for example keyword "ab", city "GD", province "x",
		// capiFrom "0" and start 20 give "/advanceSearch?keyword=ab&domain=&province=GD&start=20"
		// plus the trailing parameters.
		advanceSearchPath.append("&start=").append(start);
		// token is dropped when getToken returned "", while from is checked only for null, so an
		// empty from still yields "&from=".
		advanceSearchPath.append(isEmpty(token) ? "" : "&token=" + token);
		advanceSearchPath.append(from != null ? "&from=" + from : "");
		advanceSearchPath.append("&device_id=").append(getDeviceId());
		// Unlike most filters, contact_info is URL-encoded.
		advanceSearchPath.append(contactInfo != null ? "&contact_info=" + encode(contactInfo) : "");
		String uri = advanceSearchPath.toString() ;
		// The path is relative; URL_TYPE_COMPANY_SEARCH is passed to operation alongside it.
		return searchRequest(uri, URL_TYPE_COMPANY_SEARCH );
	}
	
	private SearchResult searchRequest(String uri, int urlType){
		// The callback can capture only effectively final locals, so it writes into this
		// one-element array, which is read after operation returns; if operation neither calls
		// back nor throws, the method returns null.
		final SearchResult[] scResults = new SearchResult[1];
		try {
			operation(uri, new ResponseCallback() {
				
				@Override
				public void onResponseOk(HttpURLConnection conn, int fileLength) {
					try {
						final String response = readString( conn.getInputStream() );
						TianShuAPI.logi("fuzzySearch content=" + response);
						SearchResult scSearchCompanyResult = new SearchResult(response);
						scResults[0] = scSearchCompanyResult;
					} catch (Exception e) {
						// Any failure while reading or parsing the body yields a result carrying
						// ERROR_JSON_ERROR instead of propagating.
						e.printStackTrace();
						scResults[0] = new SearchResult(ERROR_JSON_ERROR);
					}
				}
			}, urlType, SEARCH_TIMEOUT );
			
		} catch (BaseException e) {
			e.printStackTrace();
			// A BaseException from operation becomes a result carrying that exception's code.
			scResults[0] = new SearchResult(e.code);
		}
		return scResults[0];
	}
	
	private FuzzySearchResult fuzzyRequest(String uri, int urlType){
		// Same capture-and-fallback pattern as searchRequest, but parsed as FuzzySearchResult;
		// autoComplete and autoCompleteSCP share it.
		final FuzzySearchResult[] scResults = new FuzzySearchResult[1];
		try {
			operation(uri, new ResponseCallback() {
				
				@Override
				public void onResponseOk(HttpURLConnection conn, int fileLength) {
					try {
						final String response = readString( conn.getInputStream() );
						TianShuAPI.logd("autoComplete content=" + response );
						FuzzySearchResult fuzzySearchResult = new FuzzySearchResult(response);
						scResults[0] = fuzzySearchResult;
					} catch (Exception e) {
						e.printStackTrace();
						scResults[0] = new FuzzySearchResult(ERROR_JSON_ERROR);
					}
				}
			}, urlType, SEARCH_TIMEOUT );
		} catch (BaseException e) {
			e.printStackTrace();
			scResults[0] = new FuzzySearchResult(e.code);
		}
		return scResults[0];
	}

	/**
	 *  
	 * 搜索和公司name相关的企业 -- SCP
	 * 
	 * @param keyword  搜索关键字
	 * @param start 起始值
	 * @param from 来源，见 FROM_CARDHOLD_* 常量
	 */
	public SearchResult searchSCP(String keyword, int start, String from){
		// Hits the same fuzzy_search path as autoCompleteSCP but parses the reply as a
		// SearchResult with URL_TYPE_ZMXY_CREDIT; from is dropped when null or empty, which is
		// stricter than search.
		String token = getToken();
		StringBuilder uri = new StringBuilder();
		uri.append("/fuzzy_search?keyword=").append(encode(keyword)).append("&start=").append(start);
		uri.append(isEmpty(token) ? "" : "&token=" + token);
		uri.append(!isEmpty(from) ? "&from=" + from : "");
		uri.append("&device_id=").append(getDeviceId());
		return searchRequest(uri.toString(), URL_TYPE_ZMXY_CREDIT);
	}
	
	public FuzzySearchResult autoComplete(String input) {
		// Empty input returns FuzzySearchResult(0) with no request at all, so this path needs no
		// init and no token.
		if (isEmpty(input)) {
			return new FuzzySearchResult(0);
		}
		String token = getToken();
		StringBuilder uri = new StringBuilder();
		uri.append("/getAutoComplete?keyword=").append(encode(input));
		uri.append(isEmpty(token) ? "" : "&token=" + token);
		uri.append("&device_id=").append(getDeviceId());
		return fuzzyRequest(uri.toString(), URL_TYPE_COMPANY_SEARCH);
	}
	
	/**
	 *  名片联想 --SCP
	 * 
	 * @param keyword  搜索关键字
	 */
	public FuzzySearchResult autoCompleteSCP(String keyword) {
		// Empty keyword returns FuzzySearchResult(0) without a request, the same as autoComplete.
		if (isEmpty(keyword)) {
			return new FuzzySearchResult(0);
		}
		String token = getToken();
		StringBuilder uri = new StringBuilder();
		uri.append("/fuzzy_search?keyword=").append(encode(keyword));
		// start is fixed at 0 and from at FROM_AUTO_COMPLETE, so only the first page of
		// suggestions is requested.
		uri.append("&start=0");
		uri.append("&device_id=").append(getDeviceId());
		uri.append("&from=").append(FROM_AUTO_COMPLETE);
		uri.append(isEmpty(token) ? "" : "&token=" + token);
		return fuzzyRequest(uri.toString(), URL_TYPE_ZMXY_CREDIT);
	}	
	
	/**
	 * 
	 * 获取公司企业信息
	 * 
	 * from: 
	 * cardview 名片夹 
	 * recognition 扫描识别详情页
	 * short 分享名片
	 * onlineSearch 在线查询
	 * searchList 搜索结果列表
	 * KWList 搜索热词
	 * 
	 * @param name 公司名
	 */
	public PreciseInfoResult PreciseSearchSCP(String name) {
		// from is always FROM_CARD_VIEW whatever the caller's context; a null name is sent as an
		// empty value via encode, and parse or request failures map the same way as in
		// searchRequest.
		String token = getToken();
		StringBuilder uri = new StringBuilder();
		uri.append("/precise_search?name=").append(encode(name));
		uri.append(isEmpty(token) ? "" : "&token=" + token);
		uri.append("&device_id=").append(getDeviceId());
		uri.append("&from=").append(FROM_CARD_VIEW);
		final PreciseInfoResult[] scResults = new PreciseInfoResult[1];
		try {
			operation(uri.toString(), new ResponseCallback() {
				
				@Override
				public void onResponseOk(HttpURLConnection conn, int fileLength) {
					try {
						final String response = readString( conn.getInputStream() );
						TianShuAPI.logd("searchByComapnyName content=" + response );
						PreciseInfoResult preciseInfoResult = new PreciseInfoResult(response);
						scResults[0] = preciseInfoResult;
					} catch (Exception e) {
						e.printStackTrace();
						scResults[0] = new PreciseInfoResult(ERROR_JSON_ERROR);
					}
				}
			}, URL_TYPE_ZMXY_CREDIT, SEARCH_TIMEOUT );
		} catch (BaseException e) {
			e.printStackTrace();
			scResults[0] = new PreciseInfoResult(e.code);
		}
		return scResults[0];
	}
	
	/**
	 * 根据公司名称查询
	 * 
	 * @param name 公司名称
	 */
	public CompanyInfoResult searchByComapnyName(String name) {
		// Same request pattern without a from parameter, sent with URL_TYPE_COMPANY_SEARCH.
		String token = getToken();
		StringBuilder uri = new StringBuilder();
		uri.append("/getSummaryByName?name=").append(encode(name));
		uri.append(isEmpty(token) ? "" : "&token=" + token);
		uri.append("&device_id=").append(getDeviceId());
		final CompanyInfoResult[] scResults = new CompanyInfoResult[1];
		try {
			operation(uri.toString(), new ResponseCallback() {
				
				@Override
				public void onResponseOk(HttpURLConnection conn, int fileLength) {
					try {
						final String response = readString( conn.getInputStream() );
						TianShuAPI.logd("searchByComapnyName content=" + response );
						CompanyInfoResult companyInfoResult = new CompanyInfoResult(response);
						scResults[0] = companyInfoResult;
					} catch (Exception e) {
						e.printStackTrace();
						scResults[0] = new CompanyInfoResult(ERROR_JSON_ERROR);
					}
				}
			}, URL_TYPE_COMPANY_SEARCH, SEARCH_TIMEOUT );
		} catch (BaseException e) {
			e.printStackTrace();
			scResults[0] = new CompanyInfoResult(e.code);
		}
		return scResults[0];
	}

	public HotKeywordResult getHotKeyword() {
		// Sends a bare path with no token or device id, so it works before init, and it allows the
		// longer 12000 timeout.
		final HotKeywordResult[] scResults = new HotKeywordResult[1];
		try {
			operation("/getHotKeyword", new ResponseCallback() {
				
				@Override
				public void onResponseOk(HttpURLConnection conn, int fileLength) {
					try {
						final String response = readString( conn.getInputStream() );
						TianShuAPI.logd("getHotKeyword content=" + response );
						HotKeywordResult hotKeywordResult = new HotKeywordResult(response);
						scResults[0] = hotKeywordResult;
					} catch (Exception e) {
						e.printStackTrace();
						scResults[0] = new HotKeywordResult(ERROR_JSON_ERROR);
					}
				}
			}, URL_TYPE_COMPANY_SEARCH, 12000 );
			
		} catch (BaseException e) {
			e.printStackTrace();
			scResults[0] = new HotKeywordResult(e.code);
		}
		return scResults[0];
	}
	
	public HotIndustryList queryHotIndustryList(long timestamp) {
		// The fixed path carries no query; the timestamp argument is not part of the request, and
		// failures map as in the other calls.
		final HotIndustryList[] scResults = new HotIndustryList[1];
		try {
			operation("/getHotDomain", new ResponseCallback() {
				
				@Override
				public void onResponseOk(HttpURLConnection conn, int fileLength) {
					try {
						final String response = readString(conn.getInputStream());
						TianShuAPI.logd("queryHostIndustryList content=" + response);
						HotIndustryList hotIndustryList = new HotIndustryList(response);
						scResults[0] = hotIndustryList;
					} catch (Exception e) {
						e.printStackTrace();
						scResults[0] = new HotIndustryList(ERROR_JSON_ERROR);
					}
				}
			}, URL_TYPE_COMPANY_SEARCH, 12000);
			
		} catch (BaseException e) {
			e.printStackTrace();
			scResults[0] = new HotIndustryList(e.code);
		}
		return scResults[0];
	}
	
	/**
	 * timestamp<=0时按0传递
	 */
	public NavigationBarResult getNavigationBar(long timestamp) {
		// No token or device id is added, so this works before init; a timestamp of -5 is sent as
		// "timestamp=0", and 1700 as "timestamp=1700".
		StringBuilder uri = new StringBuilder();
		uri.append("/getNavigationBar?timestamp=").append(timestamp <= 0 ? 0 : timestamp);
		final NavigationBarResult[] scResults = new NavigationBarResult[1];
		try {
			operation(uri.toString(), new ResponseCallback() {
				
				@Override
				public void onResponseOk(HttpURLConnection conn, int fileLength) {
					try {
						final String response = readString( conn.getInputStream() );
						TianShuAPI.logd("getNavigationBar content=" + response );
						NavigationBarResult navigationBarResult = new NavigationBarResult(response);
						scResults[0] = navigationBarResult;
					} catch (Exception e) {
						e.printStackTrace();
						scResults[0] = new NavigationBarResult(ERROR_JSON_ERROR);
					}
				}
			}, URL_TYPE_COMPANY_SEARCH, 12000 );
			
		} catch (BaseException e) {
			e.printStackTrace();
			scResults[0] = new NavigationBarResult(e.code);
		}
		return scResults[0];
	}
	
	public SampleCompanyInfo getSampleCompanyInfo(final String eid) {
		final SampleCompanyInfo[] scResults = new SampleCompanyInfo[1];
		// Token comes first and eid is appended unencoded, with no device id; the reply is parsed
		// with URL_TYPE_ZMXY_CREDIT.
		StringBuilder url = new StringBuilder();
		url.append("/query_sample_company_info");
		url.append("?token=").append(getToken());
		url.append("&id=").append(eid);
		try {
			operation(url.toString(), new ResponseCallback() {
				
				@Override
				public void onResponseOk(HttpURLConnection conn, int fileLength) {
					try {
						final String response = readString(conn.getInputStream());
						TianShuAPI.logi("SampleCompanyInfo content=" + response);
						SampleCompanyInfo bCardInfo = new SampleCompanyInfo(response);
						scResults[0] = bCardInfo;
					} catch (Exception e) {
						e.printStackTrace();
						scResults[0] = new SampleCompanyInfo(ERROR_JSON_ERROR);
					}
				}
			}, URL_TYPE_ZMXY_CREDIT, SEARCH_TIMEOUT);
			
		} catch (BaseException e) {
			e.printStackTrace();
			scResults[0] = new SampleCompanyInfo(e.code);
		}
		return scResults[0];
	}
	
	public CheckSearchResult checkSearch(String jobId) {
		// jobId is encoded, the token is optional, and no device id is sent, so this works before
		// init.
		String token = getToken();
		StringBuilder uri = new StringBuilder();
		uri.append("/checkSearch?jobid=").append(encode(jobId));
		uri.append(isEmpty(token) ? "" : "&token=" + token);
		final CheckSearchResult[] scResults = new CheckSearchResult[1];
		try {
			operation(uri.toString(), new ResponseCallback() {
				
				@Override
				public void onResponseOk(HttpURLConnection conn, int fileLength) {
					try {
						final String response = readString(conn.getInputStream());
						TianShuAPI.logd("checkSearch content=" + response);
						CheckSearchResult checkSearchResult = new CheckSearchResult(response);
						scResults[0] = checkSearchResult;
					} catch (Exception e) {
						e.printStackTrace();
						scResults[0] = new CheckSearchResult(ERROR_JSON_ERROR);
					}
				}
			}, URL_TYPE_COMPANY_SEARCH, SEARCH_TIMEOUT);
		} catch (BaseException e) {
			e.printStackTrace();
			scResults[0] = new CheckSearchResult(e.code);
		}
		return scResults[0];
	}
	
	/**
	 * 在线查询
	 * 
	 * @param provinceName  省份
	 * @param company  公司名
	 */
	public OnlineSearchResult onlineSearch(final String provinceName,String company) {
		// Province and company are encoded, from is a fixed literal rather than one of the FROM
		// constants, and no device id is added.
		String token = getToken();
		StringBuilder uri = new StringBuilder();
		uri.append("/onlineSearch?province=").append(encode(provinceName));
		uri.append("&keyword=").append(encode(company));
		uri.append(isEmpty(token) ? "" : "&token=" + token);
		uri.append("&from=").append("camcard");
		final OnlineSearchResult[] scResults = new OnlineSearchResult[1];
		try {
			operation(uri.toString(), new ResponseCallback() {
				
				@Override
				public void onResponseOk(HttpURLConnection conn, int fileLength) {
					try {
						final String response = readString( conn.getInputStream() );
						TianShuAPI.logd("onlineSearch content=" + response );
						OnlineSearchResult onlineSearchResult = new OnlineSearchResult(response);
						scResults[0] = onlineSearchResult;
					} catch (Exception e) {
						e.printStackTrace();
						scResults[0] = new OnlineSearchResult(ERROR_JSON_ERROR);
					}
				}
			}, URL_TYPE_COMPANY_SEARCH, SEARCH_TIMEOUT );
			
		} catch (BaseException e) {
			e.printStackTrace();
			scResults[0] = new OnlineSearchResult(e.code);
		}
		return scResults[0];
	}
	
	
	@Override
	public void onFatalError(int code) {
		// Only code 105 is handled: it first refreshes the token, and only when that refresh also
		// fails with 105 does it log in again. Any other failure code, a failed relogin and every
		// other incoming code are printed or ignored.
		if (code == 105) {
			try {
				TianShuAPI.updateToken();
			} catch (TianShuException e) {
				e.printStackTrace();
				if (e.getErrorCode() == 105) {
					try {
						TianShuAPI.relogin();
					} catch (TianShuException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}
	
	@Override
	public String getToken() {
		// Returns "" rather than null, so the isEmpty checks in the request builders drop the
		// token, while the page links append "token=" with an empty value.
		String token = TianShuAPI.getToken();
        return token != null ? token : "";
	}
	
	public String buildsToken() {
		// Gives the same result as getToken.
		String token = TianShuAPI.getToken();
        return token != null ? token : "";
	}
	
	/**
	 * 取出url中keyword参数的值并解码
	 */
	public String getCompanyFromUrl(String url) {
		// Requires the key at an index above 0, so a string that begins with "keyword=" yields "";
		// the first occurrence wins, even inside a longer name such as "xkeyword=".
		if (isEmpty(url)) {
			return "";
		}
		String key = "keyword=";
		int start = url.indexOf(key);
		String company = "";
		if (start > 0) {
			// The value runs up to the next '&' or to the end; for "/s?keyword=a%20b&x=1" the key
			// is at 3, the value spans 11 to 16, and "a%20b" decodes to "a b".
			int stop = url.indexOf('&', start);
			stop = stop < 0 ? url.length() : stop;
			start = start + key.length();
			company = url.substring(start, stop);
		}
		return isEmpty(company) ? company : decode(company);
	}
	
	public int getUrlType(String url) {
		// The fixed prefixes are tested before the info base URL, and the first match wins; a URL
		// matching none gives URL_TYPE_DEFAULT, and getInfoBaseUrl is read afresh on each call.
		if (url.startsWith("http://info.contactsapp.example/error.html") || url.startsWith("http://info.contactsapp-test.example/error.html") || url.startsWith("http://info12013.contactsapp.example/error.html")) {
			return URL_TYPE_COMPANY_SEARCH;
		} else if (url.startsWith("http://www.contactsapp.example/mobile/zhima") || url.startsWith("http://www.contactsapp-test.example/mobile/zhima")) {
			return URL_TYPE_ZMXY_CREDIT;
		} if (url.startsWith(getInfoBaseUrl())) {
			return URL_TYPE_COMPANY_INFO;
		}
		return URL_TYPE_DEFAULT;
	}

	@Override
	public String getAPI(int requestID) {
		// Request ids 1, 2 and 3 map to service roots, id 2 is passed through UserInfo.rebase, and
		// any other id returns null.
		if (1 == requestID) {
	        return "http://203.0.113.10:2198/QXBService/enterprise";
		} else if (2 == requestID) {
			return UserInfo.rebase(getSrhBaseUrl() + "/CCAppService/enterprise");
		} else if (3 == requestID) {
			return getSrhKrBaseUrl() + "/scpked";
		}
		return null;
	}

	public String getCompanyUrl(String companyID, String encrypt, String from, String keyword) {
		StringBuffer url = new StringBuffer();
		url.append("?");
		url.append("device_id=" + getDeviceId());
		url.append("&code=" + encryptWithTimestamp(encrypt));
		if (! isEmpty(from)) {
			url.append("&from=" + from);
		}
		if (! isEmpty(keyword)) {
			url.append("&keyword=" + encode(keyword));
		}
		if (! isEmpty(companyID)) {
			url.append("&id=" + encode(companyID));
		}
		url.insert(0, getInfoBaseUrl());
		return url.toString();
	}
	/**
	 * 拼接产品详情页地址
	 */
	public String getProductUrl(String encrypt, String companyID, String linked) {
		// Each insert at 0 goes in front of the last, so the result is base +
		// "/#!product_detail?product_id=" + companyID + "&id=" + linked + "&tm=1&code=C";
		// companyID fills product_id and linked fills id, both unencoded.
		StringBuffer url = new StringBuffer();
		url.append("&tm=1");
		url.append("&code=" + encryptWithTimestamp(encrypt));
		url.insert(0, "?product_id=" + companyID + "&id=" + linked);
		url.insert(0, "/#!product_detail");
		url.insert(0, getInfoBaseUrl());
		return url.toString();
	}
	
	/**
	 * 获得企业新闻页地址
	 * 
	 * @param companyName
	 *            企业名
	 * @return 新闻页地址
	 */
	public String getCompanyNewsUrl(final String companyName) {
		String url;
		// sApiType 0 and 2 pick their own hosts, and every other value, 1 included, uses the
		// default host.
		int port = TianShuAPI.sApiType;
		switch (port) {
		case 0:
			url = "https://b102.contactsapp.example";
			break;
		case 2:
			url = "https://bc102.contactsapp.example";
			break;
		default:
			url = "https://b.contactsapp.example";
			break;
		}
		url = url + "/mobile/newlist?s="
				+ URLEncoder.encode(companyName);
		return url;
	}
	
	public String getDeviceId() {
		// Every method that appends a device id depends on this check, so a missing init shows up
		// as a RuntimeException at URL build time, before any request is sent.
		if (deviceId == null) {
			throw new RuntimeException("未初始化，需要调用一次init(deviceId)");
		}
		return deviceId;
	}
	
	public void init(String deviceId) {
		// Can be called again to replace the id; passing null makes getDeviceId throw again.
		this.deviceId = deviceId;
	}
	
	boolean isEmptyOrZero(String string) {
		// Only the exact string "0" counts as zero, besides an empty value.
		return isEmpty(string) || "0".equals(string);
	}
	
	boolean startsWithUpperLetter(String string) {
		// Only ASCII 'A' to 'Z' counts, so lowercase letters, digits and non-ASCII letters give
		// false, as do empty values.
		if (isEmpty(string)) {
			return false;
		}
		char c = string.charAt(0);
		return 'A' <= c && c <= 'Z';
	}
	
	/**
	 * Static, so all instances share one signing timestamp; the initial -1 makes the first
	 * difference larger than the window, so the first call always stores its own time.
	 */
	static long lastSignTime = -1;
	String encryptWithTimestamp(String str) {
		long now = System.currentTimeMillis();
		// 20分钟内复用同一时间戳
		if (now - lastSignTime < 20 * 60 * 1000) {
			now = lastSignTime;
		} else {
			lastSignTime = now;
		}
		str = str + now;
		return encrypt(str);
	}
	
	String encrypt(String str) {
		try {
			// The same key bytes also serve as the CBC IV, so they must be exactly 16 bytes long,
			// or init throws and the catch below applies.
			byte[] keyByte = "YOUR_AES_KEY_16B".getBytes();
			System.out.println("ke size" + keyByte.length);
			SecretKeySpec key = new SecretKeySpec(keyByte, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec ivspec = new IvParameterSpec(keyByte);
			cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
			// PKCS5 padding rounds up to 16-byte blocks, so a 10-byte input gives 16 bytes and a
			// 16-byte input gives 32; each byte is then rendered by byteHEX.
			byte[] result = cipher.doFinal(str.getBytes());
			StringBuffer ret = new StringBuffer();
			for (byte b : result) {
				ret.append(byteHEX(b));
			}
			return ret.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure returns the input unchanged, with its timestamp already appended, instead of
		// the encrypted form.
		return str;
	}
	
	public String encode(String value) {
		// A null value becomes "" rather than "null"; form encoding turns a space into "+", and
		// UTF-8 is a charset every Java platform must support.
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return value;
		}
	}
	
	public String decode(String value) {
		// A null value becomes ""; "+" decodes to a space, and a malformed "%" sequence makes
		// URLDecoder throw IllegalArgumentException, which this catch does not cover.
		if (value == null) {
			return "";
		}
		try {
			return URLDecoder.decode(value, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return value;
		}
	}
	
	/**
	 * These values are sent as the from parameter; FROM_CARD_RECOGNITION is the formatUrl default,
	 * FROM_CARD_VIEW is used by PreciseSearchSCP, and FROM_AUTO_COMPLETE by autoCompleteSCP.
	 */
	public static final String FROM_ONLINE_UPDATE_MSG = "onlineUpdateMsg";
	//在线查询
	public static final String FROM_ONLINE_SEARCH 	   = "onlineSearch";	
	//消息里在线查询
	public static final String FROM_ONLINE_SEARCH_MSG = "onlineSearchMsg";
	//名片夹头上的搜索
	public static final String FROM_CARDHOLD_TOP      = "cardholder_search_top";
	//名片夹底部的搜索
	public static final String FROM_CARDHOLD_BOTTOM      = "cardhoder_search_bottom";
	// 名片夹未匹配到人脉搜索
	public static final String FROM_CARDHOLD_NONE      = "cardhoder_search_none";
	// 分享名片
	public static final String FROM_SHORT_CARD         = "short";
	// 查看名片跳转
	public static final String FROM_CARD_VIEW         = "cardview";
	// 扫描识别名片
	public static final String FROM_CARD_RECOGNITION         = "recognition";
	// 个人中心
	public static final String FROM_PERSONAL_CENTER   = "me";
	public static final String FROM_AUTO_COMPLETE      = "autoComplete";
	// 搜索热词
	public static final String FROM_KEY_WORLD_LIST     = "KWList";
	// 行业搜索
	public static final String FROM_DOMAIN_LIST        = "domainList";
	// 搜索结果列表
	public static final String FROM_SEARCH_LIST        = "searchList";
	// 搜索框搜索
	public static final String FROM_SEARCH_BOX         = "searchBox";
	// 搜索建议列表
	public static final String FROM_SUGGEST_LIST       = "suggestList";
	// 其他第三方
	public static final String FROM_THIRD_APP       = "thirdApp";
	
	/**
	 * Set by the callbacks when reading or parsing a body throws; failures raised by operation
	 * carry the exception's own code instead.
	 */
	public static final int ERROR_JSON_ERROR        = -1000;
	
	private final int modeOne;
	private final int modeTwo;
	private final int modeThree;
	
	/**
	 * Passed to operation and returned by getUrlType; URL_TYPE_COMPANY_INFO and URL_TYPE_DEFAULT
	 * appear only as getUrlType results.
	 */
	public final static int URL_TYPE_DEFAULT        = 0;
	public final static int URL_TYPE_COMPANY_INFO   = 1;
	public final static int URL_TYPE_COMPANY_SEARCH = 2;
	public final static int URL_TYPE_ZMXY_CREDIT    = 3;
	
	public static final String ACT_PRE = "widget_";

}
