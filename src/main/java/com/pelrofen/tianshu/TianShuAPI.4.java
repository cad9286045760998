package com.pelrofen.tianshu;

import com.pelrofen.tianshu.account.AccountApi;
import com.pelrofen.tianshu.account.AccountManager;
import com.pelrofen.tianshu.base.BaseException;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.tianshu.message.Message;
import com.pelrofen.tianshu.privacy.PrivacyInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;
import org.json.JSONObject;

public class TianShuAPI {
    
    public static interface ProgressListener {
        /**
         * 请求发送的进度
         */
        public static final int STEP_ONE = 0;
        /**
         * 请求接收回来的进度
         */
        public static final int STEP_TWO = 1;
        public static final int STEP_THREE = 1;
        /**
         * 请求发送
         */
        public static final int STEP_POST = 0;
        /**
         * 读取回应
         */
        public static final int STEP_READ = 1;
        /**
         * 连接建立
         */
        public abstract void onConnection();
        /**
         * 进度更新。step: 0 表示正在post数据，1表示正在读取回应
         */
        public abstract void onProgress(int step, long position/* 已处理大小 */, long total);
        /**
         * 是否取消过程
         */
        public abstract boolean onCancel();
        public abstract void onComplete();
    }
    
    public static interface DownloadListener {
        /**
         * command：请求命令
         * error：错误代码
         * progress：进度
         * now：当前已更新了多少字节
         * total：待更新总的字节数
         * dest：接受流
         */
        public abstract void onUpdate(String command/* 请求命令 */, int error, int progress, long now, long total, InputStream dest);
    }
    
    static WeakReference<LoginListener> listenerRef;
    
    /**
     * 当token更新时回调
     */
    public static interface TokenUpdateListener {
        /**
         * 当token更新时回调
         * @param info 用户信息
         * @param type TYEP_LOGIN=0登录的时候触发，TYPE_UPDATE=1非登录的时候触发的token的更新，TYPE_RELOGIN=2重新登录之后
         */
        public static final int TYEP_LOGIN = 0;
        public static final int TYPE_UPDATE = 1;
        public static final int TYPE_RELOGIN = 2;
        public abstract void onTokenUpdate(UserInfo info, int type);
    }
    
    static TokenUpdateListener tokenUpdateListener;
    
    static ApiAdapter adapter = new DefaultAdapter();
    
    /**
     * 响应体的字处理器
     *
     */
    static abstract class ResponseHandler {
        /**
         * 在成功接收到了网络上的响应并且解析以后
         * @param listener 进度监听器
         * @param resultCode 服务器返回代码
         * @throws TianShuException
         */
        abstract void onResponseOk(ApiListener listener, int resultCode) throws TianShuException;
        void post(ApiListener listener) throws IOException {}
    }
	//****************************************************************************************
	// class EmailQueryResult
	//****************************************************************************************
	/**
	 * 邮箱的字处理器查询结果
	 */
	public static class EmailQueryResult
	{
		int result;
		String[] emails;
		public String[] getEmails() {
			return emails;
		}
		public int getResult() {
			return result;
		}
		public void setEmails(String[] emails) {
			this.emails = emails;
		}
		public void setResult(int result) {
			this.result = result;
		}
		public EmailQueryResult(int result, String[] emails) {
			super();
			this.result = result;
			this.emails = emails;
		}
		public EmailQueryResult() {}
	} 

	final static byte[] crlf = new byte[]{(byte)'\r', (byte)'\n'};
	
	//****************************************************************************************
	// 文件管理相关
	//****************************************************************************************
	
    /**
     * 查询给定文件的修改历史记录
     * @param folderName
     * @param fileName
     * @throws TianShuException 网络连接错误
     */
    public static Vector queryFileHistory(String folderName, String fileName) throws TianShuException{
    	
    	String cmd =     	"/query_file_history"
			+ "?token=" + getToken()
			+ "&folder_name=" + UrlEncoder.encodeUTF8(folderName) 
			+ "&file_name=" + UrlEncoder.encodeUTF8(fileName);
     
	    Vector histories = new Vector();
	    request(cmd, new FileHistoryCollector(histories), 1);
	    return histories;
    }
    
