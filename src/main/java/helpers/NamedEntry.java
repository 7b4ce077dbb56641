package helpers;

/** A filter entry: a database id and the label the combo boxes show. */
abstract class NamedEntry {

    private final int id;
    private final String name;

    /**
     * Package-private, so only classes in helpers construct an entry.
     */
    NamedEntry(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
