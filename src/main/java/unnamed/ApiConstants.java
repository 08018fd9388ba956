/*
 * Collects shared values as public static fields: a local file root URL, a default book file name,
 * two encoding names, a run of integer values, a set of tag names and one attribute name, and
 * single characters and strings for assembling markup text. None of the fields is final, so an
 * assignment anywhere changes the value for every reader.
 */
package unnamed;

public class ApiConstants {

 
 

  public static String  localRootUrl ="file:///root1/";
 
  public static String emptyText = "";
 
  public static String defaultBookFile = "0.nbp";
  public static String  utf16Encoding ="UTF-16";
  
  public static String  utf8Encoding = "UTF-8";
  public static int   intOne = 1;
  public static int  intTwo = 2;  
  public static int headerSize  =88;
  public static int intFourA  = 4; 
  public static int intFourB = 4;
  public static
    int  intSixteen= 16;
  public static int intThirtyTwoA = 32;
  public static int  intThirtyTwoB= 32;
  public static int  intFourC = 4;
 public static    int      intFortyEight  = 48;
 public static
 int
   intForty = 40;
 public static     int intFourD = 4;
  public static    int    intOneB = 1;
  public static   int intThree = 3;
  
  
  // 标签常量 
  public static String bookRootTag ="nb";
  public static String resultTag ="ret";
  public static String titleTag ="title";
  public static String commentFlagTag ="comment_flag";
  public static String  typeTag ="type";
  public static String idTag = "id";
  public static String messagesTag ="msgs";
  public static String  keysTag = "keys";
  public static String  authorTag = "author";
  public static String publisherTag = "publisher";
  public static String scoreTag  = "score";
  public static String paperLinkTag = "paper_link";
  public static String   displayLinesTag = "diplay_lines";
  public static String  descriptionTag = "description";
  public static String chaptersTag = "chapters";
  public static String  totalTag = "total";
  public static String itemTag = "item";
  public static String captTag = "capt";
  
  
  /**
   * This is an attribute name rather than a tag, and it holds the same text as idTag.
   */
  public static String  itemIdAttr = "id";
 
 
 /**
  * These are line-break, space and angle-bracket pieces kept as Strings for concatenation.
  */
 public static  String carriageReturn = "\r";
 public static String lineFeed = "\n";
 public static String space = " ";
 public static String openAngle = "<";
 public static String closeAngle = ">";
 public static String equalsSign = "=";
 /**
  * quoteChar is a char rather than a String, so adding it to an int yields a number, while adding
  * it to a String appends the quote.
  */
 public static char  quoteChar = '\"';
 
 
}
