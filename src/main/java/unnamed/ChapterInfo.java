/*
 * Holds one book's descriptive data and reading position in public fields that callers read and
 * write directly. The instance initializer gives every string an empty value, every number zero
 * and bookmarks an empty Vector, so a new object carries no null text.
 */
package unnamed;

import java.util.Vector;

/**
 * 章节信息
 */
public class ChapterInfo {
    public String name;
    public int year;
    public String author;
    public String coverUrl;
    public String publisher;
    public int pageCount;
    public String description;
    public int chapterCount;
    public String[] chapterTitles;
    public int[] chapterStarts;
    public int[] chapterOffsets;
    public int[] chapterLengths;
    public int width;
    public int height;
    public int currentChapter;
    public int currentPage;
    public Vector bookmarks;
    public int lastRead;
    public int totalSize;

    {
        this.name = "";
        this.year = 0;
        this.author = "";
        this.coverUrl = "";
        this.publisher = "";
        this.pageCount = 0;
        this.description = "";
        this.chapterCount = 0;
        // The four chapter arrays start null and stay so until something assigns them, so check
        // for null before indexing them.
        this.chapterTitles = null;
        this.chapterStarts = null;
        this.chapterOffsets = null;
        this.chapterLengths = null;
        this.width = 0;
        this.height = 0;
        this.currentChapter = 0;
        this.currentPage = 0;
        this.bookmarks = new Vector();
        this.lastRead = 0;
        this.totalSize = 0;
    }

    public ChapterInfo() {
        super();
    }
}
