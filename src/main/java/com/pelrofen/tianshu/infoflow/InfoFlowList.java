/*
 * Models the server's list of information-flow entries, on top of the response fields that Stoken
 * supplies. Each InfoFlowEntity adds sender, company, review and "reliable" data to an
 * InfoFlowItem. It also derives display values from the item's content: a view type chosen from
 * images, link or plain text, link text built from title and summary, and a hash key for its image
 * set. Sender and company details are not parsed here; callers attach them through the setters.
 */
package com.pelrofen.tianshu.infoflow;

import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.imhttp.Stoken;

import org.json.JSONObject;

public class InfoFlowList extends Stoken
{
	public InfoFlowEntity[] data;

	/**
	 * Builds a result that carries only a status code, with no message, a zero time and a null
	 * data array.
	 */
	public InfoFlowList(int ret)
	{
		super(ret, null, 0);
	}

	/**
	 * Wraps entries that are already built; Stoken gets a null JSON object, so only data is set
	 * here.
	 */
	public InfoFlowList(InfoFlowEntity[] data)
	{
		super(null);
		this.data = data;
	}

	public InfoFlowList(JSONObject json)
	{
		super(json);
	}

	/**
	 * One feed entry. The fields named like server keys (corp_id, info_id, reliable_num) sit
	 * beside local-only state such as isSend and the attached user and company objects.
	 */
	public static class InfoFlowEntity extends InfoFlowItem
	{
		public static final int TYPE_USER = 0;
		public static final int TYPE_COMPANY = 1;
		public static final int TYPE_ROBOT = 2;
		public static final int CLICK_RELIABLE_NO = 0;// 没点过赞
		public static final int CLICK_RELIABLE_YES = 1;// 点过赞
		private CompanyInfo mCompanyInfo;// 消息企业信息
		private ContactInfo mUserInfo;// 消息发送人信息
		public static final int TYPE_ONLY_TEXT = 1;
		public static final int TYPE_HAVE_PHOTO = 2;
		public static final int TYPE_HAVE_WEBLINK = 3;
		public static final int TYPE_FROM_COMPANY = 4;
		public String corp_id;// 企业id
		public String uid;// 用户id
		public String info_id;// 消息id
		public long time;// 消息时间
		public int examine_state;// 审核状态
		public String examine_text;// 审核理由
		public int reliable_num;// 可信数量
		public int click_reliable;// 当前用户是否点过可信
		/**
		 * 消息操作标记
		 */
		public int op;
		private boolean isSend = false;// 是否是正在发送的消息
		
		
		
		/**
		 * Builds a local entry with the TYPT_NOTHING item type, for example one still being sent;
		 * time, uid and the review fields keep their defaults.
		 */
		public InfoFlowEntity(int from_type, String content, boolean banner,
				String infoId) {
			super(TYPT_NOTHING, content, banner);
			this.from_type = from_type;
			this.info_id = infoId;
		}

		public InfoFlowEntity(JSONObject json)
		{
			super(json);
		}

		public CompanyInfo getCompanyInfo()
		{
			return mCompanyInfo;
		}

		/**
		 * 获取文本的详情
		 */
		public String getContent()
		{
			return content != null ? content.text : null;
		}

		public int getContentType()
		{
			return type;
		}

		public long getCreateTime()
		{
			return time;
		}

		/**
		 * Clamps a negative count to zero and stores that back, so later direct reads of
		 * reliable_num also see 0.
		 */
		public int getGoodNumber()
		{
			if (reliable_num < 0)
				reliable_num = 0;
			return reliable_num;
		}

		public String getId()
		{
			return info_id;
		}

		/**
		 * Gives a key for the whole image set by concatenating every image URL in order and
		 * hashing the result. For example, urls {"a","b"} are hashed as "ab". Non-photo entries
		 * return null, and so do entries whose URLs are all empty strings.
		 */
		public String getImageComboName()
		{
			if (getViewType() == TYPE_HAVE_PHOTO)
			{
				StringBuffer sb = new StringBuffer();
				String[] urls = getImageUrls();
				for (String url : urls)
				{
					sb.append(url);
				}
				if (sb.length() > 0)
				{
					return TianShuAPI.toMD516(sb.toString());
				}
			}
			return null;
		}

		public String[] getImageUrls()
		{
			return content != null ? content.images : null;
		}

		public InfoFlowItem getInfoFlowItemByEntity()
		{
			// Turns the numeric recommend flag into the banner boolean; only the value 1 counts as
			// a banner.
			return new InfoFlowItem(type, content, recommend == 1);
		}

		public String getUserId()
		{
			return uid;
		}

		public ContactInfo getUserInfo()
		{
			return mUserInfo;
		}

		public int getUserType()
		{

			return from_type;
		}

		/**
		 * 获取ViewType
		 */
		public int getViewType()
		{

			// Images win over a link. An entry with at least one image is TYPE_HAVE_PHOTO even if
			// it also has a link, and an entry with neither is TYPE_ONLY_TEXT.
			return (content != null && content.images != null && content.images.length > 0) ? TYPE_HAVE_PHOTO
					: (getWeblinkContent() != null ? TYPE_HAVE_WEBLINK
							: TYPE_ONLY_TEXT);
		}

		/**
		 * 微链的文本内容
		 */
		public String getWeblinkContent()
		{

			if (content != null && content.link != null)
			{
				String title = content.link.getTitle();
				String sum = content.link.getSummery();
				// With no title, the URL stands in and the summary is dropped. With a title, a
				// non-empty summary goes on a new line, so title "News" and summary "Today" give
				// "News\nToday".
				if (title == null || title.equals(""))
				{
					title = content.link.getUrl();
				} else if (sum != null && !sum.equals(""))
				{
					title += "\n";
					title += sum;
				}
				return title;
			}
			return null;
		}

		/**
		 * 获取微链主图片地址
		 */
		public String getWeblinkImageUrl()
		{

			if (content != null && content.link != null)
			{

				return content.link.getThumbPath();
			}
			return null;
		}

		public boolean isSend()
		{
			return isSend;
		}

		public void setCompanyInfo(CompanyInfo companyInfo)
		{
			this.mCompanyInfo = companyInfo;
		}

		public void setIsSend(boolean isSend)
		{
			this.isSend = isSend;
		}

		public void setUserInfo(ContactInfo user)
		{
			this.mUserInfo = user;
		}

	}
}
