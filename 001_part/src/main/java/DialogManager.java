/*
 * Every open call runs start, which picks the colours, clears the text, items, page and scroll,
 * and marks the layout dirty. setText and setItem mark it dirty too. layout runs from paint,
 * isLastPage and scroll: it wraps the text or measures the list rows, sizes an auto-height box and
 * works out how many lines fit a page. All state is static, so opening a dialog replaces the last
 * one. setCounts must run before any open, because start indexes its table, and setItem only works
 * after openList.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one on-screen dialog: a panel with icon and title, a list that highlights
 * GameState.selection, or a text box; text is word-wrapped and paged to the box height, and the
 * two characters backslash and n break a line. Style s takes its border, fill and text colours
 * from entries 3s..3s+2 of the setCounts table; a palette entry other than -1 replaces one. Width
 * -1 means the screen width less 8 px a side, height -1 fits the content, centred. The text-box
 * form saves its arguments, text and page, so opening it again with them restores the box.
 */
public final class DialogManager {
    /**
     * ready and the five fields after it are the text box's saved arguments; ready turns true the
     * first time the text box opens.
     */
    public static boolean ready = false;
    public static int posX;
    public static int posY;
    public static int sizeW;
    public static int sizeH;
    public static int colorFg;
    public static int colorBg;
    public static int[] fontIndex;
    /**
     * scroll keeps this equal to the text box's page and setText sets it to 0. Reopening starts at
     * page 0, so a caller returns to the saved page with scroll(pageIndex).
     */
    public static int pageIndex = 0;
    /**
     * Style s reads entries 3s to 3s+2, so this default of nine zeros covers styles 0 to 2.
     */
    private static int[] counts = new int[9];
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static boolean open = false;
    private static boolean textBox = false;
    /**
     * paint and isLastPage lay out again only while this is set.
     */
    private static boolean dirty = false;
    private static boolean autoHeight = false;
    private static Image icon;
    private static String title;
    /**
     * paint uses these as border, fill and text colours, in that order.
     */
    private static int[] colors = new int[3];
    private static int x;
    private static int y;
    private static int w;
    private static int h;
    private static String text;
    /**
     * Only setText, while the text box is open, changes this, so the text survives other dialogs
     * opening in between.
     */
    private static String boxText;
    private static String[] lines = new String[0];
    private static int page;
    /**
     * Starts at 1 so pageCount never divides by zero before the first layout. After a layout it is
     * at least 1, because bodyHeight is never below one font line.
     */
    private static int pageLines = 1;
    private static int bodyY;
    private static int rowHeight;
    /**
     * Index of the first list row shown.
     */
    private static int top;
    /**
     * A non-null value is what makes paint, layout and scroll treat the dialog as a list.
     */
    private static Image[] itemIcons = null;
    private static String[] itemLabels;
    private static int[] itemStates;

    /**
     * The array itself is kept. Its entries are read only when a dialog opens, so later changes to
     * them apply to dialogs opened after that.
     */
    public static void setCounts(int[] styleTable) {
        counts = styleTable;
    }

    /** A panel: icon and title (-1 none, -2 the icon alone) over the text. */
    public static void openDialog(Image image, int titleId, int style, int px, int py, int pw, int ph, String body) {
        DialogManager.start(image, titleId, style, px, py, pw, ph, null);
        // Set after start, because start clears text.
        text = body;
    }

    public static void openList(int count, Image image, int titleId, int style, int px, int py, int pw, int ph, String extra) {
        DialogManager.start(image, titleId, style, px, py, pw, ph, null);
        // Set after start, which nulls itemIcons. Rows that setItem has not filled draw nothing
        // but can still be highlighted.
        itemIcons = new Image[count];
        itemLabels = new String[count];
        itemStates = new int[count];
    }

    /** The text box; alpha is kept with the other arguments but not drawn. */
    public static void openDialog(int px, int py, int pw, int ph, int alpha, int style, int[] palette) {
        posX = px;
        posY = py;
        sizeW = pw;
        sizeH = ph;
        colorFg = alpha;
        colorBg = style;
        fontIndex = palette;
        ready = true;
        // The palette passes to start only from this form, and textBox is set after it because
        // start clears the flag.
        DialogManager.start(null, -1, style, px, py, pw, ph, palette);
        textBox = true;
        // This is null the first time; after that it is whatever setText saved.
        text = boxText;
    }

