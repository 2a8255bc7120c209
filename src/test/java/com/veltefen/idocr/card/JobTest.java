/*
 * Base class for the SDK job tests. Before each test it starts a fresh IdocrServer on a random
 * loopback port and points the static AppConfig at it. It then clears the cached reader and
 * manager instances and registers itself with EventBus. From then on, every callback result is
 * pushed onto one queue, which tests drain in order with next(). After each test the server is
 * stopped and the static eID cleared, so no state carries over between tests.
 */
package com.veltefen.idocr.card;

import static org.junit.Assert.assertNotNull;

import com.veltefen.idocr.sdk.bean.VeltefenResult;
import com.veltefen.idocr.sdk.listener.VelteFenReadCardCallBack;

import cn.eid.mobile.opensdk.authapi.TeIDAuthEngine;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.IdocrServer;
import standin.ShadowCardIsoDep;

/** Sets the SDK up as an app does, against the server stand-in, and collects what reaches the app's callback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCardIsoDep.class)
public abstract class JobTest implements VelteFenReadCardCallBack {
    /**
     * A 16-byte SM4 key as 32 hex digits, given to both the server and AppConfig.encryptKey so
     * each side decrypts what the other encrypts.
     */
    static final String KEY = "00112233445566778899AABBCCDDEEFF";
    /**
     * Outcomes are queued by kind: a VeltefenResult from onSuccess, an Integer from onFailed, a
     * String packet from onSignSuccess. A blocking queue lets the test thread wait for callbacks
     * made on other threads.
     */
    final BlockingQueue<Object> outcomes = new LinkedBlockingQueue<>();
    IdocrServer server;

    @Before
    public void setUpSdk() throws Exception {
        server = new IdocrServer(KEY);
        AppConfig.context = RuntimeEnvironment.getApplication();
        AppConfig.appId = "app-1";
        AppConfig.appKey = "app-key";
        AppConfig.merchantId = "M000001";
        AppConfig.serviceId = "svc";
        AppConfig.encryptKey = KEY;
        AppConfig.serverHost = "127.0.0.1";
        AppConfig.serverAddress = null;
        AppConfig.serverPort = server.port();
        AppConfig.hostName = "127.0.0.1";
        AppConfig.hostAddress = null;
        // Some tests switch this static flag on, so it is reset to false each time.
        AppConfig.businessEnabled = false;
        TravelReader.Instance = null;
        EidAuthReader.instance = null;
        // The instance fields are cleared before EidSignManager.getInstance() is called below, so
        // the port is set on the instance obtained after the reset.
        EidSignManager.instance = null;
        // The server binds port 0, so its port differs per test and must be handed over here.
        EidSignManager.getInstance().port = server.port();
        // Registered last, once every setting above is in place.
        EventBus.getInstance().register(this);
    }

    @After
    public void tearDownSdk() {
        server.close();
        // eID is static, so leaving it set would leak one test's eID into the next.
        TeIDAuthEngine.eID = null;
    }

    /** The next outcome: a VeltefenResult, a failure code, or a sign packet. */
    Object next() throws InterruptedException {
        // A null poll means no callback arrived within 60 s, and the assertion then fails the test
        // with its message.
        Object o = outcomes.poll(60, TimeUnit.SECONDS);
        assertNotNull("no outcome reached the callback", o);
        return o;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(VeltefenResult result) {
        outcomes.add(result);
    }

    @Override
    public void onSignSuccess(String reqId, String packet) {
        outcomes.add(packet);
    }

    @Override
    public void onFailed(int code, String message) {
        outcomes.add(code);
    }
}
