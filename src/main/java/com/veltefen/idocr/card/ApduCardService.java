/*
 * Implements scuba's CardService over a TCP socket to an external reader. open() connects with a
 * 15 s limit and keeps the same limit for every read; transmit() writes the length prefix
 * big-endian and blocks until the full answer arrives. open() must succeed before transmit(),
 * which uses the streams it sets. close() marks the session stopped even if closing fails, and a
 * later open() connects anew because isOpen() then sees a closed socket.
 */
package com.veltefen.idocr.card;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

/** A card behind the external card reader at "host:port": each APDU and each answer over TCP with a 2-byte length before it. */
public class ApduCardService extends CardService {
    private static final int TIMEOUT_MS = 15000;
    private final String readerHost;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public ApduCardService(String readerHost) {
        this.readerHost = readerHost;
    }

    @Override
    public void open() throws CardServiceException {
        if (isOpen()) {
            return;
        }
        try {
            // lastIndexOf keeps a host that holds colons whole. With no colon, substring(0, -1)
            // throws, and the catch below turns that into a CardServiceException, as it does a
            // port that isn't a number.
            int colon = readerHost.lastIndexOf(':');
            Socket s = new Socket();
            s.connect(new InetSocketAddress(readerHost.substring(0, colon), Integer.parseInt(readerHost.substring(colon + 1))), TIMEOUT_MS);
            s.setSoTimeout(TIMEOUT_MS);
            in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            // socket is set only after both streams exist, so isOpen() turns true only when
            // transmit() can use them.
            socket = s;
            state = SESSION_STARTED_STATE;
        } catch (IOException | RuntimeException e) {
            throw new CardServiceException("card reader " + readerHost + " not reached", e);
        }
    }

    @Override
    public boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
        try {
            byte[] apdu = command.getBytes();
            out.writeShort(apdu.length);
            out.write(apdu);
            out.flush();
            // readUnsignedShort reads the 2-byte prefix as 0 to 65535, and readFully waits until
            // all those bytes arrive or the 15 s read limit throws.
            byte[] answer = new byte[in.readUnsignedShort()];
            in.readFully(answer);
            return new ResponseAPDU(answer);
        } catch (IOException e) {
            throw new CardServiceException("card reader " + readerHost + " lost", e);
        }
    }

    @Override
    public byte[] getATR() {
        return null;
    }

    @Override
    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            AppLog.logException(e);
        }
        state = SESSION_STOPPED_STATE;
    }

    @Override
    public boolean isConnectionLost(Exception e) {
        return !isOpen();
    }
}
