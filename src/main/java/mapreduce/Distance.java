/*
 * Computes shortest distances between nodes of a weighted graph given as tab-separated "from, to,
 * distance" lines, by running two chained jobs per round. The first job joins every two edges that
 * share a node into a longer path, and the second keeps one distance per ordered node pair. Every
 * record is written with a null key, so output lines keep the input's three-field layout and each
 * output directory feeds the next job directly.
 */
package mapreduce;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class Distance {

	/**
	 * Ignores distance, so records of one ordered pair that differ only in distance reach a single
	 * reduce call.
	 */
	public static final class GroupingReducerComparator implements RawComparator<Pair> {

        public int compare(byte[] text1, int start1, int length1, byte[] text2, int start2, int length2) {
            Pair pair1 = new Pair();
            pair1.extract(text1, start1, length1);
            Pair pair2 = new Pair();
            pair2.extract(text2, start2, length2);
            return compare(pair1, pair2);
        }

        public int compare(Pair o1, Pair o2) {
        	int result = o1.first.compareTo(o2.first);
        	if(0 == result) {
        		result = o1.second.compareTo(o2.second);
        	}
            return result;
        }
    }

	
	/**
	 * Writes each line twice, once keyed by each end node, so the reducer for a node sees every
	 * edge touching it with that node as first. A line with fewer than two fields throws, and a
	 * missing third field means distance 1.
	 */
	public static class Map1 extends Mapper<LongWritable, Text, Text, Pair> {
		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString();
			String[] data = line.split("\t");
			Pair result1 = new Pair();
			result1.first.set(data[0]);
			result1.second.set(data[1]);
			if(data.length > 2) {
				result1.distance.set(Integer.parseInt(data[2]));
			} else {
				result1.distance.set(1);
			}
			context.write(result1.first, result1);
			// The reversed copy keeps the distance, e.g. "a b 3" also yields b to a with 3, keyed
			// by b.
			Pair result2 = new Pair(result1.second, result1.first, result1.distance.get());
			context.write(result2.first, result2);
		}
	}
	
	/**
	 * The whole record is the key so the sort and grouping comparators can see node pair and
	 * distance; the value repeats it.
	 */
	public static class Map2 extends Mapper<LongWritable, Text, Pair, Pair> {
		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString();
			String[] data = line.split("\t");
			Pair result = new Pair();
			result.first.set(data[0]);
			result.second.set(data[1]);
			if(data.length > 2) {
				result.distance.set(Integer.parseInt(data[2]));
			} else {
				result.distance.set(1);
			}
			context.write(result, result);
		}
	}
	
	/**
	 * Serialized as first, second, distance; readFields and the raw comparators depend on that
	 * order. Distance starts at Integer.MAX_VALUE until set.
	 */
	static class Pair implements Writable, Comparable<Pair> {
		Text first = new Text();
		Text second = new Text();
		IntWritable distance = new IntWritable(Integer.MAX_VALUE);
		
		public Pair() {
			
		}
		
		public Pair(Text first, Text second, int distance) {
			this();
			this.first.set(first.toString());
			this.second.set(second.toString());
			this.distance.set(distance);
		}
		
		@Override
		public void write(DataOutput out) throws IOException {
			first.write(out);
			second.write(out);
			distance.write(out);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			first.readFields(in);
			second.readFields(in);
			distance.readFields(in);
		}
		
		@Override
		public String toString() {
			return first + "\t" + second + "\t" + distance;
		}

		@Override
		public int compareTo(Pair arg) {
			int result = first.compareTo(arg.first);
			if(0 == result) {
				result = second.compareTo(arg.second);
			}
			if(0 == result) {
				result = distance.get() - arg.distance.get();
			}
			return result;
		}
		
		/**
		 * Copies the byte range and deserializes it into this object; on an IOException the trace
		 * is printed and fields may stay partly read.
		 */
		public void extract(byte[] text, int start, int length) {
			try {
				byte[] copy = Arrays.copyOfRange(text, start, start + length);
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(copy));
				this.readFields(input);
			} catch (IOException e) {
				e.printStackTrace();
			}            
        }
	}
	
	public static class Partition extends Partitioner<Pair, Pair> {
		public int getPartition(Pair key, Pair value, int numPartitions) {
			// Masking the sign bit keeps the hash non-negative before the modulo, and partitioning
			// on first alone keeps all records of one pair in the same reducer, as the grouping
			// needs.
			return (key.first.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}
	
	public static class Reduce1 extends Reducer<Text, Pair, Text, Pair> {
		
		public void reduce(Text key, Iterable<Pair> values, Context context) throws IOException, InterruptedException {
			// The framework reuses the value object while iterating, so each pair is copied before
			// being kept.
			Set<Pair> pairs = new HashSet<Pair>();
			for(Pair pair: values) {
				pairs.add(new Pair(pair.first, pair.second, pair.distance.get()));
				context.write(null, pair);
			}
			// Every pair here starts at the key node, so x and y form a path from x.second through
			// the key to y.second with the summed distance, written both ways; e.g. key b with b-a
			// 2 and b-c 3 gives a-c 5 and c-a 5. Equal far ends are skipped, so no result joins a
			// node to itself.
			for(Pair x: pairs) {
				for(Pair y: pairs) {
					if(!x.second.equals(y.second)) {
						Pair result = new Pair(x.second, y.second, x.distance.get() + y.distance.get());
						context.write(null, result);
						result = new Pair(y.second, x.second, x.distance.get() + y.distance.get());
						context.write(null, result);
					}
				}
			}
		}
	}
	
	public static class Reduce2 extends Reducer<Pair, Pair, Pair, Pair> {
		/**
		 * Kept across reduce calls of one task, so a key with the same first and second as the
		 * previous one is not written again.
		 */
		String lastPair = null;
		
		// keys of one pair arrive sorted by distance, so only the first (shortest) one is written
		public void reduce(Pair key, Iterable<Pair> values, Context context) throws IOException, InterruptedException {
			String newPair = key.first + ":" + key.second;
			if(null == lastPair || !lastPair.equals(newPair)) {
				lastPair = newPair;
				context.write(null, key);
			}
		}
	}

	/**
	 * Orders by first, second, then ascending distance, so each group's first record carries its
	 * smallest distance.
	 */
	public static final class SortReducerComparator implements RawComparator<Pair> {

		public int compare(byte[] text1, int start1, int length1, byte[] text2, int start2, int length2) {
			Pair pair1 = new Pair();
			pair1.extract(text1, start1, length1);
			Pair pair2 = new Pair();
			pair2.extract(text2, start2, length2);
			return compare(pair1, pair2);
		}
	
		public int compare(Pair o1, Pair o2) {
			int result = o1.first.compareTo(o2.first);
			if(0 == result) {
				result = o1.second.compareTo(o2.second);
			}
			if(0 == result) {
				result = o1.distance.get() - o2.distance.get();
			}
			return result;
		}
	}

	public static void extractJob1(String src, String dst) throws IOException, InterruptedException, ClassNotFoundException  {
		Configuration conf = new Configuration();
		Job job = Job.getInstance(conf, "Distance1");

		job.setJarByClass(Distance.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Pair.class);
	
		job.setMapperClass(Map1.class);
		job.setReducerClass(Reduce1.class);
	
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
	
		FileInputFormat.addInputPath(job, new Path(src));
		FileOutputFormat.setOutputPath(job, new Path(dst));
	
		job.waitForCompletion(true);		
	}
	
	/**
	 * The partitioner, grouping and sort comparators must agree: grouping on first and second
	 * works only if all distances of a pair share a partition and arrive adjacent and ascending.
	 */
	public static void extractJob2(String src, String dst) throws IOException, InterruptedException, ClassNotFoundException  {
		Configuration conf = new Configuration();
		Job job = Job.getInstance(conf, "Distance2");

		job.setJarByClass(Distance.class);
		job.setOutputKeyClass(Pair.class);
		job.setOutputValueClass(Pair.class);
					

		job.setMapperClass(Map2.class);
		job.setReducerClass(Reduce2.class);
	
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
	
		FileInputFormat.addInputPath(job, new Path(src));
		FileOutputFormat.setOutputPath(job, new Path(dst));
	
		job.setPartitionerClass(Partition.class);
		job.setGroupingComparatorClass(GroupingReducerComparator.class);
		job.setSortComparatorClass(SortReducerComparator.class);
		
		job.waitForCompletion(true);		
	}

	
	/**
	 * Ten rounds, each reading the previous output directory; since a round joins two known paths,
	 * the number of edges a found path can span can double per round.
	 */
	public static void main(String[] args) throws Exception {
		String src = args[0];
		String dst = null;
		for(int i = 0; i < 10; i++) {
			dst = "temp/job1/" + i;
			extractJob1(src, dst);
			src = dst;
			dst = "temp/job2/" + i;
			extractJob2(src, dst);
			src = dst;
		}
	}
}
