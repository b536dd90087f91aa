/*
 * Runs the terminal side of a framed request and reply exchange over a Bluetooth socket.
 * processIncoming reads chunks into the shared PacketBuffer until a CRC-valid frame is present,
 * has the ProtocolCodec singleton decode it, and answers with ACK, NACK or an encoded reply. A
 * payment request ("01") starts a card read by broadcast and blocks the thread, polling
 * AppSettings.paymentDone once a second, before it sends the payment reply. A later "03" request
 * is answered only after that, and "21" broadcasts a day close. paymentReplySent and
 * receiptReplySent carry this order from one request to the next.
 */
package app.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import app.emv.flow.PinpadManager;

import app.settings.AppSettings;

import app.ui2.HexUtil;

import app.data.ErrorReporter;

import com.veldenia.mpos.utils.KKSPerformOperationReciver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Читает данные из BluetoothSocket, накапливает в {@link PacketBuffer} и обрабатывает
 * полностью принятые пакеты с помощью {@link ProtocolCodec}.
 */
public class BluetoothReader extends Thread implements Worker {

    public final BluetoothSocket socket;
    public final InputStream input;
    public final OutputStream output;
    /**
     * Process-wide accumulator: the constructor always takes PacketBuffer.INSTANCE, so every
     * reader instance appends to the same bytes.
     */
    public PacketBuffer buffer;
    public ProtocolCodec protocolCodec = ProtocolCodec.instance;
    /**
     * Set once the payment reply is written. A "03" request is answered only while it is true, and
     * each new "01" clears it.
     */
    public boolean paymentReplySent = false;
    /**
     * Set after the receipt reply is written. From then until the next "01", every lone ACK byte
     * is passed to PinpadManager.handleAck.
     */
    public boolean receiptReplySent = false;
    public BluetoothReader(BluetoothSocket socket, Listener listener) {
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        this.buffer = PacketBuffer.INSTANCE;

        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            e.getLocalizedMessage();
        }

