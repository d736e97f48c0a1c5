/*
 * Builds a tree of menu screens. A leaf shows its text in a Form with a back command. A submenu
 * shows its children's titles in an implicit List. Choosing an entry calls show on that child with
 * the list as its parent, so back always returns one level up. show must run before commandAction,
 * because it supplies the display, the parent and the labels that the commands use.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
Class for menu list, recursive entry or message.
*/
public final class MenuItem
implements CommandListener
{
	private Display display;
	private Displayable parent; // Screen to return to
	private String title; // Title to display
	private String text; // Text to show, or null
	private MenuItem[] children; // Submenu items, or null
	
	private List list; // Submenu list, or null for a leaf item
	private String selectLabel;
	private String backLabel;
	private Command selectCommand;
	private Command backCommand;
	
	public MenuItem(String title, String text)
	{
		this.title = title;
		this.text = text;
	}
	
	public MenuItem(String title, MenuItem[] children)
	{
		this.title = title;
		this.children = children;
	}
	
	public final void show(Display display, Displayable parent, String selectLabel, String backLabel)
	{
		this.display = display;
		this.parent = parent;
		this.selectLabel = selectLabel;
		this.backLabel = backLabel;
		
		// Only the children-array constructor sets children, so an item built with a title and
		// text takes this branch.
		if (children == null) // leaf item: show text
		{
			Form form = new Form(title);
			form.append(text);
			backCommand = new Command(backLabel, Command.ITEM, 0);
			form.addCommand(backCommand);
			form.setCommandListener(this);
			display.setCurrent(form);
		}
		else // submenu
		{
			list = new List(title, List.IMPLICIT);
			for (int t = 0; t < children.length; t++) list.append(children[t].title, null);
			selectCommand = new Command(selectLabel, Command.ITEM, 0);
			list.addCommand(selectCommand);
			backCommand = new Command(backLabel, Command.ITEM, 0);
			list.addCommand(backCommand);
			list.setCommandListener(this);
			display.setCurrent(list);
		}
	}
	
	public final void commandAction(Command command, Displayable dummy)
	{
		// An implicit List sends List.SELECT_COMMAND when an entry is activated directly, and
		// selectCommand when the menu command is used, so both open the child.
		if (command.equals(selectCommand) || command == List.SELECT_COMMAND)
		{
			// The child receives the same labels, so every level of the tree uses the labels given
			// at the top.
			children[list.getSelectedIndex()].show(display, list, selectLabel, backLabel);
		}
		if (command.equals(backCommand))
		{
			display.setCurrent(parent);
		}
	}
}
