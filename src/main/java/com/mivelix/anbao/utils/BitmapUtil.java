/*
 * Prepares photos and attachments for the screen and for upload. A photo can be decoded down to a
 * size limit, turned upright by its EXIF angle, stamped with a watermark and written to a file.
 * The resize and rotate steps return a new bitmap and recycle the old one whenever a new one was
 * made. The attachment helpers choose between loading the image itself and showing a file-type
 * icon, for local files and server paths alike.
 */
package com.mivelix.anbao.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.mivelix.anbao.R;
import com.mivelix.anbao.http.HttpService;

import java.io.File;
import java.io.IOException;

/**
 * Bitmap loading, scaling, rotation, watermark and saving.
 */
public class BitmapUtil {

    /**
     * Decodes the image so that its longer side is at most maxSize pixels; null when it cannot
     * be decoded.
     */
    public static Bitmap scaleBitmap(String path, int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        // Doubles the sample while the reduced side would still be at least maxSize. For example,
        // 4000 pixels with maxSize 1000 gives sample 4 (1000 pixels); 3000 gives sample 2 (1500).
        while (longer / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // Sampling divides only by powers of two, so the decoded side can still be up to twice
        // maxSize, like the 1500 above; it is measured again.
        longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSize) {
            return bitmap;
        }
        // One float factor keeps the aspect ratio: 1500x1125 with maxSize 1000 becomes 1000x750.
        float scale = (float) maxSize / longer;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        // createScaledBitmap can return the same object when the size is unchanged, and recycling
        // it then would destroy the result.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * The clockwise rotation (0, 90, 180, 270) recorded in the photo's EXIF data.
     */
    public static int getBitmapDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flipped and transposed orientations also land here and count as 0.
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file is treated as upright.
            return 0;
        }
    }

    /**
     * Returns the bitmap turned clockwise by degree; the original is recycled when a new one is
     * made.
     */
    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        if (bitmap == null || degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The filter flag smooths the rotated pixels; a 90 or 270 turn swaps width and height.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Same guard as in scaling: createBitmap may hand back the input itself.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Writes the bitmap into the file as JPEG and returns the file.
     */
    public static File bitmapToFile(File file, Bitmap bitmap) {
        // Quality 90 goes to FileUtil.writeImage; the returned file is the same object passed in.
        FileUtil.writeImage(bitmap, file.getAbsolutePath(), 90);
        return file;
    }

    /**
     * A copy of src with the watermark bitmap (may be null) in the lower right corner and the
     * text lines in the lower left.
     */
    public static Bitmap watermarkBitmap(Context context, Bitmap src, Bitmap watermark, String text) {
        if (src == null) {
            return null;
        }
        // A mutable ARGB_8888 copy leaves src untouched, so the caller still owns src and must
        // recycle it.
        Bitmap result = src.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        int width = result.getWidth();
        int height = result.getHeight();
        // Margin and text size follow the width: a 1000-pixel-wide photo gets a 25-pixel margin
        // and 35.7-pixel text.
        int margin = width / 40;
        if (watermark != null) {
            // The watermark is drawn at its own size, not scaled to the photo.
            canvas.drawBitmap(watermark, width - watermark.getWidth() - margin,
                    height - watermark.getHeight() - margin, null);
        }
        if (text != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(width / 28f);
            paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
            String[] lines = text.split("\n");
            float lineHeight = paint.getFontSpacing();
            // y is the baseline of the first line, set so the last baseline sits margin above the
            // bottom. With three lines and a spacing of 40, it starts 80 above that point.
            float y = height - margin - lineHeight * (lines.length - 1);
            for (String line : lines) {
                canvas.drawText(line, margin, y, paint);
                y += lineHeight;
            }
        }
        return result;
    }

    /**
     * File path of a picture picked from the gallery; shows a toast and returns null when there
     * is none.
     */
    public static String sendPicByUri(Uri uri, Activity activity) {
        String path = GetPathFromUri4kitkat.getPath(activity, uri);
        // A path that resolves but points to no existing file is treated like no path at all.
        if (path == null || !new File(path).exists()) {
            Toast toast = Toast.makeText(activity, R.string.cant_find_pictures, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return null;
        }
        return path;
    }

    /**
     * Decodes a local image no larger than the screen.
     */
    public static Bitmap fileToBitmap(File file, Context context) {
        // The longer screen side is the limit, so on a 1080x1920 screen the photo's longer side
        // becomes at most 1920.
        return scaleBitmap(file.getAbsolutePath(), Math.max(Util.getWight(context), Util.getHight(context)));
    }

    /**
     * Shows a local attachment: the picture itself for an image, otherwise an icon for its file
     * type with the original name below.
     */
    public static void setImageViewBg(Context context, File file, String path, ImageView imageView,
                                      TextView nameView, String name, int defaultRes) {
        showAttachment(context, file, path, imageView, nameView, name, defaultRes);
    }

    /**
     * As above for an attachment on the server; url is relative to the server address.
     */
    public static void setImageViewBg(Context context, String url, String path, ImageView imageView,
                                      TextView nameView, String name, int defaultRes) {
        // getHttpUrl(false) supplies the plain-HTTP base, and the relative url is appended to it
        // as is.
        showAttachment(context, HttpService.getHttpUrl(false) + url, path, imageView, nameView, name, defaultRes);
    }

    private static void showAttachment(Context context, Object source, String path, ImageView imageView,
                                       TextView nameView, String name, int defaultRes) {
        // Takes the text after the last dot, lower-cased. A path without a dot yields the whole
        // path, which matches no known type and falls back to defaultRes.
        String ext = path == null ? "" : path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif") || ext.equals("bmp")) {
            nameView.setVisibility(View.GONE);
            // source is either a File or a full URL string; Glide shows default_image when loading
            // fails.
            Glide.with(context).load(source).error(R.mipmap.default_image).into(imageView);
            return;
        }
        int icon;
        if (ext.equals("doc") || ext.equals("docx")) {
            icon = R.mipmap.ic_word;
        } else if (ext.equals("xls") || ext.equals("xlsx")) {
            icon = R.mipmap.ic_excel;
        } else if (ext.equals("ppt") || ext.equals("pptx")) {
            icon = R.mipmap.ic_ppt;
        } else if (ext.equals("pdf")) {
            icon = R.mipmap.ic_pdf;
        } else if (ext.equals("txt")) {
            icon = R.mipmap.ic_txt;
        } else {
            icon = defaultRes;
        }
        // Clearing any pending Glide load keeps a late image from replacing the icon in a reused
        // view.
        Glide.with(context).clear(imageView);
        imageView.setImageResource(icon);
        nameView.setVisibility(View.VISIBLE);
        nameView.setText(name);
    }
}
