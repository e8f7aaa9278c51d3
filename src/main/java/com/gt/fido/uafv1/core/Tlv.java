/*
 * Models a tag-length-value node in a little-endian binary encoding whose headers are four bytes:
 * a two-byte tag followed by a two-byte length. Tags with bit 0x1000 set are containers whose
 * value bytes are themselves a run of TLVs. parseAt decodes such values recursively into children,
 * while appendChild and the wrapping constructor build them by appending each child's encoded
 * bytes to value. value and children are kept as two views of the same content, so toBytes reads
 * only value. findByTag and findAllByTag search the tree depth-first, and dump prints it using tag
 * names from UafConstants.
 */
package com.gt.fido.uafv1.core;

import com.gt.fido.uafv1.client.DEBUG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Tlv
{
    protected short tag;
    /**
     * Byte count of value, excluding the four header bytes; the builders set it from value.length
     * and parseAt reads it from the header.
     */
    protected short length;
    protected byte [] value;
    /**
     * Parsed or appended child nodes; null for leaf tags and for a parsed container whose value
     * yields no child.
     */
    protected ArrayList<Tlv> children;

    /**
     * Leaves value null, so a node built this way needs parseAt before toBytes can be called.
     */
    public Tlv()
    {
        tag = 0;
        length = 0;
        children = null;
        value = null;
    }

    /**
     * Starts an empty container with a null value and an empty children list. A tag without bit
     * 0x1000, such as 0x0001, is rejected, while 0x1001 is accepted.
     */
    public Tlv(short tag) throws FidoException
    {
        // 0x1000 is the recursive bit of a tag
        if((tag & 0x1000) == 0)
        {
            throw new FidoException("Construct wrapper tag without recursive bit in tag!");
        }
        this.tag = tag;
        this.length = 0;
        this.value = null;
        this.children = new ArrayList<>();
    }

    /**
     * Wraps one child: value becomes the child's full encoding, header included, so a child with a
     * 3-byte value gives this node a length of 7.
     */
    public Tlv(short tag, Tlv c) throws FidoException
    {
        if((tag & 0x1000) == 0)
        {
            throw new FidoException("Construct wrapper tag without recursive bit in tag!");
        }
        this.tag = tag;
        this.value = c.toBytes();
        this.length = (short)this.value.length;
        this.children = new ArrayList<>();
        this.children.add(c);
    }

    /**
     * Builds a leaf without checking the tag; v must not be null, and its length is stored through
     * a short cast.
     */
    public Tlv(short tag, byte[] v)
    {
        this.tag = tag;
        this.length = (short)v.length;
        this.value = v;
        this.children = null;
    }

    /**
     * Walks v from offset 0, parsing one TLV at each position and moving past its 4-byte header
     * plus its length; the walk stops once fewer than 4 bytes remain. For example, 8 bytes holding
     * two headers of length 0 yield two children, at offsets 0 and 4. An empty or null input gives
     * null, not an empty list.
     */
    private ArrayList<Tlv> parseChildren(byte [] v)
    {
        if(v == null)
        {
            return null;
        }
        ArrayList<Tlv> c = new ArrayList<>();
        for(int i = 0; i < v.length; )
        {
            Tlv sub = new Tlv();
            sub = sub.parseAt(v, i);
            if(sub == null)
            {
                break;
            }
            c.add(sub);
            i += 4;
            // The mask reads the stored short as unsigned, so -1 advances by 65535.
            i += sub.getLength() & 0xffff;
        }
        if(c.size() > 0)
        {
            return c;
        }
        return null;
    }

    /**
     * Concatenates the current value with the child's full encoding, so children stay in insertion
     * order and value keeps matching them. The child must already have a value, because toBytes
     * reads it.
     */
    public Tlv appendChild(Tlv child) throws FidoException, IOException
    {
        if((tag & 0x1000) == 0)
        {
            throw new FidoException("Append sub tag without recursive bit in tag!");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();

        //add current value to the stream
        byte[] v = this.value;
        if(v != null && v.length > 0)
        {
            b.write(v);
        }

        byte[] cb = child.toBytes();
        b.write(cb);

        this.value = b.toByteArray();
        // Recomputed from the concatenated bytes and stored in 16 bits through the cast.
        this.length = (short)this.value.length;
        if(children == null)
        {
            this.children = new ArrayList<>();
        }
        this.children.add(child);
        return this;
    }

    /**
     * Decodes the header at offset into this object and returns this, or returns null when offset
     * is negative or fewer than four bytes remain. Tag and length are read low byte first, so
     * bytes 01 10 05 00 give tag 0x1001 and length 5. If the buffer is shorter than the length
     * claims, value is left null instead of failing, and the node is still returned with that
     * length.
     */
    public Tlv parseAt(byte[] buf, int offset)
    {
        if(offset < 0)
        {
            return null;
        }
        if(offset + 4 > buf.length)
        {
            return null;
        }
        int tlvTag = buf[offset] & 0xff;
        int hbyte = buf[offset + 1] << 8;
        tlvTag = hbyte | (tlvTag);
        tag = (short)tlvTag;
        length = (short)(buf[offset + 2] & 0xff | buf[offset + 3] << 8);
        int valueOffset = offset + 4;
        if(length < 0 || valueOffset + length > buf.length)
        {
            //TLV doesn't have its payload
            value = null;
        }
        else
        {
            value = new byte[length];
            System.arraycopy(buf, offset + 4, value, 0, length);

        }
        // Only container tags are descended into, and children are built from value, so a
        // truncated value leaves children null.
        if ((tag & 0x1000) != 0)
        {
            //this TLV has nested sub TLVs
            children = parseChildren(value);
        }
        return this;
    }

    /**
     * Collects matches depth-first in child order. A matching node is added without searching its
     * own children, so a match nested inside another match is not reported.
     */
    public ArrayList<Tlv> findAllByTag(short m)
    {
        ArrayList<Tlv> result = new ArrayList<>();
        if(tag == m)
        {
            result.add(this);
        }
        else if(children != null)
        {
            for(Tlv t:children)
            {
                ArrayList<Tlv> tmp = t.findAllByTag(m);
                result.addAll(tmp);
            }
        }
        return result;
    }

    public short getLength()
    {
        return length;
    }

    /**
     * Returns the first match in depth-first order, checking each node before its children; null
     * when nothing matches.
     */
    public Tlv findByTag(short m)
    {
        if(tag == m)
        {
            return this;
        }
        if(children == null)
        {
            return null;
        }
        for(Tlv t:children)
        {
            Tlv tmp = t.findByTag(m);
            if(tmp != null)
            {
                return tmp;
            }
        }
        return null;
    }

    /**
     * Writes the header low byte first, mirroring parseAt, then the value bytes. value must be
     * non-null, which neither the empty constructor nor the tag-only constructor provides until a
     * child is appended.
     */
    public byte[] toBytes()
    {
        byte[] v = value;
        byte[] b = new byte[4 + v.length];
        int i = 0;
        b[i++] = (byte)tag;
        b[i++] = (byte)(tag >> 8);
        b[i++] = (byte)length;
        b[i++] = (byte)(length >> 8);
        System.arraycopy(v, 0, b, i, v.length);
        return b;
    }

    public ArrayList<Tlv> getChildren()
    {
        return children;
    }

    public short getTag()
    {
        return tag;
    }

    public byte[] getValue()
    {
        return value;
    }

    /**
     * Prints the tag name and length, then either the raw value bytes for a leaf or each child's
     * dump in order, recursing through the tree.
     */
    public String dump()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(UafConstants.tagName((int) tag));
        sb.append(":");
        sb.append(length);
        sb.append("\n");
        if(children == null)
        {
            sb.append(DEBUG.showBytes(value));
        }
        else
        {
            for (Tlv t : children)
            {
                sb.append(t.dump());
            }
        }
        return DEBUG.removeExtraNewLine(sb.toString());
    }
}
