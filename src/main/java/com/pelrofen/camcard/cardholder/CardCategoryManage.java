package com.pelrofen.camcard.cardholder;

import android.os.Bundle;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.camcard.enterprise.R;
import com.pelrofen.camcard.enterprise.fragments.tag.PrivateTagManageFragment;

/**
 * The card holder's group management screen. PrivateTagManageFragment does the managing (its
 * layout is card_category_manage); this screen shows it and hands it the intent's extras, such as
 * PrivateTagManageFragment.INTENT_GROUP_ID, as its arguments.
 */
public class CardCategoryManage extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_content);
        if (savedInstanceState == null) {
            PrivateTagManageFragment fragment = new PrivateTagManageFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content_fragment, fragment).commit();
        }
    }
}