    /**
     * 查询最新的活动
     * @param uri server address
     * @param ver 客户端版本
     * @param lang 客户端语言
     * @param country 国家
     * @param account_type 账号类型
     * @param account_status 账号状态
     * @param client_type 客户端类型
     * @param device 设备型号
     * @param platform 平台
     * @param product 产品
     * @param product_version 产品版本
     * @param uid 用户id
     * @return 链接
     * @throws TianShuException 
     */
    public static String queryFindActivity(String uri, String ver, String lang,
	        String country, String account_type, String account_status,
	        String client_type, String device, String platform, String product,
	        int product_version, String uid) throws TianShuException {

		String cmd = uri
		        + "client_version=" + ver
		        + "&language=" + lang
		        + "&account_type=" + account_type
		        + "&account_status=" + account_status
		        + "&client_type=" + client_type
		        + "&device=" + device
		        + "&platform=" + platform
		        + "&country=" + country
		        + "&product=" + product
		        + "&version=" + product_version
		        + (uid == null? "" : "&uid=" + uid);
		
		String[] res = new String[1];
		request(cmd, new ActivityCollector(res), -1);
		return res[0];
	}
    
    /**
     * 查询给定名子的文件夹
     * @param folderName 文件/目录名
     * @throws TianShuException 网络连接错误
     */
    public static FolderInfo queryFolder(String folderName) throws TianShuException{
    	String cmd =     	"/query_folder"
			+ "?token=" + getToken()
			+ "&folder_name=" + UrlEncoder.encodeUTF8(folderName);
     
	    Vector folders = new Vector(1);
	    request(cmd, new FolderCollector(folders), 1);
	    if(folders.size() == 1){
	    	return (FolderInfo)folders.get(0);
	    }
	    else{
	    	return null;
	    }
    }
    
    /**
     * 查询给定名字文件夹的修改历史记录
     * @param folderName
     * @throws TianShuException 网络连接错误
     */
    public static Vector queryFolderHistory(String folderName) throws TianShuException{
    	
    	String cmd =     	"/query_folder_history"
			+ "?token=" + getToken()
			+ "&folder_name=" + UrlEncoder.encodeUTF8(folderName);
     
	    Vector histories = new Vector();
	    request(cmd, new FolderHistoryCollector(histories), 1);
	    return histories;
    }
        
    /**
     * 取得好友列表
     * @throws TianShuException 网络连接错误
     */
    public static Vector queryFriends() throws TianShuException{
    	
    	String cmd = 
    		"/query_friend_list"
			+ "?token=" + getToken();
     
	    Vector friends = new Vector();
	    request(cmd, new FriendListCollector(friends), 0, false);
	    return friends;
    }
    
    /**
     * 查询名片更新
     * @throws TianShuException 网络连接错误
     */
    public static int queryHyperCard(String fileName, long milli, OutputStream os) throws TianShuException
    {
    	return queryHyperCard(fileName, milli, os, 0);
    }

    
    /**
	 * 查询消息队列中积累的消息条数
	 * @param channel 消息种类
	 * @param time 查询从哪一个时间开始的消息
	 * @throws TianShuException 
	 */
    public static String queryMsgNum(String channel, long time) throws TianShuException {
    	
    	String cmd =
    		  "/query_msg_num?"   
			+ "channel=" + channel
			+ "&token=" + getToken()
			+ (time > 0? "&time=" + time : "");
    	
    	
    	StringBuffer msgNum = new StringBuffer();
    	MsgNumReader msgNumReader = new MsgNumReader(time, msgNum);
    	request(cmd, msgNumReader, 4);
    	return msgNum.toString();    
    }
    /**
     * 取得用户资料
     * @param userId 被查个人资料的用户ID
     * @throws TianShuException 通信错误
     */
    public static int queryPersonProfile(String userId) throws TianShuException {
    	String cmd = "/query_person_profile?user_id=" + userId;
    	int[] res = new int[1];
    	request(cmd, new PersonProfileReader(res), 1);
    	return res[0];
    }
    
