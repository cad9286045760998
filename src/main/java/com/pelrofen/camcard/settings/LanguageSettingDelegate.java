/*
 * Builds the language preference screen and, when it stops, sends the checked recognition
 * languages to BCREngine.setLangs as a -1-terminated id array. The two nested hosts, a fragment
 * and a legacy PreferenceActivity, only create this delegate, and the host forwards lifecycle
 * calls to it.
 */
package com.pelrofen.camcard.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.Const;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.nativelib.BCREngine;

import app.compat.CompatDelegate;

public class LanguageSettingDelegate extends CompatDelegate {

    public LanguageSettingDelegate(Activity activity, Object fragment) {
        super(activity, fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        addPreferences(R.xml.setting_language);
        setLayout(R.layout.preference_screen);

        // From API 35 the window draws edge to edge, so the status_bar_background view is sized to
        // the status-bar height and colored. Its params must be LinearLayout.LayoutParams, or the
        // cast fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            EdgeToEdgeManager.enableEdgeToEdge(getActivity().getWindow(), EdgeToEdgeManager.Axis.DEFAULT,
                true);
            View statusBarBackground = findView(com.pelrofen.camera.R.id.status_bar_background);
            statusBarBackground.setBackgroundColor(EdgeToEdgeManager.getBarColor(getActivity(), EdgeToEdgeManager.BarStyle.WHITE));
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) statusBarBackground.getLayoutParams();
            lp.height = EdgeToEdgeManager.getStatusBarHeight(getActivity().getWindow());
            statusBarBackground.setLayoutParams(lp);
            EdgeToEdgeManager.setNavigationBar(getActivity().getWindow(), EdgeToEdgeManager.BarStyle.GRAY_F2F2F2);
        }
    }

    @Override
    public void onStop() {
        // Languages reach the engine only when the screen stops, not on each toggle.
        updateLang(getPreferenceManager2().getSharedPreferences());
    }

    public static void updateLang(SharedPreferences settings){
        int size = Const.SETTING_REG_LANGS.length;
        // SETTING_REG_LANGS and LANG_IDS are parallel arrays: a true key at index i adds the id at
        // i, and a missing key counts as false. One extra slot holds the terminator, so it still
        // fits when every language is checked. Example: with three keys and indexes 0 and 2
        // checked, the array is {LANG_IDS[0], LANG_IDS[2], -1, 0}; with none checked, it starts
        // with -1.
        int[] langs = new int[size + 1];
        int count = 0;
        for (int i = 0; i < size; i++) {
            if (settings.getBoolean(Const.SETTING_REG_LANGS[i], false)) {
                langs[count] = Const.LANG_IDS[i];
                count++;
            }
        }
        // the engine expects the list of language ids terminated by -1
        langs[count] = -1;
        BCREngine.setLangs(langs);
    }

    public static class LanguageSettingFragmentHD extends TemplateDelegatePreferenceFragment {

        @Override
        public CompatDelegate onCreateDelegate() {
            return new LanguageSettingDelegate(getActivity(), this);
        }
    }

    @SuppressWarnings("deprecation")
    public static class LanguageSettingActivity extends TemplateDelegatePreferenceActivity {

        @Override
        public CompatDelegate onCreateDelegate() {
            return new LanguageSettingDelegate(this, null);
        }
    }
}
