package app.mail.ui;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Displayable;

import main.CYahooMailClient;

import org.microemu.app.Headless;

/** Starts the MIDlet once per JVM in MicroEmulator's Headless host, and waits for its screens. */
final class Emulator {
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        System.setProperty("java.awt.headless", "true");
        File jad = File.createTempFile("mail", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Mail,,main.CYahooMailClient\nMIDlet-Name: Mail\nMIDlet-Vendor: app.mail\n"
                + "MIDlet-Version: 1.0\nMail-Server: http://localhost:8025/\n");
        w.close();
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                jad.getPath(), "--impl", "org.microemu.cldc.file.FileSystem", "main.CYahooMailClient" });
    }

    /** The current screen once it is of the given kind; fails after ten seconds. */
    static Displayable waitFor(Class kind) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Displayable d = CYahooMailClient.display == null ? null : CYahooMailClient.display.getCurrent();
            if (kind.isInstance(d)) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + kind.getName() + " shown; current is "
                + (CYahooMailClient.display == null ? null : CYahooMailClient.display.getCurrent()));
    }
}
