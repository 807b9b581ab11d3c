/*
 * Collects shared communication constants: line terminators, the loopback address and receive
 * buffer sizes.
 */
package leica.disto.api.Communication;

public final class Constants {
	
	// termination string
	public static final char TERM_CR = '\r';
	public static final char TERM_LF = '\n';
    public static String TERM_CRLF = "";
    
    // loopback interface
    public static final String LOOPBACK_INTERFACE = "127.0.0.1";

    // recv buffer size
    public static final int RECV_BUFFER_SIZE = 512;
    public static final int UDP_RECV_BUFFER_SIZE = 1024 * 64;
    public static final int TCP_RECV_BUFFER_SIZE = 1024 * 64;
    
    /**
     * Builds TERM_CRLF from TERM_CR and TERM_LF, giving the two-character carriage return plus
     * line feed sequence.
     */
    static
    {
        TERM_CRLF = new String(new char[] {TERM_CR, TERM_LF});
    }
}
