/*
 * Exercises AppLauncher's launchApp action, which takes a namespace and an app-schema URL, through
 * StartedApp in the way Cordova calls it. URLs with the mycicero scheme pick a helper by host:
 * generateqr, savephoto, picturetobase64, urltobase64 or sendsms. Each test reads the first plugin
 * result and checks one or more of its status ordinal, its text, the bitmap decoded from its
 * Base64 message, or the intent it started. Bitmaps are made and read with native graphics, so PNG
 * and JPEG bytes are real. A missing parameter gives INVALID_ACTION with a message naming the
 * expected format.
 */
package net.velberio.plugins.AppLauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Base64;

import net.velberio.marino.StartedApp;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncherTest {
    /**
     * Statuses are compared as ordinals because PluginResult.getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int INVALID_ACTION = PluginResult.Status.INVALID_ACTION.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    /**
     * JUnit builds a new instance for each test method, so every test starts its own app.
     */
    private final StartedApp app = new StartedApp();

    private PluginResult launch(Object... args) throws Exception {
        // The first argument is the namespace and the rest form the app schema.
        return app.execute("AppLauncher", "launchApp", args).first();
    }

    private static void assertResult(int status, String message, PluginResult result) {
        assertEquals(status, result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    private static byte[] png(int width, int height) {
        // A solid red ARGB bitmap, encoded losslessly as PNG, gives a test image of known size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    private static Bitmap decodeBase64(PluginResult result) {
        byte[] bytes = Base64.getDecoder().decode(result.getStrMessage());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The text of the 240 by 240 PNG QR code that generateqr gives for the launch URL */
    private String qrText(String url) throws Exception {
        PluginResult result = launch("", url);

        assertEquals(OK, result.getStatus());
        Bitmap qr = decodeBase64(result);
        assertEquals(240, qr.getWidth());
        assertEquals(240, qr.getHeight());
        // getPixels fills ARGB ints row by row with stride 240, the layout RGBLuminanceSource
        // expects.
        int[] pixels = new int[240 * 240];
        qr.getPixels(pixels, 0, 240, 0, 0, 240, 240);
        // HybridBinarizer turns luminance into black and white modules for the QR reader, and
        // decode throws if no QR code is found.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels)));
        return new QRCodeReader().decode(binary).getText();
    }

    @Test
    public void generateQrGivesAPngQrCodeOfTheText() throws Exception {
        assertEquals("Marino 42", qrText("mycicero://generateqr?code=" + URLEncoder.encode("Marino 42", "UTF-8")));
        // A bare size key with no value does not stop code from being read, and the value a=b
        // keeps everything after the first equals sign.
        assertEquals("a=b", qrText("mycicero://generateqr?size&code=a=b"));

        assertResult(INVALID_ACTION, "Missing 'code' parameter in mycicero://generateqr. Expected format: mycicero://generateqr?code=xxxxx",
                launch("", "mycicero://generateqr?text=x"));
    }

    @Test
    public void savePhotoWritesTheImageAsAJpegInThePictures() throws Exception {
        // The public pictures folder is created first so the plugin has a place to write.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // The Base64 text is URL-encoded before going into the query because it can hold plus,
        // slash and equals signs.
        String base64 = Base64.getEncoder().encodeToString(png(30, 20));

        PluginResult result = launch("", "mycicero://savephoto?base64=" + URLEncoder.encode(base64, "UTF-8"));

        assertEquals(OK, result.getStatus());
        File photo = new File(result.getStrMessage());
        assertEquals(pictures, photo.getParentFile());
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath(), options);
        // outMimeType reports the format actually decoded, which shows the PNG was written back as
        // JPEG.
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(30, saved.getWidth());

        assertResult(INVALID_ACTION, "Missing 'base64' parameter in mycicero://savephoto. Expected format: mycicero://savephoto?base64=xxxxx",
                launch("", "mycicero://savephoto?photo=x"));
    }

    /** A media store of the tests, with one image whose _data is the path given */
    public static final class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; it is set before
         * setupContentProvider so that query returns it.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its URI or arguments, returns one row whose _data column holds
            // the path.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pictureToBase64GivesTheFileOrAJpegScaledToTheTargetSize() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image.png");
        try (OutputStream output = new FileOutputStream(image)) {
            output.write(png(200, 100));
        }
        String fileUri = URLEncoder.encode(Uri.fromFile(image).toString(), "UTF-8");

        PluginResult whole = launch("", "mycicero://picturetobase64?imagepath=" + fileUri);
        assertEquals(OK, whole.getStatus());
        // With no targetsize, the file comes back byte for byte rather than re-encoded.
        assertArrayEquals(Files.readAllBytes(image.toPath()), Base64.getDecoder().decode(whole.getStrMessage()));

        MediaProvider.path = image.getPath();
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        // The content URI resolves through MediaProvider to the PNG's path; with targetsize 100,
        // the 200 by 100 image is scaled so its longer side is 100, giving 100 by 50, and comes
        // back as JPEG.
        PluginResult scaled = launch("", "mycicero://picturetobase64?imagepath=content%3A%2F%2Fmedia.test%2Fimages%2F1&targetsize=100");
        assertEquals(OK, scaled.getStatus());
        Bitmap jpeg = decodeBase64(scaled);
        assertEquals(100, jpeg.getWidth());
        assertEquals(50, jpeg.getHeight());

        // A path to a missing file ends in ERROR rather than INVALID_ACTION.
        assertEquals(ERROR, launch("", "mycicero://picturetobase64?imagepath=%2Fabsent.png").getStatus());
    }

    @Test
    public void urlToBase64GivesThePngOfTheUrlScaledToTheTargetSize() throws Exception {
        byte[] image = png(50, 200);
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/image.png", exchange -> {
            // The response length is sent up front, so the client sees a body of fixed size.
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png";
            PluginResult result = launch("", "mycicero://urltobase64?url=" + URLEncoder.encode(url, "UTF-8") + "&targetsize=100");

            assertEquals(OK, result.getStatus());
            Bitmap png = decodeBase64(result);
            // The 50 by 200 PNG, scaled so its longer side is 100, becomes 25 by 100.
            assertEquals(25, png.getWidth());
            assertEquals(100, png.getHeight());
        } finally {
            // stop(0) closes the server at once, and sits in finally so a failed check leaves no
            // listener behind.
            server.stop(0);
        }
    }

    @Test
    public void sendSmsStartsTheMessagingAppWithNumberAndText() throws Exception {
        // %2B decodes to a plus sign and %20 to a space, as the extras show.
        assertResult(OK, "Sms sent", launch("", "mycicero://sendsms?phonenumber=%2B39123456&text=Ciao%20Marino"));

        Intent sms = nextStartedActivity();
        assertEquals("+39123456", sms.getStringExtra("address"));
        assertEquals("Ciao Marino", sms.getStringExtra("sms_body"));
    }

    @Test
    public void plainLaunchesOpenTheAppOrItsStorePage() throws Exception {
        // An empty namespace together with an empty URL is refused before anything starts.
        assertResult(INVALID_ACTION, "Null argument exception NAMESPACE and APPSCHEMA", launch("", ""));

        // The namespace of an installed package, here the app itself, starts that package's launch
        // activity and answers OK with an empty message.
        assertResult(OK, "", launch("net.velberio.marino", ""));
        assertEquals("net.velberio.marino.MainActivity", nextStartedActivity().getComponent().getClassName());

        // An unknown package falls back to a market: details URI that carries the package as its
        // id.
        assertResult(OK, "", launch("com.example.absent", ""));
        Intent market = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.absent"), market.getData());

        // A single argument lacks the app schema.
        assertResult(INVALID_ACTION, "Missing argument exception NAMESPACE/APPSCHEMA", launch("com.example.absent"));
        // An unknown action is refused with a message naming that action.
        assertResult(INVALID_ACTION, "Action openApp not supported", app.execute("AppLauncher", "openApp").first());
    }
}
