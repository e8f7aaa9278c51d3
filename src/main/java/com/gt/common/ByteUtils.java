package com.gt.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ByteUtils {

    /** 작동 유무
     */
    public static boolean enabled = true;

    /**
     * @return 현재 시간
     */
    public static String currentTimestamp() {
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
        return timestamp;
    }

    /**
     * @param inputStream
     * @return 한 줄을 읽는다
     */
    public static String readLine(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int c;
        while ((c = inputStream.read()) != -1 && c != '\n') {
            buffer.write(c);
        }
        if (c == -1 && buffer.size() == 0) {
            return null;
        }
        byte[] bytes = buffer.toByteArray();
        int len = bytes.length;
        if (len > 0 && bytes[len - 1] == '\r') {
            len--;
        }
        return new String(bytes, 0, len, Charset.defaultCharset());
    }

    /**
     * 바이트 배열의 16진 덤프. 결과 문자열의 시작 부분에 'title'이 출력되고 16바이트마다 줄을 바꿉니다.
     * @param title
     *            출력에 사용할 제목
     * @param useOffset
     *            0이 아니면 각 줄 앞에 오프셋을 출력
     * @param data
     *            덤프 할 데이터
     * @return 16진 덤프 문자열, data가 null이면 "(null)"
     */
    public static String formatHexDump(String title, int useOffset, byte[] data) {
        if (data == null) {
            return "(null)";
        }

        if (title == null) {
            title = "";
        }
        int length = data.length;

        StringBuilder out = new StringBuilder(title);

        for (int i = 0; i < length;) {
            if ((i % 16) == 0) {
                out.append("\n");
                if (useOffset != 0) {
                    out.append(String.format("%04x: ", i));
                }
            } else if ((i % 8) == 0) {
                out.append("- ");
            }
            out.append(String.format("%02x ", data[i]));
            i++;
        }
        out.append("\n");
        return out.toString();
    }

    /**
     * 바이너리 데이터를 16진수로 변환
     * @param data 바이트배열
     * @return 16진수로 변환된 문자열
     */
    public static String toHexString(byte[] data) {
        StringBuilder hexStringBuilder = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            hexStringBuilder.append(String.format("%02X", data[i]));
        }
        return hexStringBuilder.toString();
    }

    /**
     * @param value
     * @return 리틀 엔디안 바이트
     */
    public static byte[] intToLittleEndianBytes(int value) {
        byte[] bary = ByteBuffer.allocate(Integer.SIZE / 8).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        return bary;
    }

    /**
     * long을 빅 엔디안 바이트 배열로 변환
     */
    public static byte[] longToBytes(long value) {
        byte[] bary = null;
        bary = ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(0, value).array();
        return bary;
    }

    /**
     * 16진 문자열(':', '-', 공백 허용)을 바이트 배열로 변환
     **/
    public static byte[] hexStringToBytes(String  hex) {
        String result = hex.replaceAll( "[:\\-\\s]", "");
        if (result.length() % 2 != 0) {
            result = "0" + result;
        }

        int len = result.length();
        byte[] out = new byte[len/2];
        for(int i=0; i<len; i+=2){
            out[i/2] = (byte) (((Character.digit(result.charAt(i), 16)  << 4)
                    + Character.digit(result.charAt(i+1), 16)));
        }
        return out;
    }

    /**
     * short를 리틀 엔디안 바이트 배열로 변환
     */
    public static byte[] shortToBytes(short value) {
        byte[] shortBuf = new byte[2];
        shortBuf[0] = (byte) (value & 0xFF);
        shortBuf[1] = (byte) ((value >> 8) & 0xFF);
        return shortBuf;
    }

    /**
     * 리틀 엔디안 바이트 배열을 int로 변환, 실패 시 0
     */
    public static int bytesToIntLittleEndian(byte[] byteArray) {
        int value = 0;
        try {
            value = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 연속된 빈 줄을 하나로 줄인다
     */
    public static String collapseBlankLines(String str) {
        while(true) {
            if (str.contains("\n\n")) {
                str = str.replace("\n\n", "\n");
            } else {
                break;
            }
        }
        return str;
    }

    /**
     * 빅 엔디안 바이트 배열을 long으로 변환, 실패 시 0
     */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
            value = byteBuffer.getLong();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 리틀 엔디안 바이트 배열로 된 바이트를 숫자로 변환
     */
    public static short bytesToShortLittleEndian(byte[] b) {
        return (short)((b[1] << 8) + (b[0] & 0xFF));
    }

    /** 16진수 덤프
     */
    public static String hexDump(final byte[] data) {
        return formatHexDump(null, 0, data);
    }

}
