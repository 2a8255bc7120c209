// Stand-in for the external card reader: a loopback TCP server passing each APDU (2-byte length first) to the card in it.
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class CardReaderServer implements AutoCloseable {
    private final ServerSocket server;
    private final SmartCard card;

    public CardReaderServer(SmartCard card) throws IOException {
        this.card = card;
        server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::serve, "card-reader");
        accept.setDaemon(true);
        accept.start();
    }

    /** "host:port" of the reader. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                while (true) {
                    byte[] apdu = new byte[in.readUnsignedShort()];
                    in.readFully(apdu);
                    byte[] answer = card.process(apdu);
                    out.writeShort(answer.length);
                    out.write(answer);
                    out.flush();
                }
            } catch (IOException e) {
                // the terminal hung up, or the reader was closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
