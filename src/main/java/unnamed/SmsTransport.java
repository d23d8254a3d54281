/*
 * Opens a socket to the proxy and runs the chosen handshake so the target host and port are
 * reached through it, then hands the connection and its streams to attach of the superclass. Any
 * refusal, early end of stream or unexpected reply throws IOException before attach is reached.
 * readFully and readLine read the proxy replies, and base64 encodes the Basic credentials of the
 * HTTP case.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket transport through the proxy of settings section 8: int 76 picks the kind (0 HTTP
 * CONNECT at port string 10, 1 SOCKS4 and 2 SOCKS5 at port string 9), string 8 is the host,
 * 11 and 12 the user and password.
 */
public final class SmsTransport extends SocketTransport {
    public SmsTransport(MessengerClient client) {
        super(client);
    }

    public void open(String host, String port) throws IOException {
        int kind = Flags.getInt(76);
        // The proxy itself is opened here; the target host and port only appear inside the
        // handshake below.
        StreamConnection c = (StreamConnection)Connector.open("socket://" + Flags.getString(8) + ":" + Flags.getString(kind == 0 ? 10 : 9));
        InputStream i = c.openInputStream();
        OutputStream o = c.openOutputStream();
        // Parsed once for the SOCKS requests, which carry it as a 2-byte word.
        int targetPort = Integer.parseInt(port);
        String user = Flags.getString(11);
        if (kind == 0) {
            String request = "CONNECT " + host + ":" + port + " HTTP/1.0\r\n";
            if (user.length() > 0) {
                request += "Proxy-Authorization: Basic " + base64(ByteUtil.toBytes(user + ":" + Flags.getString(12))) + "\r\n";
            }
            o.write(ByteUtil.toBytes(request + "\r\n"));
            o.flush();
            // the status line, then headers up to the empty line
            String status = readLine(i);
            // Headers are read and dropped up to the empty line; readLine also returns an empty
            // string at end of stream, so a closed proxy ends this loop.
            while (readLine(i).length() > 0) {
            }
            // A status line without " 200" is refused, and its text becomes the exception message.
            if (status.indexOf(" 200") == -1) {
                throw new IOException(status);
            }
        } else if (kind == 1) {
            byte[] id = ByteUtil.toBytes(user);
            byte[] req = new byte[9 + id.length + ByteUtil.toBytes(host).length + 1];
            req[0] = 4;
            req[1] = 1;
            ByteUtil.putWord(req, 2, targetPort);
            // SOCKS4a: address 0.0.0.1 and the host name after the user id
            req[7] = 1;
            System.arraycopy(id, 0, req, 8, id.length);
            System.arraycopy(ByteUtil.toBytes(host), 0, req, 9 + id.length, host.length());
            o.write(req);
            o.flush();
            byte[] reply = readFully(i, 8);
            // The second reply byte is 90 when the request is granted; all 8 bytes are read so
            // none are left in the stream.
            if (reply[1] != 90) {
                throw new IOException("socks4 " + reply[1]);
            }
        } else {
            // Offers one method: 2 (user name and password) when a user is set, otherwise 0
            // (none).
            o.write(new byte[] {5, 1, (byte)(user.length() > 0 ? 2 : 0)});
            o.flush();
            byte[] method = readFully(i, 2);
            // The proxy's pick decides: 2 runs the version-1 subnegotiation with length-prefixed
            // user and password, 0 goes straight on, anything else fails.
            if (method[1] == 2) {
                byte[] u = ByteUtil.toBytes(user);
                byte[] p = ByteUtil.toBytes(Flags.getString(12));
                byte[] auth = new byte[3 + u.length + p.length];
                auth[0] = 1;
                auth[1] = (byte)u.length;
                System.arraycopy(u, 0, auth, 2, u.length);
                auth[2 + u.length] = (byte)p.length;
                System.arraycopy(p, 0, auth, 3 + u.length, p.length);
                o.write(auth);
                o.flush();
                if (readFully(i, 2)[1] != 0) {
                    throw new IOException("socks5 auth");
                }
            } else if (method[1] != 0) {
                throw new IOException("socks5 method");
            }
            byte[] name = ByteUtil.toBytes(host);
            // Connect request: version 5, command 1, reserved 0, address type 3 (domain name),
            // length byte, name, then the port; a 10-byte name gives 17 bytes.
            byte[] req = new byte[7 + name.length];
            req[0] = 5;
            req[1] = 1;
            req[3] = 3;
            req[4] = (byte)name.length;
            System.arraycopy(name, 0, req, 5, name.length);
            ByteUtil.putWord(req, 5 + name.length, targetPort);
            o.write(req);
            o.flush();
            byte[] reply = readFully(i, 4);
            if (reply[1] != 0) {
                throw new IOException("socks5 " + reply[1]);
            }
            // Drops the bound address and port that follow: 4+2 bytes for type 1, 16+2 for type 4,
            // otherwise a length byte and then that many bytes plus 2.
            readFully(i, reply[3] == 1 ? 6 : reply[3] == 4 ? 18 : readFully(i, 1)[0] + 2);
        }
        attach(c, i, o);
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        // Loops because read may return fewer bytes than asked; end of stream before n bytes
        // throws IOException.
        for (int got = 0; got < n;) {
            int r = in.read(b, got, n - got);
            if (r < 0) {
                throw new IOException("proxy closed");
            }
            got += r;
        }
        return b;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        // Reads single bytes as chars up to a newline or end of stream, dropping carriage returns,
        // so CRLF and bare LF lines both work.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char)c);
            }
        }
        return sb.toString();
    }

    private static String base64(byte[] data) {
        String table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            // Each 3 bytes become 4 characters, with missing bytes counted as zero and their
            // characters replaced by '='; "ab" is 0x61 0x62, n = 0x616200, indices 24, 22, 8 give
            // "YWI=".
            int n = (data[i] & 0xFF) << 16 | (i + 1 < data.length ? (data[i + 1] & 0xFF) << 8 : 0) | (i + 2 < data.length ? data[i + 2] & 0xFF : 0);
            sb.append(table.charAt(n >> 18)).append(table.charAt(n >> 12 & 63));
            sb.append(i + 1 < data.length ? table.charAt(n >> 6 & 63) : '=');
            sb.append(i + 2 < data.length ? table.charAt(n & 63) : '=');
        }
        return sb.toString();
    }
}
