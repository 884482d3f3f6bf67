/*
 * Robolectric tests drive the orders menu against the Backend rule. One parks a basket and resumes
 * it from the parked list. The other sends a basket, finds the sent order in the customer's list
 * and again under a today filter, then opens its lines. Screens fill in after the click that opens
 * them, so each check waits on screen state through backend.await. The static helpers return -1
 * instead of throwing while a fragment has no view, so they can sit inside await conditions.
 */
package com.aldatix.order;

import static com.aldatix.basket.BasketTest.basket;
import static com.aldatix.basket.BasketTest.basketOf;
import static com.aldatix.basket.BasketTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatix.Backend;
import com.aldatix.base.BaseFragment;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.managers.BasketManager;
import com.aldatix.models.SalesHeader;
import com.baktat.blgstuttgart.R;
import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The orders screen: parked orders to continue, and the orders sent, by customer or by day, with their lines. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    @Rule
    public final Backend backend = new Backend();

    @Test
    public void aParkedOrderIsListedAndContinuedIntoTheBasket() {
        MainActivity main = basketOf(backend, "C10002", "1005", 3.0);
        // The header id is kept so the resumed order can be proven to be the same header and not a
        // new one.
        String headerId = BasketManager.getSalesHeader().id;
        main.findViewById(R.id.btnParkOrder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // Confirming the park empties the basket, so the line seen after resuming must come from
        // the parked header.
        assertEquals(0, BasketManager.getSalesLines().size());

        main.findViewById(R.id.ordersMenuItem).performClick();
        // The fragment and its view are both checked, because the router can hold the fragment
        // before its view exists, and the next line reads the view.
        backend.await(() -> fragment(main, ParkedOrdersFragment.Tag) != null && fragment(main, ParkedOrdersFragment.Tag).getView() != null);
        ListView list = fragment(main, ParkedOrdersFragment.Tag).getView().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        // The adapter builds the row directly, with no recycled view and the list as parent, which
        // is enough to read its texts and click its button.
        View parked = list.getAdapter().getView(0, null, list);
        assertTrue(Backend.texts(parked).toString(), String.join(" ", Backend.texts(parked)).contains("Hotel am Park"));
        parked.findViewById(R.id.changeParkStateButton).performClick();

        backend.await(() -> basket(main) != null && basket(main).isResumed());
        assertEquals(headerId, BasketManager.getSalesHeader().id);
        // Continuing a parked order sets its status back to Active.
        assertEquals(SalesHeader.Status.Active.getValue(), BasketManager.getSalesHeader().status);
        assertEquals(1, ((RecyclerView) basket(main).getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void sentOrdersOfTheCustomerAndOfTheDayShowTheirLines() {
        MainActivity main = basketOf(backend, "C10002", "1004", 5.0); // 160.00 net, above the minimum of 150
        main.findViewById(R.id.btnSend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // Both conditions are needed: the server got exactly one order, and the basket was
        // cleared, so the id read next belongs to this send.
        backend.await(() -> backend.server.received("orders").size() == 1 && BasketManager.getSalesLines().isEmpty());
        String orderId = backend.server.received("orders").get(0).get("orderId").getAsString();

        main.findViewById(R.id.ordersMenuItem).performClick();
        // rows gives -1 until the fragment has a view, so this waits for the view and for exactly
        // one listed order.
        backend.await(() -> rows(fragment(main, SentOrdersFragment.Tag)) == 1);
        SentOrdersFragment sent = fragment(main, SentOrdersFragment.Tag);
        // The sent order is looked up by its id in the customer's list before the filter is
        // changed.
        row(list(sent), orderId);

        sent.getView().findViewById(R.id.actionButton).performClick(); // the filter: all customers, today
        ((TabLayout) ShadowDialog.getLatestDialog().findViewById(R.id.tab_layout2)).getTabAt(1).select();
        // Calendar.MONTH is zero-based, as DatePicker.updateDate expects, so the values pass
        // through unchanged.
        Calendar today = Calendar.getInstance();
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datePicker))
                .updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        // On timeout the error is rethrown with the dialog text and the list's texts, showing
        // whether the filter dialog stayed open or other rows were listed.
        try {
            backend.await(() -> !ShadowDialog.getLatestDialog().isShowing() && list(sent).getChildCount() == 1);
        } catch (AssertionError e) {
            throw new AssertionError(Backend.dialogText() + " / " + Backend.texts(sent.getView()), e);
        }
        row(list(sent), orderId).performClick();

        // The details fragment is found by its literal tag, and the wait ends once its list shows
        // one line.
        backend.await(() -> rows(fragment(main, "OrderDetailsFragment")) == 1);
        assertTrue(String.join(" ", Backend.texts(list(fragment(main, "OrderDetailsFragment")).getChildAt(0))).contains("Olive Oil 5 l"));
    }

    static <T extends BaseFragment> T fragment(MainActivity main, String tag) {
        return main.fragmentRouter.findFragmentByTag(tag);
    }

    /** The rows the fragment's list shows, or -1 before it has a view. */
    static int rows(BaseFragment fragment) {
        // The null check comes first so the condition can be polled while the fragment is still
        // being added.
        return fragment == null || fragment.getView() == null ? -1 : list(fragment).getChildCount();
    }

    /**
     * Callers must make sure the view exists; rows checks first, and the tests wait before
     * calling.
     */
    static RecyclerView list(BaseFragment fragment) {
        return fragment.getView().findViewById(R.id.recyclerView);
    }
}
