package com.veltefen.idocr.card;

import static org.junit.Assert.assertEquals;

import com.veltefen.idocr.sdk.bean.VeltefenResult;

import java.net.ServerSocket;

import net.sf.scuba.data.Gender;

import org.junit.Test;

import standin.CardReaderServer;
import standin.PassportChip;

public class ReadCardTaskTest extends JobTest {

    @Test
    public void startReadCardReadsThePassportInTheReader() throws Exception {
        PassportChip chip = new PassportChip("G98765432", "770707", "270707", "WANG", "FANG", "CHN", Gender.FEMALE);
        try (CardReaderServer reader = new CardReaderServer(chip)) {
            AppConfig.readerHost = reader.address();
            TravelReader.getInstance().startReadCard(this, "G98765432", "770707", "270707", true);
            VeltefenResult result = (VeltefenResult) next();
            assertEquals(AppConfig.lastReqId, result.getReqId());
        }
        assertEquals(1, server.travels.size());
        assertEquals(true, server.travels.get(0).has("dg2_str"));
    }

    @Test
    public void startReadCardFailsOnAnUnreachableReaderAndOnAnEmptyDate() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.readerHost = "127.0.0.1:" + closed.getLocalPort();
        }
        TravelReader.getInstance().startReadCard(this, "G98765432", "770707", "270707", false);
        assertEquals(-93001, next());
        TravelReader.getInstance().startReadCard(this, "G98765432", "770707", "", false);
        assertEquals(-13008, next());
    }
}
