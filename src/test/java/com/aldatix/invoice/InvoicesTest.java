/*
 * Tests the invoices screens against the Backend rule's server, from listing and mailing to PDF
 * viewing, printing and sharing. openInvoices taps the menu, then waits until find() locates the
 * requested tab's InvoicesFragment. find() searches the whole fragment tree, and its index chooses
 * among matches in tree order. row() forces a layout so that list rows exist as child views before
 * their texts are searched. The first test covers the open and closed tabs, mail, a failed reload
 * and its recovery, and an invoice's lines. The second covers the viewer's cached copy, printing
 * after the storage permission is granted, and the share intent.
 */
package com.aldatix.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.View.MeasureSpec;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aldatix.Backend;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.managers.ConnectionManager;
import com.aldatix.order.OrderDetailsFragment;
import com.aldatix.shared.activities.PdfViewerActivity;
import com.aldatix.shared.utils.AppUtils;
import com.baktat.blgstuttgart.R;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InvoicesTest {
    @Rule
    public final Backend backend = new Backend();

    /** The index-th fragment of the type in the activity, its tabs and children. */
    public static <T extends Fragment> T find(FragmentManager fm, Class<T> type, int index) {
        // ArrayList is written fully qualified because only List is imported.
        List<Fragment> all = new java.util.ArrayList<>();
        collect(fm, all);
        // Matches are taken in pre-order, each fragment before its children, so index 1 of
        // InvoicesFragment is the second such fragment, which the tests use as the closed tab.
        return all.stream().filter(type::isInstance).skip(index).findFirst().map(type::cast).orElse(null);
    }

    private static void collect(FragmentManager fm, List<Fragment> out) {
        // Recursing into each child manager reaches fragments nested inside tabs and pagers.
        for (Fragment f : fm.getFragments()) {
            out.add(f);
            collect(f.getChildFragmentManager(), out);
        }
    }

    /** The shown row of the list whose texts include text, or null. */
    public static View row(RecyclerView list, String text) {
        // The list is measured exactly at 1080 by 6000 pixels so it creates child views for the
        // rows that fit. Rows beyond that height are not children and are never found.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // contains() on the list of texts needs one whole text equal to the given one, not a
            // substring.
            if (Backend.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    private InvoicesFragment openInvoices(MainActivity main, int tab) {
        main.findViewById(R.id.invoicesMenuItem).performClick();
        // The await only polls until the fragment exists; the fragment is then looked up again to
        // return it.
        backend.await(() -> find(main.getSupportFragmentManager(), InvoicesFragment.class, tab) != null);
        return find(main.getSupportFragmentManager(), InvoicesFragment.class, tab);
    }

    @Test
    public void invoicesListLinesMailAndAFailedLoadThatRecovers() {
        MainActivity main = backend.mainWithCustomer("C10001");
        InvoicesFragment open = openInvoices(main, 0);
        RecyclerView list = open.requireView().findViewById(R.id.recyclerView);
        backend.await(() -> row(list, "INV-24001") != null);
        assertTrue(Backend.texts(open.requireView()).toString(), Backend.texts(row(list, "CM-24001")).contains("20 03 2025"));
        // endsWith checks the remaining total without depending on the label or symbol in front of
        // it.
        assertTrue(Backend.texts(open.requireView()).get(0).endsWith("92.83")); // remaining of the open documents
        RecyclerView closed = find(main.getSupportFragmentManager(), InvoicesFragment.class, 1).requireView().findViewById(R.id.recyclerView);
        // Requiring that the open invoice is absent shows that the two tabs really split the
        // documents.
        backend.await(() -> row(closed, "INV-24002") != null && row(closed, "INV-24001") == null);

        row(list, "INV-24001").findViewById(R.id.sendInvoiceMailButton).performClick();
        backend.await(() -> Backend.dialogText().contains("Invoice INV-24001 was sent to einkauf@cafe-morgenrot.example."));
        // Exactly one mail request reached the server for the single click.
        assertEquals(1, backend.server.received("mails").size());

        // A failed load shows the message in the header; the next load brings the list back.
        SwipeRefreshLayout swipe = open.requireView().findViewById(R.id.swipeRefreshLayout);
        // The listener is read by reflection from the layout's "mListener" field, so a refresh can
        // run without a swipe gesture.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
        // Pointing the client at a local address makes the next load fail, which the test then
        // checks for.
        ConnectionManager.setBaseUrl("http://127.0.0.1:9/api/");
        refresh.onRefresh();
        // When the load fails, the list's refresh layout is hidden and the header shows the error.
        backend.await(() -> swipe.getVisibility() == View.GONE);
        assertTrue(Backend.texts(open.requireView()).toString(), Backend.texts(open.requireView()).contains(AppUtils.defaultErrorMessage));
        // Restoring the server's address lets the following refresh succeed and show the list
        // again.
        ConnectionManager.setBaseUrl(backend.server.baseUrl());
        refresh.onRefresh();
        backend.await(() -> swipe.getVisibility() == View.VISIBLE && row(list, "INV-24001") != null);

        // Tapping a row's info area opens the invoice's lines in an OrderDetailsFragment.
        row(list, "INV-24001").findViewById(R.id.infoLayout).performClick();
        backend.await(() -> {
            OrderDetailsFragment lines = find(main.getSupportFragmentManager(), OrderDetailsFragment.class, 0);
            // The view is checked for null first because the fragment can be found before its view
            // exists, and requireView() would throw then.
            return lines != null && lines.getView() != null && Backend.texts(lines.requireView()).contains("Espresso Beans 1 kg");
        });
    }

    @Test
    public void invoicePdfIsShownPrintedIntoThePrintFolderAndShared() throws Exception {
        // The sales user's record is changed on the server before sign-in, so the setting is in
        // place when the app loads it.
        JsonObject sales = backend.server.record("users", "u-100");
        JsonObject settings = new JsonObject();
        settings.addProperty("mailInvoiceEnabled", false); // rows offer the PDF instead of mail
        sales.add("appSettings", settings);
        backend.server.upsert("users", sales);
        MainActivity main = backend.mainWithCustomer("C10001");
        RecyclerView list = openInvoices(main, 0).requireView().findViewById(R.id.recyclerView);
        backend.await(() -> row(list, "INV-24001") != null);
        row(list, "INV-24001").findViewById(R.id.downloadPdfButton).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, started).setup().get();
        File root = Environment.getExternalStorageDirectory(); // the viewer's copy stays in the app's own cache
        // Only the name's prefix is matched, because the file name goes on past it.
        backend.await(() -> Objects.requireNonNull(viewer.getCacheDir().list((d, n) -> n.startsWith("C10001-INV-24001-2"))).length == 1);
        assertEquals(0, Objects.requireNonNull(root.list((d, n) -> n.startsWith("C10001-INV-24001-2"))).length);
        assertTrue(Backend.texts(viewer.getWindow().getDecorView()).contains("INV-24001"));

        // Print asks for the storage permission first; granting it prints (not shares) into the print folder.
        viewer.clickDocumentPrint(null); // the layout's onClick of its print button
        // Print checks the permission first: the first requested permission must be external
        // storage write.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(viewer).getLastRequestedPermission().requestedPermissions[0]);
        // The recorded permission screen is dropped so that the later peek sees only what printing
        // itself starts.
        shadowOf(viewer).clearNextStartedActivities(); // the system's permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A result of 0 is PackageManager.PERMISSION_GRANTED.
        viewer.onRequestPermissionsResult(shadowOf(viewer).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        // No started activity means printing wrote the file itself rather than opening a share
        // chooser.
        assertEquals(null, shadowOf(viewer).peekNextStartedActivity());
        File[] printed = new File(root, "Acme/Documents/PrintJobs").listFiles((d, n) -> n.startsWith("INV-24001_2"));
        assertEquals(1, printed.length);
        // ISO-8859-1 maps every byte to one character, so the check reads the raw PDF signature at
        // the start of the file.
        assertTrue(new String(Files.readAllBytes(printed[0].toPath()), "ISO-8859-1").startsWith("%PDF"));

        viewer.clickShare(null);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("INV-24001", share.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri pdf = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Stripping the file name leaves the provider authority and the invoices path that the
        // shared URI must carry.
        assertEquals("content://com.baktat.blgstuttgart.files/invoices/", pdf.toString().replaceAll("C10001-INV-24001-2.*\\.pdf$", ""));
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
