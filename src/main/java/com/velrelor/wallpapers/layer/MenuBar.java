/*
 * Splits the bar's width into equal slots, one per entry, and turns taps into selections: the down
 * picks a slot, and only an up in the same slot calls selectMenu. selectMenu runs the entry's
 * onSelect and then opens or closes its PopupMenu. mOpenIndex records whose popup is open, with -1
 * for none, and decides whether the popup is generated and hit-tested. While it is set,
 * containsPoint claims the whole screen, so a tap outside the bar reaches this layer and closes
 * the popup. close, setMenus and hiding the bar all reset it.
 */
package com.velrelor.wallpapers.layer;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * A bar of menu entries of equal width. A tap on an entry runs its onSelect and then, when it has
 * options, opens them in a PopupMenu (a second tap closes it). While a popup is open, a tap
 * anywhere else closes it.
 */
public final class MenuBar extends Layer {
	public static final int MENU_TITLE_STYLE_TEXT = 1;

	/**
	 * Every field except options is final, and a Menu is built only through Builder, whose unset
	 * fields stay 0 or null.
	 */
	public static final class Menu {
		public final String title;
		public final int config;
		public final int icon;
		public final Runnable onSelect;
		public PopupMenu.Option[] options;

		private Menu(Builder builder) {
			title = builder.mTitle;
			config = builder.mConfig;
			icon = builder.mIcon;
			onSelect = builder.mOnSelect;
			options = builder.mOptions;
		}

		@Override
		public String toString() {
			return title;
		}

		public static final class Builder {
			private final String mTitle;
			private int mConfig;
			private int mIcon;
			private Runnable mOnSelect;
			private PopupMenu.Option[] mOptions;

			public Builder(String title) {
				mTitle = title;
			}

			public Builder config(int config) {
				mConfig = config;
				return this;
			}

			public Builder icon(int icon) {
				mIcon = icon;
				return this;
			}

			public Builder onSelect(Runnable onSelect) {
				mOnSelect = onSelect;
				return this;
			}

			public Builder options(PopupMenu.Option[] options) {
				mOptions = options;
				return this;
			}

			public Menu build() {
				return new Menu(this);
			}
		}
	}

	private final PopupMenu mPopup = new PopupMenu(this);
	private Menu[] mMenus;
	/**
	 * Index of the entry whose popup is open, or -1; isPopupOpen, getPopupMenu, generate and
	 * containsPoint all read it.
	 */
	private int mOpenIndex = -1;
	/**
	 * The slot under the current gesture's down event, or -1 when the down was outside the bar or
	 * the gesture was cancelled.
	 */
	private int mTouchIndex = -1;

	public MenuBar(Context context) {
	}

	/**
	 * Keeps the very array given; getMenus returns it.
	 */
	public void setMenus(Menu[] menus) {
		mMenus = menus;
		// Replacing the menus closes any popup, because mOpenIndex could point past the new array
		// or at a different entry.
		close();
	}

	public Menu[] getMenus() {
		return mMenus;
	}

	/**
	 * Puts menu at index of the current menus.
	 */
	public void updateMenu(Menu menu, int index) {
		// A null array or an index out of range is ignored. An open popup keeps the options it was
		// shown with until it is opened again.
		if (mMenus != null && index >= 0 && index < mMenus.length) {
			mMenus[index] = menu;
		}
	}

	/**
	 * Closes the open popup, if any.
	 */
	public void close() {
		mOpenIndex = -1;
		mPopup.setHidden(true);
	}

	public boolean isPopupOpen() {
		return mOpenIndex >= 0;
	}

	/**
	 * The open popup, or null.
	 */
	public PopupMenu getPopupMenu() {
		return mOpenIndex >= 0 ? mPopup : null;
	}

	/**
	 * The middle of an entry, where a tap selects it.
	 */
	public PointF getMenuCenter(int index) {
		// With no menus the bar counts as one slot, so there is no division by zero. For example,
		// width 300 and three menus give slots of 100, and index 1 centres at mX + 150.
		final int count = (mMenus == null || mMenus.length == 0) ? 1 : mMenus.length;
		final float slot = mWidth / count;
		return new PointF(mX + (index + 0.5f) * slot, mY + mHeight / 2f);
	}

	/**
	 * Runs the entry as a tap on it does.
	 */
	public void selectMenu(int index) {
		final Menu[] menus = mMenus;
		if (menus == null || index < 0 || index >= menus.length || menus[index] == null) {
			return;
		}
		// Read before onSelect runs. A tap on the entry whose popup is already open therefore
		// closes it instead of opening it again.
		final boolean wasOpen = mOpenIndex == index;
		final Menu menu = menus[index];
		if (menu.onSelect != null) {
			menu.onSelect.run();
		}
		final PopupMenu.Option[] options = menu.options;
		if (options != null && options.length > 0 && !wasOpen) {
			mOpenIndex = index;
			final PointF center = getMenuCenter(index);
			// A bar in the upper part of the screen opens its popup below, any other above.
			final boolean above = mY > mHeight;
			// For example, a bar at y 0 with height 60 opens below, anchored at y 60. A bar at y
			// 1000 opens above, anchored at its top edge y 1000.
			mPopup.show(options, center.x, above ? mY : mY + mHeight, above, mWidth);
		} else {
			close();
		}
	}

	private int indexAt(float x) {
		final Menu[] menus = mMenus;
		if (menus == null || menus.length == 0 || mWidth <= 0) {
			return -1;
		}
		// For example, width 300 and three menus with x - mX = 250 give 250 / 100 = 2.5, which
		// truncates to slot 2.
		final int index = (int) ((x - mX) / (mWidth / menus.length));
		return (index >= 0 && index < menus.length) ? index : -1;
	}

	private boolean inBar(float x, float y) {
		return super.containsPoint(x, y);
	}

	@Override
	public void setHidden(boolean hidden) {
		super.setHidden(hidden);
		if (hidden) {
			close();
		}
	}

	@Override
	public void generate(RenderView view, RenderView.Lists lists) {
		if (!mHidden) {
			lists.blendedList.add(this);
			lists.hitTestList.add(this);
			if (mOpenIndex >= 0) {
				mPopup.generate(view, lists);
			}
		}
	}

	@Override
	public boolean containsPoint(float x, float y) {
		// While a popup is open the bar claims every point, so taps outside both the bar and the
		// popup still come here and close it.
		return inBar(x, y) || mOpenIndex >= 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (inBar(x, y)) {
				mTouchIndex = indexAt(x);
			} else {
				// Outside the bar with a popup open: the tap only closes it.
				mTouchIndex = -1;
				close();
			}
			break;
		case MotionEvent.ACTION_UP:
			// An up outside the bar, or in a different slot from the down, selects nothing, so
			// sliding off the entry cancels the tap.
			final int index = inBar(x, y) ? indexAt(x) : -1;
			final int touched = mTouchIndex;
			mTouchIndex = -1;
			if (index >= 0 && index == touched) {
				selectMenu(index);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchIndex = -1;
			break;
		}
		return true;
	}
}
