/*
 * Runs the Distance job end to end on a four-node graph and checks its all-pairs shortest
 * distances with one and with three reducers, then tests its raw comparators and partitioner
 * directly.
 */
package mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.io.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DistanceTest {

	private static final File TEMP = new File("temp");

	/**
	 * Both directions of every pair are expected; B–C has no weight in the input and is expected
	 * as 1, so A–C is 2+1=3 rather than its direct 5, and A–D is 3+4=7.
	 */
	private static final List<String> SHORTEST = Arrays.asList(
			"A\tB\t2", "A\tC\t3", "A\tD\t7", "B\tA\t2", "B\tC\t1", "B\tD\t5",
			"C\tA\t3", "C\tB\t1", "C\tD\t4", "D\tA\t7", "D\tB\t5", "D\tC\t4");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	@After
	public void removeTemp() {
		FileUtil.fullyDelete(TEMP);
	}

	@Test
	public void writesTheShortestDistanceOfEveryPair() throws Exception {
		assertEquals(SHORTEST, runOnGraph());
	}

	@Test
	public void writesEachPairOnceWithSeveralReducers() throws Exception {
		System.setProperty("test.reduces", "3");
		try {
			assertEquals(SHORTEST, runOnGraph());
		} finally {
			// Cleared in finally so the reducer count cannot leak into later tests in the same
			// JVM.
			System.clearProperty("test.reduces");
		}
	}

	@Test
	public void rawComparatorsOrderByPairThenDistanceAndGroupByPairOnly() throws Exception {
		Distance.SortReducerComparator sort = new Distance.SortReducerComparator();
		assertTrue(Shuffle.rawCompare(sort, pair("A", "C", 9), pair("B", "A", 1)) < 0);
		assertTrue(Shuffle.rawCompare(sort, pair("A", "B", 9), pair("A", "C", 1)) < 0);
		// Same pair: the smaller distance sorts first.
		assertTrue(Shuffle.rawCompare(sort, pair("A", "B", 9), pair("A", "B", 1)) > 0);

		Distance.GroupingReducerComparator group = new Distance.GroupingReducerComparator();
		assertEquals(0, Shuffle.rawCompare(group, pair("A", "B", 9), pair("A", "B", 1)));
		assertTrue(Shuffle.rawCompare(group, pair("A", "B", 1), pair("A", "C", 1)) < 0);
	}

	@Test
	public void partitionStaysInRangeForANegativeHashCode() {
		Distance.Pair key = pair("Zurich", "A", 1);
		// Guards the premise that this key's first name hashes negatively.
		assertTrue(key.first.hashCode() < 0);
		int partition = new Distance.Partition().getPartition(key, key, 3);
		assertTrue(partition >= 0 && partition < 3);
	}

	private List<String> runOnGraph() throws Exception {
		File graph = folder.newFile("graph.txt");
		Files.write(graph.toPath(), Arrays.asList("A\tB\t2", "B\tC", "C\tD\t4", "A\tC\t5"));

		Distance.main(new String[] {graph.getPath()});

		List<String> lines = new ArrayList<String>();
		// With several reducers the pairs are spread over several part files, so all are read and
		// then sorted to make the check independent of that split.
		for (File part : new File(TEMP, "job2/9").listFiles((dir, name) -> name.startsWith("part-r-"))) {
			lines.addAll(Files.readAllLines(part.toPath()));
		}
		Collections.sort(lines);
		return lines;
	}

	private static Distance.Pair pair(String first, String second, int distance) {
		return new Distance.Pair(new Text(first), new Text(second), distance);
	}
}
