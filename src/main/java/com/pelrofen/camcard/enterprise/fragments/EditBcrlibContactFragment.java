/*
 * Turns a card recognition result into the editable contact fields of
 * AbstractEditContactsFragment. loadData reads the result, image paths and two corner arrays from
 * the fragment arguments. loadDataFromContactItem then walks the recognized items, maps each
 * item's bounds into trimmed-image coordinates, and routes its text by type code into name,
 * contact, organization, address and other entities. Organization parts are gathered into up to
 * three groups and names are kept until all items are read, so both are set only after the loop.
 * addAddressField splits a raw address into its parts before setting the address entity.
 */
package com.pelrofen.camcard.enterprise.fragments;

import android.os.Bundle;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.entity.ContactEntity;
import com.pelrofen.nativelib.BCREngine;

import java.util.ArrayList;

public class EditBcrlibContactFragment extends AbstractEditContactsFragment{
	
	private static final String TAG = "EditBcrlibContactFragment";

    /**
     * Corner arrays from the arguments that CardUtils.convertBcrBound2TrimedBound uses to map item
     * bounds onto the trimmed image; they must be loaded before loadDataFromContactItem runs.
     */
    private int[] mSrcCorners = null;
    private int[] mDstCorners = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	protected void loadData() {
		
		Bundle intent = getArguments();
		String trimedPath_small = intent.getString("trimed_image_path");
		String path = intent.getString("image_path");
		
		mSrcCorners = intent.getIntArray("EXTRA_SRC_BIG_CORNERS"); 
		mDstCorners = intent.getIntArray("EXTRA_DST_BIG_CORNERS");
		
		BCREngine.ResultCard card = (BCREngine.ResultCard)intent.getSerializable("result_card_object");
		// Data from the recognition engine always goes through this path with isQR false, so
		// addresses are parsed by BCREngine.ParseAddress.
		loadDataFromContactItem(card, false);
		setImagePath(path, trimedPath_small, null, null);
	}
		
