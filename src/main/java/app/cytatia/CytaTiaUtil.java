/*
 * Fetches exchanged business cards from the TianShuAPI server into per-key folders under a temp
 * root, and wraps the server calls for requesting, acknowledging and cancelling a card exchange
 * and for nearby discovery. The download methods split one in-memory response into a vCard, a
 * front image and a back image, using the lengths the server reports, and write them beside an
 * avatar and a thumbnail before returning the card's display name. saveExchageCard later reads a
 * downloaded folder back and stores it as a new card, so a download into the default temp root
 * must come before it; cancelCytaTia and deleteCardTempFiles remove those folders again. The
 * download and delete paths check each folder against its root with isInsideFolder before writing
 * or deleting. Helpers pick a server language code from the locale and judge whether a location
 * fix beats the current one.
 */
package app.cytatia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.text.TextUtils;

import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.CardUtils;
import com.pelrofen.encryptfile.FileOutputStream;
import com.pelrofen.tianshu.TianShuAPI;
import com.pelrofen.tianshu.exception.TianShuException;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardEntry;

import app.files.MessageUtil;
import app.template.CardRenderer;
import app.card2.CardTemplate;
import app.address.ContactInfo;
import eventlog.EventLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * All members are static, and the class keeps no state beyond its constants.
 */
public class CytaTiaUtil {

	public static final int NEARBY_REQUEST_TYPE_RECEIVE = 1;
	public static final int NEARBY_REQUEST_TYPE_OVER = 2;
	/**
	 * File names written inside each download folder: THUMB and AVATAR carry no extension, while
	 * the two side images are saved under .jpg names.
	 */
	public static final String THUMB = "thumb";
	public static final String AVATAR = "avatar";
	public static final String FRONTIMAGE = "frontImage.jpg";
	public static final String BACKIMAGE = "backImage.jpg"; 
	/**
	 * Default download root. It ends with a slash, which the path + key joins in the download
	 * methods rely on to form a subfolder such as <root><key>.
	 */
	public static final String CYTATIA_TEMPF_FOLDER = Const.CARD_TMP_FOLDER + "cytaTia/";
	/**
	 * Status given to every contact that nearbyStart builds.
	 */
	public static final int STATUS_NORMAL = 1;
	/**
	 * 120,000 ms; isBetterLocation compares it with the difference of two Location.getTime()
	 * values, which are in milliseconds.
	 */
	public static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Downloads into CYTATIA_TEMPF_FOLDER + profileKey, with the same results as the
     * three-argument form.
     */
    public static String dowloadCardByProfileKey(Context context, String profileKey) {
        return dowloadCardByProfileKey(context, profileKey, CYTATIA_TEMPF_FOLDER);
    }

