package com.gt.fido.u2f;

import com.gt.fido.uafv1.client.DEBUG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Logger;

/**
 * Minimal DER tag-length-value object with a single-byte tag and definite lengths of up to 4
 * length bytes. It can be built from content bytes and sub-objects, or parsed from DER.
 */
public class Asn1Object{

    public static final int TAG_CLASS_MASK_C0 = 0xC0;
    public static final int TAG_PRIM_MASK_20 = 0x20;
    public static final int TAG_NAME_MASK_1F = 0x1F;
    public static final int UNIVERSAL = 0;
    public static final int APPLICATION = 0X40;
    public static final int CONTEXT = 0X80;
    public static final int PRIVATE = 0XC0;
    public static final int CONSTRUCTED = 0X20;


    public static final int ANY = 0X00;
    public static final int BOOLEAN = 0X01;
    public static final int INTEGER = 0x02;
    public static final int BIT_STRING = 0x03;
    public static final int OCTET_STRING = 0x04;
    public static final int NULL = 0x05;
    public static final int OBJECT_IDENTIFIER = 0x06;
    public static final int REAL = 0x09;
    public static final int ENUMERATED = 0X0A;
    public static final int EMBEDDED_PDV = 0X0B;
    public static final int UTF8_STRING = 0X0C;
    public static final int RELATIVE_OID = 0X0D;
    public static final int SEQUENCE = 0X10;
    public static final int SET = 0X11;
    public static final int NUMERIC_STRING = 0X12;
    public static final int PRINTABLE_STRING = 0X13;
    public static final int T61_STRING = 0X14;
    public static final int VIDEOTEX_STRING = 0X15;
    public static final int IA5_STRING = 0X16;
    public static final int UTC_TIME = 0X17;
    public static final int GENERALIZED_TIME = 0X18;
    public static final int GRAPHIC_STRING = 0X19;
    public static final int ISO646_STRING = 0X1A;
    public static final int GENERAL_STRING = 0X1B;
    public static final int UNIVERSAL_STRING = 0X1C;
    public static final int BMP_STRING = 0X1E;

    private final Logger logger = Logger.getLogger(Asn1Object.class.getName());

    private int tag;
    private byte[] rawValue;
    private int dataLength=0;
    private int lengthFieldSize = 1;
    private ArrayList<Asn1Object> subObjects;


    public Asn1Object() {
        rawValue = new byte[0];
    }


    /**
     * UNIVERSAL primitive INTEGER content must be non-empty, because its first byte is read. Other
     * content is stored as the same array, not a copy.
     */
    public Asn1Object(int tag, byte[] rawContent){
        this.tag = tag;

        if(this.tag == INTEGER)
            this.rawValue = trimIntegerBytes(rawContent);
        else
            this.rawValue = rawContent;

        this.dataLength = this.rawValue.length;
        lengthFieldSize = encodedLengthSize(dataLength);

        return;
    }   // end Asn1Object


    /**
     * Result is 1 for the short form, otherwise 1 plus the number of length bytes that toDER
     * writes. For example, 100 gives 1, and 200 gives 2 (0x81 0xC8).
     */
    private int encodedLengthSize(int dataLength){
        if (dataLength <= 0x7f)
            return 1;
        else if(dataLength <= 0xff)
            return 2;
        else if(dataLength <= 0xffff)
            return 3;
        else if(dataLength <= 0xffffff)
            return 4;
        else
            return 5;
    }   // end encodedLengthSize()


    /**
     * Add a leading zero to the Integer value bytes
     */
    private byte[] prependSignByte(byte[] valueBytes){
        // A set high bit would read as negative in two's complement, so a 0x00 byte is prepended;
        // {0x80} becomes {0x00, 0x80}. The caller's array is zeroed afterwards.
        if( (valueBytes[0] & 0x80) == 0 )
            return valueBytes;

        byte[] newBytes = new byte[valueBytes.length+1];
        System.arraycopy(valueBytes, 0, newBytes, 1, valueBytes.length);

        // clear the valueBytes for security sake
        for(int i=0; i<valueBytes.length; i++)
            valueBytes[i] = 0x00;

        return newBytes;
    }   // end prependSignByte()


