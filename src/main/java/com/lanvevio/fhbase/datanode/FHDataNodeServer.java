/*
 * Runs the data node's read server, using settings from hdfs-site.xml that main checks before
 * anything starts. init starts a BlockManager thread and a RequestScheduler thread, both as
 * daemons, and start then runs a single-threaded NIO selector loop on the main thread for the life
 * of the process. Each accepted connection gets its own 20-byte buffer, and reads fill it across
 * as many events as needed. When the buffer is full the key is cancelled, the request fields are
 * decoded, and the channel passes to the scheduler. From then on a handler thread writes the reply
 * and closes the channel, so this loop never touches it again.
 */
package com.lanvevio.fhbase.datanode;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FHDataNodeServer {
	public static final Logger logger = LoggerFactory.getLogger(FHDataNodeServer.class);
	// 请求长度: int opsType, long blockId, int offset, int length
	private static final int REQUEST_LENGTH = 20;
	/**
	 * Static settings start from the Constants defaults and are overwritten by main before init
	 * and start read them.
	 */
	private static int port = Constants.DEFAULT_FHDATANODE_SERVERPORT;
	private BlockManager manager = null;
	private RequestScheduler requestScheduler = null;
	/**
	 * Stays null unless dfs.data.dir is configured, and main exits on null.
	 */
	private static String rootDir = null;
	private static int threadPoolMaxNum = Constants.DEFAULT_FHDATANODE_SERVER_THREAD_NUM;
	private static long scanPeriod = Constants.DEFAULT_FHDATANODE_BLOCK_SCAN_PERIOD;
	private static long renewMapPeriod = Constants.DEFAULT_FHDATANODE_RENEW_MAP_PERIOD;
	public static void main(String[] args) {
		try {
			Configuration conf = new Configuration();
		    conf.addResource("hdfs-site.xml");		    
	        port = conf.getInt(Constants.CONFIG_FHDATANODE_SERVERPORT, Constants.DEFAULT_FHDATANODE_SERVERPORT);
	        rootDir = conf.get("dfs.data.dir");
	        threadPoolMaxNum = conf.getInt(Constants.CONFIG_FHDATANODE_SERVER_THREAD_MAXNUM, Constants.DEFAULT_FHDATANODE_SERVER_THREAD_NUM);
	        scanPeriod = conf.getLong(Constants.CONFIG_FHDATANODE_BLOCKSCANNER_SLEEPTIME, Constants.DEFAULT_FHDATANODE_BLOCK_SCAN_PERIOD);
	        renewMapPeriod = conf.getLong(Constants.CONFIG_FHDATANODE_RENEW_MAP_PERIOD, Constants.DEFAULT_FHDATANODE_RENEW_MAP_PERIOD);
			logger.info("************** fhdatanode start ************\nport:{} rootDir:{}", port, (rootDir + " threadPoolMaxNum: " + threadPoolMaxNum + " scannerSleepTime: " + scanPeriod + " renewMapPeriod: " + renewMapPeriod));
			// 非法判断
			if (rootDir == null || port <= 1024 || port > 65535 || scanPeriod <= 0 || scanPeriod > 600000 || renewMapPeriod < 0) {
				// Reached when the data dir is missing, the port is outside 1025..65535,
				// scanPeriod is outside 1..600000, or renewMapPeriod is negative; the process
				// exits before any thread or socket exists.
				logger.warn("server startup error: illegal configuration");
				System.exit(-1);
			}
			// init must finish before start, because resolveRequest hands every request to the
			// requestScheduler that init creates.
			FHDataNodeServer server = new FHDataNodeServer();
			server.init(rootDir, threadPoolMaxNum, scanPeriod, renewMapPeriod);
			server.start();
		} catch (Exception e) {
			// Any failure in init or start, such as a bind error, ends the process with status -1.
			logger.warn("server startup error: {}", e);
			System.exit(-1);
		}
	}
	
	/**
	 * Builds the BlockManager and runs its init on the calling thread before starting it on its
	 * own thread, then does the same with the scheduler. Both threads are daemons, so only the
	 * blocking loop in start keeps the JVM alive. Always returns true; failures surface as
	 * exceptions.
	 */
	public boolean init(String rootDir, int threadNum, long sleep, long renew) throws Exception {
		// 1.启动blockmanager的更新线程
		manager = new BlockManager(rootDir, sleep, renew);
		manager.init();
		Thread managerThread = new Thread(manager);
		managerThread.setName("managerThread");                         
		// 设置为daemon线程
        managerThread.setDaemon(true);
		managerThread.start();
		// 2.启动请求调度的线程，启动后死循环
		// 初始化线程池,并传入初始化好的manager
		requestScheduler = new RequestScheduler();
		// The scheduler must hold the manager before its thread starts, since its run loop
		// resolves every block id through it.
		requestScheduler.init(threadNum, manager);
		Thread requestSchedulerThread = new Thread(requestScheduler);
		requestSchedulerThread.setName("requestSchedulerThread");    
		// 设置为daemon线程
		requestSchedulerThread.setDaemon(true);
		requestSchedulerThread.start();
		return true;
	}

	/**
	 * Binds all interfaces on the configured port with a backlog of 128 and loops forever, so it
	 * only leaves by an exception thrown outside the per-key handling.
	 */
	public void start() throws Exception {
		logger.info("FHDataNodeListener start...");
		InetSocketAddress address = new InetSocketAddress(port);
		ServerSocketChannel channel = ServerSocketChannel.open();
		channel.configureBlocking(false);
		channel.socket().bind(address, 128);
		Selector selector = Selector.open();
		channel.register(selector, SelectionKey.OP_ACCEPT);
		logger.info("listening port: {}",  port);
		while (true) {
			SelectionKey key = null;
			selector.select();
			Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
			while (iter.hasNext()) {
				try {
					key = iter.next();
					// Removing the key from the selected set stops it from being handled again
					// after the next select.
					iter.remove();
					if (key.isValid()) {
						if (key.isAcceptable()) {
							SocketChannel sc;
							/*
							* 确保所有连接被处理掉
							*/
							while (( sc = channel.accept() )!= null) {
								// accept is repeated until it returns null, so one accept event
								// drains every pending connection. Each channel is non-blocking,
								// keeps Nagle's algorithm on, and enables keep-alive.
								sc.configureBlocking(false);
								sc.socket().setTcpNoDelay(false);
								sc.socket().setKeepAlive(true);
								// 每个连接有自己的buffer，请求可能分几次读到
								sc.register(selector, SelectionKey.OP_READ, ByteBuffer.allocate(REQUEST_LENGTH));
							}
						} else if (key.isReadable()) {
							SocketChannel sc = (SocketChannel) key.channel();
							// The attached buffer carries a partly read request between events;
							// for example, 12 bytes on one event and 8 on the next complete the
							// 20.
							ByteBuffer buffer = (ByteBuffer) key.attachment();
							try {
								// A count of zero or less is treated as the peer closing, which
								// drops the connection and any partial request.
								int count = Util.channelRead(sc, buffer);
								logger.debug("Read from: {}, {} bytes", sc.socket().getRemoteSocketAddress(), count);
								// if count <= 0, the connection is closed
								if (count <= 0) {
									sc.close();
									key.cancel();
								} else if (!buffer.hasRemaining()) {
									// 读满一个请求，连接交给handler应答并关闭
									key.cancel();
									// Cancelling first means the selector no longer watches this
									// channel, which the handler thread now owns. flip rewinds to
									// position 0 with limit 20, so resolveRequest decodes from the
									// first byte.
									buffer.flip();
									resolveRequest(sc, buffer);
								}
							} catch (Exception e) {
								// Covers read failures and a full request queue: the same buffer
								// is reused to send a single error status byte before closing.
								logger.warn("Exception:{}", e);
								buffer.clear();
								buffer.put(Constants.OP_STATUS_RECEIVE_ERROR);
								buffer.flip();
								Util.channelWrite(sc, buffer);
								sc.close();
								key.cancel();
							}
						} else if (key.isConnectable()) {
							// a connection was established with a remote server.
						} else {
							// A valid key that is neither acceptable, readable nor connectable is
							// closed and cancelled.
							SocketChannel sc = (SocketChannel) key.channel();
							logger.warn("connection to {} failed", sc.socket().getRemoteSocketAddress());
							if (sc != null) {
								sc.close();
								key.cancel();
								sc = null;
							}
						}
						key = null;
					}
				} catch (Exception e) {
					// Exceptions are caught per key so that one bad connection never stops the
					// loop.
					logger.warn("Exception:{}", e);
				}
			}
		}
	}
	
	/**
	 * 处理客户端的Request请求，提取request参数，并将其扔到阻塞队列尾部，如果客户端的请求量很大，队列就可能会满
	 */
	private void resolveRequest(SocketChannel sc, ByteBuffer buffer) throws Exception {
		// The buffer uses ByteBuffer's default big-endian order and reads 4+8+4+4 = 20 bytes,
		// exactly the request size.
		int opsType = buffer.getInt();
		long blockId = buffer.getLong();
		int offset = buffer.getInt();
		int length = buffer.getInt();
		logger.debug("Request| Read from " + sc.socket().getRemoteSocketAddress() + " ,ops type: " + opsType + " ,blockId: " + blockId + " ,offset: " + offset + " ,length: " + length);
		// 提取请求
		ReadRequest request = new ReadRequest(sc, opsType, blockId, offset, length);
		// Can wait up to one second and then throw if the queue stays full; start's catch then
		// sends the error byte.
		requestScheduler.addRequest(request);
	}
}
