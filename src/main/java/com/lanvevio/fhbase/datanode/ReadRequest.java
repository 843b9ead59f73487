/*
 * Holds one decoded client request together with the channel it came on. The scheduler reads
 * blockId from it, and the handler uses the other fields to build the reply on that channel.
 */
package com.lanvevio.fhbase.datanode;

import java.nio.channels.SocketChannel;

public class ReadRequest {
	// client-server中定义的ops类型
	private int opsType;
	// 请求要读的blockId
	private long blockId;
	// 请求里面的offset
	private int offset;
	// 每次请求读取的长度
	private int length;
	/**
	 * The client connection; the handler thread that serves this request writes to it and closes
	 * it.
	 */
	private SocketChannel sc = null;
	
	public ReadRequest(SocketChannel sc, int opsType, long blockId, int offset, int length) {
		this.sc = sc;
		this.opsType = opsType;
		this.blockId = blockId;
		this.offset = offset;
		this.length = length;
	}
	
	public int getOpsType() {
		return opsType;
	}
	public void setOpsType(int opsType) {
		this.opsType = opsType;
	}
	public int getOffset() {
		return offset;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
	public long getBlockId() {
		return blockId;
	}
	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}

	public SocketChannel getSocketChannel() {
		return sc;
	}

	public void setSocketChannel(SocketChannel sc) {
		this.sc = sc;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
	
}
