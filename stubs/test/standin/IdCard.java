// Stand-in for an ID card: answers each APDU with 16 fresh random bytes and 90 00, or, when refusing, with 6A 82 alone.
package standin;

import java.security.SecureRandom;

public class IdCard implements SmartCard {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final boolean refusing;

    public IdCard(boolean refusing) {
        this.refusing = refusing;
    }

    @Override
    public byte[] process(byte[] apdu) {
        if (refusing) {
            return new byte[]{0x6A, (byte) 0x82};
        }
        byte[] answer = new byte[18];
        RANDOM.nextBytes(answer);
        answer[16] = (byte) 0x90;
        answer[17] = 0x00;
        return answer;
    }
}
