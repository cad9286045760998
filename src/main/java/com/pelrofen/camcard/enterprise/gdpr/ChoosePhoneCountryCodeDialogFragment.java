/*
 * Dialog that lists phone country codes with a search box and reports the entry the user taps.
 * onCreate loads the list from CardUtils and the preselected code from the arguments that
 * getInstance sets. onCreateDialog builds the list, scrolls to the preselected code and feeds the
 * search text to the adapter's filter. A tap passes the CountryCode to the listener from
 * setOnCountryCodeSelect and closes the dialog; the adapter colours the preselected code blue.
 */
package com.pelrofen.camcard.enterprise.gdpr;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.entity.CountryCode;
import com.pelrofen.camcard.CardUtils;

import java.util.List;

public class ChoosePhoneCountryCodeDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener, TextWatcher {

    List countryCodes = null;
    CountryCodeAdapter adapter;
    String selectedCode = null;
    private CountryCodeSelectListener listener = null;

    public static ChoosePhoneCountryCodeDialogFragment getInstance(String country) {
        ChoosePhoneCountryCodeDialogFragment dialogFragment = new ChoosePhoneCountryCodeDialogFragment();
        Bundle args = new Bundle();
        args.putString("args_countryCode",country);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both values must be ready before onCreateDialog, which builds the adapter and the scroll
        // position from them.
        countryCodes = CardUtils.getCountryCodes(getActivity());
        if (getArguments() != null) {
            selectedCode = getArguments().getString("args_countryCode");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = View.inflate(getActivity(), R.layout.choose_country_code, null);
        EditText searchInput = (EditText) contentView.findViewById(R.id.search_input_box);
        searchInput.addTextChangedListener(this);
        ListView countryCodeList = (ListView) contentView.findViewById(android.R.id.list);
        adapter = new CountryCodeAdapter(getActivity(), 0, 0, countryCodes, selectedCode);
        countryCodeList.setAdapter(adapter);
        countryCodeList.setOnItemClickListener(this);
        // Finds the first entry whose getCode() equals selectedCode exactly (rows add the "+" only
        // for display); with no match the list stays at the top.
        if (selectedCode != null) {
            for ( int i = 0; i < countryCodes.size(); i++) {
                if (((CountryCode)countryCodes.get(i)).getCode().equals(selectedCode)) {
                    countryCodeList.setSelection(i);
                    break;
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.c_select_country)
                .setView(contentView, 24, 0, 24, 0)//24 for standard padding in the material design
                .setPositiveButton(R.string.cancle_button, null);
        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Read from the adapter instead of countryCodes, so after filtering the position maps to
        // the entry the user actually sees.
        CountryCode item = (CountryCode) parent.getItemAtPosition(position);
        if (listener != null) {
            listener.onItemSelected(item);
        }
        // Dismisses even when no listener was set.
        dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Uses ArrayAdapter's own Filter, which matches the typed text against each item's
        // toString().
        adapter.getFilter().filter(s.toString());
    }

    public static class CountryCodeAdapter extends ArrayAdapter {

        List countryCodes;
        String selectedCode;

        public CountryCodeAdapter(Context context, int resource, int textViewResourceId, List<CountryCode> countryCodes, String selectedCode) {
            super(context, resource, textViewResourceId, countryCodes);
            this.countryCodes = countryCodes;
            this.selectedCode = selectedCode;
        }

        /**
         * The 0 resource ids given to super are never used, because this method inflates its own
         * row layout; a recycled convertView is reused.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            if (convertView == null) {

                convertView = View.inflate(context, R.layout.choose_countrycode, null);
            }
            CountryCode countryCode = (CountryCode) getItem(position);
            String code = countryCode.getCode();
            String country = countryCode.getCountry();
            TextView countryCodeTv = (TextView) convertView.findViewById(R.id.country_code);
            TextView countryNameTv = (TextView) convertView.findViewById(R.id.regis_country_name);
            // Set to black first because a recycled row may still be blue from the preselected
            // entry.
            countryCodeTv.setTextColor(getContext().getResources().getColor(R.color.color_black));
            countryNameTv.setTextColor(getContext().getResources().getColor(R.color.color_black));
            if (code.equals(selectedCode)) {
                countryCodeTv.setTextColor(getContext().getResources().getColor(R.color.color_blue));
                countryNameTv.setTextColor(getContext().getResources().getColor(R.color.color_blue));
            }
            countryCodeTv.setText("+" + code);
            countryNameTv.setText(country);
            return convertView;
        }
    }

    public void setOnCountryCodeSelect(CountryCodeSelectListener listener) {
        this.listener = listener;
    }

    public interface CountryCodeSelectListener {
        void onItemSelected(CountryCode code);
    }

}