	/**
	 * Returns the first vCard entry's display name, or null when the download fails, the folder
	 * would fall outside path, the vCard part is empty or a file write fails. path must end with a
	 * separator, since it is joined to profileKey without one.
	 */
	public static String dowloadCardByProfileKey(Context context, String profileKey, String path) {

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// Filled by downloadPersonData with the byte lengths of the vCard, front image and back
		// image, which lie back to back in outStream.
		int[] data_len = new int[3];
		try {
			TianShuAPI.downloadPersonData(profileKey, "all", "register", "CamCard_Profile", outStream, data_len);

		} catch (TianShuException e) {
			e.printStackTrace();
            EventLogger.print(5163);
			return null;
		}
		// Example: lengths {1200, 50000, 40000} put the vCard at offsets 0 to 1199, the front
		// image at 1200 to 51199 and the back image from 51200 on.
		byte[] data = outStream.toByteArray();
		FileOutputStream os = null;
		String rootPath = path + profileKey;
		// Canonical-path check: a profileKey such as "../x" resolves outside path and ends the
		// method before any folder is made.
		if (!isInsideFolder(path, rootPath) || !isInsideFolder(path, rootPath + "/" + profileKey + ".vcf")) {
			return null;
		}
		File f = new File(rootPath);
		if (!f.exists()) {
			f.mkdirs();
		}

		String avatarName = null;
		// A zero vCard length returns null without writing any file.
		if (data_len[0] != 0) {
			try {
				os = new FileOutputStream(rootPath + "/" + profileKey + ".vcf");
				os.write(data, 0, data_len[0]);
				os.flush();
			} catch (Exception e) {
				e.printStackTrace();
                return null;
			} finally {
				CardUtils.safeClose(os);
			}

			// Only the first parsed entry is used; its photo, card-photo and back-photo fields
			// decide which files follow.
			VCardEntry entry = VCard.parse(data, 0, data_len[0]).get(0);
			List<VCardEntry.PhotoData> photoList = entry.getPhotoList();
			// The first embedded vCard photo becomes the avatar file; when it exists, no thumbnail
			// is cut from the front image.
			if(photoList != null && photoList.size() > 0){
				byte[] photoBytes = photoList.get(0).photoBytes;
				avatarName = rootPath + "/" + AVATAR;
				CardUtils.storeBytes(photoBytes, avatarName);
			}

			// Both flags are true when the entry names no such photo, hence the negations in the
			// checks below.
			boolean cardPhoto = TextUtils.isEmpty(entry.getCardPhoto());
			boolean backPhoto = TextUtils.isEmpty(entry.getBackPhoto());
			String imgName = null;
			// The front image is saved only when the vCard names a card photo and the server sent
			// bytes for it; otherwise a card template, if any, is rendered instead.
			if (!cardPhoto && data_len[1] != 0) {// 名片
				imgName = rootPath + "/" + FRONTIMAGE;
				try {
					os = new FileOutputStream(imgName);
					os.write(data, data_len[0], data_len[1]);
					os.flush();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally {
					CardUtils.safeClose(os);
				}

				Bitmap img = CardUtils.loadBitmap(imgName);
				// The thumbnail is cut from the front image only when that image loads and no
				// avatar was stored; it is turned by the entry's angle and saved as THUMB.
				if (img != null && TextUtils.isEmpty(avatarName)) {
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inPreferredConfig = Bitmap.Config.ARGB_8888;
					o.inSampleSize = 2;
					Bitmap newImg = CardUtils.getCardThumbFromBitmap(context, img, entry.getAngle());
					CardUtils.storeBitmap(rootPath + File.separator + THUMB, newImg, 80);
					// Both bitmaps are recycled once the thumbnail is on disk, freeing their pixel
					// memory.
					img.recycle();
					newImg.recycle();
				}

			} else if(entry.getCardTemplate() != null) {

				// The renderer is loaded from the card.zip asset only when it holds no templates
				// yet; a failure here is logged and rendering is still tried.
				try {
					List<CardTemplate> templateList = CardRenderer.getCardTemplates();
					if (templateList == null || templateList.size() < 1) {
						InputStream is = context.getAssets().open("card.zip");
						CardRenderer.init(null, is);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				String thumb_path = rootPath + File.separator + THUMB;
				try {
					// Render failures are swallowed: the method still returns the display name,
					// just without a thumbnail.
					Bitmap img = CardRenderer.drawCard(entry, entry.getCardTemplate());
					if (img != null) {
						Bitmap newImg = CardUtils.getCardThumbFromBitmap(context, img);
						CardUtils.storeBitmap(thumb_path, newImg);
						img.recycle();
						newImg.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The back image sits after the vCard and front bytes, so its offset is data_len[0] +
			// data_len[1] even when no front file was written.
			if (!backPhoto && data_len[2] != 0) {// 名片
				imgName = rootPath + "/" + BACKIMAGE;
				try {
					os = new FileOutputStream(imgName);
					os.write(data, data_len[0] + data_len[1], data_len[2]);
					os.flush();
				} catch (Exception e) {
					e.printStackTrace();
                    return null;
				} finally {
					CardUtils.safeClose(os);
				}
				return entry.getDisplayName();
			}
			return entry.getDisplayName();
		} else {
            return null;
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks, and appends a separator so that
     * base "/d/cytaTia" does not contain child "/d/cytaTiaX/k". A child equal to base also fails,
     * since it lacks the trailing separator; an IOException counts as outside.
     */
    private static boolean isInsideFolder(String base, String child) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String childPath = new File(child).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return childPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when both are null or both are equal; used for location providers, either of which may
     * be null.
     */
    private static boolean isEqualNullSafe(final String value1, final String value2){
        if (value1 == null) {
            return value2 == null;
        } else {
            return value1.equals(value2);
        }
    }

	/**
	 * Returns the server's answer, or false when the call throws.
	 */
	public static boolean ackExchangeCard(final String user_id, final String profile_key, final int status) {

		try {
			return TianShuAPI.ackCytaTia(user_id, profile_key, status);
		} catch (TianShuException e) {
			e.printStackTrace();
            return false;
        }
	}

	/**
	 * Removes the stored exchange message for userId, then the downloaded files; neither step
	 * reports failure to the caller.
	 */
	public static void cancelCytaTia(Context context, String userId, String raftOrderId){
		MessageUtil.deleteCytaTiaMessage(context, userId);
		deleteCardTempFiles(userId, raftOrderId);
		CardUtils.debug("CytaTiaUtil", "cancelCytaTia OK! userId:" + userId);
	}

	/**
	 * Deletes one download folder under CYTATIA_TEMPF_FOLDER and swallows any exception.
	 */
	public static void deleteCardTempFiles(String userId, String raftOrderId){
		try {
			String userFolder = CYTATIA_TEMPF_FOLDER + userId;
			String raftOrderFolder;
			// Prefer the order folder when it exists, otherwise fall back to the user folder
			boolean isUseRaft = !TextUtils.isEmpty(raftOrderId)
							&&  new File(CYTATIA_TEMPF_FOLDER + raftOrderId).exists();
			if(isUseRaft){
				raftOrderFolder = CYTATIA_TEMPF_FOLDER + raftOrderId;
			}else{
				raftOrderFolder = userFolder;
			}
			// An empty userId with no order folder names the root itself, whose canonical path
			// lacks the trailing separator, so nothing is deleted.
			if (!isInsideFolder(CYTATIA_TEMPF_FOLDER, raftOrderFolder)) {
				return;
			}
			CardUtils.deleteFile(raftOrderFolder);
			CardUtils.debug("CytaTiaUtil", "deleteCardTempFiles OK! userId:" + userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Same layout as dowloadCardByProfileKey, but the lengths come from queryCardProfile and may
     * be null or shorter than three, so each part is checked against the array length. Server
     * error 912 is rethrown to the caller; any other server error gives null.
     */
    public static String dowloadCardByUserId(Context context, String user_id, String path) throws TianShuException {
        String rootPath = null;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        FileOutputStream os = null;
        int[] data_len;
        try {
            data_len = TianShuAPI.queryCardProfile(user_id, "all", outStream, null, true);
        } catch (TianShuException e) {
            e.printStackTrace();
            EventLogger.print(5163);
            if(e.getErrorCode() == 912) {
                throw e;
            }
            return null;
        }
        byte[] data = outStream.toByteArray();
        // toByteArray already returned a copy, so closing the stream here does not affect data.
        CardUtils.safeClose(outStream);
        rootPath = path + user_id;
        if (!isInsideFolder(path, rootPath) || !isInsideFolder(path, rootPath + "/" + user_id + ".vcf")) {
            return null;
        }
        File f = new File(rootPath);
        if (!f.exists()) {
            f.mkdirs();
        }

        String avatarName = null;
        String thumb_path;
        // A null lengths array or an empty vCard part returns null with no vCard written.
        if (data_len != null && data_len[0] != 0) {
            try {
                os = new FileOutputStream(rootPath + "/" + user_id + ".vcf");
                os.write(data, 0, data_len[0]);
                os.flush();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                CardUtils.safeClose(os);
            }

            VCardEntry entry = VCard.parse(data, 0, data_len[0]).get(0);
            List<VCardEntry.PhotoData> photoList = entry.getPhotoList();
            if(photoList != null && photoList.size() > 0){
                byte[] photoBytes = photoList.get(0).photoBytes;
                avatarName = rootPath + "/" + AVATAR;
                CardUtils.storeBytes(photoBytes, avatarName);
            }

            boolean cardPhoto = TextUtils.isEmpty(entry.getCardPhoto());
            boolean backPhoto = TextUtils.isEmpty(entry.getBackPhoto());
            // imgName starts as the front path because the template branch below also writes the
            // rendered card there.
            String imgName = rootPath + "/" + FRONTIMAGE;
            if (!cardPhoto && data_len.length > 1 && data_len[1] != 0) {// 名片
                try {
                    os = new FileOutputStream(imgName);
                    os.write(data, data_len[0], data_len[1]);
                    os.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    CardUtils.safeClose(os);
                }

                Bitmap img = CardUtils.loadBitmap(imgName);
                if (img != null && TextUtils.isEmpty(avatarName)) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    o.inSampleSize = 2;
                    Bitmap newImg = CardUtils.getCardThumbFromBitmap(context, img, entry.getAngle());
                    CardUtils.storeBitmap(rootPath + File.separator + THUMB, newImg, 80);
                    img.recycle();
                    newImg.recycle();
                }
            } else if(entry.getCardTemplate() != null) {

                try {
                    List<CardTemplate> templateList = CardRenderer.getCardTemplates();
                    if (templateList == null || templateList.size() < 1) {
                        InputStream is = context.getAssets().open("card.zip");
                        CardRenderer.init(null, is);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                thumb_path = rootPath + File.separator + THUMB;
                try {
                    Bitmap img = CardRenderer.drawCard(entry, entry.getCardTemplate());
                    if (img != null) {
                        Bitmap newImg = CardUtils.getCardThumbFromBitmap(context, img);
                        // Unlike the profile-key download, this saves the rendered card itself as
                        // the front image, and its thumbnail as THUMB.
                        CardUtils.storeBitmap(imgName, img);
                        CardUtils.storeBitmap(thumb_path, newImg);
                        img.recycle();
                        newImg.recycle();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The array-length checks keep a two-element lengths array from throwing here; the
            // back image is then simply not written.
            if (!backPhoto && data_len.length > 2 && data_len[2] != 0) {// 名片
                imgName = rootPath + "/" + BACKIMAGE;
                try {
                    os = new FileOutputStream(imgName);
                    os.write(data, data_len[0] + data_len[1], data_len[2]);
                    os.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    CardUtils.safeClose(os);
                }
                return entry.getDisplayName();
            }
            return entry.getDisplayName();
        } else {
            return null;
        }
    }

    /**
     * Fetches only the profile's mycard.vcf and decodes it with the platform default charset;
     * returns null on a server error.
     */
    public static String downloadProfileVcf(String profileKey){
        CardUtils.info("CytaTiaUtil", "downloadProfileVcf");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            TianShuAPI.downloadPersonData(profileKey, "mycard.vcf", "register", "CamCard_Profile", baos);
            return baos.toString();
        } catch (TianShuException e) {
            e.printStackTrace();
            return null;
        }
    }

	/**
	 * Maps Locale.toString() to a server language code by prefix. zh_CN is tested before plain zh,
	 * so zh_CN gives zh-cn while zh_TW or zh_HK give zh-tw; a locale such as es_ES falls through
	 * to en-us.
	 */
	public static String getExchangeLang(){
		Locale locale = Locale.getDefault();
		String l = locale.toString();
		CardUtils.info("CytaTiaUtil", "l=" + l);
		if (l.startsWith("de")) {
			return "de-de";
		} else if (l.startsWith("fr")) {
			return "fr-fr";
		} else if (l.startsWith("ko")) {
			return "ko-kr";
		} else if (l.startsWith("ja")) {
			return "ja-jp";
		} else if (l.startsWith("zh_CN")) {
			return "zh-cn";
		} else if (l.startsWith("zh")) {
			return "zh-tw";
		}
		return "en-us";
	}


	/**
	 * Decides whether a new fix should replace the current one, first by age and then by accuracy
	 * and provider.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
            return true; // A new location is always better than no location
        }

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		// Example: a fix taken 3 minutes after the current one gives timeDelta 180000, above
		// 120000, so it wins whatever its accuracy.
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		// If it's been more than two minutes since the current location, use
		// the new location.
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than two minutes older, it must be
			// worse
		} else if (isSignificantlyOlder) {
			return false;
		}


		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// Being more than 200 meters worse counts as significantly less accurate.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		boolean isFromSameProvider = isEqualNullSafe(location.getProvider(), currentBestLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the server's string answer, or null when the call throws.
	 */
	public static String requestExchangeCard(String user_id, String user_name, int send_time){
		String retStr = null;
		try {
			retStr = TianShuAPI.requestCytaTia(user_id, user_name, send_time);
		} catch (TianShuException e) {
			e.printStackTrace();
		}
		return retStr;
	}

	/**
	 * Returns false when the call throws, otherwise the server's answer.
	 */
	public static boolean reackExchangeCard(String user_id, String user_name, int send_time){

		boolean retBoolean;
		try {
			retBoolean = TianShuAPI.reAckCytaTia(user_id, user_name, send_time);
		}catch (TianShuException e) {
			e.printStackTrace();
			retBoolean = false;
		}
		return retBoolean;
	}

	/**
	 * True when querying the profile folder's mycard.vcf succeeds. Error codes 302 and 304 return
	 * false at once; any other error triggers one retry, whose failure also returns false.
	 */
	public static boolean isHaveMyCardOnServer() {
		try {
			TianShuAPI.queryFile("CamCard_Profile", "mycard.vcf");
		} catch (TianShuException e) {
			e.printStackTrace();
			if (e.getErrorCode() == 302 || e.getErrorCode() == 304) {
				return false;
			}
			try {
				TianShuAPI.queryFile("CamCard_Profile", "mycard.vcf");
			} catch (TianShuException e1) {
				e1.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Server errors propagate to the caller. A response that is not a JSON array is logged and
	 * yields an empty list, and a bad element yields the entries parsed before it.
	 */
	public static List<ContactInfo> nearbyStart(String user_id, String token, String lng, String lat, String country, boolean isClient, String profile_key, int requestType) throws TianShuException {
		String resUsersStr;
		resUsersStr = TianShuAPI.nearbyStart(user_id, token, lng, lat, country, isClient, profile_key, requestType);
		CardUtils.info("CytaTiaUtil", "nearbyStart result=" + resUsersStr);

		JSONArray arr = null;
		String id, key = null, name = null, company = null,title = null;
		int hasAvatar;
		List<ContactInfo> lisContacts = new ArrayList<ContactInfo>();
		ContactInfo info = null;
		try {
			arr = new JSONArray(resUsersStr);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				id = obj.optString("user_id");
				CardUtils.info("CytaTiaUtil", "userId=" + id);

				// Reset for each element so that no field from the previous user can carry over if
				// the reads below throw.
				key = null;
				name = null;
				company = null;
				title = null;
				try {
					key = obj.optString("profile_key");
					name = obj.optString("name");
					company = obj.optString("company");
					title = obj.optString("title");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only head equal to 1 sets hasAvatar; 0, a missing key (optInt then gives 0) or
				// any other value leaves it unset.
				hasAvatar = obj.optInt("head");// 1有图片，0无图片

				info = new ContactInfo();
				info.setCompany(company);
				info.setUserId(id);
				info.setName(name);
				info.setTitle(title);
				info.setProfileKey(key);
				if (hasAvatar == 1) {
					info.hasAvatar = true;
				}
				info.setStatus(STATUS_NORMAL);
				lisContacts.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return lisContacts;
	}

	public static boolean nearbyEnd(){
		boolean retBoolean;
		try {
			retBoolean = TianShuAPI.nearbyEnd();
		} catch (TianShuException e) {
			e.printStackTrace();
			retBoolean = false;
		}
		return retBoolean;
	}

	/**
	 * The user id of the card's owner, kept as the card's content row of mimetype 19; null when the
	 * card has none.
	 */
	public static String getUserIdByCardId(Context context, long cardId) {
		String userId = null;
		android.database.Cursor c = context.getContentResolver().query(
				android.content.ContentUris.withAppendedId(com.pelrofen.camcard.provider.CardContacts.CardContent.CONTENT_URI_PERSON, cardId),
				new String[] { "data1" }, "content_mimetype=19", null, null);
		if (c != null) {
			// Only the first matching row is read; the result is null when the cursor is null or
			// empty.
			if (c.moveToFirst()) {
				userId = c.getString(0);
			}
			c.close();
		}
		return userId;
	}


	/** As the three-argument download, into CYTATIA_TEMPF_FOLDER; any failure gives null. */
	public static String dowloadCardByUserId(Context context, String user_id) {
		try {
			return dowloadCardByUserId(context, user_id, CYTATIA_TEMPF_FOLDER);
		} catch (TianShuException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Saves the card downloaded under key (CYTATIA_TEMPF_FOLDER/key/key.vcf and its front image)
	 * as userId's new client card; gives the new card's vcf id, or null.
	 */
	public static String saveExchageCard(String key, String userId) {
		// Reads the files a download left under CYTATIA_TEMPF_FOLDER + key, so it must run after a
		// download into the default root.
		String folder = CYTATIA_TEMPF_FOLDER + key + "/";
		VCardEntry entry = app.util.CardEntryLoader.loadCardEntry(folder + key + ".vcf");
		boolean success = false;
		// The id is made before the entry is loaded; it becomes the entry's cid, the front image's
		// file-name prefix and the return value.
		String uuid = app.net.ShortUuid.gen();
		if (entry != null) {
			entry.setCid(uuid);
			entry.setUid(userId);
			entry.setTimeCreate(System.currentTimeMillis());
			entry.setCardSource(18);
			String frontOriPath = null;
			String frontTrimPath = null;
			File front = new File(folder + FRONTIMAGE);
			// When present, the front image is copied as uuid_front.jpg into both the original and
			// the trimmed image folders, and that name is added to the entry's photos.
			if (front.exists()) {
				String frontName = uuid + "_front.jpg";
				frontTrimPath = com.pelrofen.camcard.enterprise.util.Const.DIR_IMG_TRIM + frontName;
				frontOriPath = com.pelrofen.camcard.enterprise.util.Const.DIR_IMG_ORI + frontName;
				CardUtils.copyFile(front.getAbsolutePath(), frontOriPath);
				CardUtils.copyFile(front.getAbsolutePath(), frontTrimPath);
				entry.addPhoto(frontName);
			}
			// The two paths stay null when no front image exists; this save's result decides
			// whether uuid or null is returned.
			success = app.sync.ContactSaver.saveContactInfo(entry, null, frontOriPath, frontTrimPath, null, null);
		}
		return success ? uuid : null;
	}

	/**
	 * Saves the card downloaded for userId as a new client card, as the nearby exchange saves one;
	 * the callback gets the new card's vcf id, or onFailed.
	 */
	public static void saveExchageCard(com.pelrofen.camcard.cytatia.NearByUserEntity user, String userId, Context context,
			com.pelrofen.camcard.cytatia.fragments.NearbyExchangeFragment.AfterSaveCard callback) {
		// Passes userId as the folder key, matching the folder dowloadCardByUserId names after
		// user_id in the default root.
		String uuid = saveExchageCard(userId, userId);
		// user gets userId and the vcf id before the callback runs, even on failure, when vcfId
		// becomes null.
		user.userId = userId;
		user.vcfId = uuid;
		if (uuid != null) {
			// The card is kept as the team's client, not in the card holder's tables: no card row id.
			callback.onAfter(uuid, -1);
		} else {
			callback.onFailed();
		}
	}
}
