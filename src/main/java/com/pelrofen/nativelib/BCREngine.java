/*
 * Wraps the native "bcr" card-recognition library loaded when the class initializes. initEngine
 * registers eight raw-resource data files with the native side and then starts the engine, and any
 * languages stored earlier are applied once it is running. The recognition entry points create a
 * ResultCard, pass it to a native method together with the image, and store the returned code in
 * it. ResultCard.getItems regroups each address line with the postcode lines that follow it, and
 * appendQRNote adds decoded QR text as an extra line. The remaining static methods expose native
 * helpers for phonetics, string comparison, QR decoding and Chinese script conversion.
 */
package com.pelrofen.nativelib;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.FileDescriptor;
import java.io.Serializable;
import java.util.Arrays;

public class BCREngine {

	static
	{
		System.loadLibrary("bcr");
	}
	/**
	 * Progress listener reached through onBCRProgress; its int return value is passed straight
	 * back to that method's caller.
	 */
	public interface BCRProgress
    {
    	public int onBCRProgress(int progress);
    }
	/**
	 * One recognized character; only ch is public, and the char constructor zeroes both byte
	 * fields.
	 */
	public static class ResultChar implements Serializable{
		public char ch;
		byte charConf;
		byte charMark;
		public ResultChar()
		{
			
		}

		public ResultChar(char cha)
		{
			this.ch=cha;
			charConf=0;
			charMark=0;
		}

		@Override
		public String toString() {
			return "ResultChar [ch=" + ch + ", charConf=" + charConf
					+ ", charMark=" + charMark + "]";
		}
		
		
	}
	public static class ResultItem  implements Serializable{
		public ResultItem(int type,String content) {
			LineType = type;
			setContent(content);
		}

		/**
		 * Copies the type, text, positions and itemType by reference, so the copy shares its
		 * arrays with the source; extraData is not carried over.
		 */
		public ResultItem(ResultItem item) {
			LineType = item.LineType;
			lineText = item.lineText;
			LinePos = item.LinePos;
			LinePosInOrigImage = item.LinePosInOrigImage;
			itemType = item.itemType;
		}

		public ResultItem() {
		}

		public int LineType; /* Line type ( prop, email, www, iid, name, prof,
								tile, fax, tel, adr, com, city ) */
		ResultChar[] lineText; /* Line text */
		int[] LinePos = new int[4]; /*
									 * Line position( x1, y1, x2, y2 ); y1 is
									 * inferior limit before base line, y2 is
									 * superior limit
									 */
		int[] LinePosInOrigImage = new int[8]; /*
												 * Line position on original
												 * image without rotation
												 */
		int[] itemType; /*
						 * Line (SubLine) type ( prop, email, www, iid, name,
						 * prof, tile, fax, tel, adr, com, city ) lineText.len =
						 * sum ( SubLine[i].type[j] ); Contents of line and
						 * sub-lines ( from left to right )
						 */
		String[] extraData;

		private void setType(int type) {
			LineType = type;
		}

		public int getType() {
			return LineType;
		}

		public int[] getBounds() {
			return LinePosInOrigImage;
		}

		/**
		 * Joins the characters into a string. For fax, home, mobile and work phone lines, every
		 * character with code 112 becomes two commas, so a three-character line whose middle
		 * character has that code comes out as five characters, e.g. "1,,2".
		 */
		public String getContent() {
			
			boolean shouldReplace = LineType == BCR_FAX
					|| LineType == BCR_HOMETEL
					|| LineType == BCR_MOBILE
					|| LineType == BCR_WORKTEL;
			StringBuilder sb = new StringBuilder();
			for (ResultChar rc : lineText) {
				if (shouldReplace && rc.ch == 112) {
					sb.append(",,");
				} else {
					sb.append(rc.ch);
				}
			}
			return sb.toString();
		}

		/**
		 * A null content gives an empty array, so getContent then returns "" instead of failing on
		 * the loop.
		 */
		public void setContent(String content) {
			final int len = content == null ? 0 : content.length();
			lineText = new ResultChar[len];
			for (int i = 0; i < len; i++) {
				lineText[i] = new ResultChar(content.charAt(i));
			}
		}

