/*
 * Holds the name, subtitle, date, path and icon name shown for one list entry. Items sort by name
 * without regard to case.
 */
package niva.com.cameraupload;

public class ListItem implements Comparable {

    private String name;
    private String subtitle;
    private String date;
    private String iconName;
    private String path;


    public ListItem(String n, String s, String d, String p, String ico ) {

        this.name = n;
        this.subtitle = s;
        this.date = d;
        this.path = p;
        this.iconName = ico;

    }
    /**
     * Lowercases both names before comparing, so "apple" sorts before "Banana". A null name on
     * this item throws IllegalArgumentException, and a null name on the other item throws
     * NullPointerException.
     */
    public int compareByName(ListItem other) {
        if (this.name != null) {
            return this.name.toLowerCase().compareTo(
                    other.getName().toLowerCase());
        } else {
            throw new IllegalArgumentException();
        }
    }
    public String getName() {
        return name;
    }
    public String getSubtitle() {
        return subtitle;
    }
    public String getDate() {
        return date;
    }

    @Override
    public int compareTo(Object another) {
        // Passing anything other than a ListItem throws ClassCastException.
        return this.compareByName((ListItem)another);
    }

    public String getPath() { return path;}

    public String getIconName(){return iconName;}
}