    /**
     * Remove the first offset bytes of the value bytes
     */
    private byte[] stripLeadingBytes(byte[] valueBytes, int offset){
        // offset must not exceed the length. When offset is nonzero, the caller's array is zeroed.
        if(offset==0)
            return valueBytes;

        byte[] newBytes = new byte[valueBytes.length-offset];
        System.arraycopy(valueBytes, offset, newBytes, 0, newBytes.length);

        // clear the valueBytes for security sake
        for(int i=0; i<valueBytes.length; i++)
            valueBytes[i] = 0x00;

        return newBytes;
    }   // end stripLeadingBytes()


    /**
     * Check and trim the leading byte according to X.690 8.3.2
     */
    private byte[] trimIntegerBytes(byte[] valueBytes){
        // Check any case that doesn't need trimming first
        if ( (valueBytes[0] & 0x80) != 0)
            return prependSignByte(valueBytes);
        else if(valueBytes[0] >0)
            return valueBytes;
        else if( (valueBytes[0] & 0x80) == 0){  // case 0X00
            int index=0;

            // This handles a leading 0x00 byte. Zero bytes are counted until a positive byte
            // (which is counted and kept) or a negative byte (whose sign byte stays). For example,
            // {00,00,05,x,x} becomes {05,x,x}, and {00,00,80,x,x} becomes {00,80,x,x}. At least
            // one byte is always kept.
            for(int i=1; i<valueBytes.length; i++){
                if( valueBytes[i] > 0){
                    index++;
                    break;
                } else if(valueBytes[i] != 0x00) {
                    break;
                } else {     // need trimming
                    index++;
                }
            }

            if( index>0 )
                return stripLeadingBytes(valueBytes, index);
        }

        return valueBytes;
    }   // end trimIntegerBytes()


    /**
     * The child is encoded now, so later changes to it are not reflected. The constructed bit is
     * always set, and the SEQUENCE bits are ORed in when the tag is universal number 0.
     */
    public Asn1Object addSubObject(Asn1Object subObject){
        if(subObjects==null)
            subObjects = new ArrayList<Asn1Object>();

        subObjects.add(subObject);
        if((tag & ~CONSTRUCTED) == 0)
            tag = tag | SEQUENCE;
        tag = tag | CONSTRUCTED;

        // append the DER encoded bytes of the new subObject
        byte[] derBytes = subObject.toDER();
        // Length and length-field size are recomputed so toDER matches the grown content.
        dataLength = rawValue.length+derBytes.length;
        lengthFieldSize = encodedLengthSize(dataLength);
        byte[] newBytes = new byte[dataLength];
        System.arraycopy(rawValue, 0, newBytes, 0, rawValue.length);
        System.arraycopy(derBytes, 0, newBytes, rawValue.length, derBytes.length);
        rawValue = newBytes;

        return this;
    }   // end addSubObject()


    /**
     * Content is read as an unsigned magnitude, so a prepended sign byte does not change the
     * value. {0x00,0x80} and {0x80} both give 128.
     */
    public BigInteger asBigInteger(){
        return new BigInteger(1, rawValue);
    }


    /**
     * Returns the internal array, so changes by the caller alter this object.
     */
    public byte[] getRawValue(){
        return rawValue;
    }


    /**
     * Returns null for a primitive object or an index past the end.
     */
    public Asn1Object getSubObject(int i){
        if( subObjects == null )
            return null;

        if(i >= subObjects.size() )
            return null;

        return subObjects.get(i);
    }   // end getSubObject()


    public int getTag(){
        return tag;
    }   // end getTag()


    public boolean  isConstructed(){
        return (tag & TAG_PRIM_MASK_20) >0;
    }   // end isConstructed()


    public boolean  isSEQUENCE(){
        return ( (tag & TAG_PRIM_MASK_20)>0 && (tag & TAG_NAME_MASK_1F) == SEQUENCE );
    }   // end isSEQUENCE()


