// Stand-in for the SDK's server: HTTP on loopback, SM4 with the key it shares with the SDK. It opens what it gets and
// does the work: travel uploads (chunks kept by request id, DG1's MRZ read), first requests and their tokens, business
// answers, card and eID auth, web eCert and eID sign requests kept by serial number. It checks no app id or key.
package standin;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.json.JSONObject;

public class IdocrServer implements AutoCloseable {
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final int WALLET_CHUNK = 100;
    private final HttpServer http;
    private final byte[] key;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, String> auths = new ConcurrentHashMap<>();
    private final Map<String, Sign> signs = new ConcurrentHashMap<>();
    private final Map<String, Sign> serials = new ConcurrentHashMap<>();
    /** What the server was given: uploads read, eID carriers, reported results. */
    public final List<JSONObject> travels = new CopyOnWriteArrayList<>();
    public final List<String> carriers = new CopyOnWriteArrayList<>();
    public final List<String> results = new CopyOnWriteArrayList<>();
    /** What the server sent: wallet requests and eID sign requests, in order. */
    public final List<String> walletRequests = new CopyOnWriteArrayList<>();
    public final List<String> signRequests = new CopyOnWriteArrayList<>();
    /** An answer a test sets for a path, sent once in place of the server's own: what a faulty server sends. */
    public final Map<String, String> faults = new ConcurrentHashMap<>();

    private static class Upload {
        final int chunks;
        final ByteArrayOutputStream json = new ByteArrayOutputStream();
        int received;

        Upload(int chunks) {
            this.chunks = chunks;
        }
    }

    private static class Sign {
        final String type;
        String walletRequest;

        Sign(String type) {
            this.type = type;
        }
    }

    public IdocrServer(String hexKey) throws IOException {
        key = HEX.parseHex(hexKey);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String id = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery().substring(3);
        String answer;
        try {
            String fault = faults.remove(exchange.getRequestURI().getPath());
            answer = fault != null ? fault : answer(exchange.getRequestURI().getPath(), id, body);
        } catch (Exception e) {
            answer = null;
        }
        byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 400 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String path, String id, String body) throws Exception {
        switch (path) {
            case "/travel/first": {
                JSONObject q = new JSONObject(body);
                if (q.optString("key").isEmpty()) {
                    return new JSONObject().put("result", "01").put("result_detail", "-13008").toString();
                }
                String token = UUID.randomUUID().toString();
                String transaction = "000000" + Integer.toHexString(q.getString("reqid").hashCode());
                tokens.put(token, transaction);
                return new JSONObject().put("result", "00").put("result_detail", transaction).put("token", token).toString();
            }
            case "/travel/open": {
                JSONObject q = new JSONObject(body);
                uploads.put(q.getString("requestId"), new Upload(q.getInt("chunks")));
                return "0";
            }
            case "/travel/chunk": {
                Upload upload = uploads.get(id);
                if (upload == null) {
                    return "-35007";
                }
                upload.json.write(sm4(false, HEX.parseHex(body)));
                if (++upload.received < upload.chunks) {
                    return "000000";
                }
                uploads.remove(id);
                JSONObject travel = new JSONObject(upload.json.toString(StandardCharsets.UTF_8));
                identity(travel);
                travels.add(travel);
                return "000000";
            }
            case "/travel/business": {
                JSONObject q = new JSONObject(body);
                if (!q.optString("transaction").equals(tokens.remove(q.optString("token")))) {
                    return new JSONObject().put("result", "01").put("result_detail", "-13013").toString();
                }
                JSONObject travel = new JSONObject(open(q.getString("business_data")));
                JSONObject identity = identity(travel);
                travels.add(travel);
                JSONObject a = new JSONObject().put("result", "00").put("result_detail", "000000")
                        .put("reqid", hexSm4(travel.getString("reqID").getBytes(StandardCharsets.UTF_8)))
                        .put("resultInfo", hexSm4(identity.toString().getBytes(StandardCharsets.UTF_8)));
                if (travel.has("dg2_str")) {
                    DG2File dg2 = new DG2File(new ByteArrayInputStream(Base64.decode(travel.getString("dg2_str"), Base64.NO_WRAP)));
                    FaceImageInfo image = dg2.getFaceInfos().get(0).getFaceImageInfos().get(0);
                    a.put("picture1", hexSm4(image.getImageInputStream().readAllBytes()));
                }
                return a.toString();
            }
            case "/result":
                results.add(body);
                return "0";
            case "/auth/prepare": {
                JSONObject q = new JSONObject(body);
                auths.put(q.getString("reqId"), q.getString("type"));
                return "0";
            }
            case "/auth/out": {
                if (!"eid".equals(auths.get(id))) {
                    return hexSm4("-99012".getBytes(StandardCharsets.UTF_8));
                }
                String carrier = open(body);
                carriers.add(carrier);
                return hexSm4((carrier.isEmpty() ? "-99012" : "999").getBytes(StandardCharsets.UTF_8));
            }
            case "/auth/decrypt": {
                String request = new String(HEX.parseHex(body), StandardCharsets.UTF_8);
                boolean wellFormed = "card".equals(auths.get(id)) && request.length() == 44
                        && Base64.decode(request.substring(0, 12), Base64.NO_WRAP).length == 8
                        && request.substring(12).matches("[0-9A-F]{32}");
                return HEX.formatHex((wellFormed ? "999" : "-35006").getBytes(StandardCharsets.UTF_8));
            }
            case "/sign/register": {
                JSONObject q = new JSONObject(body);
                signs.put(q.getString("reqId"), new Sign(q.getString("type")));
                return "0";
            }
            case "/sign/request":
                return signRequest(signs.get(id), body);
            case "/idocr-dataquery/query/signpass.do": {
                JSONObject q = new JSONObject(body);
                Sign sign = serials.get(q.getString("serialNumber"));
                if (sign == null) {
                    return new JSONObject().put("result", "01").put("msg", "35007").toString();
                }
                String msg = "SignPass".equals(q.getString("queryType"))
                        ? "pass" + sha256(sign.walletRequest) : "ecert" + sha256(q.getString("serialNumber"));
                return new JSONObject().put("result", "").put("msg", msg).toString();
            }
            default:
                return null;
        }
    }

