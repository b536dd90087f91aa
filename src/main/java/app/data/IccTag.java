package app.data;

/**
 * An EMV data object tag read from the card, e.g. 0x9F26. Equal ids are equal tags, so it can key
 * a map (IccCache).
 */
public class IccTag {

    public final int id;

    public IccTag(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IccTag && ((IccTag) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return Integer.toHexString(id).toUpperCase();
    }
}
