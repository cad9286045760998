package com.pelrofen.camcard.enterprise.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelrofen.vcard.VCardEntry;

import java.io.InputStream;
import java.util.List;

import app.card2.CardTemplate;
import app.template.CardRenderer;

/**
 * Card pictures drawn from a card's fields.
 */
public class CardBitmapUtil {

    /**
     * Draws the card with its own template, or the first template of the bundled card.zip when
     * it names none. Returns null when the templates can't be read.
     */
    public static Bitmap createCardBitmap(Context context, VCardEntry entry) {
        try {
            List<CardTemplate> templates = CardRenderer.getCardTemplates();
            if (templates == null || templates.isEmpty()) {
                InputStream is = context.getAssets().open("card.zip");
                CardRenderer.init(null, is);
                templates = CardRenderer.getCardTemplates();
            }
            if (templates == null || templates.isEmpty()) {
                return null;
            }
            String templateId = entry.getCardTemplate();
            if (templateId == null || templateId.length() == 0) {
                templateId = templates.get(0).getId();
            }
            return CardRenderer.drawCard(entry, templateId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
