/*
 * Checks the card recognizer against camera pictures built by CardPictures, where each text line
 * is carried in the JPEG and printed on the card as a bar. It checks the fields and their order
 * for two cards, where the first field sits, the failure codes for a card with no text and for
 * text outside a chosen language set, and how ParseAddress splits a one-line address into its five
 * parts.
 */
package com.pelrofen.nativelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BCREngineTest {

    /**
     * Runs after each test and passes null to SetLanguage, so the English-only set chosen in one
     * test is replaced before the next test runs.
     */
    @After
    public void allLanguages() {
        BCREngine.SetLanguage(null);
    }

    /**
     * Joins each item as type=content; in the order the engine returns them, so a single string
     * comparison checks both the fields and their order, e.g. "0=Alice Zhang;".
     */
    private static String fields(BCREngine.ResultCard card) {
        StringBuilder sb = new StringBuilder();
        for (BCREngine.ResultItem item : card.getItems()) {
            sb.append(item.getType()).append('=').append(item.getContent()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void eachCardImageGivesItsOwnFields() throws Exception {
        BCREngine.ResultCard first = BCREngine.RecognizeCard(CardPictures.card(100, 80, 420, 300,
                "Alice Zhang", "Sales Manager", "Northwind Ltd", "Mobile: 13812345678", "alice@northwind.example"), 2);
        BCREngine.ResultCard second = BCREngine.RecognizeCard(CardPictures.card(60, 60, 500, 340,
                "Bob Stone", "Tel: +44 20 7946 0000", "www.stone.example",
                "12 High Street, Leeds, West Yorkshire, United Kingdom"), 2);

        assertEquals(BCREngine.OCR_RESULT_OK, first.getResultCode());
        assertEquals("0=Alice Zhang;9=Sales Manager;10=Northwind Ltd;6=13812345678;7=alice@northwind.example;", fields(first));
        assertEquals("0=Bob Stone;3=+44 20 7946 0000;8=www.stone.example;11=12 High Street, Leeds, West Yorkshire, United Kingdom;", fields(second));
        // The first line lies on the first bar of print: x 120.., y 100..109.
        int[] name = first.getItems()[0].getBounds();
        // A card at (100, 80) puts the first bar at x 100+20 = 120 and y 80+20 = 100. The bar is
        // ten rows tall, so its last row is 109, and each checked bound may be off by two.
        assertTrue(Math.abs(name[0] - 120) <= 2 && Math.abs(name[1] - 100) <= 2 && Math.abs(name[5] - 109) <= 2);
    }

    @Test
    public void failsWithoutTextAndOutsideTheLanguagesSet() throws Exception {
        // A card with no lines gets no bars and no text, and the engine reports it as not
        // recognizable.
        assertEquals(BCREngine.OCR_ERR_NOT_RECOGNIZABLE,
                BCREngine.RecognizeCard(CardPictures.card(100, 80, 420, 300), 2).getResultCode());
        BCREngine.SetLanguage(new int[] {BCREngine.LANGUAGE_English});
        assertEquals(BCREngine.OCR_ERR_LANGUAGE_NOT_SUPPORTED,
                BCREngine.RecognizeCard(CardPictures.card(100, 80, 420, 300, "张伟", "销售经理"), 2).getResultCode());
    }

    @Test
    public void addressSplitsIntoStreetCityProvinceZipCountry() {
        // "West Yorkshire 10115" is one comma-separated part, yet it yields both the province and
        // the zip.
        assertArrayEquals(new String[] {"12 High Street", "Leeds", "West Yorkshire", "10115", "United Kingdom"},
                BCREngine.ParseAddress("12 High Street, Leeds, West Yorkshire 10115, United Kingdom"));
    }
}
