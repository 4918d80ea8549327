/*
 * Checks the game's license against a server over HTTP while showing a status line on a black
 * full-screen canvas. The constructor reads the check interval and the grace-run limit from
 * settings, then makes the canvas current. validate loads a saved record of three ints from store
 * 3, decides whether a network check is due, updates the counters from the server's answer, and
 * writes the record back. requestLicenseStatus builds the GET query, makes up to three attempts,
 * and maps the first response byte to a result code. The counters are static and shared across
 * instances.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class LicenseCanvas extends Canvas {
    private byte contentId;
    private int gameId;
    private String serverUrl;
    private String userId;
    private String version;
    private static GameMIDletFAMGUY midlet;
    private int screenWidth;
    private int screenHeight;
    private String message;
    /**
     * Number of runs between server checks; checkCount is compared against it.
     */
    private int checkFrequency = 10;
    private int validationResult = 0;
    private static boolean licensed = false;
    private static int checkCount = 0;
    private static int graceCount = 0;
    private static boolean noStoredState = false;
    /**
     * How many unreachable-server runs may still count as success before the failure result is
     * returned.
     */
    private static int graceRunsAllowed = 1;

    public LicenseCanvas(String serverUrl, int gameId, byte contentId, String userId, String version, GameMIDletFAMGUY midlet) {
        super();
        this.serverUrl = serverUrl;
        this.gameId = gameId;
        this.contentId = contentId;
        this.userId = userId;
        this.version = version;
        LicenseCanvas.midlet = midlet;
        this.setFullScreenMode(true);
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.message = "";
        String value;
        // A non-numeric setting makes parseInt throw out of the constructor.
        if ((value = midlet.getSetting("Glu-Mrc-Check-Frequency", "10")) != null) {
            this.checkFrequency = Integer.parseInt(value);
        }

        if ((value = midlet.getSetting("Glu-Mrc-Grace-Runs-Allowed", "1")) != null) {
            graceRunsAllowed = Integer.parseInt(value);
        }

        Display.getDisplay(midlet).setCurrent(this);
    }

    public final int validate() {
        boolean needsCheck = false;
        // Only the status text differs for the version string "128".
        if (this.version.equals("128")) {
            this.showStatus("Validating Demo...");
        } else {
            this.showStatus("Validating License...");
        }

        try {
            noStoredState = false;
            // The record holds licensed as int 0 or 1, then checkCount, then graceCount. A read
            // failure leaves whatever values the statics already held.
            if (GameData.hasStoredData(3)) {
                ByteArrayInputStream byteInput;
                DataInputStream dataInput = new DataInputStream(byteInput = new ByteArrayInputStream(GameData.readStore(3, 1)));
                licensed = dataInput.readInt() != 0;
                checkCount = dataInput.readInt();
                graceCount = dataInput.readInt();
                dataInput.close();
                byteInput.close();
            } else {
                licensed = false;
                checkCount = 0;
                noStoredState = true;
                graceCount = 0;
            }
        } catch (Exception e) {
        }

        this.validationResult = 0;
        // A check runs when the last state was licensed, when nothing was stored, or when the
        // counter has reached the interval. For example, with checkFrequency 10 and checkCount 4,
        // the run only bumps the counter to 5.
        needsCheck = licensed || noStoredState || checkCount >= this.checkFrequency;
        if (needsCheck) {
            this.validationResult = this.requestLicenseStatus();
            switch(this.validationResult) {
            // -1 means the server could not be reached. Unless flag 2 is set, the result becomes 0
            // while graceCount stays within graceRunsAllowed (with the default of 1, only the
            // first such run). licensed is set so the next run checks again.
            case -1:
                if (!GameData.flags[2]) {
                    if (++graceCount <= graceRunsAllowed) {
                        this.validationResult = 0;
                    }

                    licensed = true;
                }
                break;
            case 1:
                // Pushing the counter past the interval forces a check on the next run as well.
                checkCount = this.checkFrequency + 1;
                break;
            default:
                // Any other result, including 0, 2 or a numeric code, clears licensed and restarts
                // the counter at 1.
                licensed = false;
                checkCount = 1;
            }
        } else {
            ++checkCount;
        }

        // Write errors are ignored, so the next run may read the old record.
        try {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);
            dataOutput.writeInt(licensed ? 1 : 0);
            dataOutput.writeInt(checkCount);
            dataOutput.writeInt(graceCount);
            byte[] data = byteOutput.toByteArray();
            byteOutput.close();
            GameData.writeStore(3, 1, data);
        } catch (Exception e) {
        }

        return this.validationResult;
    }

    private int requestLicenseStatus() {
        HttpConnection connection = null;
        InputStream stream = null;
        int attempts = 0;
        String demoParam = "";
        // The demo parameter is sent only when flags 1 and 2 are both set.
        if (GameData.flags[2] && GameData.flags[1]) {
            demoParam = "type=demo&";
        }

        while (true) {
            try {
                // The query appends uid, cid, gid and ver in that order, for example
                // "?uid=u&cid=3&gid=7&ver=128".
                connection = (HttpConnection)Connector.open(this.serverUrl + "?" + demoParam + "uid=" + this.userId + "&cid=" + this.contentId + "&gid=" + this.gameId + "&ver=" + this.version + "");
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Connection", "close");
                // A non-200 response is retried; the third failed attempt returns -1.
                if (connection.getResponseCode() != 200) {
                    if (++attempts > 2) {
                        return -1;
                    }

                    continue;
                }

                stream = connection.openInputStream();
                // Reads at most six bytes: a status digit, one skipped byte, then up to four code
                // digits.
                byte[] response = new byte[6];
                stream.read(response);
                // The first byte is a status digit; '3' is followed by a numeric code.
                switch(response[0]) {
                // The ASCII digits '0' to '2' return 0, 1 or 2 directly.
                case 48:
                case 49:
                case 50:
                    return response[0] - 48;
                case 51: {
                    // Parses bytes 2 to 5, so "3:6001" gives 6001. Only 6001 and 6002 are
                    // returned; any other code falls through to another attempt.
                    int code = Integer.parseInt(new String(response, 2, response.length - 2));
                    if (code == 6001 || code == 6002) {
                        return code;
                    }
                    break;
                }
                default:
                    break;
                }

                if (++attempts <= 2) {
                    continue;
                }

                // Once the attempts run out, the digit value of the first byte is returned, so '3'
                // gives 3.
                return response[0] - 48;
            } catch (Exception e) {
                // Exceptions, including a non-numeric code, count as attempts; the third one
                // returns -1.
                if (++attempts <= 2) {
                    continue;
                }

                return -1;
            } finally {
                // This runs on every exit, including each continue, so each attempt's connection
                // is closed before the next one opens.
                try {
                    if (connection != null) {
                        connection.close();
                    }

                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e) {
                    return 2;
                }
            }
        }
    }

    private void showStatus(String message) {
        this.message = message;
        this.repaint();
        // serviceRepaints forces the message onto the screen before the blocking network call
        // starts.
        this.serviceRepaints();
    }

    public final void showNotify() {
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(16777215);
        // Anchor 65 is HCENTER|BOTTOM, so the white text sits centered just above the vertical
        // middle.
        graphics.drawString(this.message, this.screenWidth >> 1, this.screenHeight >> 1, 65);
    }

    protected final void sizeChanged(int width, int height) {
        // Keeps paint's fill and centering in step with the new canvas size.
        this.screenWidth = width;
        this.screenHeight = height;
    }
}
