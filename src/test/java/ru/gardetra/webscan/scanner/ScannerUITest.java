/*
 * Drives ScannerUI as its page would, starting it through a proxy stub that supplies the applet
 * parameters. The tests take the device list and the page images to scan from system properties,
 * and capture System.out to read the page calls and driver messages. Scans are files named
 * scannedFile_<id> with .jpg or .zip in the user's home folder, and a settings file there is read
 * at init. The tests cover choosing devices, scanning, showing and deleting scans, negotiating
 * settings, handing scans to the page, uploading on the task queue, and closing the page in a
 * separate process.
 */
package ru.gardetra.webscan.scanner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.gardetra.webscan.scanner.ImageAreaTest.RED;
import static ru.gardetra.webscan.scanner.ImageAreaTest.WHITE;
import static ru.gardetra.webscan.scanner.ImageAreaTest.filled;
import static ru.gardetra.webscan.scanner.ImageAreaTest.paint;

import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import server.UploadServer;

/** The page's jobs, run through ScannerUI as the page joins it; the page's calls are read from what TApplet.JSCall prints. */
class ScannerUITest {

	static final String home = System.getProperty("user.home");
	/**
	 * The settings file is deleted before each test so every applet starts from default settings.
	 */
	static final File settings = new File(home + "\\selectedDevice");