		@Override
		public String toString() {

			StringBuilder sb = new StringBuilder();
			sb.append(LineType);
			sb.append(":");
			for (ResultChar rc : lineText) {
				sb.append(rc.ch);
			}
			sb.append(Arrays.toString(LinePos));
			sb.append(Arrays.toString(LinePosInOrigImage));
			sb.append("\n");
			return sb.toString();
		}

		/**
		 * Fuller dump than toString, listing each ResultChar and the itemType array as well.
		 */
		public String toString2() {
			return "ResultItem [LineType=" + LineType + ", lineText="
					+ Arrays.toString(lineText) + ", LinePos="
					+ Arrays.toString(LinePos) + ", LinePosInOrigImage="
					+ Arrays.toString(LinePosInOrigImage) + ", itemType="
					+ Arrays.toString(itemType)+"]";
		}

	}
	/**
	 * Address line that can carry the postcode line found after it; ResultCard.getItems builds it.
	 */
	public static class AddressItem extends ResultItem{
		public ResultItem postCodeItem;
		public AddressItem(int type, String content) {
			super(type, content);
		}
		public AddressItem(ResultItem item) {
			super(item);
		}
		public void setPostCodeItem(ResultItem postCodeItem) {
			this.postCodeItem = postCodeItem;
		}
	}

	static class CandiResult {
		int[] CharBOx;
		ResultChar[] candidate;

		@Override
		public String toString() {
			return "CandiResult [candidate=" + Arrays.toString(candidate)
					+ ", CharBOx=" + Arrays.toString(CharBOx) + "]";
		}
	}

	/**
	 * Recognition result; the native recognition methods receive this object, and the result code
	 * is stored in it afterwards.
	 */
	public static class ResultCard implements Serializable{
		/**
		 * Set after getItems has regrouped the items once, so later calls return the same array
		 * without doing it again.
		 */
		boolean parse = false;
		int code; /* error code */
		/**
		 * Kept equal to the item count by setItems and appendQRNote; appendQRNote copies only this
		 * many entries.
		 */
		int iLineNum; /* line number of resultItem */
		int rotateAngle;
		ResultItem[] ResultItem; /* Result */
		byte[] feature;

		public ResultCard() {
		}

		public void setResultCode(int code) {
			this.code = code;
		}

		public int getResultCode() {
			return code;
		}

		public void setItems(ResultItem[] items) {
			ResultItem = items;
			iLineNum = items.length;
		}

		public byte[] getFeature() {
			return feature;
		}
		/** 方便后面处理通讯地址等 */
		public ResultItem[] getItems() {
			// Walks the lines in order. Each address line is replaced in place by an AddressItem
			// copy. A postcode line that comes after an address is attached to the most recent one
			// and its type is set to -1, so callers can skip it. A postcode that comes before any
			// address is left unchanged. For example, [ADDRESS, POSTCODE, NAME] becomes
			// [AddressItem holding the postcode, postcode of type -1, NAME].
			if (!parse && ResultItem != null) {
				AddressItem addressItem = null;
				for (int i = 0; i < ResultItem.length; i++) {
					ResultItem items = ResultItem[i];
					int type = items.getType();
					if (type == BCR_ADDRESS) {
						addressItem = new AddressItem(items);
						ResultItem[i] = addressItem;
					} else if (type == BCR_POSTCODE && addressItem != null) {
						addressItem.setPostCodeItem(items);
						items.LineType = -1;
					}
				}
				parse = true;
			}
			return ResultItem;
		}

		public int getRotation() {
			return rotateAngle;
		}

		@Override
		public String toString() {
			return "ResultCard [iLineNum=" + iLineNum + ", rotateAngle="
					+ rotateAngle + ", ResultItem="
					+ Arrays.toString(ResultItem) + ", feature="
					+ (feature == null ? "null" : feature.length) + "]";
		}

