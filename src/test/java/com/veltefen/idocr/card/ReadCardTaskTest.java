/*
 * Checks TravelReader.startReadCard, which reads a passport through an external reader reached
 * over TCP at AppConfig.readerHost rather than from an NFC tag. A CardReaderServer holds a
 * PassportChip and relays each length-prefixed APDU to it. The first test reads the same passport
 * twice: plain, then with business mode on. The second covers a refused connection and an empty
 * date.
 */
package com.veltefen.idocr.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import com.veltefen.idocr.sdk.bean.TravelIdentityBean;
import com.veltefen.idocr.sdk.bean.VeltefenResult;

import java.net.ServerSocket;

import net.sf.scuba.data.Gender;

import org.junit.Test;

import standin.CardReaderServer;
import standin.PassportChip;

public class ReadCardTaskTest extends JobTest {

    @Test
    public void startReadCardReadsThePassportInTheReaderTwiceInARow() throws Exception {
        PassportChip chip = new PassportChip("G98765432", "770707", "270707", "WANG", "FANG", "CHN", Gender.FEMALE);
        try (CardReaderServer reader = new CardReaderServer(chip)) {
            AppConfig.readerHost = reader.address();
            TravelReader.getInstance().startReadCard(this, "G98765432", "770707", "270707", false);
            VeltefenResult plain = (VeltefenResult) next();
            assertEquals(AppConfig.lastReqId, plain.getReqId());
            // In plain mode the server's record of the read has no DG2 data.
            assertFalse(server.travels.get(0).has("dg2_str"));

            AppConfig.businessEnabled = true;
            TravelReader.getInstance().startReadCard(this, "G98765432", "770707", "270707", true);
            TravelIdentityBean identity = ((VeltefenResult) next()).getTravelIdentity();
            assertEquals("FANG WANG", identity.getName());
            assertEquals(Base64.encodeToString(chip.face(), Base64.NO_WRAP), identity.getPicture());
        }
    }

    @Test
    public void startReadCardFailsOnAnUnreachableReaderAndOnAnEmptyDate() throws Exception {
        // Binding and then closing a socket leaves a loopback port that nothing listens on, so
        // connecting to it is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.readerHost = "127.0.0.1:" + closed.getLocalPort();
        }
        TravelReader.getInstance().startReadCard(this, "G98765432", "770707", "270707", false);
        assertEquals(-93001, next());
        TravelReader.getInstance().startReadCard(this, "G98765432", "770707", "", false);
        // An empty expiry date is expected to give -13008.
        assertEquals(-13008, next());
    }
}
