/*
 * Base for JSON push messages. It defines the numeric Type codes and a factory that picks the
 * subclass for a message's Type. parse reads the JSON text, checks a few codes in an if-chain,
 * then uses a switch for the rest. It returns null when the text is not valid JSON, lacks an
 * integer Type, or carries a code with no branch. toKVString builds a reflection-based key:value
 * dump of the public fields.
 */
package com.pelrofen.tianshu.message.data;

import com.pelrofen.tianshu.message.BaseJsonMsg;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMessage extends BaseJsonMsg {

	/**
	 * The reader-based NotifyMessage, SyncMessage, SendCardMessage and SaveCardMessage in the
	 * parent package set their type field to these same values 1, 3, 5 and 6.
	 */
	public static final int TYPE_NOTIFY = 1;
	public static final int TYPE_MSG_STATUS = 2;
	public static final int TYPE_SYNC = 3;
	/**
	 * 交换名片
	 */
	public static final int TYPE_RECEIVE_CARD = 4;
	public static final int TYPE_SEND_CARD = 5;
	public static final int TYPE_SAVE_CARD = 6;
	public static final int TYPE_DPS_STATUS = 7;
	public static final int TYPE_BIND_CARD_STATUS = 8;
	public static final int TYPE_PROFILE_UPDATE = 9;
	public static final int TYPE_HYPER_CARD_UPDATE = 10;
	public static final int TYPE_PUSH_UPDATECARD = 12;
	/**
	 * 获取名片联系人状态
	 */
	public static final int TYPE_CUSTOMER_STATUS = 14;
	public static final int TYPE_RANK_STATUS = 15;
	public static final int TYPE_COLLEAUUE_STATUS = 16;
	public static final int TYPE_CORP_CARD_SHARE = 17;
	/**
	 * 请求交换名片
	 */
	public static final int TYPE_REQUEST_EXCHANGE = 18;
	public static final int TYPE_NEARBY_USER = 19;
	public static final int TYPE_CORP_PERMISSION_CHANGE = 20;
	public static final int TYPE_ASSIGNEE_TASK = 21;
	public static final int TYPE_TASK_STATUS_CHANGE = 22;
	public static final int TYPE_TASK_NUM = 23;
	public static final int TYPE_MULTIMEDIAINFOUPDATE = 24;
	public static final int TYPE_UPDATE_MESSAGE_01 = 25;
	public static final int TYPE_UPDATE_MESSAGE_02 = 26;
	public static final int TYPE_UPDATE_MESSAGE_03 = 27;
	public static final int TYPE_RECOMMEND_CARD_01 = 28;
	public static final int TYPE_RECOMMEND_CARD_02 = 29;
	public static final int TYPE_RECOMMEND_CARD_03 = 30;
	public static final int TYPE_OPERATIONS = 31;
	public static final int TYPE_RECOMMEND_CARD_04 = 32;
	public static final int TYPE_APPLY_JOIN_TO_CORP = 33;// 主动申请加入企业
	public static final int TYPE_OPERATIONV2_MESSAGE = 34;
	public static final int TYPE_OPERATIONV2_MESSAGE_LIST = 35;
	public static final int TYPE_OPERATIONV2_NEWS_MESSAGE_LIST = 36;
	public static final int TYPE_RECOMMEND_CARD_03_UPDATE = 37;
	
	public static final int TYPE_EXTRA_PRPFILE_UPDATED = 38;
	public static final int TYPE_CONNECTION_NORMAL_UPDATE = 40;
	public static final int TYPE_CONNECTION_INSTANT_UPDATE = 41;
	public static final int TYPE_UPLOAD_LOG = 42;
	public static final int TYPE_DEEP_SEARCH = 43;
	public static final int TYPE_COMPANY_UPDATE = 44;
	public static final int TYPE_CARD_UPDATE = 45;
	public static final int TYPE_PLAIN_TEXT = 47;
	public static final int TYPE_DPS_CARD_UPDATE = 48;
	/**
	 * The codes 700, 70, 67 and 73 are handled by the if-chain in parse, not by the switch.
	 */
	public final static int TYPE_ADR_CMD = 700;
	public final static int TYPE_RECEIVE_UPLOAD_CARD_MESSAGE = 70;
	public final static int TYPE_RECEIVE_GIVE_BACK_CARD = 67;
	public final static int TYPE_AI_RECOGNIZE_RESULT = 73;
	public static final int TYPE_PERSONAL_CHANGE_MESSAGE = 49;
	public static final int TYPE_PERSONAL_INFO_UPDATED = 50;

	/**
	 * Public and non-final, so toKVString prints it as "Type:n"; CardUpdateMessage sets it in its
	 * own constructor.
	 */
	public int Type;

	public BaseMessage(JSONObject jsonobj) {
		super(jsonobj);
	}

	/**
	 * Example: {"Type":45} reaches the switch and returns a CardUpdateMessage, while {"Type":11}
	 * matches no branch and returns null. Text without Type makes getInt throw a JSONException,
	 * which is caught, so the result is null again.
	 */
	public static BaseMessage parse(String jsonobj) {
		try {
			JSONObject json = new JSONObject(jsonobj);
			int type = json.getInt("Type");

			// Codes 12, 70, 67, 73 and 700 are matched here, ahead of the switch; every other code
			// goes to the switch.
			if (type == TYPE_PUSH_UPDATECARD) {
				return new PushedCardMessage(json);
			} else if (type == TYPE_RECEIVE_UPLOAD_CARD_MESSAGE) {
				return new UploadCardMessage(json);
			} else if (type == TYPE_RECEIVE_GIVE_BACK_CARD) {
				return new ReceivedGiveBackMessage(json);
			}
			else if (type == TYPE_AI_RECOGNIZE_RESULT){
				return new AIRecognizeResultMessage(json);

			} else if (type == TYPE_ADR_CMD) {
				return new CmdMessage(json);
			}


			else {

				// Unqualified class names here resolve within com.pelrofen.tianshu.message.data, not
				// to the reader-based classes of the same name in com.pelrofen.tianshu.message.
				switch (type) {
				case TYPE_NOTIFY:
					return new NotifyMessage(json);
				case TYPE_MSG_STATUS:
					return new MsgStatusMessage(json);
				case TYPE_SYNC:
					return new SyncMessage(json);
				case TYPE_RECEIVE_CARD:
					return new ReceiveCard(json);
				case TYPE_SEND_CARD:
					return new SendCardMessage(json);
				case TYPE_SAVE_CARD:
					return new SaveCardMessage(json);
				case TYPE_DPS_STATUS:
					return new DPSStatusMessage(json);
				case TYPE_BIND_CARD_STATUS:
					return new BindCardStatusMessage(json);
				case TYPE_PROFILE_UPDATE:
					return new ProfileUpdateMessage(json);
				case TYPE_HYPER_CARD_UPDATE:
					return new HyperCardUpdateMessage(json);
				case TYPE_CUSTOMER_STATUS:
					return new CustomerStatusMessage(json);
				case TYPE_RANK_STATUS:
					return new RankStatusMessage(json);
				case TYPE_COLLEAUUE_STATUS:
					return new ColleagueStatusMessage(json);
				case TYPE_CORP_CARD_SHARE:
					return new CorpCardShareMessage(json);
				case TYPE_REQUEST_EXCHANGE:
					return new RequestExchangeMessage(json);
				case TYPE_NEARBY_USER:
					return new NearByUserMessage(json);
				case TYPE_CORP_PERMISSION_CHANGE:
					return new PermissionChangeMessage(json);
				case TYPE_ASSIGNEE_TASK:
					return new AssigneeTaskMessage(json);
				case TYPE_TASK_STATUS_CHANGE:
					return new TaskStatusChangeMessage(json);
				case TYPE_TASK_NUM:
					return new TaskNumMessage(json);
				case TYPE_MULTIMEDIAINFOUPDATE:
					return new MultimediaInfoUpdateMessage(json);
				case TYPE_UPDATE_MESSAGE_01:
					return new UpdateMessage01(json);
				case TYPE_UPDATE_MESSAGE_02:
					return new UpdateMessage02(json);
				case TYPE_UPDATE_MESSAGE_03:
					return new UpdateMessage03(json);
				case TYPE_RECOMMEND_CARD_01:
					return new RecommendCardMessage01(json);
				case TYPE_RECOMMEND_CARD_02:
					return new RecommendCardMessage02(json);
				case TYPE_RECOMMEND_CARD_03:
					return new RecommendCardMessage03(json);
				case TYPE_RECOMMEND_CARD_04:
					return new RecommendCardMessage04(json);
				case TYPE_RECOMMEND_CARD_03_UPDATE:
					return new RecommendCardMessage03Update(json);
				case TYPE_OPERATIONS:
					return new OperationMessage(json);
				case TYPE_APPLY_JOIN_TO_CORP:
					return new ApplyJoinToCorpMessage(json);
				case TYPE_OPERATIONV2_MESSAGE:
					return new OperationMessageV2(json);
				case TYPE_OPERATIONV2_MESSAGE_LIST:
					return new OperationMessageV2List(json);
				case TYPE_OPERATIONV2_NEWS_MESSAGE_LIST:
					return new OperationMessageV2NewsList(json);
				case TYPE_EXTRA_PRPFILE_UPDATED:
					return new ExtraProfileUpdatedMessge(json);
				case TYPE_CONNECTION_NORMAL_UPDATE:
					return new ConnectionsNormalUpdateMessage(json);
				case TYPE_CONNECTION_INSTANT_UPDATE:
					return new ConnectionsInstantUpdateMessage(json);
					case TYPE_PERSONAL_CHANGE_MESSAGE:
						return new PersonalChangeMessage(json);
				case TYPE_UPLOAD_LOG:
					return new UploadLogMessage(json);

				case TYPE_DEEP_SEARCH:
					return new DeepSearchMessage(json);
				case TYPE_COMPANY_UPDATE:
					return new CompanyUpdateMessage(json);
				case TYPE_CARD_UPDATE:
					return new CardUpdateMessage(json);
					case TYPE_PLAIN_TEXT:
						return new PlainTextMessage(json);
					case TYPE_DPS_CARD_UPDATE:
						return new DpsCardUpdateMessage(json);
					case TYPE_PERSONAL_INFO_UPDATED:
						return new PersonalEcardInfoUpdatedMessage(json);
				}
			}

		} catch (JSONException e) {
			// Only JSONException is caught; the trace is printed and control falls to the null
			// return. Other exceptions from a subclass constructor propagate to the caller.
			e.printStackTrace();
		}
		return null;
	}

	public int getType() {
		return this.Type;
	}


	/**
	 * getFields returns every public field, inherited ones included, in no guaranteed order, so
	 * the order of the output lines is not fixed.
	 */
	public String toKVString() {
		StringBuffer sb = new StringBuffer();
		Field[] fs = getClass().getFields();
		for (int i = 0; i < fs.length; i++) {
			Field f = fs[i];
			try {
				String name = f.getName();
				Class<?> type=	f.getType();
				// Left out are final fields (so every static TYPE_ constant), the two error fields
				// by name, arrays, and fields declared exactly as BaseMessage. Object fields such
				// as CardUpdateMessage.user_name are still printed through their toString.
				if (!(Modifier.isFinal(f.getModifiers()))
						&& !name.equals("error__code")
						&& !name.equals("error__msg")
						&& !type.isArray()
						&& !type.equals(BaseMessage.class)) {
					// For an ActivityStatusMessage with Progress_id 5, this appends
					// "Progress_id:5\n"; a null field prints as "null".
					sb.append(name + ":" + f.get(this) + "\n");
				}
			} catch (IllegalArgumentException e) {
				// A field that cannot be read is reported and left out, and the loop goes on with
				// the next field.
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return "BaseMessage [Type=" + Type + "]";
	}
}