        // Both streams stay null when the socket fails to hand them over, because the exception is
        // swallowed above.
        this.input = tmpIn;
        this.output = tmpOut;
        this.socket = socket;
    }

    /**
     * Closing the socket makes a read blocked in processIncoming throw IOException, which ends its
     * loop.
     */
    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            e.getLocalizedMessage();
        }
    }

    public interface Listener {
    }

    /**
     * Runs until the stream reports end of data or a read or write throws. It blocks in read
     * between chunks and for the whole payment wait. ReaderTask.run calls it.
     */
    public void processIncoming( Context context) {
        int amount;
        // The local buffer takes each raw chunk. this.buffer is the accumulator, and receivePacket
        // is a snapshot of it handed to the codec.
        byte[] buffer = new byte[1024];
        byte[] receivePacket = new byte[1024];
        try {
            while (true) {
                amount = input.read(buffer);

                if (amount < 0) {
                    break;
                }
                // A chunk that would overflow the 1024-byte accumulator discards everything held
                // so far, so any partial frame is lost and the chunk starts a fresh one.
                if (amount > this.buffer.data.length - this.buffer.length) {
                    this.buffer.clear();
                }
                System.arraycopy(buffer, 0, this.buffer.data, this.buffer.length, amount);
                this.buffer.length += amount;
                // Each pass re-tests all accumulated bytes, so a frame split over several reads is
                // caught once its last bytes arrive.
                System.arraycopy(this.buffer.data, 0, receivePacket, 0, this.buffer.length);

                // The CRC is checked over everything accumulated, taking the last two bytes as the
                // CRC. Extra bytes after a frame therefore make this test fail.
                if(this.buffer.length > 17 && protocolCodec.verifyCrc(receivePacket, this.buffer.length)){
                    // Cleared before decoding, so the next read starts a new frame whatever the
                    // decode result is.
                    this.buffer.clear();
                    boolean response = protocolCodec.decodeRequest(receivePacket);
                    if (response) {
                        if(protocolCodec.operationType.equals("01")) {
                            ErrorReporter.getInstance().reset();
                            paymentReplySent = false;
                            receiptReplySent = false;
                            AppSettings.getInstance().paymentDone = false;

                            byte[] responseData = new byte[]{protocolCodec.toControlByte(ProtocolCodec.AckType.ACK)};
                            output.write(responseData);

                            // Stores the amount with two decimals. For example, "000000001250"
                            // parses to 1250, loses its leading zeros and gives 1250/100 =
                            // "12.50". An all-zero amount gives "0.00" directly.
                            ErrorReporter.getInstance().setValue(57159,
                                    Integer.parseInt(protocolCodec.amount) == 0 ? "0.00" : String.format(Locale.ROOT, "%.2f", Float.parseFloat(protocolCodec.amount.replaceFirst("^0*", "")) / 100));

                            ErrorReporter.getInstance().setValue(57170, "taximeter");

                            // The card read runs in the receiver. FLAG_INCLUDE_STOPPED_PACKAGES
                            // lets the broadcast reach a package in the stopped state.
                            Intent intent = new Intent(context, KKSPerformOperationReciver.class);
                            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                            intent.putExtra("OpType", "ReadCardTask");
                            context.sendBroadcast(intent);
                            // Wait until the payment started by the broadcast is finished
                            while (!AppSettings.getInstance().paymentDone) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    // Re-sets the interrupt flag without leaving the polling loop.
                                    Thread.currentThread().interrupt();
                                }
                                // The reply is written only when field 57171 is non-empty and the
                                // payment is done. If paymentDone turns true while that field is
                                // empty, the loop ends with no reply and paymentReplySent stays
                                // false.
                                if (!ErrorReporter.getInstance().getValue(57171).equals("") && AppSettings.getInstance().paymentDone) {

                                    responseData = protocolCodec.encodeReply(protocolCodec.operationType);
                                    output.write(responseData);
                                    this.paymentReplySent = true;
                                }
                            }
                        }
                        // A valid "03" frame that arrives before a payment reply gets no bytes
                        // back at all.
                        if(protocolCodec.operationType.equals("03") && this.paymentReplySent){
                            byte[] responseData = new byte[]{protocolCodec.toControlByte(ProtocolCodec.AckType.ACK)};
                            output.write(responseData);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            responseData = protocolCodec.encodeReply(protocolCodec.operationType);
                            output.write(responseData);
                            this.receiptReplySent = true;
                        }
                        // Day close clears the reporter and broadcasts CloseDayTask without
                        // writing anything to the socket.
                        if(protocolCodec.operationType.equals("21")) {
                            ErrorReporter.getInstance().reset();
                            Intent intent = new Intent(context, KKSPerformOperationReciver.class);
                            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                            intent.putExtra("OpType", "CloseDayTask");
                            context.sendBroadcast(intent);
                        }
                        // Operation types other than "01", "03" and "21" reach this point with
                        // nothing sent.
                        continue;
                    } else {
                        // A frame with a good CRC that decodeRequest rejects, for a key index
                        // outside 0..15 or an impossible length, is refused with NACK.
                        byte[] responseData = new byte[]{protocolCodec.toControlByte(ProtocolCodec.AckType.NACK)};
                        output.write(responseData);
                        continue;
                    }
                }

                // a whole packet by its length whose CRC failed: NACK, not kept to spoil the next one
                if (this.buffer.length > 17 && this.buffer.length >= protocolCodec.readInt(new byte[]{receivePacket[1], receivePacket[2]}, 0) + 6) {
                    this.buffer.clear();
                    output.write(new byte[]{protocolCodec.toControlByte(ProtocolCodec.AckType.NACK)});
                    continue;
                }
                // These three exact bytes, when they are all that has accumulated, are dropped
                // without an answer.
                if(this.buffer.length == 3 && HexUtil.toHex(Arrays.copyOf(this.buffer.data, 3)).equals("31 31 31 ")){
                    this.buffer.clear();
                    continue;
                }

                // A lone ACK or NACK from the other side is simply consumed while no receipt reply
                // has been sent.
                if(this.buffer.length == 1 && !this.receiptReplySent) {
                    if (HexUtil.toHex(Arrays.copyOf(this.buffer.data, 1)).equals("06 ") || HexUtil.toHex(Arrays.copyOf(this.buffer.data, 1)).equals("15 ")) {
                        this.buffer.clear();
                        continue;
                    }

                }
                // After a receipt reply, a lone ACK goes to PinpadManager and a NACK is consumed
                // without resending. Data matching none of these tests stays accumulated for the
                // next read.
                if(this.buffer.length == 1 && this.receiptReplySent){
                    if(HexUtil.toHex(Arrays.copyOf(this.buffer.data, 1)).equals("06 ")){
                        PinpadManager.getInstance().handleAck();
                        this.buffer.clear();
                        continue;
                    }
                    if(HexUtil.toHex(Arrays.copyOf(this.buffer.data, 1)).equals("15 ")){
                        this.buffer.clear();
                        continue;
                    }
                }
            }
        } catch (IOException e) {
            // Any read or write failure ends the loop silently, and the socket is left open here.
            e.getLocalizedMessage();
        }
    }
}
