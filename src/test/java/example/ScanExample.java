/*
 * Shows how an app uses the barcode scanner: point serialport.path at a temporary file that serves
 * as the scanner's line, open the scanner with a main-looper Handler, trigger a scan, and collect
 * codes from Barcode1D messages.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.dallatix.Barcode1D.Barcode1DManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What an app does with the barcode scanner; run it with: mvn -B test -Dtest=ScanExample */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
	@Test
	public void scan() throws Exception {
		Path folder = Files.createTempDirectory("line");
		Path line = Files.createFile(folder.resolve("ttyS" + Barcode1DManager.Port));
		System.setProperty("serialport.path", folder + "/ttyS%d");

		List<String> codes = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Barcode1DManager.Barcode1D)
					codes.add(msg.getData().getString("data"));
			}
		};
		Barcode1DManager scanner = new Barcode1DManager();
		scanner.Open(handler);
		scanner.Scan();
		// Here the scanner reads a code and sends it down the line.
		Files.write(line, "4006381333931".getBytes("US-ASCII"), StandardOpenOption.APPEND);
		// Up to 150 passes of 20 ms, about 3 s: the handler runs on the main looper, which
		// dispatches here only when idled.
		for (int i = 0; i < 150 && codes.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Prints an empty list if no code arrived; nothing is asserted.
		System.out.println("Scanned: " + codes);
		scanner.Close();
	}
}
