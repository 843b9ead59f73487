/*
 * Checks that BlockManager, given comma-separated roots, indexes blk_ files by their numeric id,
 * also in nested directories. It also checks that its Runnable loop, run on a daemon thread, picks
 * up a new file and, when built with 0 as its third argument, drops a deleted one.
 */
package com.lanvevio.fhbase.datanode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlockManagerTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void indexesBlockFilesAndFollowsChanges() throws Exception {
		File nested = dir.newFolder("a", "current", "finalized", "subdir0");
		File b = dir.newFolder("b");
		new File(nested, "blk_1").createNewFile();
		new File(nested, "blk_1_1001.meta").createNewFile();
		new File(nested, "VERSION").createNewFile();
		new File(b, "blk_2").createNewFile();
		String roots = dir.getRoot() + "/a," + dir.getRoot() + "/b";
		BlockManager manager = new BlockManager(roots, 50, Long.MAX_VALUE);
		manager.init();
		// Only two entries: blk_1_1001.meta and VERSION are not counted as blocks.
		assertEquals(2, manager.getBlockMap().size());
		// Nested folders are searched, and the full path is kept.
		assertEquals(nested + "/blk_1", manager.getFileName(1));
		assertEquals(b + "/blk_2", manager.getFileName(2));

		start(manager);
		new File(b, "blk_3").createNewFile();
		// The first manager, built with Long.MAX_VALUE, must still see a file added after init.
		await(() -> manager.getFileName(3) != null);

		BlockManager renewing = new BlockManager(roots, 50, 0);
		renewing.init();
		start(renewing);
		new File(b, "blk_2").delete();
		await(() -> renewing.getFileName(2) == null);
	}

	private static void start(BlockManager manager) {
		Thread thread = new Thread(manager);
		// As a daemon, the thread cannot keep the JVM alive after the tests end.
		thread.setDaemon(true);
		thread.start();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls up to 100 times at 50 ms, about 5 s, then checks once more so that a late success
		// still passes.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}
}
