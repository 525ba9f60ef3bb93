/*
 * Stand-in for the video compressor's Media, the description of one video to send, which cannot be had
 * here: no served package compresses video (see VideoCompressor beside it). It holds the fields the
 * upload fills in and reads.
 */
package com.zalrebex.zangi.core.util.video;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import java.io.File;

public class Media {

    /** Where the copy to upload is written. */
    public String tmpFilePath;
    /** The video as recorded or picked. */
    public String filePath;
    public ZangiMessage message;
    /** Quality of the source and of the copy to upload; compression runs only when they differ. */
    public int originalQuality;
    public int resultQuality;
    /** The encoder's settings: here only the file it writes. */
    public File encoderConfig;
}
