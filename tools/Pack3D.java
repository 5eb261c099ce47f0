import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the 3D game's framework data into 001_part/src/main/resources: the menu script "m", the
 * languages "l0" (English) and "l1" (German), the pack "r0" with blank placeholder images (the HUD
 * digit strip 8 and the countdown strip 9 carry readable glyphs), and the silent MIDI sounds
 * 20-24. Run from the repository root: java tools/Pack3D.java
 */
public class Pack3D {
    static final String OUT = "001_part/src/main/resources/";

    // text id, English, German
    static final Object[][] TEXTS = {
        {0, "Main menu", "Hauptmenü"},
        {1, "Continue", "Weiter"},
        {2, "New game", "Neues Spiel"},
        {3, "High scores", "Bestenliste"},
        {4, "Options", "Optionen"},
        {5, "Help", "Hilfe"},
        {6, "More games", "Mehr Spiele"},
        {7, "Exit", "Beenden"},
        {8, "Sound", "Ton"},
        {9, "On", "An"},
        {10, "Off", "Aus"},
        {11, "Language", "Sprache"},
        {12, "Player name", "Spielername"},
        {13, "Ride down the slope before the time runs out.\\nSteer with 4 and 6 or left and right. "
            + "Press 5 or fire to jump.\\nCoins raise your score, power-ups fill your meters. "
            + "On a rail, keep your balance with left and right.\\nMenu or a pause ends a run; "
            + "Continue starts it again from the beginning.",
            "Fahre den Hang hinab, bevor die Zeit abläuft.\\nLenke mit 4 und 6 oder links und rechts. "
            + "Springe mit 5 oder Feuer.\\nMünzen erhöhen die Punkte, Extras füllen die Anzeigen. "
            + "Auf einer Stange hältst du mit links und rechts die Balance.\\nMenü oder eine Pause "
            + "beendet eine Fahrt; Weiter startet sie von vorn."},
        {14, "Back", "Zurück"},
        {19, "Ready for a run? Coins and power-ups build combos; ride until the time is up.",
            "Bereit für eine Fahrt? Münzen und Extras bauen Kombos auf; fahre, bis die Zeit um ist."},
        {69, "Select", "Auswählen"},
        {70, "OK", "OK"},
        {71, "Menu", "Menü"},
        {73, "Yes", "Ja"},
        {74, "No", "Nein"},
        {75, "Enable sound?", "Ton einschalten?"},
        {91, "Please confirm", "Bitte bestätigen"},
        {92, "Get more games from our site?", "Mehr Spiele von unserer Seite laden?"},
        {93, "Time is up! Well ridden.", "Die Zeit ist um! Gut gefahren."},
        {94, "Start a new run? A run in progress is lost.", "Neue Fahrt starten? Eine laufende Fahrt geht verloren."},
        {123, "You are number %U!", "Du bist Nummer %U!"},
        {124, "Not in the top ", "Nicht unter den besten "},
        {127, "Rank", "Rang"},
        {128, "High scores", "Bestenliste"},
        {130, "Enter your name", "Name eingeben"},
        {133, "Goodbye!", "Auf Wiedersehen!"},
        {134, "Clear", "Löschen"},
        {135, "High scores", "Bestenliste"},
    };

