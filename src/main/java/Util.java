/*
 * Opens bundled resources as data streams, and packs an int into four big-endian bytes and back.
 */
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Resource and byte helpers: opens the game's data files and converts big-endian ints, the byte
 * order PNG uses for its chunk lengths and CRCs.
 */
public final class Util {

	// Opens a resource from the jar, or returns null when there is none.
	public static final DataInputStream openStream(String name) {
		InputStream in = Util.class.getResourceAsStream(name);
		if(in == null) {
			return null;
		}

		return new DataInputStream(in);
	}

	public static final int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
		// Each byte is masked with 0xff so that a negative byte such as -1 adds 255, not sign
		// bits; with intToBytes using >>>, the two calls undo each other.
		return (b0 & 0xff) << 24 | (b1 & 0xff) << 16 | (b2 & 0xff) << 8 | b3 & 0xff;
	}

	public static final byte[] intToBytes(int value) {
		return new byte[] {(byte)(value >>> 24), (byte)(value >>> 16), (byte)(value >>> 8), (byte)value};
	}
}
