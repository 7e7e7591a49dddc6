/*
 * Reads the raw value of a labelled data object from the first token found in a PKCS#11 slot,
 * through the Sun PKCS#11 wrapper. getPrivate logs in with the PIN and reads "TIES-PRIV", while
 * getPublic reads "TIES-PUB" without logging in. Both go through getP11Object, which loads a
 * platform-specific library once into the shared static wrapper and then reuses it. Each call
 * opens and closes its own session, and PKCS#11 errors are rethrown as plain Exceptions carrying a
 * message.
 */
package belvadex.lib.ties;

import belvadex.lib.Tracer;
import belvadex.lib.i18n;
import belvadex.lib.i18nE;
import belvadex.lib.utils.Utils;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class TiesJava6 {

	public static String getPrivate(String pin) throws Exception {
		// The object's bytes are decoded with the platform default charset.
		return new String(getP11Object("TIES-PRIV", pin));
	}
	public static String getPublic() throws Exception {
		return new String(getP11Object("TIES-PUB", null));
	}
	static PKCS11 wrapper = null;
	private static byte[] getP11Object(String objectLabel, String pin) throws Exception {
		long hSession;
		String pkcs11Library;
        if (Utils.isWindowsOS()) {
            pkcs11Library = "aetpkss1.dll";
        }else{
        	pkcs11Library = "/usr/lib/opensc-pkcs11.so";
        }

		// The library is loaded on the first call only; later calls reuse it even if the OS check
		// would pick differently.
		if (wrapper == null)
			wrapper = PKCS11.getInstance(pkcs11Library, "C_GetFunctionList", null, false);
		try {
			
			// true lists only slots that hold a token, and the first of them is used.
			long[] slotIDs = wrapper.C_GetSlotList(true);

			if (slotIDs.length < 1)
				throw new i18nE(i18n.get("ERR_CANNOTFINDTIESCARD"));
			
			long slotID = slotIDs[0];
			try {
				hSession = wrapper.C_OpenSession(slotID, PKCS11Constants.CKF_SERIAL_SESSION, null, null);
				try {
					// Login required to access private object with certificate
					try {
						// A null PIN skips login, so only objects visible without login can be
						// found.
						if (pin != null)
							wrapper.C_Login(hSession, PKCS11Constants.CKU_USER, pin.toCharArray());
					}catch(PKCS11Exception p11e){
						throw new Exception("PKCS11 Error: " + p11e.getMessage());
					}
					// Find certificate
					CK_ATTRIBUTE[] template = new CK_ATTRIBUTE[1];
					template[0] = new CK_ATTRIBUTE();
					template[0].type = PKCS11Constants.CKA_LABEL;
					template[0].pValue = objectLabel.toCharArray();
					long[] objectIDs = null;
					wrapper.C_FindObjectsInit(hSession, template);

					try {
						// At most one match is fetched, and the search is always finalised because
						// a session allows one active find operation.
						objectIDs = wrapper.C_FindObjects(hSession, 1);
					} finally {
						wrapper.C_FindObjectsFinal(hSession);
					}
					if (objectIDs.length < 1) {
						throw new Exception("Object not found");
					}
					long objectID = objectIDs[0];

					//Get certificate attribute
					CK_ATTRIBUTE[] data = new CK_ATTRIBUTE[1];
					data[0] = new CK_ATTRIBUTE();
					data[0].type = PKCS11Constants.CKA_VALUE;
					try{
						wrapper.C_GetAttributeValue(hSession, objectID, data);
						// The value is returned before the finally block closes the session.
						return (byte[])data[0].pValue;
					}catch(PKCS11Exception p11e){
						throw new Exception("Error accessing object attribute");
					}

				} finally {
					try {
						// A close failure is only traced, so it cannot replace the value or the
						// error already in flight.
						wrapper.C_CloseSession(hSession);
					} catch (PKCS11Exception e) {
						Tracer.trace("Error closing PKCS#11 session", e);
					}
				}
			}catch (PKCS11Exception p11e){
				// Catches PKCS#11 errors from opening the session and from the search calls, which
				// are not caught earlier.
				throw new Exception("Error opening PKCS#11 session " + p11e.getMessage());
			}
			
		}catch (PKCS11Exception p11e){
			throw new Exception("Error retrieving slot list " + p11e.getMessage());
		}
		
	}
}
