/*
 * Checks EidSignManager's two flows against the loopback server. The first is web eCert requests,
 * which end in activities started from the manager's URLs. The second is eID signing, whose packet
 * reaches onSignSuccess. URLs are checked against what the server recorded in walletRequests, and
 * packets against signRequests. Outcomes come from JobTest's queue, so each test alternates
 * starting a job and waiting for its outcome.
 */
package com.veltefen.idocr.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.veltefen.idocr.sdk.bean.VeltefenResult;

import cn.eid.mobile.opensdk.authapi.TeIDAuthEngine;
import cn.eid.mobile.opensdk.authapi.TeIDInfo;
import cn.eid.mobile.opensdk.openapi.TeIDSignEngine;
import cn.eid.mobile.opensdk.openapi.resp.StringResult;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class EidSignManagerTest extends JobTest {

    /** The next outcome, running the main looper (where the status polls run) meanwhile. */
    private Object nextOnMainLooper() throws InterruptedException {
        // At most 600 rounds, each advancing the looper clock by 500 ms and sleeping 20 ms of real
        // time: 300 s of looper time and at least 12 s of wall time. Without the clock advance,
        // delayed messages would never fire.
        for (int i = 0; i < 600 && outcomes.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        // If the loop ran out with nothing queued, this still waits next()'s 60 seconds before
        // failing.
        return next();
    }

    @Test
    public void readWebEcLaunchesTheWalletWithTheServersRequestAndPostsTheResult() throws Exception {
        EidSignManager manager = EidSignManager.getInstance();
        ShadowApplication wallet = shadowOf(RuntimeEnvironment.getApplication());
        manager.readWebEc("seq-1", "Pay 10 yuan");
        assertEquals(AppConfig.seid, ((VeltefenResult) nextOnMainLooper()).getReqId());
        String request = server.walletRequests.get(0);
        // The server's wallet request is the hex of SM4 output, so more than 100 characters means
        // it spans at least two of the server's 100-character chunks.
        assertTrue(request.length() > 100);
        Intent sign = wallet.getNextStartedActivity(); // the latest first
        // IdocrServer answers a SignPass query with "pass" followed by a SHA-256 hex digest, and
        // the sign URL is expected to start with that prefix.
        assertTrue(sign.getData().toString().startsWith(manager.eidSignUrl + "pass"));
        assertEquals(manager.eidCodeUrl + request, wallet.getNextStartedActivity().getData().toString());

        manager.readWebEcWithExtra("seq-2", "Pay 20 yuan", "extra-data");
        assertEquals(AppConfig.seid, ((VeltefenResult) nextOnMainLooper()).getReqId());
        // The extra data is expected to enlarge what the server encrypts, so the second wallet
        // request must be longer.
        assertTrue(server.walletRequests.get(1).length() > request.length());
        assertEquals(manager.eidCodeUrl + server.walletRequests.get(1), wallet.getNextStartedActivity().getData().toString());
        // After the second request's wallet launch, no further activity was started.
        assertNull(wallet.getNextStartedActivity());
    }

    @Test
    public void readWebEcRefusesDataOver140Characters() throws Exception {
        // 141 characters, one over the limit in the test's name, is expected to be refused with
        // -13009.
        EidSignManager.getInstance().readWebEc("seq-1", "x".repeat(141));
        assertEquals(-13009, next());
    }

    @Test
    public void startSignWithExtrasSignsTheServersRequestWithTheEid() throws Exception {
        TeIDAuthEngine.eID = new TeIDInfo("carrier-0009");
        EidSignManager.getInstance().startSignWithExtras("seq-1", "Sign contract A", null, null, "op-1");
        Object first = next();
        EidSignManager.getInstance().startSignWithExtras("seq-2", "Sign contract B", "agree", "contract B", "op-1");
        Object second = next();
        // Different contents must give different packets.
        assertNotEquals(first, second);
        StringResult expected = new StringResult();
        // Recomputes the packet independently: eID_PerformSign is HMAC-SHA256 of the request keyed
        // by the carrier id, so signing the server's second request must reproduce what the
        // callback got.
        TeIDSignEngine.eID_GetInstance(null).eID_PerformSign(server.signRequests.get(1), expected);
        assertEquals(expected.data, second);
    }

    @Test
    public void startSignWithExtrasFailsOnABadApproveAndWithoutAnEid() throws Exception {
        TeIDAuthEngine.eID = new TeIDInfo("carrier-0009");
        // An approve value with null content is expected to fail with -13009.
        EidSignManager.getInstance().startSignWithExtras("seq-1", "Sign contract A", "agree", null, "op-1");
        assertEquals(-13009, next());
        // An approve value holding ';', which is also the field separator the server splits on, is
        // expected to fail the same way.
        EidSignManager.getInstance().startSignWithExtras("seq-1", "Sign contract A", "agree;op-2", "contract A", "op-1");
        assertEquals(-13009, next());
        TeIDAuthEngine.eID = null;
        EidSignManager.getInstance().startSignWithExtras("seq-1", "Sign contract A", null, null, "op-1");
        // With no eID held, the code expected is -33003.
        assertEquals(-33003, next());
    }
}
