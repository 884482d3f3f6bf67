/*
 * Tests the payments screens for customer C10001 on Robolectric against the Backend rule. It
 * covers paying open documents, the amount rules, and the completed list with its date filter and
 * reprint. openPayments opens the menu and hands back the create fragment; enterAmount edits one
 * row through its amount dialog; choosePrintType answers the print chooser. What was sent is read
 * back from the server's received "payments" bodies. Zebra printing is checked through the Intent
 * started for ZEBRAPrinterSelectionActivity and its STRING_TO_PRINT extra.
 */
package com.aldatix.payment.fragment;

import static com.aldatix.invoice.InvoicesTest.find;
import static com.aldatix.invoice.InvoicesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldatix.Backend;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.main.utils.PhoneUIHolderFragment;
import com.aldatix.managers.TranslationManager;
import com.aldatix.payment.activity.ZEBRAPrinterSelectionActivity;
import com.baktat.blgstuttgart.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    @Rule
    public final Backend backend = new Backend();

    /**
     * The wait is on the completed-payments fragment, yet the create fragment is returned; both
     * are taken at index 0 from the activity's fragment manager.
     */
    private CreatePaymentFragment openPayments(MainActivity main) {
        main.findViewById(R.id.paymentsMenuItem).performClick();
        backend.await(() -> find(main.getSupportFragmentManager(), CompletedPaymentsFragment.class, 0) != null);
        return find(main.getSupportFragmentManager(), CreatePaymentFragment.class, 0);
    }

    /** Picks the print type in the chooser the screen shows (0 PDF, 1 Zebra). */
    private static void choosePrintType(int position) {
        // performItemClick taps the item at that position, which fires the chooser's item click
        // listener as a user tap would.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(position);
    }

    private void enterAmount(RecyclerView list, String invoice, String amount) {
        row(list, invoice).findViewById(R.id.editPaymentAmountButton).performClick();
        // The latest dialog is the amount editor opened by the click above; it is a platform
        // AlertDialog, so its positive button can be pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(amount);
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        backend.await(() -> true);
    }

    @Test
    public void anOpenInvoicePaidInFullIsSentAndItsReceiptGoesToTheZebraPrinter() {
        MainActivity main = backend.mainWithCustomer("C10001");
        CreatePaymentFragment create = openPayments(main);
        RecyclerView list = create.requireView().findViewById(R.id.paymentsRecyclerView);
        // Rows appear only once the open documents are loaded, so the test waits for the invoice
        // row before clicking.
        backend.await(() -> row(list, "INV-24001") != null);
        // allButton selects the document's whole open amount, which the totals then show: one
        // document, 105.46.
        row(list, "INV-24001").findViewById(R.id.allButton).performClick();
        assertTrue(create.totalInvoicesCountView.getText().toString().startsWith("1 "));
        assertTrue(create.totalAmountView.getText().toString().endsWith("105.46"));

        create.sendButton.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        backend.await(() -> true);
        choosePrintType(1);
        // A sent payment drops its document from the list, so both conditions together mark a
        // finished send.
        backend.await(() -> backend.server.received("payments").size() == 1 && row(list, "INV-24001") == null);
        JsonObject sent = backend.server.received("payments").get(0);
        // The print type sent with the payment is the chooser position, 1 for Zebra.
        assertEquals(1, sent.get("printType").getAsInt());
        JsonObject line = sent.getAsJsonArray("paymentLines").get(0).getAsJsonObject();
        assertEquals("INV-24001", line.get("documentNo").getAsString());
        assertEquals(new BigDecimal("105.46"), line.get("amount").getAsBigDecimal());
        Intent zebra = shadowOf(main).getNextStartedActivity();
        assertEquals(ZEBRAPrinterSelectionActivity.class.getName(), zebra.getComponent().getClassName());
        // (?s) lets the dot match line breaks, so the receipt may span lines between ^XA and ^XZ,
        // with trailing whitespace allowed.
        assertTrue(zebra.getStringExtra("STRING_TO_PRINT").matches("(?s)\\^XA.*Payment receipt.*105.46.*\\^XZ\\s*"));
    }

    @Test
    public void amountsTakeTheDocumentsSignAreCappedAndZeroClearsThem() {
        MainActivity main = backend.mainWithCustomer("C10001");
        CreatePaymentFragment create = openPayments(main);
        RecyclerView list = create.requireView().findViewById(R.id.paymentsRecyclerView);
        backend.await(() -> row(list, "CM-24001") != null);

        enterAmount(list, "CM-24001", "20"); // the credit memo has 12.63 left
        // 20 is more than the 12.63 left, so the translated limit message is shown and no amount
        // is kept.
        assertTrue(Backend.dialogText().contains(TranslationManager.translate("EnteredAmountCanNotBeMoreThanDocumentAmount")));
        assertTrue(create.getSelectedPayments().isEmpty());
        enterAmount(list, "CM-24001", "5");
        enterAmount(list, "INV-24001", "50");
        // A credit memo's amount is stored negative, so the typed 5 becomes -5.
        assertEquals(new BigDecimal("-5"), create.getSelectedPayments().get("CM-24001"));
        assertTrue(create.totalInvoicesCountView.getText().toString().startsWith("2 "));
        // The total is 50 - 5 = 45 over two selected documents.
        assertTrue(create.totalAmountView.getText().toString().endsWith(" 45"));

        // Entering zero drops the credit memo from the selection, and noneButton clears the
        // invoice, leaving nothing selected.
        enterAmount(list, "CM-24001", "0.00");
        row(list, "INV-24001").findViewById(R.id.noneButton).performClick();
        assertTrue(create.getSelectedPayments().isEmpty());
        assertTrue(create.totalInvoicesCountView.getText().toString().startsWith("0 "));

        enterAmount(list, "CM-24001", "5"); // a payment that only credits can't be sent
        create.sendButton.performClick();
        // With only -5 selected the total is negative, so sending is refused with the translated
        // message.
        assertTrue(Backend.dialogText().contains(TranslationManager.translate("TotalAmountCanNotBeNegative")));
    }

    @Test
    public void completedPaymentsByCustomerAndByDateAndOnePrintedAgain() {
        MainActivity main = backend.mainWithCustomer("C10001");
        ((PhoneUIHolderFragment) openPayments(main).requireParentFragment()).tabLayout.getTabAt(1).select(); // the second tab
        CompletedPaymentsFragment completed = find(main.getSupportFragmentManager(), CompletedPaymentsFragment.class, 0);
        RecyclerView list = completed.requireView().findViewById(R.id.paymentsRecyclerView);
        // Completed payments are found by their date and time text, written day-month-year and
        // hours:minutes.
        backend.await(() -> row(list, "25-02-2025 09:30") != null);

        completed.listHeaderLayout.getActionButton().performClick(); // the date filter
        Dialog filter = ShadowDialog.getLatestDialog();
        ((TabLayout) filter.findViewById(R.id.tab_layout2)).getTabAt(1).select();
        ((DatePicker) filter.findViewById(R.id.datePicker)).updateDate(2025, 1, 26);
        // DatePicker months count from 0, so updateDate(2025, 1, 26) above is 26 February 2025, a
        // day with no payment.
        filter.findViewById(R.id.btnOk).performClick();
        // An empty list together with a header showing All and the chosen date proves the filter
        // was applied, not merely still loading.
        backend.await(() -> completed.getPaymentHeaders().isEmpty() && Backend.texts(completed.requireView()).contains(
                TranslationManager.translate("All") + " 26-02-2025"));
        completed.listHeaderLayout.getActionButton().performClick();
        filter = ShadowDialog.getLatestDialog();
        ((DatePicker) filter.findViewById(R.id.datePicker)).updateDate(2025, 1, 25);
        filter.findViewById(R.id.btnOk).performClick();
        backend.await(() -> row(list, "25-02-2025 09:30") != null);

        row(list, "25-02-2025 09:30").performClick();
        backend.await(() -> find(main.getSupportFragmentManager(), CompletedPaymentFragment.class, 0) != null);
        CompletedPaymentFragment payment = find(main.getSupportFragmentManager(), CompletedPaymentFragment.class, 0);
        RecyclerView lines = payment.requireView().findViewById(R.id.paymentsRecyclerView);
        backend.await(() -> row(lines, "INV-24002") != null);
        // Each line shows the translated document type next to its number.
        assertTrue(Backend.texts(row(lines, "INV-24002")).contains(TranslationManager.translate("Invoice")));

        // The payment's header action reprints it through the same print-type chooser.
        payment.listHeaderLayout.getActionButton().performClick();
        choosePrintType(1);
        // Peeking leaves the Intent in place for getNextStartedActivity to take next.
        backend.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent zebra = shadowOf(main).getNextStartedActivity();
        assertTrue(zebra.getStringExtra("STRING_TO_PRINT").matches("(?s)\\^XA.*Payment receipt 1.*INV-24002.*57.12.*"));
    }
}
