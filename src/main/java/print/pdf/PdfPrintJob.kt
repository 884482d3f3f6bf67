/*
 * Renders a PrintDocumentAdapter's content straight to a PDF file in a folder under external
 * storage. print asks the adapter for a layout with A4, 600 dpi, no-margin attributes. When layout
 * finishes it opens a new temp file as a read-write descriptor and has the adapter write all pages
 * into it. It closes the descriptor on finish, failure or cancel.
 */
package print.pdf

import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log
import java.io.File

class PdfPrintJob (path:String, fileName:String){
    companion object{
       private const val logTag ="a"
    }
    private val folderPath = path
    /**
     * Built from the external storage root plus path; for example, path "docs" gives the root
     * followed by "/docs".
     */
    private val folder = File(Environment.getExternalStorageDirectory().toString()+"/"+folderPath)
    private var fileName = fileName
    public fun print(printAdapter:PrintDocumentAdapter){

        printAdapter.onLayout(null,createPrintAttributes(),null,object :PrintDocumentAdapter.LayoutResultCallback(){
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                // If no descriptor can be opened, the layout result is dropped and nothing is
                // written.
                val descriptor = openTempFileDescriptor() ?: return
                printAdapter.onWrite(arrayOf(PageRange.ALL_PAGES),descriptor,
                    CancellationSignal(),object :PrintDocumentAdapter.WriteResultCallback(){
                        override fun onWriteFinished(pages: Array<out PageRange>) {
                            super.onWriteFinished(pages)
                            // Each of the three end callbacks closes the descriptor so the file
                            // handle is released.
                            descriptor.close()
                        }
                        override fun onWriteFailed(error: CharSequence?) {
                            super.onWriteFailed(error)
                            descriptor.close()
                        }
                        override fun onWriteCancelled() {
                            super.onWriteCancelled()
                            descriptor.close()
                        }
                    })
            }
        },null)
    }
    private fun createPrintAttributes():PrintAttributes{
        return PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("RESOLUTION", "RESOLUTION", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
    }
    private fun openTempFileDescriptor():ParcelFileDescriptor?{
        try {
            if (!folder.exists())
                folder.mkdirs()
            // fileName is used as a prefix, so a generated part comes before ".pdf"; a prefix
            // shorter than three characters makes createTempFile throw, which is caught below.
            val pdf = File.createTempFile(fileName,".pdf",folder)

            return ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE)
        } catch (e: Exception) {
            // Any failure while creating the folder or file is logged, and null is returned.
            Log.e(PdfPrintJob.logTag, "Failed to open ParcelFileDescriptor", e)
        }
        return null
    }
}
