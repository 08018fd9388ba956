/*
 * Plain holder for a button's text, action, URL, SMS fields and kind.
 */
package unnamed;

public class ButtonInfo {
    public String text;
    public String action;
    public String url;
    public String smsCallback;
    public String smsReport;
    public String kind;
}
