/*
 * Integration tests of the fhdatanode server and client on one shared MiniDFSCluster. Setup writes
 * pattern files with 4-byte record heads at chosen offsets, keeps /open unclosed, starts the
 * server and waits until its port accepts connections. Tests then either speak the raw wire
 * protocol through ask or read through FHDataNodeClient, comparing against the bytes written. All
 * tests share the cluster, files and port, so they rely on start having run and on stop running
 * last.
 */
package com.lanvevio.fhbase.datanode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A MiniDFSCluster with 1024-byte blocks, and one FHDataNodeServer started through main from the
 * test hdfs-site.xml, serving the cluster's data dirs.
 */
public class FHDataNodeTest {
	/**
	 * The offsets and block indexes below assume the cluster's blocks are this long.
	 */
	private static final int BLOCK = 1024;
	/** Blocks of /big: its one record, over 32 KiB, runs from block 0 into block 1, and the first
	 * answer, near a block long, takes the server more than one write. */
	private static final int BIG_BLOCK = 4 * 1024 * 1024;
	/** Records in /records: inside block 0; body running into block 1; head split 2 + 2 over
	 * blocks 1 and 2; head ending at the end of block 2. */
	private static final int[] OFFSETS = {0, 400, 2 * BLOCK - 2, 3 * BLOCK - 4};
	/**
	 * Body lengths written into each record's head; e.g. the record at 400 spans bytes 400..1403
	 * and crosses the block end at 1024.
	 */
	private static final int[] BODIES = {300, 1000, 100, 50};
	/**
	 * Five blocks, 5120 bytes.
	 */
	private static byte[] records = pattern(5 * BLOCK);
	/**
	 * The head at 0 is set to length - 4 = 4274300, so the whole file is one record.
	 */
	private static byte[] big = pattern(BIG_BLOCK + 80000);

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static MiniDFSCluster cluster;
	private static DistributedFileSystem fs;
	private static FileSystem fsBig;
	/**
	 * Stays unclosed from start to stop, so the last block of /open is still being written while
	 * the tests run.
	 */
	private static FSDataOutputStream open;
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		Configuration conf = new HdfsConfiguration();
		// Read from the test hdfs-site.xml, which HdfsConfiguration loads; ask and the connect
		// loop use it to reach the server.
		port = conf.getInt(Constants.CONFIG_FHDATANODE_SERVERPORT, 0);
		cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
		fs = cluster.getFileSystem();
		for (int i = 0; i < OFFSETS.length; i++) {
			// ByteBuffer writes big-endian, the order Util.bytesToInt decodes.
			ByteBuffer.wrap(records).putInt(OFFSETS[i], BODIES[i]);
		}
		write(fs, "/records", records);
		// Only the first block, whose record head says 300, so the later append starts a new block
		// at 1024.
		write(fs, "/grow", Arrays.copyOf(records, BLOCK));
		Configuration confBig = new Configuration(fs.getConf());
		confBig.setLong("dfs.blocksize", BIG_BLOCK);
		// newInstance, not get, so a cached FileSystem for the same URI doesn't replace this block
		// size.
		fsBig = FileSystem.newInstance(fs.getUri(), confBig);
		ByteBuffer.wrap(big).putInt(0, big.length - 4);
		write(fsBig, "/big", big);
		open = fs.create(new Path("/open"));
		// Exactly the first record: a 4-byte head plus a 300-byte body.
		open.write(records, 0, 304);
		// hflush makes the bytes visible to readers while the file stays open.
		open.hflush();

