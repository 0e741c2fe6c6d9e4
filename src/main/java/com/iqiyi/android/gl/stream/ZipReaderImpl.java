/*
 * Reads a zip archive from the app's assets one entry at a time, handing out the same
 * ZipInputStream positioned at each entry's data. open must succeed first; until then hasElements
 * returns false and getNextStream returns null. hasElements peeks the next entry into nextEntry,
 * and getNextStream consumes it by clearing that field, so repeated hasElements calls never skip
 * entries. close ends the current entry and releases the stream.
 */
package com.iqiyi.android.gl.stream;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Implementation of {@link IZipReader}
 */
public class ZipReaderImpl implements IZipReader {
    /**
     * Held weakly so the reader does not keep the Context alive; open returns false once it has
     * been collected.
     */
    private WeakReference<Context> contextWeakReference;
    private String path;
    private ZipInputStream zipStream;
    private ZipEntry nextEntry;

    public ZipReaderImpl(Context context, String path) {
        contextWeakReference = new WeakReference<>(context);
        this.path = path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public boolean open() {
        if (this.path == null) {
            Log.e("glview", "ZipReader open path = null");
            return false;
        }
        Context context = contextWeakReference.get();
        if (context == null) {
            Log.e("glview", "ZipReader context = null");
            return false;
        }
        InputStream stream = null;
        try {
            stream = context.getAssets().open(path);
            zipStream = new ZipInputStream(stream);
            // Cleared so a reopened archive starts from its first entry rather than a stale one.
            nextEntry = null;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void close() {
        if (zipStream != null) {
            try {
                zipStream.closeEntry();
                zipStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean hasElements() {
        try {
            // Advances to the next entry only once it has been handed out by getNextStream; a read
            // error counts as no more entries.
            if (nextEntry == null && zipStream != null) {
                nextEntry = zipStream.getNextEntry();
            }
            return nextEntry != null;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public ZipInputStream getNextStream() {
        if (hasElements()) {
            // Clearing marks the entry as handed out, so the next hasElements call advances the
            // stream.
            nextEntry = null;
            return zipStream;
        }

        return null;
    }
}
