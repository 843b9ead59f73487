/*
 * Holds a list of HDFS LocatedBlock entries and a flag for a last block that is located but
 * incomplete.
 */
package com.lanvevio.fhbase.datanode;

import java.util.List;

import org.apache.hadoop.hdfs.protocol.LocatedBlock;

class Located {
	List<LocatedBlock> blocks;
	/** last block located and it is not completed. */
	boolean lastLocatedAndNotComplete = false;
	
	public Located(List<LocatedBlock> blocks) {
		this.blocks = blocks;
	}
}
