/*
 * Loads one image from a stream into a 2D texture with linear filtering. The Bitmap is freed once
 * its pixels are uploaded, and texture unit binding is reset to 0 afterwards.
 */
package framework.com.tools.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.InputStream;

import static android.opengl.GLES20.*;

public class TextureHelper {
    private static final String TAG = "TextureHelper";

    /**
     * Decodes one image from the stream into a new 2D texture; returns its id, or 0 when nothing
     * decodes. Must run on the GL thread.
     */
    public static int createTexture(InputStream stream, int index) {
        final int[] textureObjectIds = new int[1];
        glGenTextures(1, textureObjectIds, 0);
        if (textureObjectIds[0] == 0) {
            if (LoggerConfig.ON) {
                Log.w(TAG, "Could not generate a new OpenGL texture object for frame " + index);
            }
            return 0;
        }

        // The texture id already exists at this point, so a stream that fails to decode must
        // delete it again, or each bad frame would leave one texture allocated.
        final Bitmap bitmap = BitmapFactory.decodeStream(stream);
        if (bitmap == null) {
            if (LoggerConfig.ON) {
                Log.w(TAG, "Frame " + index + " could not be decoded.");
            }
            glDeleteTextures(1, textureObjectIds, 0);
            return 0;
        }

        glBindTexture(GL_TEXTURE_2D, textureObjectIds[0]);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        // texImage2D copies the pixels into GL, which is why the Bitmap can be recycled on the
        // very next line.
        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        glBindTexture(GL_TEXTURE_2D, 0);

        return textureObjectIds[0];
    }
}
