package app.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ItemList {
    public static class ItemIterator {
        public Iterator<Item> iterator = null;
        public ItemIterator(Iterator<Item> iterator) {
            this.iterator = iterator;
        }
    }
    public static List<Item> items = new ArrayList<Item>();
    public static ItemIterator createIterator() {
        return new ItemIterator(items.iterator());
    }
}
