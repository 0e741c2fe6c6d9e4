/*
 * Checks the renderer's frame animation over loading.zip, whose four entries each become one
 * texture. It also checks that release frees those textures and stops drawing, and that
 * ZipReaderImpl's hasElements does not consume an entry.
 */
package com.iqiyi.android.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iqiyi.android.gl.stream.ZipReaderImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class RotationTableRenderTest {

    @Test
    public void animatesOneTexturePerZipEntryAndStopsAfterRelease() {
        RotationTableRender render = new RotationTableRender(RuntimeEnvironment.getApplication(), "loading.zip");
        // Cleared after construction so that only the textures made by onSurfaceCreated are
        // recorded.
        RecordingGLES20.clear();
        render.onSurfaceCreated(null, null);
        // TextureHelper binds each new texture once to upload its frame, in zip entry order.
        List<Integer> textures = new ArrayList<>(RecordingGLES20.bound);
        assertEquals(4, textures.size());
        assertEquals(4, textures.stream().distinct().count());
        assertTrue(RecordingGLES20.deleted.isEmpty());

        render.onSurfaceChanged(null, 200, 100);
        RecordingGLES20.clear();
        for (int i = 0; i < 13; i++) {
            render.onDrawFrame(null);
        }
        // Frames 0, 3, 6, 9 and 12 advance the animation, which wraps to the first entry.
        assertEquals(Arrays.asList(textures.get(0), textures.get(1), textures.get(2), textures.get(3),
                textures.get(0)), RecordingGLES20.bound);
        assertEquals("both stereo halves drawn each frame", 26, RecordingGLES20.draws);

        render.release();
        render.onDrawFrame(null);
        render.onDrawFrame(null);
        // Release deletes exactly the textures it created, in creation order. The draw count stays
        // at 26 because the two frames after release draw nothing.
        assertEquals(textures, RecordingGLES20.deleted);
        assertEquals(26, RecordingGLES20.draws);
    }

    @Test
    public void askingWhetherEntriesAreLeftSkipsNone() {
        ZipReaderImpl reader = new ZipReaderImpl(RuntimeEnvironment.getApplication(), "loading.zip");
        assertTrue(reader.open());
        int entries = 0;
        // hasElements is asked before each getNextStream, so if asking consumed an entry the count
        // would fall below four.
        while (reader.hasElements() && reader.getNextStream() != null) {
            entries++;
        }
        reader.close();
        assertEquals(4, entries);
    }
}
