/*
 * Date and archive helpers. unTar checks for the gzip signature, then reads 512-byte tar headers
 * in turn, writes each entry under destDir and skips the padding to the next header. field,
 * readFully, copy and skip do the byte-level reading. doUnTarGz only forwards to unTar.
 */
package com.bririrex.app.sdk.utils;

import com.bririrex.app.sdk.bz.device.model.CameraDevice;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import java.util.Calendar;

public class CommonUtil {

    /** True when the time (ms) falls on today's date in the phone's time zone. */
    public static boolean IsToday(long time) {
        // Compares year and day of year in the default time zone, so a time just after local
        // midnight already counts as the next day.
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        return now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Unpacks a tar file, gzipped or not, into destDir; deleteSrc removes the tar afterwards. False
     * when it is no readable tar.
     */
    public static boolean unTar(String tarPath, String destDir, boolean deleteSrc) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(tarPath));
            // The mark comes before the two-byte peek so that reset puts the bytes back for the
            // tar or gzip reader; 0x1f 0x8b is the gzip signature.
            in.mark(2);
            boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
            in.reset();
            if (gzip) {
                in = new GZIPInputStream(in);
            }
            byte[] header = new byte[512];
            int entries = 0;
            // A header whose first byte is 0 is the zero block that ends a tar, and a stream that
            // ends in the middle of a header also stops the loop.
            while (readFully(in, header) && header[0] != 0) {
                String name = field(header, 0, 100);
                // POSIX ustar keeps the start of a long path apart ("ustar\0"; GNU's "ustar " does not)
                if (field(header, 257, 6).equals("ustar") && header[262] == 0 && header[345] != 0) {
                    // The ustar prefix and the name are joined with '/' to form the full entry
                    // path.
                    name = field(header, 345, 155) + "/" + name;
                }
                String sizeField = field(header, 124, 12).trim();
                // The size field is octal text: "00000001750" parses to 1000 bytes. A size that
                // cannot be parsed throws NumberFormatException, and the method then returns
                // false.
                long size = sizeField.isEmpty() ? 0 : Long.parseLong(sizeField, 8);
                // A name containing ".." stops the unpacking and returns false; entries already
                // written stay on disk.
                if (name.contains("..")) {
                    return false;
                }
                File out = new File(destDir, name);
                // Typeflag '5' marks a directory; every other type is written as a file of size
                // bytes.
                if (header[156] == '5') {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    OutputStream os = new FileOutputStream(out);
                    try {
                        copy(in, os, size);
                    } finally {
                        os.close();
                    }
                }
                // Entry data is padded to a multiple of 512. Size 1000 leaves 1000 % 512 = 488, so
                // 24 bytes are skipped; the outer % 512 skips 0 when the size is already a
                // multiple.
                skip(in, (512 - size % 512) % 512);
                entries++;
            }
            // An archive with no entries counts as a failure.
            return entries > 0;
        } catch (IOException | NumberFormatException e) {
            VLog.e("CommonUtil", "untar " + tarPath, e);
            return false;
        } finally {
            IoUtils.closeSilently(in);
            // The delete runs in finally after the stream is closed, so it happens on failure as
            // well as on success.
            if (deleteSrc) {
                new File(tarPath).delete();
            }
        }
    }

    /** Unpacks a tar.gz the camera sent (unTar reads either form). */
    public static boolean doUnTarGz(CameraDevice device, String tarGzPath, String destDir, boolean deleteSrc) {
        return unTar(tarGzPath, destDir, deleteSrc);
    }

    private static String field(byte[] header, int from, int length) {
        int end = from;
        // A header field ends at its first 0 byte or fills its full width, so the scan stops at
        // whichever comes first.
        while (end < from + length && header[end] != 0) {
            end++;
        }
        return new String(header, from, end - from, StandardCharsets.UTF_8);
    }

    private static boolean readFully(InputStream in, byte[] buf) throws IOException {
        int got = 0;
        // read may return fewer bytes than asked, hence the loop; if the stream ends before buf is
        // full, the method returns false.
        while (got < buf.length) {
            int n = in.read(buf, got, buf.length - got);
            if (n < 0) {
                return false;
            }
            got += n;
        }
        return true;
    }

    private static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buf = new byte[8192];
        while (size > 0) {
            // Reads at most the bytes the entry still has, so the next header is not consumed; if
            // the stream ends first, it throws.
            int n = in.read(buf, 0, (int) Math.min(buf.length, size));
            if (n < 0) {
                throw new IOException("tar entry cut short");
            }
            out.write(buf, 0, n);
            size -= n;
        }
    }

    private static void skip(InputStream in, long n) throws IOException {
        // Skipping reuses copy with a buffer that is thrown away, so a short stream throws here
        // too.
        copy(in, new ByteArrayOutputStream(), n);
    }
}
