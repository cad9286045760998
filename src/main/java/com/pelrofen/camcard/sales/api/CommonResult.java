package com.pelrofen.camcard.sales.api;

/**
 * @ingroup sales_tools
<br>
公用结构<br>
 */
public abstract class CommonResult {
	/**
	 * 服务器返回码<br>
	 * 200=成功<br>
	 *  406=受限用户，具体错误码见code2<br>
	 */
	int code;
	int code2;
	
	/**
	 * 调用完成API后，判断之前调用是否出现错误
	 * @return 返回true表示错误出现，false表示操作正常
	 */
	public boolean hasError()
	{
		return (code != 200);
	}
	
	/**
	 * 获取API错误码
	 * @return 返回错误码
	 */
	public int getErrorCode() {
		return (code==406)?code2:code;
	}
}
