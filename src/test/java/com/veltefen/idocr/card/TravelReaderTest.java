/*
 * Checks TravelReader.startRead on NFC tags wrapping a PassportChip, along with its helpers
 * validateInput and mapApduException. AppConfig.businessEnabled selects the path. With it off, the
 * server keeps what was read and only a request id comes back. With it on, the result carries an
 * identity that IdocrServer builds from DG1's MRZ and DG2's face image. The server's faults map
 * makes a single answer go wrong.
 */
package com.veltefen.idocr.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.veltefen.idocr.sdk.bean.TravelIdentityBean;
import com.veltefen.idocr.sdk.bean.VeltefenResult;

import net.sf.scuba.data.Gender;
import net.sf.scuba.smartcards.CardServiceException;

import org.junit.Test;

import standin.PassportChip;
import standin.ShadowCardIsoDep;

public class TravelReaderTest extends JobTest {

    @Test
    public void startReadUploadsPlainThenReturnsTheIdentityInBusinessMode() throws Exception {
        PassportChip first = new PassportChip("E12345678", "900101", "300101", "ZHANG", "WEI", "CHN", Gender.MALE);
        TravelReader.getInstance().startRead(ShadowCardIsoDep.tagFor(first), "E12345678", "900101", "300101", false);
        VeltefenResult plain = (VeltefenResult) next();
        assertEquals(AppConfig.lastReqId, plain.getReqId());
        // Plain mode returns no identity.
        assertNull(plain.getTravelIdentity());
        assertTrue(server.travels.get(0).getString("dg1_str").length() > 0);
        // With the last argument false, no DG2 data reaches the server.
        assertFalse(server.travels.get(0).has("dg2_str"));

        AppConfig.businessEnabled = true;
        PassportChip second = new PassportChip("K7654321", "851231", "291130", "LI", "NA", "HKG", Gender.FEMALE);
        TravelReader.getInstance().startRead(ShadowCardIsoDep.tagFor(second), "K7654321", "851231", "291130", true);
        TravelIdentityBean identity = ((VeltefenResult) next()).getTravelIdentity();
        // The name is the MRZ secondary identifier followed by the primary one: "NA" then "LI",
        // joined by a space.
        assertEquals("NA LI", identity.getName());
        assertEquals("HKG", identity.getNationality());
        assertEquals("851231", identity.getBirthDate());
        assertEquals("291130", identity.getEndTime());
        // K7654321 has 8 characters, one short of the MRZ's 9-character document number field, so
        // '<' fills the ninth place.
        assertTrue(identity.getMachineReadCode().contains("K7654321<"));
        assertTrue(identity.getMachineReadCode().contains("851231"));
        // In the MRZ's second line the sex letter directly precedes the expiry date, giving
        // F291130.
        assertTrue(identity.getMachineReadCode().contains("F291130"));
        // The server decrypts nothing here. It sends the DG2 face image's bytes, and the identity
        // carries them as Base64.
        assertEquals(Base64.encodeToString(second.face(), Base64.NO_WRAP), identity.getPicture());
    }

    @Test
    public void startReadInBusinessModeFailsOnServerAnswersItCannotUse() throws Exception {
        AppConfig.businessEnabled = true;
        PassportChip chip = new PassportChip("E12345678", "900101", "300101", "ZHANG", "WEI", "CHN", Gender.MALE);
        // Each fault is removed when used, so it spoils one request only. This first answer
        // reports success but has an empty result_detail.
        server.faults.put("/travel/first", "{\"result\":\"00\",\"result_detail\":\"\",\"token\":\"t-1\"}");
        TravelReader.getInstance().startRead(ShadowCardIsoDep.tagFor(chip), "E12345678", "900101", "300101", false);
        assertEquals(-93001, next());
        // A business answer that is not JSON at all.
        server.faults.put("/travel/business", "busy");
        TravelReader.getInstance().startRead(ShadowCardIsoDep.tagFor(chip), "E12345678", "900101", "300101", false);
        assertEquals(-93001, next());
        // A JSON business answer whose reqid is empty.
        server.faults.put("/travel/business", "{\"result\":\"00\",\"reqid\":\"\"}");
        TravelReader.getInstance().startRead(ShadowCardIsoDep.tagFor(chip), "E12345678", "900101", "300101", false);
        assertEquals(-93001, next());
    }

    @Test
    public void startReadFailsOnARefusedBacAndOnBadInput() throws Exception {
        PassportChip chip = new PassportChip("E12345678", "900101", "300101", "ZHANG", "WEI", "CHN", Gender.MALE);
        // Birth date 900102 differs from the chip's 900101, so the BAC keys derived from the MRZ
        // fields do not match and the read is expected to end with -53001.
        TravelReader.getInstance().startRead(ShadowCardIsoDep.tagFor(chip), "E12345678", "900102", "300101", false);
        assertEquals(-53001, next());
        // A blank document number and a null tag are both expected to give -13008.
        TravelReader.getInstance().startRead(ShadowCardIsoDep.tagFor(chip), " ", "900101", "300101", false);
        assertEquals(-13008, next());
        TravelReader.getInstance().startRead(null, "E12345678", "900101", "300101", false);
        assertEquals(-13008, next());
    }

    @Test
    public void validateInputChecksLengthsDigitsAndMrzCharacters() throws Exception {
        TravelReader reader = TravelReader.getInstance();
        assertTrue(reader.validateInput("E12345678", "900101", "300101"));
        // validateInput also posts a failure to the callback. An empty field gives -13008, while a
        // malformed field gives -13009.
        assertFalse(reader.validateInput("E12345678", "", "300101"));
        assertEquals(-13008, next());
        // Seven digits, one more than the six of YYMMDD.
        assertFalse(reader.validateInput("E12345678", "9001011", "300101"));
        assertEquals(-13009, next());
        assertFalse(reader.validateInput("E12345678", "900101", "3001AB"));
        assertEquals(-13009, next());
        // Lowercase letters and '-' are outside the MRZ alphabet of A–Z, 0–9 and '<'.
        assertFalse(reader.validateInput("e1234-678", "900101", "300101"));
        assertEquals(-13009, next());
        // 22 characters is too long for a document number.
        assertFalse(reader.validateInput("E123456789012345678901", "900101", "300101"));
        assertEquals(-13009, next());
    }

    @Test
    public void mapApduExceptionMapsStatusWords() {
        TravelReader reader = TravelReader.getInstance();
        // 0x6300 maps to the same code as a refused BAC, and 0x6986 maps to -93005. An exception
        // without a status word maps to -93001, and an unmapped word such as 0x6A82 gives -1.
        assertEquals(-53001, reader.mapApduException(new CardServiceException("BAC refused", 0x6300)));
        assertEquals(-93005, reader.mapApduException(new CardServiceException("not allowed", 0x6986)));
        assertEquals(-93001, reader.mapApduException(new CardServiceException("card lost")));
        assertEquals(-1, reader.mapApduException(new CardServiceException("not found", 0x6A82)));
    }
}
