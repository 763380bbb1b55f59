package mapreduce;

import java.io.IOException;

import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.io.Writable;

/**
 * Test helper: compares two keys the way the shuffle does, from their bytes in one buffer.
 */
final class Shuffle {

    static <T extends Writable> int rawCompare(RawComparator<T> comparator, T first, T second) throws IOException {
        DataOutputBuffer out = new DataOutputBuffer();
        first.write(out);
        int split = out.getLength();
        second.write(out);
        return comparator.compare(out.getData(), 0, split, out.getData(), split, out.getLength() - split);
    }
}