    /**
     * Returns null on malformed input. Bytes after this object's content are ignored, which lets
     * the sub-object loop parse from a buffer holding all the remaining siblings.
     */
    public Asn1Object parse(byte[] derData){
        int dataIdx;

        if(derData == null || derData.length < 2){
            logger.severe("invalid DER format: data too short");
            return null;
        }

        tag = (derData[0] & 0xff);

        // Decode the data length according to X.690 8.1.3
        if( (derData[1] & 0x80) != 0){
            // 0x80 alone marks the indefinite form.
            if( derData[1]==(byte)0x80){
                logger.severe("X.690 indefinite form is not implemented!");
                return null;
            } else{
                int byteCount = derData[1] & 0x7f;

                if(byteCount>4){
                    logger.severe("Data length too long!");
                    return null;
                }

                if(derData.length < 2+byteCount){
                    logger.severe("invalid DER format: length field truncated");
                    return null;
                }

                // convert into data length in BIG ENDIAN
                byte[] temp = new byte[4];  // encoded dataLength is at most 4 bytes
                // The length bytes are right-aligned into 4 bytes. For example, 0x82 0x01 0x00
                // gives {0,0,1,0}, which is 256. A 4-byte length with its top bit set reads as
                // negative and is rejected below.
                System.arraycopy(derData, 2, temp, 4-byteCount, byteCount);
                ByteBuffer byteBuffer = ByteBuffer.wrap(temp);
                dataLength = byteBuffer.getInt();
                dataIdx = 2+byteCount;
                if(dataLength < 0 || dataLength > (derData.length - dataIdx)){
                    logger.severe("invalid DER format: data length does not match");
                    return null;
                }
                lengthFieldSize = byteCount+1;
            }
        } else{
            lengthFieldSize = 1;
            // Bit 7 is clear here, so the length is 0..127.
            dataLength = derData[1];
            dataIdx = 2;
            if(dataLength < 0 || dataLength > (derData.length - dataIdx)){
                logger.severe("invalid DER format: data length does not match");
                return null;
            }
        }

        // Decode the content bytes
        rawValue = new byte[dataLength];
        System.arraycopy(derData, dataIdx, rawValue, 0, dataLength);

        // check for a constructed object that contains subObjects
        if( isConstructed() ){
            subObjects = new ArrayList<Asn1Object>();

            dataIdx = 0;
            // Each child advances the index by its own size(). The copy holds all remaining bytes,
            // and the child reads only its own.
            while(dataIdx < dataLength){
                byte[] subData = new byte[dataLength-dataIdx];
                System.arraycopy(rawValue, dataIdx, subData, 0, subData.length);
                Asn1Object subObject = new Asn1Object().parse(subData);

                if( subObject!=null)
                    subObjects.add(subObject);
                else{
                    logger.severe("DER parse error of constructed subObject!");
                    // A child parse failure returns null.
                    return null;
                }

                dataIdx += subObject.size();
            }
        }

        return this;
    }   // end parse()


    /**
     * Get the data size of the object
     * @return  = typeFieldSize + lengthFieldSize + dataLength
     */
    public int size(){
        // Example: 0x30 0x82 0x01 0x00 followed by 256 content bytes gives 1+3+256 = 260.
        return 1 + lengthFieldSize + dataLength;
    }   // end size()


