/*
 * Fills an edit-contact screen from a card recognition result and tracks whether the edited result
 * still needs a cloud check. initEntities reads the image paths, the two corner arrays and the
 * ResultCard from the arguments, then fillResultCard maps each recognized item to name, contact,
 * organization, address or note data through inherited setters, collecting converted bounds in
 * trimBounds. The tip view and needCloudCheck form a toggle: the first edit clears the flag,
 * tapping the tip sets it again, and aiAutoRecognize, set through setCloudCheckLeft, picks the
 * texts shown.
 */
package com.pelrofen.camcard.enterprise.edit;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.camcard.CardUtils;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.logagent.LogAgent;
import com.pelrofen.nativelib.BCREngine;
import com.pelrofen.nativelib.BCREngine.AddressItem;
import com.pelrofen.nativelib.BCREngine.ResultItem;

import java.util.ArrayList;

import com.pelrofen.camcard.enterprise.util.CCEUtils;

public class EditBcrlibContactFragment extends AbstractEditContactsFragment {
    /**
     * Passed to CardUtils.convertBcrBound2TrimedBound for every bound; they stay null if the
     * arguments lack them.
     */
    private int[] srcBigCorners = null;
    private int[] dstBigCorners = null;
    /**
     * Set after the first edit, so the flag is cleared and the toast shown only once per cycle;
     * onOtherClick resets it.
     */
    private boolean tipShown = false;
    /**
     * Starts true; the host reads it through isNeedCloudCheck.
     */
    private boolean needCloudCheck = true;
    private boolean aiAutoRecognize = false;
    private TextView cloudCheckTipView = null;

    /**
     * Splits the address by "%#" when the source keeps parts separate and through
     * BCREngine.ParseAddress otherwise, and uses the parts only if exactly five come back: index 0
     * street, 1 city, 2 province, 3 zip code, 4 country. E.g. "a%#b%#c%#d%#e" gives street a, city
     * b, province c, zip d, country e. A zipCode passed in wins over part 3. setAddressEntity runs
     * even when parsing fails, so a zip-only call with a null address still adds an entry.
     */
    private void fillAddress(String addressStr, String zipCode, int[][] zipcodeRect, boolean sourceZipcodeSeparate) {
        String[] result = null;
        String country = null;
        String province = null;
        String city = null;
        String street = null;

        if (sourceZipcodeSeparate) {
            if (addressStr != null) {
                result = addressStr.split("%#");
            }
        } else {
            if (addressStr != null) {
                result = BCREngine.ParseAddress(addressStr);
            }
        }
        if (result != null && result.length == 5) {
            country = result[4];
            if (country != null) {
                country = country.trim();
            }
            province = result[2];
            if (province != null) {
                province = province.trim();
            }
            city = result[1];
            if (city != null) {
                city = city.trim();
            }
            street = result[0];
            if (street != null) {
                street = street.trim();
            }
            if (zipCode == null) {
                zipCode = result[3];
                if (zipCode != null) {
                    zipCode = zipCode.trim();
                }
            }
        }
        setAddressEntity(2, country, null, province, city, street, zipCode, zipcodeRect);
    }

