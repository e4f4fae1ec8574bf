/*
 * Stand-in for the game server that GramLauncherActivity.refreshServer queries; the game's server
 * is not rebuilt. It listens on 127.0.0.1:7777 and answers each information query ("SAMP", four
 * address bytes, two port bytes, 'i') with the header it got, a cleared password flag, and the
 * player count and maximum it was started with as little-endian 16-bit values.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public final class GameServerStub implements AutoCloseable {
    private final DatagramSocket socket;

    public GameServerStub(int players, int maximum) throws IOException {
        socket = new DatagramSocket(7777, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> serve(players, maximum), "game-server-stub");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(int players, int maximum) {
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                if (request.getLength() < 11 || buffer[0] != 'S' || buffer[1] != 'A' || buffer[2] != 'M'
                        || buffer[3] != 'P' || buffer[10] != 'i') continue;
                byte[] reply = Arrays.copyOf(buffer, 16);
                reply[11] = 0;
                reply[12] = (byte) players; reply[13] = (byte) (players >> 8);
                reply[14] = (byte) maximum; reply[15] = (byte) (maximum >> 8);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            }
        } catch (IOException closed) {
            // close() ends the loop.
        }
    }

    @Override public void close() { socket.close(); }
}
