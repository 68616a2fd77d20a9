/*
 * Tests stream copying and stream reading against in-memory data, a temporary folder and an HTTP
 * server on the loopback address. The application context is configured once before the class and
 * cleared after it. The pooled-copier and local-writer tests rely on that order, since they reach
 * beans through the factories. The read helper drains a stream with a StreamCopier and decodes the
 * bytes as UTF-8, so each test can compare plain strings.
 */
package tcdc.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import tcdc.common.beans.StreamCopier;
import tcdc.common.beans.io.HTTPStreamReader;
import tcdc.common.beans.io.LocalStreamReader;
import tcdc.common.beans.io.LocalStreamWriter;
import tcdc.common.factory.DeviceFactory;
import tcdc.common.factory.FactoryFactory;
import tcdc.common.factory.URIFactory;
import tcdc.common.util.URIUtils;

public class StreamsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void configure()
	{
		FactoryFactory.configure(FactoryFactory.CONTEXT_NAME);
	}

	@AfterClass
	public static void clear()
	{
		FactoryFactory.clear();
	}

	/**
	 * Closes the input once the copy finishes, so every stream a test opens is released; the bytes
	 * are taken to be UTF-8 text.
	 */
	private static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new StreamCopier(in, out).copyStreamToStream();
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void copierCopiesAStreamWholeAndCountsIt() throws Exception
	{
		byte[] data = new byte[40000];
		// Seed 1 gives the same 40000 bytes on every run, so a failed comparison can be
		// reproduced.
		new Random(1).nextBytes(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(data.length, new StreamCopier(new ByteArrayInputStream(data), out).copyStreamToStream());
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	public void aSetFlagStopsTheCopier() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamCopier copier = new StreamCopier(new ByteArrayInputStream(new byte[40000]), out);
		// The stop check returns true before the first read, so the copy ends at once: zero bytes
		// counted and nothing written.
		assertEquals(0, copier.copyStreamToStream(() -> true));
		assertEquals(0, out.size());
	}

	@Test
	public void pooledCopiersAreHandedOutAgain() throws Exception
	{
		DeviceFactory devices = FactoryFactory.getDeviceFactory();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamCopier copier = devices.getStreamCopier(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), out);
		assertEquals(3, copier.copyStreamToStream());
		devices.returnCopierToPool(copier);
		// The same instance is handed out again for a new pair of streams after being returned, so
		// the pool reuses copiers; it is returned once more so the pool ends as it began.
		assertSame(copier, devices.getStreamCopier(new ByteArrayInputStream(new byte[0]), out));
		devices.returnCopierToPool(copier);
	}

	@Test
	public void localWriterAndReaderGoThroughTheDeviceFactory() throws Exception
	{
		// The file sits under a sub folder that does not exist yet, so the writer has to create
		// the missing parent before the write succeeds.
		URI file = URIFactory.getFactory().constructURIForPath(folder.getRoot().getCanonicalPath() + "/sub/written.txt");
		OutputStream out = new LocalStreamWriter().writeFile(file);
		out.write("written".getBytes(StandardCharsets.UTF_8));
		out.close();
		// The reader also takes the http form of a local URI.
		assertEquals("written", read(new LocalStreamReader().readFile(URIUtils.convertFromFileToHTTP(file, 8080))));
	}

	@Test
	public void httpReaderFetchesThePathFromItsServer() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 lets the system pick a free port, which is read back through getAddress before
		// the reader is built.
		HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("served " + exchange.getRequestURI().getRawPath()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			HTTPStreamReader reader = new HTTPStreamReader(loopback.getHostAddress(), server.getAddress().getPort());
			// The URI names another host and a path with a space, yet the reply shows the reader
			// asked its own server and sent the path percent-encoded.
			assertEquals("served /dir/a%20b.txt", read(reader.readFile(new URI("file", "elsewhere", "/dir/a b.txt", null))));
		}
		finally
		{
			server.stop(0);
		}
	}
}
