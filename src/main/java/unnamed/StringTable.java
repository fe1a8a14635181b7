/*
 * Loads both string tables once, when the class is first used, by reading each data file into a
 * byte buffer and splitting it into entries that text and label then index. The page counts are
 * derived from fixed entry offsets, so they depend on the files' layout.
 */
package unnamed;

import java.util.Vector;

/**
 * The two string tables, read from the data files GameCanvas.dataFiles names: /D/f1 holds the menu
 * and page strings (text), /D/f2 the in-game strings (label). One entry per line, a line break
 * inside an entry written as \n.
 */
public class StringTable {

    public static String[] texts = read(GameCanvas.dataFiles[0]);
    public static String[] labels = read(GameCanvas.dataFiles[1]);
    // Rules pages of 10 entries from text(25), up to the help pages at text(85).
    public static int rulesPages = (85 - 25) / 10;
    // Credits pages of 11 entries from text(215).
    public static int creditsPages = (texts.length - 215) / 11;

    public static String label(int i) {
        return labels[i];
    }

    public static String text(int i) {
        return texts[i];
    }

    public static String[] read(String name) {
        // Only the first 16000 bytes can be read, and each byte is cast to one char, so multi-byte
        // characters are not decoded.
        byte[] buffer = new byte[16000];
        int length = GameCanvas.instance.readResource(name, buffer);
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < length; i++) {
            char ch = (char) buffer[i];
            // The two-character escape becomes a real line break and both bytes are consumed; a
            // lone backslash is kept as text.
            if (ch == '\\' && i + 1 < length && buffer[i + 1] == 'n') {
                line.append('\n');
                i++;
            } else if (ch == '\n') {
                // Only a line feed closes an entry; carriage returns are dropped, so either line
                // ending gives the same table.
                lines.addElement(line.toString());
                line = new StringBuffer();
            } else if (ch != '\r') {
                line.append(ch);
            }
        }
        String[] table = new String[lines.size()];
        lines.copyInto(table);
        return table;
    }
}
