/*
 * A selectable capital range shown as a leaf in a TreeNode tree: toString gives the display text,
 * getCode returns the id, and getChildren returns null, so it has no children.
 */
package com.pelrofen.tianshu.enterpriseinfo;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONObject;

import connection.api.TreeNode;

public class CompanyCapital extends BaseJsonObj implements TreeNode {
    private static final long serialVersionUID = 535526841157910388L;
    /** 展示文字 */
    public String displayName;
    /** 资金范围唯一汉字标识符 */
    public String id;
    /** 最少资金 */
    public int capiFrom;
    /** 最大资金 */
    public int capiTo;

    /**
     * Builds an entry locally without JSON; capiFrom and capiTo are not set here.
     */
    public CompanyCapital(String displayName, String id) {
        super(null);
        this.displayName = displayName;
        this.id = id;
    }

    public CompanyCapital(JSONObject obj) {
        super(obj);
    }
    
    @Override
    public TreeNode[] getChildren() {
        return null;
    }

    @Override
    public String getCode() {
        return id;
    }

    @Override
    public String toString() {
        return displayName;
    }

}
