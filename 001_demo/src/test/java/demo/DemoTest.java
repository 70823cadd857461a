/*
 * Tests that run Demo against camera folders written under cameras/ and check what it prints, the
 * pictures it saves under D:/snap_java and its static fields. The main test gives folders to the
 * first two addresses only, so the third one fails to connect. It then calls main, fires the first
 * listener of the Trigger and Opengate buttons, and closes the frame through its close listener.
 * The other two tests call PlateCallback and savePic directly.
 */
package demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jna.Memory;

import java.awt.Button;
import java.awt.Component;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/** Runs the program against camera folders under cameras/, the SDK stand-in's cameras. */
public class DemoTest {
	/**
	 * All three are passed to main, but only the first two get camera folders.
	 */
	static final String[] IPS = {"127.0.0.1", "127.0.0.2", "127.0.0.3"};

	@After
	public void removeFolders() throws IOException {
		for (String ip : IPS) {
			delete(Paths.get("cameras", ip));
			delete(Paths.get("D:/snap_java", ip));
		}
	}

	@Test
	public void opensCamerasTriggersOpensGateAndCloses() throws Exception {
		// @After runs only after a test, so this clears folders left behind by an earlier run that
		// stopped part way.
		removeFolders();
		byte[][] full = {{1, 2, 3}, {4, 5}};
		byte[][] plate = {{6}, {7, 8, 9}};
		String[] numbers = {"A12345", "B67890"};
		String[] colors = {"blue", "yellow"};
		for (int i = 0; i < 2; i++) {
			Path camera = Files.createDirectories(Paths.get("cameras", IPS[i]));
			Files.write(camera.resolve("plate.txt"), (numbers[i] + "\n" + colors[i] + "\n").getBytes(StandardCharsets.UTF_8));
			Files.write(camera.resolve("full.jpg"), full[i]);
			Files.write(camera.resolve("plate.jpg"), plate[i]);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Swaps System.out for a UTF-8 stream so the printed text can be checked; the finally
		// block puts the real stream back even if main or a listener throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Demo.main(IPS);
			// The listener is called directly with a null event, so the handler must not read its
			// event.
			button("Trigger").getActionListeners()[0].actionPerformed(null);
			button("Opengate").getActionListeners()[0].actionPerformed(null);
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString("UTF-8");
		assertTrue(printed, printed.contains("127.0.0.1: connect successed"));
		assertTrue(printed, printed.contains("127.0.0.3: connect failed"));
		assertTrue(printed, printed.contains("Camera2: Trigger successed"));

		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		for (int i = 0; i < 2; i++) {
			File[] saved = Paths.get("D:/snap_java", IPS[i], today).toFile().listFiles();
			// listFiles returns no set order, so the files are sorted by name; with equal time
			// prefixes "_A12345.jpg" sorts before "_A12345_plate.jpg" because '.' is lower than
			// '_'.
			Arrays.sort(saved, Comparator.comparing(File::getName));
			assertEquals(2, saved.length);
			// The 17 digits match the yyyyMMddHHmmssSSS pattern used in the savePic test.
			assertTrue(saved[0].getName(), saved[0].getName().matches("\\d{17}_" + numbers[i] + "\\.jpg"));
			assertTrue(saved[1].getName(), saved[1].getName().matches("\\d{17}_" + numbers[i] + "_plate\\.jpg"));
			assertArrayEquals(full[i], Files.readAllBytes(saved[0].toPath()));
			assertArrayEquals(plate[i], Files.readAllBytes(saved[1].toPath()));
			// Each connected camera's gate log must hold exactly one "open" line, written by the
			// single Opengate click.
			assertEquals(Collections.singletonList("open"), Files.readAllLines(Paths.get("cameras", IPS[i], "gate.log")));
		}
		// The title joins one entry per camera, each ending in a space, including the trailing
		// one.
		assertEquals("1.127.0.0.1,1,A12345,blue 2.127.0.0.2,1,B67890,yellow ", Demo.mainFrame.getTitle());

		// Only Demo.CloseListener instances are called, each with a null event.
		for (WindowListener listener : Demo.mainFrame.getWindowListeners()) {
			if (listener instanceof Demo.CloseListener) {
				listener.windowClosing(null);
			}
		}
		// After closing, all six handles must be back to zero.
		assertArrayEquals(new int[6], Demo.hSDK);
	}

	@Test
	public void plateFieldWithoutZeroByteIsReadAtFullWidth() {
		// The result buffer is zeroed first, so every byte the test does not write is 0.
		Memory result = new Memory(1716);
		result.clear();
		byte[] number = new byte[128];
		Arrays.fill(number, (byte) 'A');
		// The 128-byte number field is filled with 'A' and has no zero byte, and the colour starts
		// right after it at offset 128.
		result.write(0, number, 0, 128);
		result.write(128, "green".getBytes(StandardCharsets.UTF_8), 0, 5);
		new Demo.PlateCallback().ICE_IPCSDK_Plate(5, "127.0.0.3", result, null, 0, null, 0, 0, 0);
		// The number must be all 128 characters, with none of "green" from the next field.
		assertEquals(new String(number, StandardCharsets.UTF_8), Demo.strNumbers[5]);
		assertEquals("green", Demo.strColors[5]);
	}

	@Test
	public void savePicNamesTheFileByTimePlateAndType() throws Exception {
		// A fixed time makes the folder (20240102) and the file name prefix predictable.
		long time = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse("20240102030405006").getTime();
		// Type 3 adds the "_trigger" suffix, and the plate "A/B\\C " becomes "A_B_C": the slash
		// and backslash become underscores and the trailing space is gone.
		Demo.savePic("127.0.0.3", "A/B\\C ", new byte[] {1}, 3, time);
		File saved = new File("D:/snap_java/127.0.0.3/20240102/20240102030405006_A_B_C_trigger.jpg");
		assertArrayEquals(new byte[] {1}, Files.readAllBytes(saved.toPath()));
	}

	private static Button button(String label) {
		for (Component component : Demo.mainPanelRight.getComponents()) {
			if (component instanceof Button && label.equals(((Button) component).getLabel())) {
				return (Button) component;
			}
		}
		// Fails the test if the right panel has no button with that label.
		throw new AssertionError("no button " + label);
	}

	private static void delete(Path path) throws IOException {
		if (Files.exists(path)) {
			try (Stream<Path> files = Files.walk(path)) {
				// Reverse order deletes the files inside a folder before the folder itself; failed
				// deletes are ignored.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