	/**
	 * A null card or null item array leaves mItemsBound empty and sets no name, organization or
	 * visibility. Each type code is routed to its own setter, and unknown codes only add their
	 * bounds to mItemsBound.
	 */
	private void loadDataFromContactItem(BCREngine.ResultCard card, boolean isQR) {
		int i = 0;
		ContactEntity entity = null;
		boolean hasMoreField = false;
		boolean hasContactField = false;
		boolean hasOrgField = false;
		// 每组三项：mOrgs[i*3], mOrgs[i*3+1], mOrgs[i*3+2]，最多三组
		String[] mOrgs = new String[9];
		String[] names = new String[3];

		int[] nameBounds = null;
		// Holds the bounds for the same slots as mOrgs, so each group's texts and bounds reach
		// setOrgEntity together.
		int[][] orgBounds = new int[9][];
		
		// Rebuilt on every load; it gets each non-null converted bound, plus postcode bounds that
		// differ from their address bounds.
		mItemsBound = new ArrayList<int[]>();

		if(card != null && card.getItems() != null){
			final BCREngine.ResultItem[] items = card.getItems();
			for (BCREngine.ResultItem item : items) {
				String value = item.getContent();
				int bound[] = CardUtils.convertBcrBound2TrimedBound(item.getBounds(), mSrcCorners, mDstCorners);
				if (bound != null) {
					mItemsBound.add(bound);
				}

				switch (item.getType()) {
				case 0:
					names[0] = value;
					nameBounds = bound;
					break;

				case 1:
					names[1] = value;
					break;

				case 2:
					names[2] = value;
					break;

				case 3:
					hasContactField  = true;
					this.setContactEntity(2, 3, value, bound);
					break;

				case 4:
					hasContactField  = true;
					this.setContactEntity(2, 1, value, bound);
					break;

				case 5:
					hasContactField  = true;
					this.setContactEntity(2, 4, value, bound);
					break;

				case 6:
					hasContactField  = true;
					this.setContactEntity(2, 2, value, bound);
					break;

				case 7:
					hasContactField  = true;
					this.setContactEntity(5, 2, value, bound);
					break;

				case 8:
					hasOrgField = true;
					this.setContactEntity(7, 5, value, bound);
					break;

				case 9:
					hasOrgField = true;
					// Type 9 fills slot 2, then 5, then 8 of the groups. Later items overwrite
					// slot 8. Types 10 and 16 do the same with slots 0/3/6 and 1/4/7.
					if (mOrgs[2] == null) {
						mOrgs[2] = value;
						orgBounds[2] = bound;
						break;
					}
					if (mOrgs[5] == null) {
						mOrgs[5] = value;
						orgBounds[5] = bound;
						break;
					}
					mOrgs[8] = value;
					orgBounds[8] = bound;
					break;

				case 10:
					hasOrgField = true;
					if (mOrgs[0] == null) {
						mOrgs[0] = value;
						orgBounds[0] = bound;
						break;
					}
					if (mOrgs[3] == null) {
						mOrgs[3] = value;
						orgBounds[3] = bound;
						break;
					}
					mOrgs[6] = value;
					orgBounds[6] = bound;
					break;

				// A null address value adds no address field, although the item's bounds were
				// already recorded above.
				case 11:
					hasOrgField = true;
					if (value != null) {
                        int[][] addressImgBounds = new int[2][]; // [addr, addr_code]
                        addressImgBounds[0] = bound;
                    
                        String postcode = null;
                        if (item instanceof BCREngine.AddressItem) {
                            BCREngine.AddressItem addressItem = (BCREngine.AddressItem) item;
                            if (addressItem.postCodeItem != null) {
                                postcode = addressItem.postCodeItem.getContent();
                                addressImgBounds[1] = CardUtils.convertBcrBound2TrimedBound(addressItem.postCodeItem.getBounds(), mSrcCorners, mDstCorners);
                                // Without postcode bounds, the address bounds are used for both.
                                // Otherwise the postcode bounds go into mItemsBound only if some
                                // element differs from the address bounds, which avoids a
                                // duplicate.
                                if (addressImgBounds[1] == null) {
                                    addressImgBounds[1] = addressImgBounds[0];
                                } else if (addressImgBounds[0] != null) {
                                    for (int i1=0; i1<addressImgBounds[1].length; i1++) {
                                        if (addressImgBounds[0][i1] != addressImgBounds[1][i1]) {
                                            mItemsBound.add(addressImgBounds[1]);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    
                        addAddressField(value, postcode, addressImgBounds, isQR);
					}
					break;

				case 12: {
					hasOrgField = true;
					// A postcode-only item becomes an address with no raw text and bounds only for
					// the postcode.
					int[][] addressImgBounds = {null, bound};
					addAddressField(null, value, addressImgBounds, isQR);
					break;
				}

				case 14: {
					hasMoreField = true;
					// The raw value is reduced to a protocol code and the remaining text by
					// CardUtils before it is stored; type 15 does the same with the sns helpers.
					int protocol = CardUtils.checkIm(value);
					String im = CardUtils.imValue(value);
					this.setContactEntity(6, protocol, im, bound);
					break;
				}

				case 15: {
					hasMoreField = true;
					int snsProtocol = CardUtils.checkSns(value);
					String sns = CardUtils.snsValue(value);
					this.setContactEntity(10, snsProtocol, sns, bound);
					break;
				}

				case 16:
					hasOrgField = true;
					if (mOrgs[1] == null) {
						mOrgs[1] = value;
						orgBounds[1] = bound;
						break;
					}
					if (mOrgs[4] == null) {
						mOrgs[4] = value;
						orgBounds[4] = bound;
						break;
					}
					mOrgs[7] = value;
					orgBounds[7] = bound;
					break;

				case 17:
					hasMoreField = true;
					this.setContactEntity(9, 0, value, bound);
					break;
					
				// Values that pass checkWeb are stored with the same entity arguments as type 8,
				// but they count toward the "more" container. Other values become mNoteExtra, and
				// a later one replaces an earlier one.
				case 100:
					if (CardUtils.checkWeb(value)) {
						hasMoreField = true;
						this.setContactEntity(7, 5, value, bound);
					} else {
						mNoteExtra = value;
					}
					break;
					
				default:
					break;
				}
				if (i != 0) {
					entity.setIsFromLib(true);
				}
			}
			// The three flags record which kinds of item were seen, so the containers can be shown
			// or hidden.
			setContainersetVisibility(hasMoreField, hasOrgField, hasContactField);
		
			// If no type 1 item was found, the type 0 value is used in its place.
			if (names[1] == null) {
				names[1] = names[0];
			}
			
			// Runs after the fallback above, so the type 0 value may be converted too. If names[1]
			// is null, only names[2] is converted.
			if (CardUtils.enableCn2Ko(needToChangeZh)) {
				// 修正韩国语音译为中文的问题
				if (names[1] != null) {
					String nameCh2k = CardUtils.convertCn2Ko(names[1]);
					if (names[2] != null) {
						
						// 两项都有时，任一项转换结果与原文一致就都不转换
						if (!names[1].equals(nameCh2k)) {
							String posCh2k = CardUtils.convertCn2Ko(names[2]);
							if (!names[2].equals(posCh2k)) {
								names[1] = nameCh2k;
								names[2] = posCh2k;
							}
						}
					} else {
						names[1] = nameCh2k;
					}
				} else {
					names[2] = CardUtils.convertCn2Ko(names[2]);
				}
			}
			
			// The nameBounds come from the type 0 item only.
			setNameEntity(null, names[1], null, names[2], null, nameBounds);
			
			// Groups are checked in order 0 to 2, and a group is skipped only when all three of
			// its slots are null. Example: two type 10 items and one type 16 item give group 0
			// (slots 0 and 1) and group 1 (slot 3).
			for (int i1=0; i1<3; i1++) {
				if (mOrgs[i1*3] != null || mOrgs[i1*3+1] != null || mOrgs[i1*3+2] != null) {
					int[][] bounds = {orgBounds[i1*3], orgBounds[i1*3 + 1], orgBounds[i1*3 + 2]};
					setOrgEntity(1, mOrgs[i1*3], mOrgs[i1*3+1], mOrgs[i1*3+2], bounds);
				}
			}
		}
	}

    /**
     * QR text is split on the "%#" separator, and other text goes through BCREngine.ParseAddress.
     * A postcode passed in takes priority over one parsed from the text.
     */
    private void addAddressField(String addr_raw, String postcode, int[][] imgBounds, boolean isQR) {
        String[] strs = null;
        if (isQR) {
            if (addr_raw != null) {
                strs = addr_raw.split("%#");
            }
        } else {
            if (addr_raw != null) {
                strs = BCREngine.ParseAddress(addr_raw);
            }
        }
        String addr = null, city = null, state = null, country = null;
        int len = 5;
        // Only exactly five parts are used, as [country, state, city, postcode, street]. For
        // ["C","S","T","P","A"], addr is "A", city "T", state "S", country "C", and postcode is
        // "P" unless one was passed in. Any other count leaves all parts null.
        if (strs != null && strs.length == len) {
            addr = (strs[len - 1] != null) ? strs[len - 1].trim() : null;
            city = (strs[len - 3] != null) ? strs[len - 3].trim() : null;
            state = (strs[len - 4] != null) ? strs[len - 4].trim() : null;
            country = (strs[len - 5] != null) ? strs[len - 5].trim() : null;
            if (postcode == null) {
                postcode = (strs[len - 2] != null) ? strs[len - 2].trim() : null;
            }
        }
        // The entity is always set, even with every part null, using the fixed first argument 2
        // and a null second part.
        setAddressEntity(2, addr, null, city, state, country, postcode, imgBounds);
    }
    
}
