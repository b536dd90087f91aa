/*
 * Row and column pair that starts at -1, -1 and counts as valid only once both are zero or more.
 */
package app.data;

public class IndexPair {
    public int row = -1;
    public int column = -1;

    public IndexPair() {
    }

    public IndexPair(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public boolean isValid() {
        return row >= 0 &&
                column >= 0;
    }
};
