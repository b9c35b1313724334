package com.torvavel.canread;

import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.torvavel.canread.Main.ReadDetailActivity;

import org.robolectric.shadows.ShadowPopupMenu;

public class DetailTest extends Harness {

    /** Opens the detail screen's "more" menu and picks an entry. */
    static void pickMore(ReadDetailActivity detail, String entry) {
        detail.findViewById(R.id.header_pot_layout).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.toString().equals(entry)) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                return;
            }
        }
        throw new AssertionError(entry);
    }
}
