/*
 * Configuration keys, defaults and wire codes shared by the datanode server and client. Periods
 * are in milliseconds: a block scan every minute and a full map rebuild every hour. Op codes go
 * over the socket as ints, while status codes go back as a single byte.
 */
package com.lanvevio.fhbase.datanode;

public class Constants {
	public static final String CONFIG_FHDATANODE_SERVERPORT = "fhdatanode.serverport";
	public static final String CONFIG_FHDATANODE_SERVER_THREAD_MAXNUM = "fhdatanode.server.threadPoolMaxSize";
	public static final String CONFIG_FHDATANODE_BLOCKSCANNER_SLEEPTIME = "fhdatanode.blockscanner.sleepTime";
	public static final String CONFIG_FHDATANODE_RENEW_MAP_PERIOD = "fhdatanode.renewmap.period";
	public static final String CONFIG_FHDATANODE_CACHE_MAXELEMENTS = "fhdatanode.cache.maxElements";//缓存的最大block数
	
	
	public static final int DEFAULT_FHDATANODE_SERVERPORT = 50300;
	public static final int DEFAULT_FHDATANODE_SERVER_THREAD_NUM = 100;
	public static final long DEFAULT_FHDATANODE_BLOCK_SCAN_PERIOD = 60 * 1000L;
	public static final long DEFAULT_FHDATANODE_RENEW_MAP_PERIOD = 60 * 60 * 1000L;
	public static final int DEFAULT_FHDATANODE_CACHE_MAXELEMENT = 100;
	
	public static final int OP_READ_HEAD_AND_DATA = 0;
	public static final int OP_READ_DATA = 1;

	public static final byte OP_STATUS_RECEIVE_SUCCESS = 0;
	public static final byte OP_STATUS_RECEIVE_ERROR = -1;
}
