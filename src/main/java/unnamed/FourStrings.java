package unnamed;

public class FourStrings {
   String first = "";
   String second = "";
   String third = "";
   String fourth = "";
}
