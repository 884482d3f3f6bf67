/*
 * Prints a WebView's page as soon as it finishes loading. It sends the page to the Android print
 * service under the name Payment Document. When the current user has auto-print on, it also writes
 * the page to a PDF and shows a please-wait toast. The callback then receives null.
 */
package com.aldatix.managers

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

import com.aldatix.shared.utils.AppUtils

import print.pdf.PdfPrintJob

class PrintingWebViewClient(val context: Context?, val webView: WebView?, private val callback: ((String?) -> Unit)?) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Needs a non-null context. With a null context the cast to PrintManager throws.
        val printManager = context?.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // Uses the WebView passed to the constructor, not the view argument, so it must be
        // non-null.
        val printAdapter = webView!!.createPrintDocumentAdapter("Document")
        val job =
            printManager.print("Payment Document", printAdapter, PrintAttributes.Builder().build())
        val printJobs: MutableList<PrintJob> = printManager.printJobs
        printJobs.add(job)
        if (AppUtils.getUser().autoPrintStatus) {
            // Reuses the same print adapter to write a PDF named payment_document under the given
            // folder.
            PdfPrintJob("Examplecorp/Documents/PrintJobs", "payment_document")
                .print(printAdapter)
            DialogManager.showToast(TranslationManager.translate("MessagePleaseWait"))
        }
        callback?.invoke(null)
    }
}
