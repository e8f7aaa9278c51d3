/*
 * Builds and parses DER-encoded ASN.1 TLV values with single-byte tags. Each node holds its tag,
 * content length, length-field size and content bytes. Trees are built by making leaves with the
 * (tag, value) constructor and appending them to a default-constructed root with addSubObject.
 * addSubObject re-encodes each child into the parent's content at once, and toDER then writes tag,
 * length header and content. parse reads one TLV from a byte array and recurses into constructed
 * content, filling subObjects. size(), toDER and parse all rely on length and lengthBytes matching
 * value.
 */
package com.gt.fido.crypto;

import com.gt.common.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Logger;

public class Asn1Object {

    private final Logger logger = Logger.getLogger(Asn1Object.class.getName());

    /**
     * The top two bits of the identifier byte give the class, 0x20 marks a constructed encoding,
     * and the low five bits give the tag number named by the universal constants below.
     */
    public final static int UNIVERSAL = 0x00;

    public final static int APPLICATION = 0x40;

    public final static int CONTEXT = 0x80;

    public final static int PRIVATE = 0xC0;

    public final static int CONSTRUCTED = 0x20;

    /**
     * ANY is tag number 0, which is also the tag of a default-constructed object until
     * addSubObject sets it.
     */
    public final static int ANY = 0x00;

    public final static int BOOLEAN = 0x01;

    public final static int INTEGER = 0x02;

    public final static int BIT_STRING = 0x03;

    public final static int OCTET_STRING = 0x04;

    public final static int NULL = 0x05;

    public final static int OBJECT_IDENTIFIER = 0x06;

    public final static int REAL = 0x09;                            /* float */

    public final static int ENUMERATED = 0x0a;

    public final static int EMBEDDED_PDV = 0x0b;

    public final static int UTF8_STRING = 0x0c;

    public final static int SEQUENCE = 0x10;

    public final static int SET = 0x11;

    public final static int NUMERIC_STRING = 0x12;      /* numeric string */

    public final static int PRINTABLE_STRING = 0x13;    /* printable string */

    public final static int T61_STRING = 0x14;          /* T61/Teletex string */

    public final static int VIDEOTEX_STRING = 0x15;         /* videotex string */

    public final static int IA5_STRING = 0x16;              /* ia5/ascii string */

    public final static int UTC_TIME = 0x17;

    public final static int GENERALIZED_TIME = 0x18;    /* ANY GeneralizedTime */

    public final static int GRAPHIC_STRING = 0x19;      /* ANY */

    public final static int ISO646_STRING = 0x1A;   /* VisibleString ANY */

    public final static int GENERAL_STRING = 0x1B;  /* ANY */

    public final static int UNIVERSAL_STRING = 0x1C;    /* ANY */

    public final static int BMP_STRING = 0x1E;

    public final static int RELATIVE_OID = 0x0D;

    /**
     * These masks split the identifier byte into class, constructed bit and tag number for
     * tagToString and isSEQUENCE.
     */
    public final static int TAG_CLASS_MASK_C0 = 0xC0;

    public final static int TAG_PRIM_MASK_20 = 0x20;

    public final static int TAG_NAME_MASK_1F = 0x1F;

    /**
     * Whole identifier byte, class and constructed bits included; only one byte of it is ever
     * written or read.
     */
    private int tag;

    /**
     * Number of content bytes, not counting the tag byte or the length field.
     */
    private int length;

    /**
     * Size of the length field: 1 in short form, otherwise 1 plus the number of length octets,
     * counted the same way as in lengthFieldSize.
     */
    private int lengthBytes;

    /**
     * Content bytes; for a constructed object these are the concatenated DER encodings of its
     * children.
     */
    private byte[] value;

    /**
     * Children in order; null for leaves built with the value constructor and for primitive
     * objects from parse.
     */
    private ArrayList<Asn1Object> subObjects;

    /**
     * Empty node with tag 0, used as a SEQUENCE root for addSubObject or as the target of parse.
     */
    public Asn1Object() {
        length = 0;
        lengthBytes = 1;
        value = new byte[0];
    }

