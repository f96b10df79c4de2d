import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class StreamUtil
{
	/**
	 * Reads the rest of the stream, chunkSize bytes at a time.
	 */
	public static byte[] readBytes(DataInputStream dis, int chunkSize) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[chunkSize];
		int n;
		while ((n = dis.read(chunk)) != -1)
			out.write(chunk, 0, n);
		return out.toByteArray();
	}

	public static byte[] readAll(DataInputStream dis) throws IOException {
		return readBytes(dis, 1024);
	}
}
