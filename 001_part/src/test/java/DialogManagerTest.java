/*
 * Tests DialogManager's paging, wrapping and reopening with a text box that holds exactly two
 * lines of the small system font; the results are read through isLastPage and pageIndex.
 */
import javax.microedition.lcdui.Font;

import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.Test;

public class DialogManagerTest {
    private int line;

    @Before
    public void device() {
        MidpDevice.init();
        // Nine zeros give styles 0 to 2, which matter only when painting.
        DialogManager.setCounts(new int[9]);
        // The height comes from the same font DialogManager uses, so the box fits two lines
        // exactly.
        line = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    }

    /** A text box whose body holds two lines: 4 px top and bottom padding. */
    private void openTwoLineBox(int width) {
        // With no title or icon the header is 4 px, so the body holds 2 × line and pageLines is 2.
        // A palette of all -1 keeps the style's colours.
        DialogManager.openDialog(0, 0, width, 2 * line + 8, 255, 0, new int[]{-1, -1, -1});
    }

    @Test
    public void textBreaksAtBackslashNAndPagesToTheBoxHeight() {
        openTwoLineBox(170);
        // Three lines at two per page make two pages.
        DialogManager.setText("one\\ntwo\\nthree");
        assertFalse(DialogManager.isLastPage());
        DialogManager.scroll(1);
        assertTrue(DialogManager.isLastPage());
        DialogManager.scroll(5);
        assertEquals("paging stops at the last page", 1, DialogManager.pageIndex);
        DialogManager.scroll(-5);
        assertEquals("and at the first", 0, DialogManager.pageIndex);
        // setText returns to page 0, and two lines fit on that one page.
        DialogManager.setText("one\\ntwo");
        assertTrue(DialogManager.isLastPage());
    }

    @Test
    public void longTextWrapsAtWordsToTheBoxWidth() {
        openTwoLineBox(40);
        DialogManager.setText("wide words wrap onto more lines");
        assertFalse(DialogManager.isLastPage());
        openTwoLineBox(400);
        DialogManager.setText("wide words wrap onto more lines");
        assertTrue(DialogManager.isLastPage());
    }

    @Test
    public void textBoxOpenedAgainWithItsSavedArgumentsRestoresTextAndPage() {
        openTwoLineBox(170);
        DialogManager.setText("one\\ntwo\\nthree");
        DialogManager.scroll(1);
        // a menu dialog replaces it
        DialogManager.openDialog(null, -1, 0, 0, 0, -1, -1, null);
        DialogManager.setText("menu");
        DialogManager.close();
        assertTrue(DialogManager.ready);
        DialogManager.openDialog(DialogManager.posX, DialogManager.posY, DialogManager.sizeW, DialogManager.sizeH, DialogManager.colorFg, DialogManager.colorBg, DialogManager.fontIndex);
        assertFalse("the saved text is back, on its first page", DialogManager.isLastPage());
        // pageIndex is still 1 from before the menu opened.
        DialogManager.scroll(DialogManager.pageIndex);
        assertTrue(DialogManager.isLastPage());
    }
}
