/*
 * Renders a card entry as centred black text on a light grey field whose height follows the width:
 * first the name, then each phone number, then each formatted postal address. setCard stores the
 * entry, and onDraw builds a fresh bitmap of the view's size through drawCard and paints it.
 */
package com.pelrofen.camcard.mycard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelrofen.vcard.VCardConfig;
import com.pelrofen.vcard.VCardEntry;

import java.util.List;

public class CardToView extends View {

    private Paint mPaint;

    VCardEntry card = null;

    public CardToView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CardToView(Context context) {
        super(context);
        init();
    }

    public CardToView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Centre alignment makes the x passed to drawText the middle of each line.
     */
    void init(){
        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(4);
        mPaint.setTextSize(24);
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Does not redraw by itself; the new entry shows on the next onDraw.
     */
    public void setCard( VCardEntry cardEntry ){
        card = cardEntry;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int vw = getWidth();
        int vh = getHeight();
        Bitmap b = drawCard( vw, vh );
        canvas.drawBitmap(b, 0,0,null );
    }

    /**
     * Paints onto a new RGB_565 bitmap, where y is the text baseline: 30 px for the name and 30 px
     * lower for each later line, so two phones and one address put baselines at 30, 60, 90 and
     * 120. A null card leaves only the background.
     */
    Bitmap drawCard( int w, int h ){
        Bitmap b = Bitmap.createBitmap( w, h, Bitmap.Config.RGB_565 );
        Canvas c = new Canvas( b );
        c.drawColor( 0xffeeeeee );
        if( card != null ){
            int y = 30;
            c.drawText(card.getFullName(), w/2, y, mPaint );
            List<VCardEntry.PhoneData> tels = card.getPhoneList();
            if( tels != null ){
                for( VCardEntry.PhoneData tel : tels ){
                    y += 30;
                    c.drawText( tel.data, w/2, y, mPaint );
                }
            }
            List<VCardEntry.PostalData> address = card.getPostalList();
            if( address != null ){
                for( VCardEntry.PostalData adr : address ){
                    y += 30;
                    c.drawText( adr.getFormattedAddress(VCardConfig.VCARD_TYPE_DEFAULT), w/2, y, mPaint );
                }
            }
        }
        return b;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Height is the width scaled by 2.1/3.5 whatever the measure modes, e.g. 700 px wide gives
        // 420 px tall.
        float radio = 3.5f/2.1f;
        setMeasuredDimension( widthSize, (int)(widthSize/radio) );
    }



}