    /**
     * The length header is sized from the content after INTEGER minimization, not from the array
     * passed in.
     */
    public Asn1Object(int tag, byte[] value) {
        this.tag = tag;
        // Matches only the UNIVERSAL primitive INTEGER tag. value must be non-empty here,
        // since minimizeInteger reads value[0].
        if (this.tag == INTEGER) {          // only Integer take minimize rule
            this.value = minimizeInteger(value);
        } else {
            this.value = value;
        }
        length = this.value.length;
        lengthBytes = lengthFieldSize(length);
    }

    /**
     * Lengths above 127 use the long form. Example: 100 gives 1, and 300 gives 3,
     * encoded as 82 01 2C.
     */
    private int lengthFieldSize(int length) {
        if (length <= 127)
            return 1;
        else if (length < 256)
            return 2;
        else if (length < 65536)
            return 3;
        else if (length < 16777216)
            return 4;
        else
            return 5;
    }

    /**
     * Prefixes one 00 byte so that a magnitude whose top bit is set still reads as positive in
     * DER, e.g. 80 becomes 00 80; after copying, the caller's array is filled with zeros.
     */
    private byte[] padPositive(byte[] value) {
        if ((value[0] & 0x80) == 0) {
            return value;
        }

        byte[] newValue;
        newValue = new byte[value.length + 1];
        System.arraycopy(value, 0, newValue, 1, value.length);
        for (int i = 0; i < value.length; i++) {
            value[i] = 0;
        }
        return newValue;
    }

    /**
     * Copies everything after the first numBytesToRemove bytes into a new array, then zeros every
     * byte of the caller's array; with 0 the same array comes back untouched.
     */
    private byte[] trimLeading (byte[] value, int numBytesToRemove) {
        if (numBytesToRemove == 0)
             return value;

        int endLength = value.length - numBytesToRemove;
        byte[] newValue;
        newValue = new byte[endLength];
        System.arraycopy(value, numBytesToRemove, newValue, 0, endLength);
        for (int i = 0; i < value.length; i++) {
            value[i] = 0;
        }
        return newValue;
    }

    /**
     * Treats value as an unsigned big-endian magnitude and returns its shortest DER INTEGER form:
     * a leading byte 01 to 7F is already minimal, surplus leading 00 bytes are trimmed, and a
     * leading byte 80 or above gets a 00 pad.
     */
    private byte[] minimizeInteger(byte[] value) {
        int bytes2Remove;
        if (value[0] > 0) {
            return value;
        }
        if (value[0] == 0) {
            bytes2Remove = 0;
            // Indexes from 1 on are examined: 00 05 07 09 becomes 05 07 09, and 00 05 07
            // becomes 05 07.
            for (int i = 1; i < value.length; i++) {
                if (value[i] > 0) {
                    bytes2Remove++;
                    break;
                }
                if (value[i] == 0) {
                    bytes2Remove++;
                    continue;
                }
                // A byte 80 or above stops the scan so one 00 stays as its sign pad: 00 00 80
                // becomes 00 80, and 00 80 is kept as is; all zeros such as 00 00 00 reduce to 00.
                break;
            }
            if (bytes2Remove > 0) {
                return trimLeading(value, bytes2Remove);
            }
            return value;
        }
        // value[0] is negative here, meaning its top bit is set.
        return padPositive(value);
    }

    /**
     * Appends the child's DER encoding at call time, so later changes to the child are not
     * reflected. Sets the constructed bit, and ORs in the SEQUENCE bits when the tag is universal
     * number 0, so a default-constructed root becomes 0x30. Returns this for chaining.
     */
    public Asn1Object addSubObject(Asn1Object subObject) {
        if (subObjects == null) {
            subObjects = new ArrayList<>();
        }
        subObjects.add(subObject);
        if ((tag & ~CONSTRUCTED) == 0) {
            tag |= SEQUENCE;
        }
        tag |= CONSTRUCTED;

        byte[] newData = subObject.toDER();
        // Content grows by the child's full encoding; e.g. a child whose DER is 261 bytes gives
        // length 261 and lengthBytes 3, so toDER writes 82 01 05.
        length = value.length + newData.length;
        lengthBytes = lengthFieldSize(length);
        byte[] newTLV = new byte[length];
        System.arraycopy(value, 0, newTLV, 0, value.length);
        System.arraycopy(newData, 0, newTLV, value.length, newData.length);
        value = newTLV;
        return this;
    }

