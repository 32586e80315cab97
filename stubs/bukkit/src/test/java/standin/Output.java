package standin;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/** Captures what the stand-in hosts print, so a test can wait for a line. */
public final class Output {

    private static final ByteArrayOutputStream CAPTURED = new ByteArrayOutputStream();
    private static int mark;

    static {
        try {
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    synchronized (CAPTURED) {
                        CAPTURED.write(b);
                    }
                }
            }, true, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private Output() {
    }

    private static String text() {
        synchronized (CAPTURED) {
            return new String(CAPTURED.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Later calls of await look only at what is printed from now on; returns where that is. */
    public static int mark() {
        mark = text().length();
        return mark;
    }

    public static String await(String expected) throws InterruptedException {
        return await(mark, expected);
    }

    /** Waits up to 15 s for the text after a mark; returns what was printed from the mark to it. */
    public static String await(int from, String expected) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            String text = text().substring(from);
            int at = text.indexOf(expected);
            if (at >= 0) {
                return text.substring(0, at + expected.length());
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not printed: " + expected + "\n--- printed since the mark:\n" + text().substring(from));
    }
}
