// String tables. Tables 0 (menu labels) and 1 (game texts) are English; the same two tables for
// French, German, Italian and Spanish are loaded as 4/5, 6/7, 8/9 and 10/11, and get picks them
// by Language.language. Table 3 holds the current level's texts, already in its language.
public final class Strings {
    private static String[][] tables = new String[12][];

    // ends holds one u16 little-endian end offset per string; text the Latin-1 bytes of all strings.
    public static void load( int table, byte[] ends, byte[] text ) {
        // A null ends loads an empty table, so every id in it falls back in get.
        int n = ends == null ? 0 : ends.length / 2;
        String[] strings = new String[n];
        int start = 0;
        for ( int i = 0; i < n; i++ ) {
            // Each string runs from the previous end. Bytes 0x10, 0x01 give an end of 16 | 1 << 8
            // = 272.
            int end = ends[2 * i] & 0xff | ( ends[2 * i + 1] & 0xff ) << 8;
            char[] c = new char[end - start];
            for ( int j = 0; j < c.length; j++ ) {
                c[j] = (char) ( text[start + j] & 0xff );
            }
            strings[i] = new String( c );
            start = end;
        }
        tables[table] = strings;
    }

    // Never null: a missing table or id gives "".
    public static String get( int table, int id ) {
        if ( table <= 1 && Language.language > 0 ) {
            // Only tables 0 and 1 are redirected. For German (2), table 0 becomes 2 + 4 + 0 = 6
            // and table 1 becomes 7.
            table = 2 + 2 * Language.language + table;
        }
        String[] strings = tables[table];
        if ( strings == null || id < 0 || id >= strings.length ) {
            return "";
        }
        return strings[id];
    }

    /**
     * While another language is set, releasing table 0 or 1 affects only the English texts, since
     * get redirects those.
     */
    public static void release( int table ) {
        tables[table] = null;
    }
}
