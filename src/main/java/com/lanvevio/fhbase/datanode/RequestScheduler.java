/*
 * Takes decoded requests from the selector thread through a bounded queue. One thread loops
 * forever, resolving each block id to a file name through the BlockManager and handing a
 * ReadRequestHandler for it to the pool.
 */
package com.lanvevio.fhbase.datanode;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestScheduler implements Runnable {
	public static final Logger logger = LoggerFactory.getLogger(RequestScheduler.class);
	/**
	 * The queue holds at most 100000 pending requests, and addRequest fails once it stays full.
	 */
	private LinkedBlockingQueue<ReadRequest> requests = new LinkedBlockingQueue<ReadRequest>(100000);
	private CommonThreadPoolExecutor executor = null;
	private BlockManager manager;

	public RequestScheduler() {

	}

	public void init(int threadNum, BlockManager manager) throws Exception {
		this.manager = manager;
		// 初始化线程池
		logger.info("enter RequestScheduler init");
		// init must run before run starts, or the first request finds no executor or manager.
		executor = new CommonThreadPoolExecutor(3, threadNum, 60L);
		logger.info("RequestScheduler init success!");
	}

	public void addRequest(ReadRequest request) throws InterruptedException {
		// 队列满时抛出，由server给客户端回错误码并关闭连接
		if (!requests.offer(request, 1 * 1000, TimeUnit.MILLISECONDS)) {
			throw new RejectedExecutionException("request queue is full");
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				// Blocks until a request arrives.
				ReadRequest request = requests.take();
				long blockId = request.getBlockId();
				// 根据blockId找到filename
				String fileName = manager.getFileName(blockId);
				logger.debug("blockID: {}, filename: {}", blockId, fileName);
				ReadRequestHandler handler = new ReadRequestHandler(request, fileName);
				executor.execute(handler);
			} catch (Exception e) {
				// Errors are logged and the loop goes on to the next request.
				logger.warn("FHDataNode run catch exception: {}", e);
			}
		}
	}
}