    private void fillResultCard(BCREngine.ResultCard card, boolean sourceZipcodeSeparate) {
        String[] names = new String[3];
        int[] nameBounds = null;
        boolean hasContactData = false;
        boolean hasSocialDate = false;
        String[] orgNames = new String[9];
        int[][] orgBounds = new int[9][];

        // trimBounds is reset before the null check, so a missing card still clears the bounds of
        // an earlier fill; the early return then skips every setter below, including the date
        // entry.
        trimBounds = new ArrayList<int[]>();

        if (card == null || card.getItems() == null) {
            return;
        }
        ResultItem[] items = card.getItems();
        for (ResultItem item : items) {
            String content = item.getContent();
            // Every bound that converts is collected, whatever the item type, including types the
            // switch ignores.
            int[] bound = CardUtils.convertBcrBound2TrimedBound(item.getBounds(), srcBigCorners, dstBigCorners);
            if (bound != null) {
                trimBounds.add(bound);
            }
            switch (item.getType()) {
                // Types 0 to 2 fill the three name parts; only the type 0 bound is kept for the
                // name entity.
                case 0:
                    names[0] = content;
                    nameBounds = bound;
                    break;
                case 1:
                    names[1] = content;
                    break;
                case 2:
                    names[2] = content;
                    break;
                // hasSocialDate and hasContactData feed setContainersetVisibility; types 14, 15,
                // 17 and 100 set neither.
                case 3:
                    setContactEntity(2, 3, content, bound);
                    hasSocialDate = true;
                    break;
                case 4:
                    setContactEntity(2, 1, content, bound);
                    hasSocialDate = true;
                    break;
                case 5:
                    setContactEntity(2, 4, content, bound);
                    hasSocialDate = true;
                    break;
                case 6:
                    setContactEntity(2, 2, content, bound);
                    hasSocialDate = true;
                    break;
                case 7:
                    setContactEntity(5, 2, content, bound);
                    hasSocialDate = true;
                    break;
                case 8:
                    setContactEntity(7, 5, content, bound);
                    hasContactData = true;
                    break;
                // Organizations use nine slots, three per organization: type 10 goes in the first
                // slot, 16 in the second and 9 in the third. Each item fills the first
                // organization whose slot is free, so two type 9 items land in slots 2 and 5; once
                // three are filled, each further item of that type overwrites slot 8.
                case 9:
                    if (orgNames[2] == null) {
                        orgNames[2] = content;
                        orgBounds[2] = bound;
                    } else if (orgNames[5] == null) {
                        orgNames[5] = content;
                        orgBounds[5] = bound;
                    } else {
                        orgNames[8] = content;
                        orgBounds[8] = bound;
                    }
                    hasContactData = true;
                    break;
                case 10:
                    if (orgNames[0] == null) {
                        orgNames[0] = content;
                        orgBounds[0] = bound;
                    } else if (orgNames[3] == null) {
                        orgNames[3] = content;
                        orgBounds[3] = bound;
                    } else {
                        orgNames[6] = content;
                        orgBounds[6] = bound;
                    }
                    hasContactData = true;
                    break;
                case 11:
                    if (content != null) {
                        String zip = null;
                        // Index 0 holds the address bound and index 1 the zip bound; a zip bound
                        // that can't be converted falls back to the address bound.
                        int[][] zipBounds = new int[2][];
                        zipBounds[0] = bound;
                        if (item instanceof AddressItem) {
                            ResultItem zipItem = ((AddressItem) item).postCodeItem;
                            if (zipItem != null) {
                                zip = zipItem.getContent();
                                zipBounds[1] = CardUtils.convertBcrBound2TrimedBound(zipItem.getBounds(), srcBigCorners, dstBigCorners);
                                if (zipBounds[1] == null) {
                                    zipBounds[1] = bound;
                                } else if (zipBounds[0] != null) {
                                    for (int i = 0; i < zipBounds[1].length; i++) {
                                        if (zipBounds[0][i] != zipBounds[1][i]) {
                                            trimBounds.add(zipBounds[1]);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        fillAddress(content, zip, zipBounds, sourceZipcodeSeparate);
                    }
                    hasContactData = true;
                    break;
                case 12:
                    // A standalone zip item has no address text, so fillAddress skips parsing and
                    // stores only the zip with its bound at index 1.
                    fillAddress(null, content, new int[][]{null, bound}, sourceZipcodeSeparate);
                    hasContactData = true;
                    break;
                case 14:
                    // For types 14 and 15, CardUtils derives both the entity subtype and the
                    // stored value from the raw content.
                    setContactEntity(6, CardUtils.checkIm(content), CardUtils.imValue(content), bound);
                    break;
                case 15:
                    setContactEntity(10, CardUtils.checkSns(content), CardUtils.snsValue(content), bound);
                    break;
                case 16:
                    if (orgNames[1] == null) {
                        orgNames[1] = content;
                        orgBounds[1] = bound;
                    } else if (orgNames[4] == null) {
                        orgNames[4] = content;
                        orgBounds[4] = bound;
                    } else {
                        orgNames[7] = content;
                        orgBounds[7] = bound;
                    }
                    hasContactData = true;
                    break;
                case 17:
                    setContactEntity(9, 0, content, bound);
                    break;
                case 100:
                    // Content that CardUtils.checkWeb accepts is stored like a type 8 item;
                    // anything else replaces noteData, so only the last such item remains.
                    if (CardUtils.checkWeb(content)) {
                        setContactEntity(7, 5, content, bound);
                    } else {
                        noteData = content;
                    }
                    break;
            }

        }

        // Adds today's date in yyyy-MM-dd form, with no bound, each time a card is filled.
        setContactEntity(11, 4, CCEUtils.getFormatTime(System.currentTimeMillis(), "yyyy-MM-dd"), null);
        setContainersetVisibility(true, hasContactData, hasSocialDate);

        // Falls back to the type 0 content when no type 1 part was recognized.
        if (names[1] == null) {
            names[1] = names[0];
        }
        // With no second part, the first part is replaced by its conversion. With both parts, they
        // are replaced together only if both conversions change them, so a pair where only one
        // converts stays as recognized. With no first part, only the second part is converted.
        if (CardUtils.enableCn2Ko(this.turnChineseToKorean)) {
            if (names[1] != null) {
                String ko = CardUtils.convertCn2Ko(names[1]);
                if (names[2] == null) {
                    names[1] = ko;
                } else {
                    if (!names[1].equals(ko)) {
                        String koEn = CardUtils.convertCn2Ko(names[2]);
                        if (!names[2].equals(koEn)) {
                            names[1] = ko;
                            names[2] = koEn;
                        }
                    }
                }
            } else {
                names[2] = CardUtils.convertCn2Ko(names[2]);
            }
        }
        setNameEntity(null, names[1], null, names[2], null, nameBounds);
        // each organization occupies three consecutive slots
        for (int i = 0; i < 3; i++) {
            // An organization is added only when at least one of its three slots is set; empty
            // groups are skipped.
            if (orgNames[i * 3] != null || orgNames[i * 3 + 1] != null || orgNames[i * 3 + 2] != null) {
                setOrgEntity(1, orgNames[i * 3], orgNames[i * 3 + 1], orgNames[i * 3 + 2], new int[][]{orgBounds[i * 3], orgBounds[i * 3 + 1], orgBounds[i * 3 + 2]});
            }
        }
    }

    /**
     * Stores the flag and updates the tip. In aiAutoRecognize mode a set flag shows the tap-done
     * text and logs a trace event, while a cleared flag shows the HTML text and a toast; in the
     * other mode the same text is shown either way.
     */
    private void updateCloudCheckTip(boolean boo) {
        needCloudCheck = boo;
        if (aiAutoRecognize) {
            if (needCloudCheck) {
                cloudCheckTipView.setText(R.string.ccb_143_edit_tip_tap_done);
                LogAgent.trace("CCB_RecogResultEdit", "show_ai_auto_recognize_tap_done", null);
            } else {
                cloudCheckTipView.setText(Html.fromHtml(getString(R.string.cc153_6)));
                Toast.makeText(getActivity(), R.string.cc153_8, Toast.LENGTH_SHORT).show();
            }
        } else {
            cloudCheckTipView.setText(R.string.cc153_11);
        }
    }

    @Override
    protected boolean hasCardImage() {
        return true;
    }

    @Override
    protected void initEntities() {
        // Requires an arguments bundle.
        Bundle args = getArguments();
        String readImagePath = args.getString("trimed_image_path");
        String trimImagePath = args.getString("image_path");
        // Read before fillResultCard, which converts every bound with them.
        srcBigCorners = args.getIntArray("EXTRA_SRC_BIG_CORNERS");
        dstBigCorners = args.getIntArray("EXTRA_DST_BIG_CORNERS");
        BCREngine.ResultCard card = (BCREngine.ResultCard) args.getSerializable("result_card_object");
        // false makes fillAddress parse addresses with BCREngine.ParseAddress.
        fillResultCard(card, false);
        // setImagePath gets the "image_path" value as its first argument and the
        // "trimed_image_path" value as its second.
        setImagePath(trimImagePath, readImagePath, null, null);
    }

    @Override
    protected void onAddItemClick(View v) {
        // The first edit after a check is requested clears needCloudCheck; later edits change
        // nothing until the tip is tapped again.
        if (!tipShown) {
            updateCloudCheckTip(false);
        }
        tipShown = true;
    }

    @Override
    protected void onEntityAction(int action) {
        // Only actions 0, 2 and 3 count as edits here; any other action leaves the flag unchanged.
        switch (action) {
            case 0:
            case 2:
            case 3:
                if (!tipShown) {
                    updateCloudCheckTip(false);
                }
                tipShown = true;
                break;
        }
    }

    @Override
    protected void onOtherClick(View v) {
        if (v.getId() == R.id.tv_cloud_check_tips) {
            // A tap matters only once the flag is cleared: it sets the flag again and resets
            // tipShown, so the next edit clears it once more.
            if (!needCloudCheck) {
                tipShown = false;
                updateCloudCheckTip(true);
                Toast.makeText(getActivity(), R.string.cc153_7, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public boolean isNeedCloudCheck() {
        return needCloudCheck;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment itself becomes the tip's click listener. The first text depends on
        // aiAutoRecognize at this moment, so setCloudCheckLeft must be called before the view is
        // created to affect it. The tip container is always made visible.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        cloudCheckTipView = (TextView) view.findViewById(R.id.tv_cloud_check_tips);
        cloudCheckTipView.setOnClickListener(this);
        if (aiAutoRecognize) {
            cloudCheckTipView.setText(R.string.ccb_143_edit_tip_tap_done);
            LogAgent.trace("CCB_RecogResultEdit", "show_ai_auto_recognize_tap_done", null);
        } else {
            cloudCheckTipView.setText(R.string.cc153_11);
        }
        View cloudCheckTipContain = view.findViewById(R.id.container_cloud_check_tips);
        cloudCheckTipContain.setVisibility(View.VISIBLE);
        return view;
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
    public void onResume() {
        super.onResume();

    }


    /**
     * Only sets the mode flag; text already shown is not refreshed until updateCloudCheckTip runs.
     */
    public void setCloudCheckLeft(boolean left) {
        aiAutoRecognize = left;
    }
}
