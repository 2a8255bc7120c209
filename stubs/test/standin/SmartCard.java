// Stand-in for a contactless card: what the test cards (PassportChip, IdCard) answer to an APDU.
package standin;

public interface SmartCard {
    byte[] process(byte[] apdu);
}
