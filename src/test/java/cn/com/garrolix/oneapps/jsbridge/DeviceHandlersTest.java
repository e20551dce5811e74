/*
 * Tests the device-facing bridge handlers (photo picking, avatar cropping, location, QR and
 * business-card scanning, signature) end to end under Robolectric. PlaceGeocoder stands in for the
 * platform Geocoder, returning one fixed address and recording each latitude it was asked about,
 * and the Album provider serves the files in album as the MediaStore image table. The handlers
 * answer asynchronously: send calls a handler through the WebView's JS interface and returns the
 * screen it opened for a result, the test drives that screen and passes its result back, and
 * answer then polls the page messages for the reply carrying the callback id. waitFor idles the
 * main looper while polling, so work posted to it from other threads is delivered.
 */
package cn.com.garrolix.oneapps.jsbridge;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.*;
import android.location.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.garrolix.oneapps.PageBridge;
import cn.com.garrolix.oneapps.R;
import cn.com.garrolix.oneapps.common.map.RequestLocation;
import cn.com.garrolix.oneapps.common.ocr.RtOCR;
import cn.com.garrolix.oneapps.db.AppMediaHelper;
import cn.com.garrolix.oneapps.pictureselector.RTUCropActivity;
import cn.com.garrolix.oneapps.ui.MainActivity;
import cn.com.garrolix.oneapps.ui.SignActivity;
import cn.com.garrolix.oneapps.webview.OneWebView2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.utils.DoubleUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** chooseImage/chooseAvatar, getLocation, scanQRCode, scanBusinessCard and electronicSignature called from the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHandlersTest.PlaceGeocoder.class)
public class DeviceHandlersTest {
    /**
     * Static because Robolectric creates the Album provider and PlaceGeocoder shadow itself, so
     * those instances can reach only static state; pick refills album before every picker run.
     */
    static final List<File> album = new ArrayList<>();
    static final List<Double> geocoded = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    /** The device's geocoder knows one place. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Reporting a geocoder as present means any code that checks Geocoder.isPresent will use
         * this shadow.
         */
        @Implementation protected static boolean isPresent() { return true; }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Rounded to four decimals, so an EXIF latitude read back as 31.230399… is recorded as
            // 31.2304 and can be compared exactly.
            geocoded.add(Math.round(lat * 1e4) / 1e4);
            Address a = new Address(Locale.CHINA);
            a.setCountryName("中国");
            a.setAdminArea("上海市");
            a.setLocality("上海市");
            a.setAddressLine(0, "上海市黄浦区人民大道200号");
            return Collections.singletonList(a);
        }
    }

    /** The phone's photo album (MediaStore) holding the files of {@link #album}. */
    public static class Album extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] p, Bundle args, CancellationSignal signal) {
            // The columns a MediaStore image query returns, which the picker reads.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "mime_type", "width", "height", "duration", "_size",
                    "bucket_display_name", "_display_name", "bucket_id", "date_added", "orientation", "date_modified"});
            // The picker pages through the SQL limit query argument; a page with a non-zero
            // offset, such as "60 offset 60", matches the pattern below and gets no rows, so every
            // photo appears on the first page only.
            String page = args == null ? "" : String.valueOf(args.getString("android:query-arg-sql-limit"));
            String id = uri.getLastPathSegment();
            for (int i = 0; !page.matches(".*offset [1-9].*") && i < album.size(); i++) {
                File f = album.get(i);
                // A numeric last path segment selects the single row with that 1-based id; any
                // other URI lists every photo.
                if (!id.matches("\\d+") || Integer.parseInt(id) == i + 1) {
                    // Every row reports 800x600 "image/jpeg" whatever the file's real size, with
                    // bucket "Camera" and its real path, name and length.
                    c.addRow(new Object[]{i + 1, f.getPath(), "image/jpeg", 800, 600, 0, f.length(), "Camera", f.getName(), 7, 1, 0, 1});
                }
            }
            return c;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Queries without a Bundle fall through to the paged query with no limit argument, so
            // they list every photo.
            return query(uri, p, (Bundle) null, null);
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Writes are ignored: nothing is inserted, deleted or updated.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void openMain() {
        // Granted up front so the handlers never stop at a permission request; the denial test
        // withdraws CAMERA itself.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, ACCESS_FINE_LOCATION,
                ACCESS_COARSE_LOCATION, ACCESS_MEDIA_LOCATION, CAMERA);
        RequestLocation.initialize(app);  // as SDKInitializer does once the privacy policy is agreed
        RtOCR.init();
        main = PageBridge.openMain();
    }

    /**
     * Polls up to 500 times at 20 ms each, about 10 s, idling the main looper in between; if the
     * condition still fails, the final assert fails the test.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(20_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The page calls the handler (callback id = handler name); returns the screen it opened for a result. */
    private IntentForResult send(String handler, String json) {
        ((OneWebView2.JsInterface) shadowOf(PageBridge.webView(main)).getJavascriptInterface(OneWebView2.JS_INTERFACE_NAME))
                .callHandler(handler, json, handler);
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when the handler started nothing for a result.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Waits for the answer to the page's callback; returns its "data". */
    private JsonObject answer(String callbackId) {
        // A one-element array, because the lambda cannot assign a local variable; if several
        // messages match, the last one wins.
        JsonObject[] found = new JsonObject[1];
        waitFor(() -> {
            for (JsonObject m : PageBridge.pageMessages(main)) {
                if (callbackId.equals(m.get("responseId").getAsString())) {
                    found[0] = JsonParser.parseString(m.get("responseData").getAsString()).getAsJsonObject();
                }
            }
            return found[0] != null;
        });
        // The reply must have code 0; the assertion message shows the whole reply when it does
        // not.
        assertEquals(found[0].toString(), 0, found[0].get("code").getAsInt());
        return found[0].getAsJsonObject("data");
    }

    private JsonObject call(String handler, String json) {
        return JsonParser.parseString(PageBridge.call(main, handler, json)).getAsJsonObject();
    }

    private File photo(String name) throws IOException {
        return photo(name, 800, 600, 0);
    }

    /** A blue photo, red in its left redWidth columns. */
    private File photo(String name, int width, int height, int redWidth) throws IOException {
        // Stored under the app's files directory in "DCIM"; mkdirs creates that folder on the
        // first call.
        File f = new File(app.getFilesDir(), "DCIM/" + name);
        f.getParentFile().mkdirs();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // i % width is the pixel's column, so the left redWidth columns are red and the rest
            // blue.
            pixels[i] = i % width < redWidth ? Color.RED : Color.rgb(30, 120, 200);
        }
        // JPEG at quality 90 is lossy, so colour checks on decoded copies use ranges rather than
        // exact values.
        Bitmap b = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Album with the photos; the page opens the picker, ticks every photo and sends the selection. */
    private PictureSelectorSupporterActivity pick(String handler, String json, File... photos) {
        album.clear();
        album.addAll(Arrays.asList(photos));
        // The provider is registered under the "media" authority, so the resolver's MediaStore
        // URIs reach Album.
        Robolectric.setupContentProvider(Album.class, "media");
        for (int i = 0; i < photos.length; i++) {
            File f = photos[i];
            // Ids are 1-based, matching the _id values the provider returns for album entries.
            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1);
            // The stream is registered for both the plain URI and its require-original form, so
            // opening either one reads the real file.
            for (Uri u : new Uri[]{uri, MediaStore.setRequireOriginal(uri)}) {
                // The reflective constructor call avoids a checked FileNotFoundException, which
                // the supplier lambda cannot throw.
                shadowOf(app.getContentResolver()).registerInputStreamSupplier(u, () -> ReflectionHelpers.callConstructor(
                        FileInputStream.class, ReflectionHelpers.ClassParameter.from(File.class, f)));
            }
        }
        // the picker ignores a tap within 600 ms of the last one
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
        // Moving the clock one second on puts the next tap beyond the 600 ms window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        send(handler, json);
        // Robolectric records the started intent but does not launch it, so the picker is built
        // from it here.
        PictureSelectorSupporterActivity picker = Robolectric.buildActivity(PictureSelectorSupporterActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView grid = picker.findViewById(com.luck.picture.lib.R.id.recycler);
        // The grid loads asynchronously, so the test waits until every photo has a row.
        waitFor(() -> grid.getChildCount() >= photos.length);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View check = grid.getChildAt(i).findViewById(com.luck.picture.lib.R.id.btnCheck);
            // Children that lack a check button are skipped.
            if (check != null) {
                check.performClick();
            }
        }
        // Confirming the selection sends the ticked photos back to the handler.
        picker.findViewById(com.luck.picture.lib.R.id.ps_complete_select).performClick();
        return picker;
    }

    @Test
    public void albumImagesComeBackStoredAndWatermarked() throws IOException {
        // Only this photo carries GPS EXIF; the second photo has no position.
        File gps = photo("gps.jpg");
        ExifInterface exif = new ExifInterface(gps.getPath());
        exif.setLatLong(31.2304, 121.4737);
        exif.saveAttributes();
        File plain = photo("plain.jpg");

        pick("chooseImage", "{\"sourceType\":[\"album\"],\"count\":9,\"addWatermark\":true}", gps, plain);
        JsonArray ids = answer("chooseImage").getAsJsonArray("localIds");
        assertEquals(2, ids.size());
        // The first localId belongs to the GPS photo, whose stored copy is the file examined
        // below.
        String stored = AppMediaHelper.queryByMediaId(ids.get(0).getAsString()).getPath();
        assertEquals("image", AppMediaHelper.queryByMediaId(ids.get(1).getAsString()).getType());
        // the address was looked up at the photo's own position and the copy redrawn (its EXIF is gone)
        assertTrue(geocoded.contains(31.2304));
        assertNull(new ExifInterface(stored).getLatLong());
        // The redrawn copy keeps the photo's 800 px width.
        assertEquals(800, BitmapFactory.decodeFile(stored).getWidth());
        // small photos need no compression: the album's own files stay
        assertTrue(gps.exists() && plain.exists());
    }

    @Test
    public void avatarIsTheDraggedAreaCroppedToA500Square() throws IOException {
        // 900x500, red on the left 400 columns: the frame first shows the centre (red and blue)
        PictureSelectorSupporterActivity picker = pick("chooseAvatar", "{\"sourceType\":[\"album\"]}", photo("me.jpg", 900, 500, 400));
        // Idling lets the picker handle the selection and open the cropper for a result.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        RTUCropActivity cropper = Robolectric.buildActivity(RTUCropActivity.class, crop.intent).setup().get();
        ImageView image = cropper.findViewById(R.id.crop_image);
        // Dragging has to wait until the image is decoded and laid out with a real width.
        waitFor(() -> image.getDrawable() != null && image.getWidth() > 0);
        // the image is dragged to the left past its edge: it stops with its blue right side under the frame
        long t = SystemClock.uptimeMillis();
        // The finger goes down at x 200 and moves to 100 and then -400, a 600 px drag to the left,
        // more than the image can move.
        float[] xs = {200, 100, -400, -400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // The events are 10 ms apart at a fixed y of 200, so the movement is purely
            // horizontal.
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], 200, 0));
        }
        cropper.findViewById(R.id.crop_confirm).performClick();
        // The cropper's result is handed to the picker by hand, which then completes the
        // chooseAvatar reply.
        shadowOf(picker).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        String id = answer("chooseAvatar").getAsJsonArray("localIds").get(0).getAsString();
        Bitmap avatar = BitmapFactory.decodeFile(AppMediaHelper.queryByMediaId(id).getPath());
        assertEquals("500x500", avatar.getWidth() + "x" + avatar.getHeight());
        // With the image pushed as far left as it goes, the 500x500 frame covers columns 400 to
        // 899 of the 900 px photo, all blue, so points near both edges of the middle row must be
        // blue, not red.
        for (int x : new int[]{5, 495}) {
            int pixel = avatar.getPixel(x, 250);
            assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 150 && Color.red(pixel) < 100);
        }
    }

    @Test
    public void emptySourceTypeIsAnErrorAndADeniedPermissionAnswersEmpty() {
        // An empty sourceType is rejected at once with code -1, in the direct reply.
        assertEquals(-1, call("chooseImage", "{\"sourceType\":[]}").get("code").getAsInt());

        // Overrides the CAMERA grant made in openMain for this test only.
        shadowOf(app).denyPermissions(CAMERA);
        send("chooseImage", "{\"sourceType\":[\"camera\"]}");
        PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Robolectric does not answer permission requests itself, so the denial is delivered to
        // the activity by hand.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial still replies with code 0, but with no localIds, and a dialog explains which
        // permission is needed.
        assertNull(answer("chooseImage").get("localIds"));
        android.widget.TextView message = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.tips_privilege_require_camera), message.getText().toString());
    }

    @Test
    public void locationComesBackInTheRequestedTypeWithItsAddress() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This fix is what the GPS provider reports to location requests.
        shadowOf(lm).simulateLocation(fix);

        // getLocation replies directly with coordinates in the requested datum plus the address
        // PlaceGeocoder returns.
        JsonObject wgs = call("getLocation", "{\"type\":\"wgs84\"}").getAsJsonObject("data");
        assertEquals(31.2304, wgs.get("latitude").getAsDouble(), 1e-9);
        assertEquals("上海市黄浦区人民大道200号", wgs.get("address").getAsString());
        JsonObject gcj = call("getLocation", "{\"type\":\"gcj02\"}").getAsJsonObject("data");
        // gcj02 in Shanghai lies about 200 m south and 430 m east of the GPS position
        assertEquals(-0.002, gcj.get("latitude").getAsDouble() - 31.2304, 0.001);
        assertEquals(0.0045, gcj.get("longitude").getAsDouble() - 121.4737, 0.001);
        // The reply names the coordinate type it was converted to.
        assertEquals("gcj02", gcj.get("coordType").getAsString());
    }

    @Test
    public void scannedQrCodeReachesThePage() {
        IntentForResult scan = send("scanQRCode", "{}");
        // Building the scanner from the intent checks that the handler actually started it.
        Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup();
        // The scanner's answer arrives in the "SCAN_RESULT" extra; the test supplies it directly
        // rather than scanning.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://garrolix.com.cn/c/42"));
        assertEquals("https://garrolix.com.cn/c/42", answer("scanQRCode").get("resultStr").getAsString());
    }

    @Test
    public void businessCardFieldsReachThePage() throws Exception {
        // MECARD fields encoded as a 300x300 QR code; the UTF-8 hint keeps the non-ASCII name
        // intact.
        BitMatrix qr = new QRCodeWriter().encode("MECARD:N:王五;TEL:13800138000;EMAIL:wangwu@garrolix.com.cn;ORG:Garrolix;;",
                BarcodeFormat.QR_CODE, 300, 300, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                // Each module of the bit matrix becomes one black or white pixel.
                photo.setPixel(x, y, qr.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(app.getFilesDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the QR modules stay sharp enough to decode.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The handler asks for an image, and the result's data URI points at the card file.
        IntentForResult pick = send("scanBusinessCard", "{}");
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        JsonObject card = answer("scanBusinessCard");
        // The decoded name, phone, email and organisation come back as separate fields of the
        // reply.
        assertEquals("王五 13800138000 wangwu@garrolix.com.cn Garrolix", card.get("name").getAsString() + " " + card.get("tel").getAsString()
                + " " + card.get("email").getAsString() + " " + card.get("company").getAsString());

        // an app whose manifest holds no meta-data at all: OCR set-up does not crash
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // Runs set-up again with the metadata removed; passing means init tolerates a null
        // metaData.
        RtOCR.init();
    }

    @Test
    public void signatureComesBackAsAStoredImage() {
        // electronicSignature opens SignActivity for a result.
        IntentForResult open = send("electronicSignature", "{}");
        SignActivity sign = Robolectric.buildActivity(SignActivity.class, open.intent).setup().get();
        sign.findViewById(R.id.btn_sign_confirm).performClick();   // nothing drawn yet: stays open
        assertFalse(sign.isFinishing());
        // The drawing surface is the first child of the container.
        View board = ((ViewGroup) sign.findViewById(R.id.sign_container)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // One stroke goes from (20,20) through (120,80) to (160,60), which is enough for the
        // signature to count as drawn.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 80, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 160, 60, 0));
        sign.findViewById(R.id.btn_sign_confirm).performClick();
        // The signature screen's result is passed back to MainActivity, which stores the image and
        // answers the page.
        shadowOf(main).receiveResult(open.intent, shadowOf(sign).getResultCode(), shadowOf(sign).getResultIntent());
        String path = AppMediaHelper.queryByMediaId(answer("electronicSignature").get("localId").getAsString()).getPath();
        assertTrue(path.endsWith(".png"));
        // The saved PNG is as wide as the board on screen.
        assertEquals(board.getWidth(), BitmapFactory.decodeFile(path).getWidth());
    }
}
