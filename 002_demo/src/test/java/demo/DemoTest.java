/*
 * Tests that run Demo.main for one address against a folder under cameras/. They check the printed
 * lines and the picture saved under D:/Parking_java. The parking test runs main on a daemon thread
 * and polls the captured output with waitFor. Each detection is written as spaces.txt through a
 * temporary file and an atomic move, so a half-written file is never read.
 */
package demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Runs the program against a camera folder under cameras/, the SDK stand-in's camera. */
public class DemoTest {
	static final String IP = "127.0.0.1";
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream stdout;

	@Before
	public void captureOutput() throws IOException {
		// Each test gets a fresh instance, so stdout is still null here and only the folders are
		// cleared.
		removeFolders();
		stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
	}

	@After
	public void removeFolders() throws IOException {
		if (stdout != null) {
			System.setOut(stdout);
		}
		delete(Paths.get("cameras", IP));
		delete(Paths.get("D:/Parking_java", IP));
	}

	@Test
	public void printsEachParkingSpaceAndSavesThePicture() throws Exception {
		Path camera = Files.createDirectories(Paths.get("cameras", IP));
		Thread program = new Thread(() -> Demo.main(new String[] {IP}));
		// Daemon, so a main that keeps running cannot keep the JVM alive after the tests.
		program.setDaemon(true);
		program.start();
		waitFor("connect success");

		byte[] picture = {1, 2, 3};
		Files.write(camera.resolve("spaces.jpg"), picture);
		ByteArrayOutputStream spaces = new ByteArrayOutputStream();
		// The file is encoded in GB2312 so the Chinese plate character survives.
		spaces.write("1 ".getBytes("GB2312"));
		spaces.write("\u7ca4B12345".getBytes("GB2312"));
		spaces.write(" 1 1 1\n2 - 0 0 0\n".getBytes("GB2312"));
		Files.write(camera.resolve("spaces.tmp"), spaces.toByteArray());
		Files.move(camera.resolve("spaces.tmp"), camera.resolve("spaces.txt"), StandardCopyOption.ATOMIC_MOVE);
		// "No change" comes only from the second line, so both lines have been printed by now.
		waitFor("No change");

		assertEquals("connect success\n"
				+ "1,127.0.0.1,1,Car in parking space,\u7ca4B12345,Blue,book,Car in\n"
				+ "2,127.0.0.1,2,empty,,Unknown,temporary,No change\n",
				printed());

		// Unlisted codes print empty, and spaces beyond six are left out.
		out.reset();
		// Seven lines: the first uses codes 9, 3 and 3, and the last six are empty spaces.
		Files.write(camera.resolve("spaces.tmp"), "3 - 9 3 3\n2 - 0 0 0\n2 - 0 0 0\n2 - 0 0 0\n2 - 0 0 0\n2 - 0 0 0\n2 - 0 0 0\n".getBytes("GB2312"));
		Files.move(camera.resolve("spaces.tmp"), camera.resolve("spaces.txt"), StandardCopyOption.ATOMIC_MOVE);
		// The first field keeps counting across detections, so this batch starts at 3 and its
		// sixth space prints as 8.
		waitFor("8,127.0.0.1,6,");
		// Leaves time for a seventh line to show up before the lines are counted.
		Thread.sleep(300);
		String[] lines = printed().split("\n");
		assertEquals(6, lines.length);
		assertEquals("3,127.0.0.1,1,,,,,", lines[0]);

		// The first detection's picture is saved before the second detection is read.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File[] saved = Paths.get("D:/Parking_java", IP, today).toFile().listFiles();
		assertEquals(1, saved.length);
		// Unlike the plate pictures, the name here is only the 17-digit time.
		assertTrue(saved[0].getName(), saved[0].getName().matches("\\d{17}\\.jpg"));
		assertArrayEquals(picture, Files.readAllBytes(saved[0].toPath()));
	}

	@Test
	public void addressWithoutCameraDoesNotConnect() throws Exception {
		// Called directly: with no folder for this address, main prints only the failure and
		// returns.
		Demo.main(new String[] {"127.0.0.2"});
		assertEquals("connect failed\n", printed());
	}

	private String printed() throws IOException {
		// Turns platform line endings into "\n" so the expected strings hold on any OS.
		return out.toString("UTF-8").replace(System.lineSeparator(), "\n");
	}

	private void waitFor(String text) throws Exception {
		// Polls every 100 ms, for about 10 seconds at most, then asserts with the whole output as
		// the message.
		for (int i = 0; i < 100 && !out.toString("UTF-8").contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains(text));
	}

	private static void delete(Path path) throws IOException {
		if (Files.exists(path)) {
			try (Stream<Path> files = Files.walk(path)) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