    /**
     * Reads value as an unsigned magnitude, so a 00 sign pad does not change the number: 00 80
     * gives 128.
     */
    public BigInteger asBigInteger() {
        return new BigInteger(1, value);
    }

    /**
     * Returns the internal array itself; for constructed objects it holds the children's full
     * encodings, headers included.
     */
    public byte[] getRawValue() {
        return value;
    }

    /**
     * Returns null when there are no children or the index is past the end.
     */
    public Asn1Object getSubObject(int objectIndex) {
        if (subObjects == null) {
            return null;
        }
        if (objectIndex >= subObjects.size()) {
            return null;
        }
        return subObjects.get(objectIndex);
    }

    public int getTag() {
        return tag;
    }

    public boolean isConstructed() {
        return (this.tag & CONSTRUCTED) > 0;
    }

    /**
     * Class bits are not checked, so a context-specific constructed tag such as 0xB0 also counts
     * as a SEQUENCE.
     */
    public boolean isSEQUENCE() {
        return (this.tag & CONSTRUCTED) > 0 && (this.tag & TAG_NAME_MASK_1F) == SEQUENCE;
    }

    /**
     * Parses one TLV from the start of data and ignores trailing bytes, which lets constructed
     * content be parsed child by child. Only single-byte tags are read. Returns null for
     * indefinite length, length fields over 4 bytes, or a length past the end of data.
     */
    public Asn1Object parse(byte[] data) {
        int dataOffset;
        // data needs at least two bytes, since the first length byte is read unconditionally.
        tag = data[0] & 0xFF;
        if ((data[1] & 0x80) != 0) {
            dataOffset = 2;
            if ((data[1] & 0xFF) == 0x80) {
                logger.severe("X.690 indefinite form is not implemented!");
                return null;
            }
            // Long form: the low seven bits count the length octets, e.g. 82 01 2C means two
            // octets and length 300.
            int fieldLengthSize = data[1] & 0x7F;
            if (fieldLengthSize > 4) {
                logger.severe("Data length too long!");
                return null;
            }
            byte[] lenData = new byte[4];
            // Right-aligns the octets in a four-byte buffer so getInt reads them as a big-endian
            // number.
            System.arraycopy(data, dataOffset, lenData, 4 - fieldLengthSize, fieldLengthSize);
            length = ByteBuffer.wrap(lenData).getInt();
            dataOffset += fieldLengthSize;
            // A negative result comes from four octets whose first byte has its top bit set.
            if (length < 0 || length > data.length - dataOffset) {
                logger.severe("invalid DER format: data length does not match");
                return null; // length field excludes lengthBytes
            }
            // Keeps the input's own length-field size, so size() and toDER reproduce a non-minimal
            // header such as 81 05.
            lengthBytes = fieldLengthSize + 1;
        } else {
            dataOffset = 2;
            lengthBytes = 1;
            length = (data[1] & 0xFF);
            if (length + dataOffset > data.length) {
                logger.severe("invalid DER format: data length does not match");
                return null;
            }
        }

        // Content is copied out of data, so the object shares no array with the caller.
        value = new byte[length];
        System.arraycopy(data, dataOffset, value, 0, length);

        // check if subObject
        if (isConstructed()) {
            subObjects = new ArrayList<>();
            // Each child is parsed from the remaining slice, and the cursor advances by its
            // size(). A failed child makes the whole parse return null.
            for (int startAt = 0; startAt < length; ) {
                byte[] subData = new byte[length - startAt];
                System.arraycopy(value, startAt, subData, 0, subData.length);
                Asn1Object subObject = new Asn1Object().parse(subData);
                if (subObject == null) {
                    logger.severe("DER parse error of constructed subObject!");
                    return null;
                }
                subObjects.add(subObject);
                // size() includes the child's tag and length header, so the cursor lands on the
                // next child's tag byte.
                startAt += subObject.size();
            }
        }

        return this;
    }

    /**
     * One tag byte plus the length field plus the content: 30 82 01 2C with 300 content bytes
     * gives 1 + 3 + 300 = 304.
     */
    public int size() {
        return lengthBytes + 1 + length;
    }

