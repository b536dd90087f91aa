package app.mpos.ui;

/**
 * One row of an ItemListAdapter list: an icon (drawable id) and a text. Screens subclass it to
 * carry what the row stands for (terminal, account type, period, Bluetooth device).
 */
public class ListEntry {

    /**
     * Drawable resource shown at the start of the row; 0 shows none.
     */
    public int icon;

    /**
     * Text shown in the row.
     */
    public String title;

    public ListEntry(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLabel(String label) {
        setTitle(label);
    }

    @Override
    public String toString() {
        return title;
    }
}
