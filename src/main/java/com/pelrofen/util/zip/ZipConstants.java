package com.pelrofen.util.zip;

/**
 * This class provides the constants necessary when reading
 * and writing zip files.
 */

interface ZipConstants {
    /*
     * Header signatures
     */
    long LOCSIG = 0x4034b50;	// "PK\003\004"
    long EXTSIG = 0x8074b50;	// "PK\007\008"
    long CENSIG = 0x2014b50;	// "PK\001\002"
    long ENDSIG = 0x6054b50;	// "PK\005\006"

    /*
     * Header sizes in bytes (including signatures)
     */
    int LOCHDR = 30;	// LOC header size
    /**
     * Each size is the last field's offset plus its width: LOC 28+2=30 (name and extra follow),
     * EXT 12+4=16, CEN 42+4=46, END 20+2=22.
     */
    int EXTHDR = 16;	// EXT header size
    int CENHDR = 46;	// CEN header size
    int ENDHDR = 22;	// END header size

    /*
     * Local file (LOC) header field offsets
     */
    int LOCVER = 4;		// version needed to extract
    /**
     * Offsets count from the header start. The 4-byte signature fills bytes 0 to 3, so the first
     * field is at 4. All values are little-endian.
     */
    int LOCFLG = 6;		// general purpose bit flags
    int LOCHOW = 8;		// compression method
    /**
     * Time and date share bytes 10 to 13, which is why the CRC starts at 14.
     */
    int LOCTIM = 10;	// modification time
    int LOCCRC = 14;	// uncompressed file crc-32 value
    int LOCSIZ = 18;	// compressed size
    int LOCLEN = 22;	// uncompressed size
    int LOCNAM = 26;	// filename length
    int LOCEXT = 28;	// extra field length

    /*
     * Extra local (EXT) header field offsets
     */
    int EXTCRC = 4;		// uncompressed file crc-32 value
    int EXTSIZ = 8;		// compressed size
    int EXTLEN = 12;	// uncompressed size
    int EXTDATA = 12;

    /*
     * Central directory (CEN) header field offsets
     */
    int CENVEM = 4;		// version made by
    int CENVER = 6;		// version needed to extract
    int CENFLG = 8;		// encrypt, decrypt flags
    int CENHOW = 10;	// compression method
    int CENTIM = 12;	// modification time
    int CENCRC = 16;	// uncompressed file crc-32 value
    int CENSIZ = 20;	// compressed size
    int CENLEN = 24;	// uncompressed size
    int CENNAM = 28;	// filename length
    int CENEXT = 30;	// extra field length
    int CENCOM = 32;	// comment length
    int CENDSK = 34;	// disk number start
    int CENATT = 36;	// internal file attributes
    int CENATX = 38;	// external file attributes
    int CENOFF = 42;	// LOC header offset

    /*
     * End of central directory (END) header field offsets
     */
    int ENDSUB = 8;		// number of entries on this disk
    /**
     * Entry counts are two bytes wide, so one END record holds at most 65535 entries.
     */
    int ENDTOT = 10;	// total number of entries
    int ENDSIZ = 12;	// central directory size
    int ENDOFF = 16;	// central directory offset
    int ENDCOM = 20;	// zip file comment length

    /*
     * Compression methods
     */
    int DECRYPT = 9;

}
