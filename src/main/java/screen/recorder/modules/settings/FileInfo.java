/*
 * Plain holder for a file's display name and path; the public fields are what the accessors read
 * and write, and FileAdapter shows only the name.
 */
package screen.recorder.modules.settings;

public class FileInfo {
    public String name;
    public String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
}
