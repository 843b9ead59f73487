/*
 * Loads the default Hadoop configuration plus hdfs-site.xml from the class path and builds the
 * client on its file system. Two arguments read a record and three read a range; the bytes are
 * printed and the client is closed.
 */
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;

import com.lanvevio.fhbase.datanode.FHDataNodeClient;

/**
 * Reads one record (FILE OFFSET) or a byte range (FILE OFFSET LENGTH) through the fhdatanode
 * servers and prints it, with bytes that don't print shown as '.'.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		conf.addResource("hdfs-site.xml");
		FHDataNodeClient client = new FHDataNodeClient(FileSystem.get(conf));
		byte[] bytes = args.length > 2 ? client.readHdfs(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]))
				: client.readHdfs(args[0], Integer.parseInt(args[1]));
		// ISO-8859-1 maps each byte to exactly one char, so each unprintable byte becomes exactly
		// one dot.
		System.out.println(bytes.length + " bytes: " + new String(bytes, "ISO-8859-1").replaceAll("[^\\x20-\\x7e]", "."));
		client.close();
	}
}
