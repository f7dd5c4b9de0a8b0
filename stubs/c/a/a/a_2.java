// Small working replacement for the image compressor that the app reaches under the obfuscated
// name c.a.a.a_2: scales a picture down to fit the maximum size and writes it compressed into the
// destination folder.
package c.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class a_2 {

    /** Builder: maximum width and height, quality, format and destination folder. */
    public static class a_3 {
        private final a_2 compressor = new a_2();

        public a_3(Context context) {
            compressor.destDir = context.getCacheDir().getAbsolutePath();
        }

        public a_3 a(float maxWidth) { compressor.maxWidth = maxWidth; return this; }
        public a_3 b(float maxHeight) { compressor.maxHeight = maxHeight; return this; }
        public a_3 a(int quality) { compressor.quality = quality; return this; }
        public a_3 a(Bitmap.CompressFormat format) { compressor.format = format; return this; }
        public a_3 a(String destDir) { compressor.destDir = destDir; return this; }
        public a_2 a() { return compressor; }
    }

    private float maxWidth = 612;
    private float maxHeight = 816;
    private int quality = 80;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    private String destDir;

    /** Compresses the file into the destination folder under the same name and returns it. */
    public File a(File source) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
        if (bitmap == null) throw new IOException("not an image: " + source);
        float scale = Math.min(1f, Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        File dir = new File(destDir);
        dir.mkdirs();
        File out = new File(dir, "compressed_" + source.getName());
        try (FileOutputStream os = new FileOutputStream(out)) {
            scaled.compress(format, quality, os);
        }
        return out;
    }
}