	/**
	 * The folder from which the scans are taken; when it is emptied, scanning fails.
	 */
	@TempDir
	File paper;
	/**
	 * Everything printed lands here until restore puts the console stream back.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final PrintStream console = System.out;

	@BeforeEach
	void prepare() throws IOException {
		settings.delete();
		System.setProperty("scanner.devices", "HP,Canon");
		System.setProperty("scanner.paper", paper.getPath());
		// Clearing the property leaves the driver's own resolution list, 75 to 600, in force.
		System.clearProperty("scanner.resolutions");
		// A 300 × 400 portrait page and a 400 × 300 landscape page.
		ImageIO.write(filled(300, 400), "png", new File(paper, "page1.png"));
		ImageIO.write(filled(400, 300), "png", new File(paper, "page2.png"));
		// Autoflush and UTF-8 let printed() decode the Cyrillic page calls as they are written.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
	}

	@AfterEach
	void restore() {
		System.setOut(console);
	}

	private String printed() throws IOException {
		return printed.toString("UTF-8");
	}

	private static ScannerUI start(String... parameters) {
		final Map<String, String> map = new HashMap<>();
		for (String parameter : parameters)
			map.put(parameter.split("=")[0], parameter.split("=")[1]);
		ScannerUI applet = new ScannerUI();
		// The proxy answers getParameter from the map and returns null for every other stub
		// method.
		applet.setStub((AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(), new Class<?>[] {AppletStub.class},
				(proxy, method, args) -> method.getName().equals("getParameter") ? map.get(args[0]) : null));
		applet.init();
		return applet;
	}

	private static ScannerUI startWith(String... parameters) {
		ScannerUI applet = start(parameters);
		// startWith selects the first listed device and fails the test if that is refused.
		assertTrue(applet.selectDevice("HP"));
		return applet;
	}

	static File scanFile(String id, String extension) {
		return new File(home + "\\scannedFile_" + id + extension);
	}

	private static void save(String settingsText) throws IOException {
		FileWriter writer = new FileWriter(settings);
		writer.write(settingsText);
		writer.close();
	}

	private String waitFor(String pattern) throws Exception {
		// Polls the output up to 200 × 50 ms, that is 10 s, for work done on background tasks. It
		// returns group 1, so each pattern needs one group.
		Matcher matcher = Pattern.compile(pattern).matcher("");
		for (int i = 0; i < 200 && !matcher.reset(printed()).find(); i++)
			Thread.sleep(50);
		assertTrue(matcher.reset(printed()).find(), pattern);
		return matcher.group(1);
	}

	// the task deletes the file after it has called the page back
	private static boolean deleted(File file) throws InterruptedException {
		for (int i = 0; i < 200 && file.exists(); i++)
			Thread.sleep(50);
		return !file.exists();
	}

	@Test
	void startsInThePageWithTheSavedScanner() throws Exception {
		save("{\"LastUsedDevice\":\"Canon\"}");
		// The device saved in the settings file is selected at init, and the page callback
		// receives the appletId.
		ScannerUI applet = start("appletId=ws-scanner", "idControl=c1", "needContentShow=true");
		assertEquals("Canon", applet.getLastSelectedDevice());
		assertNotNull(applet.imageArea);
		assertTrue(printed().contains("page> eval[if (typeof ___ws_java_callback == 'function') ___ws_java_callback(\"ws-scanner\");]"));
		// Without needContentShow, no image area is made.
		assertNull(start().imageArea);
	}

	@Test
	void answersPing() {
		assertEquals("pong", start().ping());
	}

	@Test
	void listsScannersLeavingOutWiaOnesUnlessAllAre() {
		ScannerUI applet = start();
		// The property is read on each call, so changes made after init count. Names carrying the
		// prefix seen here, in either case, are left out.
		System.setProperty("scanner.devices", "WIA-Canon,HP,wiaLide,Epson");
		assertEquals("HP,Epson", applet.getDeviceNames());
		System.setProperty("scanner.devices", "WIA-Canon,WIA-HP");
		// When every name carries the prefix, only the first is returned.
		assertEquals("WIA-Canon", applet.getDeviceNames());
		System.clearProperty("scanner.devices");
		// No property gives an empty list.
		assertEquals("", applet.getDeviceNames());
	}

	@Test
	void choosesAScanner() {
		ScannerUI applet = start();
		assertTrue(applet.selectDevice("Canon"));
		assertEquals("Canon", applet.getLastSelectedDevice());
		// An unknown name returns false and also clears the current selection.
		assertFalse(applet.selectDevice("Epson"));
		assertEquals("", applet.getLastSelectedDevice());
	}

	@Test
	void scansPagesToJpgFilesAndShowsTheLast() throws Exception {
		ScannerUI applet = start("needContentShow=true");
		// Scanning fails until a device is selected.
		assertFalse(applet.scan());
		assertTrue(applet.selectDevice("HP"));
		assertTrue(applet.scan());
		assertTrue(applet.addNewScan());
		String[] ids = applet.getScanFiles().split(",");
		assertEquals(2, ids.length);
		for (String id : ids)
			assertEquals(300, ImageIO.read(scanFile(id, ".jpg")).getWidth());
		applet.imageArea.setSize(200, 200);
		// The 0xF0F0F0 mask drops the low bits of each channel, because JPEG compression shifts
		// the red slightly.
		assertEquals(RED & 0xF0F0F0, paint(applet.imageArea).getRGB(100, 100) & 0xF0F0F0);

		for (File page : paper.listFiles())
			page.delete();
		// With no pages to take, scan returns false and the list keeps its two ids.
		assertFalse(applet.scan());
		assertEquals(2, applet.getScanFiles().split(",").length);
	}

	@Test
	void showsAScanOnlyFromTheScansFolder() throws Exception {
		ScannerUI applet = startWith("needContentShow=true");
		assertTrue(applet.scan());
		applet.imageArea.setSize(200, 100);
		// The image is cleared first so that only showImage can put the scan back.
		applet.imageArea.setImage(null);
		assertTrue(applet.showImage(applet.getScanFiles()));
		// 300x400 fitted to the height: 75 wide from x 62
		assertEquals(WHITE, paint(applet.imageArea).getRGB(61, 50));
		assertEquals(RED & 0xF0F0F0, paint(applet.imageArea).getRGB(63, 50) & 0xF0F0F0);
		// A path leading out of the scans folder is refused.
		assertFalse(applet.showImage("../" + applet.getScanFiles()));
	}

	@Test
	void deletesScansAndClearsTheArea() throws Exception {
		ScannerUI applet = startWith("needContentShow=true");
		applet.scan();
		applet.scan();
		applet.scan();
		String[] ids = applet.getScanFiles().split(",");
		applet.imageArea.setSize(100, 100);

		assertTrue(applet.deleteScan(ids[0]));
		assertFalse(scanFile(ids[0], ".jpg").exists());
		// A second delete of the same id returns false, and the remaining ids keep their order.
		assertFalse(applet.deleteScan(ids[0]));
		assertEquals(ids[1] + "," + ids[2], applet.getScanFiles());

		assertTrue(applet.deleteAll());
		assertFalse(scanFile(ids[1], ".jpg").exists() || scanFile(ids[2], ".jpg").exists());
		assertEquals("", applet.getScanFiles());
		// After deleteAll, the area paints white where the scan was.
		assertEquals(WHITE, paint(applet.imageArea).getRGB(50, 50));
	}

	@Test
	void checksKeepsAndNegotiatesSettings() throws Exception {
		ScannerUI applet = startWith();
		// "{}" means every value was accepted, and the driver prints each setting it applies at
		// scan time in the order checked below.
		assertEquals("{}", applet.setParams("{\"Resolution\":300, \"ShowUserInterface\":false, \"PixelType\":2, \"AutoFeed\":true, \"AutoFeedSize\":1}"));
		assertTrue(applet.getParams().startsWith("{ \"Resolution\":300.0, \"ShowUserInterface\":false, \"AutoFeed\":true, \"AutoFeedSize\":1,"));
		assertTrue(applet.scan());
		assertTrue(printed().contains("HP: resolution 300.0\nHP: capability 257 = 2\nHP: capability 4098 = true\nHP: capability 1 = 1\n"));

		String notDone = "Не удалось установить параметр! Взято значение по умолчанию: ";
		// Each refused key gets a message carrying the default that replaced it, and getParams
		// then shows those defaults.
		assertEquals("{\"Resolution\":\"" + notDone + "75.0\",\"PixelType\":\"" + notDone + "0\",\"Duplex\":\"" + notDone
				+ "не использовать двухстороннее сканирование\"}", applet.setParams("{\"Resolution\":1200, \"PixelType\":4, \"Duplex\":true}"));
		assertTrue(applet.getParams().startsWith("{ \"Resolution\":75.0, \"ShowUserInterface\":false, \"AutoFeed\":true, \"AutoFeedSize\":1, \"Duplex\":false, \"PixelType\":0,"));

		// The property narrows the allowed resolutions, and a refused 150 falls back to 100.0, the
		// first listed value.
		System.setProperty("scanner.resolutions", "100,200,300");
		assertEquals("{}", applet.setParams("{\"Resolution\":200}"));
		assertEquals("{\"Resolution\":\"" + notDone + "100.0\"}", applet.setParams("{\"Resolution\":150}"));

		System.clearProperty("scanner.devices");
		// With no devices left, the answer has a single ALL key.
		assertEquals("{\"ALL\":\"No selected scanner!\"}", applet.setParams("{\"LastUsedDevice\":\"Epson\"}"));
	}

	@Test
	void refusesToScanWithSavedSettingsTheScannerCantDo() throws Exception {
		save("{\"ShowUserInterface\":false, \"PixelType\":3, \"LastUsedDevice\":\"HP\"}");
		ScannerUI applet = start();
		// The saved settings pass at init; only the first scan finds them bad, and later scans
		// keep failing without making files.
		assertFalse(applet.isBadParams());
		assertFalse(applet.scan());
		assertTrue(applet.isBadParams());
		assertFalse(applet.scan());
		assertTrue(printed().contains("CardScanner.scan()\nBad params!!!\n"));
		assertEquals("", applet.getScanFiles());
	}

	@Test
	void tellsTheScannersCapabilities() {
		ScannerUI applet = start();
		// With no device selected, the capabilities are an empty string.
		assertEquals("", applet.availableParams());
		applet.selectDevice("HP");
		assertEquals("{\"Resolution\": [75.0,100.0,150.0,200.0,300.0,600.0],\"PixelType\": [\"Black_White\",\"Gray\",\"RGB\"],"
				+ "\"ShowUserInterface\":true,\"Duplex\":false,\"AutoFeed\":true}", applet.availableParams());
		System.setProperty("scanner.resolutions", "100,200");
		assertTrue(applet.availableParams().startsWith("{\"Resolution\": [100.0,200.0],"));
	}

	@Test
	void handsOneScanOrAZipOfSeveralToThePage() throws Exception {
		ScannerUI applet = startWith("idControl=c1");
		// With no scans, upload calls nothing on the page.
		applet.upload();
		assertFalse(printed().contains("Calling JS"));
		applet.scan();
		String id = applet.getScanFiles();
		// The control id "undefined" falls back to the idControl parameter. Each backslash of the
		// path appears four times in the printed call, and handing the scan over empties the list.
		applet.upload("undefined");
		assertTrue(printed().contains("page> $ws.single.ControlStorage.get('c1')._setImagesCount('1')\n"));
		assertTrue(printed().contains("page> $ws.single.ControlStorage.get('c1')._imageUpload('"
				+ (home + "\\scannedFile_" + id + ".jpg").replace("\\", "\\\\\\\\") + "')\n"));
		assertEquals("", applet.getScanFiles());

		applet.scan();
		applet.scan();
		applet.upload("c2");
		// Several scans are zipped on a background task, so the test waits for the call and takes
		// the zip's id from it.
		String zip = waitFor("get\\('c2'\\)._imageUpload\\('.*scannedFile_(\\d+)\\.zip'\\)");
		List<String> entries = new ArrayList<>();
		ZipInputStream in = new ZipInputStream(new FileInputStream(scanFile(zip, ".zip")));
		for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
			entries.add(entry.getName() + " " + ImageIO.read(in).getHeight());
		in.close();
		// The entries are numbered from 1 in scan order, and each is a 400-pixel-high portrait
		// scan.
		assertEquals("[Scan_1.jpg 400, Scan_2.jpg 400]", entries.toString());
	}

	@Test
	void handsEachScanWhenSendingSingleFiles() throws Exception {
		// With sendSingleFile, each .jpg is handed over in list order after the count, and no zip
		// is made.
		ScannerUI applet = startWith("idControl=c1", "sendSingleFile=true");
		applet.scan();
		applet.scan();
		String[] ids = applet.getScanFiles().split(",");
		applet.upload();
		String text = printed();
		assertTrue(text.contains("page> $ws.single.ControlStorage.get('c1')._setImagesCount('2')\n"));
		assertTrue(text.indexOf(ids[0] + ".jpg')") < text.indexOf(ids[1] + ".jpg')"));
		assertFalse(text.contains(".zip"));
	}

	@Test
	void uploadsAFileToTheServerOnTheTaskQueue(@TempDir File received) throws Exception {
		ScannerUI applet = startWith();
		applet.scan();
		File scan = scanFile(applet.getScanFiles(), ".jpg");
		byte[] bytes = Files.readAllBytes(scan.toPath());
		// Port 0 makes the upload server pick a free port, and the server saves what it receives
		// into the given folder.
		HttpServer server = UploadServer.start(0, received);
		String target = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
		String params = "{\"idControl\":\"c1\",\"method\":\"Файл.Загрузить\",\"targetURL\":\"" + target + "\",\"postName\":\"scan\","
				+ "\"cookie\":\"sid=42\",\"requestParams\":{\"Папка\":\"1\"},\"fileParams\":{\"Имя\":\"scan.jpg\"}}";
		File outside = new File(paper, "page1.png");
		// A file outside the scans folder is not uploaded and is left in place, as the last check
		// of this part shows.
		applet.uploadFile(params, outside.getPath());
		applet.uploadFile(params, scan.getPath());
		String answer = waitFor("page> \\$ws.single.ControlStorage.get\\('c1'\\)._loaded\\('(.*)'\\)\n");
		assertTrue(answer.contains("\"method\":\"Файл.Загрузить\""));
		assertTrue(answer.contains("\"size\":" + bytes.length));
		assertTrue(answer.contains("\"cookie\":\"sid=42\""));
		// The saved bytes must equal the scan, and the scan file is removed after the page is
		// called back.
		assertArrayEquals(bytes, Files.readAllBytes(new File(received, scan.getName()).toPath()));
		assertTrue(deleted(scan));
		assertTrue(outside.exists());

		server.stop(0);
		printed.reset();
		applet.scan();
		// After the upload, the first id is still listed, so the new scan is taken as the second
		// id.
		scan = scanFile(applet.getScanFiles().split(",")[1], ".jpg");
		applet.uploadFile(params, scan.getPath());
		// With the server stopped, _loaded receives undefined, and the scan file is still deleted.
		assertEquals("undefined", waitFor("_loaded\\('(.*)'\\)"));
		assertTrue(deleted(scan));
	}

	@Test
	void closingThePageKeepsTheSettingsAndDeletesTheScans() throws Exception {
		// The child process gets the same home folder and properties, so it reads and writes the
		// same settings file and pages.
		Process page = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--limit-modules", "java.se,jdk.httpserver",
				"-Duser.home=" + home, "-Dscanner.devices=HP", "-Dscanner.paper=" + paper, "-cp", System.getProperty("java.class.path"),
				"browser.AppletPage", "appletId=ws-scanner").redirectErrorStream(true).start();
		OutputStream calls = page.getOutputStream();
		// Calls are tab-separated lines; close makes the page run stop and destroy.
		calls.write("selectDevice\tHP\nscan\ngetScanFiles\nclose\n".getBytes("UTF-8"));
		calls.close();
		// All of the output is read before waitFor, so the child cannot block on a full pipe.
		String output = new Scanner(page.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(page.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, page.exitValue(), output);
		Matcher id = Pattern.compile("getScanFiles = (\\d+)").matcher(output);
		assertTrue(id.find(), output);
		// Closing the page deletes the scan, tells the page the applet is going away, and saves
		// the chosen device to the settings file.
		assertFalse(scanFile(id.group(1), ".jpg").exists());
		assertTrue(output.contains("page> $ws.java.destroy('scanner')"));
		assertTrue(new String(Files.readAllBytes(settings.toPath()), "UTF-8").contains("\"LastUsedDevice\":\"HP\""));
	}
}
