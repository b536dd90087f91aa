/*
 * Encodes and decodes frames made of a start byte, a two-byte big-endian length, a key index byte,
 * a payload XOR-scrambled with each byte's position and a KEY_TABLE row, an end byte and a
 * two-byte CRC. decodeRequest unscrambles a received frame into the public fields of the shared
 * instance. encodeReply later reads amount and unp back from those same fields through
 * buildMessage, so a reply must follow the decode of its request. buildMessage assembles the reply
 * payload from ErrorReporter and Config values, adding a receipt text for every operation other
 * than "01".
 */
package app.bluetooth;

import com.veldenia.mpos.config.Config;
import com.veldenia.mpos.config.Terminal;

import app.card.reader.util.CardReaderUtils;
import app.emv.flow.PinpadManager;


import app.data.ErrorReporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ProtocolCodec {
    public static final ProtocolCodec instance = new ProtocolCodec();
    public static final char[] HEX_DIGITS = new char[] {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    // XOR key table: 16 keys of 8 bytes each (placeholder values)
    public static final byte[][] KEY_TABLE = new byte[16][8];

    /**
     * decodeRequest sets these four as two-, twelve-, three- and nine-character ASCII strings.
     * They keep the values of the last successful decode.
     */
    public String operationType;
    public String amount;
    public String currency;
    public String unp;
    /**
     * The KEY_TABLE row of the last decoded request. encodeReply picks its own row and does not
     * read this field.
     */
    public int keyIndex;

    // Parses up to 4 leading bytes of data as a big-endian integer; i only shortens the count
    public int readInt(byte[] data, int i) {
        // Example: bytes 0x01, 0x1B give (1 << 8) | 27 = 283. Masking with 0xFF keeps bytes above
        // 0x7F positive.
        int value = 0;
        for (int k = 0; k < 4; k++) {
            int idx = i + k;
            if (idx >= data.length) break;
            value = (value << 8) | (data[k] & 0xFF);
        }
        return value;
    }
    /**
     * Takes the last two of dataPacketLength bytes as the received CRC, high byte first, and
     * compares them with computeCrc16 of all bytes before them. dataPacketLength must be at least
     * 2.
     */
    public boolean verifyCrc(byte[] dataPacket, int dataPacketLength) {
        byte[] crc16 = new byte[2];
        int lng = dataPacketLength - 2;
        System.arraycopy(dataPacket, lng, crc16, 0, 2);

        byte[] excpectedCRC16 = computeCrc16(dataPacket, dataPacketLength - 2, 0);
        return Arrays.equals(excpectedCRC16,crc16);
    }

    public byte toControlByte(AckType ackType) {
        switch (ackType) {
            case ACK:
                return (byte) 0x06;
            case NACK:
                return (byte) 0x15;
        }
        return (byte) 0x00;
    }

    /**
     * Expects a full frame starting at index 0: length at bytes 1-2, key index at byte 3 and the
     * scrambled payload from byte 4. It returns false with the fields unchanged for a key index
     * outside 0..15, or a payload length that is negative, above 1024 or past the end of the
     * array.
     */
    public boolean decodeRequest(byte[] responseData) throws UnsupportedEncodingException {
        // The length field counts the payload plus one, so a field of 27 means 26 payload bytes.
        int encryptedDataLength = readInt(new byte[]{responseData[1], responseData[2]}, 0) - 1;

        keyIndex = readInt(new byte[]{responseData[3]}, 0);

        byte[] encryptedData = new byte[1024];
        byte[] decryptedData = new byte[1024];
        if (keyIndex < 0 || keyIndex > 15) {
            return false;
        }
        if (encryptedDataLength < 0 || encryptedDataLength > encryptedData.length
                || encryptedDataLength > responseData.length - 4) {
            return false;
        }
        System.arraycopy(responseData, 4, encryptedData, 0, encryptedDataLength);

        int kcInd = 0;
        // XOR is its own inverse, so applying the same position and key XORs as encodeReply
        // restores the plain bytes. The key column cycles 0..7, and the byte cast keeps only the
        // low eight bits of the position.
        for (int k = 0; k < encryptedDataLength; k++) {
            byte kcVal = KEY_TABLE[keyIndex][kcInd];
            encryptedData[k] = (byte) (k ^ encryptedData[k]);
            encryptedData[k] = (byte)(encryptedData[k] ^ kcVal);
            kcInd++;
            if (kcInd > 7) kcInd = 0;
        }

        System.arraycopy(encryptedData, 0, decryptedData, 0, encryptedDataLength);

        // Fields are cut at fixed offsets 0-1, 2-13, 14-16 and 17-25 whatever the payload length.
        // A 26-byte payload covers them exactly, and anything shorter reads zeros from the rest of
        // decryptedData.
        this.operationType = new String(ByteBuffer.allocate(2).put(decryptedData, 0, 2).array(), "ASCII");
        this.amount = new String(ByteBuffer.allocate(12).put(decryptedData, 2, 12).array(), "ASCII");
        this.currency = new String(ByteBuffer.allocate(3).put(decryptedData, 14, 3).array(), "ASCII");
        this.unp = new String(ByteBuffer.allocate(9).put(decryptedData, 17, 9).array(), "ASCII");

        return true;
    }

    /**
     * buildMessage runs four times here. The array size, the copy and the length field all assume
     * each call returns the same bytes, which holds only while ErrorReporter, Config and the
     * decoded fields stay unchanged in between.
     */
    public byte[] encodeReply(String operationType) throws IOException {
        byte[] encryptedData = new byte[buildMessage(operationType).length];

        ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
        System.arraycopy(buildMessage(operationType), 0, encryptedData, 0, buildMessage(operationType).length);

        byte[] kcVal = new byte[2];

        responseStream.reset();
        try {
            responseStream.write(0x02);
            int op = buildMessage(operationType).length;
            // The length field is payload length plus one, written as the low two bytes of a
            // big-endian int. For example, a 40-byte payload gives 00 29.
            byte[] responseData = ByteBuffer.allocate(4).putInt(op+1).array();
            System.arraycopy(responseData, 2, kcVal, 0, 2);
            for (int j = 0; j < 2; j++) {
                responseStream.write(kcVal[j]);
            }
            // nextInt(15) yields 0..14, so row 15 is never sent, although decodeRequest accepts
            // it.
            int keyIndex = new Random().nextInt(15);
            responseStream.write(keyIndex);

            int kcInd = 0;
            // Applies the same position-then-key XOR that decodeRequest undoes.
            for (int i = 0, b = encryptedData.length; i < b; i++) {
                byte kc2Val = KEY_TABLE[keyIndex][kcInd];
                encryptedData[i] = (byte)(i ^ encryptedData[i]);
                encryptedData[i] = (byte)(encryptedData[i] ^ kc2Val);
                kcInd++;
                if (kcInd > 7) kcInd = 0;
            }
            responseStream.write(encryptedData);
            responseStream.write(0x03);
            // The CRC covers every byte written so far, from the start byte through the end byte,
            // and is appended high byte first.
            byte[] crc16 = computeCrc16(responseStream.toByteArray(), responseStream.toByteArray().length, 0);
            responseStream.write(crc16);
        }
        catch (Exception e) {
            // Any failure is swallowed, and whatever bytes were written up to that point are
            // returned.
            e.getLocalizedMessage();
        }
        return responseStream.toByteArray();
    }
    /**
     * Shifts each data byte, most significant bit first, into the register and XORs in 32773
     * whenever bit 15 is shifted out. The sixteen extra shifts then push sixteen zero bits
     * through. The int register is never masked, but only bits up to 15 feed back, so the low 16
     * bits returned high byte first are unaffected. Every caller shown passes 0 as initPoly.
     */
    public byte[] computeCrc16(byte[] rawData, int rawDataLength, int initPoly) {
        int init = initPoly;
        int poly = 32773;
        for (int j = 0; j < rawDataLength; j++) {
            byte b = rawData[j];
            for (int i = 0; i < 8; i++) {
                boolean remainder = (init & 32768) != 0;
                init <<= 1;
                boolean bit = ((b & 128) != 0);
                if (bit) {
                    init++;
                }
                b = (byte) (b << 1);
                if (remainder) init ^= poly;
            }
        }
        for (int i2 = 0; i2 < 16; i2++) {
            init = (init << 1) ^ ((init & 32768) != 0 ? poly : 0);
        }
        byte[] crc16 = new byte[2];

        crc16[1] = (byte) (init & 255);
        crc16[0] = (byte) ((init & 65280) >>> 8);

        return crc16;
    }

    /**
     * Builds the payload in this order: a three-character code, the twelve-character amount as
     * decoded, six characters of field 57176 or six spaces, "000" for operation "01" or else a
     * length-prefixed receipt, and finally the nine-character unp.
     */
    public byte[] buildMessage(String operationType) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        if(ErrorReporter.getInstance().getValue(57171).equals(PinpadManager.CODE_NO_HOST)) {
            message.write("100".getBytes());
        }else{
            // Left-pads with zeros and keeps the last three characters. For example, "5" gives
            // "005" and "1234" gives "234".
            message.write(("000"+ErrorReporter.getInstance().getValue(57171)).substring(ErrorReporter.getInstance().getValue(57171).length()).getBytes());
        }
        message.write(amount.getBytes());

        if(!ErrorReporter.getInstance().getValue(57176).equals("")) {
            // Takes the first six characters, so a non-empty field 57176 must hold at least six.
            message.write(ErrorReporter.getInstance().getValue(57176).substring(0, 6).getBytes());
        }else{
            message.write("      ".getBytes());
        }if(operationType.equals("01")){
            message.write("000".getBytes());
        }else {
            String receiptCurrencySymbol;
            List<String> nameAndLocation = Config.instance.getNameAndLocation();
            Terminal term = Config.instance.getTerminalByCATI(ErrorReporter.getInstance().getValue(57153));

            String shortRrn ="";
            if(!ErrorReporter.getInstance().getValue(57176).equals("")) {
                shortRrn = ErrorReporter.getInstance().getValue(57176).substring(0, 6);
            }

            String chequenum = ErrorReporter.getInstance().getValue(57166);
            String apId = ErrorReporter.getInstance().getValueOrEmpty(57169);

            String maskedpan = ErrorReporter.getInstance().getValue(57160);

            String amountStr = ErrorReporter.getInstance().getValue(57159);

            receiptCurrencySymbol= Config.instance.getCurrency().getSymbolCode();

            String authcode = ErrorReporter.getInstance().getValue(57175);
            String rrn = ErrorReporter.getInstance().getValue(57176);

            String confirmType = ErrorReporter.getInstance().getValue(CardReaderUtils.FIELD_CVM_RESULT);
            String CVMType = ErrorReporter.getInstance().getValueOrEmpty(57199);

            boolean isClessICC = CardReaderUtils.hasFeature("ClessICC");

            // Each header line is passed through fit with width 24, which needs at least five
            // name-and-location entries.
            String receipt = CardReaderUtils.fit(nameAndLocation.get(0), 24)
                    + "\n" + CardReaderUtils.fit(nameAndLocation.get(1), 24)
                    + "\n" + CardReaderUtils.fit(nameAndLocation.get(2), 24)
                    + "\n" + CardReaderUtils.fit(nameAndLocation.get(3), 24)
                    + "\n" + CardReaderUtils.fit(nameAndLocation.get(4), 24)
                    + "\n" + "Терминал:       " + term.getCardAcceptorTerminalId()
                    + "\n" + CardReaderUtils.fit(term.getTerminalName(), 24)+ "\n";
            receipt += "Карт-чек    " + rrn + "\n";
            String receiptYY = (receipt + "          Оплата        " + "\n") + ErrorReporter.getInstance().getResultLine(true) + "\n";
            if (!chequenum.equals("")) {
                receiptYY += chequenum + "\n";
            }
            if (!apId.equals("")) {
                receiptYY += "AID:      " +  apId + "\n";
            }

                receiptYY += "Карта:  " + maskedpan + "\n" + "Сумма:" + CardReaderUtils.fit(amountStr, 14, ' ') + " " + receiptCurrencySymbol;

            receiptYY  += "\nКод авторизации:  " + authcode
                    + "\nRNN:        " + rrn
                    + "\n------------------------" + "\n" + "  Код: 00 - ЗАВЕРШЕНО  " + "\n" + "        УСПЕШНО        " + "\n------------------------\n";

            if(isClessICC)
            {
                receiptYY += "Бесконтактная транзакция\n";
            }

            // The checks run in order, so confirmType "1" or "8", or CVMType "01", wins over the
            // signature cases. Any other combination adds no verification line.
            if (confirmType.equals("1") || confirmType.equals("8") || CVMType.equals("01"))
            {
                receiptYY += "   Подлинность карты   \n подтверждена PIN-кодом \n";
            }
            else if (confirmType.equals("3") || CVMType.equals("03")) {
                receiptYY += "                         \nПодпись клиента ________\n";
            }
            else if (confirmType.equals("4"))
            {
                receiptYY += "    Подпись клинента    \n      не требуется      \n";
            }

            byte[] buffer = null;
            ByteArrayOutputStream messageCountOfRecord = new ByteArrayOutputStream();
            try {
                // windows-1251 is a single-byte charset, so the byte count equals the character
                // count of the receipt.
                buffer = receiptYY.getBytes("windows-1251");
                // The byte count is written in ASCII digits ahead of the text, padded with '0'.
                // For example, 7 bytes give "007", 85 give "085" and 312 give "312".
                if (buffer.length < 10) {
                    messageCountOfRecord.write(0x30);
                    messageCountOfRecord.write(0x30);
                    messageCountOfRecord.write(Integer.toString(buffer.length).getBytes());
                } else if (buffer.length > 10 && buffer.length < 100) {
                    messageCountOfRecord.write(0x30);
                    messageCountOfRecord.write(Integer.toString(buffer.length).getBytes());
                }else {
                    messageCountOfRecord.write(Integer.toString(buffer.length).getBytes());
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] MESSAGE = new byte[buffer.length + messageCountOfRecord.toByteArray().length];

            System.arraycopy(messageCountOfRecord.toByteArray(), 0,
                    MESSAGE, 0, messageCountOfRecord.toByteArray().length);
            System.arraycopy(buffer, 0,
                    MESSAGE, messageCountOfRecord.toByteArray().length, buffer.length)  ;

            message.write(MESSAGE);
        }
        // unp comes last for every operation type, so both reply kinds end with the value from the
        // last decoded request.
        message.write(unp.getBytes());

        return message.toByteArray();
    }

    public enum AckType {
        // 0x06
        ACK,
        // 0x15
        NACK;
    }
}