    public String tagToString(){
        String tagClass="", tagPrim="", tagNameStr="";

        switch(tag & TAG_CLASS_MASK_C0){
            case UNIVERSAL:
                tagClass="UNIVERSAL";
                break;
            case APPLICATION:
                tagClass="APPLICATION";
                break;
            case CONTEXT:
                tagClass="CONTEXT";
                break;
            case PRIVATE:
                tagClass="PRIVATE";
                break;
            default:

        }

        switch(tag & TAG_PRIM_MASK_20){
            case TAG_PRIM_MASK_20:
                tagPrim="CONSTRUCTED";
                break;
            default:
                tagPrim="PRIMITIVE";
        }

        switch(tag & TAG_NAME_MASK_1F){
            case ANY:
                tagNameStr="ANY";
                break;
            case BOOLEAN:
                tagNameStr="BOOLEAN";
                break;
            case INTEGER:
                tagNameStr="INTEGER";
                break;
            case BIT_STRING:
                tagNameStr="BIT_STRING";
                break;
            case OCTET_STRING:
                tagNameStr="OCTET_STRING";
                break;
            case NULL:
                tagNameStr="NULL";
                break;
            case OBJECT_IDENTIFIER:
                tagNameStr="OBJECT_IDENTIFIER";
                break;
            case REAL:
                tagNameStr="REAL";
                break;
            case ENUMERATED:
                tagNameStr="ENUMERATED";
                break;
            case EMBEDDED_PDV:
                tagNameStr="EMBEDDED_PDV";
                break;
            case UTF8_STRING:
                tagNameStr="UTF8_STRING";
                break;
            case RELATIVE_OID:
                tagNameStr="RELATIVE_OID";
                break;
            case SEQUENCE:
                tagNameStr="SEQUENCE";
                break;
            case SET:
                tagNameStr="SET";
                break;
            case NUMERIC_STRING:
                tagNameStr="NUMERIC_STRING";
                break;
            case PRINTABLE_STRING:
                tagNameStr="PRINTABLE_STRING";
                break;
            case T61_STRING:
                tagNameStr="T61_STRING";
                break;
            case VIDEOTEX_STRING:
                tagNameStr="VIDEOTEX_STRING";
                break;
            case IA5_STRING:
                tagNameStr="IA5_STRING";
                break;
            case UTC_TIME:
                tagNameStr="UTC_TIME";
                break;
            case GENERALIZED_TIME:
                tagNameStr="GENERALIZED_TIME";
                break;
            case GRAPHIC_STRING:
                tagNameStr="GRAPHIC_STRING";
                break;
            case ISO646_STRING:
                tagNameStr="ISO646_STRING";
                break;
            case GENERAL_STRING:
                tagNameStr="GENERAL_STRING";
                break;
            case UNIVERSAL_STRING:
                tagNameStr="UNIVERSAL_STRING";
                break;
            case BMP_STRING:
                tagNameStr="BMP_STRING";
                break;
            default:
                tagNameStr="";
        }

        return tagClass + "," + tagPrim + "," + tagNameStr;
    }   // end tagToString()


    /**
     * Convert the object into DER encoded value
     * <Tag><Length><value>
     */
    public byte[] toDER(){
        // The long form writes 0x80 | count followed by the low count bytes of dataLength,
        // big-endian. The short form writes dataLength as a single byte.
        byte[]  resp=null;

        try{
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Encode the 1st typeFieldSize bytes as tag (X.690 subsection 8.1.2)
            baos.write(tag);

            // Encode the following bytes as length field of the  field (X.690 subsection 8.1.3)
            if( lengthFieldSize <=1)    // use short form
                baos.write(dataLength);
            else{   // use long form
                ByteBuffer byteBuffer = ByteBuffer.allocate(4);
                byteBuffer.putInt(dataLength);
                byte[] temp = byteBuffer.array();
                byte[] tempLen = new byte[lengthFieldSize-1];

                System.arraycopy(temp, 4-tempLen.length, tempLen, 0, tempLen.length);
                baos.write((byte)((lengthFieldSize-1) | 0x80));
                baos.write(tempLen);
            }

            baos.write(rawValue);
            resp = baos.toByteArray();
        } catch(IOException e){
            e.printStackTrace();
        }

        return resp;
    }   // end toDER()


    /**
     * Recurses into children. A primitive object shows its content bytes.
     */
    public String  toHumanString(){
        StringBuilder sb = new StringBuilder();

        sb.append(tagToString());
        sb.append(":");
        sb.append(dataLength);
        sb.append("\n");

        if( subObjects == null)
            sb.append(DEBUG.showBytes(rawValue));
        else{
            for(Asn1Object subObject : subObjects) {
                sb.append(subObject.toHumanString());
            }
        }

        return DEBUG.removeExtraNewLine(sb.toString());
    }   // end toHumanString
}
