/*
 * Runs a TWAIN scanner from a web page through an applet. The page calls public methods to pick a
 * device, test and set scan parameters, scan pages, browse or delete them, and upload them. Each
 * scan or capability probe calls cardScanner.acquire() and then blocks in wait() on this object
 * until the library's update callback calls notify(). During that acquisition, negotiate either
 * records the device capabilities and cancels (when testParams is set) or applies the stored
 * ScannerParams. Scanned pages are saved as JPEG files in the user's home folder and tracked by id
 * in imagesId, which the upload, show and delete methods read and change.
 */
package ru.gardetra.webscan.scanner;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JScrollPane;

import ru.gardetra.applet.TApplet;
import ru.gardetra.applet.service.Service;
import ru.gardetra.webscan.action.UploadFileJSONAction;

import uk.co.mmscomputing.device.scanner.Scanner;
import uk.co.mmscomputing.device.scanner.ScannerDevice;
import uk.co.mmscomputing.device.scanner.ScannerIOException;
import uk.co.mmscomputing.device.scanner.ScannerIOMetadata;
import uk.co.mmscomputing.device.scanner.ScannerListener;
import uk.co.mmscomputing.device.twain.TwainCapability;
import uk.co.mmscomputing.device.twain.TwainIOMetadata;
import uk.co.mmscomputing.device.twain.TwainSource;

public class ScannerUI extends TApplet implements ScannerListener
{
	private static final long serialVersionUID = 1L;

    /**
     * Base names of files in the user's home folder; createPath adds an optional "_" postfix and
     * an extension to them.
     */
    private static final String savedDeviceFile = "selectedDevice";
    private static final String savedImagesFile = "scannedFile";
    /**
     * Prefix for entry names inside the zip, giving Scan_1.jpg, Scan_2.jpg and so on.
     */
    private static final String scanNameInZip = "Scan";
	private static final String userHome = System.getProperty("user.home");

	/**
	 * Preview component, created only when needContentShow is true and null otherwise, so each use
	 * also checks showContent.
	 */
	public ImageArea imageArea = null;

    private boolean showContent = false;
    /**
     * Set by setParams and availableParams around their acquisition so that negotiate only reads
     * capabilities and cancels instead of scanning.
     */
    private boolean testParams = false;
    /**
     * Set when negotiate fails to apply a parameter; scan refuses to run until setParams clears
     * it.
     */
    private boolean badParams = false;
	/**
	 * Reset before each scan and set by update once a page is saved; tells scan whether the
	 * acquisition produced anything.
	 */
	private boolean goodAcquired = false;
	private boolean sendSingleFile = false;
	/**
	 * Control id that upload uses when it is given no usable id; stays empty when the idControl
	 * parameter is absent.
	 */
	private String oid = "";

	private Scanner cardScanner = null;
    private Service uploaderService = null;

	/**
	 * Written by negotiate during a probe and read after wait() returns; null means the probe
	 * delivered no capability list.
	 */
	private TwainCapability[] caps = null;
    private ScannerParams params = new ScannerParams();
	/**
	 * Ids of saved pages in scan order; each id names a file scannedFile_<id>.jpg in the user's
	 * home folder.
	 */
	private List<String> imagesId = new ArrayList<>();
	private Container content;

	/********************************************************* Base applet methods */
    @Override
	public void init()
	{
        super.init();

		String param = getParameter("idControl");
		if (param != null)
			oid = param;

		String needShow = getParameter("needContentShow");
		// Boolean.valueOf gives true only for "true" in any case, so any other non-empty text
		// turns the preview off.
		if (needShow != null && !needShow.isEmpty())
			showContent = Boolean.valueOf(needShow);

		String singleFile = getParameter("sendSingleFile");
		if (singleFile != null && !singleFile.isEmpty())
			sendSingleFile = Boolean.valueOf(singleFile);

		// The listener is registered before any acquire, because update is what wakes the threads
		// that wait on this object.
		cardScanner = Scanner.getDevice();
		cardScanner.addListener(this);

        // Loads the device and settings that destroy saved to the file named by savedDeviceFile.
        params.fromFile(createPath(savedDeviceFile, "", ""));

        // Any exception while reselecting the saved device clears the name, so init still
        // finishes.
        try {
            selectDevice(params.getDeviceName());
        }
        catch (Exception e) {
            params.setDeviceName("");
        }

        // The upload service is created once and reused by every uploadFile call.
        if (uploaderService == null)
            uploaderService = new Service(1);

        // Добавим в аплет основной контейнер
		content = getContentPane();
		if (showContent)
        {
            imageArea = new ImageArea();
            content.add(new JScrollPane(imageArea));
        }

		callBack();
	}

