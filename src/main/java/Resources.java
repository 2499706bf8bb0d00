import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;

/**
 * Resources — the game's strings in each language (/text/<code>.txt, one text per line, line n
 * holding id n - 1), its images (/res/<id>.png) and its music (/res/<id>.mid).
 */
final class Resources {
    /** Language names as the start-up list shows them. */
    private static final String[] languageNames = {"English", "Deutsch"};
    /** Locale of each language, compared with the device locale. */
    private static final String[] locales = {"en-GB", "de-DE"};
    private static final String[] files = {"en", "de"};
    private static String[] strings;

    /** Loads the language of setting 2, or the first one before a language is chosen. */
    static final void load() {
        selectLevel(getSavedLevel() == -1 ? 0 : getSavedLevel());
    }

    static final void release() {
        strings = null;
    }

    /** Silences the music while a loader runs. */
    static final void stop() {
        GameMIDlet.getInstance().musicPlayer.stopAll();
    }

    static final String[] getLevelNames() {
        return languageNames;
    }

    static final String[] getSaveNames() {
        return locales;
    }

    /** The language chosen earlier (setting 2), or -1 when none has been chosen. */
    static final int getSavedLevel() {
        return AppConfig.getSetting(2);
    }

    static final void selectLevel(int language) {
        String[] table = new String[216];
        try {
            InputStreamReader in = new InputStreamReader(open("/text/" + files[language] + ".txt"), "UTF-8");
            StringBuffer line = new StringBuffer();
            int id = 0, c;
            while ((c = in.read()) != -1 && id < table.length) {
                if (c == '\n') {
                    table[id++] = line.toString();
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {}
        strings = table;
    }

    static final String getString(int id) {
        return strings[id] == null ? "" : strings[id];
    }

    /** Text id with each {n} replaced by args[n]. */
    static final String getFormatted(int id, String[] args) {
        String text = getString(id);
        StringBuffer out = new StringBuffer();
        int start = 0, open;
        while ((open = text.indexOf('{', start)) != -1 && open + 2 < text.length() && text.charAt(open + 2) == '}') {
            out.append(text.substring(start, open));
            out.append(args[text.charAt(open + 1) - '0']);
            start = open + 3;
        }
        out.append(text.substring(start));
        return out.toString();
    }

    /** Image id, or null for -1 and missing images. */
    static final Image getImage(int id) {
        if (id == -1) return null;
        try {
            return Image.createImage("/res/" + id + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    static final byte[] getBytes(int id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = open("/res/" + id + ".mid");
            byte[] buffer = new byte[512];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            in.close();
        } catch (Exception e) {}
        return out.toByteArray();
    }

    private static InputStream open(String name) {
        return Resources.class.getResourceAsStream(name);
    }
}
