/*
 * Thread pool whose keep-alive is measured in seconds and whose bounded queue holds as many tasks
 * as corePoolSize; tasks refused when both the queue and maximumPoolSize threads are full go to
 * CommonRejectedExecutionHandler.
 */
package com.lanvevio.fhbase.datanode;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonThreadPoolExecutor extends ThreadPoolExecutor{
	public static Logger logger = LoggerFactory.getLogger(CommonThreadPoolExecutor.class);

	public CommonThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(corePoolSize),
				new CommonRejectedExecutionHandler());


	}
}
