/*
 * Settings screen that lets the user pick one Chinese text conversion mode: original, simplified
 * or traditional. onCreate looks up the three rows, wires one shared click listener and marks the
 * type stored in CorpSettings. Each tap clears all three marks, marks the chosen row and saves its
 * type value (0, 1 or 2) through CorpSettings.
 */
package com.pelrofen.camcard;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.actionbar.ActionBarActivity;
import com.pelrofen.actionbar.manager.EdgeToEdgeManager;
import com.pelrofen.camcard.enterprise.R;

import app.util.CorpSettings;

public class SetChineseConvertActivity extends ActionBarActivity {
    
    private TextView originText;
    private TextView simpleText;
    private TextView traditionalText;
    
    private ImageView originCheck;
    private ImageView simpleCheck;
    private ImageView traditionalCheck;
    
    /**
     * These values are what CorpSettings stores and what setSelectedConvertTypeCheck switches on.
     */
    public static final int CHINESE_CONVERT_ORIGIN_TYPE = 0;
    public static final int CHINESE_CONVERT_SIMPLE_TYPE = 1;
    public static final int CHINESE_CONVERT_TRADITION_TYPE = 2;
    
    @Override
    protected EdgeToEdgeManager.BarStyle getStatusBarStyle() {
        return EdgeToEdgeManager.BarStyle.WHITE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_chinese_convert);
        findViews();
        setListensers();
        // Marks the saved type without calling resetTypeColors first, so the layout's initial look
        // is what the other two rows show.
        setSelectedConvertTypeCheck(CorpSettings.getChineseConvertType());
    }

    private void findViews() {
        originText = (TextView) findViewById(R.id.type_origin_text);
        simpleText = (TextView) findViewById(R.id.type_simple_text);
        traditionalText = (TextView) findViewById(R.id.type_traditional_text);
        
        originCheck = (ImageView) findViewById(R.id.type_origin_check);
        simpleCheck = (ImageView) findViewById(R.id.type_simple_check);
        traditionalCheck = (ImageView) findViewById(R.id.type_traditional_check);
    }

    private void saveConvertType( int type ) {
        CorpSettings.saveChineseConvertType(type);
    }
    
    /**
     * Puts all three rows back to grey text with hidden checks; the select methods then highlight
     * one row, so a reset must come first to keep a single row marked.
     */
    private void resetTypeColors() {
        originText.setTextColor(getResources().getColor(R.color.color_5F5F5F));
        simpleText.setTextColor(getResources().getColor(R.color.color_5F5F5F));
        traditionalText.setTextColor(getResources().getColor(R.color.color_5F5F5F));
        
        originCheck.setVisibility(View.GONE);
        simpleCheck.setVisibility(View.GONE);
        traditionalCheck.setVisibility(View.GONE);
    }
    
    private void selectOrigin() {
        originText.setTextColor(getResources().getColor(com.pelrofen.camera.R.color.color_1da9ff));
        originCheck.setVisibility(View.VISIBLE);
    }
    
    private void selectSimple() {
        simpleText.setTextColor(getResources().getColor(com.pelrofen.camera.R.color.color_1da9ff));
        simpleCheck.setVisibility(View.VISIBLE);
    }
    
    private void selectTraditional() {
        traditionalText.setTextColor(getResources().getColor(com.pelrofen.camera.R.color.color_1da9ff));
        traditionalCheck.setVisibility(View.VISIBLE);
    }
    
    private void setListensers() {
        findViewById(R.id.set_convert_type_origin).setOnClickListener(typeClickListener);
        findViewById(R.id.set_convert_simple_type).setOnClickListener(typeClickListener);
        findViewById(R.id.set_convert_traditional_type).setOnClickListener(typeClickListener);
    }
    
    private View.OnClickListener typeClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Defaults to the original type, so a click from any other view id selects and saves
            // it.
            int selectType = CHINESE_CONVERT_ORIGIN_TYPE;
            
            int id = v.getId();
            if (id == R.id.set_convert_type_origin) {
                selectType = CHINESE_CONVERT_ORIGIN_TYPE;
            } else if (id == R.id.set_convert_simple_type) {
                selectType = CHINESE_CONVERT_SIMPLE_TYPE;
            } else if (id == R.id.set_convert_traditional_type) {
                selectType = CHINESE_CONVERT_TRADITION_TYPE;
            }
            
            // The screen is updated before the choice is saved, and both use the same type value.
            onTypeSelected(selectType);
            saveConvertType(selectType);
        }
    };
    
    private void onTypeSelected(int selectType) {
        resetTypeColors();
        setSelectedConvertTypeCheck(selectType);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Unknown stored values fall back to marking the original row; this only adds a highlight and
     * never clears the others.
     */
    public void setSelectedConvertTypeCheck( int type ) {
        switch (type) {
        case CHINESE_CONVERT_ORIGIN_TYPE:
            selectOrigin();
            break;
        case CHINESE_CONVERT_SIMPLE_TYPE:
            selectSimple();
            break;
        case CHINESE_CONVERT_TRADITION_TYPE:
            selectTraditional();
            break;
        default:
            selectOrigin();
            break;
        }
    }

    @Override
    protected boolean useNewToolBar() {
        return true;
    }
    
}
