/*
 * Converts between bytes and hexadecimal text and builds a byte packet framed by a length and a
 * flag. Encoding writes two uppercase digits per byte, with a space after each unless compact.
 * Decoding accepts either case and needs an even count of characters.
 */
package app.ui2;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class HexUtil {
	
	public static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	public static byte[] buildPacket(short length, byte flag, String data) {
		byte[] res = null;
		try {
			byte[] bytes = data.getBytes("ISO-8859-5");
			// The array holds 2 length bytes, 1 flag byte and the data bytes, plus one more byte
			// that nothing writes, so it stays zero.
			int messageLen = 3 + bytes.length;
			int totalLen = 1 + messageLen;
			res = new byte[totalLen];
			ByteBuffer wbuf = ByteBuffer.wrap(res);
			wbuf.order(ByteOrder.BIG_ENDIAN)
				.putShort(length)
				.put(flag)
				.put(bytes);			
			encodeHex(res, 0, res.length, false);
		} catch (UnsupportedEncodingException e) {
			// If the charset is unsupported, the trace is printed and null is returned.
			e.printStackTrace();
		}
		
		return res;
	}
	
    public static final byte[] hexToBytes(String hexString) {
        char[] chars = hexString.toCharArray();
        return HexUtil.decodeHex(chars, 0, chars.length);
    }
    
    public static final String toHex(byte[] data) {
		return encodeHex(data, 0, data.length, false);
    }

    public static final String toHex(byte[] data, boolean compact) {
		return encodeHex(data, 0, data.length, compact);
    }    

    public static final String encodeHex(byte[] data, int off, int len, boolean compact) {
    	char[] res = new char[len*3];
    	int j = 0;
    	for (int i=0; i < len; i++) {

    		// The shift is masked with 0xF so a negative byte's sign bits cannot reach the index:
    		// 0xA0 gives 'A' then '0'.
    		res[j++]  = DIGITS[(data[off + i] >> 4) & 0xF];
    		res[j++]  = DIGITS[data[off + i] & 0xF];
    		if(!compact){
    			res[j++] = ' ';
    		}
    	}
    	return new String(res, 0, j);
    }

    public static final byte[] decodeHex(char[] source, int offset, int len) {
    	byte[] res;
    	if ((len & 0x1) != 0) {
    		throw new IllegalArgumentException("The argument 'len' can not be odd value");   
    	}
    	res = new byte[len / 2];
    	for (int i = 0, j=0; i < len; i++) {
    		int v = source[offset + i];
    		if ('0' <= v && v <= '9') {
    			v = v - '0';
    		} else if ('A' <= v && v <= 'F') {
    			v = v - 'A' + 0xA;
    		} else if ('a' <= v && v <= 'f') {
    			v = v - 'a' + 0xa;
    		} else { 
    			throw new IllegalArgumentException("The argument 'src' can contains only HEX characters");    		
    		}
    		// Even positions store the high nibble and odd ones add the low nibble: "A5" gives
    		// 0xA0, then 0xA5.
    		if((i&0x1) != 0) {
    			res[j++] += v;
    		} else {
    			res[j] = (byte) (v<<4);
    		}
    	}	
    	return res;
    }

}