    @Override
    public void start()
    {
        System.out.println("ScannerUI.start()");
    }

    @Override
	public void stop()
	{
        System.out.println("ScannerUI.stop()");
    }

    @Override
	public void destroy()
	{
        System.out.println("ScannerUI.destroy()");
        // Settings are saved before the scans are deleted; deleteAll also clears the preview.
        params.toFile(createPath(savedDeviceFile, "", ""));
        deleteAll();
        super.destroy();
	}

	/********************************************************* Основные методы */
	public synchronized void update(ScannerIOMetadata.Type state, ScannerIOMetadata metadata)
	{
		// Runs on the library's callback thread; because it is synchronized, notify() here wakes
		// the thread blocked in wait() in scan, setParams or availableParams. An acquired page is
		// saved under a fresh id, and only a successful save sets goodAcquired.
		if (state.equals(ScannerIOMetadata.ACQUIRED))
		{
            System.out.println("--  UPDATE - ACQUIRED");

            if (saveImage(metadata.getImage(), uniqueID()))
				goodAcquired = true;
            System.out.println("Have an image now!");
        }
        else if (state.equals(ScannerIOMetadata.NEGOTIATE))
        {
            System.out.println("  --  UPDATE - NEGOTIATE");
            negotiate(metadata);
        }
        else if (state.equals(ScannerIOMetadata.STATECHANGE))
        {
            // When the state goes from 7 back to 5, the device is told to cancel and the waiting
            // thread is released; a finished acquisition or an exception also releases it.
            if (metadata.getLastState() == 7 && metadata.getState() == 5)
            {
                metadata.getDevice().setCancel(true);
                System.out.println("SetCancel - true");
                notify();
            }

            if (metadata.isFinished())
            {
                System.out.println("IsFinished - " + metadata.isFinished());
                notify();
            }
        }
        else if (state.equals(ScannerIOMetadata.EXCEPTION))
        {
            System.out.println("  --  UPDATE - EXCEPTION");
            metadata.getException().printStackTrace();
            notify();
        }
	}

    /**
     * Probes support by reading the capability, taking a ScannerIOException as unsupported;
     * negotiate uses it before setting capabilities 4098 and 4103.
     */
    private boolean isAllowCapability(TwainSource source, int cap)
    {
        try {
            source.getCapability(cap);
            return true;
        }
        catch (ScannerIOException e) {
            return false;
        }
    }