    private String signRequest(Sign sign, String body) throws Exception {
        if (sign == null) {
            return sealed("-35007");
        }
        if (body.startsWith("FFFFFF") && body.length() == 8) {
            int n = Integer.parseInt(body.substring(6), 16);
            String w = sign.walletRequest;
            return hexSm4(w.substring((n - 1) * WALLET_CHUNK, Math.min(w.length(), n * WALLET_CHUNK)).getBytes(StandardCharsets.UTF_8));
        }
        String[] fields = open(body).split(";", -1);
        if ("23".equals(sign.type)) {
            sign.walletRequest = hexSm4(String.join(";", fields).getBytes(StandardCharsets.UTF_8));
            serials.put(fields[0], sign);
            walletRequests.add(sign.walletRequest);
            int count = (sign.walletRequest.length() + WALLET_CHUNK - 1) / WALLET_CHUNK;
            return sealed(String.format("000000%02d%d", count, sign.walletRequest.length()));
        }
        String request = Base64.encodeToString(new JSONObject().put("info", fields[2]).put("app", fields[3])
                .put("operator", fields[4]).put("digest", sha256(fields[0] + ";" + fields[1] + ";" + fields[5] + ";" + fields[6]))
                .toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        signRequests.add(request);
        return sealed(request);
    }

    /** The identity of a travel upload, from its DG1's MRZ; its check object under the key "" as the SDK reads it. */
    private static JSONObject identity(JSONObject travel) throws Exception {
        MRZInfo mrz = new DG1File(new ByteArrayInputStream(Base64.decode(travel.getString("dg1_str"), Base64.NO_WRAP))).getMRZInfo();
        String name = mrz.getSecondaryIdentifier().replace('<', ' ').trim() + " " + mrz.getPrimaryIdentifier().replace('<', ' ').trim();
        JSONObject check = new JSONObject().put("result_issuer", "1").put("result_paper", "1")
                .put("result_data", "1").put("result_chip", "1");
        return new JSONObject().put("classify", "1").put("idType", mrz.getDocumentCode()).put("enName", name).put("name", name)
                .put("countryCode", mrz.getIssuingState()).put("Nationality", mrz.getNationality())
                .put("birthDate", mrz.getDateOfBirth()).put("endTime", mrz.getDateOfExpiry())
                .put("MachineReadCode", mrz.toString().replace("\n", "")).put("", check);
    }

    /** The text of an SDK request: SM4 of its UTF-8 bytes, in hex. */
    private String open(String hex) throws Exception {
        return new String(sm4(false, HEX.parseHex(hex)), StandardCharsets.UTF_8);
    }

    /** An answer the SDK decodes twice: SM4 of the hex text of the text's UTF-8 bytes, in hex. */
    private String sealed(String text) throws Exception {
        return hexSm4(HEX.formatHex(text.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.US_ASCII));
    }

    private String hexSm4(byte[] plain) throws Exception {
        return HEX.formatHex(sm4(true, plain));
    }

    private byte[] sm4(boolean encrypt, byte[] data) throws Exception {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int n = cipher.processBytes(data, 0, data.length, out, 0);
        n += cipher.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }

    private static String sha256(String s) throws Exception {
        return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
}
