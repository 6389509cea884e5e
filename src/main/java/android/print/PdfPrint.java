package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

/**
 * Drives a {@link PrintDocumentAdapter} (e.g. a WebView's) without the print dialog, the way the print
 * system does (start, layout, write, finish), and writes the document as a PDF file.
 * Lives in package android.print: the layout and write callbacks can't be made from outside it.
 */
public class PdfPrint {

    private static final String TAG = PdfPrint.class.getSimpleName();

    /** Told once the adapter has written the file or has given up (the caller checks the file). */
    public interface OnPrintListener {
        void onPrintDone();
    }

    private final PrintAttributes printAttributes;
    private OnPrintListener listener;

    public PdfPrint(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    public void setListener(OnPrintListener listener) {
        this.listener = listener;
    }

    public void print(final PrintDocumentAdapter printAdapter, final File path, final String fileName) {
        if (printAdapter == null) {
            Log.e(TAG, "no print adapter");
            done(null);
            return;
        }

        printAdapter.onStart();
        printAdapter.onLayout(null, printAttributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor output = getOutputFile(path, fileName);
                if (output == null) {
                    finish(printAdapter, null);
                    return;
                }

                printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        finish(printAdapter, output);
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        Log.e(TAG, "write failed: " + error);
                        finish(printAdapter, output);
                    }

                    @Override
                    public void onWriteCancelled() {
                        finish(printAdapter, output);
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                Log.e(TAG, "layout failed: " + error);
                finish(printAdapter, null);
            }

            @Override
            public void onLayoutCancelled() {
                finish(printAdapter, null);
            }
        }, null);
    }

    private void finish(PrintDocumentAdapter printAdapter, ParcelFileDescriptor output) {
        printAdapter.onFinish();
        done(output);
    }

    private void done(ParcelFileDescriptor output) {
        if (output != null) {
            try {
                output.close();
            } catch (Exception e) {
                // the file is written; a failed close must not keep the caller waiting
                Log.e(TAG, "close failed", e);
            }
        }
        if (listener != null)
            listener.onPrintDone();
    }

    private ParcelFileDescriptor getOutputFile(File path, String fileName) {
        if (!path.exists() && !path.mkdirs())
            Log.e(TAG, "can't make the folder " + path);

        File file = new File(path, fileName);
        try {
            file.delete();
            file.createNewFile();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (Exception e) {
            Log.e(TAG, "can't open " + file, e);
            return null;
        }
    }
}
