/*
 * Builds a map from block id to local file path by walking each comma-separated root directory
 * recursively and picking out files named "blk_" plus a number with no dot. init fills the live
 * map once. run then loops forever: every sleepTime ms it rescans into the same map, which adds or
 * updates entries but never removes them. Once renewMapTime ms have passed, it scans into a fresh
 * map and swaps that in, so entries for deleted files drop out. getFileName and getBlockMap read
 * whichever map is current.
 */
package com.lanvevio.fhbase.datanode;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockManager implements Runnable {
	public static final Logger logger = LoggerFactory.getLogger(BlockManager.class);
	private String rootDir = null;
	private int updateNum = 0;
	private long sleepTime = Constants.DEFAULT_FHDATANODE_BLOCK_SCAN_PERIOD;
	private long renewMapTime = Constants.DEFAULT_FHDATANODE_RENEW_MAP_PERIOD;//l小时重新更新一下map
	
	/**
	 * Volatile so that readers see the map swapped in by run; the map itself is concurrent because
	 * scans write to it while readers look up ids.
	 */
	private volatile ConcurrentHashMap<Long, String> blocks = new ConcurrentHashMap<Long, String>();

	public BlockManager(String rootDir, long sleepTime, long renewMapTime) {
		this.rootDir = rootDir;
		this.sleepTime = sleepTime;
		this.renewMapTime = renewMapTime;
	}

	public ConcurrentHashMap<Long, String> getBlockMap() {
		return blocks;
	}

	public boolean init() throws Exception {
		logger.info("BlockManager init");
		scan(blocks);
		return true;
	}

	/**
	 * Synchronized so that a scan started by init and one started by run cannot interleave their
	 * updateNum counting or their writes.
	 */
	private synchronized void scan(ConcurrentHashMap<Long, String> map) throws Exception {
		updateNum = 0;
		String[] paths = rootDir.split(",",-1);
		for (String path : paths) {
			getBlock(path, map);
		}
		logger.info(	"total update {} blocks", updateNum);
	}

	public String getFileName(long blockId) throws Exception {
		String fileName = blocks.get(blockId);
		if (fileName == null)
			logger.warn("blockid {} is not found", blockId);

		return fileName;
	}

	private void getBlock(String path, Map<Long, String> blocks) throws Exception {
		File file = null;
		String fileName = null;
		String subPath = null;
		file = new File(path);

		File[] filesInDir = file.listFiles();
		if (filesInDir != null) {
			for (File f : filesInDir) {
				fileName = f.getName();
				subPath = path + "/" + fileName;
				// For example, "blk_123" maps id 123 to path/blk_123. Any other name is recursed
				// into, and a plain file yields a null listFiles and so adds nothing. A name like
				// "blk_x1" makes parseLong throw, which aborts the whole scan.
				if (fileName.startsWith("blk_") && (fileName.indexOf('.') < 0)) {
					long blockId = Long.parseLong(fileName.substring(4));
					// Writes and counts only new or changed paths, so updateNum reports changes
					// rather than the total number of blocks.
					if (!(subPath.equals(blocks.get(blockId)))) {
						blocks.put(blockId, subPath);
						updateNum++;
					}
				} else {
					getBlock(subPath, blocks);
				}
			}
		}
	}

	public void run() {
		long begin = System.currentTimeMillis();
		while (true) {
			try {
				Thread.sleep(sleepTime);
				long now = System.currentTimeMillis();
				// After the renew period a full rebuild replaces the map, and begin is reset from
				// the time the rebuild finished.
				if (now - begin >= renewMapTime) {
					ConcurrentHashMap<Long, String> tmpMap = new ConcurrentHashMap<Long, String>();
					scan(tmpMap);
					blocks = tmpMap;
					begin = System.currentTimeMillis();
				} else {
					scan(blocks);
				}
			} catch (Exception e) {
				// The exception is only logged and the loop continues with the next sleep.
				logger.warn("sacn error:{}", e);
			}
		}
	}
}