    public static void main(String[] args) throws IOException {
        // The last argument is the TEXTS column: 1 for English, 2 for German.
        language("l0", "en-GB", "English", 1);
        language("l1", "de-DE", "Deutsch", 2);
        write("m", menu());
        byte[] sound = silentMidi();
        for (int n = 20; n <= 24; n++) {
            write("" + n, sound);
        }
        // r0 goes last because pack() records the sizes of files 20-31 that exist by then,
        // including the sounds 20-24 written just above.
        write("r0", pack());
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(OUT + name)) {
            out.write(data);
        }
    }

    /** UTF locale (5 chars), UTF name, 136 absolute string offsets, then the strings in id order. */
    static void language(String file, String locale, String name, int column) throws IOException {
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        DataOutputStream s = new DataOutputStream(strings);
        // Ids missing from TEXTS still get an entry, so all 136 offsets stay in id order. When
        // several rows share an id, the last one wins, and ids of 136 or more are never looked up.
        int[] offsets = new int[136];
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head);
        h.writeUTF(locale);
        h.writeUTF(name);
        // Offsets count from the file start. writeUTF adds a 2-byte length, so for l0 the head is
        // 7 + 9 = 16 bytes and the first string sits at 16 + 544 = 560.
        int base = head.size() + 136 * 4;
        for (int id = 0; id < 136; id++) {
            offsets[id] = base + strings.size();
            String text = "";
            for (Object[] t : TEXTS) {
                if ((Integer) t[0] == id) {
                    text = (String) t[column];
                }
            }
            // Text 13 holds a backslash and an n where a line break goes; no newline character is
            // stored.
            s.writeUTF(text);
        }
        for (int id = 0; id < 136; id++) {
            h.writeInt(offsets[id]);
        }
        h.write(strings.toByteArray());
        write(file, head.toByteArray());
    }

    // menu records are written as bytes; W(n) marks a 16-bit value, I(n) a 32-bit one
    static final int SCREENS = 16;

    static byte[] menu() throws IOException {
        Object[][] records = new Object[SCREENS + 1][];
        int sel = 4, back = 2, exit = 7;
        // 1: main list. Items: id, hasState, label, icon, next, flags, [options], params
        records[1] = new Object[] {0, 1, 1, 0, W(0), I(-1), 0, 2, W(69), sel, W(7), exit,
            7, 0, 8,
            6, 1, W(1), I(-1), 4, 33, 0, 2, 7, 1,
            0, 0, W(2), I(-1), 8, 33, 0, 4, 7, 0, 9, 3,
            0, 0, W(3), I(-1), 6, 33, 0, 2, 8, 1,
            0, 0, W(4), I(-1), 2, 1, 0, 0,
            0, 0, W(5), I(-1), 3, 1, 0, 0,
            0, 0, W(6), I(-1), 9, 1, 0, 0,
            0, 0, W(7), I(-1), 10, 1, 0, 0};
        // 2: options: sound on/off (int value 3), language (hidden by counter 2), player name
        records[2] = new Object[] {0, 1, 1, 0, W(4), I(-1), 0, 2, W(69), sel, W(14), back,
            3, 2, 0,
            0, 0, W(8), I(-1), 2, 4, 2, 3, W(9), W(10), 0,
            2, 1, W(11), I(-1), 14, 1, 0, 0,
            0, 0, W(12), I(-1), 7, 1, 0, 0};
        records[3] = new Object[] {2, 1, 1, 0, W(13)};
        records[4] = new Object[] {4, 1, 1};
        records[5] = new Object[] {4, 1, 1};
        records[6] = new Object[] {5, 1, 1};
        // 7: name entry into string 0, multi-tap letters; OK goes to next
        records[7] = new Object[] {3, 2, 2, 0, W(130), I(-1), 0, 2, W(70), sel, W(14), back,
            0, 0, 1, 0};
        records[8] = new Object[] {4, 4, 1};
        records[9] = new Object[] {4, 5, 1};
        records[10] = new Object[] {4, 5, 1};
        records[14] = new Object[] {0, 2, 2, 0, W(11), I(-1), 0, 2, W(69), sel, W(14), back};

        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head);
        int[] styles = {0xFFFFFF, 0x1E3C78, 0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, 0xFFFFFF, 0x000000, 0xFFFFFF};
        for (int style : styles) {
            h.writeInt(style);
        }
        h.writeShort(0);
        // Multi-tap letters for keys 0-9, each written as a length byte followed by ASCII
        // characters.
        String[] keys = {" 0", ".,!?1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        for (String k : keys) {
            h.writeByte(k.length());
            h.writeBytes(k);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] at = new int[SCREENS + 1];
        for (int k = 1; k <= SCREENS; k++) {
            // screens the code never opens share the main list's record
            at[k] = records[k] == null ? at[1] : body.size();
            if (records[k] != null) {
                for (Object v : records[k]) {
                    if (v instanceof int[]) {
                        int[] wide = (int[]) v;
                        for (int b = wide[0] - 1; b >= 0; b--) {
                            body.write(wide[1] >> (8 * b));
                        }
                    } else {
                        body.write((Integer) v);
                    }
                }
            }
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(all);
        a.writeByte(SCREENS);
        // Absolute start of the body: the count byte, 16 two-byte entries and the 89-byte head (36
        // bytes of styles, the short, 51 bytes of key tables), so 122.
        int records0 = 1 + 2 * SCREENS + head.size();
        // Example: screen 1's record starts at 122, and its entry at bytes 1-2 holds 122 - 3 =
        // 119.
        for (int k = 1; k <= SCREENS; k++) {
            // screen k's entry sits at byte 2k-1 and counts from the byte after it
            a.writeShort(records0 + at[k] - (2 * k + 1));
        }
        a.write(head.toByteArray());
        a.write(body.toByteArray());
        return all.toByteArray();
    }

    static int[] W(int v) {
        return new int[] {2, v};
    }

    static int[] I(int v) {
        return new int[] {4, v};
    }

    /** One track holding a one-beat rest. */
    static byte[] silentMidi() {
        // Format 0, one track, 96 ticks per quarter note. The 4-byte track is a delta of 96 ticks
        // followed by the end-of-track event FF 2F 00.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};
    }

    // 5x7 glyphs, one string of 7 rows of 5 bits each
    static final String[] GLYPHS = {
        "01110100011001110101110011000101110", "00100011000010000100001000010001110",
        "01110100010000100010001000100011111", "11111000100010000010000011000101110",
        "00010001100101010010111110001000010", "11111100001111000001000011000101110",
        "00110010001000011110100011000101110", "11111000010001000100010000100001000",
        "01110100011000101110100011000101110", "01110100011000101111000010001001100",
        "01110100011000010111100011000101111", "01110100011000110001100011000101110"};

    static byte[] pack() throws IOException {
        BufferedImage[] images = new BufferedImage[20];
        // Each row is index, width, height. Slots not listed stay null and pack as zero-length
        // entries.
        int[][] sizes = {{0, 32, 32}, {2, 96, 24}, {4, 128, 64}, {5, 176, 176}, {6, 176, 48},
            {7, 128, 16}, {10, 4, 6}, {18, 128, 24}, {19, 16, 16}};
        for (int[] s : sizes) {
            images[s[0]] = new BufferedImage(s[1], s[2], BufferedImage.TYPE_INT_ARGB);
        }
        // 7: the horizon tile is opaque snow, as the 3D scene (drawn by the stand-in as nothing)
        // would otherwise leave its band uncleared
        for (int p = 0; p < 128 * 16; p++) {
            images[7].setRGB(p % 128, p / 128, 0xFFFDFDFD);
        }
        // 10: the rail balance marker, dark so it shows on the bar
        for (int p = 0; p < 4 * 6; p++) {
            images[10].setRGB(p % 4, p / 4, 0xFF000000);
        }
        // 8: digits 0-9, 5x7 cells at x = digit * 5
        images[8] = new BufferedImage(50, 7, BufferedImage.TYPE_INT_ARGB);
        for (int d = 0; d < 10; d++) {
            glyph(images[8], d, d * 5, 0, 1);
        }
        // 9: countdown frames "1", "2", "3" (21 px each; second 1 shows frame 2) and "GO" (49 px from x = 63)
        images[9] = new BufferedImage(112, 18, BufferedImage.TYPE_INT_ARGB);
        // At scale 2 a glyph is 10x14 pixels. Each 21-pixel frame puts its glyph 5 in (5 + 10 +
        // 6), and y 2 leaves 2 rows above and below in 18. GO's glyphs at 75 and 89 leave 12
        // pixels on either side within 63..111.
        glyph(images[9], 1, 5, 2, 2);
        glyph(images[9], 2, 26, 2, 2);
        glyph(images[9], 3, 47, 2, 2);
        glyph(images[9], 10, 75, 2, 2);
        glyph(images[9], 11, 89, 2, 2);
        for (int p = 0; p < 112 * 18; p++) { // dark, as it is drawn over the snow
            // Keeps only alpha: glyph pixels become opaque black, and the rest stays fully
            // transparent.
            images[9].setRGB(p % 112, p / 112, images[9].getRGB(p % 112, p / 112) & 0xFF000000);
        }

        byte[][] data = new byte[20][];
        for (int n = 0; n < 20; n++) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (images[n] != null) {
                ImageIO.write(images[n], "png", png);
            }
            data[n] = png.toByteArray();
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(all);
        // The header is 33 ints: 20 image offsets, 12 keyed entries for files 20-31 and one final
        // length, so image data starts at byte 132.
        int offset = 33 * 4;
        for (int n = 0; n < 20; n++) {
            // an empty slot repeats the next offset
            a.writeInt(offset);
            offset += data[n].length;
        }
        for (int n = 20; n < 32; n++) {
            // keyed files hold minus their size (1 for a file not written yet)
            File f = new File(OUT + n);
            a.writeInt(f.exists() ? (int) -f.length() : -1);
        }
        // The offsets give only where each image starts, so image 19's length closes the last
        // entry.
        a.writeInt(data[19].length);
        for (byte[] d : data) {
            a.write(d);
        }
        return all.toByteArray();
    }

    static void glyph(BufferedImage image, int g, int x, int y, int scale) {
        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                // Each glyph string needs 35 characters, row by row. Each set bit fills a scale x
                // scale block in white.
                if (GLYPHS[g].charAt(row * 5 + col) == '1') {
                    for (int i = 0; i < scale * scale; i++) {
                        image.setRGB(x + col * scale + i % scale, y + row * scale + i / scale, 0xFFFFFFFF);
                    }
                }
            }
        }
    }
}
