/*
 * Builds and undoes the 16-byte framed form of a payload with an optional Zipper and Cryptor; a
 * null component turns its step into a pass-through both ways.
 */
package com.pelrofen.tianshu.issocket;

/**
 * Wrapper 中组合使用zip和加密功能，对数据进行压缩和加密
 *
 */
public class Wrapper{
	Cryptor mCrpytor;
	Zipper mZipper;
	
	public Wrapper(Cryptor crpytor, Zipper zipper){
		mCrpytor = crpytor;
		mZipper = zipper;
	}
	
	/**
	 * Zips before encrypting and records each step as a flag bit, so a receiver must decrypt
	 * before unzipping. Example: a 5-byte payload with neither set gives a 21-byte frame whose
	 * header reads 0,0,0,21, then flag 0, then eight zero bytes.
	 */
	public byte[] wrap(byte[] src){
		byte[] tmp;
		int sign = 0;
		if(mZipper != null){
			tmp = mZipper.zip(src);
			sign = sign | (int)Math.pow(2, 0);
		}else{
			tmp = src;
		}
		if(mCrpytor != null){
			tmp = mCrpytor.encode(tmp);
			sign = sign | (int)Math.pow(2, 1);
		}
		byte[] result = new byte[tmp.length+16];
		byte[] tmpBuf;
		tmpBuf = Util.intToByte(tmp.length+16);
		Util.arrayCopy(result, 0, tmpBuf, 4);
		tmpBuf = Util.intToByte(sign);
		Util.arrayCopy(result, 4, tmpBuf, 4);
		tmpBuf = Util.intToByte(0);
		Util.arrayCopy(result, 8, tmpBuf, 4);
		Util.arrayCopy(result, 12, tmpBuf, 4);
		
		Util.arrayCopy(result, 16, tmp, tmp.length);
		
		return result;
	}
	
	/**
	 * 根据标志位，对数据进行解码或解析
	 * @param isEncrypted 是否经过加密
	 * @param isZipped 是否经过压缩
	 * @param content 待还原的数据
	 * @return 返回经过对应的解密和解压缩后的数据
	 */
	@Deprecated
	public byte[] unwrap(boolean isEncrypted, boolean isZipped, byte[] content){
		byte[] result;
		if(isEncrypted){
			result = decode(content);
		}else{
			result = content;
		}

		if(isZipped){
			result = unzip(result);
		}
		
		return result;
	}

	/**
	 * 对输入的数据进行解压处理，如果未设置zipper，则不对数据进行处理直接返回
	 * @param src 待处理的数据
	 * @return 处理后的数据 
	 */
	public byte[] unzip(byte[] src){
		return mZipper!=null?mZipper.unzip(src):src;
	}
	
	/**
	 * 对输入的数据进行解密处理，如果未设置Cryptor，则不对数据进行处理直接返回
	 * @param src 待处理的数据
	 * @return 处理后的数据 
	 */
	public byte[] decode(byte[] src){
		return mCrpytor!=null?mCrpytor.decode(src):src;
	}
}
