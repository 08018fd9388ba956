/*
 * Popup fields default to empty strings, not null; package access only.
 */
package unnamed;

public class PopupInfo {
   String pop = "";
   String center = "";
   String autoHide = "";
   String message = "";
}
