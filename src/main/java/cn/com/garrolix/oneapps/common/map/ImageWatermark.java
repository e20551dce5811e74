package cn.com.garrolix.oneapps.common.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 照片水印：从 EXIF 读取拍摄位置和时间，把时间、地点、用户和应用名写到图片左下角。
 */
public class ImageWatermark {

    public static class ImageInfo {
        public double latitude;
        public double longitude;
        public String date;
        public String time;
        public String week;
        public String country;
        public String province;
        public String city;
        public String district;
        public String address;
        public String userName;
        public String product;
    }

    /**
     * Coordinates from the EXIF GPS tags (0 when absent); date, time and week from the EXIF capture
     * time, else from the file's modification time. Returns null when the file cannot be read.
     */
    public static ImageInfo getImageInfo(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            ImageInfo info = new ImageInfo();
            double[] latLong = exif.getLatLong();
            if (latLong != null) {
                info.latitude = latLong[0];
                info.longitude = latLong[1];
            }
            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (TextUtils.isEmpty(dateTime)) {
                dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            }
            Date date = null;
            if (!TextUtils.isEmpty(dateTime)) {
                try {
                    date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(dateTime);
                } catch (ParseException ignored) {
                }
            }
            if (date == null) {
                long modified = new File(path).lastModified();
                date = modified > 0 ? new Date(modified) : new Date();
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            info.date = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(date);
            info.time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
            info.week = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault());
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws the info's lines (time; date and week; place; user and product) at the bottom left and
     * writes the image back to the same file, as PNG for ".png" files and JPEG otherwise.
     */
    public static void addWaterMark(String path, ImageInfo info) {
        if (TextUtils.isEmpty(path) || info == null) {
            return;
        }
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            return;
        }
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        source.recycle();
        List<String> lines = new ArrayList<>();
        lines.add(join(" ", info.date, info.week));
        String place = TextUtils.isEmpty(info.address) ? join("", info.province, info.city, info.district) : info.address;
        if (!TextUtils.isEmpty(place)) {
            lines.add(place);
        }
        lines.add(join(" | ", info.userName, info.product));

        Canvas canvas = new Canvas(bitmap);
        float unit = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 24f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        paint.setTextSize(unit);
        float y = bitmap.getHeight() - unit;
        for (int i = lines.size() - 1; i >= 0; i--) {
            canvas.drawText(lines.get(i), unit, y, paint);
            y -= unit * 1.4f;
        }
        paint.setTextSize(unit * 2.2f);
        paint.setFakeBoldText(true);
        canvas.drawText(info.time == null ? "" : info.time, unit, y - unit * 0.4f, paint);

        boolean png = path.toLowerCase(Locale.ROOT).endsWith(".png");
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            bitmap.recycle();
        }
    }

    private static String join(String separator, String... parts) {
        List<String> list = new ArrayList<>();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                list.add(part);
            }
        }
        return TextUtils.join(separator, list);
    }
}
