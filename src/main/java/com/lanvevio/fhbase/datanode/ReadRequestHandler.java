/*
 * Serves one request on a pool thread by reading from the block file the scheduler resolved and
 * writing one reply to the client channel. Every reply starts with a status byte. Success replies
 * then carry a 4-byte content length and the content. Failures, a null file name and unknown op
 * types get only the status byte. Both the file and the channel are always closed at the end: in
 * the normal path, in the catch, or in finally.
 */
package com.lanvevio.fhbase.datanode;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadRequestHandler implements Runnable{
	public static final Logger logger = LoggerFactory.getLogger(ReadRequestHandler.class);
	private ReadRequest request = null;
	private String fileName = null;
	/**
	 * Reply layout: status byte (OPSLEN), 4-byte content length (HEADLEN), and, for head-and-data
	 * reads, the 4-byte length field from the file (RESPONSELEN).
	 */
	private static final int HEADLEN = 4;
	private static final int OPSLEN = 1;
	private static final int RESPONSELEN = 4;
	
	public ReadRequestHandler(ReadRequest request, String fileName) {
		this.request = request;
		this.fileName = fileName;
	}
	
	@Override
	public void run() {
		// The 32 KiB default buffer is replaced by an exact-size one when the content would not
		// fit.
		ByteBuffer buffer = ByteBuffer.allocate(32768);
		SocketChannel sc = request.getSocketChannel();
		RandomAccessFile raf = null;
		try {
			if (fileName == null) {
				logger.warn("fileName is null");
				buffer.put(Constants.OP_STATUS_RECEIVE_ERROR);
				buffer.flip();
				Util.channelWrite(sc, buffer);
				sc.close();
				sc = null;
				return;
			}
			int opsType = request.getOpsType();
			int offset = request.getOffset();
			raf = new RandomAccessFile(fileName, "r");
			// Both op types start reading at the request offset, and each readFully continues from
			// where the last one ended.
			raf.seek(offset);
			int fileLength = (int) raf.length();
			int contentLength = 0;
			// 0: OP_READ_HEAD_AND_DATA, 1: OP_READ_DATA
			if (opsType == Constants.OP_READ_HEAD_AND_DATA) {
				logger.debug("OP_READ_HEAD_AND_DATA");
				// 状态位：成功
				buffer.put(Constants.OP_STATUS_RECEIVE_SUCCESS);
				// 读出来前四位4个byte，去掉offset后剩下要读的，有可能超过容量了
				raf.readFully(buffer.array(), (HEADLEN + OPSLEN), RESPONSELEN);
				// 挪动指针到长度字段之后
				buffer.position(HEADLEN + OPSLEN + RESPONSELEN);
				// 此时根据前四位的值来判断有多少个字节可以读
				int readLength = Util.bytesToInt(buffer.array(), OPSLEN + HEADLEN);
				logger.debug("readLength:" + readLength);
				if (readLength < 0) {
					// A negative length field is used by its absolute value, so -300 counts as
					// 300.
					readLength = 0 - readLength;
				}
				// 注意，此时availableLength不是文件的大小，而是客户端请求要读的，可读的文件大小
				int availableLength = Math.min(readLength, fileLength - RESPONSELEN - offset);
				// Nine header bytes leave 32759 for content. With offset 0, a 100000-byte file and
				// field 50000, the content is 50000 bytes, so a 50009-byte buffer replaces the old
				// one.
				if (availableLength > (buffer.capacity() - (OPSLEN + HEADLEN + RESPONSELEN))) {
					// 扩容
					buffer = ByteBuffer.allocate(availableLength + OPSLEN + HEADLEN + RESPONSELEN);
					buffer.put(Constants.OP_STATUS_RECEIVE_SUCCESS);
					logger.debug("before pisition:" + buffer.position());
					buffer.position(HEADLEN + OPSLEN);
					// The new buffer gets readLength, already made non-negative, in place of the
					// length field copied earlier.
					buffer.putInt(readLength);
					logger.debug("availableLength:" + availableLength);
					buffer.position(HEADLEN + OPSLEN +RESPONSELEN);
					int firstInt = Util.bytesToInt(buffer.array(), HEADLEN + OPSLEN);
					logger.debug("firstInt:" + firstInt);
					logger.debug("after pisition:" + buffer.position());
				}
				//重置指针，放头部的长度
				buffer.position(OPSLEN);
				//放入头部的长度，head= RESPONSELEN + 文件内容的长度
				contentLength = RESPONSELEN + availableLength;
				// Continuing the example, contentLength is 4 + 300 = 304 and the reply is 304 + 4
				// + 1 = 309 bytes.
				buffer.putInt(contentLength);
				// These bytes start at offset+4 in the file, right after the length field, and go
				// in after the nine header bytes.
				raf.readFully(buffer.array(), OPSLEN + HEADLEN + RESPONSELEN, availableLength);
				//挪动指针到包尾
				buffer.position(OPSLEN + HEADLEN + RESPONSELEN + availableLength);
				logger.debug("the length of response send to client: " + (contentLength + HEADLEN + OPSLEN));
			} else if (opsType == Constants.OP_READ_DATA) {
				logger.debug("OP_READ_DATA");
				contentLength = request.getLength();
				// The length must lie in 0..(file length - offset). With a 1000-byte file, offset
				// 900 and length 200, the limit is 100, so the request fails and the client gets
				// only the error byte. Past the end of the file only length 0 passes.
				if (contentLength < 0 || contentLength > Math.max(0L, raf.length() - offset)) {
					throw new IOException("requested length " + contentLength + " out of range for offset " + offset + ", file length " + raf.length());
				}
				if (contentLength > (buffer.capacity() - (OPSLEN + HEADLEN))) {
					// 扩容
					buffer = ByteBuffer.allocate(contentLength + OPSLEN + HEADLEN);
				}
				buffer.put(Constants.OP_STATUS_RECEIVE_SUCCESS);
				buffer.putInt(contentLength);
				logger.debug("contentLength:" + contentLength + raf.length());
				// Content starts at byte 5, after the status byte and the 4-byte length.
				raf.readFully(buffer.array(), HEADLEN + OPSLEN, contentLength);
				buffer.position(HEADLEN + OPSLEN + contentLength);
			} else {
				logger.debug("OP_STATUS_RECEIVE_ERROR");
				// ops类型不合法
				buffer.put(Constants.OP_STATUS_RECEIVE_ERROR);
				// OP_STATUS_RECEIVE_ERROR
			}
			logger.debug("Response| " + "FileName: " + fileName + ", Offset: " + offset + ", response length: " + contentLength);
			// flip limits the write to what was built; an unknown op type sends just the one error
			// byte.
			buffer.flip();
			logger.debug("buffer limit: " + buffer.limit());
			int size = Util.channelWrite(sc, buffer);
			logger.debug("channel write:" + size);
			sc.close();
			// Nulling sc and raf after closing stops finally from closing them a second time.
			sc = null;
			raf.close();
			raf = null;
		}catch(Exception e) {
			logger.warn("read file error: {}" + fileName, e);
			// Whatever was half built is discarded and replaced by a single error status byte.
			buffer.clear();
			buffer.put(Constants.OP_STATUS_RECEIVE_ERROR);
			try {
				if (raf != null) {
					raf.close();
					raf = null;
				}
				buffer.flip();
				Util.channelWrite(sc, buffer);
				sc.close();
				sc = null;
			} catch (IOException e1) {
				logger.warn("close sc or raf Exception: {}", e1);
			}
		} finally {
			buffer = null;
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					logger.warn("close raf Exception: {}", e);
				}
				raf = null;
			}
			if (sc != null) {
				try {
					sc.close();
				} catch (IOException e) {
					logger.warn("close sc Exception: {}", e);
				}
				sc = null;
			}
		}
	}
}
