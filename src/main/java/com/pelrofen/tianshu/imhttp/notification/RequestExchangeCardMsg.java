/*
 * Carries a card-exchange request sent to the current user: the requester's name, position,
 * company and uid, the receiver's name, card ids, a message and a content_data payload. It is
 * either filled from a JSONObject or built field by field with the second constructor.
 */
package com.pelrofen.tianshu.imhttp.notification;

import com.pelrofen.tianshu.imhttp.BaseJsonObj;
import com.pelrofen.tianshu.imhttp.ContentData;

import org.json.JSONObject;

/**
 * a request to exchange card(对方向我请求交换名片)
 *
 */
public class RequestExchangeCardMsg extends BaseJsonObj {

    private static final long serialVersionUID = -2315660564476872606L;

    public RequestExchangeCardMsg(JSONObject jsobj) {
        super(jsobj);
    }

    /**
     * id, vcf_id_m, req_save and content_data are not set here and keep their default null or 0.
     */
    public RequestExchangeCardMsg(String from_name, String from_position, String from_company,
                                  String to_name, String vcf_id, String msg, String uid,
                                  String profile_key, int from_type) {
        super(null);
        this.from_name = from_name;
        this.from_position = from_position;
        this.from_company = from_company;
        this.to_name = to_name;
        this.vcf_id = vcf_id;
        this.msg = msg;
        this.uid = uid;
        this.profile_key = profile_key;
        this.from_type = from_type;
    }

    public String id;

    public String from_name; //含义称呼

    public String to_name;// 是对方的称呼
    public String from_position; //含义职务

    public String from_company; // 含义公司
    public String uid;//请求card交换的人的uid
    public String vcf_id;

    public String vcf_id_m;// 来自我的vcf id(可以为空)

    public String msg;// 请求消息

    public int req_save;// 是否加入对方的联系人

    public int from_type;//是从什么类型来请求交换的

    public String profile_key;

    public ContentData content_data;
}