	private void negotiate(ScannerIOMetadata metadata)
    {
        metadata.setCancel(false);
        // Probe mode: the capability list is captured and the acquisition is cancelled, so no page
        // is scanned; caps stays null if reading fails or the metadata is not TWAIN.
        if (testParams)
        {
            try {
                if (metadata instanceof TwainIOMetadata)
                    caps = ((TwainIOMetadata) metadata).getSource().getCapabilities();
            }
            catch (ScannerIOException e) {
                System.out.println(e.getMessage());
            }
            metadata.setCancel(true);
            return;
        }

        try
        {
            boolean needDialog = params.getShowUserInterface();
            ScannerDevice device = metadata.getDevice();
            // With the system dialog shown, the device's own settings are used and resolution,
            // pixel type and feeder values from params are not applied.
            if (needDialog)
            {
                //Включаем настроечный диалог системы
                device.setShowUserInterface(true);
                device.setShowProgressBar(false);
            }
            else
            {
                //Отключаем настроечный диалог системы и выставляем свои параметры
                device.setShowUserInterface(false);
                device.setShowProgressBar(true);

                device.setResolution(params.getResolution());

                // Pixel type is set without a check, while feeder settings are applied only when
                // capability 4098 can be read; 4103 is likewise checked before it is set, and
                // duplex is set only when autofeed is on.
                if (metadata instanceof TwainIOMetadata)
                {
                    TwainSource source = ((TwainIOMetadata) metadata).getSource();

                    source.setCapability(257, params.getPixelType());

                    if (isAllowCapability(source, 4098))
                    {
                        if (!params.getAutoFeed())
                        {
                            //Выключаем автоподачу
                            source.setCapability(4098, false);
                        }
                        else
                        {
                            //Включаем автоподачу
                            source.setCapability(4098, true);
                            //Устанавливаем число передаваемых страниц
                            source.setCapability(1, params.getAutoFeedSize());

                            if (params.getDuplex())
                                source.setCapability(4115, true);

                            if (isAllowCapability(source, 4103))
                                source.setCapability(4103, true);
                        }
                    }
                }
            }
        }
        catch (ScannerIOException e)
        {
            // Any failure to set a value marks the parameters bad and cancels this acquisition, so
            // scan returns false until setParams is called again.
            System.out.println(e.getMessage());
            badParams = true;
            metadata.setCancel(true);
        }
	}

    private String uniqueID()
    {
        // The id is the current time in milliseconds as decimal text; two ids made within the same
        // millisecond are equal.
        return System.currentTimeMillis() + "";
    }

    private static String createPath(String fileName, String postfix, String extension)
    {
        // Joins the parts with a backslash: ("scannedFile", "42", ".jpg") gives
        // <home>\scannedFile_42.jpg, and ("selectedDevice", "", "") gives <home>\selectedDevice.
        return userHome + "\\" + fileName + (postfix.isEmpty() ? "" : "_" + postfix) + extension;
    }