    private static void start(Image image, int titleId, int style, int px, int py, int pw, int ph, int[] palette) {
        icon = image;
        // Any negative id, -1 or -2, leaves no title.
        title = titleId >= 0 ? ResourceLoader.getText(titleId) : null;
        for (int n = 0; n < 3; ++n) {
            // Example: style 1 with palette {-1, 0xFF0000, -1} takes border and text from
            // counts[3] and counts[5], and the fill is 0xFF0000.
            colors[n] = palette != null && palette[n] != -1 ? palette[n] : counts[style * 3 + n];
        }
        x = px;
        y = py;
        w = pw;
        h = ph;
        // On a 176 px screen, width -1 gives x 8 and w 160. A height of -1 waits for layout, which
        // needs the content to size it.
        if (w == -1) {
            x = 8;
            w = GameMIDlet.screenWidth - 16;
        }
        autoHeight = h == -1;
        itemIcons = null;
        textBox = false;
        text = null;
        page = 0;
        top = 0;
        open = true;
        dirty = true;
    }

    public static void setItem(int index, Image image, String label, int state) {
        // An item set again without an icon keeps the one it had.
        if (image != null) {
            // index must be below the count given to openList.
            itemIcons[index] = image;
        }
        itemLabels[index] = label;
        itemStates[index] = state;
        dirty = true;
    }

    public static void setText(String string) {
        text = string;
        // Only the text box saves its text and resets the saved page.
        if (textBox) {
            boxText = string;
            pageIndex = 0;
        }
        page = 0;
        dirty = true;
    }

    public static void close() {
        open = false;
    }

    /** 0 lays the dialog out again; otherwise lists follow the selection and text moves n pages. */
    public static void scroll(int n) {
        // This lays out every time, so scroll(0) picks up a new size or new content.
        DialogManager.layout();
        if (itemIcons != null) {
            // Example: with 4 rows visible, top 0 and selection 5, top becomes 2 and rows 2 to 5
            // show.
            int rows = DialogManager.bodyHeight() / rowHeight;
            if (GameState.selection < top) {
                top = GameState.selection;
            } else if (GameState.selection >= top + rows) {
                top = GameState.selection - rows + 1;
            }
        } else {
            // The page is clamped to the range from 0 to pageCount - 1. With 3 lines at 2 per page
            // there are 2 pages, so scroll(5) from page 0 stops at page 1.
            page = Math.max(0, Math.min(page + n, DialogManager.pageCount() - 1));
            if (textBox) {
                pageIndex = page;
            }
        }
    }

    public static boolean isOpen() {
        return open;
    }

    public static boolean isLastPage() {
        if (dirty) {
            // The layout comes first, so text that was just set is counted.
            DialogManager.layout();
        }
        return page >= DialogManager.pageCount() - 1;
    }