		/**
		 * Grows the item array by one and appends the QR text as a BCR_QR_NOTE line. With no items
		 * and iLineNum 0 it yields a single-entry array.
		 */
		public void appendQRNote(String qrstr) {
			ResultItem[] refItems = new ResultItem[iLineNum+1];
			for (int i = 0; i < iLineNum; i++) {
				refItems[i] = ResultItem[i];
			}
			ResultItem = refItems;
			refItems[iLineNum] = new ResultItem(BCR_QR_NOTE, qrstr);
			iLineNum++;
		}
	}

	/**
	 * Line type codes compared against ResultItem.LineType. BCR_QR_NOTE sits outside this run and
	 * is only used for lines added by appendQRNote.
	 */
	public static final int BCR_NAME = 0;
	public static final int BCR_FIRST_NAME = 1;
	public static final int BCR_LAST_NAME = 2;
	public static final int BCR_WORKTEL = 3;
	public static final int BCR_HOMETEL = 4;
	public static final int BCR_FAX = 5;
	public static final int BCR_MOBILE = 6;
	public static final int BCR_EMAIL = 7;
	public static final int BCR_WEB = 8;
	public static final int BCR_JOBTITLE = 9;
	public static final int BCR_COMPANY = 10;
	public static final int BCR_ADDRESS = 11;
	public static final int BCR_POSTCODE = 12;
	public static final int BCR_NOTE = 13;
	public static final int BCR_IM = 14;
	public static final int BCR_SNS = 15;
	public static final int BCR_DEPARTMENT = 16;
	public static final int BCR_OTHERNAME = 17;
	public static final int BCR_COMPANY_REGISTER_CODE = 18;
	public static final int BCR_PHONETIC_FIRST_NAME = 19;
	public static final int BCR_PHONETIC_LAST_NAME = 20;
	public static final int BCR_PHONETIC_COMPANY = 21;
	public static final int BCR_SIZE = 22;
	public static final int BCR_QR_NOTE = 100;

	public final static int PHONETIC_SURNAME = 0;
	public final static int PHONETIC_GIVENNAME = 1;
	public final static int PHONETIC_COMPANY = 2;
	public static native String[] GetPhonetic(String name, int full, int type);

	public final static int LANGUAGE_Japan = 22;
	public final static int LANGUAGE_Korean = 23;
	public final static int LANGUAGE_English = 11;
	public final static int LANGUAGE_ChsSimp = 5;
	public final static int LANGUAGE_ChsTrad = 6;
	public final static int LANGUAGE_Danish = 46;
	public final static int LANGUAGE_Dutch = 47;
	public final static int LANGUAGE_Finnish = 48;
	public final static int LANGUAGE_France = 49;
	public final static int LANGUAGE_German = 50;
	public final static int LANGUAGE_Italy = 52;
	public final static int LANGUAGE_Norwegian = 53;
	public final static int LANGUAGE_Portuguese = 54;
	public final static int LANGUAGE_Spain = 55;
	public final static int LANGUAGE_Swedish = 56;
	public final static int LANGUAGE_Malay = 57;
	public final static int LANGUAGE_Indonesia = 58;
	public final static int LANGUAGE_Russia = 59;
	public final static int LANGUAGE_Greek = 60;
	public final static int LANGUAGE_Hungarian = 61;
	public final static int LANGUAGE_Turkish = 85;

	public static native int GetImageAndTextFeatureOfOneCard();

	public final static int COUNTRY_JAPAN = 0;
	public final static int COUNTRY_KOREAN = 1;
	public final static int COUNTRY_CHINA = 2;

	public final static int PIXEL_TYPE_JPG = 1;
	public final static int PIXEL_TYPE_YUV = 2;
	public final static int PIXEL_TYPE_RGB = 3;
	
	/**
	 * Single-bit values, one per kind of data file, given as the last argument of
	 * AppendTempDataByFd.
	 */
	public final static int DB_TYPE_BCR = 0x01;
	public final static int DB_TYPE_ADRPARSE = 0x02;
	public final static int DB_TYPE_SIGNATURE = 0x04;
	public final static int DB_TYPE_PHONETIC = 0x08;

