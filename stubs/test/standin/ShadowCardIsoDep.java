// Stand-in for the phone's NFC hardware: a Robolectric shadow of IsoDep whose transceive reaches the card on the tag.
package standin;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {
    private static final Map<BigInteger, SmartCard> CARDS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private Tag tag;

    /** A tag as the phone's NFC hands it to the app, with the card behind it; techs default to ISO-DEP. */
    public static Tag tagFor(SmartCard card, int... techs) {
        byte[] id = BigInteger.valueOf(NEXT_ID.getAndIncrement()).toByteArray();
        CARDS.put(new BigInteger(id), card);
        int[] t = techs.length == 0 ? new int[]{TagTechnology.ISO_DEP} : techs;
        Bundle[] extras = new Bundle[t.length];
        Arrays.fill(extras, new Bundle());
        return Tag.createMockTag(id, t, extras, 0L);
    }

    @Implementation
    protected void __constructor__(Tag tag) {
        this.tag = tag;
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        SmartCard card = CARDS.get(new BigInteger(tag.getId()));
        if (card == null || !isConnected()) {
            throw new TagLostException();
        }
        return card.process(apdu);
    }
}
