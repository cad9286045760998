/*
 * Non-cancelable dialog that shows the user's country and lets them confirm it or pick another. On
 * first use the country is built from the device locale's display name and an ISO code from
 * gdpr.CountryCodeManager. An entry with a name but no ISO code gets one looked up by name. Modify
 * opens ChoosePhoneCountryCodeDialogFragment and stores the picked entry. Confirm passes the
 * current entry to the listener from setOnCountrySelect and does not close the dialog itself.
 */
package com.pelrofen.camcard.enterprise.gdpr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.entity.CountryCode;
import android.text.TextUtils;

import java.util.Locale;

public class GDPRConfirmFragmentDialog extends DialogFragment implements View.OnClickListener {
    private CountryCode selectedCountry;
    TextView countryNameView;
    TextView modifyView;
    TextView confirmView;
    CountrySelectListener listener;

    /**
     * Built only once, but on every call an entry with a country name and an empty ISO code gets
     * its ISO code looked up by that name.
     */
    private CountryCode getSelectedCountry() {
        if (selectedCountry == null) {
            //国家名称
            String displayCountry = Locale.getDefault().getDisplayCountry();
            //国家代码
            String localISOCode = gdpr.CountryCodeManager.get().getLocalISOCode(getContext());
            CountryCode countryCode = new CountryCode();
            countryCode.setCcIso(localISOCode);
            countryCode.setCountry(displayCountry);

            selectedCountry = countryCode;
        }
        if (!TextUtils.isEmpty(selectedCountry.getCountry()) && TextUtils.isEmpty(selectedCountry.getCcIso())) {
            selectedCountry.setCcIso(gdpr.CountryCodeManager.get().getCountryISOCodeByName(selectedCountry.getCountry()));
        }
        return selectedCountry;
    }

    private String getCountryName() {
        CountryCode countryCode = getSelectedCountry();
        if (countryCode != null && !TextUtils.isEmpty(countryCode.getCountry()) ) {
            return countryCode.getCountry();
        }
        // Falls back to an empty string so the name view never receives null.
        return "";
    }

    private void setSelectedCountry(CountryCode selectedCountry) {
        if (selectedCountry != null && TextUtils.isEmpty(selectedCountry.getCcIso())) {
            selectedCountry.setCcIso(gdpr.CountryCodeManager.get().getCountryISOCodeByName(selectedCountry.getCountry()));
        }
        this.selectedCountry = selectedCountry;
    }

    private void bindViews(View contentView) {
        countryNameView = (TextView) contentView.findViewById(R.id.tv_country_name);
        modifyView = (TextView) contentView.findViewById(R.id.tv_modify);
        confirmView = (TextView) contentView.findViewById(R.id.tv_confirm);

        modifyView.setOnClickListener(this);
        confirmView.setOnClickListener(this);

        countryNameView.setText(getCountryName());
        // Back presses and outside touches won't close the dialog, so it ends only through the
        // listener's dismiss.
        setCancelable(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_modify) {
            // getCountryCodeForRegion turns the local region into its numeric calling code (0 if
            // the region is unknown), and the picker compares it, as text, with
            // CountryCode.getCode().
            String localCode = gdpr.CountryCodeManager.get().getLocalISOCode(getContext());
            String code = String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(localCode));
            ChoosePhoneCountryCodeDialogFragment dialog = ChoosePhoneCountryCodeDialogFragment.getInstance(code);
            dialog.setOnCountryCodeSelect(new ChoosePhoneCountryCodeDialogFragment.CountryCodeSelectListener() {
                @Override
                public void onItemSelected(CountryCode code) {
                    // setSelectedCountry fills the ISO code by name before the entry is stored.
                    setSelectedCountry(code);
                    countryNameView.setText(code.getCountry());
                }
            });

            dialog.show(getFragmentManager(), "_countryCode");
        } else if (v.getId() == R.id.tv_confirm) {
            CountryCode selected = getSelectedCountry();
            if (listener != null) {
                listener.onItemSelected(selected);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        gdpr.CountryCodeManager.get().getCountryCodes(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates with View.inflate and no parent, ignoring the given inflater and container.
        View rootView = View.inflate(getActivity(), R.layout.dialog_account_gdpr, null);
        bindViews(rootView);

        return rootView;
    }

    public void setOnCountrySelect(CountrySelectListener listener) {
        this.listener = listener;
    }

    public interface CountrySelectListener {
        void onItemSelected(CountryCode code);
    }
}
