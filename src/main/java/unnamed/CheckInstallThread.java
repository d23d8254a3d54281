/*
 * Runs one background check over HTTP. It builds a hex digest of a stored key and URL-encodes a
 * stored user value, then sends both, plus the stored install id when there is one, and reads the
 * whole response body. The body is split on '|' and its fields are written back into Flags. When
 * the value received for slot 234 differs from the stored one, slot 233 is passed to
 * MessengerClient.loadResource. Any failure ends the run silently, and the finally block closes
 * whichever of the stream and connection were opened.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

final class CheckInstallThread extends Thread {
    private HttpConnection httpConnection;
    private InputStream inputStream;
    private String response;
    private final MessengerClient owner;

    CheckInstallThread(MessengerClient client) {
        this.owner = client;
    }

    public final void run() {
        try {
            // "-1" means no install id has been stored yet
            boolean noInstallId = Flags.getString(26).equals("-1");

            String[] parts;
            String user;
            StringBuffer buffer = new StringBuffer();
            // Each digest byte becomes two lowercase hex digits. "& 255" drops sign extension, so
            // byte -1 gives "ff" and not "ffffffff". The padding turns 0x0a into "0a".
            byte[] hashedKey = ByteUtil.digest(ByteUtil.toBytes(Flags.getString(254)));

            for(int i = 0; i < hashedKey.length; ++i) {
                String tmp = Integer.toHexString(hashedKey[i] & 255);
                buffer.append(tmp.length() == 1 ? "0" + tmp : tmp);
            }

            // An empty stored user is sent as "-1", the same marker that means a missing install
            // id.
            if ((user = Flags.getString(231)).equals("")) {
                user = "-1";
            }

            user = ByteUtil.urlEncode(user);
            if (noInstallId) {
                this.httpConnection = (HttpConnection)Connector.open("http://updates.example/checkinstall1.php?os=java&version=App%20v1.07j&resolution=8&user=" + user + "&id=" + buffer.toString());
            } else {
                this.httpConnection = (HttpConnection)Connector.open("http://updates.example/checkinstall1.php?os=java&version=App%20v1.07j&resolution=8&user=" + user + "&nocache=" + Flags.getString(26) + "&id=" + buffer.toString());
            }

            // A non-200 status becomes an IOException, which the catch swallows, so no Flags are
            // changed.
            if (this.httpConnection.getResponseCode() != 200) {
                throw new IOException();
            }

            this.inputStream = this.httpConnection.openInputStream();
            long length = this.httpConnection.getLength();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            // With a known length the loop reads only the remaining bytes, in chunks of up to 512;
            // for 700 bytes it reads 512, then 188. With length -1 (unknown) it reads until read
            // returns -1.
            while (length < 0 || received.size() < length) {
                int want = chunk.length;
                if (length >= 0 && length - received.size() < want) {
                    want = (int)(length - received.size());
                }
                int count = this.inputStream.read(chunk, 0, want);
                if (count < 0) {
                    break;
                }
                received.write(chunk, 0, count);
            }
            // Decoded with the platform default charset.
            this.response = new String(received.toByteArray());
            boolean changed = false;
            parts = ByteUtil.split(this.response, '|');
            
            // The field layout shifts by one. With a known id the fields are error, resource,
            // marker; with a new id the server's first field is the id, then error, resource,
            // marker.
            if (!noInstallId) {
                MessengerClient.lastError = parts[0];
                if (!Flags.getString(234).equals(parts[2])) {
                     changed = true;
                }

                Flags.setString(234, parts[2]);
                Flags.setString(233, parts[1]);
            } else {
                MessengerClient.lastError = parts[1];
                if (!Flags.getString(234).equals(parts[3])) {
                    changed = true;
                }

                Flags.setString(26, parts[0]);
                Flags.setString(234, parts[3]);
                Flags.setString(233, parts[2]);
            }

            if (changed) {
                MessengerClient.loadResource(Flags.getString(233));
            }

        } catch (Exception e) {
        } finally {
            try {
                if (this.inputStream != null) {
                    this.inputStream.close();
                }
                if (this.httpConnection != null) {
                    this.httpConnection.close();
                }
            } catch (IOException e) {}
        }
    }
}
