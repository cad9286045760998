/*
 * Checks the vCard classes: parsing a 3.0 card from a file, rebuilding it with VCardBuilder, and
 * parsing it again with the same fields. It also checks that app-specific fields and non-ASCII
 * text survive a rebuild, that VCardEntryHelper looks fields up by template name, and that 4.0
 * cards can be read. Malformed input is refused in three ways: the 2.1 parser throws, VCard.parse
 * returns an empty list, and parseOneCard returns null.
 */
package com.pelrofen.vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelrofen.drawcard.cardentry.VCardEntryHelper;
import com.pelrofen.vcard.exception.VCardException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VCardTest {
    /**
     * Gives each test a fresh folder that is deleted afterwards. The .vcf file is written there.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // vCard 3.0 with folded lines and escapes, read from a file as the import screens do.
    private static final String CARD_30 = "BEGIN:VCARD\r\nVERSION:3.0\r\n"
            + "N:Wang;Li;;;\r\nFN:Li Wang\r\n"
            + "TEL;TYPE=WORK,VOICE:+86 21 5555 0100\r\n"
            + "TEL;TYPE=CELL,PREF:138 0000 0000\r\n"
            + "EMAIL;TYPE=WORK:li.wang@example.com\r\n"
            + "EMAIL;TYPE=HOME:li@example.org\r\n"
            + "ADR;TYPE=WORK:;Suite 5;1 Long Road\\, East;Shanghai;SH;200000;Chi\r\n na\r\n"
            + "ORG:Example Co;Sales\r\nTITLE:Manager\r\n"
            + "END:VCARD\r\n";

    /**
     * Copies an entry's names, phones, e-mails, addresses and organizations into the builder,
     * passing each item's type, label and primary flag along. Anything else in the entry is not
     * carried over.
     */
    private static void write(VCardBuilder b, VCardEntry e) {
        HashMap<Integer, String> names = new HashMap<Integer, String>();
        names.put(Contacts.StructuredName.FAMILY_NAME, e.getFamilyName());
        names.put(Contacts.StructuredName.GIVEN_NAME, e.getGivenName());
        names.put(Contacts.StructuredName.DISPLAY_NAME, e.getDisplayName());
        b.appendNameProperties(names);
        for (VCardEntry.PhoneData d : e.getPhoneList()) b.appendPhone(d.type, d.label, d.data, d.isPrimary);
        for (VCardEntry.EmailData d : e.getEmailList()) b.appendEmail(d.type, d.label, d.data, d.isPrimary);
        for (VCardEntry.PostalData d : e.getPostalList()) {
            HashMap<Integer, String> a = new HashMap<Integer, String>();
            // The builder takes the address parts as an integer-keyed map. The keys used here are
            // 1 to 5 and 7, and no part is given for key 6.
            a.put(1, d.postalCode); a.put(2, d.street); a.put(3, d.localty);
            a.put(4, d.region); a.put(5, d.country); a.put(7, d.extendedAddress);
            b.appendPostal(d.type, d.label, a, d.isPrimary);
        }
        for (VCardEntry.OrganizationData d : e.getOrganizationList()) {
            b.appendOrganization(d.type, d.label, d.companyName, d.departmentName, d.titleName, d.isPrimary);
        }
    }

    /**
     * Holds for both the parsed and the rebuilt card. CELL,PREF becomes a primary mobile phone.
     * The escaped comma in "1 Long Road\, East" is unescaped. The folded "Chi" plus " na" is
     * joined back into "China".
     */
    private static void assertSameCard(VCardEntry e) {
        assertEquals("Li Wang", e.getDisplayName());
        List<VCardEntry.PhoneData> phones = e.getPhoneList();
        assertEquals(2, phones.size());
        assertEquals(Contacts.Phone.TYPE_WORK, phones.get(0).type);
        assertEquals("+86 21 5555 0100", phones.get(0).data);
        assertEquals(Contacts.Phone.TYPE_MOBILE, phones.get(1).type);
        assertTrue(phones.get(1).isPrimary);
        List<VCardEntry.EmailData> mails = e.getEmailList();
        assertEquals(2, mails.size());
        assertEquals(Contacts.Email.TYPE_WORK, mails.get(0).type);
        assertEquals("li.wang@example.com", mails.get(0).data);
        assertEquals("li@example.org", mails.get(1).data);
        VCardEntry.PostalData adr = e.getPostalList().get(0);
        assertEquals(Contacts.StructuredPostal.TYPE_WORK, adr.type);
        assertEquals("1 Long Road, East", adr.street);
        assertEquals("Suite 5", adr.extendedAddress);
        assertEquals("Shanghai", adr.localty);
        assertEquals("200000", adr.postalCode);
        assertEquals("China", adr.country);
        assertEquals("Manager", e.getOrganizationList().get(0).titleName);
    }

    @Test
    public void parsesACardAndBuildsItBackWithTheSameFields() throws Exception {
        File f = tmp.newFile("card.vcf");
        FileOutputStream out = new FileOutputStream(f);
        out.write(CARD_30.getBytes("UTF-8"));
        out.close();
        // A 3.0 card is found on the retry, which rewinds the file stream.
        List<VCardEntry> cards = VCard.parse(new FileInputStream(f));
        assertEquals(1, cards.size());
        assertSameCard(cards.get(0));

        VCardBuilder b = new VCardBuilder("IS_Andr_CCE");
        write(b, cards.get(0));
        String built = b.toString();
        // The builder writes version 2.1 even though the input was 3.0, so the reparse goes
        // through the 2.1 reading.
        assertTrue(built, built.startsWith("BEGIN:VCARD\r\nVERSION:2.1\r\n"));
        assertSameCard(VCard.parseOneCard(built.getBytes("UTF-8")));
    }

    @Test
    public void appFieldsAndNonAsciiTextSurviveARebuild() throws Exception {
        VCardBuilder b = new VCardBuilder("IS_Andr_CCE");
        HashMap<Integer, String> names = new HashMap<Integer, String>();
        names.put(Contacts.StructuredName.FAMILY_NAME, "王");
        names.put(Contacts.StructuredName.GIVEN_NAME, "小明");
        VCardEntry.ExtraData extra = new VCardEntry.ExtraData();
        extra.setPos("10,880,50,20");
        b.appendNameProperties(names, extra);
        b.appendNote("第一行\n第二行；带分号的一段比较长的备注文字，用来检查软换行之后仍然能够完整地读回来");
        // The source id "u9;c7" is read back split at the semicolon into uid u9 and cid c7.
        b.appendCid("c-1").appendCloudState(300).appendCardSourceID("u9;c7").appendPyName("wang", "xiaoming");
        b.appendIm(5, null, "12345", false);
        b.appendPhone(0, "总机", "021-1234", false);
        b.appendPhoto(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        b.appendUnknownData("X-OTHER-APP:kept\r\n");

        VCardEntry e = VCard.parseOneCard(b.toString().getBytes("UTF-8"));
        // A name given only as family and given parts reads back with a display name joining them,
        // family first.
        assertEquals("王小明", e.getDisplayName());
        assertEquals("10,880,50,20", e.getNameData().pos);
        assertEquals("第一行\n第二行；带分号的一段比较长的备注文字，用来检查软换行之后仍然能够完整地读回来", e.getNotes().get(0));
        assertEquals("c-1", e.getCid());
        assertEquals(300, e.getCloudState());
        assertEquals("u9", e.getCardSourceUid());
        assertEquals("c7", e.getCardSourceCid());
        assertEquals("wang", e.getPyFamilyName());
        assertEquals(5, e.getImList().get(0).protocol);
        assertEquals("总机", e.getPhoneList().get(0).label);
        assertEquals(5, e.getPhotoList().get(0).photoBytes.length);
        // A line the builder does not know is passed through as unknown data, byte for byte,
        // including its line end.
        assertEquals("X-OTHER-APP:kept\r\n", e.getUnknownData());
    }

    @Test
    public void cardRendererReadsFieldsByTheirTemplateNames() throws Exception {
        // The replace turns VERSION:3.0 into 2.1. It touches nothing else, because no other text
        // in CARD_30 contains "3.0".
        VCardEntry e = VCard.parseOneCard(CARD_30.replace("3.0", "2.1").getBytes("UTF-8"));
        VCardEntryHelper h = VCardEntryHelper.getInstance(e);
        assertEquals("+86 21 5555 0100", h.getBasicValueByItemType("Telephone"));
        // "Telephone" gives the work number, and "iPhone" gives the cell number.
        assertEquals("138 0000 0000", h.getBasicValueByItemType("iPhone"));
        assertEquals("Example Co", h.getBasicValueByItemType("Company"));
        assertEquals("Shanghai", h.getBasicValueByItemType("City"));
        assertEquals("Li Wang", h.getBasicValueByItemType("Name"));
    }

    @Test
    public void cardRendererKeepsANameWithABracketWhole() throws Exception {
        VCardEntry e = VCard.parseOneCard(CARD_30.replace("3.0", "2.1")
                .replace("FN:Li Wang", "FN:Li [Leo] Wang").getBytes("UTF-8"));
        assertEquals("Li [Leo] Wang", VCardEntryHelper.getInstance(e).getBasicValueByItemType("Name"));
    }

    @Test
    public void readsVersion40CardsAfterTheOlderParsersRefuseThem() throws Exception {
        // The quoted TYPE list, the tel: prefix of a uri value, a data-URI photo and the \n and \,
        // escapes in NOTE must all be decoded.
        VCardEntry e = VCard.parse("BEGIN:VCARD\r\nVERSION:4.0\r\nFN:Jane Roe\r\n"
                + "TEL;TYPE=\"work,voice\";VALUE=uri:tel:+1-555-0100\r\n"
                + "PHOTO:data:image/png;base64,iVBORw0KGgo=\r\nNOTE:one\\ntwo\\, three\r\nEND:VCARD\r\n").get(0);
        assertEquals("+1-555-0100", e.getPhoneList().get(0).data);
        assertEquals(Contacts.Phone.TYPE_WORK, e.getPhoneList().get(0).type);
        assertEquals("PNG", e.getPhotoList().get(0).formatName);
        assertEquals("one\ntwo, three", e.getNotes().get(0));
    }

    @Test
    public void malformedCardIsRefused() throws Exception {
        // The last line is TEL:123, with no END:VCARD after it.
        String noEnd = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Wang;Li\r\nTEL:123\r\n";
        try {
            new VCardParser_V21().parse(new ByteArrayInputStream(noEnd.getBytes("UTF-8")), new VCardEntryConstructor());
            fail();
        } catch (VCardException expected) {
            assertEquals("END:VCARD missing", expected.getMessage());
        }
        // The same text given to VCard.parse gives an empty list rather than an exception.
        assertTrue(VCard.parse(noEnd).isEmpty());
        // A line without a colon makes parseOneCard return null for the whole card.
        assertNull(VCard.parseOneCard("BEGIN:VCARD\r\nVERSION:2.1\r\nno colon here\r\nEND:VCARD\r\n".getBytes("UTF-8")));
    }
}
