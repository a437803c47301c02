package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Multi-level menu over ListView. Navigation is deferred: a key result only sets pendingAction,
 * and the step is carried out on the next processInput call.
 */
public final class MenuNavigator extends ListView {

	private Vector[] menus;	/* pointers to menu data arrays */
	/**
	 * Holds (menu index, cursor) pairs with the cursor on top. The bottom (0, 0) pair marks the
	 * root and is never popped, so count stays even and at least 2.
	 */
	private IntStack navStack = new IntStack(20); /* saved pairs of menu index and cursor */
	/**
	 * Parallel to navStack with one element per level; the null at the bottom stands for the root.
	 */
	private Stack itemStack = new Stack(); /* stack of the items through which submenus were entered */

	public int depth; /* current menu depth */
	public int currentMenu;
	public int backSteps;  /* number of levels to go back at once */
	public int pendingAction;
	private boolean ready = false;

	/*-----------------------------------------------------------------------*/

	public MenuNavigator (Vector[] menuArray)
	{
		this.menus = menuArray;
		init();
	}

	/*-----------------------------------------------------------------------*/

	private void init ()
	{
		navStack.push(0); /* push initial menu data array index... */
		navStack.push(0); /* ...and cursor position */

		itemStack.push(null); /* placeholder for the root level */

		// menus[1] is the root list; any target index reached later must also be a valid slot in
		// menus.
		currentMenu = 1;
		depth = 1;
		pendingAction = 0;
		backSteps = 0;

		setItems(menus[currentMenu]);

		ready = true;
	}

	/*-----------------------------------------------------------------------*/

	public final void reset ()
	{
		clear();

		if (!ready) { /* skip if init() has not run yet */
			return;
		}

		navStack.clear();
		navStack.push(0);
		navStack.push(0);

		itemStack.removeAllElements();
		itemStack.push(null);

		selected = null;
		currentMenu = 1;
		depth = 1;
		pendingAction = 0;
		backSteps = 0;

		this.setItems(menus[currentMenu]);
	}

	/*-----------------------------------------------------------------------*/

	private void clampCursor()
	{
		if (menus[currentMenu] == null || menus[currentMenu].size() <= 0) {
			selected = null;
		} else if (cursor >= menus[currentMenu].size()) {
			cursor = menus[currentMenu].size() - 1;
		}
	}

	/*----------------------------------------------------------------------------
	 * get menu index of parent menus
	 *----------------------------------------------------------------------------*/
	public final int menuAt (int backLevel)
	{
		// Pairs are read from the top of navStack. With count 6, backLevel 1 reads index 4, the
		// menu that was left. backLevel equal to depth reaches the root pair; larger values are
		// out of range.
		if (backLevel==0) {
			return currentMenu;
		} else {
			return navStack.get(navStack.count - (backLevel * 2));
		}
	}

	/*----------------------------------------------------------------------------
	 * get saved cursor position of parent menus
	 *----------------------------------------------------------------------------*/
	public final int cursorAt (int backLevel)
	{
		if (backLevel==0) {
			return cursor;
		} else {
			return navStack.get(navStack.count - (backLevel * 2) + 1);
		}
	}

	/*----------------------------------------------------------------------------
	 * get parent menu items
	 *----------------------------------------------------------------------------*/
	public final Object itemAt (int backLevel)
	{
		if (backLevel==0) {
			return selected;
		} else {
			// itemStack size equals depth, so backLevel 1 gives the item that opened the current
			// menu, and backLevel equal to depth gives the root's null.
			return itemStack.elementAt(itemStack.size() - backLevel);
		}
	}

	/*-----------------------------------------------------------------------*/

	public final int processInput ()
	{
		try {
			// This is a forward step requested by the previous call's handleInput result; it runs
			// before new input is read.
			if (pendingAction == 1) {
				pendingAction = 0;

				/*------------------------------------------------------------
				 * move selection forward
				 */
				Object item = menus[currentMenu].elementAt(cursor);
				int targetMenu;

				if (item instanceof SubMenu) {
					targetMenu = (int) ((SubMenu) item).targetMenu;
				} else {
					targetMenu = ((MenuItem) item).targetMenu;
				}

				// Items with targetMenu 0 or less open nothing and leave the navigation state as
				// it is.
				if (targetMenu > 0) {
					navStack.push(currentMenu);
					navStack.push(cursor);

					itemStack.addElement(item);

					depth += 1; /* one level deeper */

					currentMenu = targetMenu;
					cursor = 0;

					this.setItems(menus[currentMenu]);
					clampCursor();

					scrollTop = 0;
					windowTop = visibleRows;
					refresh();
				}
			}

			/*------------------------------------------------------------------
			 * move selection back
			 */
			do {
				if (pendingAction == -1) {
					pendingAction = 0;

					// Going back stops at the root because the bottom pair is kept.
					if (navStack.count > 2) {
						depth -= 1; /* one level up */

						int savedCursor = navStack.pop();
						currentMenu = navStack.pop();

						itemStack.pop();

						this.setItems(menus[currentMenu]);
						clampCursor();

						if (savedCursor >= 0 && savedCursor <= menus[currentMenu].size()) {
							cursor = savedCursor;
						} else {
							cursor = menus[currentMenu].size() - 1;
						}

						scrollTop = 0;
						windowTop = visibleRows;
						refresh();
					}
				}

				// Each pass queues one more back step. The last one stays in pendingAction for the
				// next call, unless the handleInput result below overwrites it.
				if (backSteps > 0) {
					pendingAction = -1;
					backSteps -= 1;
				}
			} while (backSteps > 0);

			/* handle basic ListView input */
			int result = handleInput();

			/*------------------------------------------------------------------
			 * set the pendingAction flag, which is handled
			 * on next call of processInput()
			 */
			if (result == 1) {
				return 1;
			} else if (result == 2) {
				pendingAction = 1;
				return 2;
			} else if (result == 3) {
				pendingAction = -1;
				return 3;
			}

			return 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/*-----------------------------------------------------------------------*/

	public final void paintMenu (Screen ca, Graphics g, int x, int topOffset)
	{
		super.paint(ca, g, x, -1, -1, topOffset, -1);
	}
}
