/*
 * Helpers for the log lines: the timestamp that starts each line, byte counts made readable, and
 * the size of an object's serialized form.
 */
package fenrolio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SanchoUtility {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    /** 1536 gives "1.5 KB" */
    public static String formatNumber(long bytes) {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("0.##").format(value) + " " + UNITS[unit];
    }

    public static long sizeOfSerialized(Serializable object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return bytes.size();
    }
}
