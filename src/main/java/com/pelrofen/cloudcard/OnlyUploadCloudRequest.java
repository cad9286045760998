/*
 * A cloud upload request whose query sets dps=0 and cost=0, so the image is uploaded without
 * processing. isCost is always false.
 */
package com.pelrofen.cloudcard;

public class OnlyUploadCloudRequest extends RequestTask.CloudRequest {

	public OnlyUploadCloudRequest(long id, String imageFile, String cid, boolean isAuto,  //只传图片不处理
	        RequestCallback callback) {
		super(id, imageFile, cid, false, isAuto, callback);
	}
	
	@Override
    public String getArgs() {
	    // Starts from Request's base args to avoid CloudRequest's dps=1 query: cid "7", no user,
	    // auto gives "&task_id=7&dps=0&cost=0&auto=1".
	    String args = super.getBaseArgs();
		return args + "&task_id="+cid+
				(userId==null?"":"&user_id="+userId)+
				("&dps=0&cost=0"+(isAuto?"&auto=1":"&auto=0"));
	}
}
