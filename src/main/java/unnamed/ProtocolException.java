package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import mip.MIP;

/** An error of the connection or the protocol, with its code; unchecked. */
public class ProtocolException extends RuntimeException {
    public static int errorCode;
    public final int code;
    public final int detail;

    public ProtocolException(int code, int detail) {
        // A detail of 0 is left out: code 210 with detail 3 reads "error 210.3", with detail 0
        // "error 210".
        super("error " + code + (detail != 0 ? "." + detail : ""));
        this.code = code;
        this.detail = detail;
        // Holds the code of the last exception created, even one never thrown.
        errorCode = code;
    }

    /** Codes below 200 end the connection; the others concern one request. */
    public boolean isFatal() {
        return this.code < 200;
    }

    public static void report(ProtocolException e) {
        // Without a display nothing is shown.
        if (MIP.display == null) {
            return;
        }
        Alert alert = new Alert(Lang.get("c2"), e.getMessage(), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        MIP.display.setCurrent(alert, ExportItems.currentView());
    }
}
