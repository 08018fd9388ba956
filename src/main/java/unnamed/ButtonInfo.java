package unnamed;

public class ButtonInfo {
    public String title;
    public String author;
    public String url;
    public String description;
    public String language;
    public String license;
}
