/*
 * Draws a list of coloured strings one page at a time under a centred "Page n / m" header. The
 * page size and page count are recomputed on every paint from the canvas height and the line
 * height. The Next command cycles through the pages, and OK returns to the caller's screen.
 * Because pageCount is set only in paint, the paging in commandAction relies on a paint having run
 * first.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Simple paged list of strings with assignable colors. The list may be longer than the screen,
 * and will be split into pages of equal length for display.
 */
public final class PagedListCanvas extends Canvas implements CommandListener {
	/**
	 * colors needs at least as many entries as texts, since paint indexes both arrays with the
	 * same position. space is the line height in pixels.
	 */
	public PagedListCanvas(String[] texts, int[] colors, int space, Display display, Displayable returnScreen) {
		lines = texts;
		lineColors = colors;
		lineHeight = space;
		this.display = display;
		this.returnScreen = returnScreen;
        localizer = new LocalizedStrings("geovtag/MultiPageList");
        okCommand = new Command(localizer.lookup("OK"), Command.ITEM, 0);
		addCommand(okCommand);
        // The Next command is created here but attached in paint, and only once more than one page
        // is needed.
        nextCommand = new Command(localizer.lookup("Next"), Command.ITEM, 0);
		setCommandListener(this);
		currentPage = 1;
		display.setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if(c.equals(okCommand))
			display.setCurrent(returnScreen);
		// Next wraps from the last page back to page 1. For example, with pageCount 3 the pages go
		// 1, 2, 3, 1.
		if(c.equals(nextCommand)) {
			if(currentPage == pageCount)
				currentPage = 1;
			else
				++currentPage;
			repaint();
		}
	}

	public final void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		g.setColor(0xFFFFFF); // white background
		g.fillRect(0, 0, w, h);
		// One line's height plus 5 pixels is reserved for the header. For example, h 200 and
		// lineHeight 15 give (200 - 15 - 5) / 15 = 12 lines per page, so 30 lines need ceil(30 /
		// 12) = 3 pages.
		int maxLines = (h - lineHeight - 5) / lineHeight;
		pageCount = (int) Math.ceil((double)lines.length/maxLines);
		// An empty list gives 0 pages, which is raised to 1 so the header reads "1 / 1".
		if(pageCount == 0)
			pageCount = 1;
		if(pageCount > 1)
			addCommand(nextCommand);
		// header
		g.setColor(0x0000FF);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		String header = localizer.lookup("Page") + " " + currentPage + " / " + pageCount;
		g.drawString(header, w / 2, 5, Graphics.TOP | Graphics.HCENTER);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		// Page 2 with 12 lines per page starts at index 12. The loop stops early on the last,
		// shorter page.
		int startIndex = (currentPage-1)*maxLines;
		// print lines
		for(int i = 0; i < maxLines; ++i) {
			if(startIndex + i >= lines.length)
				break;
			g.setColor(lineColors[startIndex+i]);
			// Rows start just below the header at y = lineHeight + 5 and step by lineHeight.
			g.drawString(lines[startIndex+i], 2, lineHeight + 5 + i*lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

    private String[] lines;
	private int[] lineColors;
	private int lineHeight;
	private Display display;
	private Displayable returnScreen;
	private Command okCommand;
    private Command nextCommand;
	private int currentPage, pageCount;
    private LocalizedStrings localizer;
}
