/*
 * Stand-in for the device's print service: Robolectric's PrintManager has no print spooler, so a
 * print call is dropped. This shadow keeps the name of each print job that the
 * spooler would receive, and returns no PrintJob. Registered with shadows= in robolectric.properties.
 */
package hr.syvevio.cuvar.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSpooler {
    public final List<String> jobNames = new ArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
            PrintAttributes attributes) {
        jobNames.add(printJobName);
        return null;
    }
}
