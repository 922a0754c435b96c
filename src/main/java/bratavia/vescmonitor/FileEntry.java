package bratavia.vescmonitor;

/**
 * One row of the file chooser: a folder or a file with its detail text and subtitle. Entries sort
 * by name, ignoring case.
 */
class FileEntry implements Comparable<FileEntry> {
    private final String name;
    private final String data;
    private final String path;
    private final boolean folder;
    private final boolean parent;
    private final String subtitle;

    // The sixth argument is false at every call site and nothing reads it.
    FileEntry(String name, String data, String path, boolean folder, boolean parent, boolean unused, String subtitle) {
        this.name = name;
        this.data = data;
        this.path = path;
        this.folder = folder;
        this.parent = parent;
        this.subtitle = subtitle;
    }

    String getName() {
        return name;
    }

    String getData() {
        return data;
    }

    String getPath() {
        return path;
    }

    boolean isFolder() {
        return folder;
    }

    boolean isParent() {
        return parent;
    }

    String getSubtitle() {
        return subtitle;
    }

    @Override
    public int compareTo(FileEntry other) {
        return name.compareToIgnoreCase(other.name);
    }
}
