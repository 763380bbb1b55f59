/*
 * Finds the game or games with the earliest goal in tab-separated match records. The mapper parses
 * each record, takes its earliest goal minute and writes a summary line under one constant key;
 * the reducer, also used as combiner, keeps only the lines tied at the smallest minute.
 */
package mapreduce;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class FastestGoal {

	public static class Map extends Mapper<LongWritable, Text, Text, Text> {
		/**
		 * One constant key sends every summary to a single reduce call, so the minimum covers all
		 * games.
		 */
		private static final Text score = new Text("Score");
		private static final Text res = new Text();
		
		public void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			Evidention evidention = Evidention.init(value.toString());
			int min = Integer.MAX_VALUE;
			for(Evidention.Event ev : evidention.events) {
				// A game with no goal leaves min at Integer.MAX_VALUE and writes nothing.
				if(ev.type == Evidention.Event.GOAL && min > ev.minute) {
					min = ev.minute;
				}
			}
			if(min != Integer.MAX_VALUE) {
				// The minute must stay the fourth field, since Reduce reads it from index 3.
				StringBuilder sb = new StringBuilder();
				sb.append(evidention.idGame).append("\t");
				sb.append(evidention.tim1).append("\t");
				sb.append(evidention.tim2).append("\t");
				sb.append(min);
				res.set(sb.toString());
				context.write(score, res);
			}
		}
	}
	
	public static class Reduce extends Reducer<Text, Text, Text, Text> {
		private static final Text lin = new Text("");
		
		/**
		 * Output keeps the key and line format of its input, which lets this class also run as the
		 * combiner.
		 */
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			int min = Integer.MAX_VALUE;
			List<String> list = new LinkedList<String>();
			for(Text value : values) {
				String line = value.toString();
				String[] args = line.split("\t");
				int minute = Integer.parseInt(args[3]);
				// A smaller minute drops the lines gathered so far; e.g. minutes 12, 5, 5 leave
				// both lines with 5.
				if(min > minute) {
					list.clear();
					min = minute;
				}
				if(min == minute) {
					list.add(line);
				}
			}
			for(String line : list) {
				lin.set(line);
				context.write(key, lin);
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		Job job = Job.getInstance();
		job.setJarByClass(FastestGoal.class);
		job.setJobName("UniqueLinesMaxSize");

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		job.setMapperClass(Map.class);
		job.setCombinerClass(Reduce.class);
		job.setReducerClass(Reduce.class);

		FileInputFormat.setInputPaths(job, new Path(args[0]));
		FileOutputFormat.setOutputPath(job, new Path(args[1]));
		job.waitForCompletion(true);
	}
	
	public static class Evidention {
		int idGame;
		int type;
		String tim1;
		String tim2;
		Date date;
		int length;
		int score;
		String names1[];
		String names2[];
		Event events[];
		
		/**
		 * Fields after the first four must come in complete groups of type, minute, name and team,
		 * or parsing throws.
		 */
		public static Evidention init(String line) {
			Evidention result = new Evidention();
			String[] data = line.split("\t");
			result.idGame = Integer.parseInt(data[0]);
			result.type = Integer.parseInt(data[1]);
			result.tim1 = data[2];
			result.tim2 = data[3];
			result.events = new Event[(data.length-4)/4];
			// each event takes four fields after the four header fields
			for(int i = 4; i < data.length;) {
				Event e = new Event();
				e.type = Integer.parseInt(data[i++]);
				e.minute = Integer.parseInt(data[i++]);
				e.name = data[i++];
				e.tim = data[i++];
				// After a group is read, i points past it, so the first event ends with i = 8 and
				// lands at 8/4 - 2 = 0, the next at 1.
				result.events[i/4 - 2] = e;
			}
			return result;
		}
		
		public static class Event {
			public static final int GOAL = 0;
			public static final int YELLOW = 1;
			public static final int RED = 2;
			
			int type;
			int minute;
			String name;
			String tim;
		}
	}

}