    /**
     * 取得最新隐私声明版本
     * 
     * @param appName
     *            :调用者名称
     * 
     * @param versionName
     *            :当前版本号
     * 
     * @param versionCode
     *            :当前版本
     * 
     * @param locale
     *            :当前语言
     * 
     * @param user
     *            :账号
     * 
     * @param akey
     *            :活动码
     */
    public static PrivacyInfo queryPrivacyVersion(String appName,
            String versionName, int versionCode, String locale, String user,
            String akey) {

        if (accountApi != null) {
            try {
                return accountApi.queryVersion(appName, versionName,
                        versionCode, locale, user, akey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    static AccountApi accountApi;
    
    
    /**
     * 查询属性
     * @param userId 所要查询帐号的userId
     * @param propertyId 属性ID
     * @param os 保存输出流
     * @return 属性值
     * @throws TianShuException
     */
    public static String queryProperty(String userId, String propertyId, OutputStream os) throws TianShuException {
    	
    	String cmd = 
    		  "/query_property?user_id=" + userId
		    + "&property_id=" + propertyId;
    
		String[] res = new String[1];
		request(cmd, new PropertyReader(res, os), 7);
    	return res[0];
    }
    
    public static JSONObject queryShareMyClientUrl() {
        String cmd = "/share_myclient?token="
                + getToken();
        final JSONObject[] res = new JSONObject[1];

        try {
            doRequest(cmd, new ShareUrlReader(res), 1,
                    true, 20000, false, false);
        } catch (TianShuException e) {
            e.printStackTrace();
            res[0] = null;
        }
        return res[0];
    }
    
    /**
     * 取得短信验证码内容
     * 
     * @return JSONObject
     */
    public static JSONObject querySms (String mobile, String mccMnc) throws TianShuException {
    	String cmd = "/query_sms?mobile=" + mobile + "&reason=" + mccMnc;
    	String[] res = new String[1];
    	request(cmd, new SmsReader(res), 0);
    	try {
			return new JSONObject(res[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
    
    /**
     * 取得发送验证码的短信号码
     * @return JSONObject
     * @throws TianShuException
     */
    public static JSONObject querySmsNumber () throws TianShuException {
    	String cmd = "/query_sms_number";
    	String[] res = new String[1];
    	request(cmd, new SmsNumberReader(res), 0);
    	try {
			return new JSONObject(res[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
    //****************************************************************************************
	// 存储容量查询
	//****************************************************************************************
    /**
     * 取存储容量
     * @throws TianShuException 通信错误
     */
    public static long[] queryStorage() throws TianShuException {
    	long[] storage = new long[2];
    	if (getToken() != null) {
        	String cmd = "/query_storage?token=" + getToken();
        	request(cmd, new StorageReader(storage), 1);
    	} else {
    		logd("queryStorage token is null");
    	}
    	return storage;
    }
    
    /**
     * 检查任务的状态
     * @param taskToken 任务的taskToken
     * @return 任务的状态
     * @throws TianShuException 网络连接错误
     */
    public static int queryTaskProgress(String taskToken) throws TianShuException{
    	
    	String cmd = "/card/query_task_progress?task_token=" + taskToken;
    	String[] tks = new String[1];
    	TaskProgressReader taskProgressReader = new TaskProgressReader(tks);
    	request(cmd, taskProgressReader, 0);
    	return parseTaskState(tks[0]);
    }
    
    /**
     * 按5D名片ID查询用户ID
     * @param taskToken 5D名片ID
     * @return 用户ID
     */
    public static String queryUserIdBy5d(String taskToken) throws TianShuException {
    	String cmd = "/card/query_userid_by_5d?5d_cid=" + taskToken;
    	String[] user = new String[1];
    	UserIdReader reader = new UserIdReader(user);
    	
    	request(cmd, reader, 0);
    	
    	return user[0];
    }

    /**
     * 查询文件夹的更新
     * @param history_str 客户端文件夹列表字符串
     * @throws TianShuException 网络连接错误
     */
    public static Vector queryUpdate(String history_str) throws TianShuException {
        String cmd = "/query_folder_update"
        	+ "?token=" + getToken() 
        	+ "&client_folders=" + UrlEncoder.encodeUTF8(history_str);
        
        Vector updates = new Vector(3);
        request(cmd, new FolderUpdateCollector(updates), 1);
        
        return updates;
    }
    
    /**
     * 取得用户信息
     * @param email 用户的登录名（邮箱、手机号等等）
     * @return 用户的userid
     * @throws TianShuException 
     */
    public static String queryUser(String email) throws TianShuException {
    	String cmd = "/query?email=" + (email == null? "" : UrlEncoder.encodeUTF8(email));
    	StringBuffer userId = new StringBuffer();
    	request(cmd, new UserReader(userId), 0);
    	return userId.toString();
    }
    
    /**
     * 按终端ID查询用户
     * @param deviceId - 终端ID
     * @return 用户ID
     * @throws TianShuException
     *             网络错误、通信错误
     */
    public static String queryUserByDevice(String deviceId)
            throws TianShuException {
    	String cmd = "/query?device=" + deviceId;
    	StringBuffer userId = new StringBuffer();
    	DeviceUserReader reader = new DeviceUserReader(userId);
        request(cmd, reader, 0);        
        return userId.toString();         
    }  
    
    /**
     * 取得注册的用户信息
     * @param userId 查询字段名
     * @param targetId 查询字段值
     * @throws TianShuException 网络连接错误
     */
    public static AccountInfo queryUserInfo(String userId, String targetId) throws TianShuException {
        String cmd = "/query?" + userId +  "=" + (targetId != null? UrlEncoder.encodeUTF8(targetId) : "");
        AccountInfo userInfo = new AccountInfo(userId, targetId);
        request(cmd, new UserInfoReader(userInfo), 0);
        return userInfo;
    }

    //****************************************************************************************
	// 卡文件交换
	//****************************************************************************************
    /**
     * 通知服务器，交换成功
     * @param exchange_token 第一次ack时服务器返回本应用的exchange_token
     * @param to_vcfid 被交换的名片
     * @param exchange 是否同意对方交换名片
     */
    public static boolean reAckCytaTia(String exchange_token, String to_vcfid, int exchange) throws TianShuException {
        String cmd = "/exchange_reack"
	    	+ "?token=" + getToken()
	    	+ "&exchange_token=" + exchange_token
	    	+ "&to_vcfid=" + to_vcfid
	    	+ "&exchange=" + exchange;
        
        Boolean[] rcList = new Boolean[1];
        request(cmd, new ReAckReader(rcList), 1);
		return rcList[0].booleanValue();
    }
	
	/**
	 * 读取输入流的全部内容
	 */
	public static String readContent(InputStream is) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		StringBuffer sb = new StringBuffer();
		for (String line; (line = r.readLine()) != null;) {
			sb.append(line + "\n");
		}
		return sb.toString();
	}
	
	/**
	 * 通知服务器客户端状态列表
	 * @param status
	 * @throws TianShuException
	 */
	public static void reportStatus(UserInfo.UserStatus status) throws TianShuException {
		String cmd = "/report_status?token=" + getToken();
		request(cmd, new StatusReporter(status), 0, false);
	}
	
    
    /**
     * 识别给定路径的图片
     * @param src
     * @param capture
     * @param feature
     * @param lang
     * @param card
     * @param listener
     * @throws TianShuException 网络连接错误
     */
    public static void recognize(String src, 
    		OutputStream capture, int feature, String lang, String card, String upTaskToken,
    		ProgressListener listener) throws TianShuException, IOException {
    	InputStream is = adapter.openInputStream(src);
    	recognize(is, is.available(), capture, feature, lang, card, upTaskToken, listener);
    }

    public static FeatureResult recognizeFeature(String path, String key, String lang, String type,
            byte[] data, boolean enabled) throws TianShuException {
        return recognizeFeature(path, key, lang, type, data, enabled, null, null);
    }

    /**
     * 通过邮件中的token激活注册
     */
    public static String regActivateByToken(String email, String token, String appName, String promote)
            throws TianShuException {
        String[] res = new String[1];
        if (email != null && email.length() > 0 && token != null && token.length() > 0
                && appName != null && appName.length() > 0) {
            String cmd = "/reg_activate_by_token?email=" + UrlEncoder.encodeUTF8(email)
                    + "&token=" + token
                    + "&app_name=" + appName
                    + (promote == null ? "" : "&promote=" + promote);
            request(cmd, new ActivateTokenReader(res), 0);
        }
        return res[0];
    }

    /**
     * 通过邮箱验证码注册
     */
    @Deprecated
    public static JSONObject regEmailByVcode(String email, String vcode, String appName) throws TianShuException {
        String cmd = "/reg_email_by_vcode?email=" + (email != null ? UrlEncoder.encodeUTF8(email) : "")
                + "&vcode=" + vcode
                + "&app_name=" + appName;
        String[] res = new String[1];
        request(cmd, new EmailVcodeReader(res), 0);
        try {
            return new JSONObject(res[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String register(String account, String password, String language, String appName,
            String deviceId, String extra) throws TianShuException {
        return register(account, password, language, appName, deviceId, extra, null, null);
    }

    public static void registerByMobile(String areaCode, String mobile, String password, String vcode,
            String language, String appName, String deviceId, String extra) throws TianShuException {
        registerByMobile(areaCode, mobile, password, vcode, language, appName, deviceId, extra, null);
    }

    public static void registerByTaskToken(String email, String password, String taskToken) throws TianShuException {
        String cmd = "/reg_task_token?email=" + email
                + "&password=" + toMD516(password + "_PASSWORD_SALT")
                + "&task_token=" + taskToken;
        request(cmd, null, 0);
    }

    public static void registerByTaskToken2(String password, String taskToken, String appName) throws TianShuException {
        String cmd = "/reg_task_token2?&password=" + toMD516(password + "_PASSWORD_SALT")
                + "&task_token=" + taskToken
                + (appName == null ? "" : "&app_name=" + appName);
        request(cmd, null, 0);
    }

    public static String registerCard(String folderName, String fileName) throws TianShuException {
        String cmd = "/reg_card?token=" + getToken() + "&folder_name=" + folderName + "&file_name=" + fileName;
        StringBuffer res = new StringBuffer();
        request(cmd, new CardRegisterReader(res), 0);
        return res.toString();
    }

	
	
	public static void saveCard(String cid, InputStream in) throws TianShuException {
		String cmd = "/save_card?token=" + cid;
		request(cmd, new CardSaver(in), 5);
	}
    /**
     * 向服务器请求发邮件
     * @param email 对应用户的邮箱地址
     * @param language 服务器返回的邮件中所需使用的语言
     * @return 服务器将返回的Token
     */
    public static String sendBindEmail(String email, String language) throws TianShuException {
        String cmd = "/send_bind_email?"
	        + "token=" + getToken()
	        + "&email=" + UrlEncoder.encodeUTF8(email)
	        + "&language=" + language;
        final String[] token = new String[1];
        BindEmailReader reader = new BindEmailReader(token);
        request(cmd, reader, 0);
        return token[0];
	}
    
    //****************************************************************************************
	// card relative
	//****************************************************************************************
	/**
	 * 赠卡
	 * @param token 名片ID（card_id）
	 * @param userId 目标码（target_code）
	 * @param vcfid 用户ID（user_id）
	 * @throws TianShuException
	 */
	public static void sendCard(String token, String userId, String vcfid, boolean sendBigCard) throws TianShuException {
		String cmd = "/card/send_card?token=" + getToken()
			+ (userId == null? "" : "&target_code=" + userId)
			+ (vcfid != null? "&user_id=" + vcfid : "")
			+ "&card_id=" + token
			+ "&send_back=" + (sendBigCard? "1" : "0");
		request(cmd, null, 0);
	}

    public static void sendCards(String email, String[] cardIds, String content) throws TianShuException {
        if (cardIds == null) {
            return;
        }
        String cmd = "/send_cards?token=" + getToken() + "&email=" + email;
        request(cmd, new CardsSender(content, cardIds), 1);
    }

    public static String sendMessage(String userId, Message message) throws TianShuException {
        String cmd = "/send_msg?token=" + getToken() + "&channel=" + message.getChannel() + "&user_id=" + userId;
        StringBuffer res = new StringBuffer();
        request(cmd, new MessageSender(res, message), 4);
        return res.toString();
    }

    public static int sendSmsVCode(String areaCode, String mobile, String reason, String language, String appName)
            throws TianShuException {
        String cmd = "/send_sms_vcode?area_code=" + UrlEncoder.encodeUTF8(areaCode)
                + "&mobile=" + UrlEncoder.encodeUTF8(mobile)
                + "&reason=" + UrlEncoder.encodeUTF8(reason)
                + "&language=" + language
                + (appName == null ? "" : "&app_name=" + UrlEncoder.encodeUTF8(appName));
        int[] res = new int[1];
        request(cmd, new SmsVCodeReader(res), 0);
        return res[0];
    }

    /**
     * 发起名片交换（赠名片）
     * @param exchangeUserId 交换到的用户id
     * @param vcfid 交换到的名片id
     * @param exchangeValue 交换类型
     * @return 自己本次交换的token
     * @throws TianShuException
     */
    public static String requestCytaTia(String exchangeUserId, String vcfid, int exchangeValue) throws TianShuException {
        String cmd = "/exchange_start"
    		+ "?token=" + getToken()
    		+ "&to_userid=" + exchangeUserId
    		+ (vcfid == null ? "" : "&to_vcfid=" + vcfid)
    		+ "&type=" + exchangeValue;
        
    	String[] token = new String[1];
		request(cmd, new CytaTiaReader(token), 1);
		return token[0];
	}

    /**
     * 取得指定数量的GUID
     * @param num 需要的GUID数量
     * @return guid 数组
     * @throws TianShuException
     */
    public static String[] requestGUID(int num) throws TianShuException {
    	if (num < 1) return null;
    	String cmd = "/gen_xguid?token=" + getToken() + "&num=" + num;
    	String[] guids = new String[num];
    	GuidReader reader = new GuidReader(guids);
    	request(cmd, reader, 1);
    	return guids;
    }

    public static void resendVcode(String taskToken, String language) throws TianShuException {
        String cmd = "/card/resend_vcode?task_token=" + taskToken
                + "&language=" + (language == null ? "" : language);
        request(cmd, new VcodeResender(), 0);
    }

    public static String resetPassword(String account, String language) throws TianShuException {
        return resetPassword(account, language, null);
    }

    public static int revertFile(String folderName, String fileName, int fileRev) throws TianShuException {
        int[] res = new int[1];
        String cmd = "/revert_file?token=" + getToken()
                + "&folder_name=" + UrlEncoder.encodeUTF8(folderName)
                + "&file_name=" + UrlEncoder.encodeUTF8(fileName)
                + "&file_rev=" + fileRev;
        new Vector<>();
        request(cmd, new FileRevertReader(res), 1);
        return res[0];
    }

    public static int revertFolder(String folderName, int folderRev) throws TianShuException {
        int[] res = new int[1];
        String cmd = "/revert_folder?token=" + getToken()
                + "&folder_name=" + UrlEncoder.encodeUTF8(folderName)
                + "&folder_rev=" + folderRev;
        new Vector<>();
        request(cmd, new FolderRevertReader(res), 1);
        return res[0];
    }

    public static String roomCreate(String location, String name, String company, String title, boolean head,
            String roomName) throws TianShuException {
        String cmd = "/room_create?token=" + getToken()
                + "&location=" + UrlEncoder.encodeUTF8(location)
                + "&name=" + (name == null ? "" : UrlEncoder.encodeUTF8(name))
                + "&company=" + (company == null ? "" : UrlEncoder.encodeUTF8(company))
                + "&title=" + (title != null ? UrlEncoder.encodeUTF8(title) : "")
                + "&head=" + (head ? 1 : 0)
                + "&room_name=" + UrlEncoder.encodeUTF8(roomName);
        String[] res = new String[1];
        request(cmd, new RoomCreateReader(res), 1, true, 60000, true);
        return res[0];
    }

    public static String roomIn(String roomId, String userId, String location, String name, String company,
            String title, boolean head) throws TianShuException {
        String cmd = "/room_in?room_id=" + roomId
                + "&user_id=" + userId
                + "&location=" + UrlEncoder.encodeUTF8(location)
                + "&name=" + (name == null ? "" : UrlEncoder.encodeUTF8(name))
                + "&company=" + (company == null ? "" : UrlEncoder.encodeUTF8(company))
                + "&title=" + (title != null ? UrlEncoder.encodeUTF8(title) : "")
                + "&head=" + (head ? 1 : 0);
        String[] res = new String[1];
        request(cmd, new RoomInReader(res), 1, true, 60000, true);
        return res[0];
    }

    public static boolean roomOut() throws TianShuException {
        String cmd = "/room_out?token=" + getToken();
        Boolean[] res = new Boolean[1];
        request(cmd, new RoomOutReader(res), 1, true, 60000, true);
        return res[0];
    }
    
	/**
	 * 释放临时代码
	 * @throws TianShuException
	 */
	public static void releaseTempCode() throws TianShuException {
		String cmd = "/card/release_temp_code?token=" + getToken();
		request(cmd, null, 0);
	}

    /**
     * 重新登录；有帐号接口时交给它处理，否则按已保存的登录信息重新取得token
     */
    public static void relogin() throws TianShuException {
        AccountApi api = accountApi;
        if (api != null) {
            try {
                api.relogin();
                terminateSync(false);
            } catch (BaseException e) {
                throw new TianShuException(e.code, e.getMessage());
            }
        } else {
            String id = clientId;
            if (id != null && !id.equals("")) {
                reloginWithClientId();
            } else {
                reloginWithAccount();
            }
            TokenUpdateListener listener = tokenUpdateListener;
            if (listener != null) {
                listener.onTokenUpdate(userInfo, TokenUpdateListener.TYPE_RELOGIN);
            }
        }
    }

    /**
     * 通过短信token重设密码，email含有"@"时一并提交
     */
    public static void remakePassword(String smsToken, String password, String email) throws TianShuException {
        String cmd = email != null && email.length() > 0 && email.contains("@")
                ? "/set_password?sms_token=" + smsToken + "&email=" + email + "&new_pass=" + toMD516(password + "_PASSWORD_SALT")
                : "/set_password?sms_token=" + smsToken + "&new_pass=" + toMD516(password + "_PASSWORD_SALT");
        request(cmd, null, 0);
    }

    public static String renameFile(String fileContent) throws TianShuException {
        String[] res = new String[1];
        if (fileContent != null) {
            request("/rename_file?version=1.0&token=" + userInfo.getToken(), new FileRenamer(fileContent, res), 17);
        } else {
            logd("renameFile fileContent is null");
        }
        return res[0];
    }
    
    public static class AccountInfo {
    	public AccountInfo(String user, String type) {
    		this.user = user;
    		this.type = type;
    	}
    	String user;
    	String type;
    	String userId;
    	String products;
    	String boundAccount;
    	int emailState;
    	int mobileState;

    	/**
    	 * 电话号码验证状态
    	 */
    	public int getMobileState() {
    		return mobileState;
    	}
    	/**
    	 * 电子邮箱验证状态
    	 */
    	public int getEmailState() {
    		return emailState;
    	}
    	
    	/**
    	 * 已绑定的账号
    	 */
    	public String getBoundAccount() {
    		return boundAccount;
    	}
    	/**
    	 * 用户所拥有的产品
    	 */
    	public String getProducts() {
    		return products;
    	}
    	/**
    	 * 类型
    	 */
    	public String getType() {
    		return type;
    	}
    	public String getUser() {
    		return user;
    	}
    	/**
    	 * 用户ID
    	 */
    	public String getUserId() {
    		return userId;
    	}
		public void setBoundAccount(String boundAccount) {
			this.boundAccount = boundAccount;
		}
		public void setEmailState(int emailState) {
			this.emailState = emailState;
		}
		public void setMobileState(int mobileState) {
			this.mobileState = mobileState;
		}
		public void setProducts(String products) {
			this.products = products;
		}
		public void setUserId(String userId) {
			this.userId = userId;
		}
    }
    
    
    public static int sApiType = 0;

    public static void setAdapter(ApiAdapter adapter) {
        System.setProperty("http.keepAlive", "false");
        TianShuAPI.adapter = adapter;
    }
    
    /**
     * 设置API类型
     * @param type API类型
     */
    public static void setApiType (int type) {
    	sApiType = type;
    	UserInfo.switchApis(type);
    }

    public static void setDeviceAccountUid(String uid) {
        deviceAccountUid = uid;
    }
    
    static final UserInfo userInfo = new UserInfo();
    
    static AccountManager accountLoader = null;
    
    private static int loginType = 0;

    private static String loginPassword;

    private static String clientId;

    private static String clientSecret;

    private static String accountEmail;

    private static String deviceAccountUid;
}
