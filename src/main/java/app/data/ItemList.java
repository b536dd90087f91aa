/*
 * Keeps one static list of OperationRecord shared by all callers, and createIterator wraps an
 * ArrayList iterator over it in an ItemIterator. Changing items while such an iterator is still in
 * use makes its next step throw ConcurrentModificationException.
 */
package app.data;

import app.mpos.core.data.OperationRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ItemList {
    public static class ItemIterator {
        public Iterator<OperationRecord> iterator = null;
        public ItemIterator(Iterator<OperationRecord> iterator) {
            this.iterator = iterator;
        }
    }
    public static List<OperationRecord> items = new ArrayList<OperationRecord>();
    public static ItemIterator createIterator() {
        return new ItemIterator(items.iterator());
    }
}