    private static boolean isInImagesFolder(File file)
    {
        // Accepts the file only if its canonical parent folder equals the canonical parent of the
        // base images path, after ".." and links are resolved; any IOException rejects it. Callers
        // run this before reading, deleting or uploading a file whose name comes from the page.
        try
        {
            File base = new File(createPath(savedImagesFile, "", "")).getCanonicalFile().getParentFile();
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    private void showImage(BufferedImage image)
    {
        // deleteScan and deleteAll pass null here once no pages remain.
        System.out.println(image == null ? "No image to show" : "Show image");
        if (showContent && imageArea != null)
            imageArea.setImage(image);
    }

	private boolean saveImage(BufferedImage image, String scanID)
	{
		// The id is added before writing so that on failure (ImageIO.write returning false when no
		// JPEG writer fits, or an exception) it is taken out again along with any partly written
		// file; a null image changes nothing.
		if (image != null)
		{
            imagesId.add(scanID);

            String path = createPath(savedImagesFile, scanID, ".jpg");
            try {
                if (ImageIO.write(image, "jpg", new File(path)))
                    return true;
            }
            catch (Exception e) {
                System.out.println("Scan not save - " + path);
                e.printStackTrace();
            }
            imagesId.remove(scanID);
            new File(path).delete();
        }
        return false;
	}

    private boolean createZipFile(String zipID)
    {
        // Packs every saved page into scannedFile_<zipID>.zip in imagesId order, copying each JPEG
        // in 1024-byte chunks; entries are named by position, not by id. Any IOException, such as
        // a page file that is gone, returns false.
        try
        {
            System.out.println("Create zip file");
            byte[] buffer = new byte[1024];
            String path = createPath(savedImagesFile, zipID, ".zip");

            FileOutputStream fos = new FileOutputStream(path);
            ZipOutputStream zos = new ZipOutputStream(fos);

            int count = imagesId.size();
            for (int i=0; i<count; i++)
            {
                path = createPath(savedImagesFile, imagesId.get(i), ".jpg");
                FileInputStream in = new FileInputStream(path);
                System.out.println("Adding " + path);

                //добавляем entity
                zos.putNextEntry(new ZipEntry(scanNameInZip + "_" + (i+1) + ".jpg"));

                int len;
                while ((len = in.read(buffer)) > 0)
                {
                    zos.write(buffer, 0, len);
                }
                in.close();
                zos.closeEntry();
            }

            //close the ZipOutputStream
            zos.close();
            System.out.println("Zip file has been created!");
            return true;
        }
        catch (IOException ioe)
        {
            System.out.println("Zip file not created :" + ioe);
            return false;
        }
    }

	private boolean isSelectScanner()
	{
		// True only when params holds a device name and the library also reports a selected
		// device; a ScannerIOException counts as no selection.
		if (params.getDeviceName().equals(""))
			return false;

		String scanner = "";
        try
        {
            scanner = cardScanner.getSelectedDeviceName();
        }
        catch (ScannerIOException e)
        {
            System.out.println("Нет ни одного выбранного устройства сканирования");
        }

        return !scanner.equals("");
	}

	/********************************************************* JSCall methods */
	public String getDeviceNames()
	{
		// Returns device names joined by commas, leaving out those that start with WIA in any
		// case; if that leaves nothing, the first name is returned. Example: ["WIA Cam", "Scan A",
		// "Scan B"] gives "Scan A,Scan B", and ["WIA Cam"] gives "WIA Cam".
		String[] names = null;
		try {
			names = cardScanner.getDeviceNames();
		}
        catch (ScannerIOException e)
        {
            System.out.println("Не удалось найти ни одного устройства сканирования");
        }

        if (names == null || names.length == 0)
            return "";

        StringBuilder sb = new StringBuilder();
        for (String scanner : names)
        {
            Matcher isMatch = Pattern.compile( "^WIA" ).matcher(scanner.toUpperCase());
            if (!isMatch.find())
                sb.append(scanner).append(',');
        }

        // Drops the trailing comma.
        if (sb.length() > 1)
            sb.deleteCharAt(sb.length() - 1);

        if (sb.length() == 0 && names.length > 0)
            sb.append(names[0]);

        return sb.toString();
    }

    public String getLastSelectedDevice()
    {
        String scanner = params.getDeviceName();
        System.out.println("last selected scanner = " + scanner);
        return scanner;
    }

	@SuppressWarnings("UnusedReturnValue")
	public boolean selectDevice(String scanner)
    {
        // An empty name is rejected without calling the library; on success the name is stored in
        // params so destroy saves it, and on failure it is cleared.
        if (scanner.isEmpty())
            return false;

		System.out.println("set scanner = " + scanner);
		try {
            cardScanner.select(scanner);
			params.setDeviceName(scanner);
			return true;
        } catch (ScannerIOException e) {
            params.setDeviceName("");
            System.out.println("Не удалось выбрать устройство сканирования - " + scanner);
        }
        return false;
	}

	public boolean scan()
	{
        System.out.println("CardScanner.scan()");

		// Refuses to scan while the last negotiate failed or no device is selected.
		if (badParams)
        {
            System.out.println("Bad params!!!");
            return false;
        }

        if (!isSelectScanner())
			return false;

        content.requestFocus();

		// acquire starts the scan, and wait() releases the monitor until update calls notify(), so
		// the caller blocks for the whole acquisition; an exception here leaves goodAcquired
		// false.
		synchronized ( this )
		{
			try
            {
				goodAcquired = false;
				cardScanner.acquire();
				wait();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

        if (!goodAcquired)
            return false;

        // Previews the newest page, which is the last id that saveImage added.
        showImage(imagesId.get(imagesId.size() - 1));

        return true;
	}

    public boolean addNewScan()
    {
        System.out.println("Add new scan");
        // New pages are appended to imagesId, so earlier ones stay until they are uploaded or
        // deleted.
        return scan();
    }

    public String getScanFiles()
    {
        // Ids in scan order joined by commas, or an empty string when there are none.
        StringBuilder sb = new StringBuilder();
        int count = imagesId.size();
        for (int i=0; i<count; i++)
        {
            sb.append(imagesId.get(i)).append(',');
        }
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

	public boolean showImage(String scanID)
    {
        // With no preview this reports success without reading the file; otherwise it returns
        // false when the id points outside the images folder or reading fails.
        if (!showContent)
            return true;

        try
        {
            File file = new File(createPath(savedImagesFile, scanID, ".jpg"));
            if (!isInImagesFolder(file))
                return false;
            BufferedImage bufferedImage = ImageIO.read(file);
            showImage(bufferedImage);
            return true;
        }
        catch (IOException ignored) {}

        return false;
    }

	/**
	 * Hands the saved pages to the page control cid through JSCall and then forgets their ids,
	 * while the files stay on disk. Backslashes are doubled so the path survives inside a
	 * JavaScript string literal.
	 */
	private void uploadInner(String cid)
	{
		if (imagesId.isEmpty())
		{
			System.out.println("Nothing to upload!");
			return;
		}

        if (sendSingleFile)
        {
            // Single-file mode: the control is told the count first and then receives one upload
            // call per page, in scan order.
            JSCall("$ws.single.ControlStorage.get('" + cid + "')._setImagesCount", imagesId.size() + "");
            int count = imagesId.size();
            for (int i=0; i<count; i++)
            {
                String path = createPath(savedImagesFile, imagesId.get(i), ".jpg");
                System.out.println("Attach file: " + path);
                JSCall("$ws.single.ControlStorage.get('" + cid + "')._imageUpload", path.replace("\\", "\\\\"));
            }
        }
        else
        {
            String path;
            // Otherwise one file is sent: the lone JPEG as is, or a zip of all pages; if the zip
            // can't be built, the method returns with imagesId unchanged.
            if (imagesId.size() == 1)
            {
                path = createPath(savedImagesFile, imagesId.get(0), ".jpg");
            }
            else
            {
                String zipID = uniqueID();
                if (!createZipFile(zipID))
                    return;
                path = createPath(savedImagesFile, zipID, ".zip");
            }
            System.out.println("Attach file: " + path);
            JSCall("$ws.single.ControlStorage.get('" + cid + "')._setImagesCount", "1");
            JSCall("$ws.single.ControlStorage.get('" + cid + "')._imageUpload", path.replace("\\", "\\\\"));
        }

        imagesId.clear();
	}

    public void upload(String cid)
    {
        // Empty, "undefined" and "null" texts, which a script may pass for a missing id, fall back
        // to the idControl value.
        if (cid.isEmpty() || cid.equals("undefined") || cid.equals("null"))
            uploadInner(oid);
        else
            uploadInner(cid);
    }

    public void upload()
    {
        uploadInner(oid);
    }

	public void uploadFile(String jsonParams, String filePath) {
		// '+' is swapped out before URL decoding because URLDecoder turns '+' into a space, and
		// then swapped back: "C:\a+b%20c.jpg" decodes to "C:\a+b c.jpg". Paths outside the images
		// folder, or that fail to decode, are ignored, while the action is given the undecoded
		// path.
		try {
			if (!isInImagesFolder(new File(URLDecoder.decode(filePath.replace("+", ">"), "utf-8").replace(">", "+"))))
				return;
		} catch (Exception e) {
			return;
		}
		UploadFileJSONAction uploadAction = new UploadFileJSONAction("_loaded", filePath, jsonParams);
        uploaderService.setAction(uploadAction);
	}

    public boolean isBadParams()
    {
        return badParams;
    }

    public String setParams(String newParams)
    {
        // Validates new settings by probing the device, adjusts those it doesn't support, and
        // returns a JSON object that maps each adjusted parameter name to a message; "{}" means
        // everything was accepted. Clearing badParams here is what lets scan run again after a
        // failed negotiate.
        badParams = false;

        // Works on a copy, so params stays unchanged until the end of the method.
        ScannerParams checkedParams = new ScannerParams();
        checkedParams.copy(params);
        checkedParams.fromString(newParams);

        String newDeviceName = checkedParams.getDeviceName();
        // An empty device name keeps the current device; a different name is selected, which also
        // updates the device name in params.
        if (newDeviceName.equals(""))
        {
            checkedParams.setDeviceName(params.getDeviceName());
        }
        else
        {
            if (!params.getDeviceName().equals(newDeviceName))
            {
                selectDevice(newDeviceName);
            }
        }

        // The probe needs a selected device; without one, nothing is changed and an error object
        // is returned.
        if (!isSelectScanner())
            return "{\"ALL\":\"No selected scanner!\"}";

        //Тест нового набора параметров
        testParams = true;
        // caps is cleared so that a list left by an earlier probe can't be read as this probe's
        // result.
        caps = null;

        // Blocks until update signals the end of the probe.
        synchronized ( this )
        {
            try
            {
                cardScanner.acquire();
                wait();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        testParams = false;

        StringBuilder sb = new StringBuilder();
        if (caps != null)
        {
            boolean resFind = false;
            boolean userControllable = false;
            boolean autofeed = false;
            boolean duplex = false;
            sb.append("{");
            for (int i=0; i<caps.length; i++)
            {
                String capName = caps[i].getName();
                // Only the first resolution capability found, X or Y, is checked. Values are
                // compared as text in Double form, so a resolution of 300 is matched as "300.0".
                if (!resFind && (capName.equals("ICAP_XRESOLUTION") || capName.equals("ICAP_YRESOLUTION")))
                {
                    resFind = true;
                    boolean resAllowed = false;
                    String cap = caps[i].toString();
                    String def = "";
                    // An enumeration lists the allowed values, and its first item is the fallback.
                    if (cap.contains("TwainEnumeration"))
                    {
                        Object[] items = caps[i].getItems();
                        int count = items.length;
                        //Проверим новую разрешающую способность
                        for (int j=0; j<count; j++)
                        {
                            if (items[j].toString().equals(Double.valueOf(checkedParams.getResolution()).toString()))
                            {
                                resAllowed = true;
                                break;
                            }
                        }
                        def = items[0].toString();
                    }
                    else
                    {
                        // For a range, the bounds are read from the capability's text, skipping 14
                        // characters from where each match begins, and the allowed values are the
                        // fixed steps within [minValue, maxValue]. Example: min 100 and max 600
                        // allow 100.0 to 600.0, so 300 passes while 1200 falls back to 75.0. If a
                        // bound is not found it stays 0.0.
                        Double minValue = 0.0;
                        Double maxValue = 0.0;
                        Matcher m = Pattern.compile("minValue.*").matcher(cap);
                        if (m.find())
                            minValue = Double.valueOf(m.group().substring(14));
                        m = Pattern.compile("(?:maxValue.*=.*?)(.+)").matcher(cap);
                        if (m.find())
                            maxValue = Double.valueOf(m.group().substring(14));

                        Double[] resValue = {75.0, 100.0, 150.0, 200.0, 300.0, 600.0, 1200.0};
                        for ( Double res : resValue )
                        {
                            if (minValue <= res && res <= maxValue)
                            {
                                if (res.toString().equals(Double.valueOf(checkedParams.getResolution()).toString()))
                                {
                                    resAllowed = true;
                                    break;
                                }
                            }
                        }
                        def = resValue[0].toString();
                    }

                    // A rejected resolution is replaced by the fallback and reported under the
                    // resolution parameter's name.
                    if (!resAllowed)
                    {
                        //Установим значение по умолчанию
                        checkedParams.setResolution(Double.valueOf(def));
                        sb.append("\"").append(ScannerParams.strParamsName[ScannerParams.paramResolution]).append("\":");
                        sb.append("\"Не удалось установить параметр! Взято значение по умолчанию: ").append(def).append("\",");
                    }
                }

                //Возможные режимы сканирования
                if (capName.equals("ICAP_PIXELTYPE"))
                {
                    // The requested pixel type is compared as integer text with each listed item;
                    // if none matches, the first item becomes the value and is reported.
                    boolean isType = false;
                    Object[] items = caps[i].getItems();
                    int count = items.length;
                    //Проверим новый режим сканирования
                    for (int j=0; j<count; j++)
                    {
                        if (items[j].toString().equals(Integer.valueOf(checkedParams.getPixelType()).toString()))
                        {
                            isType = true;
                            break;
                        }
                    }

                    if (!isType)
                    {
                        //Установим значение по умолчанию
                        checkedParams.setPixelType(Integer.valueOf(items[0].toString()));
                        sb.append("\"").append(ScannerParams.strParamsName[ScannerParams.paramPixelType]).append("\":");
                        sb.append("\"Не удалось установить параметр! Взято значение по умолчанию: ").append(items[0].toString()).append("\",");
                    }
                }

                //Проверка поддержки отключения интерфейса настойки сканера
                if (capName.equals("CAP_UICONTROLLABLE"))
                    userControllable = Boolean.valueOf(caps[i].getItems()[0].toString());

                //Проверка поддержки двухстороннего сканирования
                if (capName.equals("CAP_DUPLEX"))
                    duplex = Integer.valueOf(caps[i].getItems()[0].toString()) != 0;

                //Проверка поддержки автоподчи
                if (!autofeed && (capName.equals("CAP_PAPERDETECTABLE") || capName.equals("CAP_AUTOFEED")))
                    autofeed = true;
            }

            //Проверка поддержки отключения интерфейса настойки сканера
            if (!userControllable && !checkedParams.getShowUserInterface())
            {
                // Hiding the dialog is kept only if the device reports CAP_UICONTROLLABLE with a
                // true first item; otherwise the dialog is turned back on here.
                checkedParams.setShowUserInterface(true);
                sb.append("\"").append(ScannerParams.strParamsName[ScannerParams.paramShowUserInterface]).append("\":");
                sb.append("\"Не удалось установить параметр! Взято значение по умолчанию: показывать интерфейс сканера\",");
            }

            //Проверка поддержки двухстороннего сканирования
            if (!duplex && checkedParams.getDuplex())
            {
                // Duplex stays on only when the first CAP_DUPLEX item is nonzero.
                checkedParams.setDuplex(false);
                sb.append("\"").append(ScannerParams.strParamsName[ScannerParams.paramDuplex]).append("\":");
                sb.append("\"Не удалось установить параметр! Взято значение по умолчанию: не использовать двухстороннее сканирование\",");
            }

            //Проверка поддержки автоподчи
            if (!autofeed && checkedParams.getAutoFeed())
            {
                // Autofeed stays on only when CAP_PAPERDETECTABLE or CAP_AUTOFEED is listed.
                checkedParams.setAutoFeed(false);
                sb.append("\"").append(ScannerParams.strParamsName[ScannerParams.paramAutoFeed]).append("\":");
                sb.append("\"Не удалось установить параметр! Взято значение по умолчанию: не использовать лоток автоподачи\",");
            }

            // Removes the last comma when at least one message follows the opening brace; with
            // none, the result is "{}".
            if (sb.length() > 1)
                sb.deleteCharAt(sb.length() - 1);
            sb.append("}");
        }
        else
        {
            // A probe that delivered no capability list yields this error, yet the unchecked
            // settings are still applied below.
            sb.append("{\"ALL\":\"Capability not found\"}");
        }

        //Применим проверенные параметры
        params.copy(checkedParams);

		return sb.toString();
    }

    public String getParams()
    {
        return params.toString();
    }

	public String availableParams()
    {
        // Runs the same probe as setParams but only describes what the device offers, without
        // changing params.
        if (!isSelectScanner())
			return "";

        //Запрос возможностей сканера
        testParams = true;
        caps = null;

        synchronized ( this )
        {
            try
            {
                cardScanner.acquire();
                wait();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        testParams = false;

		StringBuilder sb = new StringBuilder();
		if (caps != null)
        {
            // Builds a JSON object with arrays for resolution and pixel type, then booleans for
            // dialog control, duplex and autofeed, each found the same way as in setParams.
            boolean resFind = false;
            boolean userControllable = false;
            boolean autofeed = false;
            boolean duplex = false;
            sb.append("{");
            for (TwainCapability cap : caps)
            {
                String capName = cap.getName();
                if (!resFind && (capName.equals("ICAP_XRESOLUTION") || capName.equals("ICAP_YRESOLUTION")))
                {
                    resFind = true;
                    sb.append("\"").append(ScannerParams.strParamsName[ScannerParams.paramResolution]).append("\": [");
                    String capText = cap.toString();
                    if (capText.contains("TwainEnumeration"))
                    {
                        Object[] items = cap.getItems();
                        int count = items.length;
                        //Перечислим доступные разрешения
                        for (int j=0; j<count; j++)
                        {
                            sb.append(items[j]).append(",");
                        }
                    }
                    else
                    {
                        Double minValue = 0.0;
                        Double maxValue = 0.0;
                        Matcher m = Pattern.compile("minValue.*").matcher(capText);
                        if (m.find())
                            minValue = Double.valueOf(m.group().substring(14));
                        m = Pattern.compile("(?:maxValue.*=.*?)(.+)").matcher(capText);
                        if (m.find())
                            maxValue = Double.valueOf(m.group().substring(14));

                        Double[] resValue = {75.0, 100.0, 150.0, 200.0, 300.0, 600.0, 1200.0};
                        for ( Double res : resValue )
                        {
                            if (minValue <= res && res <= maxValue)
                            {
                                sb.append(res).append(",");
                            }
                        }
                    }
                    // Replaces the comma after the last value with the closing bracket.
                    sb.deleteCharAt(sb.length() - 1).append("],");
                }

                //Возможные режимы сканирования
                if (capName.equals("ICAP_PIXELTYPE"))
                {
                    sb.append("\"").append(ScannerParams.strParamsName[ScannerParams.paramPixelType]).append("\": [");
                    Object[] items = cap.getItems();
                    for (Object item : items)
                    {
                        // Each pixel type number from the device is shown as the strPixelType
                        // entry at that index.
                        sb.append(ScannerParams.strPixelType[Integer.valueOf(item.toString())]).append(",");
                    }
                    sb.deleteCharAt(sb.length() - 1).append("],");
                }

                //Проверка поддержки отключения интерфейса настойки сканера
                if (capName.equals("CAP_UICONTROLLABLE"))
                    userControllable = Boolean.valueOf(cap.getItems()[0].toString());

                //Проверка поддержки двухстороннего сканирования
                if (capName.equals("CAP_DUPLEX"))
                    duplex = Integer.valueOf(cap.getItems()[0].toString()) != 0;

                //Проверка поддержки автоподчи
                if (!autofeed && (capName.equals("CAP_PAPERDETECTABLE") || capName.equals("CAP_AUTOFEED")))
                    autofeed = true;
            }

            sb.append("\"").append(ScannerParams.strParamsName[ScannerParams.paramShowUserInterface]).append("\":").append(userControllable).append(",");
            sb.append("\"").append(ScannerParams.strParamsName[ScannerParams.paramDuplex]).append("\":").append(duplex).append(",");
            sb.append("\"").append(ScannerParams.strParamsName[ScannerParams.paramAutoFeed]).append("\":").append(autofeed).append("}");
        }

		// If caps stays null, the result is an empty string rather than an object.
		return sb.toString();
    }

    public boolean deleteScan(String scanID)
    {
        // Removes one page by id: the id is forgotten only when the file existed and was deleted,
        // and the preview is cleared once no pages remain.
        File f = new File(createPath(savedImagesFile, scanID, ".jpg"));
        if (!isInImagesFolder(f))
            return false;
        if(f.exists() && f.delete())
        {
            imagesId.remove(scanID);
            if (imagesId.isEmpty())
                showImage((BufferedImage) null);
            return true;
        }
        return false;
    }

    public boolean deleteAll()
    {
        // Deletes every page file, skipping those already gone; it returns false at the first file
        // that exists but can't be deleted, leaving imagesId as it was even though earlier files
        // may already be deleted.
        int count = imagesId.size();
        for (int i=0; i<count; i++)
        {
            File f = new File(createPath(savedImagesFile, imagesId.get(i), ".jpg"));
            if (f.exists() && !f.delete())
                return false;
        }
        imagesId.clear();
        showImage((BufferedImage) null);
        return true;
    }
}