	public final static int IMAGE_SMALL_SIZE = -991;

	
	public final static int OCR_ERR_GENERAL_ERROR = -1;
	public final static int OCR_RESULT_OK = 1;
	public final static int OCR_ERR_MEM_ERROR = -2;
	public final static int OCR_ERR_WRONG_FOCUS = -3;
	public final static int OCR_ERR_LIGHT_WEAK = -4;
	public final static int OCR_ERR_NOT_RECOGNIZABLE = -6;
	public final static int OCR_ERR_LANGUAGE_NOT_SUPPORTED = -7;
	public final static int OCR_ERR_USER_CANCELED = -10;
	public final static int SCR_LANGUAGE_NOT_SUPPORTED = -100;
	public final static int SCR_LANGUAGE_CONFICT = -90;

	public static native int InitEngineFD();

	public static native int AppendTempDataByFd(FileDescriptor fd, long offset,
			long length, int dbType);

	public static native int ReleaseEnigne();

	public static native int IsSimilarStr(String straddr1, String straddr2);

	public static native int RecognizeCardFile(String filename, ResultCard res,
			int rotation);

	/**
	 * Convenience form: allocates the ResultCard, lets the native overload fill it, and stores the
	 * returned code in it; see the OCR_ constants for the values compared against.
	 */
	public static ResultCard RecognizeCardFile(String filename, int rotation) {
		ResultCard res = new ResultCard();
		int code = RecognizeCardFile(filename, res, rotation);
		res.setResultCode(code);
		return res;
	}

	public static native int RecognizeCardData(byte[] data, ResultCard res,
			int rotation);

	/**
	 * Same pattern as RecognizeCardFile, for an encoded image held in memory.
	 */
	public static ResultCard RecognizeCard(byte[] data, int rotation) {
		ResultCard res = new ResultCard();
		int code = RecognizeCardData(data, res, rotation);
		res.setResultCode(code);
		return res;
	}

	public static native int RecognizeCardYUV(byte[] data, int width,
			int height, ResultCard res, int rotation);

	/**
	 * Same pattern for a raw YUV frame, whose width and height must be given.
	 */
	public static ResultCard RecognizeCardYUV(byte[] data, int width,
			int height, int rotation) {
		ResultCard res = new ResultCard();
		int code = RecognizeCardYUV(data, width, height, res, rotation);
		res.setResultCode(code);
		return res;
	}

	static BCREngine mBCREngine;

	public static void cancelRecog() {
	}

	public static native int CompareStr(String card1, String card2);

	public static native int OrientationAngleFile(String filename);

	public static native int OrientationAngleImgS(long bitmap);

	public static native int SetLanguage(int[] language);

	public static native int RecogSignature(String filename,
			ResultCard cardSign);

	public static native String GetVersion();

	public static native byte[] GetImageFeatureOfOneCard(String filename);

	/** 进行繁简转换，chstr为输入的字符串，istran为true表示转成中zh-CHT文，否则为大陆chinese */
	public static native String ChineseConvert(String chstr, boolean istran);

	static BCRProgress mBCRProgress;

	/**
	 * Forwards to the registered listener and returns its answer; with no listener registered it
	 * returns 1.
	 */
	static public int onBCRProgress(int progress) {
		if (null != mBCRProgress) {
			return mBCRProgress.onBCRProgress(progress);
		}
		return 1;
	}

	public static void setBCRProgressCallback(BCRProgress sendback) {
		mBCRProgress = sendback;
	}

	static BCREngine getEngine() {
		if (mBCREngine == null) {
			mBCREngine = new BCREngine();
		}

		return mBCREngine;
	}

	public static native String[] ParseAddress(String addressStr);

