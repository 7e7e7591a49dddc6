/*
 * Calls AppletApplication's public methods in the order a hosting page does: clear the inputs, add
 * one, run a job, then read getLastError and the outputs. All tests share one applet and one
 * PKCS#12 store opened in setUp, so every job clears the inputs first and leaves the store opened
 * again where it had been changed. Dialogs are answered by TestDialogs. Results are checked with
 * CAdES, HASH and TestChecks instead of trusting the applet's return values.
 */
package belvadex.app.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import belvadex.app.TestDialogs;
import belvadex.lib.crypto.CAdES;
import belvadex.lib.crypto.HASH;
import belvadex.lib.crypto.TestChecks;
import belvadex.lib.crypto.TestKeys;
import belvadex.lib.crypto.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/** The applet's jobs, called as the hosting page calls them. */
public class CoreTest
{
	static AppletApplication s_applet;
	static String s_p12;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// Starts the answering thread with an empty queue, so dialogs the tests do not answer get
		// their first option and file choosers are cancelled.
		TestDialogs.answer();
		s_applet = new AppletApplication();
		s_applet.init();
		s_applet.setOption("option-waitprogressdialog", "0");
		s_p12 = TestKeys.p12File("Alice");
		// Every signing test depends on this key store being open.
		assertTrue(s_applet.setCryptoStorePkcs12(s_p12, TestKeys.PIN));
	}

	/** Signs one inline input and returns the inline output */
	private String sign(String operation, String level, String intype, String in) throws Exception
	{
		// Clearing first makes output 0 the result of this input.
		s_applet.clearInputs();
		assertTrue(s_applet.addInput(intype, in, "inline", ""));
		assertTrue(s_applet.signSetAdESLevel(level));
		assertTrue(s_applet.sign(operation));
		assertNull(s_applet.getLastError());
		// The flag is true for every CAdES operation, whose result the callers Base64-decode;
		// XAdES results are used as XML text.
		return s_applet.getOutputContent(0, !operation.startsWith("xades"));
	}

	private static String b64(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	@Test
	public void optionsTraceAndErrors() throws Exception
	{
		s_applet.setOption("pdf-signature-reason", "test");
		assertEquals("test", s_applet.getOption("pdf-signature-reason"));
		s_applet.traceTime("start", "t1");
		s_applet.traceTime("end", "t1");
		// The second trace call for the same id adds a line with the timer value.
		assertTrue(s_applet.getTrace().contains("end (timer_id_t1="));

		// A wrong PIN gives false and an error code; opening again with the right PIN restores the
		// shared store, and the null that follows shows that a success clears the last error.
		assertFalse(s_applet.setCryptoStorePkcs12(s_p12, "wrong"));
		assertEquals("ERR_CANNOTOPENFILE_FILENAME", s_applet.getLastError());
		assertTrue(s_applet.setCryptoStorePkcs12(s_p12, TestKeys.PIN));
		assertNull(s_applet.getLastError());

		assertFalse(s_applet.signSetAdESLevel("x"));
		assertEquals("ERR_INVALIDADESLEVEL_PARAMETERS", s_applet.getLastError());
		assertFalse(s_applet.addInput("inline-text", "a", "folder", "/tmp"));
		assertEquals("ERR_INVALIDPARAMETERS_PARAMETERS", s_applet.getLastError());
		// An empty folder yields no inputs and is refused.
		assertFalse(s_applet.addInput("folder", Files.createTempDirectory("empty").toString(), "inline", ""));
		assertEquals("ERR_NOFILESSELECTED", s_applet.getLastError());

		s_applet.clearInputs();
		// An inline-hash input is a Base64 SHA-1 digest; attached operations need the data itself,
		// so the applet refuses them.
		assertTrue(s_applet.addInput("inline-hash", b64(HASH.hash("a".getBytes(), "SHA-1")), "inline", ""));
		assertFalse(s_applet.sign("cades-sign-attached"));
		assertEquals("ERR_ATTACHEDOPERATIONCANNOTBEBYHASH", s_applet.getLastError());
		assertFalse(s_applet.sign("cades-unknown"));
		assertEquals("ERR_INVALIDSIGNATUREOPERATION_PARAMETERS", s_applet.getLastError());

		// No answer is queued, so the chooser is cancelled and the method returns null.
		assertNull(s_applet.promptFilesystem(true, false, "pdf"));
	}

	@Test
	public void closingADialogCancels() throws Exception
	{
		s_applet.clearInputs();
		s_applet.addInput("inline-text", "secret data", "inline", "");
		// "*gui" makes cipher ask for the password in a dialog; the queued CLOSE closes it, which
		// is reported as a user cancel.
		TestDialogs.answer(TestDialogs.CLOSE);
		assertFalse(s_applet.cipher("*gui"));
		assertEquals("ERR_CANCELEDBYUSER", s_applet.getLastError());

		// the certificate choice, then the warning that the certificate cannot be verified
		TestServer.start();
		// With an unloadable PKCS#11 library, the certificate comes from the chosen p12 file and
		// PIN; the first run closes the choice dialog, and the second accepts it with OK and
		// closes the warning.
		s_applet.setOption("pkcs11-lib-list", "/nonexistent/pkcs11.so");
		TestDialogs.answer(s_p12, TestKeys.PIN, TestDialogs.CLOSE);
		assertFalse(s_applet.setCryptoStoreAuto());
		assertEquals("ERR_CANCELEDBYUSER", s_applet.getLastError());
		TestDialogs.answer(s_p12, TestKeys.PIN, TestDialogs.OK, TestDialogs.CLOSE);
		assertFalse(s_applet.setCryptoStoreAuto());
		assertEquals("ERR_CANCELEDBYUSER", s_applet.getLastError());
	}

	@Test
	public void cadesOperations() throws Exception
	{
		CAdES cades = new CAdES();
		byte[] attached = Base64.getDecoder().decode(sign("cades-sign-attached", "bes", "inline-text", "hello"));
		cades.verifyCMS(attached, null);
		// Cosigning adds a parallel signer, so dumpSignatures lists two lines; level "none" is
		// accepted as well.
		byte[] cosigned = Base64.getDecoder().decode(sign("cades-cosign-attached", "none", "inline-binary", b64(attached)));
		cades.verifyCMS(cosigned, null);
		assertEquals(2, cades.dumpSignatures(cosigned).split("\n").length);
		byte[] countersigned = Base64.getDecoder().decode(sign("cades-countersign-attached", "bes", "inline-binary", b64(attached)));
		assertTrue(cades.dumpSignatures(countersigned).contains("counterSigned by: CN=Alice"));
		// A detached signature made from only the SHA-1 digest must verify against the original
		// bytes.
		byte[] detached = Base64.getDecoder().decode(sign("cades-sign-dettached", "bes", "inline-hash", b64(HASH.hash("hello".getBytes(), "SHA-1"))));
		cades.verifyCMS(detached, "hello".getBytes());
	}

	@Test
	public void xadesOperations() throws Exception
	{
		String enveloping = sign("xades-sign-enveloping", "bes", "inline-text", "<doc>hello</doc>");
		assertEquals(1, TestChecks.checkXmlSignatures(enveloping.getBytes()));
		// Countersigning the enveloping signature adds a second signature that checks out.
		assertEquals(2, TestChecks.checkXmlSignatures(sign("xades-countersign-enveloping", "bes", "inline-text", enveloping).getBytes()));
		String enveloped = sign("xades-cosign-enveloped", "bes", "inline-text", "<doc>hello</doc>");
		// Cosigning an enveloped result again gives two signatures.
		assertEquals(2, TestChecks.checkXmlSignatures(sign("xades-cosign-enveloped", "bes", "inline-text", enveloped).getBytes()));
		String detached = sign("xades-sign-dettached", "bes", "inline-hash", b64(HASH.hash("hello".getBytes(), "SHA-1")));
		assertEquals(1, TestChecks.checkXmlSignatures(detached.getBytes()));
	}

	@Test
	public void folderToFolderAndPdf() throws Exception
	{
		File in = Files.createTempDirectory("in").toFile();
		File out = Files.createTempDirectory("out").toFile();
		Files.write(new File(in, "a.txt").toPath(), "hello".getBytes());
		Files.write(new File(in, "b.pdf").toPath(), TestChecks.pdf(null));
		s_applet.clearInputs();
		// Folder input with folder output gives one output per file, and output references keep
		// the input file's path.
		assertTrue(s_applet.addInput("folder", in.getPath(), "folder", out.getPath()));
		assertEquals(2, s_applet.getOutputCount());
		assertTrue(s_applet.getOutputReferenceFile(0).startsWith(in.getPath()));
		assertTrue(s_applet.sign("xades-sign-enveloping"));
		// The output name is the input name with ".xades" added.
		assertEquals(1, TestChecks.checkXmlSignatures(Files.readAllBytes(new File(out, "a.txt.xades").toPath())));

		s_applet.clearInputs();
		assertTrue(s_applet.addInput("file", new File(in, "b.pdf").getPath(), "file", new File(out, "signed.pdf").getPath()));
		assertTrue(s_applet.sign("pdf"));
		// checkPdfSignatures lists each signer's subject followed by ";".
		assertEquals("CN=Alice;", TestChecks.checkPdfSignatures(Files.readAllBytes(new File(out, "signed.pdf").toPath())));
	}

	@Test
	public void cipherDecipherAndHash() throws Exception
	{
		s_applet.clearInputs();
		s_applet.addInput("inline-text", "secret data", "inline", "");
		assertTrue(s_applet.cipher("pw"));
		// The ciphered output is read as Base64 and fed back as binary input.
		String ciphered = s_applet.getOutputContent(0, true);
		s_applet.clearInputs();
		s_applet.addInput("inline-binary", ciphered, "inline", "");
		assertTrue(s_applet.decipher("pw"));
		assertEquals("secret data", s_applet.getOutputContent(0, false));
		s_applet.clearInputs();
		s_applet.addInput("inline-binary", ciphered, "inline", "");
		assertFalse(s_applet.decipher("other"));
		// The applet reports its own error code, not the library's bad-password code.
		assertEquals("ERR_CANNOTDECIPHERDOCUMENT", s_applet.getLastError());

		s_applet.clearInputs();
		s_applet.addInput("inline-text", "hello", "inline", "");
		assertTrue(s_applet.hash());
		// hash uses SHA-1 here, and its output is Base64.
		assertArrayEquals(HASH.hash("hello".getBytes(), "SHA-1"), Base64.getDecoder().decode(s_applet.getOutputContent(0, true)));
	}
}
