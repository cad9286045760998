package com.pelrofen.camcard.cardholder;

import android.net.Uri;

/**
 * The authority and table URIs of the old card holder provider (CardHolderProvider). Each path
 * is one the provider's UriMatcher registers.
 */
public final class CardItem {
    public static final String AUTHORITY = "com.pelrofen.camcard.enterprise.cardholder";

    private CardItem() {
    }

    public static final class CardItems {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/cards");
        public static final Uri CONTENT_CARD_CATEGORY_URI = Uri.parse("content://" + AUTHORITY + "/cardcategory");
        public static final Uri CONTENT_CARD_RELATIONSHIP_URI = Uri.parse("content://" + AUTHORITY + "/cardrelationship");
        public static final Uri CONTENT_CARD_INFORMATION_URI = Uri.parse("content://" + AUTHORITY + "/cardinformation");

        private CardItems() {
        }
    }
}
