/*
 * Web reply whose Data holds counts and a display flag; the getters return 0 or false when data is
 * absent. A local constructor builds a visible entry with code 0.
 */
package com.pelrofen.tianshu.connection;

import com.pelrofen.tianshu.base.BaseJsonObj;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionEntryInfo extends BaseWebJsonObj {

	
	public static class Data extends BaseJsonObj {
		@Deprecated
		public int count;
		/**
		 * new_count > 0 代表有新增数据; 0就不是新增的数据
		 * */
		public int new_count;
		public boolean display;

		public Data(JSONObject json) {
			super(json);

		}

	}
	public Data data;
	public ConnectionEntryInfo(JSONObject json) {
		super(json);
	}

	public ConnectionEntryInfo(String json) throws JSONException{
		super(json);
	}
	
    public ConnectionEntryInfo(int code) {
        super(code);
    }
    
    public ConnectionEntryInfo(int count, int new_count){
    	super(0);
    	// Data gets no JSON, so its fields are set directly below.
    	data = new Data(null);
    	data.count = count;
    	data.new_count = new_count;
    	data.display = true;
    }
    
    /**
     * Reads the deprecated count field.
     */
    public int getCount(){
    	if(data == null) return 0;
    	return data.count;
    }
    
    public int getNewAddCount(){
    	if(data == null) return 0;
    	return data.new_count;
    }
    
    public boolean isDisplay(){
    	if(data == null) return false;
    	return data.display;
    }
    
    /**
     * Requires data to be non-null, as it is after the (count, new_count) constructor; display is
     * left unchanged.
     */
    public void update(int count, int new_count){
    	data.count = count;
    	data.new_count = new_count;
    }
}