		Thread server = new Thread(() -> FHDataNodeServer.main(new String[0]));
		server.setDaemon(true);
		server.start();
		// Retries every 100 ms for up to 101 attempts, about 10 s, then rethrows so that setup
		// fails instead of the tests running without a server.
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				break;
			} catch (IOException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		open.close();
		fsBig.close();
		cluster.shutdown();
	}

	@Test
	public void startsFromHdfsSiteAndRefusesIllegalConfiguration() throws Exception {
		new Socket("localhost", port).close();
		File conf = tmp.newFolder();
		try (FileWriter out = new FileWriter(new File(conf, "hdfs-site.xml"))) {
			// The child finds this hdfs-site.xml because its folder comes ahead of the test
			// classes on the class path.
			out.write("<configuration><property><name>dfs.data.dir</name><value>" + conf
					+ "</value></property><property><name>fhdatanode.serverport</name><value>1024</value></property></configuration>");
		}
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				conf + File.pathSeparator + System.getProperty("java.class.path"), FHDataNodeServer.class.getName())
				.inheritIO().start();
		// The test expects main to end the child JVM with status 255 for this configuration.
		assertEquals(255, process.waitFor());
	}

	@Test
	public void answersHeadAndBodyCutAtTheBlockEnd() throws Exception {
		// Length 0 here: at offset 0 the whole 304-byte record comes back, while the record at 400
		// (1404 bytes) is cut to the 624 bytes left in block 0.
		assertArrayEquals(ok(Arrays.copyOf(records, 304)), ask(Constants.OP_READ_HEAD_AND_DATA, block("/records", 0), 0, 0));
		assertArrayEquals(ok(Arrays.copyOfRange(records, 400, BLOCK)), ask(Constants.OP_READ_HEAD_AND_DATA, block("/records", 0), 400, 0));
	}

	@Test
	public void answersData() throws Exception {
		// Offsets are relative to the block: offset 10 of block 1 is file offset 1034.
		assertArrayEquals(ok(Arrays.copyOfRange(records, BLOCK + 10, BLOCK + 60)), ask(Constants.OP_READ_DATA, block("/records", 1), 10, 50));
	}

	@Test
	public void answersErrors() throws Exception {
		byte[] error = {Constants.OP_STATUS_RECEIVE_ERROR};
		// Each failure is answered with the one status byte: an unknown block id, an unknown op 7,
		// and 11 bytes from 1014, which pass the block end at 1024.
		assertArrayEquals(error, ask(Constants.OP_READ_DATA, 12345L, 0, 10));
		assertArrayEquals(error, ask(7, block("/records", 0), 0, 10));
		assertArrayEquals(error, ask(Constants.OP_READ_DATA, block("/records", 0), BLOCK - 10, 11));
	}

	@Test
	public void rejectedTaskStillRuns() throws Exception {
		CommonThreadPoolExecutor executor = new CommonThreadPoolExecutor(1, 1, 60L);
		CountDownLatch release = new CountDownLatch(1);
		Runnable waiting = () -> {
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		};
		// The first task holds the one worker and the second waits, so the third is rejected and
		// must run in this thread.
		executor.execute(waiting);
		executor.execute(waiting);
		Thread[] ranIn = new Thread[1];
		// The array holds the result because a lambda can't assign a local.
		executor.execute(() -> ranIn[0] = Thread.currentThread());
		assertSame(Thread.currentThread(), ranIn[0]);
		// Lets both waiting tasks end so that shutdown can finish.
		release.countDown();
		executor.shutdown();

		// a request that the full queue won't take is refused, so that the server answers it with an error
		RequestScheduler scheduler = new RequestScheduler();
		ReadRequest request = new ReadRequest(null, Constants.OP_READ_DATA, 0L, 0, 1);
		// The same request may be added many times; the test expects 100000 to fit and the next to
		// throw.
		for (int i = 0; i < 100000; i++) {
			scheduler.addRequest(request);
		}
		assertThrows(RejectedExecutionException.class, () -> scheduler.addRequest(request));
	}

	@Test
	public void readsRecords() throws Exception {
		assertRecords(new FHDataNodeClient(fs));
		// The one record of /big spans two 4 MiB blocks; all 4274304 bytes must come back, head
		// included.
		assertArrayEquals(big, new FHDataNodeClient(fsBig).readHdfs("/big", 0));
	}

	@Test
	public void readsRanges() throws Exception {
		assertRanges(new FHDataNodeClient(fs));
	}

	@Test
	public void readsALastBlockBeingWrittenFromHdfs() throws Exception {
		FHDataNodeClient client = new FHDataNodeClient(fs);
		// Both reads hit the last block of /open, which was hflushed but not closed.
		assertArrayEquals(Arrays.copyOf(records, 304), client.readHdfs("/open", 0));
		assertArrayEquals(Arrays.copyOfRange(records, 100, 150), client.readHdfs("/open", 100, 50));
	}

	@Test
	public void readsWithoutCacheAndRefetchesAGrownFile() throws Exception {
		// Built with false as its second argument, this client must give the same bytes as the
		// others.
		FHDataNodeClient uncached = new FHDataNodeClient(fs, false);
		assertRecords(uncached);
		assertRanges(uncached);

		FHDataNodeClient client = new FHDataNodeClient(fs);
		// Reading first makes the client see /grow as one block, so the read at 1024 below needs
		// the grown file.
		assertArrayEquals(Arrays.copyOf(records, 304), client.readHdfs("/grow", 0));
		try (FSDataOutputStream out = fs.append(new Path("/grow"))) {
			// Appends records[400..1403], the record whose head says 1000, so it starts at offset
			// 1024 in a new block.
			out.write(records, 400, 1004);
		}
		Thread.sleep(1000);	// the server's rescan, every 200 ms, finds the new block
		assertArrayEquals(Arrays.copyOfRange(records, 400, 1404), client.readHdfs("/grow", BLOCK));
	}

	@Test
	public void throwsWhenNoServerAnswers() throws Exception {
		Configuration conf = new Configuration(fs.getConf());
		// No server is expected on port + 1, so the client must fail with its connect message.
		conf.setInt(Constants.CONFIG_FHDATANODE_SERVERPORT, port + 1);
		try (FileSystem other = FileSystem.newInstance(fs.getUri(), conf)) {
			FHDataNodeClient client = new FHDataNodeClient(other);
			IOException e = assertThrows(IOException.class, () -> client.readHdfs("/records", 0));
			assertEquals("can not connect to the datanode!", e.getMessage());
		}
	}

	@Test
	public void refusesIllegalArguments() throws Exception {
		FHDataNodeClient client = new FHDataNodeClient(fs);
		assertEquals("fileName is illegal!", assertThrows(Exception.class, () -> client.readHdfs("", 0)).getMessage());
		assertEquals("offset is illegal!", assertThrows(Exception.class, () -> client.readHdfs("/records", -1)).getMessage());
		assertEquals("length is illegal!", assertThrows(Exception.class, () -> client.readHdfs("/records", 0, -1)).getMessage());
	}

	@Test
	public void closeReleasesTheDfsClient() throws Exception {
		FHDataNodeClient client = new FHDataNodeClient(fs);
		client.readHdfs("/open", 0);
		client.close();
		// After close, a read that worked before must throw IOException.
		assertThrows(IOException.class, () -> client.readHdfs("/open", 0));
	}

	private static void assertRecords(FHDataNodeClient client) throws Exception {
		for (int i = 0; i < OFFSETS.length; i++) {
			// Expected record is head plus body; e.g. offset 3068 gives bytes 3068..3121, the body
			// lying wholly in block 3.
			assertArrayEquals("record at " + OFFSETS[i], Arrays.copyOfRange(records, OFFSETS[i], OFFSETS[i] + 4 + BODIES[i]),
					client.readHdfs("/records", OFFSETS[i]));
		}
	}

	private static void assertRanges(FHDataNodeClient client) throws Exception {
		assertArrayEquals(Arrays.copyOfRange(records, 100, 150), client.readHdfs("/records", 100, 50));
		// The second range, 1014..1113, crosses the end of block 0.
		assertArrayEquals(Arrays.copyOfRange(records, BLOCK - 10, BLOCK + 90), client.readHdfs("/records", BLOCK - 10, 100));
	}

	private static byte[] pattern(int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			// i * 7 alone would repeat every 256 bytes; the i / 251 term shifts later bytes, so a
			// read off by 256 doesn't match. E.g. i = 251 gives 1757 + 1 = 1758, the byte 0xDE.
			bytes[i] = (byte) (i * 7 + i / 251);
		}
		return bytes;
	}

	private static void write(FileSystem fs, String file, byte[] bytes) throws IOException {
		try (FSDataOutputStream out = fs.create(new Path(file))) {
			out.write(bytes);
		}
	}

	private static long block(String file, int index) throws IOException {
		// Located blocks over the whole file come in file order, so index 1 is the block holding
		// bytes 1024..2047.
		return fs.getClient().getLocatedBlocks(file, 0, Long.MAX_VALUE).get(index).getBlock().getBlockId();
	}

	/** The answer of a successful request: status 0, the length, the content. */
	private static byte[] ok(byte[] content) {
		// One status byte and a four-byte length come before the content, hence 5 +
		// content.length.
		return ByteBuffer.allocate(5 + content.length).put(Constants.OP_STATUS_RECEIVE_SUCCESS).putInt(content.length).put(content).array();
	}

	/** Sends one request to the server, in two parts as TCP may deliver it, and returns all that it
	 * answers before closing. */
	private static byte[] ask(int op, long blockId, int offset, int length) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			// Request layout: op int, block id long, offset int, length int, 20 bytes, all
			// big-endian.
			out.writeInt(op);
			out.writeLong(blockId);
			out.flush();
			// The pause lets the first 12 bytes arrive alone, so the server has to wait for the
			// rest.
			Thread.sleep(100);
			out.writeInt(offset);
			out.writeInt(length);
			out.flush();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[4096];
			// Reads until the server closes the connection and read returns -1; all bytes before
			// that form the answer.
			for (int n; (n = in.read(buffer)) > 0;) {
				answer.write(buffer, 0, n);
			}
			return answer.toByteArray();
		}
	}
}