	/**
	 * Synchronized and guarded by init, so once setup has completed later calls do nothing. Each
	 * raw resource is opened as a file descriptor with its offset and length inside the APK,
	 * handed to the native side, and closed. This happens in a fixed order, and the engine is
	 * started only after all eight resources are added. If any step throws, the trace is printed
	 * and init stays false.
	 */
	public static synchronized void initEngine(Resources resources,
			 int rawidLatin,
			 int rawidClbasds,
			 int rawidLmodel,
			int rawidSign,
			int rawidSphetic,
			int rawidLatin2,
			int rawidLmodel2,
			int rawidLatin3
			) {
		if (!init) {
			try {
				AssetFileDescriptor haccd = resources.openRawResourceFd(rawidLatin);
				AppendTempDataByFd(haccd.getFileDescriptor(),
						haccd.getStartOffset(), haccd.getLength(), 1);
				haccd.close();
				AssetFileDescriptor addressd = resources
						.openRawResourceFd(rawidClbasds);
				AppendTempDataByFd(addressd.getFileDescriptor(),
						addressd.getStartOffset(), addressd.getLength(),
						5);
				addressd.close();

				AssetFileDescriptor bcr = resources.openRawResourceFd(rawidLmodel);
				AppendTempDataByFd(bcr.getFileDescriptor(), bcr.getStartOffset(),
						bcr.getLength(), 1);
				bcr.close();

				AssetFileDescriptor db = resources
						.openRawResourceFd(rawidLatin2);
				AppendTempDataByFd(db.getFileDescriptor(), db.getStartOffset(),
						db.getLength(), 1);
				db.close();

				AssetFileDescriptor sign = resources
						.openRawResourceFd(rawidSign);
				AppendTempDataByFd(sign.getFileDescriptor(), sign.getStartOffset(),
						sign.getLength(), DB_TYPE_ADRPARSE);
				sign.close();

				AssetFileDescriptor phonetic = resources
						.openRawResourceFd(rawidSphetic);
				AppendTempDataByFd(phonetic.getFileDescriptor(),
						phonetic.getStartOffset(), phonetic.getLength(),
						DB_TYPE_PHONETIC);
				phonetic.close();

				AssetFileDescriptor model2 = resources.openRawResourceFd(rawidLmodel2);
				AppendTempDataByFd(model2.getFileDescriptor(), model2.getStartOffset(),
						model2.getLength(), 1);
				model2.close();

				AssetFileDescriptor fax = resources.openRawResourceFd(rawidLatin3);
				AppendTempDataByFd(fax.getFileDescriptor(), fax.getStartOffset(),
						fax.getLength(), 1);
				fax.close();

				InitEngineFD();
				// init is set only after InitEngineFD returns, so setLangs before this point just
				// stores the array and it is applied here.
				init = true;
				if (null != LANGS) {
					SetLanguage(LANGS);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	static boolean init = false;
	/**
	 * 解析二维码文件地址
	 */
	public static native String DecodeQRFile(String filename);

	/**
	 * YUV格式数据解析二维码字符串
	 */
	public static native String DecodeQRYUV(byte[] yuv, int width, int height);

	/**
	 * 设置语言
	 * 
	 * @param langs
	 *            语言数组，设置为null则不使用语言信息
	 * @see #LANGUAGE_English 英文 @see #LANGUAGE_ChsSimp中文简体
	 * @see #LANGUAGE_ChsTrad中文繁体. @see #LANGUAGE_Korean韩语.
	 * @see #LANGUAGE_Japan日文.
	 */
	public static void setLangs(int[] langs) {
		// The array is kept even before the engine starts, so initEngine can apply it later; a
		// null array is stored and passed on as is.
		LANGS = langs;
		if (init) {
			SetLanguage(langs);
		}
	}

	static int[] LANGS;

	public static int[] getLangs() {
		return LANGS;
	}
	/**
	 * Converts in pieces of at most 200 characters, passing each to the native ChineseConvert and
	 * joining the results. start stays 0 and each pass drops the converted prefix, so a
	 * 450-character string goes through as 200, 200 and then 50. Null or empty input is returned
	 * unchanged.
	 */
	public static String chineseConverChsCht(String chstr,boolean istran){
		if(!TextUtils.isEmpty(chstr)){
			int start=0;
			int end=200;
			StringBuffer sb = new StringBuffer();
			do{
				end=Math.min(chstr.length(), end);
				String subchstr=chstr.substring(start, end);
				sb.append(ChineseConvert(subchstr, istran));
				chstr=chstr.substring(end-start);
			}while (chstr.length()>0);
			return sb.toString();
		}
		return chstr;
	}
}
