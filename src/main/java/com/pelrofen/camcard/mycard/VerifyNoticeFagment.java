package com.pelrofen.camcard.mycard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.R;

/**
 * Tells the user that the validation of my card waits on the mail sent to them: they open the
 * mailbox and follow the link. The OK button closes the screen.
 */
public class VerifyNoticeFagment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mycard_verify_notice, container, false);
        view.findViewById(R.id.btn_verify_notice_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        return view;
    }

    public static class Activity extends ActionBarActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.fragment_container);
            if (savedInstanceState == null) {
                VerifyNoticeFagment fragment = new VerifyNoticeFagment();
                fragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
            }
        }
    }
}
