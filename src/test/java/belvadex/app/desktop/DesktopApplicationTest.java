/*
 * Drives DesktopApplication's button actions directly, and TestDialogs answers its dialogs from
 * the queue in the order they appear. Settings live in a properties file under HOME; deleting it
 * turns the next construction into a first start. Jobs run while app.dlg is visible, so tests poll
 * it with waitFor before checking the files written. Library errors are checked by calling
 * Des3CbcCipher directly.
 */
package belvadex.app.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import belvadex.app.TestDialogs;
import belvadex.lib.Parameter;
import belvadex.lib.crypto.Des3CbcCipher;
import belvadex.lib.crypto.TestChecks;
import belvadex.lib.crypto.TestKeys;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** The desktop program's jobs, its buttons' actions answered as a user would. HOME is target/home. */
public class DesktopApplicationTest
{
	/**
	 * Resolved from the HOME environment variable once, when the class loads.
	 */
	static File s_settings = new File(System.getenv("HOME"), ".idazki.properties");

	@BeforeClass
	public static void setUp()
	{
		// Creates HOME so that the application can write its settings file there.
		new File(System.getenv("HOME")).mkdirs();
		TestDialogs.answer();
	}

	private static Properties settings() throws Exception
	{
		Properties p = new Properties();
		// Read again on each call, so it shows what the application wrote most recently.
		p.load(new FileInputStream(s_settings));
		return p;
	}

	@Test
	public void firstStartWritesSettingsAndLanguageToggles() throws Exception
	{
		// With no settings file, the constructor writes defaults, language 0 among them.
		s_settings.delete();
		DesktopApplication app = new DesktopApplication();
		assertEquals("0", settings().getProperty("initLanguage"));
		assertTrue(app.signFileButton.getText().contains("Firmar fichero"));
		assertTrue(app.cipherFileButton.isEnabled());
		// Toggling switches the labels and saves language 1 at once.
		app.doToggleLanguage();
		assertTrue(app.signFileButton.getText().contains("Fitxategia sinatu"));
		assertEquals("1", settings().getProperty("initLanguage"));
		// Toggled back so that later tests start in language 0.
		app.doToggleLanguage();

		Properties p = settings();
		// The stored switch is read at construction, so only a new instance shows the disabled
		// button.
		p.setProperty("isCipherActivated", "0");
		p.store(new java.io.FileOutputStream(s_settings), null);
		assertFalse(new DesktopApplication().cipherFileButton.isEnabled());
		s_settings.delete();
	}

	@Test
	public void everyMessageIsTranslated() throws Exception
	{
		// Every GUI_ or ERR_ field needs a translation under both "0." and "1." prefixes.
		i18n.init();
		for (Field field : i18n.class.getDeclaredFields())
			if (field.getName().startsWith("GUI_") || field.getName().startsWith("ERR_"))
				for (int lang = 0; lang < 2; lang++)
					assertTrue(lang + "." + field.getName(), i18n.m_translations.containsKey(lang + "." + field.getName()));
	}

	@Test
	public void helpOpensTheLanguagesPage() throws Exception
	{
		File log = new File(System.getenv("HOME"), "xdg-open.log");
		log.delete();
		i18n.setLang(0);
		new DesktopApplication().doHelp();
		// The browser is started without waiting, so the test polls for the log for up to 50 × 100
		// ms = 5 s.
		for (int i = 0; i < 50 && !log.exists(); i++)
			Thread.sleep(100);
		// Language 0 selects the page ending in "/es".
		assertEquals("http://help.desktop-signer.example/applet/es\n", new String(Files.readAllBytes(log.toPath())));
	}

	private static void waitFor(DesktopApplication app) throws Exception
	{
		// Gives up after 600 × 100 ms = 60 s if the progress dialog is still showing.
		for (int i = 0; i < 600 && app.dlg.isVisible(); i++)
			Thread.sleep(100);
	}

	@Test
	public void signFileAndFolder() throws Exception
	{
		DesktopApplication app = new DesktopApplication();
		// With an unloadable PKCS#11 library, the key comes from the p12 file offered in the
		// chooser.
		Parameter.set("pkcs11-lib-list", "/nonexistent/pkcs11.so");
		File in = Files.createTempDirectory("in").toFile();
		File out = Files.createTempDirectory("out").toFile();
		Files.write(new File(in, "a.txt").toPath(), "hello".getBytes());
		Files.write(new File(in, "b.pdf").toPath(), TestChecks.pdf(null));
		String p12 = TestKeys.p12File("Alice");

		// Answers are queued in the order the dialogs appear: key file, PIN, input file, output
		// file.
		TestDialogs.answer(p12, TestKeys.PIN, new File(in, "a.txt").getPath(), new File(out, "one.xades").getPath());
		app.doSign(false);
		waitFor(app);
		assertEquals(1, TestChecks.checkXmlSignatures(Files.readAllBytes(new File(out, "one.xades").toPath())));

		TestDialogs.answer(p12, TestKeys.PIN, in.getPath(), out.getPath());
		app.doSign(true);
		waitFor(app);
		// Folder signing names each output after its input, with ".signed" and the format's
		// extension added.
		assertEquals(1, TestChecks.checkXmlSignatures(Files.readAllBytes(new File(out, "a.txt.signed.xades").toPath())));
		assertEquals("CN=Alice;", TestChecks.checkPdfSignatures(Files.readAllBytes(new File(out, "b.pdf.signed.pdf").toPath())));
	}

	@Test
	public void cipherAndDecipherFile() throws Exception
	{
		DesktopApplication app = new DesktopApplication();
		File file = new File(Files.createTempDirectory("cipher").toFile(), "a.txt");
		Files.write(file.toPath(), "secret".getBytes());
		// File, password, then the password confirmation.
		TestDialogs.answer(file.getPath(), "pw", "pw");
		app.doCipher();
		waitFor(app);
		// Removing the plain file shows that deciphering ".cipher" writes it back.
		file.delete();
		TestDialogs.answer(file.getPath() + ".cipher", "pw");
		app.doCipher();
		waitFor(app);
		assertEquals("secret", new String(Files.readAllBytes(file.toPath())));

		TestDialogs.answer(file.getPath(), "pw", "other");
		try
		{
			// Differing passwords throw right away rather than appearing in a dialog.
			app.doCipher();
			fail("passwords that differ");
		}
		catch (i18nE e)
		{
			assertEquals("ERR_PASSWORDSDOESNOTMATCH", e.getCode());
		}
		try
		{
			new Des3CbcCipher().decipher("other", new FileInputStream(file.getPath() + ".cipher"), new ByteArrayOutputStream());
			fail("wrong password");
		}
		catch (i18nE e)
		{
			assertEquals("ERR_BADPASSWORDORCORRUPTFILE", e.getCode());
		}
		try
		{
			// Three bytes are fewer than the salt, so deciphering fails before any key is built.
			new Des3CbcCipher().decipher("pw", new ByteArrayInputStream(new byte[3]), new ByteArrayOutputStream());
			fail("damaged file");
		}
		catch (i18nE e)
		{
			assertEquals("ERR_BADPASSWORDORCORRUPTFILE", e.getCode());
		}
	}
}
