/*
 * Checks EidAuthReader's two jobs through JobTest's callback queue: fetching the app request code
 * of the eID in TeIDAuthEngine.eID, and reading an ID card from an NFC tag built around an IdCard.
 * Each test starts a job on the singleton, then blocks in next() for its outcome. That outcome is
 * either a VeltefenResult or an Integer failure code.
 */
package com.veltefen.idocr.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.nfc.tech.TagTechnology;

import com.veltefen.idocr.sdk.bean.VeltefenResult;

import cn.eid.mobile.opensdk.authapi.TeIDAuthEngine;
import cn.eid.mobile.opensdk.authapi.TeIDInfo;

import java.util.List;

import org.junit.Test;

import standin.IdCard;
import standin.ShadowCardIsoDep;

public class EidAuthReaderTest extends JobTest {

    @Test
    public void fetchAppeidCodeAsyncSendsEachEidsCarrier() throws Exception {
        TeIDAuthEngine.eID = new TeIDInfo("carrier-0001");
        EidAuthReader.getInstance().fetchAppeidCodeAsync();
        String first = ((VeltefenResult) next()).getReqId();
        TeIDAuthEngine.eID = new TeIDInfo("carrier-0002");
        EidAuthReader.getInstance().fetchAppeidCodeAsync();
        String second = ((VeltefenResult) next()).getReqId();
        // Each job is expected to get its own request id.
        assertNotEquals(first, second);
        // The server records each carrier it decrypts in arrival order, so this proves each job
        // sent its own eID, first to last.
        assertEquals(List.of("carrier-0001", "carrier-0002"), server.carriers);
    }

    @Test
    public void fetchAppeidCodeAsyncFailsWithoutAnEid() throws Exception {
        // TeIDAuthEngine.eID is null here because tearDownSdk resets it after every test.
        EidAuthReader.getInstance().fetchAppeidCodeAsync();
        assertEquals(-99012, next());
    }

    @Test
    public void readNfcTagReadsOneCardAfterAnother() throws Exception {
        EidAuthReader.getInstance().readNfcTag(ShadowCardIsoDep.tagFor(new IdCard(false)));
        String first = ((VeltefenResult) next()).getReqId();
        EidAuthReader.getInstance().readNfcTag(ShadowCardIsoDep.tagFor(new IdCard(false)));
        assertNotEquals(first, ((VeltefenResult) next()).getReqId());
    }

    @Test
    public void readNfcTagFailsOnARefusingCardAndOnATagWithoutIsoDep() throws Exception {
        // A refusing IdCard answers every APDU with 6A 82 and no data.
        EidAuthReader.getInstance().readNfcTag(ShadowCardIsoDep.tagFor(new IdCard(true)));
        assertEquals(-13012, next());
        // The card accepts, so only the tag's technology, NFC_F, differs from a readable tag.
        EidAuthReader.getInstance().readNfcTag(ShadowCardIsoDep.tagFor(new IdCard(false), TagTechnology.NFC_F));
        assertEquals(-93003, next());
    }
}
