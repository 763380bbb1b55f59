/*
 * Runs FastestGoal on five tab-separated game lines and expects one output line for each game tied
 * for the earliest goal.
 */
package mapreduce;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FastestGoalTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesEveryGameTiedForTheEarliestGoal() throws Exception {
		File games = folder.newFile("games.txt");
		// Game 4 lists its 0 5 goal after 2 3, so the earliest must be taken over all of a game's
		// goals; games 4 and 5 tie at 0 5, and game 2 has no goal fields.
		Files.write(games.toPath(), Arrays.asList(
				"1\t0\tRed\tBlue\t0\t12\tAnn\tRed\t0\t30\tBob\tBlue",
				"2\t0\tGreen\tGold",
				"3\t1\tOwls\tHawks\t1\t2\tEd\tOwls\t0\t40\tFay\tHawks",
				"4\t0\tCats\tDogs\t2\t3\tGus\tDogs\t0\t5\tHal\tCats",
				"5\t0\tLions\tBears\t0\t5\tIda\tBears"));
		File out = new File(folder.getRoot(), "out");

		FastestGoal.main(new String[] {games.getPath(), out.getPath()});

		List<String> lines = Files.readAllLines(new File(out, "part-r-00000").toPath());
		Collections.sort(lines);
		assertEquals(Arrays.asList("Score\t4\tCats\tDogs\t5", "Score\t5\tLions\tBears\t5"), lines);
	}
}