    /**
     * Produces class, form and name separated by commas; 0x30 gives UNIVERSAL,CONSTRUCTED,SEQUENCE
     * and 0xA0 gives CONTEXT,CONSTRUCTED,ANY, while a tag number with no constant leaves the name
     * part empty.
     */
    public String tagToString() {
        String tagClass = "";
        String pc = "";
        String tagName = "";

        switch (tag & TAG_CLASS_MASK_C0) {
            case UNIVERSAL:
                tagClass = "UNIVERSAL";
                break;
            case APPLICATION:
                tagClass = "APPLICATION";
                break;
            case CONTEXT:
                tagClass = "CONTEXT";
                break;
            case PRIVATE:
                tagClass = "PRIVATE";
                break;
        }

        if ((tag & TAG_PRIM_MASK_20) != 0) {
            pc = "CONSTRUCTED";
        } else {
            pc = "PRIMITIVE";
        }

        switch (tag & TAG_NAME_MASK_1F) {
            case ANY:
                tagName = "ANY";
                break;
            case BOOLEAN:
                tagName = "BOOLEAN";
                break;
            case INTEGER:
                tagName = "INTEGER";
                break;
            case BIT_STRING:
                tagName = "BIT_STRING";
                break;
            case OCTET_STRING:
                tagName = "OCTET_STRING";
                break;
            case NULL:
                tagName = "NULL";
                break;
            case OBJECT_IDENTIFIER:
                tagName = "OBJECT_IDENTIFIER";
                break;
            case REAL:
                tagName = "REAL";
                break;
            case UTF8_STRING:
                tagName = "UTF8_STRING";
                break;
            case SEQUENCE:
                tagName = "SEQUENCE";
                break;
            case SET:
                tagName = "SET";
                break;
            case NUMERIC_STRING:
                tagName = "NUMERIC_STRING";
                break;
            case PRINTABLE_STRING:
                tagName = "PRINTABLE_STRING";
                break;
            case T61_STRING:
                tagName = "T61_STRING";
                break;
            case VIDEOTEX_STRING:
                tagName = "VIDEOTEX_STRING";
                break;
            case IA5_STRING:
                tagName = "IA5_STRING";
                break;
            case UTC_TIME:
                tagName = "UTC_TIME";
                break;
            case GENERALIZED_TIME:
                tagName = "GENERALIZED_TIME";
                break;
            case GRAPHIC_STRING:
                tagName = "GRAPHIC_STRING";
                break;
            case ISO646_STRING:
                tagName = "ISO646_STRING";
                break;
            case GENERAL_STRING:
                tagName = "GENERAL_STRING";
                break;
            case UNIVERSAL_STRING:
                tagName = "UNIVERSAL_STRING";
                break;
            case BMP_STRING:
                tagName = "BMP_STRING";
                break;
            case ENUMERATED:
                tagName = "ENUMERATED";
                break;
            case EMBEDDED_PDV:
                tagName = "EMBEDDED_PDV";
                break;
            case RELATIVE_OID:
                tagName = "RELATIVE_OID";
                break;
        }

        return tagClass + "," + pc + "," + tagName;
    }

    /**
     * Writes the tag byte, then the length as one byte in short form or as 0x80|n followed by the
     * last n bytes of the big-endian length; 300 with lengthBytes 3 becomes 82 01 2C.
     */
    public byte[] toDER() {
        byte[] derBytes;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(tag);
            if (lengthBytes <= 1) {
                bos.write(length);
            } else {
                // create length bytes
                byte[] lenData = ByteBuffer.allocate(4).putInt(length).array();
                byte[] realData = new byte[lengthBytes - 1];
                System.arraycopy(lenData, 4 - realData.length, realData, 0, realData.length);
                bos.write(realData.length | 0x80);
                bos.write(realData);
            }
            bos.write(value);
            derBytes = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return derBytes;
    }

    /**
     * Prints a header of tagToString and length, then either a hex dump of a leaf's content or
     * each child in turn, recursively, because a constructed value only repeats its children's
     * bytes.
     */
    public String toHumanString() {
        StringBuilder sb = new StringBuilder();
        sb.append(tagToString())
                .append(":")
                .append(length)
                .append("\n");
        if (subObjects == null) {
            sb.append(ByteUtils.hexDump(value));
        } else {
            for (Asn1Object subObj : subObjects) {
                sb.append(subObj.toHumanString());
            }
        }
        return ByteUtils.collapseBlankLines(sb.toString());
    }

}
