/*
 * For each input file, counts occurrences of its longest words. The mapper emits a (file name,
 * word) key with count 1 per token, and the partitioner sends all keys of one file to one reducer.
 * There the sort comparator orders keys by file, then longest word first, then alphabetically, and
 * the grouping comparator merges keys of one file and equal word length. The reducer writes only
 * the first group it sees for each file, with the group's summed count.
 */
package mapreduce;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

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
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class WordCount6 {

    public static class Map extends Mapper<LongWritable, Text, FileWord, IntWritable> { 
        /**
         * Incremented once per emitted token, so across all map tasks it counts every word read.
         */
        enum Counters {NUM_RECORDS};

        private final static IntWritable one = new IntWritable(1);
        /**
         * Per-mapper line count, used only in the task status text.
         */
        private int numOfProcessedLines = 0;

        private String inputFile;
        private boolean caseSensitive;

        /**
         * Needs a file-based split to get the file name. Case handling reads the
         * "wordcount.case.sensitive" flag, false by default.
         */
        public void setup(Context context) {
            inputFile = ((FileSplit) context.getInputSplit()).getPath().toString();
        	caseSensitive = context.getConfiguration().getBoolean("wordcount.case.sensitive", false);
    	}

        public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
            String line = value.toString();
            // With the flag false, "The" and "the" become one key.
            line = caseSensitive? line : line.toLowerCase();
            numOfProcessedLines++;
            // With default delimiters the tokenizer splits only on whitespace, so punctuation
            // stays attached to words.
            StringTokenizer tokenizer = new StringTokenizer(line);

            int num = 0;

            while (tokenizer.hasMoreTokens()) {
                num++;
                FileWord out = new FileWord();
                out.fileName = inputFile;
                out.word = tokenizer.nextToken();
                context.write(out, one);
                context.getCounter(Counters.NUM_RECORDS).increment(1);
            }

            context.setStatus(numOfProcessedLines + ". in " + inputFile + " " + " were " + num + " words");
        }
    }

    /**
     * Partitions on file name alone so all length groups of a file reach one reducer, which the
     * reducer's first-group test needs; masking the sign bit keeps the modulo non-negative.
     */
    public static class Partition extends Partitioner<FileWord, IntWritable> {
    	public int getPartition(FileWord key, IntWritable value, int numPartitions) {
			return (key.fileName.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
    }
    
    public static class Reduce extends Reducer<FileWord, IntWritable, FileWord, IntWritable> {
        /**
         * Persists across reduce calls within a task; groups arrive sorted by file, so a change of
         * file name marks that file's first, longest-word group.
         */
        String lastFileName = null;
        // only the first group of each file, i.e. its longest words, is written
        public void reduce(FileWord key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
            if(null == lastFileName || !lastFileName.equals(key.fileName)) {
                lastFileName = key.fileName;
                int sum = 0;
                for (IntWritable value : values) {
                    sum += value.get();
                }
                // The sum covers all words of that length, e.g. "banana" twice and "cherry" once
                // give 3.
                context.write(key, new IntWritable(sum));
            }
        }
    }

    /**
     * Negating the length difference puts longer words first, e.g. "banana" against "kiwi" gives
     * -(6-4) = -2, so "banana" sorts earlier; equal lengths fall back to string order.
     */
    public static final class SortReducerComparator implements RawComparator<FileWord> {

        public int compare(byte[] text1, int start1, int length1, byte[] text2, int start2, int length2) {
            FileWord fw1 = new FileWord();
            fw1.extract(text1, start1, length1);
            FileWord fw2 = new FileWord();
            fw2.extract(text2, start2, length2);
            return compare(fw1, fw2);
        }

        public int compare(FileWord o1, FileWord o2) {
        	int result = o1.fileName.compareTo(o2.fileName);
        	if (0 == result) {
        		result = -(o1.word.length() - o2.word.length());
        	}
        	if (0 == result) {
        		result = o1.word.compareTo(o2.word);
        	}
        	return result;
        }
    }

    /**
     * Same order as the sort comparator without the final word test, so equal-length words of one
     * file form one group.
     */
    public static final class SortReducerForGroupingComparator implements RawComparator<FileWord> {

        public int compare(byte[] text1, int start1, int length1, byte[] text2, int start2, int length2) {
            FileWord fw1 = new FileWord();
            fw1.extract(text1, start1, length1);
            FileWord fw2 = new FileWord();
            fw2.extract(text2, start2, length2);
            return compare(fw1, fw2);
        }

        public int compare(FileWord o1, FileWord o2) {
        	int result = o1.fileName.compareTo(o2.fileName);
        	if (0 == result) {
        		result = -(o1.word.length() - o2.word.length());
        	}
        	return result;
        }
    }

    /**
     * Each field is written as a length-prefixed Text string, file name first; readFields and the
     * raw comparators depend on that order.
     */
    static class FileWord implements Writable {
        String fileName;
        String word;

        @Override
        public void write(DataOutput out) throws IOException {
            Text.writeString(out, fileName);
            Text.writeString(out, word);
        }

        @Override
        public void readFields(DataInput in) throws IOException {
            fileName = Text.readString(in);
            word = Text.readString(in);
        }

        @Override
        public String toString() {
            return fileName + "\t" + word;
        }

        /**
         * A failed read prints the trace and leaves fields as far as they were read.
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

    public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        // Keeps case in the mapper for this job, so lowercasing is off.
        conf.setBoolean("wordcount.case.sensitive", true);

        Job job = Job.getInstance(conf, "wordcount6");
        job.setJarByClass(WordCount6.class);

        job.setOutputKeyClass(FileWord.class);
        job.setOutputValueClass(IntWritable.class);

        job.setMapperClass(Map.class);

        job.setReducerClass(Reduce.class);

        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        // Keys carry each split's full path, so the two input files are counted separately; output
        // goes to the third argument.
        FileInputFormat.setInputPaths(job, new Path(args[0]), new Path(args[1]));
        FileOutputFormat.setOutputPath(job, new Path(args[2]));

        job.setPartitionerClass(Partition.class);
        job.setGroupingComparatorClass(SortReducerForGroupingComparator.class);
        job.setSortComparatorClass(SortReducerComparator.class);
        job.waitForCompletion(true);
    }
}
