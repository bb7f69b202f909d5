package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import unnamed.BufferPool;

/**
 * Asks each parser in list order and returns the first known answer: a type other than UNKNOWN, or
 * an orientation other than -1.
 */
public final class e {

    /**
     * Callback that asks one parser for the image type.
     */
    private interface b {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Callback that asks one parser for the orientation.
     */
    private interface a {
        int a(ImageHeaderParser parser) throws IOException;
    }

    public static ImageHeaderParser.ImageType a(
        List<ImageHeaderParser> parsers, InputStream is, final BufferPool byteArrayPool)
        throws IOException {

        // A null stream gives UNKNOWN without consulting any parser.
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        // Wrapping adds mark and reset support, so every parser can reread the same header bytes.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }

        // Up to 5 MB may be read before the stream is reset.
        is.mark(5242880);
        final InputStream markedIs = is;
        return a(parsers, new b() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(markedIs);
                } finally {
                    // Rewind so the next parser starts at the marked position.
                    markedIs.reset();
                }
            }
        });
    }

    /**
     * Every parser receives the same buffer. A null buffer gives UNKNOWN.
     */
    public static ImageHeaderParser.ImageType a(List<ImageHeaderParser> parsers, final ByteBuffer buffer)
        throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return a(parsers, new b() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                return parser.getType(buffer);
            }
        });
    }

    public static ImageHeaderParser.ImageType a(
        List<ImageHeaderParser> parsers,
        final ParcelFileDescriptorRewinder rewinder,
        final BufferPool byteArrayPool) throws IOException {
        return a(parsers, new b() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                // Each parser gets a fresh stream opened after rewinding the descriptor, so it
                // starts from the first byte.
                InputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return parser.getType(is);
                } finally {
                    if (is != null) {
                        try {
                            // A failure to close is ignored because the parser's result is already
                            // decided.
                            is.close();
                        } catch (IOException e) {
                            // Ignored.
                        }
                    }
                    // Rewinding after closing leaves the descriptor at its start for the next
                    // parser or for the caller.
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * An empty parser list gives UNKNOWN. An IOException from any parser stops the loop and
     * propagates.
     */
    private static ImageHeaderParser.ImageType a(
        List<ImageHeaderParser> parsers, b callback) throws IOException {
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            ImageHeaderParser.ImageType type = callback.a(parser);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    public static int b(
        List<ImageHeaderParser> parsers,
        InputStream is,
        final BufferPool byteArrayPool) throws IOException {
        // A null stream gives -1, the same value used for "no orientation found".
        if (is == null) {
            return -1;
        }

        // Wrapping adds mark and reset support, so every parser can reread the same header bytes.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }

        // Up to 5 MB may be read before the stream is reset.
        is.mark(5242880);
        final InputStream markedIs = is;
        return a(parsers, new a() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(markedIs, byteArrayPool);
                } finally {
                    markedIs.reset();
                }
            }
        });
    }

    public static int b(
        List<ImageHeaderParser> parsers,
        final ParcelFileDescriptorRewinder rewinder,
        final BufferPool byteArrayPool) throws IOException {
        return a(parsers, new a() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                // Opens a fresh stream after each rewind, as in the type lookup above.
                InputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return parser.getOrientation(is, byteArrayPool);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // Ignored.
                        }
                    }
                    // Rewinding again leaves the descriptor at its start for the caller.
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * An empty parser list gives -1. An IOException from any parser propagates.
     */
    private static int a(
        List<ImageHeaderParser> parsers, a callback) throws IOException {
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            int result = callback.a(parser);
            if (result != -1) {
                return result;
            }
        }
        return -1;
    }
}
