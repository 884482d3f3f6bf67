/*
 * Robolectric tests of printing: an HTML document handed to Android printing and saved as a PDF
 * when auto print is on, server print jobs downloaded and reported back, and the
 * PrintListScheduler's run length. Two shadows replace WebView and PrintManager so that loading
 * and printing complete inside the test. A FastTicks executor, set into the scheduler's static
 * executor field, runs fixed-rate ticks in milliseconds and counts them. awaitEnd waits until the
 * count has stopped changing, which lets the schedule test count the ticks of a whole run.
 */
package com.aldatix.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldatix.Backend;
import com.aldatix.main.activity.MainActivity;
import com.aldatix.shared.views.MenuItemView;
import com.baktat.blgstuttgart.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    @Rule
    public final Backend backend = new Backend();

    /** Stands in for the browser engine Robolectric lacks: the page "finishes loading" once a client is set, and
     *  its print adapter writes the page's text as the document. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * The WebView this shadow stands behind, handed to onPageFinished as the view that loaded.
         */
        @RealObject WebView real;

        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            // Posting to the main looper makes onPageFinished run after setWebViewClient returns,
            // as a real load would, rather than inside the call.
            super.setWebViewClient(client);
            new Handler(Looper.getMainLooper()).post(() -> client.onPageFinished(real, "file:///android_asset/"));
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            // Takes the HTML from the last loadDataWithBaseURL call, so this expects a page to
            // have been loaded that way before printing.
            byte[] page = getLastLoadDataWithBaseURL().data.getBytes(StandardCharsets.UTF_8);
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal cancel, LayoutResultCallback done, Bundle extras) {
                    // Reports the layout as finished with a changed document, so the printing side
                    // goes on to onWrite.
                    done.onLayoutFinished(new PrintDocumentInfo.Builder(name).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor to, CancellationSignal cancel, WriteResultCallback done) {
                    // The raw HTML bytes are written as the document, which is why the PDF test
                    // finds the receipt text in the saved file.
                    try (FileOutputStream out = new FileOutputStream(to.getFileDescriptor())) {
                        out.write(page);
                    } catch (Exception e) {
                        // A write failure fails the test directly instead of being reported
                        // through the callback.
                        throw new AssertionError(e);
                    }
                    done.onWriteFinished(pages);
                }
            };
        }
    }

    /** Stands in for the print spooler service Robolectric lacks: records what is handed to Android printing. */
    @Implements(PrintManager.class)
    public static class SpoolingPrintManager {
        /**
         * Names passed to print, in call order.
         */
        static final List<String> printed = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            printed.add(name);
            // A PrintJob is built by reflection with null info and manager, only to have something
            // to return.
            return ReflectionHelpers.callConstructor(PrintJob.class, from(PrintJobInfo.class, null), from(PrintManager.class, null));
        }

        @Implementation
        protected List<PrintJob> getPrintJobs() {
            // An empty list, so no print job ever appears queued.
            return new ArrayList<>();
        }
    }

    /**
     * Files under a folder in external storage whose names start with prefix; a missing folder
     * gives an empty array, so the length checks report 0 instead of throwing.
     */
    private static File[] files(String folder, String prefix) {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        return dir.exists() ? Objects.requireNonNull(dir.listFiles((d, n) -> n.startsWith(prefix))) : new File[0];
    }

    /**
     * Grants external storage write so files can be saved, opens the main screen with customer
     * C10001, and turns auto print on by clicking the switch.
     */
    private MainActivity withAutoPrint() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = backend.mainWithCustomer("C10001");
        ((MenuItemView) main.findViewById(R.id.autoPrintMenuItem)).getSwitchView().performClick(); // the menu's switch
        return main;
    }

    @Test
    @Config(shadows = {LoadingWebView.class, SpoolingPrintManager.class})
    public void anHtmlDocumentGoesToAndroidPrintingAndWithAutoPrintIntoAPdf() throws Exception {
        MainActivity main = withAutoPrint();
        // A one-element array lets the callback set the outcome; "pending" means no callback yet,
        // and the test expects null, meaning no error message.
        String[] result = {"pending"};
        new PaymentsManager().showPrinterScreenWithHtml(main, "<html><body>Payment receipt 1</body></html>", m -> {
            result[0] = m;
            return kotlin.Unit.INSTANCE;
        });
        backend.await(() -> !"pending".equals(result[0]));
        assertNull(result[0]);
        assertEquals(List.of("Payment Document"), SpoolingPrintManager.printed);
        // The saved PDF must carry the payment_document prefix and contain the page text that the
        // shadow adapter wrote.
        File[] pdf = files("Examplecorp/Documents/PrintJobs", "payment_document");
        assertEquals(1, pdf.length);
        assertTrue(new String(Files.readAllBytes(pdf[0].toPath()), StandardCharsets.UTF_8).contains("Payment receipt 1"));
    }

    @Test
    public void autoPrintDownloadsTheServersPrintJobsIntoThePrintFolderAndReportsThem() throws Exception {
        withAutoPrint();
        // Waits until the server has received exactly one printJobUpdates request, which must
        // report job PJ-1.
        backend.await(() -> backend.server.received("printJobUpdates").size() == 1);
        assertEquals("PJ-1", backend.server.received("printJobUpdates").get(0).get("id").getAsString());
        File[] pdf = files("Acme/Documents/PrintJobs", "INV-24001");
        assertEquals(1, pdf.length);
        // ISO-8859-1 maps each byte to one char, so the downloaded file's first bytes can be
        // checked for the "%PDF" signature.
        assertTrue(new String(Files.readAllBytes(pdf[0].toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    /** The scheduler's executor with its seconds read as milliseconds, counting the ticks. */
    static class FastTicks extends ScheduledThreadPoolExecutor {
        /**
         * Incremented before each tick runs, so the tick that ends the schedule is counted too.
         */
        final AtomicInteger count = new AtomicInteger();

        FastTicks() {
            super(1);
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable tick, long delay, long period, TimeUnit unit) {
            return super.scheduleAtFixedRate(() -> {
                count.incrementAndGet();
                tick.run();
            }, unit.toSeconds(delay), unit.toSeconds(period), TimeUnit.MILLISECONDS);
        }
    }

    private void awaitEnd(FastTicks ticks) {
        // last[0] is the count seen last (starting at -1, so the first poll records it) and
        // last[1] the time it last changed.
        long[] last = {-1, 0};
        backend.await(() -> {
            long now = System.currentTimeMillis(), count = ticks.count.get();
            if (count != last[0]) {
                last[0] = count;
                last[1] = now;
            }
            // The run counts as over once no tick has arrived for more than 400 ms, twenty of the
            // 20 ms periods.
            return now - last[1] > 400;
        });
    }

    @Test
    public void thePrintScheduleEndsAfterItsSessionAndARestartNeverRunsTwice() {
        backend.started(backend.logIn("sales", "sales123"));
        FastTicks ticks = new FastTicks();
        // Swapping the static executor must happen before start(), or the scheduler would tick at
        // real speed and go uncounted.
        ReflectionHelpers.setStaticField(PrintListScheduler.class, "executor", ticks);
        PrintListScheduler.start(); // as sending a direct-sale invoice or a return does
        awaitEnd(ticks);
        assertEquals(182, ticks.count.get()); // every 20 s for an hour, then one more tick ends it
        // Two back-to-back starts must add one more run, not two: the total reaches 364, or 365
        // with one extra tick tolerated, and never 546.
        PrintListScheduler.start();
        PrintListScheduler.start();
        awaitEnd(ticks);
        assertTrue(String.valueOf(ticks.count.get()), List.of(364, 365).contains(ticks.count.get()));
    }
}
