/*
 * Holds one product's id, numeric type, name and photo URLs, filled either directly or from a
 * JSONObject handed to the BaseJsonObj base.
 */
package com.pelrofen.camcard.data;

import com.pelrofen.tianshu.imhttp.BaseJsonObj;

import org.json.JSONObject;

public class ProductData extends BaseJsonObj{
        public String id;
        public int type;
        public String product_name;
        public String[] photo_urls;
        public ProductData(String id,int type,String product_name,String[] photo_urls){
            // No JSON source, so the base receives null.
            super(null);
            this.id = id;
            this.type = type;
            this.product_name = product_name;
            this.photo_urls = photo_urls;
        }

        public ProductData(JSONObject jo){
            super(jo);
        }
    }
