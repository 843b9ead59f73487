/*
 * Reads records or byte ranges of HDFS files by getting block locations from the namenode and then
 * fetching bytes directly from a server on serverPort at each datanode. The socket protocol sends
 * an int op code, a long block id, an int offset and an int length, and gets back a status byte,
 * an int length and that many bytes. getLocatedBlocks supplies the block holding the offset plus
 * the block after it, optionally from an ehcache keyed by file name. If the last of those blocks
 * is still being written, reads go through DFSInputStream instead. Reads that cross a block
 * boundary become two requests, and with the cache on, a failed request refreshes the locations
 * and is retried once.
 */
package com.lanvevio.fhbase.datanode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DFSInputStream;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.LocatedBlock;
import org.apache.hadoop.hdfs.protocol.LocatedBlocks;
import org.apache.hadoop.hdfs.server.namenode.NameNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FHDataNodeClient {
	public static final Logger logger = LoggerFactory
			.getLogger(FHDataNodeClient.class);
	private ClientProtocol nameNode = null;
	private int serverPort = Constants.DEFAULT_FHDATANODE_SERVERPORT;
	/**
	 * The record head is 4 bytes and holds the body length.
	 */
	private int headLength = 4;
	/**
	 * Used only to choose which block index an offset falls in; the constructor sets it to the
	 * file system's default block size.
	 */
	private int oneBlockLength = 128 * 1024 * 1024;	// 权宜之计,数值可以从hdfs配置获得
	/**
	 * Used to turn a file offset into an in-block offset and as the upper bound on a reply's
	 * content length.
	 */
	private int blockSize = 128 * 1024 * 1024;	// 权宜之计,数值可以从hdfs配置获得
	private CacheManager singletonManager = null;
	private Cache blockCache = null;
	private boolean useCache = true;	// 是否使用cache
	private DFSClient dfsClient = null;
	private int hdfsBuffersize = 4096;

	//	完成初始化工作
	public FHDataNodeClient(FileSystem fs) throws IOException {
		this(fs, true);
	}

	/**
	 * The cache comes from the singleton CacheManager and is looked up by name first, so every
	 * client in the JVM shares one "blockCache". A new cache holds at most cacheMaxElement files
	 * in memory, never overflows to disk, has no time-to-live and expires entries after 600
	 * seconds idle.
	 */
	public FHDataNodeClient(FileSystem fs, boolean useCache) throws IOException {
		Configuration config = fs.getConf();
		hdfsBuffersize = config.getInt("io.file.buffer.size",4096);
		serverPort = config.getInt(Constants.CONFIG_FHDATANODE_SERVERPORT, Constants.DEFAULT_FHDATANODE_SERVERPORT);
		logger.info("serverport:{}", serverPort);
		dfsClient = new DFSClient(NameNode.getAddress(config), config);
		nameNode = dfsClient.getNamenode();
		blockSize = (int)fs.getDefaultBlockSize();
		oneBlockLength = (int)fs.getDefaultBlockSize();
		this.useCache = useCache;
		if (useCache) {
			int cacheMaxElement = config.getInt(Constants.CONFIG_FHDATANODE_CACHE_MAXELEMENTS, Constants.DEFAULT_FHDATANODE_CACHE_MAXELEMENT);
			singletonManager = CacheManager.create();
			blockCache = singletonManager.getCache("blockCache");		
			if(blockCache == null){
				blockCache = new Cache("blockCache", cacheMaxElement,false, false,0L, 600L);
				singletonManager.addCache(blockCache);
			}
		}
	}

	// 读取文件offset处的一条记录(4字节头部+body)
	public byte[] readHdfs(String fileName, int offset) throws Exception {
		// Requests a location window one block long, so the window is the block holding offset
		// plus the next block when one exists. The branch taken then depends on how many bytes
		// remain in the first block compared with the 4-byte head.
		if (fileName == null || fileName.length() == 0) {
			logger.warn("fileName:{} is illegal", fileName);
			throw new Exception("fileName is illegal!");
		} 
		if (offset < 0) {
			logger.warn("offset:{} is illegal", offset);
			throw new Exception("offset is illegal!");
		}
		
		Located located = getLocatedBlocks(fileName, offset, oneBlockLength); 
		List<LocatedBlock> blocks = located.blocks;	// 获得两个block
		if (null == blocks) {
			logger.warn("fileName:{}, offset:{} `s location is null", fileName, offset);
			throw new Exception("LocatedBlocks is null!");
		}
		
		// 最后一个block正在写,使用HDFS进行读取
		if (located.lastLocatedAndNotComplete) {
			logger.debug("read from hdfs filename:" + fileName	+ ",++++offset:" + offset);
			return readfromHdfs(fileName,offset);
		}
		
		DatanodeInfo[] datanodeInfo;
		// For example, with blockSize 134217728 and offset 134217726, blockOffset is 134217726 and
		// availableLength is 2, so the head is split across two blocks.
		int blockOffset = offset % blockSize;		//将总偏移量转化成block内的偏移量
		int availableLength = blockSize - blockOffset;
		long blockId;
		byte[] head = new byte[headLength];
		byte[] body = null;
		int bodySize = 0;

		datanodeInfo = blocks.get(0).getLocations();		// 根据偏移量获得DN
		blockId = blocks.get(0).getBlock().getBlockId();	// 根据偏移量获得blockid
		
		logger.debug("blockSize: " + blockSize + "blockOffset: " + blockOffset
				+ "blockId: " + blockId + "listSize: " + blocks.size());
		
		// Passing OP_READ_HEAD_AND_DATA (0) as the length makes readInternal send that op code,
		// leaving the server to choose how much to return; contents begins with the 4-byte head.
		if (availableLength > headLength) {
			// 一个block内可以读到头部和body
			byte[] contents = null;
			try {
				contents = readInternal(datanodeInfo, blockId, blockOffset, Constants.OP_READ_HEAD_AND_DATA);
			} catch (Exception e) {
				// Without the cache there are no fresh locations to try, so the failure
				// propagates.
				if (!useCache){
					throw e;
				}
				logger.info(	"update block cache and retry read, fileName: {}, offset: {}",
						fileName, offset);

				// Refetches locations for the whole file and retries once on the new location
				// list; a second failure propagates to the caller.
				blocks = updateBlockCache(fileName, offset, oneBlockLength);
				datanodeInfo = blocks.get(0).getLocations();
				contents = readInternal(datanodeInfo, blockId, blockOffset, Constants.OP_READ_HEAD_AND_DATA);
			}
			logger.debug("contents len:{}", contents.length);
			// The head's value as decoded by Util.bytesToInt, made non-negative with Math.abs.
			bodySize = Math.abs(Util.bytesToInt(contents));
			// For example, bodySize 100 with 54 bytes returned (4 head + 50 body) leaves 50 bytes
			// to read from offset 0 of the next block.
			int remainToRead = bodySize - (contents.length - headLength);	// 需要在第二个block读取的中的body部分长度
			
			if (remainToRead <= 0) {
				// head和body都可以在第一个block读到
				return contents;
			}
			// 只有一部分被读到, 读取下一个块接着读
			datanodeInfo = blocks.get(1).getLocations();
			blockId = blocks.get(1).getBlock().getBlockId();
			blockOffset = 0;
			byte[] remainBody = null;
			try {
				remainBody = readInternal(datanodeInfo, blockId, blockOffset, remainToRead);
			} catch (Exception e) {
				if (!useCache){
					throw e;
				}
				logger.info(	"update block cache and retry read, fileName: {}, offset: {}",
						fileName, offset);
				blocks = updateBlockCache(fileName, offset, oneBlockLength);
				datanodeInfo = blocks.get(1).getLocations();
				remainBody = readInternal(datanodeInfo, blockId, blockOffset, remainToRead);
			}
			return Util.byteArrayMerge(contents, remainBody);
		} else if (availableLength < headLength) {
			byte[] firstHead = null;
			try {
				firstHead = readInternal(datanodeInfo, blockId, blockOffset, availableLength);
			} catch (Exception e) {
				if (!useCache){
					throw e;
				}
				logger.info(	"update block cache and retry read, fileName: {}, offset: {}",
						fileName, offset);
				blocks = updateBlockCache(fileName, offset, oneBlockLength);
				datanodeInfo = blocks.get(0).getLocations();
				firstHead = readInternal(datanodeInfo, blockId, blockOffset, availableLength);
			}

			// 先在一个block读到一部分head，再到下一个blolck内读出剩余head部分，然后读出body部分
			// 从第二个block读出剩余的head部分
			datanodeInfo = blocks.get(1).getLocations();
			blockId = blocks.get(1).getBlock().getBlockId();
			blockOffset = 0;
			byte[] secondHead = null;
			try {
				secondHead = readInternal(datanodeInfo, blockId, blockOffset, headLength - availableLength);
			} catch (Exception e) {
				if (!useCache){
					throw e;
				}
				logger.info(	"update block cache and retry read, fileName: {}, offset: {}",
						fileName, offset);
				blocks = updateBlockCache(fileName, offset, oneBlockLength);
				datanodeInfo = blocks.get(1).getLocations();
				secondHead = readInternal(datanodeInfo, blockId, blockOffset, headLength - availableLength);
			}
			head = Util.byteArrayMerge(firstHead, secondHead);
			// 从第二个block读出需要的body部分
			bodySize = Math.abs(Util.bytesToInt(head));
			// blockOffset becomes headLength - availableLength, the first byte after the head in
			// the second block.
			blockOffset += secondHead.length;
			//TODO: 取第二个block链接DN可能失败的情况
			body = readInternal(datanodeInfo, blockId, blockOffset, bodySize);
			
		} else {
			//刚好够头部
			try {
				head = readInternal(datanodeInfo, blockId, blockOffset, headLength);
			} catch (Exception e) {
				if (!useCache){
					throw e;
				}
				logger.info(	"update block cache and retry read, fileName: {}, offset: {}",
						fileName, offset);
				blocks = updateBlockCache(fileName, offset, oneBlockLength);
				datanodeInfo = blocks.get(0).getLocations();
				head = readInternal(datanodeInfo, blockId, blockOffset, headLength);
			}
			bodySize = Math.abs(Util.bytesToInt(head));
			datanodeInfo = blocks.get(1).getLocations();
			blockId = blocks.get(1).getBlock().getBlockId();
			try {
				body = readInternal(datanodeInfo, blockId, 0, bodySize);
			} catch (Exception e) {
				if (!useCache){
					throw e;
				}
				logger.info(	"update block cache and retry read, fileName: {}, offset: {}",
						fileName, offset);
				blocks = updateBlockCache(fileName, offset, oneBlockLength);
				datanodeInfo = blocks.get(1).getLocations();
				body = readInternal(datanodeInfo, blockId, 0, bodySize);
			}
		}
		// The result is the head followed by the body, the same layout the other branches and
		// readfromHdfs return.
		return Util.byteArrayMerge(head, body);
	}

	// length: 读取内容长度
	public byte[] readHdfs(String fileName, int offset, int length)
			throws Exception {
		// Unlike the record read, this returns exactly the requested bytes with no head parsing,
		// and the window asked for covers the given length.
		if (fileName == null || fileName.length() == 0) {
			logger.warn("fileName:{} is illegal", fileName);
			throw new Exception("fileName is illegal!");
		} 
		if (offset < 0) {
			logger.warn("offset:{} is illegal", offset);
			throw new Exception("offset is illegal!");
		} 
		if (length < 0) {
			logger.warn("length:{} is illegal", length);
			throw new Exception("length is illegal!");
		}
		
		Located located = getLocatedBlocks(fileName, offset, length);
		List<LocatedBlock> blocks = located.blocks;	// 获得两个block
		if (null == blocks) {
			logger.warn("fileName:{}, offset:{} `s location is null", fileName, offset);
			throw new Exception("LocatedBlocks is null!");
		}
		
		// 最后一个block正在写,使用HDFS进行读取
		if (located.lastLocatedAndNotComplete) {
			return readfromHdfs(fileName,offset,length);
		}
		// 长度0在readInternal中表示读头部和数据，这里直接返回空
		if (length == 0) {
			return new byte[0];
		}
		
		DatanodeInfo[] datanodeInfo;
		int blockOffset = offset % blockSize;		//将总偏移量转化成block内的偏移量
		datanodeInfo = blocks.get(0).getLocations();		// 根据偏移量获得DN
		long blockId = blocks.get(0).getBlock().getBlockId();	// 根据偏移量获得blockid
		
		// For example, blockOffset = blockSize - 10 and length 30 give remain 20: 10 bytes from
		// the first block and 20 from offset 0 of the next. A remain of zero or less fits in one
		// block.
		int remain = length - (blockSize - blockOffset);
		byte[] body = null;
		

		if (remain > 0) {
			byte[] firstBody = null;
			try {
				firstBody = readInternal(datanodeInfo, blockId, blockOffset, blockSize - blockOffset);
			} catch (Exception e) {
				if (!useCache){
					throw e;
				}
				logger.info(	"update block cache and retry read, fileName: {}, offset: {}",
						fileName, offset);
				blocks = updateBlockCache(fileName, offset, length);
				datanodeInfo = blocks.get(0).getLocations();
				firstBody = readInternal(datanodeInfo, blockId, blockOffset, blockSize - blockOffset);
			}
			datanodeInfo = blocks.get(1).getLocations();
			blockId = blocks.get(1).getBlock().getBlockId();
			blockOffset = 0;
			byte[] secondBody = null;
			try {
				secondBody = readInternal(datanodeInfo, blockId, blockOffset, remain);
			} catch (Exception e) {
				if (!useCache){
					throw e;
				}
				logger.info(	"update block cache and retry read, fileName: {}, offset: {}",
						fileName, offset);
				blocks = updateBlockCache(fileName, offset, length);
				datanodeInfo = blocks.get(1).getLocations();
				secondBody = readInternal(datanodeInfo, blockId, blockOffset, remain);
			}
			body = Util.byteArrayMerge(firstBody, secondBody);
		} else {
			try {
				body = readInternal(datanodeInfo, blockId, blockOffset, length);
			} catch (Exception e) {
				if (!useCache){
					throw e;
				}
				logger.info(	"update block cache and retry read, fileName: {}, offset: {}",
						fileName, offset);
				blocks = updateBlockCache(fileName, offset, length);
				datanodeInfo = blocks.get(0).getLocations();
				body = readInternal(datanodeInfo, blockId, blockOffset, length);
			}
		}
		return body;
	}

	/**
	 * Tries the datanode locations in array order, and the first that replies with a non-error
	 * status supplies the result. A length of 0 selects the head-and-data op code; any other
	 * length selects the plain data op.
	 */
	private byte[] readInternal(DatanodeInfo[] datanodeInfo, long blockId, int offset, int length)
			throws Exception {
		Socket socket = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		byte[] content = null;
		
		for (int i = 0; i < datanodeInfo.length; i++) {
			try {
				String host = datanodeInfo[i].getHostName();
				logger.debug("read from server:{}", host);
				socket = new Socket(host, serverPort);			
				dos = new DataOutputStream(new BufferedOutputStream(
						socket.getOutputStream()));
				dis = new DataInputStream(new BufferedInputStream(
						socket.getInputStream()));
				
	//	Client ==> DataNode
				// send operate code
				if (0 == length) {
					dos.writeInt(Constants.OP_READ_HEAD_AND_DATA);
				} else {
					dos.writeInt(Constants.OP_READ_DATA);
				}
				
				// send blockId, offset, length
				dos.writeLong(blockId);
				dos.writeInt(offset);
				dos.writeInt(length);
				logger.debug("client send blockId: " + blockId
						+ ", blockOffset: " + offset + ", length: " + length);
				dos.flush();
				
	//	Client <== DataNode
				// receive return info
				int status = dis.read();
				logger.debug("client receive code:" + status);
				
				// dis.read() returns -1 at end of stream, which cast to byte equals
				// OP_STATUS_RECEIVE_ERROR, so a closed connection counts as an error here too.
				if (Constants.OP_STATUS_RECEIVE_ERROR == (byte) status) {
					logger.warn("blk_{}, {} receive error", blockId, offset);
					throw new Exception("receive data error!");
				} else {
					// 接收状态码不是错误码
					// receive content len
					int contentLength = dis.readInt(); 
					// The length is checked to lie between 0 and blockSize before any buffer is
					// allocated.
					if (contentLength < 0 || contentLength > blockSize) {
						logger.warn("blk_{}, {} invalid content length: {}", blockId, offset, contentLength);
						throw new IOException("invalid content length: " + contentLength);
					}
					
					content = new byte[contentLength];
					readFully(dis, content, 0, contentLength);
					logger.debug("client receive code: " + status + ", length: "
							+ contentLength);

					return content;
				}			
			} catch (Exception e){
				logger.warn("connect exception, {}", e);
				// 如果连接一个DN失败，且不是最后一个，则继续循环连接下一个
				if (i < datanodeInfo.length - 1) {
					closeSocket(socket, dos, dis);
					continue;
				} 
				closeSocket(socket, dos, dis);
				throw new IOException("can not connect to the datanode!");
			} finally {
				// Runs after the return as well, so the connection is closed whether the read
				// succeeded or failed.
				closeSocket(socket, dos, dis);
			}
		}
		// Reached only when datanodeInfo is empty, and then content is null.
		return content;
	}

	// block信息过期, 从namenode取回最新block信息
	private List<LocatedBlock> updateBlockCache(String fileName,
			int offset, int length) throws Exception {
		LocatedBlocks lb = null;
		List<LocatedBlock> list = null;
		// Asks for the whole file (0 to Integer.MAX_VALUE) so that the cached entry covers any
		// later offset; the method returns the two-block window, or null if the file or offset is
		// gone.
		lb = nameNode.getBlockLocations(fileName, 0, Integer.MAX_VALUE);
		// 如果文件己经不存在,删除缓存并返回
		if (lb == null) {
			blockCache.remove(fileName);
		} else {
			list = getRangeBlocks(lb,offset,length);
			Element e = new Element(fileName, lb);
			blockCache.put(e);
		}
		
		return list;
	}

	// 关闭socket和stream
	private void closeSocket(Socket socket, DataOutputStream dos,
			DataInputStream dis) throws Exception {
		// Closes the socket, then the input and output streams; the catch and finally blocks in
		// readInternal can both call this on the same objects.
		if (socket != null) {
			socket.close();
			socket = null;
		}

		if (dis != null) {
			dis.close();
			dis = null;
		}

		if (dos != null) {
			dos.close();
			dos = null;
		}
	}

	/* 告知本地文件对应块的信息(LocatedBlock), 如果cache中不存在则从namenode获取
	 * 
	 */
	private Located getLocatedBlocks(String fileName, int offset,	int length) throws IOException {
		LocatedBlocks lb = null;
		List<LocatedBlock> list = null;
		// Without the cache, the namenode answers for just offset..offset+length, and its list is
		// used as is rather than trimmed to a window.
		if (!useCache) {
			// ask for no cache
			lb = nameNode.getBlockLocations(fileName, offset, length);
			if (lb!=null) {
				list = lb.getLocatedBlocks();
			}
		} else {
			Element element = blockCache.get(fileName);		// get from cache
			// not hit cache
			if(element == null){	
				// A cache miss fetches and caches the whole file's locations, then takes the
				// window from them.
				lb = nameNode.getBlockLocations(fileName, 0, Integer.MAX_VALUE);
				if (lb != null) {
					logger.debug("not hit cache, fileName: {} offset {}", fileName, offset);
					Element e = new Element(fileName, lb);
					blockCache.put(e);
					list = getRangeBlocks(lb,offset,length);
				}
   		// hit the cache
			}else{		
				lb = (LocatedBlocks)element.getObjectValue();
				list = getRangeBlocks(lb,offset,length);
				logger.debug("hit cache, fileName: {} offset {}", fileName, offset);
				// A null window from a cached entry means the offset lies beyond the blocks known
				// when the entry was cached, for example after the file grew, so the locations are
				// fetched again and replace the entry.
				if (list == null){	
					// cache过期
					lb = nameNode.getBlockLocations(fileName, 0, Integer.MAX_VALUE);
					if (lb != null){
						list = getRangeBlocks(lb,offset,length);
						Element e = new Element(fileName,lb);
						blockCache.put(e);
					}
		
				}
			}
		}
		
		Located located = new Located(list);
		// A null lb counts as complete, so no HDFS fallback is flagged when the file is unknown.
		boolean isLastComplete = lb == null || lb.isLastBlockComplete();		//最后一个block是否已写完
		if (!isLastComplete && list != null && !list.isEmpty()){
			LocatedBlock locatedBlock = list.get(list.size() - 1);
			LocatedBlock lastLocateBlock =  lb.getLastLocatedBlock();
			// The flag is set only when the window's last block is the file's incomplete last
			// block. For example, with a window of blocks 3 and 4 where block 4 is being written,
			// the whole read goes through HDFS even if the offset lies in block 3.
			if (locatedBlock.getStartOffset() == lastLocateBlock.getStartOffset()) {
				located.lastLocatedAndNotComplete = true;
			}
		}

		return located;
		
	}

	private List<LocatedBlock> getRangeBlocks(LocatedBlocks lb, int offset, int length) {
		List<LocatedBlock> list = new ArrayList<LocatedBlock>();
		// startindex是该偏移开始所在的block位
		int startIdx = offset / oneBlockLength;
		int lbSize = lb.getLocatedBlocks().size();
		// 判断偏移是否超出范围
		if (startIdx >= 0 && startIdx < lbSize) {
			// 可以有两个block
			list.add(lb.get(startIdx));
			if (startIdx < lbSize - 1) {
				list.add(lb.get(startIdx + 1));
			}
			return list;
		} else {
			return null;
		}
	}

	/**
	 * Closes the underlying DFSClient; a failure is only logged.
	 */
	public void close() {
		try {
			dfsClient.close();
		} catch (IOException e) {
			logger.warn("close dfsClient Exception: {}", e);
		}
	}

	/**
	 * Loops because read may return fewer bytes than asked for; end of stream before len bytes
	 * throws.
	 */
	private void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
		int toRead = len;
		while (toRead > 0) {
			int ret = in.read(buf, off, toRead);
			if (ret < 0) {
				throw new IOException("Premature EOF from inputStream");
			}
			toRead -= ret;
			off += ret;
		}
	}
	
	/**
	 * The returned array holds the 4-byte head and the body that it announces.
	 */
	private byte[] readfromHdfs(String filename, int offset) throws Exception {
		DFSInputStream inputStream = null;
		try {
			// Opens through the DFSClient with checksum verification turned off, and the stream is
			// closed in the finally block.
			inputStream = dfsClient.open(filename,hdfsBuffersize,false);
			inputStream.skip(offset);
			byte[] content = new byte[headLength];
			//先只读4个字节的头部(body长度)
			readFully(inputStream,content,0,headLength);
			// A negative head is negated, matching the Math.abs used on the datanode path.
			int length = Util.bytesToInt(content);
			if (length < 0){
				length = -length;
			}
			// Grows the array while keeping the 4 head bytes, then fills the body directly after
			// them.
			content = Arrays.copyOf(content, headLength + length);
			readFully(inputStream,content,headLength,length);
			return content;
		} finally{
			if (inputStream != null)
				inputStream.close();
		}
		
	}
	
	/**
	 * Raw range read over HDFS for the still-being-written case, returning exactly length bytes or
	 * throwing on early end of stream.
	 */
	private byte[] readfromHdfs(String filename, int offset, int length) throws Exception {
		DFSInputStream inputStream = null;
		try {
			inputStream = dfsClient.open(filename,hdfsBuffersize,false);
			inputStream.skip(offset);
			byte[] content = new byte[length];
			readFully(inputStream,content,0,length);
			return content;
		} finally{
			if (inputStream != null)
				inputStream.close();
		}
		
	}


	
	public boolean getUseCache() {
		return useCache;
	}

	/**
	 * Applies to later reads: it decides between cached and direct namenode lookups and whether
	 * failed datanode reads are retried with refreshed locations.
	 */
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}
	
	
}
