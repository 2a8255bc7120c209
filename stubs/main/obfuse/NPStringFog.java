// Stand-in for the string obfuscator's runtime: hands its argument back, decoding nothing.
package obfuse;

public class NPStringFog {
    public static String decode(String s) {
        return s;
    }
}
