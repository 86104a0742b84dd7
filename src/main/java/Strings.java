/*
 * Loads one language's block of UTF strings from the bundled "/mfsd" resource into a fixed table
 * and hands them out by index. init() must run first to allocate the 205 slots. load() then reads
 * the entry count, skips to the block at offsets[GameCanvas.language] and passes each string
 * through expandTokens. A language change takes effect only after load() runs again.
 */
import java.io.DataInputStream;

public final class Strings
{
    /**
     * Token rows: element 0 is the token and the rest is its replacement text.
     */
    private static final String[][] replacements;
    /**
     * Starting byte of each language's block in the resource, indexed by GameCanvas.language.
     */
    private static final int[] offsets;
    private static int count;
    private static String[] strings;
    
    public static final void init() {
        Strings.strings = new String[205];
        Strings.count = 0;
    }
    
    /**
     * Replaces every occurrence of each token in place. An empty input becomes a single space
     * first.
     */
    private static final String expandTokens(final String s) {
        final StringBuffer buffer = new StringBuffer(s);
        if (buffer.length() == 0) {
            buffer.append(" ");
        }
        // Walks the rows from last to first so longer tokens such as @UL, @DR, @SA and @LB are
        // replaced before their prefixes @U, @D, @S and @L could split them.
        for (int i = Strings.replacements.length - 1; i >= 0; --i) {
            int n = 0;
            int index;
            while ((index = buffer.toString().indexOf(Strings.replacements[i][0], n)) >= 0) {
                buffer.delete(index, index + Strings.replacements[i][0].length());
                // Rows with more than two entries hold one text per language, picked at 1 +
                // GameCanvas.language. Two-entry rows use the same text for every language.
                if (Strings.replacements[i].length > 2) {
                    buffer.insert(index, Strings.replacements[i][1 + GameCanvas.language]);
                }
                else {
                    buffer.insert(index, Strings.replacements[i][1]);
                }
                // Resumes the search just past the start of the inserted text.
                n = index + 1;
            }
        }
        return buffer.toString();
    }
    
    public static final void load() {
        for (int i = Strings.count - 1; i >= 0; --i) {
            Strings.strings[i] = null;
        }
        Strings.count = 0;
        System.gc();
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("/mfsd"));
            Strings.count = dataInputStream.readShort();
            // skip ahead to the block of the current language
            int n = Strings.offsets[GameCanvas.language] - 2;
            // readShort already consumed two bytes, hence the -2 above. skip() may move fewer
            // bytes than asked, so the loop repeats until the remainder reaches zero.
            while ((n = (int)(n - dataInputStream.skip(n))) > 0) {}
            // Caps the count at the table size allocated in init().
            if (Strings.count > 205) {
                Strings.count = 205;
            }
            for (int j = 0; j < Strings.count; ++j) {
                Strings.strings[j] = expandTokens(dataInputStream.readUTF());
            }
        }
        catch (Exception ex) {
            // A read failure stops loading quietly. Entries already read stay in place, and the
            // finally block still closes the stream.
            return;
        }
        finally {
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                }
                catch (Exception ex2) {}
                dataInputStream = null;
            }
        }
    }
    
    /**
     * n must be below 205, or the array access throws.
     */
    public static final String get(final int n) {
        return Strings.strings[n];
    }
    
    static {
        replacements = new String[][] { { "@F", "5" }, { "@S", "5" }, { "@U", "2" }, { "@D", "8" }, { "@L", "4" }, { "@R", "6" }, { "@UL", "1" }, { "@UR", "3" }, { "@DL", "7" }, { "@DR", "9" }, { "@SA", "*" }, { "@LB", "0" }, { "@V", "v." + GameMidlet.version }, { "@C", "\u00a9" } };
        offsets = new int[] { 2, 3094, 6539, 9921, 13405 };
    }
}
