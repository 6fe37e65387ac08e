package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.keystore.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class EncryptedPrefsTest {

    @BeforeClass
    public static void installKeyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void storedUserRoundTripsAndBadDataGivesEmpty() {
        EncryptedPrefs prefs = new EncryptedPrefs();
        String json = "{\"userId\":\"12.345.678/0001-95\",\"password\":\"s3nha\"}";

        String encrypted = prefs.encrypt("user", json);

        assertNotEquals(json, encrypted);
        assertEquals(json, prefs.decrypt("user", encrypted));
        assertEquals("", prefs.decrypt("user", "bm90LWEtY2lwaGVydGV4dA=="));
    }
}