    public static void paint(Graphics g) {
        if (!open) {
            return;
        }
        if (dirty) {
            DialogManager.layout();
        }
        // The clip is reset so a clip left by earlier drawing cannot cut the panel.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        g.setColor(colors[1]);
        g.fillRect(x, y, w, h);
        g.setColor(colors[0]);
        g.drawRect(x, y, w - 1, h - 1);
        // The title and icon stack the same way layout adds them to its header, so the body starts
        // below both.
        int cy = y + 4;
        if (title != null) {
            g.setFont(titleFont);
            g.setColor(colors[2]);
            g.drawString(title, x + w / 2, cy, Graphics.TOP | Graphics.HCENTER);
            cy += titleFont.getHeight() + 4;
        }
        if (icon != null) {
            g.drawImage(icon, x + w / 2, cy, Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(font);
        boolean more;
        if (itemIcons != null) {
            int rows = DialogManager.bodyHeight() / rowHeight;
            for (int n = top; n < top + rows && n < itemLabels.length; ++n) {
                int ry = bodyY + (n - top) * rowHeight;
                int color = colors[2];
                if (n == GameState.selection) {
                    g.setColor(colors[2]);
                    g.fillRect(x + 2, ry, w - 4, rowHeight);
                    color = colors[1];
                }
                // A locked item (state 2) is drawn halfway between the text and fill colours.
                g.setColor(itemStates[n] == 2 ? (color >> 1 & 0x7F7F7F) + (colors[1] >> 1 & 0x7F7F7F) : color);
                int tx = x + 4;
                if (itemIcons[n] != null) {
                    g.drawImage(itemIcons[n], tx, ry + 1, Graphics.TOP | Graphics.LEFT);
                    tx += itemIcons[n].getWidth() + 2;
                }
                if (itemLabels[n] != null) {
                    g.drawString(itemLabels[n], tx, ry + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
            more = top + rows < itemLabels.length;
        } else {
            g.setColor(colors[2]);
            for (int n = 0; n < pageLines && page * pageLines + n < lines.length; ++n) {
                g.drawString(lines[page * pageLines + n], x + 4, bodyY + n * font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
            more = page < DialogManager.pageCount() - 1;
        }
        g.setColor(colors[2]);
        if (more) {
            // A down arrow in the bottom-right corner means there is more below.
            g.fillTriangle(x + w - 11, y + h - 8, x + w - 3, y + h - 8, x + w - 7, y + h - 4);
        }
        if (top > 0 || page > 0) {
            // An up arrow at the top of the body means the list or text is scrolled.
            g.fillTriangle(x + w - 11, bodyY + 4, x + w - 3, bodyY + 4, x + w - 7, bodyY);
        }
    }

    private static int pageCount() {
        // This is a ceiling division with at least one page, so empty text still counts as one
        // page. Example: 3 lines at 2 per page gives (3+1)/2 = 2.
        return Math.max(1, (lines.length + pageLines - 1) / pageLines);
    }

    private static int bodyHeight() {
        // This is the space from bodyY to 4 px above the bottom, but never less than one row when
        // the header fills the box.
        return Math.max(rowHeight, y + h - 4 - bodyY);
    }

    private static void layout() {
        dirty = false;
        int header = 4;
        if (title != null) {
            header += titleFont.getHeight() + 4;
        }
        if (icon != null) {
            header += icon.getHeight() + 4;
        }
        int content;
        if (itemIcons != null) {
            // A row is the font height or the tallest icon, plus 2 px.
            rowHeight = font.getHeight() + 2;
            for (int n = 0; n < itemIcons.length; ++n) {
                if (itemIcons[n] != null) {
                    rowHeight = Math.max(rowHeight, itemIcons[n].getHeight() + 2);
                }
            }
            content = itemLabels.length * rowHeight;
        } else {
            // The width is the box less 4 px padding on each side.
            lines = DialogManager.wrap(text, w - 8);
            rowHeight = font.getHeight();
            content = lines.length * rowHeight;
        }
        if (autoHeight) {
            // The height is capped at the screen less 16 and centred vertically.
            h = Math.min(GameMIDlet.screenHeight - 16, header + content + 4);
            y = (GameMIDlet.screenHeight - h) / 2;
        }
        bodyY = y + header;
        pageLines = DialogManager.bodyHeight() / font.getHeight();
    }

    private static String[] wrap(String string, int width) {
        Vector out = new Vector();
        int start = 0;
        // The condition start <= length means a text that ends in a break yields a trailing empty
        // line, and "" yields one empty line; null yields no lines.
        while (string != null && start <= string.length()) {
            int end = string.indexOf("\\n", start);
            // breakEnd skips the two break characters. With no break, end + 1 passes the length
            // and ends the loop.
            int breakEnd = end + 2;
            if (end < 0) {
                end = string.length();
                breakEnd = end + 1;
            }
            String line = "";
            int word = start;
            while (word < end) {
                int space = string.indexOf(' ', word);
                // A space past the break means the word ends at the break.
                if (space < 0 || space > end) {
                    space = end;
                }
                String next = line + string.substring(word, space);
                // A word moves to a new line only when the line already holds a word, so one word
                // wider than the box stays on its own line, wider than the box.
                if (line.length() > 0 && font.stringWidth(next) > width) {
                    out.addElement(line.trim());
                    next = string.substring(word, space);
                }
                line = next + " ";
                word = space + 1;
            }
            out.addElement(line.trim());
            start = breakEnd;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }
}
