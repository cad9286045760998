package com.pelrofen.vcard;

/**
 * Field kinds and type codes of the contact data, with the values of the platform's contacts
 * contract (the card store and the system-contacts export keep these numbers). VCardEntryHelper
 * looks the TYPE_* names up by reflection ("Phone.TYPE_WORK").
 */
public class Contacts {

    /** Keys of the name map given to VCardBuilder.appendNameProperties (7 is the prefix, 8 the suffix). */
    public static class StructuredName {
        public static final int DISPLAY_NAME = 1;
        public static final int GIVEN_NAME = 2;
        public static final int FAMILY_NAME = 3;
        public static final int MIDDLE_NAME = 4;
        static final int PREFIX = 7;
        static final int SUFFIX = 8;
    }

    public static class Phone {
        public static final int TYPE_MOBILE = 2;
        public static final int TYPE_WORK = 3;
        public static final int TYPE_FAX_WORK = 4;
    }

    public static class Email {
        public static final int TYPE_WORK = 2;
    }

    /** Keys of the address map given to VCardBuilder.appendPostal. */
    public static class StructuredPostal {
        public static final int TYPE_WORK = 2;
        static final int POSTCODE = 1;
        static final int STREET = 2;
        static final int CITY = 3;
        static final int REGION = 4;
        static final int COUNTRY = 5;
        static final int EXTENDED = 7;
    }

    public static class Website {
        public static final int TYPE_WORK = 5;
    }

    public static class Organization {
        public static final int TYPE_WORK = 1;
    }
}
