package renvania.musicplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;

/**
 * Helpers the screens share: the sleep timer dialog's minute value and the album art pictures.
 */
public class SleepTimerUtils {

    /**
     * Rounds up, so a running timer never shows as off: 59 s gives 1, 10800 s gives 180.
     */
    public static int secondsToMinutes(int seconds) {
        return (seconds + 59) / 60;
    }

    /**
     * Same sources as MainService.loadAlbumArt: the cached file named after the album, else the
     * picture embedded in the song. Returns null when there is neither.
     */
    public static Bitmap getAlbumArt(Context context, String songPath, String albumName) {
        try {
            File f = new File(context.getFilesDir().getPath() + "/app/album_arts/" + albumName);
            if (!albumName.equals("") && f.exists() && f.length() > 0) {
                return BitmapFactory.decodeFile(f.getAbsolutePath());
            }
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            byte[] artBytes;
            try {
                metadataRetriever.setDataSource(context, Uri.parse(songPath));
                artBytes = metadataRetriever.getEmbeddedPicture();
            } finally {
                metadataRetriever.release();
            }
            if (artBytes != null)
                return BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * A blurred, darkened copy of the art for a window background: shrunk to a few pixels, then
     * stretched with filtering to a quarter of the view's (or screen's) size.
     */
    public static Bitmap createBackgroundBitmap(Context context, ImageView view, Bitmap bitmap) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int w = Math.max(1, (view != null && view.getWidth() > 0 ? view.getWidth() : dm.widthPixels) / 4);
        int h = Math.max(1, dm.heightPixels / 4);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 8, 8, true);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(small, null, new Rect(0, 0, w, h), new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.drawColor(0x99000000);
        return out;
    }

    /**
     * Crops the art to its centred square, the shape of the player's art view.
     */
    public static Bitmap prepareAlbumArt(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }
}
