package com.iqiyi.android.gl.stream;

import java.util.zip.ZipInputStream;

/**
 * Zip stream reader
 */
public interface IZipReader {

    /**
     * Open zip stream
     * @return return true if file open successfully, false otherwise
     */
    boolean open();

    /**
     * close zip stream
     */
    void close();

    /**
     * Whether or not there are any elements left to be read
     * @return return true if has elements, false otherwise
     */
    boolean hasElements();

    /**
     * Get the next input stream in zip stream
     * @return zip input stream
     */
    ZipInputStream getNextStream();
}
