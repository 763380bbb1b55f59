/*
 * Runs WordCount6 on two text files and checks one longest word and a count for each file, then
 * checks the raw comparators that order and group its file-and-word keys.
 */
package mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WordCount6Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesTheLongestWordsOfEachFileWithTheirCount() throws Exception {
        File first = folder.newFile("first.txt");
        Files.write(first.toPath(), Arrays.asList("the quick brown fox", "Jumped over lazy dogs", "Elephant Antelope zebra"));
        File second = folder.newFile("second.txt");
        Files.write(second.toPath(), Collections.singletonList("aa bb bb c"));
        File out = new File(folder.getRoot(), "out");

        WordCount6.main(new String[] {first.getPath(), second.getPath(), out.getPath()});

        // Elephant and Antelope tie at eight letters, giving count 2, and the alphabetically later
        // Elephant is expected; in the second file aa, bb and bb all have two letters, so the
        // count is 3 and bb is expected.
        assertEquals(Arrays.asList(first.toURI() + "\tElephant\t2", second.toURI() + "\tbb\t3"),
                Files.readAllLines(new File(out, "part-r-00000").toPath()));
    }

    @Test
    public void rawComparatorsOrderByFileThenLongerWordsThenAlphabetically() throws Exception {
        WordCount6.SortReducerComparator sort = new WordCount6.SortReducerComparator();
        assertTrue(Shuffle.rawCompare(sort, word("a", "fig"), word("b", "apple")) < 0);
        assertTrue(Shuffle.rawCompare(sort, word("a", "apple"), word("a", "fig")) < 0);
        assertTrue(Shuffle.rawCompare(sort, word("a", "grape"), word("a", "apple")) > 0);

        WordCount6.SortReducerForGroupingComparator group = new WordCount6.SortReducerForGroupingComparator();
        // Grouping ignores the letters: same file and same length compare equal, so a file's
        // longest words share one group.
        assertEquals(0, Shuffle.rawCompare(group, word("a", "grape"), word("a", "apple")));
        assertTrue(Shuffle.rawCompare(group, word("a", "apple"), word("a", "fig")) < 0);
        assertTrue(Shuffle.rawCompare(group, word("a", "apple"), word("b", "apple")) < 0);
    }

    private static WordCount6.FileWord word(String fileName, String word) {
        WordCount6.FileWord result = new WordCount6.FileWord();
        result.fileName = fileName;
        result.word = word;
        return result;
    }
}
