package com.pelrofen.tianshu.enterpriseinfo;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

public class SimpleCompanyInfo extends BaseCompanyInfo {

    /**
     * A product entry with a name and a keys string; the products field holds these as an array.
     */
    public static class Product extends BaseJsonObj {
        public String name;
        public String keys;

        public Product(JSONObject json) {
            super(json);
        }
    }

    /**
     * Each field is an array of strings whose name matches a top-level field, for example emails
     * here and the emails string below, so one field here can carry several strings.
     */
    public static class HightLightInfo extends BaseJsonObj {
        public String[] name;
        public String[] products;
        public String[] brand;
        public String[] websites;
        public String[] emails;
        public String[] addresses;
        public String[] business;
        public String[] description;
        public String[] s_name;
        public String[] domain;
        public String[] domain_name_domain;
        public String[] domain_name_home_url;
        public String[] domain_name_name;
        public String[] e_name;
        public String[] reg_no;
        public String[] telephone;
        public String[] trademark;
        public String[] phones;
        public String[] patent_name;
        public String[] patent_outhor_no;
        public String[] oper_name;
        public String[] staffs;
        public String[] partners; // 合伙人
        public String[] history_names;
        public String[] stock_code;
        public String[] stock_name;
        public String[] copyright_short_name;
        public String[] copyright_name;
        public String[] scope;

        public HightLightInfo(JSONObject json) {
            super(json);
        }
    }

    /** 品牌 */
    public String brand;

    /** 所属机构 */
    public String domain;

    /** 所属机构对应域名名称 */
    public String domain_name_name;

    /** 所属机构对应域名信息 */
    public String domain_name_domain;

    /** 所属机构对应域名首页网址 */
    public String domain_name_home_url;

    /** email */
    public String emails;

    /** 英文名称(注册名称存在罗马字符) */
    public String e_name;

    /**
     * 公司描述
     */
    public String description;

    /**
     * Holds the HightLightInfo arrays alongside the single-string fields of this class.
     */
    public HightLightInfo highlight;

    /** 对外投资 */
    public String partners;

    /**
     * An array of Product objects rather than strings, unlike products in HightLightInfo.
     */
    public Product[] products;

    public String[] business;

    /** 营业范围 */
    public String scope;

    /** 官方电话 */
    public String telephone;

    /** 手机 */
    public String phones;

    /** 证券 */
    public String stock_code;

    /** 证券名称 */
    public String stock_name;

    /** 著作权简称 */
    public String copyright_short_name;

    public String copyright_name;

    public String index_name;

    public SimpleCompanyInfo(JSONObject json) {
        super(json);
    }

    /**
     * 0：非认证用户 1：认证用户
     */
    public int auth_status;
    /**
     * 企业认证控制显示字段
     */
    public int show_ctrl;
    /**
     * 注册资金
     */
    public String reg_capi;

    /**
     * 地址
     */
    public String addresses;

    /**
     * 经营状态 ，例如 “开业”
     */
    public String status;

    /**
     * 法人
     */
    public String oper_name;

    /**
     * 历史名称
     */
    public String history_names;

    /**
     * shortname 即简称
     */
    public String s_name; // s-short

    /**
     * 商标根
     */
    public int claimed_by; // 大于0 表示 已注册

    /**
     * 注册编号
     */
    public String reg_no;

    /**
     * 股东
     */
    public String staffs;

    /**
     * 注册号码
     */
    public String patent_outhor_no;

    /**
     * 注册名称
     */
    public String patent_name;

    /**
     * 商标名称
     */
    public String trademark;

    /**
     * 成立时间
     */
    public String start_date;

    /**
     * 网址
     */
    public String websites;

    /**
     * 企业是否已认证
     */
    public boolean isAuth() {
        // Only auth_status 1 counts; 0 and any other value give false.
        return auth_status == 1;
    }

    /**
     * 是否展示信用信息和资金来源
     */
    public boolean isShowStatus() {
        // True for show_ctrl from 1 to 50 inclusive: 1 and 50 pass, while 0 (the int default) and
        // 51 fail.
        return (show_ctrl >= 1 && show_ctrl <= 50);
    }
}
